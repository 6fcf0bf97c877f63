/*
 * Declares the vdi.infrastructure.URLRedirection managed-object interface and its nested
 * URLRedirectionInfo data type, neither with members of its own. Both are tagged with version4
 * instead of version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.version.version4;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The URLRedirection managed object of the vdi.infrastructure API.
 */
@fullyQualifiedVmodlName("vdi.infrastructure.URLRedirection")
@managed
@versionClass(version4.class)
@wsdlName("URLRedirection")
public interface URLRedirection extends ManagedObject {

   /**
   * The full record of one URLRedirection.
   */
   @versionClass(version4.class)
   @wsdlName("URLRedirectionInfo")
   @data
   class URLRedirectionInfo extends DynamicDataImpl {
      /**
       * Private access is enough here, since serialization reads this field reflectively.
       */
      private static final long serialVersionUID = 1L;
   }
}
