package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Performs composable tasks in parallel.
 *
 */
public class ParallelTasksExecutor {

   /**
    * Runs {@link ComposableTask}s in parallel, waits for all to complete and returns a single task
    * that completes when all tasks complete. If any of the tasks fail with error, this returned task
    * fails as well.
    *
    * @param tasks the tasks to execute.
    * @param view ServersView used to create the multi task of the VMOMI tasks
    * @return a VC Task reference that completes when all tasks complete.
    */
   public static Promise<ManagedObjectReference> runTasks(Set<ComposableTask> tasks,
         ServersView view) {
      // Null or empty input resolves at once with a null reference.
      if (CollectionUtils.isEmpty(tasks)) {
         return Promises.resolve(null);
      }

      // A single task is returned as is, with no multi task around it.
      if (tasks.size() == 1) {
         return tasks.iterator().next().run();
      }

      // Every task is started here, before anything is waited on.
      List<Promise<ManagedObjectReference>> runningTasks =
            tasks.stream().map(ComposableTask::run).collect(Collectors.toList());

      return Promises.all(runningTasks.toArray(new Promise[0]))
         .thenApply(tasksResult -> {
            // Tasks whose result is null are dropped; if only one reference is left, it is
            // returned unwrapped.
            ManagedObjectReference[] taskRefs = runningTasks.stream()
               .map(tasksResult::getResult)
               .filter(Objects::nonNull) // result may be null
               .toArray(ManagedObjectReference[]::new);

            if(taskRefs.length == 1) { // result may have only one task
               return taskRefs[0];
            }

            // Sets drop duplicate references. Example: 2 managed and 3 VMOMI refs give a composite
            // of 3, the 2 managed plus one multi task over the 3 VMOMI refs.
            Set<ManagedObjectReference> vmomi = new HashSet<>();
            Set<ManagedObjectReference> managed = new HashSet<>();

            for (ManagedObjectReference ref : taskRefs) {
               if (TasksFacade.isManagedTask(ref)) {
                  managed.add(ref);
               }
               else {
                  vmomi.add(ref);
               }
            }

            managed.add(TasksFacade.createSrmOrVcMultiTask(
               view, vmomi.toArray(new ManagedObjectReference[0])));

            return TasksFacade.createCompositeMultiTask(managed.toArray(new ManagedObjectReference[0]));
         });
   }

}
