/*
 * Three-level server health with a wrapped, multi-line toString.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation.data;

import com.vmware.vim.vmomi.core.util.StringUtil;

public enum ServerStatus {
	OK, WARNING, ERROR;

	@Override
	public String toString() {
		// Because toString is overridden, valueOf(toString()) does not round-trip; name() still
		// returns the bare constant name.
		return "ServerStatus {" + StringUtil.indent("\nname=" + super.toString(), false) + "\n}";
	}
}
