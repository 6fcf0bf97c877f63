package com.solbevo.vdi.vlsi.binding.vdi.query;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Base of the filters of a query. A member filter names a member of the queried type by its
 * dotted path, e.g. "base.name".
 */
@versionClass(version1.class)
@wsdlName("QueryFilter")
@data
public abstract class QueryFilter extends DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Matches entities whose member equals the value.
    */
   @versionClass(version1.class)
   @wsdlName("QueryFilterEquals")
   @data
   public static class Equals extends QueryFilter {
      private static final long serialVersionUID = 1L;

      public String memberName;
      public Object value;

      public void setMemberName(String memberName) {
         this.memberName = memberName;
      }

      public void setValue(Object value) {
         this.value = value;
      }
   }

   /**
    * Matches entities whose member contains the value (a substring, or an element of a list).
    */
   @versionClass(version1.class)
   @wsdlName("QueryFilterContains")
   @data
   public static class Contains extends QueryFilter {
      private static final long serialVersionUID = 1L;

      public String memberName;
      public Object value;

      public void setMemberName(String memberName) {
         this.memberName = memberName;
      }

      public void setValue(Object value) {
         this.value = value;
      }
   }

   /**
    * Matches entities whose member lies between fromValue and toValue.
    */
   @versionClass(version1.class)
   @wsdlName("QueryFilterBetween")
   @data
   public static class Between extends QueryFilter {
      private static final long serialVersionUID = 1L;

      public String memberName;
      public Object fromValue;
      public Object toValue;

      public void setMemberName(String memberName) {
         this.memberName = memberName;
      }

      public void setFromValue(Object fromValue) {
         this.fromValue = fromValue;
      }

      public void setToValue(Object toValue) {
         this.toValue = toValue;
      }
   }
}
