// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

/**
 * A failure of the WebSSO client.
 */
public class WebssoClientException extends Exception {

   private static final long serialVersionUID = 1L;

   public WebssoClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
