// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;

/**
 * Opens and closes the sessions of a replication server.
 */
public interface SessionManager extends ManagedObject {

   /**
    * Opens a session for the subject of the SAML token that the call carries.
    */
   void loginByToken(String locale, Future<Void> result);

   void logout(Future<Void> result);

   /**
    * Registers a request to log the session's user in to the paired site of the remote site
    * object by that site's UI, which posts the tokens to the request's endpoint; the result is the
    * request's id.
    */
   void createPeerAuthRequest(ManagedObjectReference remoteSite, PeerAuthRequestSpec spec,
         Future<String> result);

   /**
    * The request of the paired site that has this id.
    */
   void getAuthRequest(String requestId, Future<PeerAuthRequestSpec> result);

   /**
    * A peer authentication request: where the tokens go, whether the user may be asked, and who
    * asked.
    */
   class PeerAuthRequestSpec implements Serializable {
      private static final long serialVersionUID = 1L;

      private String authResponseEndpoint;
      private Boolean noPrompt;
      private String username;

      public String getAuthResponseEndpoint() {
         return authResponseEndpoint;
      }

      public void setAuthResponseEndpoint(String authResponseEndpoint) {
         this.authResponseEndpoint = authResponseEndpoint;
      }

      public Boolean getNoPrompt() {
         return noPrompt;
      }

      public String getUsername() {
         return username;
      }

      public void setUsername(String username) {
         this.username = username;
      }
   }
}
