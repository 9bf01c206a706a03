// Stand-in for the SDK interface of the same name.
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;

/**
 * A connection to a vAPI endpoint.
 */
public interface ProtocolConnection {

   ApiProvider getApiProvider();

   void disconnect();
}
