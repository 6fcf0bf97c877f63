/*
 * Marks an identifier as an AD container id by its class alone, adding no fields to the inherited
 * id and overriding toString only to change the leading type label.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ADContainerIdImpl
   extends EntityIdImpl
   implements ADContainerId {

   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public ADContainerIdImpl() {}

   /**
    * Passes the id straight to the base constructor, which keeps it unchecked, so null is accepted
    * here.
    */
   public ADContainerIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.entity.ADContainerId) {\n");

      sb.append("   ");
      sb.append("dynamicType");
      sb.append(" = ");
      sb.append(getDynamicType());
      sb.append(",\n");

      sb.append("   ");
      sb.append("dynamicProperty");
      sb.append(" = ");

      // A null property array prints as the word null, while an empty one prints the opening
      // bracket line followed directly by the closing bracket with no entries.
      if (getDynamicProperty() == null) {
         sb.append("null");
      } else {
         sb.append("(vmodl.DynamicProperty) [");
         sb.append("\n");
         for (int i = 0; i < getDynamicProperty().length; i++) {
            sb.append("      ");
            sb.append(StringUtil.indent(getDynamicProperty()[i] + "", true));
            if (i < getDynamicProperty().length - 1) {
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
      sb.append(getId());
      sb.append("\n");
      sb.append("}");

      return sb.toString();
   }

}
