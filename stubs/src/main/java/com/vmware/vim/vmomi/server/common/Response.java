// Stand-in for com.vmware.vim.vmomi.server.common.Response (VMOMI server API; no registry serves it).
package com.vmware.vim.vmomi.server.common;

/**
 * The transport response a method call answers in.
 */
public interface Response {
}
