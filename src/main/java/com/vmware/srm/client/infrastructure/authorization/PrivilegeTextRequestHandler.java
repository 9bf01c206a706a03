/*
 * Resolves a privilege ID to its display text: handle reads the ID from the StringDrData input,
 * looks it up through PrivilegeUtil.getPrivilegeText, and returns the text wrapped in an already
 * resolved promise.
 */
package com.vmware.srm.client.infrastructure.authorization;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.PrivilegeUtil;

@DrInputType(StringDrData.class)
public class PrivilegeTextRequestHandler implements FreeRequestHandler {

   @Override
   public Promise<StringDrData> handle(DrData input, FreeRequestContext context) {
      // The DrInputType annotation declares StringDrData as the input, and any other DrData makes
      // this cast throw ClassCastException.
      StringDrData privId = ((StringDrData)input);
      return Promises
         .resolve(new StringDrData(PrivilegeUtil.getPrivilegeText(privId.getValue())));
   }
}
