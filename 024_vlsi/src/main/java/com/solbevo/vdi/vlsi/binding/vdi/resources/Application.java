/*
 * Declares the vdi.resources.Application managed-object interface with no operations. It nests
 * ApplicationInfo, a DynamicDataImpl subclass without fields of its own. Both are annotated with
 * version1 and their WSDL names.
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
 * The Application managed object of the vdi.resources API.
 */
@fullyQualifiedVmodlName("vdi.resources.Application")
@managed
@versionClass(version1.class)
@wsdlName("Application")
public interface Application extends ManagedObject {

   /**
   * The full record of one Application.
   */
   @versionClass(version1.class)
   @wsdlName("ApplicationInfo")
   @data
   class ApplicationInfo extends DynamicDataImpl {
      /**
       * The 1L literal keeps the field typed long, which serialization requires.
       */
      private static final long serialVersionUID = 1L;
   }
}
