/*
 * Streams the body of an Apache async HTTP response into a servlet response using non-blocking
 * servlet output. Each received chunk is copied into the inner listener and written when the
 * servlet stream is ready. Otherwise the client's input is suspended until the container calls
 * onWritePossible, and a successful write requests more input, so at most one chunk is buffered.
 * releaseResources signals end of input or an error. getResultPromise resolves after the last
 * write and flush, or fails on any read or write error.
 */
package com.vmware.srm.client.infrastructure.http;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.Validate;
import org.apache.http.HttpResponse;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.client.methods.AsyncByteConsumer;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncHttpResponseConsumer extends AsyncByteConsumer<Void> {
   /**
    * write and complete come from the HTTP client callbacks, while onWritePossible and onError
    * come from the servlet container, so the synchronized methods keep buffer and state changes
    * under one lock.
    */
   class WriteListenerPromise extends PromiseImpl<Void> implements WriteListener {
      private final ServletOutputStream _output;

      private byte[] _inputBuffer;
      private IOControl _ioControl;
      private boolean _readComplete;

      WriteListenerPromise(ServletOutputStream output) {
         _output = output;
      }

      void init() {
         _output.setWriteListener(this);
      }

      synchronized void write(ByteBuffer byteBuffer, IOControl ioControl) throws IOException {
         // Input stays suspended until a chunk is written, so a new chunk arriving while one is
         // pending fails this check.
         Validate.isTrue(_inputBuffer == null, "Buffer not written.");

         _ioControl = ioControl;
         // The remaining bytes are copied so the chunk no longer depends on the client's buffer
         // after this call returns.
         _inputBuffer = new byte[byteBuffer.remaining()];

         byteBuffer.get(_inputBuffer);

         try {
            onWritePossible();
         } catch (Exception exc) {
            LOGGER.warn("Writing failed: ", exc);
            setError(exc);
            _ioControl.shutdown();
         }
      }

      @Override
      public synchronized void onWritePossible() throws IOException {
         // Once the promise holds a result or error, further writes are pointless, so the client
         // connection is shut down instead.
         if (isComplete()) {
            LOGGER.warn("Promise completed. Shutting down io control.");

            if (_ioControl != null) {
               _ioControl.shutdown();
            }

            return;
         }

         if (_readComplete) {
            // Waiting for write to be possible. Buffer may be empty as well.
            if (_inputBuffer == null || write(_inputBuffer)) { // Not ready => will be called again.
               LOGGER.trace("Completed writing.");

               _inputBuffer = null;

               // When the stream is not ready, the container calls onWritePossible again and this
               // branch retries the flush with the buffer already null. The finally block resolves
               // the promise even if flushing throws.
               if (_output.isReady()) {
                  try {
                     _response.flushBuffer();
                  } finally {
                     setResult(null);
                  }
               }
            }

            return;
         }

         // Nothing has been received yet, or the last chunk is already written, so there is
         // nothing to write.
         if (_ioControl == null || _inputBuffer == null) {
            return; // No buffer to write
         }

         // A written chunk lets the client deliver the next one. An unready stream pauses input
         // until the container signals that writing can resume.
         if (write(_inputBuffer)) {
            _inputBuffer = null;
            _ioControl.requestInput();
         }
         else {
            _ioControl.suspendInput();
         }
      }

      private boolean write(byte[] buffer) throws IOException {
         if (!_output.isReady()) {
            LOGGER.trace("Not ready to write '{}' bytes.", buffer.length);

            return false;
         }

         LOGGER.trace("Writing '{}' bytes", buffer.length);

         // !! can only write one per time
         _output.write(buffer, 0, buffer.length);

         return true;
      }

      @Override
      public synchronized void onError(Throwable t) {
         LOGGER.warn("Error while writing GET proxy response.", t);

         setError(Exceptions.wrap(t));

         if (_ioControl != null) {
            try {
               _ioControl.shutdown();
            } catch (IOException e) {
               LOGGER.warn("Unable to shutdown proxy GET ioControl.", e);
            }
         }
      }

      /**
       * Later calls do nothing; the first call triggers the final write and flush at once.
       */
      public synchronized void complete() {
         if (_readComplete) {
            return;
         }

         _readComplete = true;

         try {
            onWritePossible();
         } catch (Exception exc) {
            LOGGER.warn("Writing failed: ", exc);
            setError(exc);
         }
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(AsyncHttpResponseConsumer.class);

   private HttpServletResponse _response;
   private WriteListenerPromise _writeListenerPromise;

   public AsyncHttpResponseConsumer(HttpServletResponse response) throws IOException {
      _response = response;
      // The listener is registered here, so the request must already be in async mode when the
      // consumer is built.
      _writeListenerPromise = new WriteListenerPromise(response.getOutputStream());
      _writeListenerPromise.init();
   }

   public Promise<Void> getResultPromise() {
      return _writeListenerPromise;
   }

   @Override
   protected void onByteReceived(ByteBuffer buf, IOControl ioControl) throws IOException {
      LOGGER.trace("Read '{}' bytes.", buf.remaining());

      _writeListenerPromise.write(buf, ioControl);
   }

   @Override
   protected void onResponseReceived(final HttpResponse response) {
   }

   @Override
   protected Void buildResult(final HttpContext context) {
      return null;
   }

   @Override
   protected void releaseResources() {
      Exception exc = getException();

      // A missing exception means the stream was closed normally
      if (exc == null) {
         LOGGER.trace("Reading completed.");

         _writeListenerPromise.complete();
      }
      else {
         LOGGER.warn("Reading failed: ", exc);

         // The error both fails the result promise and shuts the client connection down.
         _writeListenerPromise.onError(exc);
      }
   }

   @Override
   protected void onClose() {
   }
}
