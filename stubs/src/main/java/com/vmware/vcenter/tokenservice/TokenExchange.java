// Stand-in for the SDK interface of the same name.
package com.vmware.vcenter.tokenservice;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;

/**
 * vCenter's token exchange (RFC 8693).
 */
public interface TokenExchange extends Service {

   void exchange(TokenExchangeTypes.ExchangeSpec spec, AsyncCallback<TokenExchangeTypes.Info> callback,
         InvocationConfig config);
}
