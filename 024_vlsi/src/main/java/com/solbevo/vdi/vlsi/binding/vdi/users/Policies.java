/*
 * Declares the vdi.users.Policies managed-object interface with no operations. It nests
 * PoliciesSettings, a DynamicDataImpl subclass that declares no fields. Both carry version1 and
 * WSDL names.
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
 * The Policies managed object of the vdi.users API.
 */
@fullyQualifiedVmodlName("vdi.users.Policies")
@managed
@versionClass(version1.class)
@wsdlName("Policies")
public interface Policies extends ManagedObject {

   /**
   * The Policies settings.
   */
   @versionClass(version1.class)
   @wsdlName("PoliciesSettings")
   @data
   class PoliciesSettings extends DynamicDataImpl {
      /**
       * An explicit version keeps serialized PoliciesSettings readable after compatible changes to
       * the class.
       */
      private static final long serialVersionUID = 1L;
   }
}
