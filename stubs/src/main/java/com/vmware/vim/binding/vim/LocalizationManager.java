// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;

/**
 * A vCenter server's message catalogs.
 */
public interface LocalizationManager extends ManagedObject {

   /**
    * A message catalog: its module, name and locale, and where the server serves it.
    */
   class MessageCatalog implements Serializable {
      private static final long serialVersionUID = 1L;

      public String moduleName;
      public String catalogName;
      public String locale;
      public String catalogUri;
      public String md5sum;

      public String getMd5sum() {
         return md5sum;
      }
   }

   void getCatalog(Future<MessageCatalog[]> result);
}
