/*
 * Declares the vdi.infrastructure.RCX managed-object interface and its nested RCXClientSpec data
 * type, neither of which adds members. Both are tagged with version16 rather than version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.version.version16;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The RCX managed object of the vdi.infrastructure API.
 */
@fullyQualifiedVmodlName("vdi.infrastructure.RCX")
@managed
@versionClass(version16.class)
@wsdlName("RCX")
public interface RCX extends ManagedObject {

   /**
   * The spec used to create a RCXClient.
   */
   @versionClass(version16.class)
   @wsdlName("RCXClientSpec")
   @data
   class RCXClientSpec extends DynamicDataImpl {
      /**
       * Keeping this at 1L lets instances serialized earlier still deserialize after compatible
       * changes, such as added fields. Changing the value breaks that.
       */
      private static final long serialVersionUID = 1L;
   }
}
