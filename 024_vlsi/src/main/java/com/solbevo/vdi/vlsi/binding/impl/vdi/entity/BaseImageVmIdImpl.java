/*
 * Marks a base image VM identifier by type, with the id value and its accessors inherited;
 * toString is the only override and differs from the base only in its label.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class BaseImageVmIdImpl
   extends EntityIdImpl
   implements BaseImageVmId {

   /**
    * Kept at its own fixed value so this class's serialized form does not depend on a version the
    * runtime would compute.
    */
   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public BaseImageVmIdImpl() {}

   public BaseImageVmIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.entity.BaseImageVmId) {\n");

      sb.append("   ");
      sb.append("dynamicType");
      sb.append(" = ");
      sb.append(getDynamicType());
      sb.append(",\n");

      sb.append("   ");
      sb.append("dynamicProperty");
      sb.append(" = ");

      if (getDynamicProperty() == null) {
         sb.append("null");
      } else {
         sb.append("(vmodl.DynamicProperty) [");
         sb.append("\n");
         for (int i = 0; i < getDynamicProperty().length; i++) {
            sb.append("      ");
            sb.append(StringUtil.indent(getDynamicProperty()[i] + "", true));
            if (i < getDynamicProperty().length - 1) {
               // Only entries before the last get a comma; a single property gets none since i=0
               // equals length minus one.
               sb.append(",");
            }
            sb.append("\n");
         }
         sb.append("   ");
         sb.append("]");
      }
      sb.append(",\n");

      sb.append("   ");
      sb.append("id");
      sb.append(" = ");
      // A null id prints as the text null, as StringBuilder does for any null string.
      sb.append(getId());
      sb.append("\n");
      sb.append("}");

      return sb.toString();
   }

}
