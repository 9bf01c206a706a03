/*
 * Binds the generic Service to the hms ServiceInstance and its content type for replication
 * servers.
 */
package com.vmware.srm.client.topology.client.vmomi.availability.hms;

import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;

public interface HmsService extends Service<ServiceInstance, ServiceInstanceContent> {
}
