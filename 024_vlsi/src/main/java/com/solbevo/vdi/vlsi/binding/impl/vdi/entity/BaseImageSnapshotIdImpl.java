/*
 * Represents a base image snapshot identifier as a distinct type over the inherited string id;
 * toString prints the same three fields as the base with this type's label.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class BaseImageSnapshotIdImpl
   extends EntityIdImpl
   implements BaseImageSnapshotId {

   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public BaseImageSnapshotIdImpl() {}

   /**
    * The id is not validated or trimmed; whatever string arrives, null included, is what getId
    * later returns.
    */
   public BaseImageSnapshotIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.entity.BaseImageSnapshotId) {\n");

      sb.append("   ");
      sb.append("dynamicType");
      sb.append(" = ");
      sb.append(getDynamicType());
      sb.append(",\n");

      sb.append("   ");
      sb.append("dynamicProperty");
      sb.append(" = ");

      // Both null and empty arrays are handled: null prints the word null, and zero length prints
      // just the bracket pair on two lines.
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
      // No newline after the closing brace, so nested printing can append a separator directly.
      sb.append("}");

      return sb.toString();
   }

}
