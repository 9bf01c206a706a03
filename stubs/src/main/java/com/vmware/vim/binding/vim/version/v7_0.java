// Stand-in for the SDK annotation of the same name.
package com.vmware.vim.binding.vim.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names version 7.0 of vCenter's API, which has port group backing types.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface v7_0 {
}
