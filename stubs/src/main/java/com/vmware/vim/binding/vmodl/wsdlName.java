// Stand-in for com.vmware.vim.binding.vmodl.wsdlName (VMODL binding annotation; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The WSDL name of a binding type or method; read at runtime to expose REST methods.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface wsdlName {
   String value();
}
