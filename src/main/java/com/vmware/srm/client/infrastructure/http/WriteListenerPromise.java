/*
 * Writes one byte array to a servlet output stream in non-blocking mode, and settles this promise
 * once everything is written and flushed. The container calls onWritePossible whenever the stream
 * can take data, while the bytes arrive separately through setInputBuffer. Writing chains on an
 * internal promise, so it starts only after both have happened, in either order.
 */
package com.vmware.srm.client.infrastructure.http;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PromiseImpl} derivative class that implements the asynchronous protocol of writing the
 * data into servlet output stream.
 */
public class WriteListenerPromise extends PromiseImpl<Void> implements WriteListener {

   private final static Logger LOGGER = LoggerFactory.getLogger(WriteListenerPromise.class);
   private final static int CHUNK_SIZE = 1024; /* 1K */

   private final ServletOutputStream _output;
   /**
    * Holds the bytes to write, so a callback that arrives before setInputBuffer runs once the
    * buffer is set.
    */
   private final PromiseImpl<byte[]> _inputBuffer = new PromiseImpl<>();

   /**
    * Index of the next unwritten byte, kept between callbacks so a write paused by a busy stream
    * resumes where it stopped.
    */
   private volatile int _offset = 0;

   public WriteListenerPromise(final ServletOutputStream output) {
      _output = output;
   }

   @Override
   public void onWritePossible() {

      _inputBuffer.thenApply((inputBuffer) -> {

         try {
            doWrite(inputBuffer);

         } catch (Exception exc) {

            LOGGER.error("Error writing input buffer", exc);

            setError(exc);
         }

         return null;

      });

   }

   @Override
   public void onError(Throwable t) {
      setError(Exceptions.wrap(t));
   }

   public Promise<Void> setInputBuffer(final byte[] inputBuffer) {
      _inputBuffer.setResult(inputBuffer);
      return this;
   }

   private void doWrite(final byte[] inputBuffer) throws IOException {

      // For a 2500-byte buffer the chunks are 1024, 1024 and 452, and then toWrite becomes 0 and
      // the loop ends.
      int toWrite = Math.min(CHUNK_SIZE, inputBuffer.length - _offset);

      while (toWrite > 0) {
         if (_output.isReady() == false) {
            /*
             * When isReady returns false, onWritePossible will be called later, thus
             * continuing writing the remaining data.
             */
            return;
         }
         _output.write(inputBuffer, _offset, toWrite);
         _offset += toWrite;
         toWrite = Math.min(CHUNK_SIZE, inputBuffer.length - _offset);
      }
      // If the stream is busy after the last chunk, a later onWritePossible calls doWrite again
      // with toWrite 0, skips the loop and completes here.
      if (_output.isReady()) {
         _output.flush();
         setResult(null);
      }
   }
}
