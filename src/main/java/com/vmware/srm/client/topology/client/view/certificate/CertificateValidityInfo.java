package com.vmware.srm.client.topology.client.view.certificate;

import java.util.Date;

/**
 * A problem of a server certificate.
 */
public final class CertificateValidityInfo {

   public enum Status {
      Expired, NotYetValid, AboutToExpire
   }

   private final Status _status;
   private final Throwable _error;
   private final Date _validTo;
   private final String _thumbprint;

   public CertificateValidityInfo(Status status, Throwable error, Date validTo, String thumbprint) {
      _status = status;
      _error = error;
      _validTo = validTo;
      _thumbprint = thumbprint;
   }

   /**
    * Whether the certificate is not valid now; one about to expire still is.
    */
   public boolean isBad() {
      return _status != Status.AboutToExpire;
   }

   public Status getStatus() {
      return _status;
   }

   /**
    * Why the certificate is not valid, or null.
    */
   public Throwable getError() {
      return _error;
   }

   public Date getValidTo() {
      return _validTo;
   }

   public String getThumbprint() {
      return _thumbprint;
   }
}
