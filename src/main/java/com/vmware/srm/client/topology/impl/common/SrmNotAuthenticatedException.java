package com.vmware.srm.client.topology.impl.common;

import com.vmware.vim.binding.vim.fault.NotAuthenticated;

/**
 * The paired recovery server of a pair setup is not logged in.
 */
public class SrmNotAuthenticatedException extends NotAuthenticated {

   private static final long serialVersionUID = 1L;
}
