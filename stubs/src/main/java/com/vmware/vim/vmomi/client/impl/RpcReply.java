// Stand-in for the SDK's vmomi wire format: the outcome of one call, Java-serialized.
package com.vmware.vim.vmomi.client.impl;

import java.io.Serializable;

/**
 * The result of a call, or the fault it failed with.
 */
public final class RpcReply implements Serializable {

   private static final long serialVersionUID = 1L;

   public final Object result;
   public final Exception fault;

   public RpcReply(Object result, Exception fault) {
      this.result = result;
      this.fault = fault;
   }
}
