/*
 * Builds a replication-server pair setup by copying a remote site's RemoteServerInfo: its uuid,
 * name, vCenter GUID and name, and lookup URL and thumbprint.
 */
package com.vmware.srm.client.topology.impl.view.availability.hms;

import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.vim.binding.hms.remote.RemoteServerInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

public class HmsPairSetupImpl extends PairSetupImpl<HmsServer> implements HmsPairSetup {

   public HmsPairSetupImpl(HmsServer server, ManagedObjectReference remoteSite, RemoteServerInfo info) {
      // URI.create throws IllegalArgumentException for a malformed lookupUrl and
      // NullPointerException for a null one, so no pair setup is built for such a site.
      super(server, remoteSite, info.uuid, info.name, info.vcGuid, info.vcName, URI.create(info.lookupUrl),
            info.lookupThumbprint);
   }
}
