/*
 * Tells the WebSocket container to deploy at most one programmatic endpoint, DrWsServerEndpoint,
 * at WS_EP_PATH, and no annotated endpoints. The configurator gives the container the shared
 * singleton instead of letting it create endpoint objects. During the handshake it copies the HTTP
 * session into the endpoint config's user properties under WS_HTTP_SESSION_KEY, where
 * DrWsServerEndpoint.onOpen reads it.
 */
package com.vmware.srm.client.infrastructure.websockets;

import static com.vmware.srm.client.infrastructure.websockets.DrWsConstants.WS_EP_PATH;
import static com.vmware.srm.client.infrastructure.websockets.DrWsConstants.WS_HTTP_SESSION_KEY;
import static java.util.Collections.emptySet;
import static java.util.Collections.singleton;

import com.vmware.srm.client.infrastructure.websockets.endpoint.DrWsServerEndpoint;

import java.util.Collections;
import java.util.Set;

import javax.websocket.Endpoint;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrWsAppConfig implements ServerApplicationConfig {
   private static final Logger LOGGER = LoggerFactory.getLogger(DrWsAppConfig.class);

   private static class Config extends ServerEndpointConfig.Configurator {
      /**
       * Every connection gets the same DrWsServerEndpoint instance; any other requested class
       * fails the Validate check with an exception.
       */
      public <T> T getEndpointInstance(Class<T> clazz) {
         Validate.isTrue(DrWsServerEndpoint.class.equals(clazz));
         return (T) DrWsServerEndpoint.get();
      }

      @Override
      public void modifyHandshake(
         ServerEndpointConfig sec,
         HandshakeRequest request,
         HandshakeResponse response) {

         super.modifyHandshake(sec, request, response);
         // Stores the HTTP session from the upgrade request so onOpen can find it; without it,
         // onOpen closes the connection.
         sec.getUserProperties().put(
            WS_HTTP_SESSION_KEY,
            request.getHttpSession());
      }
   }

   private static ServerEndpointConfig createConfig(Class<? extends Endpoint> epClass) {
      ServerEndpointConfig.Builder builder = ServerEndpointConfig.Builder.create(epClass, WS_EP_PATH);
      builder.configurator(new Config());
      return builder.build();
   }

   @Override
   public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> scanned) {
      // If the container did not scan the endpoint class, nothing is deployed and only an error is
      // logged.
      if (!scanned.contains(DrWsServerEndpoint.class)) {
         LOGGER.error(
            "'{}' not discovered by container. Discovered: '{}'.",
            DrWsServerEndpoint.class,
            scanned);

         return Collections.emptySet();
      }

      // After the contains check the filter always finds the class, so the orElseThrow branch is
      // not reached.
      ServerEndpointConfig config = scanned
         .stream()
         .filter(DrWsServerEndpoint.class::equals)
         .findFirst()
         .map(DrWsAppConfig::createConfig)
         .orElseThrow(RuntimeException::new);

      return singleton(config);
   }

   @Override
   public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
      return emptySet();
   }
}
