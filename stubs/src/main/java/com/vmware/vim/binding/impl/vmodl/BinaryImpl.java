// Stand-in for com.vmware.vim.binding.impl.vmodl.BinaryImpl (VMODL binding; no registry serves it).
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.Binary;

/**
 * A byte string value held in an array.
 */
public class BinaryImpl implements Binary {

   private final byte[] data;

   public BinaryImpl(byte[] data) {
      this.data = data;
   }

   @Override
   public byte[] asArray() {
      return data;
   }
}
