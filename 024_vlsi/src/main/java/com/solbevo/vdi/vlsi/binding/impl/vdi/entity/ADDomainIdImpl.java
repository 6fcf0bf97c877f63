/*
 * Tags an identifier as an AD domain id through its class, reusing the inherited id field and
 * accessors, and overrides toString only so the printed block starts with its own type label.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ADDomainIdImpl
   extends EntityIdImpl
   implements ADDomainId {

   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public ADDomainIdImpl() {}

   public ADDomainIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.entity.ADDomainId) {\n");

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
            // Each property becomes text by string concatenation and is passed to
            // StringUtil.indent, then placed after six spaces, deeper than the three used for
            // top-level fields.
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
      // getId may return null, which StringBuilder appends as the text null rather than failing.
      sb.append(getId());
      sb.append("\n");
      sb.append("}");

      return sb.toString();
   }

}
