// Stand-in for com.vmware.vim.vmomi.core.types.VmodlField (VMOMI type model; no registry serves it).
package com.vmware.vim.vmomi.core.types;

/**
 * A parameter or result of a managed method.
 */
public interface VmodlField {
}
