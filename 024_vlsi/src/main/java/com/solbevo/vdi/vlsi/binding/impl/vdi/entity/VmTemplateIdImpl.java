package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Provides a concrete identifier type over the EntityIdImpl base, with forwarding constructors and
 * a formatted dump. toString walks the inherited dynamic type, dynamic properties and id in that
 * order, producing one labeled line for each inside braces.
 */
public class VmTemplateIdImpl extends EntityIdImpl implements VmTemplateId {
   private static final long serialVersionUID = 1L;

   public VmTemplateIdImpl() {
      super();
   }

   public VmTemplateIdImpl(String id) {
      super(id);
   }

   public String toString() {
      final int initBufSize = 120;
      StringBuilder sb = new StringBuilder(initBufSize);

      // The bracketed tag names the interface type, so the dump shows which identifier kind it
      // came from even though the field layout alone does not tell kinds apart.
      sb.append("(vdi.entity.VmTemplateId) {\n");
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
