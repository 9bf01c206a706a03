/*
 * Answers a batch of privilege checks. handle validates the request list, sends each request
 * through handleSingleRequest, and merges the returned promises into one stream; the collected
 * lists are flattened into a single DrDataList of EntityPrivilege. handleSingleRequest looks up
 * the server that owns the first target object and picks a check by server kind: SRM, VC or HMS. A
 * failed lookup yields an error result, and any other server kind yields a rejection. For SRM
 * servers the targets are first rewritten by translateFakeMoRefType, and the caller's original
 * references are put back on the results afterwards.
 */
package com.vmware.srm.client.infrastructure.authorization;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.authorization.data.EntityPrivilege;
import com.vmware.srm.client.infrastructure.authorization.data.PrivilegeCheckRequest;
import com.vmware.srm.client.infrastructure.authorization.data.PrivilegeCheckRequestList;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for privilege check
 */
@DrInputType(PrivilegeCheckRequestList.class)
public class PrivilegeCheckRequestHandler implements FreeRequestHandler {

   /**
    * Used only to report an unsupported server type.
    */
   private static final Logger LOGGER = LoggerFactory
         .getLogger(PrivilegeCheckRequestHandler.class);

   /**
    * Handles each privilege request by directing it to the proper handler. The result
    * privileges are aggregated after being mapped to a DrData list and returned as one.
    */
   @Override
   public Promise<DrDataList<EntityPrivilege>> handle(
         DrData input, FreeRequestContext context) {

      // The DrInputType annotation names PrivilegeCheckRequestList as this handler's input type;
      // any other DrData makes this cast throw ClassCastException.
      PrivilegeCheckRequestList requests = ((PrivilegeCheckRequestList)input);
      List<PrivilegeCheckRequest> requestsList = requests.getRequestList();

      // Validate.notEmpty throws IllegalArgumentException for a null or empty list, so at least
      // one request reaches handleSingleRequest.
      Validate.notEmpty(requestsList, "request.requestList");

      // handleSingleRequest runs synchronously inside this map, so its own validation failures
      // throw out of handle instead of rejecting a promise.
      List<Promise<List<EntityPrivilege>>> entityPrivilegePromises = requestsList
            .stream()
            .map(request -> handleSingleRequest(request, context))
            .collect(Collectors.toList());

      // Convert promises to streams in order to be able to prepare lists containing multiple privileges
      Stream<List<EntityPrivilege>> privilegeRequests = Streams.empty();
      // Merging starts from an empty stream and adds one list-carrying promise per request, so N
      // requests contribute N lists.
      for (Promise<List<EntityPrivilege>> promise : entityPrivilegePromises) {
         privilegeRequests = privilegeRequests.merge(promise);
      }

      // collect gathers every list delivered by the merged stream, and the lists are then
      // concatenated; for example, lists of 3 and 1 entries become one DrDataList of 4 entries.
      return privilegeRequests
            .collect()
            .thenApply(results -> {
               DrDataList<EntityPrivilege> result = new DrDataList<>();
               // Merge lists into one and return the result
               results.stream()
                     .forEach(items -> result.addAll(items));
               return result;
            });
   }

   private Promise<List<EntityPrivilege>> handleSingleRequest(PrivilegeCheckRequest request,
                                                        FreeRequestContext context) {

      MoRefData[] moRefs = request.getTargetObjects();
      String[] privilegeIds = request.getPrivilegeIds();

      // Each request needs at least one target object and one privilege ID, otherwise
      // IllegalArgumentException is thrown.
      Validate.notEmpty(moRefs, "targetObject");
      Validate.notEmpty(privilegeIds, "privilegeIds");

      // The whole request goes to the server of the first target object, so every target in one
      // request is checked against that single server.
      String serverGuid = moRefs[0].getServerGuid();

      // materialize turns the lookup outcome into a result object, so a failed lookup arrives
      // below as an unsuccessful result instead of a rejection.
      return context.view().<Server>getServerBy(serverGuid)
            .materialize()
            .thenCompose((serverResult) -> {

               // A failed lookup is not rethrown: it becomes a resolved promise built by
               // createErrorResult from the targets and the lookup error.
               if (!serverResult.isSuccessful()) {
                  return Promises.resolve(
                        PrivilegeCheckHelper.createErrorResult(moRefs,
                              serverResult.getError()));
               }

               Server server = serverResult.getResult();
               if (server instanceof SrmServer) {
                  // Keyed by moRef value and mapped to the caller's original reference; if two
                  // targets share a value, only the later one is kept.
                  HashMap<String, MoRefData> moRefsMap = new HashMap<>();
                  // For example, a DrRecoveryFolder target with value f1 is checked as a DrFolder
                  // with value f1; the result's reference is then looked up by f1 and replaced
                  // with the DrRecoveryFolder reference.
                  MoRefData[] moRefsToCheck = Arrays.stream(moRefs)
                        .map(moRef -> {
                           MoRefData newMoRef = translateFakeMoRefType(moRef);
                           moRefsMap.put(moRef.getValue(), moRef);
                           return newMoRef;
                        })
                        .collect(Collectors.toList())
                        .toArray(new MoRefData[moRefs.length]);

                  // Casts the context's view to SrmServersView. Because results are matched back
                  // only by value, a result whose value is not in moRefsMap gets a null moRef.
                  return PrivilegeCheckHelper.hasSrmPrivilegeOnEntities(
                        (SrmServersView)context.view(),
                        request.getPrivilegeIds(),
                        moRefsToCheck)
                        .thenApply(entityPrivileges -> {
                           entityPrivileges.stream()
                                 .forEach(item -> item.setMoRef(moRefsMap.get(item.getMoRef().getValue())));
                           return entityPrivileges;
                        });
               }
               else if (server instanceof VcServer) {
                  // A single target uses the single-entity check, and its one result is wrapped in
                  // a list so that every branch returns a list of EntityPrivilege.
                  if (moRefs.length == 1) {
                     return PrivilegeCheckHelper.hasVcPrivilegeOnEntity((VcServer)server,
                           request.getPrivilegeIds(),
                           moRefs[0])
                           .thenApply((privilege) -> {
                              //boxing privilege object into Arrays.asList(..) for further convert
                              //promise to stream and merge it with other streams
                              return Arrays.asList(privilege);
                           });
                  }
                  else {
                     return PrivilegeCheckHelper.hasVcPrivilegeOnEntities(
                           (VcServer)server,
                           request.getPrivilegeIds(),
                           moRefs);
                  }
               }
               else if (server instanceof HmsServer) {
                  return PrivilegeCheckHelper.hasHmsPrivilegeOnEntities((HmsServer)server,
                        request.getPrivilegeIds(), moRefs);
               }
               else {
                  // Any other server kind rejects this request's promise with the runtime
                  // exception from ExceptionUtil.
                  LOGGER.error("Privilege check for unsupported server type.");
                  return Promises.reject(ExceptionUtil.getRuntimeException("unknownServerType"));
               }
            });
   }

   /*
    * All the DR folders are faked endpoint folders. They need to be converted
    * to DrFolder type in order to check the privileges
    */
   private MoRefData translateFakeMoRefType(MoRefData moref) {
      String type;
      // The four recovery and replication folder types map to DrFolder, and every other type
      // passes through unchanged; a null type makes this switch throw NullPointerException.
      switch (moref.getType()) {
         case "DrRecoveryRootFolder":
         case "DrRecoveryFolder":
         case "DrReplicationRootFolder":
         case "DrReplicationFolder":
            type = "DrFolder";
            break;
         default:
            type = moref.getType();
      }

      // A new reference is always built, so the input passed in stays unchanged and can be stored
      // in moRefsMap as the original.
      return new MoRefData(type, moref.getValue(), moref.getServerGuid());
   }
}
