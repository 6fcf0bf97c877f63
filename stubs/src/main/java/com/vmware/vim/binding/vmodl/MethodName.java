// Stand-in for com.vmware.vim.binding.vmodl.MethodName (VMODL binding; no registry serves it).
package com.vmware.vim.binding.vmodl;

/**
 * The WSDL name of a managed method; toString gives it.
 */
public interface MethodName {
}
