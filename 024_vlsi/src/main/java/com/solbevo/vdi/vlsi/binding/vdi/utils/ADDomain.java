/*
 * Declares the managed object type vdi.utils.ADDomain, present since version1, and its data type
 * ADDomainInfo. ADDomainInfo inherits all its behaviour from DynamicDataImpl and declares no
 * fields.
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
 * The ADDomain managed object of the vdi.utils API.
 */
@fullyQualifiedVmodlName("vdi.utils.ADDomain")
@managed
@versionClass(version1.class)
@wsdlName("ADDomain")
public interface ADDomain extends ManagedObject {

   /**
   * The full record of one ADDomain.
   */
   @versionClass(version1.class)
   @wsdlName("ADDomainInfo")
   @data
   class ADDomainInfo extends DynamicDataImpl {
      /**
       * Kept fixed so serialized ADDomainInfo objects stay readable; a new value makes Java reject
       * old streams.
       */
      private static final long serialVersionUID = 1L;
   }
}
