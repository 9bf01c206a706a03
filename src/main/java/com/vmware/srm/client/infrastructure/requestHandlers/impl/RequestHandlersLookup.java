/*
 * Maps request paths to handler instances configured through servlet init parameters, where each
 * parameter name is a path and its value a handler class name. The constructor loads each class,
 * skipping names that fail to load, and hands path keys to a CachingProducer. That producer
 * creates handlers through produce. get looks a handler up by path alone and returns null on any
 * exception.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.impl;

import com.vmware.dr.ui.tools.utilities.CachingProducer;
import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.DrRequestHandler;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHandlersLookup {

   /**
    * Equality and hash use only path, so a lookup Key built without a class matches the stored Key
    * that carries one.
    */
   private static final class Key {

      final String path;
      final Class<? extends DrRequestHandler<?>> handlerClass;

      /**
       * Hash is computed on first use and reused afterwards.
       */
      private Integer _hash;

      Key(String path) {
         this(path, null);
      }

      Key(String path, Class<? extends DrRequestHandler<?>> handlerClass) {
         this.path = path;
         this.handlerClass = handlerClass;
      }

      @Override
      public int hashCode() {
         if (_hash == null) {
            _hash = HashUtils.getHashCode(path);
         }
         return _hash;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (getClass() != obj.getClass()) {
            return false;
         }
         Key other = (Key) obj;
         return HashUtils.areEqual(path, other.path);
      }

      @Override
      public String toString() {
         Map<String, Object> members = new HashMap<>();
         members.put("path", path);
         return StringUtils.getToStringValue("RequestHandlersLookup.Key",
            members);
      }
   }

   @SuppressWarnings("serial")
   private static final class CacheImpl extends CachingProducer<Key, DrRequestHandler<?>> {

      CacheImpl(Set<Key> keys) {
         super(keys);
      }

      @Override
      protected DrRequestHandler<?> produce(Key key) throws Exception {
         // Creates the handler through the class's no-arg constructor. An exception raised while
         // getting it makes get log the error and return null.
         return key.handlerClass.newInstance();
      }
   }

   private static final Logger LOGGER = LoggerFactory
         .getLogger(RequestHandlersLookup.class);

   private final CacheImpl _cache;

   public static RequestHandlersLookup create(ServletConfig config) {
      return new RequestHandlersLookup(config);
   }

   private RequestHandlersLookup(ServletConfig config) {
      Set<Key> keys = new HashSet<>();
      // Every init parameter of the servlet is taken as one path-to-class entry.
      Enumeration<String> paramNamesEnum = config.getInitParameterNames();
      String paramName = null, path = null, className = null;
      Class<? extends DrRequestHandler<?>> clazz = null;

      while (paramNamesEnum.hasMoreElements()) {
         paramName = paramNamesEnum.nextElement();
         path = paramName;
         className = config.getInitParameter(path);
         try {
            clazz = (Class<? extends DrRequestHandler<?>>)
                  Class.forName(className);
         } catch (ClassNotFoundException e) {
            LOGGER.error("Request handler cannot be loaded: ", e);
            continue;
         }
         keys.add(new Key(path, clazz));
      }
      _cache = new CacheImpl(keys);
   }

   public DrRequestHandler<?> get(String path) {
      try {
         // A Key without a class is enough here because equality uses the path only.
         return _cache.get(new Key(path));
      } catch (Exception e) {
         LOGGER.error("Unable to get request handler", e);
         return null;
      }
   }
}
