// Stand-in for com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The dotted VMODL name of a managed type, e.g. "vdi.health.Health".
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface fullyQualifiedVmodlName {
   String value();
}
