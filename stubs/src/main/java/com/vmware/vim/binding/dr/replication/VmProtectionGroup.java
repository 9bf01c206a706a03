// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.dr.replication;

/**
 * A protection group of virtual machines.
 */
public interface VmProtectionGroup extends ProtectionGroup {
}
