/*
 * Holds one string identifier on top of the dynamic-data base, with a getter, a setter and a
 * toString that prints the inherited dynamic type and properties, then the id, as a braced and
 * indented block.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Common base class for any entity identifier.
 */
public class EntityIdImpl
   extends DynamicDataImpl
   implements EntityId {

   /**
    * Explicit serialization version, so Java serialization uses this value instead of one computed
    * from the class layout.
    */
   private static final long serialVersionUID = 1L;

   // ******** Fields ********

   private String id;

   // ******** Constructors ********

   public EntityIdImpl() {}

   /**
    * Stores the id as given with no check; the no-argument constructor leaves it null until setId
    * is called.
    */
   public EntityIdImpl(String id) {
      this.id = id;
   }

   // ******** EntityId Interface Implementation ********

   @Override
   public String getId() {
      return id;
   }

   @Override
   public void setId(String id) {
      this.id = id;
   }

   // ******** Object Overrides ********

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(120);
      sb.append("(vdi.EntityId) {\n");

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
            // A comma goes after every element but the last: with two properties, i=0 gets one and
            // i=1 does not.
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
      sb.append(getId());
      sb.append("\n");
      sb.append("}");

      return sb.toString();
   }

}
