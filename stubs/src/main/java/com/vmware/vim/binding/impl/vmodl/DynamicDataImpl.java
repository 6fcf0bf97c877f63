// Stand-in for com.vmware.vim.binding.impl.vmodl.DynamicDataImpl (VMODL data object base; no registry serves it).
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.DynamicProperty;

import java.io.Serializable;

/**
 * Base of every data object: an optional dynamic type name and optional dynamic properties.
 * Both are null unless set.
 */
public class DynamicDataImpl implements Serializable {
   private static final long serialVersionUID = 1L;

   private String dynamicType;
   private DynamicProperty[] dynamicProperty;

   public String getDynamicType() {
      return dynamicType;
   }

   public void setDynamicType(String dynamicType) {
      this.dynamicType = dynamicType;
   }

   public DynamicProperty[] getDynamicProperty() {
      return dynamicProperty;
   }

   public void setDynamicProperty(DynamicProperty[] dynamicProperty) {
      this.dynamicProperty = dynamicProperty;
   }
}
