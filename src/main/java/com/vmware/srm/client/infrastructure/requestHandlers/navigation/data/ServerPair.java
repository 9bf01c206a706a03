/*
 * Mutable DrData bean holding a local server and its paired remote server, each as a ServerInfo.
 * Either may be null.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Class that represents pair of servers (Object pair)
 */
public class ServerPair implements DrData {
	private ServerInfo _server;
	private ServerInfo _pairServer;

	/**
	 * Leaves both servers null; callers fill them through the setters.
	 */
	public ServerPair() {
	  super();
	}

	/**
	 * Stores the given references as they are, with no null check.
	 */
	public ServerPair(ServerInfo server, ServerInfo pairServer) {
		_server = server;
		_pairServer = pairServer;
	}

	public ServerInfo getServer() {
		return _server;
	}

	public void setServer(ServerInfo server) {
		_server = server;

	}

	public ServerInfo getPairServer() {
		return _pairServer;
	}

	public void setPairServer(ServerInfo pairServer) {
		_pairServer = pairServer;
	}

	@Override
	public String toString() {
		// The two servers are printed indented on separate lines.
		return "ServerPair {"
				+ StringUtil.indent("\n" + StringUtils.toStringMemberObject("_server = ", _server), false)
				+ ","
				+ StringUtil.indent("\n" + StringUtils.toStringMemberObject("_pairServer = ", _pairServer), false)
				+ "\n}";
	}

}
