// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

/**
 * Why a response was refused: an HTTP-like code (200 when the message came through but its SAML
 * status is a failure) and the SAML status and substatus.
 */
public class ValidationResult {

   private final int _responseCode;
   private final String _status;
   private final String _substatus;

   public ValidationResult(int responseCode, String status, String substatus) {
      _responseCode = responseCode;
      _status = status;
      _substatus = substatus;
   }

   public int getResponseCode() {
      return _responseCode;
   }

   public String getStatus() {
      return _status;
   }

   public String getSubstatus() {
      return _substatus;
   }
}
