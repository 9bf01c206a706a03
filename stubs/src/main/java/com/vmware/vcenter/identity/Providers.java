// Stand-in for the SDK interface of the same name.
package com.vmware.vcenter.identity;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;

import java.util.List;

/**
 * vCenter's identity providers.
 */
public interface Providers extends Service {

   void list(AsyncCallback<List<ProvidersTypes.Summary>> callback);

   void get(String provider, AsyncCallback<ProvidersTypes.Info> callback);
}
