/*
 * Specializes the EntityIdImpl base for one identifier kind, with no fields beyond the
 * serialization version. Both constructors forward to the base. toString turns the inherited
 * dynamic type, the dynamic-property array and the id into a readable block marked with the type
 * tag.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class VirtualCenterIdImpl extends EntityIdImpl implements
      VirtualCenterId {
   private static final long serialVersionUID = 1L;

   public VirtualCenterIdImpl() {
      super();
   }

   public VirtualCenterIdImpl(String id) {
      super(id);
   }

   public String toString() {
      final int initBufSize = 120;
      StringBuilder sb = new StringBuilder(initBufSize);

      sb.append("(vdi.entity.VirtualCenterId) {\n");
      sb.append("   ").append("dynamicType = ");
      sb.append(getDynamicType()).append(",\n");
      sb.append("   ").append("dynamicProperty = ");
      // A null array and an empty one print differently: null gives the bare word, while length
      // zero gives the bracketed header with nothing between the brackets.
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
