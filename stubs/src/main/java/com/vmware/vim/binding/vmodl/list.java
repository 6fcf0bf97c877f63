// Stand-in for com.vmware.vim.binding.vmodl.list (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a parameter or result that is a list.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface list {
}
