/*
 * Marks datastore identifiers by type on top of the inherited string id; the only override is
 * toString, which prints the dynamic type, the properties and the id under this type's label.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class DatastoreIdImpl
   extends EntityIdImpl
   implements DatastoreId {

   /**
    * Fixed serialization version for this class, independent of the values declared in its
    * superclass and sibling types.
    */
   private static final long serialVersionUID = 1L;

   // ******** Constructors ********

   public DatastoreIdImpl() {}

   public DatastoreIdImpl(String id) {
      super(id);
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.entity.DatastoreId) {\n");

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
            sb.append(StringUtil.indent(getDynamicProperty()[i] + "", true));
            // The comma test compares each index with length minus one, so the final property's
            // line ends with only a newline.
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
      // Uses the inherited accessor; an id never set prints as the text null.
      sb.append(getId());
      sb.append("\n");
      sb.append("}");

      return sb.toString();
   }

}
