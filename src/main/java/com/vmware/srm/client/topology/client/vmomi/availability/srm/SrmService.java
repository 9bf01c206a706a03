/*
 * Binds the generic Service to the dr ServiceInstance and its content type for recovery servers.
 */
package com.vmware.srm.client.topology.client.vmomi.availability.srm;

import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.dr.ServiceInstance;
import com.vmware.vim.binding.dr.ServiceInstanceContent;

public interface SrmService extends Service<ServiceInstance, ServiceInstanceContent> {
}
