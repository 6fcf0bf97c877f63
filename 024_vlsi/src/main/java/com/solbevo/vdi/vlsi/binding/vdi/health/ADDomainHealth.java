/*
 * Declares the vdi.health.ADDomainHealth managed type. Its one nested data class is named
 * ConnectionServerConnectionData rather than after the enclosing type. It extends DynamicDataImpl
 * and carries version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.health;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The ADDomainHealth managed object of the vdi.health API.
 */
@fullyQualifiedVmodlName("vdi.health.ADDomainHealth")
@managed
@versionClass(version1.class)
@wsdlName("ADDomainHealth")
public interface ADDomainHealth extends ManagedObject {

   /**
   * The ConnectionServerConnection data.
   */
   @versionClass(version1.class)
   @wsdlName("ConnectionServerConnectionData")
   @data
   class ConnectionServerConnectionData extends DynamicDataImpl {
      /**
       * Kept at 1L so previously serialized ConnectionServerConnectionData objects keep loading.
       */
      private static final long serialVersionUID = 1L;
   }
}
