// Stand-in for com.vmware.vim.binding.vmodl.data (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a data object type.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface data {
}
