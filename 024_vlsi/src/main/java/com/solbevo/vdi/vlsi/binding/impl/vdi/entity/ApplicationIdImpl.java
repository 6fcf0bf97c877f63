/*
 * Wraps an application identifier string in its own type on top of EntityIdImpl; all behaviour is
 * inherited except toString, which swaps in this type's label.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ApplicationIdImpl
   extends EntityIdImpl
   implements ApplicationId {

   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public ApplicationIdImpl() {}

   public ApplicationIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.entity.ApplicationId) {\n");

      sb.append("   ");
      sb.append("dynamicType");
      sb.append(" = ");
      // The dynamic type is printed as returned by the base class, so an unset value shows as
      // null.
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
               sb.append(",");
            }
            sb.append("\n");
         }
         sb.append("   ");
         sb.append("]");
      }
      // This separator runs after either branch, so the id always starts on a fresh line whether
      // the property array was null or not.
      sb.append(",\n");

      sb.append("   ");
      sb.append("id");
      sb.append(" = ");
      sb.append(getId());
      sb.append("\n");
      // The result ends at the closing brace with no trailing newline, leaving line breaks to the
      // caller.
      sb.append("}");

      return sb.toString();
   }

}
