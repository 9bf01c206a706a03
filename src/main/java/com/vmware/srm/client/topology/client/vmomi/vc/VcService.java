/*
 * Binds the generic Service to the vim ServiceInstance and its ServiceInstanceContent for VC
 * servers.
 */
package com.vmware.srm.client.topology.client.vmomi.vc;

import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;

public interface VcService extends Service<ServiceInstance, ServiceInstanceContent> {
}
