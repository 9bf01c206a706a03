package com.vmware.srm.client.infrastructure.requestHandlers.navigation;

/**
 * Exception - detected bad SSL certificate on server
 * Overide for performance (default implementation fills the stack)
 */
@SuppressWarnings({ "unused", "squid:S1165" }) // msg in message
public class CertificateIssueException extends Exception {

   public CertificateIssueException(String msg, Throwable ex) {
      // Both suppression and the writable stack trace are disabled, so creating this never fills
      // in a stack trace and stays cheap for a per-certificate error.
      super(msg, ex, false, false);
   }

}
