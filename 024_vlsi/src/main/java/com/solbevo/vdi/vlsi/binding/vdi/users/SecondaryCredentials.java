/*
 * Declares the managed object type vdi.users.SecondaryCredentials, first present in version12, and
 * its data type SecondaryCredentialsInfo, which adds no members of its own to DynamicDataImpl.
 */
package com.solbevo.vdi.vlsi.binding.vdi.users;

import com.solbevo.vdi.vlsi.binding.vdi.version.version12;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The SecondaryCredentials managed object of the vdi.users API.
 */
@fullyQualifiedVmodlName("vdi.users.SecondaryCredentials")
@managed
@versionClass(version12.class)
@wsdlName("SecondaryCredentials")
public interface SecondaryCredentials extends ManagedObject {

   /**
   * The full record of one SecondaryCredentials.
   */
   @versionClass(version12.class)
   @wsdlName("SecondaryCredentialsInfo")
   @data
   class SecondaryCredentialsInfo extends DynamicDataImpl {
      /**
       * The serial version is fixed. Changing it makes instances serialized under the old value
       * fail to deserialize with InvalidClassException.
       */
      private static final long serialVersionUID = 1L;
   }
}
