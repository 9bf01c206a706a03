package com.vmware.srm.client.infrastructure.exceptions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.infrastructure.utils.PrivilegeUtil;
import com.vmware.srm.client.infrastructure.utils.VcVmodlUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.impl.common.SrmNotAuthenticatedException;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common service for mapping DR SDK specific Exceptions to error or object with
 * human readable message to be displayed in the dialogs.
 */
public class ExceptionUtil {

   private static final String NEW_LINE_SEPARATOR = "\n";
   private static final String NO_PERMISSION_MESSAGE_FORMAT_KEY = "NoPermission.message.format";

   private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionUtil.class);

   /**
    * Method takes two arrays of exceptions and combines them into a single
    * exception.
    */
   public static Exception combine(Exception[] exceptions, Exception... other) {
      if (ArrayUtils.isEmpty(exceptions)) {
         return combine(other);
      }
      if (ArrayUtils.isEmpty(other)) {
         return combine(exceptions);
      }
      // both non-empty
      return combine((Exception[]) ArrayUtils.addAll(exceptions, other));
   }

   /**
    * Method takes as an argument a number of exceptions that all need to be
    * combined into a composite exception. First, it moves all non-null entries
    * to the front of the given exceptions array, then if only one exception
    * remains it is returned. If more than one exception remains then a
    * composite exception is created and returned.
    *
    * @param exceptions
    * @return null if there are no non-null exceptions, the single exception if
    *         there is only one, otherwise a composite exception that contains
    *         all the non-null given exceptions.
    */
   public static Exception combine(Exception... exceptions) {
      // Works in place: non-null entries are moved to the front, so the caller's array is
      // modified. Example: [a, null, b] becomes [a, b, b] with index 1, giving a composite of [a,
      // b].
      if (ArrayUtils.isEmpty(exceptions)) {
         return null;
      }

      int index = -1;
      for (Exception exc : exceptions) {
         if (exc != null) {
            index++;
            exceptions[index] = exc;
         }
      }
      if (index == -1) {
         return null;
      }
      if (index == 0) {
         return exceptions[index];
      }
      // When every entry was non-null, the caller's array itself becomes the composite's storage.
      if (index == (exceptions.length - 1)) {
         return new CompositeException(exceptions);
      }
      return new CompositeException(Arrays.copyOf(exceptions, index + 1));
   }

   public static RuntimeException getNoConnectionError(URI url) {
      String location = "";
      if (url != null) {
         location = url.toString();
      }
      String message = L10N.localize("noConnectionToServer", location);
      return new RuntimeException(message);
   }

   public static RuntimeException getSrmNotFoundException() {
      String message = L10N.localize("srmNotFoundErrorMessage");
      return new RuntimeException(message);
   }

   public static RuntimeException getSrmNotPairedException(String srmGuid) {
      String message = L10N.localize("srmNotPairedErrorMessage", srmGuid);
      return new RuntimeException(message);
   }

   public static RuntimeException getRuntimeException(String localizableMessageKey) {
      // An empty or null key fails fast with IllegalArgumentException before localization.
      Validate.notEmpty(localizableMessageKey);
      String message = L10N.localize(localizableMessageKey);
      return new RuntimeException(message);
   }

   public static RuntimeException getRuntimeException() {
      return new RuntimeException();
   }

   public static RuntimeException getRuntimeException(String errorMessage, Throwable cause) {
      return new RuntimeException(errorMessage, cause);
   }

   /**
    * Add a handler of the situations when user is not authenticated.
    */
   public static <T> Promise<T> checkNotAuthenticated(Promise<T> promise) {
      return promise.materialize()
            .thenCompose((promiseResult) -> {
               if (promiseResult.isSuccessful()) {
                  return Promises.resolve(promiseResult.getResult());
               }
               Throwable ex = promiseResult.getError();
               // Only one level of PcResultException wrapping is removed.
               if (ex instanceof PcResult.PcResultException) {
                  ex = ex.getCause();
               }
               if (ex instanceof ExtensionServersView.ServerByPairSetupException) {
                  ExtensionServersView.ServerByPairSetupException sbpsExc =
                        (ExtensionServersView.ServerByPairSetupException) ex;
                  // The first pair setup in iteration order whose cause is NotAuthenticated wins,
                  // and that cause is rejected unwrapped.
                  for (PairSetup<?> ps : sbpsExc.getPairSetups()) {
                     if (sbpsExc.getCause(ps) instanceof NotAuthenticated) {
                        return Promises.reject(sbpsExc.getCause(ps));
                     }
                  }
               }
               // Every other failure is wrapped again via Exceptions.wrap.
               return Promises.reject(Exceptions.wrap(ex));
            });
   }

   /**
    * Method takes into consideration that some layers in the call chain wrap the
    * original exceptions into another one (using setCause). Extracts the causes
    * till a certain depth and collects their messages if any
    *
    * @param ex
    * @return String containing the messages from the causes of the given
    *         exception till a certain depth. These messages are delimited by a
    *         new line
    */
   public static String getDetailedMessage(Exception ex) {
      if (ex == null) {
         return "";
      }
      // Stops after 8 causes, so long or cyclic cause chains still terminate.
      final int depth = 8;
      Throwable exceptionToProcess = ex;
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < depth; i++) {
         exceptionToProcess = exceptionToProcess.getCause();
         if (exceptionToProcess == null) {
            break;
         }
         // Causes whose localized message is null are skipped.
         if (exceptionToProcess.getLocalizedMessage() != null) {
            if (i > 0) {
               builder.append(NEW_LINE_SEPARATOR);
            }
            builder.append(exceptionToProcess.getLocalizedMessage());
         }
      }
      return builder.toString();
   }

   /**
    * Check if ex is a VMOMI NoPermission + not a SrmNotAuthenticatedException
    * and return a custom exception describing the no permission.
    *
    * @param ex
    * @param view
    * @return {@link Promise} with the given {@code ex} or a custom no
    *         permission exception.
    */
   public static Promise<Exception> checkNoPermission(Exception ex,
         ServersView view) {
      // SrmNotAuthenticatedException is left unchanged even when it is also a NoPermission.
      if (!(ex instanceof SrmNotAuthenticatedException) && ex instanceof NoPermission) {
         LOGGER.info("Replacing exception '{}' with custom no permission exception.", ex);
         // If building the replacement throws synchronously, the original ex is returned with that
         // failure attached as suppressed.
         try {
            return createNoPermissionException((NoPermission) ex, view);
         } catch (Exception inner) {
            LOGGER.warn(
                  "Unable to replace exception '{}' with custom no permission exception, cause: '{}'.",
                  ex, inner);
            ex.addSuppressed(inner);
         }
      }
      return Promises.resolve(ex);
   }

   /**
    * Walks the cause chain of the given ex looking for an instance of clazz.
    *
    * @param ex
    * @param clazz
    * @return the first instance of clazz in the chain of exceptions or null if
    *         there is none of the given type
    */
   public static <T> T getCausedBy(Exception ex, Class<T> clazz) {
      if (ex == null) {
         return null;
      }

      for (Throwable t = ex; t != null; t = t.getCause()) {
         if (clazz.isInstance(t)) {
            return clazz.cast(t);
         }
      }
      return null;
   }

   private static Promise<Exception> createNoPermissionException(NoPermission noPermissionFault,
         ServersView view) {
      // Any failure while building the message falls back to returning the original fault.
      return buildMessage(noPermissionFault, view)
            .thenApply(RuntimeException::new)
            .materialize()
            .thenApply((pr) -> {
               if (pr.isSuccessful()) {
                  return pr.getResult();
               }
               return noPermissionFault;
            });
   }

   private static Promise<String> buildMessage(NoPermission noPermissionFault,
         ServersView view) {
      StringBuilder builder = new StringBuilder();
      // The fault's own message, if present, comes first, followed on a new line by the localized
      // explanation.
      String faultMessage = noPermissionFault.getMessage();
      if (faultMessage != null) {
         builder.append(faultMessage);
         builder.append(NEW_LINE_SEPARATOR);
      }
      return getNoPermissionFaultMessage(noPermissionFault, view)
            .thenApply((localizedMessage) -> {
               builder.append(localizedMessage);
               return builder.toString();
            });
   }

   /**
    * Gets the localized message describing the caught {@code NoPermission} into
    * a user friendly localized text.
    *
    * @param noPermissionFault
    *           {@code NoPermission} fault
    * @param view
    */
   private static Promise<String> getNoPermissionFaultMessage(
         NoPermission noPermissionFault, ServersView view) {

      // The privilege text is resolved before any lookup. The original moRef is kept for
      // fallbacks.
      String privilegeId = noPermissionFault.getPrivilegeId();
      String privilegeText = PrivilegeUtil.getPrivilegeText(privilegeId);
      ManagedObjectReference moRef = noPermissionFault.getObject();

      return convertHmsMoRefToVc(noPermissionFault.getObject(), view)
            .thenCompose((convertedRef) -> PCUtil
                  .retrieveProperties(view, convertedRef, "name")
                  .thenApply((pcResult) -> {
                     // The name is read on the converted reference. If it is missing, the original
                     // reference's string form is used.
                     String objectName = pcResult.tryGetProperty(convertedRef, "name");
                     if (objectName == null) {
                        objectName = moRef.toString();
                     }
                     String type;
                     // If the entity type cannot be localized, the original reference's raw type
                     // is shown instead.
                     try {
                        type = ManagedObjectUtil.getLocalizedEntityType(convertedRef.getType());
                     } catch (Exception exc) {
                        type = moRef.getType();
                     }
                     String messageFormat = L10N.localize(NO_PERMISSION_MESSAGE_FORMAT_KEY);
                     // The format receives three arguments in this order: privilege text, entity
                     // type, object name.
                     return String.format(messageFormat, privilegeText, type, objectName);
                  }));
   }

   /**
    * Objects on an HMS server are mapped to the root folder of that server's VC, so the name
    * lookup runs against the VC. References on any other server are returned unchanged.
    */
   private static Promise<ManagedObjectReference> convertHmsMoRefToVc(
         ManagedObjectReference moRef, ServersView view) {
      return view.getServerBy(moRef.getServerGuid())
            .thenApply((server) -> {
               if (HmsServer.class.isInstance(server)) {
                  HmsServer hms = (HmsServer) server;
                  return VcVmodlUtil.getRootFolder(hms.vc()
                        .guid());

               }
               return moRef;
            });
   }
}
