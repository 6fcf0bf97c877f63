// Stand-in for com.vmware.vim.binding.vmodl.privilege (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The privilege needed to call a method or read a property.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface privilege {
   String value();
}
