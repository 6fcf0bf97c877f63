/*
 * Declares the vdi.infrastructure.SAMLAuthenticator managed-object interface, which has no
 * operations of its own, and two nested data types, SAMLAuthenticatorInfo and ServerData. Neither
 * data type adds fields; both rely on DynamicDataImpl for their content. All three types carry
 * version1 and explicit WSDL names.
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
 * The SAMLAuthenticator managed object of the vdi.infrastructure API.
 */
@fullyQualifiedVmodlName("vdi.infrastructure.SAMLAuthenticator")
@managed
@versionClass(version1.class)
@wsdlName("SAMLAuthenticator")
public interface SAMLAuthenticator extends ManagedObject {

   /**
   * The full record of one SAMLAuthenticator.
   */
   @versionClass(version1.class)
   @wsdlName("SAMLAuthenticatorInfo")
   @data
   class SAMLAuthenticatorInfo extends DynamicDataImpl {
      /**
       * Fixed stream version for serialized SAMLAuthenticatorInfo instances.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The Server data.
   */
   @versionClass(version1.class)
   @wsdlName("ServerData")
   @data
   class ServerData extends DynamicDataImpl {
      /**
       * ServerData keeps its own serialVersionUID. Sharing the value 1L with its sibling is
       * harmless, because the check pairs the value with the class name.
       */
      private static final long serialVersionUID = 1L;
   }
}
