// Stand-in for com.vmware.vim.binding.vmodl.Binary (VMODL binding; no registry serves it).
package com.vmware.vim.binding.vmodl;

/**
 * An opaque byte string value.
 */
public interface Binary {

   /**
    * The bytes of the value.
    */
   byte[] asArray();
}
