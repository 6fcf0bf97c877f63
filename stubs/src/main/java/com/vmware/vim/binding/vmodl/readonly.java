// Stand-in for com.vmware.vim.binding.vmodl.readonly (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a read-only managed property.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface readonly {
}
