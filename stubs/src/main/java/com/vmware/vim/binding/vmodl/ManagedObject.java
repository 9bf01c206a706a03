// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vmodl;

/**
 * A binding interface of a server object; stubs made by the vmomi client implement it.
 */
public interface ManagedObject {

   ManagedObjectReference _getRef();
}
