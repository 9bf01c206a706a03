package com.vmware.srm.client.topology.client.view.availability;

import com.vmware.srm.client.topology.client.view.ServersView;

import java.util.Collection;
import java.util.Map;

public interface ExtensionServersView extends ServersView {

   /**
    * getServerBy found the GUID only in pair setups whose pair server is not available; it holds
    * why, for each of them.
    */
   class ServerByPairSetupException extends Exception {
      private static final long serialVersionUID = 1L;

      private final transient Map<PairSetup<?>, Exception> _causes;

      public ServerByPairSetupException(String guid, Map<PairSetup<?>, Exception> causes) {
         super("No available pair setup for server " + guid + ".");
         _causes = causes;
      }

      public Collection<PairSetup<?>> getPairSetups() {
         return _causes.keySet();
      }

      public Exception getCause(PairSetup<?> pairSetup) {
         return _causes.get(pairSetup);
      }
   }
}
