package com.vmware.srm.client.infrastructure.oauth2.remotelogin;

import com.vmware.dr.ui.tools.reactive.Promise;

/**
 * A verifier that a service supports remote login and retrieves
 * the request details.
 */
public interface RemoteLoginRequestVerifier {

   /**
    * Verify that the remote login request specified by the requestId is valid.
    * @return specification for remote login with authResponseEndpoint for posting
    * the auth response, noPrompt specifying if user interaction is required,
    * username hinting the service about the requesting entity.
    */
   Promise<RequestSpec> verify(String requestId);

   /**
    * @return <code>true</code> if service supports remote login or
    * rejected promise if unknown. <code>false</code> if not supported.
    */
   Promise<Boolean> isSupported();

   /**
    * Holds the details of a verified request. Only code in this package can create it. noPrompt is
    * a Boolean object, so readers should allow for null.
    */
   class RequestSpec {
      public final String authResponseEndpoint;
      public final Boolean noPrompt;
      public final String username;

      RequestSpec(String authResponseEndpoint, Boolean noPrompt, String username) {
         this.authResponseEndpoint = authResponseEndpoint;
         this.noPrompt = noPrompt;
         this.username = username;
      }
   }
}
