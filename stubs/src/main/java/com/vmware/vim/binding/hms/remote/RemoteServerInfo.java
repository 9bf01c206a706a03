// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.hms.remote;

import java.io.Serializable;

/**
 * The paired replication server: its name and GUID, its vCenter, its lookup service, and whether
 * it is reachable.
 */
public class RemoteServerInfo implements Serializable {

   private static final long serialVersionUID = 1L;

   public String name;
   public String uuid;
   public String vcGuid;
   public String vcName;
   public String lookupUrl;
   public String lookupThumbprint;
   public boolean connected;
}
