/*
 * Declares the managed object type vdi.utils.InstantCloneEngineDomainAdministrator, tagged with
 * version1 through @versionClass, and its data type InstantCloneEngineDomainAdministratorInfo.
 * That type extends DynamicDataImpl without adding fields, and the vmodl and WSDL names in the
 * annotations match the Java names.
 */
package com.solbevo.vdi.vlsi.binding.vdi.utils;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The InstantCloneEngineDomainAdministrator managed object of the vdi.utils API.
 */
@fullyQualifiedVmodlName("vdi.utils.InstantCloneEngineDomainAdministrator")
@managed
@versionClass(version1.class)
@wsdlName("InstantCloneEngineDomainAdministrator")
public interface InstantCloneEngineDomainAdministrator extends ManagedObject {

   /**
   * The full record of one InstantCloneEngineDomainAdministrator.
   */
   @versionClass(version1.class)
   @wsdlName("InstantCloneEngineDomainAdministratorInfo")
   @data
   class InstantCloneEngineDomainAdministratorInfo extends DynamicDataImpl {
      /**
       * Must stay 1L: a changed value makes Java serialization refuse instances stored under the
       * old one.
       */
      private static final long serialVersionUID = 1L;
   }
}
