// Stand-in for com.vmware.vim.binding.vmodl.internal (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type that is not part of the public API.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface internal {
}
