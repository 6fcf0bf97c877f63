package com.solbevo.vdi.vlsi.binding.vdi.util;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * One key/value pair of a map-typed parameter or result, e.g. one entry of an update list whose
 * key is a dotted property path.
 */
@versionClass(version1.class)
@wsdlName("MapEntry")
@data
public class MapEntry extends DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String key;
   public Object value;

   public MapEntry() {
   }

   public MapEntry(String key, Object value) {
      this.key = key;
      this.value = value;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return "(vdi.util.MapEntry) {\n   key = " + key + ",\n   value = " + value + "\n}";
   }
}
