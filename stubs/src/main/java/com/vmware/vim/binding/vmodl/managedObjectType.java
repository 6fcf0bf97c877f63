// Stand-in for com.vmware.vim.binding.vmodl.managedObjectType (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The managed object interface a reference points to.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface managedObjectType {
   String value();
}
