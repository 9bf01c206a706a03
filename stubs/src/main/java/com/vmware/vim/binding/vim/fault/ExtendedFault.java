// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * A fault of an extension server, named by its type id, with its data, its messages and its
 * cause.
 */
public class ExtendedFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   private final String faultTypeId;
   private final KeyValue[] data;
   private final LocalizableMessage[] faultMessage;
   private final Exception faultCause;

   public ExtendedFault(String message, String faultTypeId, KeyValue[] data, LocalizableMessage[] faultMessage,
         Exception faultCause) {
      super(message);
      this.faultTypeId = faultTypeId;
      this.data = data;
      this.faultMessage = faultMessage;
      this.faultCause = faultCause;
   }

   public String getFaultTypeId() {
      return faultTypeId;
   }

   public KeyValue[] getData() {
      return data;
   }

   public LocalizableMessage[] getFaultMessage() {
      return faultMessage;
   }

   public Exception getFaultCause() {
      return faultCause;
   }
}
