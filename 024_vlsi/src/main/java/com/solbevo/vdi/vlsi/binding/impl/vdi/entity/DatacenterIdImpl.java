/*
 * Gives datacenter identifiers their own type while the id string and its getter and setter come
 * from EntityIdImpl; toString repeats the base layout with this type's label.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class DatacenterIdImpl
   extends EntityIdImpl
   implements DatacenterId {

   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public DatacenterIdImpl() {}

   /**
    * Hands the id to the base constructor without any check, so null or empty strings are kept as
    * given.
    */
   public DatacenterIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.entity.DatacenterId) {\n");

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
            // Each element is converted with string concatenation, so a null element prints as
            // null, then indented and placed after six spaces.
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
      // Output stops at the closing brace, so a caller nesting this text supplies any line break
      // after it.
      sb.append("}");

      return sb.toString();
   }

}
