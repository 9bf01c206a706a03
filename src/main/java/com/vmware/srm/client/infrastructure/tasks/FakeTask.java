package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Wraps a {@link Task} whose associated entity can be updated.
 */
public interface FakeTask extends Task {

   /**
    * Update the managed object reference for the entity.
    *
    * @param moref
    *           The managed object reference for the entity.
    */
   public void updateEntity(ManagedObjectReference moref);

   /**
    * Update the name of the entity.
    *
    * @param name
    *           The new name of the entity.
    */
   public void updateEntityName(String name);
}
