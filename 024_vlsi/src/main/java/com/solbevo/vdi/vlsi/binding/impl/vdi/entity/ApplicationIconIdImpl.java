/*
 * Distinguishes application icon identifiers by type; the string id lives in the inherited field,
 * and toString repeats the base layout under the label for this type.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ApplicationIconIdImpl
   extends EntityIdImpl
   implements ApplicationIconId {

   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public ApplicationIconIdImpl() {}

   /**
    * No extra state to set, so construction only forwards the id upward; an instance made with the
    * no-argument constructor has a null id.
    */
   public ApplicationIconIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.entity.ApplicationIconId) {\n");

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
               // With three properties, commas follow the entries at i=0 and i=1 only, because the
               // test compares i with length minus one.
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
      // The id is the last field, so no comma follows it, only the newline before the closing
      // brace.
      sb.append(getId());
      sb.append("\n");
      sb.append("}");

      return sb.toString();
   }

}
