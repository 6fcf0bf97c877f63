/*
 * Declares the vdi.resources.Farm managed-object interface with no operations and a nested
 * FarmInfo data type that declares no fields. Both carry version1 and explicit WSDL names.
 */
package com.solbevo.vdi.vlsi.binding.vdi.resources;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The Farm managed object of the vdi.resources API.
 */
@fullyQualifiedVmodlName("vdi.resources.Farm")
@managed
@versionClass(version1.class)
@wsdlName("Farm")
public interface Farm extends ManagedObject {

   /**
   * The full record of one Farm.
   */
   @versionClass(version1.class)
   @wsdlName("FarmInfo")
   @data
   class FarmInfo extends DynamicDataImpl {
      /**
       * Fixes FarmInfo's stream version, so the value is not computed from the class shape.
       */
      private static final long serialVersionUID = 1L;
   }
}
