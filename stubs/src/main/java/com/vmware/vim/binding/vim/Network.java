// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vim;

/**
 * A network of a datacenter.
 */
public interface Network extends ManagedEntity {
}
