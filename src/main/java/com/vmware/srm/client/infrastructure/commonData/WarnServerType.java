/*
 * Three server kinds usable as DrData; the field name holds the display label, while Enum.name()
 * still returns the identifier, e.g. VC.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Server types, each with its display name.
 */
public enum WarnServerType implements DrData {
   VC("vCenter Server"),
   SRM("Site Recovery Manager"),
   HMS("vSphere Replication");

   public final String name;

   WarnServerType(String name) {
      this.name = name;
   }
}
