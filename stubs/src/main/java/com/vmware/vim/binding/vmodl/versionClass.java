// Stand-in for com.vmware.vim.binding.vmodl.versionClass (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The version marker class in which a type, method or parameter first appears.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface versionClass {
   Class<?> value();
}
