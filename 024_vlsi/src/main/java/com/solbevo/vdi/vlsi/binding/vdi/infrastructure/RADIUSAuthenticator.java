/*
 * Declares the vdi.infrastructure.RADIUSAuthenticator managed-object interface with no operations
 * of its own. It nests RADIUSAuthenticatorInfo, a data type that declares no fields, so its
 * content lives in the inherited DynamicDataImpl state. Both are bound to version1 and given
 * explicit WSDL names.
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
 * The RADIUSAuthenticator managed object of the vdi.infrastructure API.
 */
@fullyQualifiedVmodlName("vdi.infrastructure.RADIUSAuthenticator")
@managed
@versionClass(version1.class)
@wsdlName("RADIUSAuthenticator")
public interface RADIUSAuthenticator extends ManagedObject {

   /**
   * The full record of one RADIUSAuthenticator.
   */
   @versionClass(version1.class)
   @wsdlName("RADIUSAuthenticatorInfo")
   @data
   class RADIUSAuthenticatorInfo extends DynamicDataImpl {
      /**
       * The nested class needs its own serialVersionUID, because the value is never taken over
       * from DynamicDataImpl.
       */
      private static final long serialVersionUID = 1L;
   }
}
