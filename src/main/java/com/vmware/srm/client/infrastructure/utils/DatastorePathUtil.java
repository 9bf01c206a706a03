/*
 * Parses and rebuilds datastore paths of the form "[name] dir/file". getMatcher splits a path into
 * the bracketed datastore name and the remainder, the directory and file name are taken from that
 * remainder, and prefixWithDatastoreName joins a name and path back together. A second, looser
 * pattern drives escaping and unescaping of just the bracketed name through MixedUtil and leaves
 * the rest of the path as it is.
 */
package com.vmware.srm.client.infrastructure.utils;

import com.vmware.vim.binding.vim.host.DatastoreBrowser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class DatastorePathUtil {

   public static final String PATH_DELIMITER = "/";
   /**
    * Blank space is allowed before and after the brackets; group 1 is everything up to the first
    * ']', group 2 the rest without its leading blanks, so "  [ds1]   vm/a.vmx" gives "ds1" and
    * "vm/a.vmx".
    */
   private static final String REGEX = "^\\s*\\[([^\\]]*)\\]\\s*(.*)$";
   private static final Pattern PATH_REGEX = Pattern.compile(REGEX);
   private static final String OPENING_BRACKET = "[";
   private static final String CLOSING_BRACKET = "]";

   /**
    * The '[' must come first, with no leading blanks, and the lazy group 1 stops at the first ']',
    * so "[ds1] vm/a.vmx" matches while " [ds1] vm/a.vmx" does not.
    */
   private static Pattern DATASTORE_PATH_PATTERN = Pattern.compile("\\[(.*?)\\] ?((?:.*?/)*)(.*)");

   public static String getDatastore(String path) {
      Matcher matcher = getMatcher(path);
      return matcher.group(1);
   }

   public static String getDirectory(String path) {
      Matcher matcher = getMatcher(path);
      String filename = matcher.group(2); // path without datastore
      // Example: "[ds1] vm/disk.vmdk" gives "vm", while "[ds1] disk.vmdk" gives an empty string.
      return FilenameUtils.getFullPathNoEndSeparator(filename);
   }

   public static String getPath(String fullPath) {
      // With an empty directory no trailing space is added, so "[ds1] disk.vmdk" yields "[ds1]".
      return prefixWithDatastoreName(getDatastore(fullPath), getDirectory(fullPath));
   }

   public static String getFilename(String path) {
      Matcher matcher = getMatcher(path);
      String filename = matcher.group(2); // path without datastore
      return FilenameUtils.getName(filename);
   }

   private static Matcher getMatcher(String path) {
      // Null and empty paths are rejected, so getDatastore, getDirectory, getPath and getFilename
      // throw IllegalArgumentException rather than return null.
      if (StringUtils.isEmpty(path)) {
         throw new IllegalArgumentException("path");
      }
      Matcher matcher = PATH_REGEX.matcher(path);
      if (!matcher.matches()) {
         throw new IllegalArgumentException("Invalid datastore path");
      }
      return matcher;
   }

   public static String escapeDatastoreNameInPath(String datastorePath) {
      return escapeOrUnescapeDatastoreNameInPath(datastorePath, true);
   }

   public static String unescapeDatastoreNameInPath(String datastorePath) {
      return escapeOrUnescapeDatastoreNameInPath(datastorePath, false);
   }

   /**
    * Unescapes datastore name in dataStoreResult objects.
    *
    * @param typedResults
    *           array of dataStoreResult objects
    */
   public static void unescapeDatastoreNameInSearchResults(DatastoreBrowser.SearchResults[] typedResults) {
      for (DatastoreBrowser.SearchResults result : typedResults) {
         // Each result's folderPath is rewritten in place; the array itself is not replaced.
         result.folderPath = unescapeDatastoreNameInPath(result.folderPath);
      }
   }

   public static String prefixWithDatastoreName(String dsName, String path) {
      return OPENING_BRACKET + dsName + CLOSING_BRACKET
            + (StringUtils.isNotBlank(path) ? " " + path : StringUtils.EMPTY);
   }

   /*
    * Appends pathToAppend to base, separated by /, when pathToAppend is not
    * blank. Otherwise returns base unchanged.
    */
   public static String constructPath(String base, String pathToAppend) {
      return StringUtils.isNotBlank(pathToAppend) ? base + DatastorePathUtil.PATH_DELIMITER + pathToAppend : base;
   }

   /*
    * When escape is true - escapes dataStore name in given path. otherwise
    * unescapes it
    */
   private static String escapeOrUnescapeDatastoreNameInPath(String datastorePath, boolean escape) {
      // A path that does not match is returned unchanged.
      Matcher datastorePathMatcher = DATASTORE_PATH_PATTERN.matcher(datastorePath);
      if (datastorePathMatcher.matches()) {
         int datastoreNameGroupStartIndex = datastorePathMatcher.start(1);
         int datastoreNameGroupEndIndex = datastorePathMatcher.end(1);
         String datastoreName = datastorePath.substring(datastoreNameGroupStartIndex, datastoreNameGroupEndIndex);
         if (escape) {
            datastoreName = MixedUtil.escapeVimEntityNameSpecialChars(datastoreName);
         } else {
            datastoreName = MixedUtil.unescapeVimEntityNameSpecialChars(datastoreName);
         }
         // The name is spliced back by its group offsets, so only the text between the brackets
         // changes: "[a/b] vm/x.vmx" escapes to "[a%2fb] vm/x.vmx" and the slash in the directory
         // stays.
         String datastoreNamePrefix = datastorePath.substring(0, datastoreNameGroupStartIndex);
         String datastoreNameSuffix = datastorePath.substring(datastoreNameGroupEndIndex);
         datastorePath = datastoreNamePrefix + datastoreName + datastoreNameSuffix;
      }
      return datastorePath;
   }
}
