// Stand-in for com.vmware.vim.binding.impl.vmodl.MethodNameImpl (VMODL binding; no registry serves it).
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.MethodName;

/**
 * A method name held as its text.
 */
public class MethodNameImpl implements MethodName {

   private final String name;

   public MethodNameImpl(String name) {
      this.name = name;
   }

   @Override
   public String toString() {
      return name;
   }
}
