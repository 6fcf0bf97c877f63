// Stand-in for com.vmware.vim.vmomi.core.types.VmodlVersion (VMOMI type model; no registry serves it).
package com.vmware.vim.vmomi.core.types;

/**
 * An API version a client speaks.
 */
public interface VmodlVersion {
}
