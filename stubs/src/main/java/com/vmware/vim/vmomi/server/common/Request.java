// Stand-in for com.vmware.vim.vmomi.server.common.Request (VMOMI server API; no registry serves it).
package com.vmware.vim.vmomi.server.common;

/**
 * The transport request a method call arrived in.
 */
public interface Request {
}
