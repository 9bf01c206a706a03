/*
 * Reuses DrFaultImpl's fault content as a DrData payload, adding only a wrapped toString.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ErrorData extends DrFaultImpl implements DrData {
	@Override
	public String toString() {
    // The parent's text is nested and indented under a "super =" entry.
    return "ErrorData {"
        + StringUtil.indent("\nsuper = " + super.toString(), false)
        + "\n}";
	}
}
