/*
 * Wraps the shared EntityIdImpl base as a distinct identifier type, with constructors that only
 * forward to the base. toString renders the inherited fields as a labeled multi-line block,
 * listing any dynamic properties one per line.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class UserOrGroupIdImpl extends EntityIdImpl implements UserOrGroupId {
   private static final long serialVersionUID = 1L;

   public UserOrGroupIdImpl() {
      super();
   }

   public UserOrGroupIdImpl(String id) {
      super(id);
   }

   public String toString() {
      final int initBufSize = 120;
      // The 120-character capacity is only a starting size, and the builder grows when the dump is
      // longer.
      StringBuilder sb = new StringBuilder(initBufSize);

      sb.append("(vdi.entity.UserOrGroupId) {\n");
      sb.append("   ").append("dynamicType = ");
      sb.append(getDynamicType()).append(",\n");
      sb.append("   ").append("dynamicProperty = ");
      if (getDynamicProperty() == null) {
         sb.append("null");
      } else {
         sb.append("(vmodl.DynamicProperty) [\n");
         for (int i = 0; i < getDynamicProperty().length; ++i) {
            sb.append("      ");
            // String concatenation turns a null array element into the text null instead of
            // throwing. Each element's text passes through the indent helper before being placed
            // after the six-space prefix.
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
