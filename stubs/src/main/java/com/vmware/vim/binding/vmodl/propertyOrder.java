// Stand-in for com.vmware.vim.binding.vmodl.propertyOrder (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The wire order of a data object's properties.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface propertyOrder {
   String[] value();
}
