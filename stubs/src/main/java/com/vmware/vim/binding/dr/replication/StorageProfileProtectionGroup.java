// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.dr.replication;

/**
 * A protection group of the virtual machines of storage profiles.
 */
public interface StorageProfileProtectionGroup extends ProtectionGroup {
}
