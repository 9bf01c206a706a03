/*
 * Serves the health check result over an asynchronous servlet response. The constructor keeps a
 * supplier of the HealthData promise and wraps the response output stream in a
 * WriteListenerPromise. createPipeline registers that listener on the stream and returns a first
 * stage that asks the supplier for data and maps each HealthData to a serialize stage. That stage
 * turns the data into bytes and yields one send stage that writes them through the same listener,
 * so the listener must be registered before any bytes are sent.
 */
package com.vmware.srm.client.infrastructure.health;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.http.AsyncControllerUtils;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.http.WriteListenerPromise;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrClientProtocolException;

import java.util.function.Supplier;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheckController extends BaseAsyncController {
   private static final Logger LOGGER = LoggerFactory.getLogger(HealthCheckController.class);

   private final Supplier<Promise<HealthData>> _dataSupplier;
   /**
    * Built once per controller from the response stream and shared by the stream registration and
    * the send stage, so every write for this response goes through this one listener.
    */
   private final WriteListenerPromise _writeListener;

   /**
    * @param dataSupplier - supplies the result object (one that is serialized into the output
    *           stream)
    */
   public HealthCheckController(HttpServletRequest request, HttpServletResponse response,
      Supplier<Promise<HealthData>> dataSupplier) {
      super(request, response);
      _dataSupplier = dataSupplier;
      ServletOutputStream os;
      try {
         // A failure to obtain the stream is rethrown unchecked, so the controller is never built
         // without a listener.
         os = response.getOutputStream();
      } catch (Exception e) {
         throw Exceptions.getRuntimeException(e);
      }
      _writeListener = new WriteListenerPromise(os);
   }

   @Override
   protected HttpProcessStage createPipeline() {
      ServletOutputStream os;
      try {
         os = _response.getOutputStream();
      } catch (Exception e) {
         throw Exceptions.getRuntimeException(e);
      }
      // Registering here, before the returned stage runs, puts the listener in place before the
      // send stage writes.
      os.setWriteListener(_writeListener);

      // Nothing is fetched until the stage runs; the supplier is asked for fresh data on each run.
      return () -> _dataSupplier.get()
         .toStream()
         .map(this::createSerializeStage);
   }

   /**
    * Builds a deferred stage so serialization happens only when the pipeline reaches it.
    */
   private BaseAsyncController.HttpProcessStage createSerializeStage(HealthData data) {
      return () -> {
         byte[] toSend;
         try {
            toSend = SerializationUtil.toByteArray(data);
         } catch (Exception e) {
            // Serialization errors are logged and rethrown as DrClientProtocolException before any
            // send stage exists, so nothing from this stage is written.
            LOGGER.error("Response serialization failed.", e);
            throw new DrClientProtocolException("Unable to serialize response.", e);
         }
         // Creating a stage that sends the entire array in one write.
         return Streams.just(AsyncControllerUtils.createSendStage(toSend, _response, _writeListener));
      };
   }
}
