// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;

import java.io.Serializable;

/**
 * Searches datastores; only its search results type is used.
 */
public interface DatastoreBrowser extends ManagedObject {

   class SearchResults implements Serializable {
      private static final long serialVersionUID = 1L;

      public String folderPath;
   }
}
