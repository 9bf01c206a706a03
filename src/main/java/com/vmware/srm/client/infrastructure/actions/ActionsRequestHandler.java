/*
 * Base class for handlers that report which actions are available. handle casts and checks the
 * incoming data, then passes it to the subclass's handleImpl. It then compares the action ids in
 * the result with the ids that were requested.
 */
package com.vmware.srm.client.infrastructure.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(ActionsRequestData.class)
public abstract class ActionsRequestHandler<T extends DrRequestContext<?>> {
   private static final Logger LOGGER = LoggerFactory.getLogger(ActionsRequestHandler.class);

   public Promise<DrDataList<ActionAvailabilityData>> handle(DrData input, T context) {
      // The cast throws ClassCastException if input is some other DrData type; a null input passes
      // the cast and is rejected by the check below.
      ActionsRequestData requestData = (ActionsRequestData)input;
      Validate.notNull(requestData, "requestData");
      Validate.notNull(requestData.getContext(), "requestData.getContext");

      // Log any requested actions for which no availability data was returned.
      return handleImpl(requestData, context)
               .onSuccess(result -> {
                  String[] requestedActionIdsArray = requestData.getActionIds();

                  Set<String> requestedActionIds = new HashSet<>(Arrays.asList(requestedActionIdsArray));
                  Set<String> resultActions = new HashSet<>();

                  result.forEach(r -> resultActions.add(r.getActionId()));
                  // Set difference: requested {a,b,c} with returned {a,c} leaves {b}, which is
                  // logged. Returned ids that were not requested, or that appear twice, change
                  // nothing.
                  requestedActionIds.removeAll(resultActions);

                  if (!requestedActionIds.isEmpty()) {
                     LOGGER.error("No availability data returned for actions: {}", requestedActionIds);
                  }
               });
   }

   /**
    * Subclasses compute the availability results; this is called only after requestData and its
    * context have been checked as non-null.
    */
   protected abstract Promise<DrDataList<ActionAvailabilityData>> handleImpl(
         ActionsRequestData requestData, T context);
}
