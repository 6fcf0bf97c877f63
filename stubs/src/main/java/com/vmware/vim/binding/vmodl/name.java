// Stand-in for com.vmware.vim.binding.vmodl.name (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The wire name of a property or method parameter; read at runtime for REST parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface name {
   String value();
}
