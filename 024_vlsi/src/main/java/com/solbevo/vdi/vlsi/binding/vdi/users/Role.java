/*
 * Declares the vdi.users.Role managed-object interface, which adds nothing to ManagedObject, and a
 * nested RoleInfo data type with no fields. Both are bound to version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.users;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The Role managed object of the vdi.users API.
 */
@fullyQualifiedVmodlName("vdi.users.Role")
@managed
@versionClass(version1.class)
@wsdlName("Role")
public interface Role extends ManagedObject {

   /**
   * The full record of one Role.
   */
   @versionClass(version1.class)
   @wsdlName("RoleInfo")
   @data
   class RoleInfo extends DynamicDataImpl {
      /**
       * Private access is enough, since serialization reads this field reflectively.
       */
      private static final long serialVersionUID = 1L;
   }
}
