package com.vmware.srm.client.infrastructure.requestHandlers;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for {@link DrRequestHandler}s specifying the type of data that
 * handler expects as input.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface DrInputType
{
   Class<? extends DrData> value() default NoArgs.class;

   /**
    * A placeholder class used as the default {@link #value()} for
    * {@link DrInputType}.
    *
    */
   public final static class NoArgs implements DrData
   {
      /**
       * Private so it is never instantiated; it serves only as a marker class.
       */
      private NoArgs()
      {

      }
   }
}
