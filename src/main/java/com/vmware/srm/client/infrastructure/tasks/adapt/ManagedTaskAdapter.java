package com.vmware.srm.client.infrastructure.tasks.adapt;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.tasks.TasksFacade;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Task adapter that returns dr-ui tasks, that is tasks that are managed by the dr-ui server.
 */
public class ManagedTaskAdapter extends MultiTaskAdapter {

   @Override
   protected Promise<Collection<TaskInfo>> getUpdates(Set<ManagedObjectReference> tasks) {
      // getTaskProgress throws synchronously for unknown or expired tasks. collectUpdates turns
      // that into a stream error.
      return Promises.resolve(tasks.stream()
            .map(TasksFacade::getTaskProgress)
            .collect(Collectors.toList()));
   }

}
