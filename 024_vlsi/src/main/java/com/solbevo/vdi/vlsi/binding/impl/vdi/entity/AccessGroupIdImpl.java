/*
 * Gives access group identifiers their own type while keeping the id storage, accessors and
 * printed layout of EntityIdImpl; only the first line of toString names this type.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class AccessGroupIdImpl
   extends EntityIdImpl
   implements AccessGroupId {

   /**
    * Declared again here because Java serialization reads the version from each class itself, not
    * from its superclass.
    */
   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public AccessGroupIdImpl() {}

   public AccessGroupIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.entity.AccessGroupId) {\n");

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
            // Concatenating with an empty string turns a null array element into the text null
            // instead of throwing.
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
