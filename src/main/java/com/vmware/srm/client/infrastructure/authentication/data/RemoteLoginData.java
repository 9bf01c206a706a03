/*
 * Request data for a remote login: the UI's current location and browser hostname, plus local and
 * remote GUIDs for the SRM and HMS servers. validate requires both UI fields and at least one
 * local GUID, then demands the remote GUID of each kind whose local GUID is present.
 */
package com.vmware.srm.client.infrastructure.authentication.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * DTO to hold data required in RemoteLogin.
 */
public class RemoteLoginData implements DrData {

   /**
    * Current location of the UI.
    */
   private String _uiCurrentLocation;

   /**
    * Hostname of the UI as used in the browser.
    */
   private String _uiHostnameInBrowser;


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

   public String getUiCurrentLocation() {
      return _uiCurrentLocation;
   }

   public void setUiCurrentLocation(String uiCurrentLocation) {
      _uiCurrentLocation = uiCurrentLocation;
   }

   public String getUiHostnameInBrowser() {
      return _uiHostnameInBrowser;
   }

   public void setUiHostnameInBrowser(String uiHostnameInBrowser) {
      _uiHostnameInBrowser = uiHostnameInBrowser;
   }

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

   /**
    * Checks run in order and the first failure throws IllegalArgumentException, so a request
    * missing several fields reports only the first one.
    */
   @Override
   public void validate() {
      if (_uiCurrentLocation == null) {
         throw new IllegalArgumentException("uiCurrentLocation is null");
      }
      if (_uiHostnameInBrowser == null) {
         throw new IllegalArgumentException("uiHostnameInBrowser is null");
      }
      if (_srmGuid == null && _hmsGuid == null) {
         throw new IllegalArgumentException("Both local server guids are null.");
      }

      // Case split on which local GUIDs are set: HMS only needs the remote HMS GUID, SRM only
      // needs the remote SRM GUID, and both need both remote GUIDs. A remote GUID of a kind with
      // no local GUID is never checked.
      if (_srmGuid == null) {
         if (_remoteHmsGuid == null) {
            throw new IllegalArgumentException("Remote HMS guid is null.");
         }
      } else {
         // Example: srmGuid "a", hmsGuid null and remoteSrmGuid null fail with "Remote SRM guid is
         // null." even when remoteHmsGuid is set.
         if (_hmsGuid == null) {
            if (_remoteSrmGuid == null) {
               throw new IllegalArgumentException("Remote SRM guid is null.");
            }
         } else {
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
      // All six fields are printed inside quotes; a null field shows as 'null'.
      return "RemoteLoginData{" +
            "_uiCurrentLocation='" + _uiCurrentLocation +
            "', " +
            "_uiHostnameInBrowser='" + _uiHostnameInBrowser +
            "', _srmGuid='" + _srmGuid +
            "', _remoteSrmGuid='" + _remoteSrmGuid +
            "', _hmsGuid='" + _hmsGuid +
            "', _remoteHmsGuid='" + _remoteHmsGuid +
            "'}";
   }
}
