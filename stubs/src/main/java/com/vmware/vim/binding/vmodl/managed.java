// Stand-in for com.vmware.vim.binding.vmodl.managed (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a managed object interface; read at runtime to find service interfaces.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface managed {
}
