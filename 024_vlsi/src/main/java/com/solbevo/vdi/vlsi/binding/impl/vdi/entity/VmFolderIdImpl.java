package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VmFolderId;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Represents one identifier kind as a subclass of EntityIdImpl, using the base for all state. The
 * constructors only forward to the base. toString builds a multi-line description from the
 * inherited getters, expanding the dynamic-property array element by element.
 */
public class VmFolderIdImpl extends EntityIdImpl implements VmFolderId {
   private static final long serialVersionUID = 1L;

   public VmFolderIdImpl() {
      super();
   }

   public VmFolderIdImpl(String id) {
      super(id);
   }

   public String toString() {
      final int initBufSize = 120;
      StringBuilder sb = new StringBuilder(initBufSize);

      sb.append("(vdi.entity.VmFolderId) {\n");
      sb.append("   ").append("dynamicType = ");
      sb.append(getDynamicType()).append(",\n");
      sb.append("   ").append("dynamicProperty = ");
      if (getDynamicProperty() == null) {
         sb.append("null");
      } else {
         sb.append("(vmodl.DynamicProperty) [\n");
         // The getter is called again on every pass and for the last-index test, so the output
         // relies on it returning the same array throughout the dump.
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
