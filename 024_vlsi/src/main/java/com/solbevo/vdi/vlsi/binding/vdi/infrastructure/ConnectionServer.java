/*
 * Declares the vdi.infrastructure.ConnectionServer managed type, an interface adding no methods to
 * ManagedObject. Its one nested data class extends DynamicDataImpl under version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The ConnectionServer managed object of the vdi.infrastructure API.
 */
@fullyQualifiedVmodlName("vdi.infrastructure.ConnectionServer")
@managed
@versionClass(version1.class)
@wsdlName("ConnectionServer")
public interface ConnectionServer extends ManagedObject {

   /**
   * The full record of one ConnectionServer.
   */
   @versionClass(version1.class)
   @wsdlName("ConnectionServerInfo")
   @data
   class ConnectionServerInfo extends DynamicDataImpl {
      /**
       * A fixed id, so Java serialization does not compute one from the class shape and refuse
       * older ConnectionServerInfo streams.
       */
      private static final long serialVersionUID = 1L;
   }
}
