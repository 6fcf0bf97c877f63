/*
 * Ties one identifier interface to the EntityIdImpl base. Both constructors forward to the base,
 * and toString prints the inherited fields as a tagged block with one line per field.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualDiskId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class VirtualDiskIdImpl extends EntityIdImpl implements VirtualDiskId {
   private static final long serialVersionUID = 1L;

   /**
    * Leaves the id at whatever default the base constructor gives.
    */
   public VirtualDiskIdImpl() {
      super();
   }

   /**
    * Hands the given string to the base as the id; nothing in this class checks it.
    */
   public VirtualDiskIdImpl(String id) {
      super(id);
   }

   /**
    * Assembles the dump in a single builder and returns it; nothing is cached between calls.
    */
   public String toString() {
      final int initBufSize = 120;
      StringBuilder sb = new StringBuilder(initBufSize);

      sb.append("(vdi.entity.VirtualDiskId) {\n");
      sb.append("   ").append("dynamicType = ");
      sb.append(getDynamicType()).append(",\n");
      sb.append("   ").append("dynamicProperty = ");
      if (getDynamicProperty() == null) {
         sb.append("null");
      } else {
         sb.append("(vmodl.DynamicProperty) [\n");
         for (int i = 0; i < getDynamicProperty().length; ++i) {
            sb.append("      ");
            sb.append(StringUtil.indent("" + getDynamicProperty()[i], true));
            if (i < getDynamicProperty().length - 1)
               sb.append(",");
            sb.append("\n");
         }
         sb.append("   ").append("]");
      }
      sb.append(",\n");
      sb.append("   ").append("id = ");
      sb.append(getId()).append("\n");
      sb.append("}");

      return sb.toString();
   }

}
