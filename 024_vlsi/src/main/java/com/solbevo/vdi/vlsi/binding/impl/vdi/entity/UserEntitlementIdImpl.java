/*
 * Gives one kind of entity identifier its own class on top of the shared EntityIdImpl base, adding
 * only constructors and a text dump. The id and the dynamic type and property values live in the
 * base and are read through inherited getters, which toString visits in a fixed order to build a
 * brace-delimited block headed by a type tag.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class UserEntitlementIdImpl extends EntityIdImpl implements
      UserEntitlementId {
   private static final long serialVersionUID = 1L;

   public UserEntitlementIdImpl() {
      super();
   }

   public UserEntitlementIdImpl(String id) {
      super(id);
   }

   /**
    * Builds three labeled lines in turn. A null dynamic-property array prints as the word null,
    * while an empty array prints an opening bracket line followed directly by the indented closing
    * bracket.
    */
   public String toString() {
      final int initBufSize = 120;
      StringBuilder sb = new StringBuilder(initBufSize);

      sb.append("(vdi.entity.UserEntitlementId) {\n");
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
