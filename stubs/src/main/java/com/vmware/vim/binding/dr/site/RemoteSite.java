// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.dr.site;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;

/**
 * A recovery server's paired site.
 */
public interface RemoteSite extends ManagedObject {

   /**
    * The paired server: its site name and GUID, its vCenter and its lookup service.
    */
   final class Info implements Serializable {
      private static final long serialVersionUID = 1L;

      public String name;
      public String uuid;
      public String vcGuid;
      public String vcName;
      public String lookupUrl;
      public String lookupThumbprint;
      public boolean connected;
   }

   void getInfo(Future<Info> result);

   void getName(Future<String> result);

   void getUuid(Future<String> result);

   /**
    * Whether the paired server answers.
    */
   void isConnected(Future<Boolean> result);
}
