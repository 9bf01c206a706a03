/*
 * Gives six location kinds as DrData enum constants and replaces their toString with a braced
 * form.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Possible types that VC exposes.
 */
public enum VcLocationType implements DrData {
   folder, resourcePool, host, network, computeResource, storageProfile;

   /**
    * Because toString is replaced, folder prints as a braced block holding "name=folder". Use
    * name() wherever the bare constant name is needed.
    */
   @Override
   public String toString() {
      return "VcLocationType {"
            + StringUtil.indent(
                  "\nname=" + super.toString(),
                  false)
            + "\n"
            + "}";
   }
}
