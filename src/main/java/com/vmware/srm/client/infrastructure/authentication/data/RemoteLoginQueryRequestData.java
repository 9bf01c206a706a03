/*
 * Holds the local and remote SRM and HMS GUIDs for a remote-login query; validate applies the same
 * GUID rules as RemoteLoginData, without the UI location and hostname checks.
 */
package com.vmware.srm.client.infrastructure.authentication.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

public class RemoteLoginQueryRequestData implements DrData {

   /**
    * GUID of local SRM site.
    */
   private String _srmGuid;

   /**
    * GUID of remote SRM site.
    */
   private String _remoteSrmGuid;

   /**
    * GUID of local HMS site.
    */
   private String _hmsGuid;

   /**
    * GUID of remote HMS site.
    */
   private String _remoteHmsGuid;

   public String getSrmGuid() {
      return _srmGuid;
   }

   public void setSrmGuid(String srmGuid) {
      _srmGuid = srmGuid;
   }

   public String getRemoteSrmGuid() {
      return _remoteSrmGuid;
   }

   public void setRemoteSrmGuid(String remoteSrmGuid) {
      _remoteSrmGuid = remoteSrmGuid;
   }

   public String getHmsGuid() {
      return _hmsGuid;
   }

   public void setHmsGuid(String hmsGuid) {
      _hmsGuid = hmsGuid;
   }

   public String getRemoteHmsGuid() {
      return _remoteHmsGuid;
   }

   public void setRemoteHmsGuid(String remoteHmsGuid) {
      _remoteHmsGuid = remoteHmsGuid;
   }

   @Override
   public void validate() {
      // At least one local GUID is required; with both null this throws before any remote GUID is
      // looked at.
      if (_srmGuid == null && _hmsGuid == null) {
         throw new IllegalArgumentException("Both local server guids are null.");
      }

      // Only remote GUIDs matching a present local GUID are required: hmsGuid alone needs
      // remoteHmsGuid, srmGuid alone needs remoteSrmGuid, and both need both.
      if (_srmGuid == null) {
         if (_remoteHmsGuid == null) {
            throw new IllegalArgumentException("Remote HMS guid is null.");
         }
      } else {
         if (_hmsGuid == null) {
            if (_remoteSrmGuid == null) {
               throw new IllegalArgumentException("Remote SRM guid is null.");
            }
         } else {
            // With both local GUIDs set the SRM pair is checked first, so when both remote GUIDs
            // are null the message names SRM.
            if (_remoteSrmGuid == null) {
               throw new IllegalArgumentException("Remote SRM guid is null.");
            }
            if (_remoteHmsGuid == null) {
               throw new IllegalArgumentException("Remote HMS guid is null.");
            }
         }
      }
   }

   @Override
   public String toString() {
      // A null GUID prints as 'null' inside the quotes.
      return "RemoteLoginQueryRequestData{" +
            "_srmGuid='" + _srmGuid +
            "', _remoteSrmGuid='" + _remoteSrmGuid +
            "', _hmsGuid='" + _hmsGuid +
            "', _remoteHmsGuid='" + _remoteHmsGuid +
            "'}";
   }
}
