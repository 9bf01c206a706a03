package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A composable Task object representing an operation that can be represented as a
 * {@code Promise<ManagedObjectReference>} which can be started on demand.
 *
 * Upon run this method should return a Promise of the task corresponding to the operation.
 * Upon failure to start the operation, the Promise should be rejected with a {@link Exception}.
 *
 */
public interface ComposableTask {

   /**
    * Starts the task.
    *
    * @return a promise to the VC Task or a {@link Exception} if task doesn't start.
    */
   Promise<ManagedObjectReference> run();

}
