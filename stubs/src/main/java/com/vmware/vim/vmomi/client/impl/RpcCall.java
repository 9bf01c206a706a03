// Stand-in for the SDK's vmomi wire format: one call to a server object, Java-serialized.
package com.vmware.vim.vmomi.client.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

/**
 * A call of a method of a server object. The arguments leave out the trailing Future of
 * asynchronous methods; the token, when set, authenticates this call alone.
 */
public final class RpcCall implements Serializable {

   private static final long serialVersionUID = 1L;

   /** The header that carries the session id, both ways. */
   public static final String SESSION_HEADER = "vmomi-session";

   public final ManagedObjectReference target;
   public final String method;
   public final Object[] args;
   public final String token;

   public RpcCall(ManagedObjectReference target, String method, Object[] args, String token) {
      this.target = target;
      this.method = method;
      this.args = args;
      this.token = token;
   }
}
