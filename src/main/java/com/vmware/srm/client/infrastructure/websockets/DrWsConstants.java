/*
 * Shared path and user-property key for the WebSocket endpoint.
 */
package com.vmware.srm.client.infrastructure.websockets;

public class DrWsConstants {
   public static final String WS_EP_PATH = "/live";
   public static final String WS_HTTP_SESSION_KEY = "dr.ws.httpsession";
}
