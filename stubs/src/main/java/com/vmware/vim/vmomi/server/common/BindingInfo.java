// Stand-in for com.vmware.vim.vmomi.server.common.BindingInfo (VMOMI server API; no registry serves it).
package com.vmware.vim.vmomi.server.common;

/**
 * The transport binding a session was opened over.
 */
public interface BindingInfo {
}
