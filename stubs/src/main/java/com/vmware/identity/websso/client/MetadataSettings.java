// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service and identity provider configurations that requests and responses name by alias.
 */
public class MetadataSettings {

   private final Map<String, SPConfiguration> _sps = new ConcurrentHashMap<>();
   private final Map<String, IDPConfiguration> _idps = new ConcurrentHashMap<>();

   public void addSPConfiguration(SPConfiguration config) {
      _sps.put(config.getAlias(), config);
   }

   public void addIDPConfiguration(IDPConfiguration config) {
      _idps.put(config.getAlias(), config);
   }

   public SPConfiguration getSPConfiguration(String alias) {
      return _sps.get(alias);
   }

   public IDPConfiguration getIDPConfiguration(String alias) {
      return _idps.get(alias);
   }
}
