// Stand-in for com.vmware.vim.vmomi.core.types.ManagedProperty (VMOMI type model; no registry serves it).
package com.vmware.vim.vmomi.core.types;

/**
 * A property of a managed object type.
 */
public interface ManagedProperty {
}
