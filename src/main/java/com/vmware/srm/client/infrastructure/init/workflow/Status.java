/*
 * Lists configuration error kinds. Each pairs a message with a numeric code: 0 for UNKNOWN, then
 * powers of two from 1 for OK up to 128. create wraps a cause in a DrInitException that carries
 * the constant's code and message.
 */
package com.vmware.srm.client.infrastructure.init.workflow;

import com.vmware.vim.sso.client.exception.AuthenticationFailedException;

/**
 * Known configuration errors.
 */
public enum Status {

   UNKNOWN("Unknown configuration error occurred.", 0),
   /**
    * OK stands for success, so asking it to build an error exception throws IllegalStateException.
    */
   OK("OK", 1) {
      @Override
      public final DrInitException create(Throwable cause) {
         throw new IllegalStateException();
      }
   },
   CONFIG_ERROR("Unable to read configuration.", 2),
   KEY_STORE_ERROR("Unable to load app key store.", 4),
   WEB_SSO_CERT_PAIR_ERROR("Unable to load web sso certificate pair.", 8),
   PSC_ERROR("Unable to connect to PSC service.", 16) {
      @Override
      public final DrInitException create(Throwable cause) {
         // Looks one level down. If the cause's own cause is an AuthenticationFailedException, the
         // error is reported as SU_TOKEN_ERROR (64) instead of 16. Both branches throw rather than
         // return.
         if (cause.getCause() instanceof AuthenticationFailedException) {
            throw SU_TOKEN_ERROR.create(cause);
         }
         throw super.create(cause);
      }
   },
   WEB_SSO_ERROR("Unable to complete WebSSO request.", 32),
   SU_TOKEN_ERROR("Service account token is not valid.", 64),
   OAUTH2_ERROR("OAuth2 configuration error", 128);

   private final String _msg;
   private final int _status;

   Status(String msg, int status) {
      _msg = msg;
      _status = status;
   }

   public int get() {
      return _status;
   }

   public String getMsg() {
      return _msg;
   }

   public DrInitException create(Throwable cause) {
      return new DrInitException(_status, _msg, cause);
   }
}
