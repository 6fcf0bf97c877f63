/*
 * Gives this identifier kind a separate class over EntityIdImpl, so it can be typed apart from
 * other identifiers while sharing the base's storage. Construction is delegated wholly to the
 * base. toString reads the three inherited values in order and lays them out as an indented block
 * between braces.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ViewComposerDomainAdministratorIdImpl extends EntityIdImpl
      implements ViewComposerDomainAdministratorId {
   private static final long serialVersionUID = 1L;

   public ViewComposerDomainAdministratorIdImpl() {
      super();
   }

   public ViewComposerDomainAdministratorIdImpl(String id) {
      super(id);
   }

   /**
    * The type tag comes first, then one labeled line per field, each indented three spaces.
    */
   public String toString() {
      final int initBufSize = 120;
      StringBuilder sb = new StringBuilder(initBufSize);

      sb.append("(vdi.entity.ViewComposerDomainAdministratorId) {\n");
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
      // The id line ends with a newline and no comma because it is the last field before the
      // closing brace.
      sb.append(getId()).append("\n");
      sb.append("}");

      return sb.toString();
   }

}
