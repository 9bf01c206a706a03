// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Opens and closes the sessions of a vCenter server.
 */
public interface SessionManager extends ManagedObject {

   /**
    * Opens a session for the subject of the SAML token that the call carries.
    */
   void loginByToken(String locale, Future<UserSession> result);

   void logout(Future<Void> result);

   /**
    * The session of the call.
    */
   void getCurrentSession(Future<UserSession> result);
}
