/*
 * Provides the identifier type for certificate SSO connectors by subclassing EntityIdImpl without
 * new fields; its toString output matches the base apart from the type label on the first line.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class CertificateSSOConnectorIdImpl
   extends EntityIdImpl
   implements CertificateSSOConnectorId {

   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public CertificateSSOConnectorIdImpl() {}

   /**
    * Forwards the id to the base constructor; nothing else is initialised because this class
    * declares no fields.
    */
   public CertificateSSOConnectorIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      // This label is the only line that differs from the base class toString.
      sb.append("(vdi.entity.CertificateSSOConnectorId) {\n");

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
            // Six spaces put each element one level below the three-space top-level fields;
            // StringUtil.indent is applied to the element's own text.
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
      // Read through getId so the printed value matches what callers get from the accessor.
      sb.append(getId());
      sb.append("\n");
      sb.append("}");

      return sb.toString();
   }

}
