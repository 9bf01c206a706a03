package com.vmware.srm.client.infrastructure.authentication;

/**
 * Holds only constants; the private constructor keeps the class from being instantiated.
 */
public final class AuthenticationConstants {
   // Context path should not be hardcoded.
   public static final String BASE_PATH_WITH_SLASH = "/dr/";
   public static final String AUTHENTICATION = "authentication";
   /**
    * Evaluates to "/dr/authentication/confirm". setupSession redirects the browser here once the
    * new session is filled.
    */
   public static final String CONFIRM_PATH = BASE_PATH_WITH_SLASH + AUTHENTICATION +
                                             "/confirm";

   // Session timeout will be set only after succesfull completion of login workflow.
   public static final int INITIAL_INACTIVE_INTERVAL = 30;

   private AuthenticationConstants() {}
}
