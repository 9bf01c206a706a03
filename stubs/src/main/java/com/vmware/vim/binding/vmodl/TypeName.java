// Stand-in for the SDK interface of the same name.
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

/**
 * The wire name of a binding type.
 */
public interface TypeName extends Serializable {

   String getName();
}
