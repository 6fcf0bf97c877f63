/*
 * Binds a managed object with one asynchronous validateName call. The caller fills a
 * ValidationSpec with a type and a name, and the answer arrives through the Future as a
 * ValidationResponse that carries a single uniqueness flag. Both data classes extend
 * DynamicDataImpl, and their toString methods print the inherited dynamicType and dynamicProperty
 * entries before their own fields. The two data classes are tagged version1, although the
 * interface and its operation are tagged version13.
 */
package com.solbevo.vdi.vlsi.binding.vdi.utils;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.solbevo.vdi.vlsi.binding.vdi.version.version13;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.propertyOrder;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Provides validation operations for user input
 */
@fullyQualifiedVmodlName("vdi.utils.Validator")
@managed
@versionClass(version13.class)
@wsdlName("Validator")
public interface Validator extends ManagedObject {

   /**
    * @param spec
    *    specification of entity for which uniqueness needs to be validated.
    * @param response
    *    receives the validation response
    */
   @versionClass(version13.class)
   @wsdlName("Validator_validateName")
   public void validateName(
      @name("spec") @versionClass(version13.class) ValidationSpec spec,
      Future<ValidationResponse> response);

   @versionClass(version1.class)
   @wsdlName("ValidationSpec")
   @data
   @propertyOrder({ "type", "name" })
   public static class ValidationSpec extends DynamicDataImpl {

      private static final long serialVersionUID = 1l;

      // Neither type nor name is checked for null or emptiness here; a null value is printed as
      // null by toString.
      public String type;

      public String name;

      // Stores both arguments exactly as given, with no trimming or validation.
      public ValidationSpec(String type, String name) {
         this.type = type;
         this.name = name;
      }

      // Leaves type and name null until the setters or the public fields assign them.
      public ValidationSpec() {
      }

      @versionClass(version1.class)
      public String getType() {
         return this.type;
      };

      @versionClass(version1.class)
      public void setType(String type) {
         this.type = type;
      };

      @versionClass(version1.class)
      public String getName() {
         return this.name;
      };

      @versionClass(version1.class)
      public void setName(String name) {
         this.name = name;
      };

      @Override
      public String toString() {
         // The capacity of 160 is only a hint; long names make the builder grow.
         StringBuilder result = new StringBuilder(160);
         result.append("(vdi.utils.ValidationSpec) {\n");
         result.append("   ").append("dynamicType = ").append(getDynamicType()).append(",\n");
         result.append("   ").append("dynamicProperty = ");
         if ((getDynamicProperty() == null)) {
            result.append("null");
         } else {
            result.append("(vmodl.DynamicProperty) [\n");
            // Adds a comma after every entry except the last, so two dynamic properties produce
            // exactly one comma.
            for (int idx1 = 0; idx1 < getDynamicProperty().length; ++idx1) {
               result.append("      ").append(StringUtil.indent("" + getDynamicProperty()[idx1], true));
               if (idx1 < getDynamicProperty().length - 1)
                  result.append(",");
               result.append("\n");
            }
            result.append("   ").append("]");
         }
         result.append(",\n");
         result.append("   ").append("type = ").append(getType()).append(",\n");
         result.append("   ").append("name = ").append(getName()).append("\n");
         result.append("}");
         return result.toString();
      }
   }

   @versionClass(version1.class)
   @wsdlName("ValidationResponse")
   @data
   @propertyOrder({ "isUnique" })
   public static class ValidationResponse extends DynamicDataImpl {

      private static final long serialVersionUID = 1l;

      // A primitive boolean, so a response built with the no-arg constructor reads as not unique
      // (false) until it is set.
      public boolean isUnique;

      public ValidationResponse(boolean isUnique) {
         this.isUnique = isUnique;
      }

      public ValidationResponse() {
      }


      // The property itself is named isUnique, so the bean-style boolean getter adds a second "is"
      // prefix.
      @versionClass(version1.class)
      public boolean isIsUnique() {
         return this.isUnique;
      };

      @versionClass(version1.class)
      public void setIsUnique(boolean isUnique) {
         this.isUnique = isUnique;
      };

      @Override
      public String toString() {
         // The capacity of 120 is a sizing hint for this one-field object.
         StringBuilder result = new StringBuilder(120);
         result.append("(vdi.utils.ValidationResponse) {\n");
         result.append("   ").append("dynamicType = ").append(getDynamicType()).append(",\n");
         result.append("   ").append("dynamicProperty = ");
         if ((getDynamicProperty() == null)) {
            result.append("null");
         } else {
            result.append("(vmodl.DynamicProperty) [\n");
            for (int idx1 = 0; idx1 < getDynamicProperty().length; ++idx1) {
               result.append("      ").append(StringUtil.indent("" + getDynamicProperty()[idx1], true));
               if (idx1 < getDynamicProperty().length - 1)
                  result.append(",");
               result.append("\n");
            }
            result.append("   ").append("]");
         }
         result.append(",\n");
         // Prints true or false, never null, because the field is primitive.
         result.append("   ").append("isUnique = ").append(isIsUnique()).append("\n");
         result.append("}");
         return result.toString();
      }
   }

}
