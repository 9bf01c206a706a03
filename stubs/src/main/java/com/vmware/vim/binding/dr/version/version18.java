// Stand-in for the SDK annotation of the same name.
package com.vmware.vim.binding.dr.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names version 18 of the server's API, which has peer authentication requests.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface version18 {
}
