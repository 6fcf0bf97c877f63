/*
 * Declares the vdi.federation.UserHomeSite managed type and its single nested UserHomeSiteBase
 * data class, both tagged version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.federation;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The UserHomeSite managed object of the vdi.federation API.
 */
@fullyQualifiedVmodlName("vdi.federation.UserHomeSite")
@managed
@versionClass(version1.class)
@wsdlName("UserHomeSite")
public interface UserHomeSite extends ManagedObject {

   /**
   * The basic settings of one UserHomeSite.
   */
   @versionClass(version1.class)
   @wsdlName("UserHomeSiteBase")
   @data
   class UserHomeSiteBase extends DynamicDataImpl {
      /**
       * Fixed at 1L; the class declares no other member, so its data comes only from
       * DynamicDataImpl.
       */
      private static final long serialVersionUID = 1L;
   }
}
