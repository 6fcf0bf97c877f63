/*
 * Distinguishes connection server identifiers by class only, keeping the inherited string id, and
 * overrides toString so the printed block carries this type's name.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ConnectionServerIdImpl
   extends EntityIdImpl
   implements ConnectionServerId {

   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public ConnectionServerIdImpl() {}

   /**
    * Forwards the id unchanged; the no-argument form leaves it null until setId is called.
    */
   public ConnectionServerIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.entity.ConnectionServerId) {\n");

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
            // For four properties, commas are written at i=0, 1 and 2 and skipped at i=3, the last
            // index.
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
      // The id is printed last and may be null, which shows as the text null.
      sb.append(getId());
      sb.append("\n");
      sb.append("}");

      return sb.toString();
   }

}
