/*
 * Adds to the inventory delegate contract one method that gives an ObjectSpecBuilder for a
 * MoRefData.
 */
package com.vmware.srm.client.infrastructure.inventory;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;

public interface InventoryTreePathDelegateProvider extends InventoryDelegateProvider {
   ObjectSpecBuilder getSpecBuilder(MoRefData objectRef);
}
