// Stand-in for com.vmware.vim.binding.vmodl.optional (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a parameter or result that may be null; read at runtime for REST parameter checks.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface optional {
}
