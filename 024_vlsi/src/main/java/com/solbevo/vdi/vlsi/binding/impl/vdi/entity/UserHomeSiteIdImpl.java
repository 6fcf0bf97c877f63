/*
 * Binds one entity identifier type to the shared EntityIdImpl base and holds no state of its own.
 * Both constructors pass straight to the base. toString formats the inherited dynamicType,
 * dynamicProperty and id values as an indented, comma-separated block.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserHomeSiteId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class UserHomeSiteIdImpl extends EntityIdImpl implements UserHomeSiteId {
   private static final long serialVersionUID = 1L;

   public UserHomeSiteIdImpl() {
      super();
   }

   public UserHomeSiteIdImpl(String id) {
      super(id);
   }

   public String toString() {
      final int initBufSize = 120;
      StringBuilder sb = new StringBuilder(initBufSize);

      sb.append("(vdi.entity.UserHomeSiteId) {\n");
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
            // Commas go only between elements: in a three-element array, indexes 0 and 1 get one
            // and index 2 does not, so the list never ends with a comma.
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
