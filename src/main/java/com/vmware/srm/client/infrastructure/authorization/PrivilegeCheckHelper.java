/*
 * Reports which requested privileges the user holds on managed objects, as one EntityPrivilege per
 * object with a per-privilege availability. The SRM path reads the VC role list and each entity's
 * effectiveRole by property retrieval, then resolves roles to privileges locally. The VC path asks
 * the VC authorization manager using the current user session. The HMS path checks the root folder
 * of the HMS's VC and copies that result to each HMS reference. The SRM and VC paths use
 * materialize to turn a failure into error entries that carry the exception and empty
 * availabilities.
 */
package com.vmware.srm.client.infrastructure.authorization;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.authorization.data.EntityPrivilege;
import com.vmware.srm.client.infrastructure.authorization.data.PrivilegeAvailability;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.infrastructure.utils.VcVmodlUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.srm.client.topology.impl.utils.IndexUtils;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simplifies API for checking user privileges.
 */
public class PrivilegeCheckHelper {

   private static final Logger LOGGER = LoggerFactory.getLogger(PrivilegeCheckHelper.class);
   /**
    * A zero-length array, so one instance serves every empty or error result.
    */
   private static final PrivilegeAvailability[] emptyPrivAvailabilities = new PrivilegeAvailability[0];

   /**
    * Check privileges using srm api which internally calls VC's authorization manager
    */
   public static Promise<List<EntityPrivilege>> hasSrmPrivilegeOnEntities(SrmServersView srmServerView,
                                                                      String[] privilegeIds,
                                                                      ManagedObjectReference...moRefs) {

      // Keys the references by server GUID. Each list of references is checked separately, because
      // the per-list check demands that all its references come from one server.
      Map<String, List<ManagedObjectReference>> serverGuidToMoRefMap = IndexUtils.indexByGuid(
              Arrays.asList(moRefs));

      Stream<EntityPrivilege> stream = Streams.from(serverGuidToMoRefMap.values())
         .flatMap(moRefList -> hasSrmPrivilegeOnEntitiesInt(srmServerView, privilegeIds, moRefList));

      // Gathers the entries of all lists into one list. Their order follows map and set iteration,
      // not the input order. With no references, the map is empty and the initial empty list is
      // returned.
      return stream.reduce(new ArrayList<>(), (list, next) -> {
         list.add(next);
         return list;
      });
   }
   /**
    * Checks one server's references. It emits one entry per distinct reference, or one error entry
    * per input reference if the lookup fails.
    */
   public static Stream<EntityPrivilege> hasSrmPrivilegeOnEntitiesInt(SrmServersView srmServerView,
            String[] privilegeIds, List<ManagedObjectReference> moRefs) {

      // Throws IllegalArgumentException for empty input or mixed servers. This also guarantees
      // that moRefs.get(0) below exists.
      validateInput(privilegeIds, moRefs.toArray(new ManagedObjectReference[moRefs.size()]));

      // The first reference selects the VC, whose authorization manager's roleList supplies the
      // role-to-privilege table.
      Promise<AuthorizationManager.Role[]> rolesPromise =
         TopologyUtil.getVc(srmServerView, moRefs.get(0), false)
            .thenApply(VcServer::service)
            .thenCompose(VcService::getContent)
         .thenCompose(vcSiContent ->
            PCUtil.retrieveProperty(srmServerView, vcSiContent.authorizationManager,
               "roleList"));

      // A set drops duplicate references, so each distinct entity gets exactly one entry.
      Set<ManagedObjectReference> entities = new HashSet<>(moRefs);
      Promise<PcResult> effectiveRolesPromise =
            PCUtil.retrieveProperties(srmServerView, entities,
               "effectiveRole");

      // Waits for both the effective roles and the role list, then resolves each entity's role ids
      // against the list.
      return effectiveRolesPromise.thenCombine(rolesPromise, (pcResult, rolesList) -> {
            return entities
               .stream()
               .map(moRef -> {
                  // A missing effectiveRole value arrives as null, which checkPrivileges turns
                  // into empty availabilities.
                  int[] effectiveRole = pcResult.tryGetProperty(moRef, "effectiveRole");
                  return new EntityPrivilege(
                     moRef,
                     checkPrivileges(effectiveRole, rolesList, privilegeIds));
               })
               .collect(Collectors.toList());
         })
         .materialize()
         .thenApply(result -> result.isSuccessful()
            ? result.getResult()
            : createErrorResult(moRefs, result.getError()))
         .toStream()
         .flatMap(Streams::from);
   }

   /**
    *  Check privileges using  srm api  which internally calls VC's authorization manager
    */
   public static Promise<EntityPrivilege> hasSrmPrivilegeOnEntity(SrmServersView srmServersView, String[] privilegeIds,
           ManagedObjectReference moRef) {
      // Rejects an empty privilege list or a null reference before any remote call is made.
      validateInput(privilegeIds, moRef);

      // With a single reference there is a single entry, so index 0 is that entity's result.
      return hasSrmPrivilegeOnEntities(srmServersView, privilegeIds, moRef).thenApply(result -> result.get(0));
   }

   /**
    * Check privileges of the current VC user session on the given entities through the VC
    * authorization manager.
    */
   public static Promise<List<EntityPrivilege>> hasVcPrivilegeOnEntities(VcServer vcServer,
                                                                         String[] privilegeIds,
                                                                         ManagedObjectReference...moRefs) {
      // All references must share one server GUID, since one VC checks them all in a single call.
      validateInput(privilegeIds, moRefs);

      return vcServer.service().getContent()
         .thenCompose(vcSiContent -> {
            // Stubs for the authorization manager and the session manager come from the service
            // content of the same VC.
            AuthorizationManager authorizationManager = vcServer.service()
               .createStub(vcSiContent.authorizationManager);

            return getUserSession(vcServer, vcSiContent)
               .thenCompose(userSession -> {
                  FuturePromise<AuthorizationManager.EntityPrivilege[]> privilegesFuture
                     = new FuturePromise<>();
                  // The result arrives through the callback future and is then mapped entry by
                  // entry to EntityPrivilege.
                  authorizationManager
                     .hasPrivilegeOnEntities(moRefs, userSession.key, privilegeIds, privilegesFuture);

                  return privilegesFuture
                     .thenApply(vcEntityPrivileges -> Arrays.stream(vcEntityPrivileges)
                        .map(item -> {
                           EntityPrivilege entityPriv = new EntityPrivilege();
                           entityPriv.setMoRef(new MoRefData(item.getEntity()));
                           entityPriv.setPrivilegeAvailabilities(item.getPrivAvailability());
                           return entityPriv;
                        })
                        .collect(Collectors.toList())
                     );
               });
         })
         .materialize()
         .thenApply(result -> result.isSuccessful()
            ? result.getResult()
            : createErrorResult(Arrays.asList(moRefs), result.getError()));
   }

   /**
    * Check privileges of the current VC user session on the given entity through the VC
    * authorization manager.
    */
   public static Promise<EntityPrivilege> hasVcPrivilegeOnEntity(VcServer vcServer,
                                                                 String[] privilegeIds,
                                                                 ManagedObjectReference moRef) {
      // AuthorizationManager needs to be called against the root folder instead of ServiceInstance
      ManagedObjectReference patchedMoRef = patchServiceInstance(moRef);
      // Validation runs on the patched reference, so a ServiceInstance input is checked as the
      // root folder of its server.
      validateInput(privilegeIds, patchedMoRef);
      return vcServer.service().getContent()
         .thenCompose(vcSiContent -> {
            AuthorizationManager authorizationManager = vcServer.service()
                    .createStub(vcSiContent.authorizationManager);
            return getUserSession(vcServer, vcSiContent)
               .thenCompose(userSession -> {
                  // Filled by the callback with one flag per requested privilege.
                  FuturePromise<boolean[]> privilegesFuture = new FuturePromise<>();

                  if (userSession == null) {
                     // Without a current session, the result carries empty availabilities rather
                     // than false flags.
                     return Promises.resolve(new EntityPrivilege(moRef, emptyPrivAvailabilities));
                  }

                  authorizationManager.hasPrivilegeOnEntity(patchedMoRef, userSession.key,
                      privilegeIds, privilegesFuture);
                  return privilegesFuture
                      .thenApply(privilegeFlags -> {
                         // The result is labelled with the caller's original reference. For
                         // example, a ServiceInstance input is checked on the root folder but
                         // reported as ServiceInstance.
                         return constructResult(privilegeIds, moRef, privilegeFlags);
                      });
               });
         })
         .materialize()
         .thenApply(result -> result.isSuccessful()
            ? result.getResult()
            : createErrorResult(moRef, result.getError()));
   }

   /**
    * HMS privileges are taken from the root folder of the HMS's VC, so every HMS reference gets
    * the same availabilities and the same error.
    */
   public static Promise<List<EntityPrivilege>> hasHmsPrivilegeOnEntities(HmsServer hmsServer,
                                                                          String[] privilegeIds,
                                                                          ManagedObjectReference...hmsMoRefs) {
      // Step 1: Check the privileges on the root folder of the HMS's VC.

      VcServer vcServer = hmsServer.vc();
      // The root-folder reference is derived from the VC's GUID.
      ManagedObjectReference vcRootFolder = VcVmodlUtil.getRootFolder(vcServer.guid());
      validateInput(privilegeIds, vcRootFolder);
      return hasVcPrivilegeOnEntity(vcServer, privilegeIds, vcRootFolder)

      // Step 2: Map the VC root folder to all HMS-es.
         .thenApply(entityPrivilege -> {
            // Each entry keeps the root folder's type and value but takes the HMS reference's
            // server GUID. For example, two HMS references yield two entries that differ only in
            // GUID.
            return Arrays.stream(hmsMoRefs)
               .map(hmsMoRef -> new EntityPrivilege(
                  new MoRefData(
                     entityPrivilege.getMoRef().getType(),
                     entityPrivilege.getMoRef().getValue(),
                     hmsMoRef.getServerGuid()),
                  entityPrivilege.getPrivilegeAvailabilities(),
                  entityPrivilege.getError()))
               .collect(Collectors.toList());
         });
   }

   public static List<EntityPrivilege> createErrorResult(MoRefData[] moRefs, Exception ex) {
      return createErrorResult(Arrays.asList(moRefs), ex);
   }

   /**
    * Builds one error entry per reference, in input order, each carrying the same exception. An
    * empty list gives an empty result.
    */
   public static List<EntityPrivilege> createErrorResult(List<ManagedObjectReference> moRefs, Exception ex) {
      List<EntityPrivilege> result = new ArrayList<>(moRefs.size());
      for (ManagedObjectReference moRef : moRefs) {
         result.add(new EntityPrivilege(moRef, emptyPrivAvailabilities, ex));
      }
      return result;
   }

   public static EntityPrivilege createErrorResult(ManagedObjectReference moRef, Exception ex) {
      return new EntityPrivilege(moRef, emptyPrivAvailabilities, ex);
   }

   private static EntityPrivilege constructResult(String[] privilegeIds,
                                                  ManagedObjectReference moRef,
                                                  boolean[] privilegeFlags) {
      // Null flags give empty availabilities.
      if (privilegeFlags == null) {
         return new EntityPrivilege(moRef, emptyPrivAvailabilities);
      }
      // Flags are matched to privilege ids by position, so the flags array must be at least as
      // long as the ids. For example, ids [A, B] with flags [true, false] give A granted and B not
      // granted.
      PrivilegeAvailability[] privilegeAvailabilityList =
          new PrivilegeAvailability[privilegeIds.length];

      for (int i = 0; i < privilegeIds.length; i++) {
         privilegeAvailabilityList[i] =
             new PrivilegeAvailability(privilegeIds[i], privilegeFlags[i]);
      }
      return new EntityPrivilege(moRef, privilegeAvailabilityList);
   }

   /**
    * Replace a ServiceInstance ManagedObjectReference with the VC root folder.
    * @return the patched moRef.
    */
   private static ManagedObjectReference patchServiceInstance(ManagedObjectReference moRef) {

      // Only an exact ServiceInstance type match is replaced. A null or any other reference is
      // returned unchanged.
      if (moRef != null && moRef.getType().equals("ServiceInstance")) {
         // ServiceInstance is not a valid Entity for authzManager. The root folder should be checked instead.
         return VcVmodlUtil.getRootFolder(moRef.getServerGuid());
      }
      return moRef;
   }

   /**
    * Obtain the user session for the user that is currently logged in VC.
    */
   private static FuturePromise<UserSession> getUserSession(VcServer vcServer,
                                                            ServiceInstanceContent vcSiContent) {
      // Asks the VC session manager for the current session, with the answer delivered through the
      // returned future.
      SessionManager sessionManager = vcServer.service().createStub(
         vcSiContent.sessionManager);
      FuturePromise<UserSession> userSessionFuture = new FuturePromise<>();
      sessionManager.getCurrentSession(userSessionFuture);
      return userSessionFuture;
   }

   /**
    * Map the privilege ids to a list containing the corresponding availability.
    */
   private static PrivilegeAvailability[] checkPrivileges(int[] effectiveRoles, AuthorizationManager.Role[] roles,
            String[] privilegeIds) {
      // Null roles mean no role data is available, so the result is empty instead of all false.
      if (effectiveRoles == null) {
         return emptyPrivAvailabilities;
      }

      // Availability of each requested privilege across all effective roles.
      HashMap<String, Boolean> availabilityMap = new HashMap<>();

      // A privilege is granted if any effective role contains it. For example, with role 1 holding
      // A, role 2 holding B, and a request for [A, B, C], A becomes true at role 1 and stays true.
      // B is false at role 1, then true at role 2. C stays false.
      for (int roleId : effectiveRoles) {
         AuthorizationManager.Role role = findRole(roleId, roles);
         if (role == null) {
            // Role ids missing from the role list are logged and skipped, and grant nothing.
            LOGGER.warn("Unknown role: {}.", roleId);
         } else {
            List<String> rolePrivileges = Arrays.asList(role.getPrivilege());

            for (String privilege : privilegeIds) {
               Boolean isGranted = availabilityMap.get(privilege);

               // Do not calculate the value if it's already true.
               if (isGranted == null || !isGranted) {
                  availabilityMap.put(privilege, rolePrivileges.contains(privilege));
               }
            }
         }
      }

      // The output follows the order of privilegeIds. A privilege never evaluated, for example
      // because every role was unknown, defaults to false.
      List<PrivilegeAvailability> result = Arrays.stream(privilegeIds)
         .map(pid -> {
            Boolean granted = availabilityMap.get(pid);
            return new PrivilegeAvailability(pid, granted == null ? false : granted.booleanValue());
         })
         .collect(Collectors.toList());

      return result.toArray(new PrivilegeAvailability[result.size()]);
   }

   /**
    * Linear scan that returns the first role with a matching id, or null when none matches.
    */
   private static AuthorizationManager.Role findRole(int roleToFind, AuthorizationManager.Role[] roles) {
      return Arrays.stream(roles)
         .filter(role -> role.getRoleId() == roleToFind)
         .findFirst()
         .orElse(null);
   }

   private static void validateInput(String[] privIds, ManagedObjectReference...moRefs) {
      // Validate.notEmpty throws IllegalArgumentException for a null or empty array.
      Validate.notEmpty(privIds, "privilegeIds");
      Validate.notEmpty(moRefs, "moRefs");

      // Every reference must carry the first reference's server GUID, or an
      // IllegalArgumentException is thrown.
      String serverGuid = moRefs[0].getServerGuid();
      for (ManagedObjectReference moRef : moRefs) {
         Validate.isTrue(moRef.getServerGuid().equals(serverGuid),
            "Entities from different servers encountered.");
      }
   }
}
