// Stand-in for com.vmware.vim.vmomi.core.types.ManagedObjectType (VMOMI type model; no registry serves it).
package com.vmware.vim.vmomi.core.types;

/**
 * A managed object type of the binding.
 */
public interface ManagedObjectType {
}
