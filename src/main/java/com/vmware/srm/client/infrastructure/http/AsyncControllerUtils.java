/*
 * Builds two kinds of BaseAsyncController.HttpProcessStage: one that queues a JSON body on a write
 * listener promise and emits no items, and one that only fails with the given exception.
 */
package com.vmware.srm.client.infrastructure.http;

import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncControllerUtils {
   private static final Logger LOGGER = LoggerFactory.getLogger(AsyncControllerUtils.class);

   public static BaseAsyncController.HttpProcessStage createSendStage(byte[] toSend, HttpServletResponse response, WriteListenerPromise promise) {
      response.addHeader("Content-type", "application/json");

      // The buffer is handed over when the stage is created, not when it is run.
      promise.setInputBuffer(toSend);

      return () -> promise.toStream().flatMap(unused -> Streams.empty());
   }

   public static BaseAsyncController.HttpProcessStage createErrorStage(Exception e) {
      LOGGER.error("Creating error stage.", e);

      return () -> Promises.<BaseAsyncController.HttpProcessStage>reject(e).toStream();
   }
}
