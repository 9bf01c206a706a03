/*
 * Downloads vCenter message catalogs as .vmsg files into a tree of host, module and locale folders
 * under a base path. update fans out over the local vCenter servers. For each server it asks the
 * LocalizationManager for its catalog list, keeps the wanted modules and catalog names, drops
 * entries whose file already exists or would land outside the base path, and keeps one catalog per
 * destination file. Each remaining catalog is then fetched over HTTPS and written to disk. A
 * failure for one server or one catalog is logged and dropped from the stream, so the promised
 * count covers only files actually written.
 */
package com.vmware.srm.client.infrastructure.localization.catalogManager;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.http.io.HttpResponseController;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.vc.VcServersView;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.vmomi.vc.VcServiceImpl;
import com.vmware.vim.binding.vim.LocalizationManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides vc catalogs to HMS for it's usage.
 */
public class CatalogUpdater {

   /**
    * Everything one download needs: the resolved catalog URL, the trust store and thumbprint
    * verifier for the connection, and the already-checked destination file.
    */
   private static final class CatalogData {
      final URI url;
      final KeyStore store;
      final ThumbprintVerifier verifier;
      final File file;

      CatalogData(URI url, KeyStore store, ThumbprintVerifier verifier, File file) {
         this.url = url;
         this.store = store;
         this.verifier = verifier;
         this.file = file;
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(CatalogUpdater.class);

   // DR module identifier
   private static final String DR_KEY = "com.vmware.vcDr";

   /**
    * Appended after the checksum suffix, matching the suffix CatalogLoader scans for.
    */
   private static final String VMSG_EXTENSION = ".vmsg";

   // Default module used when VC does not provide name
   private static final String DEFAULT_CATALOG_MODULE = "vc";

   /**
    * Used when a catalog has no md5sum, so the file name is just the catalog name plus the
    * extension.
    */
   private static final String DEFAULT = "";

   // Name of task catalog
   private static final String TASK_CATALOG_NAME = "task";
   // Name of auth catalog
   private static final String AUTH_CATALOG_NAME = "auth";
   // Name of fault catalog
   private static final String FAULT_CATALOG_NAME = "fault";
   // Name of enum catalog
   private static final String ENUM_CATALOG_NAME = "enum";


   /**
    * Catalog names are matched exactly and case-sensitively against these four.
    */
   private static final Set<String> CATALOGS_TO_DOWNLOAD = new HashSet<>();
   static {
      CATALOGS_TO_DOWNLOAD.add(TASK_CATALOG_NAME);
      CATALOGS_TO_DOWNLOAD.add(AUTH_CATALOG_NAME);
      CATALOGS_TO_DOWNLOAD.add(FAULT_CATALOG_NAME);
      CATALOGS_TO_DOWNLOAD.add(ENUM_CATALOG_NAME);
   }

   private static final int BUFFER_SIZE = 8192;

   private final String _basePath;

   /**
    * Constructor.
    *
    * @param basePath
    *           Path under which all catalogs should be downloaded.
    */
   CatalogUpdater(String basePath) {
      // Throws IllegalArgumentException for a null or empty path.
      Validate.notEmpty(basePath, "basePath");
      _basePath = basePath;
   }

   /**
    * Trigger catalog update.
    *
    * @param topology
    *           Topology.
    * @return Number of updated catalogs.
    */
   public Promise<Integer> update(Topology topology) {
      VcServersView view = topology.getView();

      // The count spans all servers. For example, two servers yielding 3 and 0 new files give 3,
      // and a server whose listing fails adds nothing.
      return view.getLocalVcServers()
            .flatMap(vc -> downloadCatalogs(vc.service()))
            .collect()
            .thenApply(Collection::size);
   }

   private Stream<File> downloadCatalogs(VcService service) {
      LOGGER.debug("Start retrieving catalog info from {}", service.getServerUrl());

      // materialize turns a failed listing into a result value, so one server's error becomes an
      // empty stream instead of failing the whole update.
      return getMessageCatalogs(service).materialize().toStream()
            .flatMap(pr -> {
               if (pr.isSuccessful()) {
                  LOGGER.debug("Retrieved catalog info from {}", service.getServerUrl());
                  return Promises.resolve(pr.getResult());
               } else {
                  LOGGER.warn("Failed to retrieve catalog info from '{}'",
                              service.getServerUrl(),
                              pr.getError());
                  return Streams.empty();
               }
            })
            .map(cats -> filterMessageCatalogs(service.getServerUrl().getHost(), cats))
            .flatMap(cats -> downloadCatalogs(service, cats));
   }

   /**
    * Retrieve message catalogs from VC.
    */
   private Promise<LocalizationManager.MessageCatalog[]> getMessageCatalogs(VcService service) {
      // The LocalizationManager stub needs the service content first. The FuturePromise is handed
      // to getCatalog as its callback and completes with the catalog array.
      return service.getContent()
            .thenCompose((ServiceInstanceContent content) -> {
               LocalizationManager lm =
                        service.createStub(content.getLocalizationManager());

               FuturePromise<LocalizationManager.MessageCatalog[]> result =
                     new FuturePromise<>();
               lm.getCatalog(result);
               return result;
            }
         );
   }

   /**
    * Filter DR catalogs.
    * Note: Selects and keeps first duplicate in list.
    *
    * @param vcHost
    *           VC host name.
    * @param cats
    *           Catalogs.
    */
   private List<LocalizationManager.MessageCatalog> filterMessageCatalogs(String vcHost,
          LocalizationManager.MessageCatalog[] cats) {

      // A null or empty array yields an empty list.
      if (ArrayUtils.isEmpty(cats)) {
         return Collections.emptyList();
      }

      // A catalog is kept if its module is the HMS extension key, empty, or starts with the DR
      // prefix, and its name is wanted. Its destination must also be under the base path and must
      // not already exist, since an existing file is the only record of an earlier download.
      List<LocalizationManager.MessageCatalog> filtered =
         Arrays.stream(cats).filter(cat -> (Config.get().getHmsExtensionKey().equals(cat.moduleName)
                                                || StringUtils.isEmpty(cat.moduleName)
                                                || cat.moduleName.startsWith(DR_KEY))
                  )
               .filter(cat -> CATALOGS_TO_DOWNLOAD.contains(cat.catalogName))
               .filter(cat -> {
                  File file = getDestinationFile(vcHost, cat);
                  // The path is built from server-supplied module, locale and catalog names, so
                  // separators or ".." in them could move it elsewhere; such catalogs are skipped.
                  if (!isUnderBasePath(file)) {
                     LOGGER.warn("Skipping catalog {} with destination '{}' outside of '{}'.",
                           cat, file, _basePath);
                     return false;
                  }
                  return true;
               })
               .filter(cat -> !getDestinationFile(vcHost, cat).exists())
               .collect(Collectors.toList());

      // Different catalogs can share a file. For example, two DR module versions with the same
      // locale, name and md5sum both normalize to the DR folder.
      Map<File, List<LocalizationManager.MessageCatalog>> catByFile =
            filtered.stream().collect(Collectors.groupingBy(cat -> getDestinationFile(vcHost, cat)));

      List<LocalizationManager.MessageCatalog> result = new ArrayList<>(catByFile.size());
      for (Map.Entry<File, List<LocalizationManager.MessageCatalog>> entry : catByFile.entrySet()) {
         // groupingBy keeps encounter order, so this is the earliest entry in the server's array.
         // The result's order follows HashMap iteration, not the input order.
         LocalizationManager.MessageCatalog mc = entry.getValue().get(0);
         if (entry.getValue().size() > 1) {
            LOGGER.debug("Catalogs '{}' map to '{}'. Will use '{}'.",
                  entry.getValue(),
                  entry.getKey(),
                  mc);
         }
         result.add(mc);
      }

      return result;
   }

   /**
    * Downloads the catalogs from vc.
    */
   private Stream<File> downloadCatalogs(VcService service,
                                         List<LocalizationManager.MessageCatalog> cats) {
      LOGGER.debug("Found following new catalogs: {}.", cats);

      // Each catalog is downloaded independently; a failed one is logged and left out of the
      // stream.
      return Streams.from(cats)
         .flatMap(cat -> downloadCatalog(service, cat).materialize().toStream()
               .flatMap(pr -> {
                  if (pr.isSuccessful()) {
                     LOGGER.debug("Downloaded catalog {}", cat);
                     return Streams.just(pr.getResult());
                  } else {
                     LOGGER.warn("Failed to download '{}'", cat, pr.getError());
                     return Streams.empty();
                  }
               }));
   }

   private Promise<File> downloadCatalog(VcService service,
                                         LocalizationManager.MessageCatalog catalog) {
      LOGGER.debug("Downloading catalog {}", catalog);

      // Starting from a resolved promise makes getData a step in the promise chain rather than a
      // direct call.
      return Promises.resolve(catalog)
            .thenApply(cat -> getData(service, cat))
            .thenCompose(this::download);
   }

   private Promise<File> download(CatalogData data) {
      return HttpResponseController.doGet(data.url, data.store, data.verifier)
            .thenApply(response -> {
               HttpEntity entity = response.getEntity();
               // A response without a body counts as a failure. The file is returned only after
               // writeFile finishes.
               if (entity != null) {
                  try (InputStream is = entity.getContent()) {
                     writeFile(is, data.file);
                  } catch (UnsupportedOperationException | IOException e) {
                     // The thenApply lambda cannot throw checked exceptions, so the IOException is
                     // wrapped.
                     throw Exceptions.getRuntimeException(e);
                  }
               } else {
                  throw new RuntimeException("No http entity in response from '" + data.url + "'");
               }

               return data.file;
            });
   }

   /**
    * Example: base "/cat", host "vc1", module "com.vmware.vcDr-2", locale "en", name "task" and
    * md5sum "abc" give /cat/vc1/com.vmware.vcDr/en/task_abc.vmsg. An empty module uses the "vc"
    * folder. The locale folder is the parent that CatalogLoader maps to a Locale.
    */
   private File getDestinationFile(String vcHost, LocalizationManager.MessageCatalog catalog) {
      String catalogModule =
            StringUtils.isEmpty(catalog.moduleName) ? DEFAULT_CATALOG_MODULE : catalog.moduleName;

      // Normalize products modules versions.
      catalogModule = catalogModule.startsWith(DR_KEY) ? DR_KEY : catalogModule;

      StringBuilder builder = new StringBuilder();
      builder.append(this._basePath).append(File.separator)
             .append(vcHost).append(File.separator)
             .append(catalogModule).append(File.separator)
             .append(catalog.locale).append(File.separator)
             .append(catalog.catalogName).append(getCatalogCheckSumSuffix(catalog))
             .append(VMSG_EXTENSION);

      return new File(builder.toString());
   }

   private boolean isUnderBasePath(File file) {
      try {
         Path base = new File(_basePath).toPath().toAbsolutePath().normalize();
         Path target = file.toPath().toAbsolutePath().normalize();
         // normalize collapses ".." before the check. Path.startsWith compares whole name
         // elements, so /cat2/x is not under /cat, and the base itself is rejected. A path the
         // platform cannot parse counts as outside.
         return !target.equals(base) && target.startsWith(base);
      } catch (InvalidPathException e) {
         return false;
      }
   }

   /**
    * Constructs catalog checksum suffix.
    * Returned suffix starts with underscore if catalog md5sum is provided.
    */
   private String getCatalogCheckSumSuffix(LocalizationManager.MessageCatalog catalog) {
      Validate.notNull(catalog, "catalog");

      // An md5sum of "abc" yields "_abc"; a null or empty one yields "".
      String suffix = catalog.getMd5sum();

      if (StringUtils.isEmpty(suffix)) {
         suffix = DEFAULT;
      } else {
         suffix = "_" + suffix;
      }

      return suffix;
   }

   /**
    * Requires the service to be a VcServiceImpl; any other implementation raises
    * ClassCastException, as in getVerifier.
    */
   private KeyStore getKeyStore(VcService service) {
      // TODO: VcService should provide keyStore and verifier.
      return ((VcServiceImpl) service).getTrustStore();
   }

   private ThumbprintVerifier getVerifier(VcService service) {
      return ((VcServiceImpl) service).getVerifier();
   }

   private CatalogData getData(VcService service, LocalizationManager.MessageCatalog cat) {
      // URI.resolve keeps an absolute catalogUri as is and resolves a relative one against the
      // server URL.
      URI url = service.getServerUrl().resolve(cat.catalogUri);
      KeyStore store = getKeyStore(service);
      ThumbprintVerifier verifier = getVerifier(service);
      File file = getDestinationFile(service.getServerUrl().getHost(), cat);
      // Checked again because this path does not rely on filterMessageCatalogs having run first.
      if (!isUnderBasePath(file)) {
         throw new RuntimeException("Destination '" + file + "' is outside of '" + _basePath + "'");
      }
      return new CatalogData(url, store, verifier, file);
   }

   private void writeFile(InputStream is, File file) throws IOException {
      // mkdirs returns false both when the folders already exist and when creating them fails.
      // Writing continues either way, and a folder that is really missing makes newOutputStream
      // throw.
      if (!file.getParentFile().mkdirs()) {
         LOGGER.warn("Unable to create parent directories for '{}'", file);
      }

      // Opened before the try, so a file that already exists is never removed below.
      OutputStream os =
                  Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
      // Closes the stream on both the normal and the failing path before any deletion.
      try (os) {
         byte[] buffer = new byte[BUFFER_SIZE];
         int len = 0;
         // read returns -1 only at end of stream; each chunk writes just the len bytes actually
         // read.
         while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
         }
      } catch (IOException e) {
         // A partial file would count as downloaded on the next update, so it is removed.
         Files.deleteIfExists(file.toPath());
         // The rethrown IOException is wrapped by download and ends as a logged, skipped catalog.
         throw e;
      }
   }
}
