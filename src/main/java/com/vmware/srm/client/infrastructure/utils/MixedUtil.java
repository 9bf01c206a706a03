package com.vmware.srm.client.infrastructure.utils;

import java.net.MalformedURLException;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixedUtil {
   private static final Logger LOGGER = LoggerFactory.getLogger(MixedUtil.class);

   // Unescapes VIM entity name
   public static String unescapeVimEntityNameSpecialChars(String text) {
      if (text == null) {
         return text;
      }
      // note: the order is important
      text = text.replaceAll("%2f", "/");
      text = text.replaceAll("%2F", "/");
      text = text.replaceAll("%5c", "\\\\");
      text = text.replaceAll("%5C", "\\\\");
      text = text.replaceAll("%25", "%");
      return text;
   }

   /**
    * Escapes VIM entity names
    *
    * @param text
    * @return escaped name
    */
   public static String escapeVimEntityNameSpecialChars(String text) {
      if (text == null) {
         return text;
      }
      // Escape % first. Else the % in the %5C will be escaped again
      text = text.replaceAll("%", "%25");
      // Escaping emits lowercase sequences, while unescaping accepts both cases.
      text = text.replaceAll("/", "%2f");
      text = text.replaceAll("\\\\", "%5c");
      return text;
   }


   // Replaces characters that are not allowed by VIM in entity names
   public static String replaceVimIllegalChars(String text) {
      if (StringUtils.isEmpty(text)) {
         return text;
      }
      // Each of < : " | ? * > becomes "_".
      text = text.replaceAll("[<:\"|?*>]", "_");
      return text;
   }

   public static String getBaseUrl(URI uri) {
      String url;
      try {
         url = uri.toURL().toString();
      } catch (MalformedURLException e) {
         LOGGER.error("Unable to extract URL from URI.", e);
         return "";
      }

      // Keep the scheme and authority: the path, query and fragment are stripped
      String authority = uri.getRawAuthority();
      return url.substring(0, url.indexOf(':') + (authority == null ? 1 : 3 + authority.length()));
   }
}
