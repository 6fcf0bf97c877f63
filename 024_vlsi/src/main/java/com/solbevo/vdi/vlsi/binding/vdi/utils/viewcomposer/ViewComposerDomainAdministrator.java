/*
 * Declares the managed object type vdi.utils.viewcomposer.ViewComposerDomainAdministrator, tagged
 * with version1 through @versionClass, and its data type ViewComposerDomainAdministratorInfo. That
 * type extends DynamicDataImpl without adding fields, and the annotation names for vmodl and WSDL
 * match the Java names.
 */
package com.solbevo.vdi.vlsi.binding.vdi.utils.viewcomposer;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The ViewComposerDomainAdministrator managed object of the vdi.utils.viewcomposer API.
 */
@fullyQualifiedVmodlName("vdi.utils.viewcomposer.ViewComposerDomainAdministrator")
@managed
@versionClass(version1.class)
@wsdlName("ViewComposerDomainAdministrator")
public interface ViewComposerDomainAdministrator extends ManagedObject {

   /**
   * The full record of one ViewComposerDomainAdministrator.
   */
   @versionClass(version1.class)
   @wsdlName("ViewComposerDomainAdministratorInfo")
   @data
   class ViewComposerDomainAdministratorInfo extends DynamicDataImpl {
      /**
       * Must stay 1L: a changed value makes Java serialization refuse instances stored under the
       * old one.
       */
      private static final long serialVersionUID = 1L;
   }
}
