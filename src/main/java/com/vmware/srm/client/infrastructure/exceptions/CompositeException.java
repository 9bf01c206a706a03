/*
 * An exception that wraps an array of other exceptions. getMessage joins each non-null child's
 * message onto new lines and also logs, at error level, the stack trace of each child's cause.
 * Neither constructor passes a message to the superclass, so the joined text starts with a line
 * separator.
 */
package com.vmware.srm.client.infrastructure.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A composite exception consisting of multiple exceptions
 */
public class CompositeException extends Exception {
   private static final long serialVersionUID =  1L;
   private static final String NEW_LINE = System.getProperty("line.separator");
   private static final Logger LOGGER = LoggerFactory.getLogger(CompositeException.class);

   /**
    * The array constructor keeps the caller's array reference, while the collection constructor
    * copies the elements into a new array of exactly the collection's size.
    */
   private final Exception[] _exceptions;

   public CompositeException(Exception[] exceptions) {
      _exceptions = exceptions;
   }

   public CompositeException(Collection<? extends Exception> exceptions) {
      _exceptions = new Exception[exceptions.size()];
      exceptions.toArray(_exceptions);
   }

   public Exception[] getExceptions() {
      return _exceptions;
   }

   /**
    * Logs on every call, so each invocation writes the cause stack traces again. Example: children
    * with messages "a" and "b" and a null parent message give a line separator, then "a", a line
    * separator, then "b".
    */
   @Override
   public String getMessage() {
      StringBuilder strBuilder = new StringBuilder();

      String msg = super.getMessage();
      if (msg != null) {
         strBuilder.append(msg);
      }

      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);

      printWriter.append(strBuilder.toString() + NEW_LINE);
      for (Exception exception : _exceptions) {
         if (exception != null) {
            if (exception.getCause() != null) {
               // Only the cause's stack trace goes to the log. The child's own trace is not
               // printed, and a child without a cause adds only its message.
               exception.getCause().printStackTrace(printWriter);
            }
            strBuilder.append(NEW_LINE + exception.getMessage());
         }

      }
      LOGGER.error(stringWriter.toString());

      printWriter.close();
      return strBuilder.toString();
   }
}
