// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.dr.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;

/**
 * A recovery plan: its name, and its peer on the paired site.
 */
public interface RecoveryPlan extends ManagedEntity {

   class Info implements Serializable {
      private static final long serialVersionUID = 1L;

      public String name;
   }

   class PeerInfo implements Serializable {
      private static final long serialVersionUID = 1L;

      @managedObjectType("com.vmware.vim.binding.dr.recovery.RecoveryPlan")
      public ManagedObjectReference plan;
   }

   void getInfo(Future<Info> result);

   void getPeer(Future<PeerInfo> result);
}
