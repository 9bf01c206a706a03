/*
 * Runs a promise-producing supplier as a managed task. The action's availability data then points
 * to that task's reference instead of giving an available flag directly.
 */
package com.vmware.srm.client.infrastructure.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.function.Supplier;

public class ActionsUtil {
   public static ActionAvailabilityData useTask(String actionId, Supplier<Promise<ActionAvailabilityData>> supplier) {
      // The supplier goes to TaskUtil and the returned reference is wrapped in MoRefData;
      // _available keeps its default false.
      ManagedObjectReference mtRef = TaskUtil.toManagedTask(supplier);
      return new ActionAvailabilityData(actionId, new MoRefData(mtRef));
   }
}
