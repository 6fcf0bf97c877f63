// Stand-in for com.vmware.vim.binding.vmodl.DynamicProperty (VMODL binding; no registry serves it).
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

/**
 * A name/value pair carried by a data object beyond its declared properties.
 */
public class DynamicProperty implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String name;
   private final Object val;

   public DynamicProperty(String name, Object val) {
      this.name = name;
      this.val = val;
   }

   @Override
   public String toString() {
      return "(vmodl.DynamicProperty) {\n   name = " + name + ",\n   val = " + val + "\n}";
   }
}
