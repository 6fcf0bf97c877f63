// Stand-in for com.vmware.vim.vmomi.core.types.VmodlType (VMOMI type model; no registry serves it).
package com.vmware.vim.vmomi.core.types;

/**
 * A binding type: the interface that carries its WSDL name.
 */
public interface VmodlType {
}
