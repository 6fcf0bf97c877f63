// Stand-in for com.vmware.vim.binding.vmodl.map (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a parameter or result that is a map of key/value entries.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface map {
}
