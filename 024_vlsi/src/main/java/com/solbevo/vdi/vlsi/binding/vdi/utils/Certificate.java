/*
 * Declares the managed object type vdi.utils.Certificate, present since version1. A data type
 * nested in it is exposed under the WSDL name ServerSpec and declares no fields beyond what
 * DynamicDataImpl provides.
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
 * The Certificate managed object of the vdi.utils API.
 */
@fullyQualifiedVmodlName("vdi.utils.Certificate")
@managed
@versionClass(version1.class)
@wsdlName("Certificate")
public interface Certificate extends ManagedObject {

   /**
   * The spec used to create a Server.
   */
   @versionClass(version1.class)
   @wsdlName("ServerSpec")
   @data
   class ServerSpec extends DynamicDataImpl {
      /**
       * The serial version is constant; altering it breaks deserialization of ServerSpec objects
       * written earlier.
       */
      private static final long serialVersionUID = 1L;
   }
}
