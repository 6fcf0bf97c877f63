/*
 * Types an identifier as a certificate SSO enrollment server id, inheriting the string id and
 * accessors; toString reprints the inherited dynamic fields and the id under this type's label.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class CertificateSSOEnrollmentServerIdImpl
   extends EntityIdImpl
   implements CertificateSSOEnrollmentServerId {

   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public CertificateSSOEnrollmentServerIdImpl() {}

   public CertificateSSOEnrollmentServerIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      // 120 is only the builder's starting capacity; longer type labels, ids or many properties
      // make it grow.
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.entity.CertificateSSOEnrollmentServerId) {\n");

      sb.append("   ");
      sb.append("dynamicType");
      sb.append(" = ");
      sb.append(getDynamicType());
      sb.append(",\n");

      sb.append("   ");
      sb.append("dynamicProperty");
      sb.append(" = ");

      // Null and empty property arrays print differently: null gives the word null, and an empty
      // array gives the bracket line and a closing bracket.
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
      // Closes the property section with a comma and newline so the id line follows in the same
      // field-list format.
      sb.append(",\n");

      sb.append("   ");
      sb.append("id");
      sb.append(" = ");
      sb.append(getId());
      sb.append("\n");
      // The closing brace is the final character, with no newline after it.
      sb.append("}");

      return sb.toString();
   }

}
