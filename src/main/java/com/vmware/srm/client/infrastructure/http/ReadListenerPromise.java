package com.vmware.srm.client.infrastructure.http;

import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrClientProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.apache.commons.lang.Validate;

/**
 * {@link PromiseImpl} derivative class that reads data from the servlet input stream in an
 * asynchronous way.
 * The only thing this class does is putting all read bytes from input stream into byte array and
 * set the future result when the reading was completed.
 */
public class ReadListenerPromise extends PromiseImpl<byte[]> implements ReadListener {

   final static int BUFFER_SIZE = 1024;  /* 1K */

   private final int _maxRequestSize;

   private final ServletInputStream _input;
   private final ByteArrayOutputStream _inputBuffer;

   /**
    * Counts across all onDataAvailable calls, since the container may deliver the body over
    * several callbacks.
    */
   private volatile int _bytesRead = 0;

   public ReadListenerPromise(ServletInputStream input, final int maxRequestSizeBytes) {

      Validate.isTrue(maxRequestSizeBytes> 0);
      _maxRequestSize = maxRequestSizeBytes;
      _input = input;
      _inputBuffer = new ByteArrayOutputStream(BUFFER_SIZE);
   }

   @Override
   public void onDataAvailable() throws IOException {

      final byte buffer[] = new byte[BUFFER_SIZE];

      // Reads only while isReady is true; after it turns false, the container calls
      // onDataAvailable again when more data arrives.
      while (_input.isReady()) {
         final int len = _input.read(buffer);
         // -1 marks end of stream; the result is every byte collected so far.
         if (len == -1) {
            setResult(_inputBuffer.toByteArray());
            return;
         }
         _bytesRead += len;
         // The limit is checked before the chunk is buffered, so the chunk that crosses it is
         // never stored. With a limit of 1500, reads of 1024 and 1024 reach 2048 and throw;
         // exactly the limit is accepted.
         if (_bytesRead > _maxRequestSize) {
            throw new DrClientProtocolException("Max request size exceeded.");
         }
         _inputBuffer.write(buffer, 0, len);
      }
   }

   @Override
   public void onAllDataRead() throws IOException {
      setResult(_inputBuffer.toByteArray());
   }

   @Override
   public void onError(Throwable t) {
      setError(Exceptions.wrap(t));
   }
}
