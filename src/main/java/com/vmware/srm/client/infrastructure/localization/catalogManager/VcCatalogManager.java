package com.vmware.srm.client.infrastructure.localization.catalogManager;

import com.vmware.srm.client.infrastructure.localization.LocalizationUtil;
import com.vmware.srm.client.topology.client.Topology;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for vc catalogs downloading in HMS. Catalogs downloading works in cycles. Cycle is fully
 * processed only when there is anything new to download. Pause between cycles is specified by
 * {@link VcCatalogManager#INTERVAL}.
 *
 */
public class VcCatalogManager {

   private static final Logger LOGGER = LoggerFactory.getLogger(VcCatalogManager.class);

   // Time interval for downloading new catalogs.
   private static long INTERVAL = 5 * 60 * 1000; // 5 minutes.

   private final CatalogUpdater _updater;

   private final AtomicBoolean _isRunning = new AtomicBoolean(false);
   // Next cycle start time.
   private volatile Date _expireTime = new Date(0);

   /**
    * Constructor.
    *
    * @param basePath
    *           Path under which all catalogs should be downloaded.
    */
   public VcCatalogManager(String basePath) {
      _updater = new CatalogUpdater(basePath);
   }

   /**
    * Asynchronously checks preconditions for starting download cycle and then starts it if needed.
    * Only the calling thread gets the responsibility for starting a cycle.
    *
    * @param topology
    *           Topology.
    */
   public void process(Topology topology) {
      Date now = new Date();

      // The cheap time check runs first. The compare-and-set lets only one caller start a cycle,
      // and the others return at once.
      if (now.after(_expireTime) && _isRunning.compareAndSet(false, true)) {
         _updater.update(topology)
                .materialize()
                .onSuccess(pr -> {
                     try {
                        if (pr.isSuccessful()) {
                           // Update expiration time.
                           _expireTime = new Date(System.currentTimeMillis() + INTERVAL);

                           // Reload only when new files were written.
                           if (pr.getResult() > 0) {
                              // Reload message catalogs.
                              LocalizationUtil.reload();
                           }
                        } else {
                           LOGGER.warn("Failed to update catalogs.", pr.getError());
                        }
                     } finally {
                        // Released in finally so a failing reload cannot block later cycles.
                        _isRunning.set(false);
                     }
                });
      }
   }
}
