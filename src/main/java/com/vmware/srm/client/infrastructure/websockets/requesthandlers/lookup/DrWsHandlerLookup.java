/*
 * Maps a request path to a handler instance, using a classpath properties file whose property
 * names are paths and whose values are handler class names. The single shared instance reads that
 * file once, when the class is initialized. It loads each named class and hands the resulting keys
 * to a caching producer that builds the handlers. Callers reach it through get and ask lookup for
 * the handler of a path.
 */
package com.vmware.srm.client.infrastructure.websockets.requesthandlers.lookup;

import com.vmware.dr.ui.tools.utilities.CachingProducer;
import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.DrWsRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves request path of type String to {@link DrWsRequestHandler}
 * using the path name and the websockethandlers.properties file
 */
public class DrWsHandlerLookup {
   private static final Logger LOGGER = LoggerFactory.getLogger(DrWsHandlerLookup.class);

   private static final String WS_HANDLERS_PROPS = "websockethandlers.properties";

   /**
    * Default instance
    */
   private static final DrWsHandlerLookup INSTANCE = new DrWsHandlerLookup();

   /**
    * Gets the instance lookup
    */
   public static DrWsHandlerLookup get() {
      return INSTANCE;
   }

   /**
    * Key used for lookup cache
    */
   private static final class Key {
      final String path;
      final Class<? extends DrWsRequestHandler<?, ?>> handlerClass;

      Key(String path) {
         this(path, null);
      }

      Key(String path, Class<? extends DrWsRequestHandler<?, ?>> handlerClass) {
         this.path = path;
         this.handlerClass = handlerClass;
      }

      /**
       * The hash is computed once and then reused; this stays valid because path is final.
       */
      private Integer _hash;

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
         if (this.getClass() != obj.getClass()) {
            return false;
         }
         Key other = (Key) obj;
         // Equality ignores handlerClass, so Key("a") equals Key("a", SomeHandler.class); this
         // lets lookup build a key from the bare path and still match the entry registered with
         // its class.
         return HashUtils.areEqual(this.path, other.path);
      }

      @Override
      public String toString() {
         Map<String, Object> members = new HashMap<String, Object>();
         members.put("path", this.path);
         return StringUtils.getToStringValue("WsHandlerLookup.Key", members);
      }
   }

   /**
    * Handler loading logic
    */
   private static final class CacheImpl extends CachingProducer<Key, DrWsRequestHandler<?, ?>> {
      CacheImpl(Set<Key> keys) {
         super(keys);
      }

      @Override
      protected DrWsRequestHandler<?, ?> produce(Key key) throws Exception {
         // Creates the handler through its no-argument constructor, using the class the key was
         // registered with.
         return key.handlerClass.newInstance();
      }
   }

   /**
    * Handler instances.
    */
   private final CacheImpl _cache;

   /**
    * Initializes a new instance of the class.
    */
   private DrWsHandlerLookup() {
      Properties props = new Properties();

      ClassLoader cl = DrWsHandlerLookup.class.getClassLoader();
      try (InputStream is = cl.getResourceAsStream(WS_HANDLERS_PROPS)) {
         // A missing resource throws here, and since this constructor runs while the static
         // instance is created, the failure shows up when the class is first used.
         Validate.notNull(is, "Unable to load resource '" + WS_HANDLERS_PROPS + "'.");
         props.load(is);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }

      Set<Key> keys = new HashSet<Key>();

     // A class that cannot be found is logged and skipped, so its path gets no key in the cache.
     for(String path : props.stringPropertyNames()) {
         String className = props.getProperty(path);
         Class<? extends DrWsRequestHandler<?, ?>> clazz;
         try {
            clazz = (Class<? extends DrWsRequestHandler<?, ?>>)Class.forName(className);
         } catch (ClassNotFoundException e) {
            LOGGER.error("ws handler class cannot be loaded: ", e);
            continue;
         }
         keys.add(new Key(path, clazz));
      }

      _cache = new CacheImpl(keys);
   }

   /**
    *  Gets handler for path.
    */
   public DrWsRequestHandler<?, ?> lookup(String path) {
      // Any failure from the cache, including errors while constructing a handler, is logged and
      // reported as null, so callers must handle a null handler.
      try {
         return _cache.get(new Key(path));
      } catch (Exception e) {
         LOGGER.error("Unable to get request handler", e);
         return null;
      }
   }
}
