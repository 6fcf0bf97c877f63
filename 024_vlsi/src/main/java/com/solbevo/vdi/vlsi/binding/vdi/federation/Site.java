/*
 * Declares the vdi.federation.Site managed type over ManagedObject. It nests SiteInfo and
 * SiteBase, two version1 data classes that extend DynamicDataImpl without typed fields.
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
 * The Site managed object of the vdi.federation API.
 */
@fullyQualifiedVmodlName("vdi.federation.Site")
@managed
@versionClass(version1.class)
@wsdlName("Site")
public interface Site extends ManagedObject {

   /**
   * The full record of one Site.
   */
   @versionClass(version1.class)
   @wsdlName("SiteInfo")
   @data
   class SiteInfo extends DynamicDataImpl {
      /**
       * An explicit 1L keeps the serialized form's version stable, so earlier SiteInfo streams
       * still deserialize.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The basic settings of one Site.
   */
   @versionClass(version1.class)
   @wsdlName("SiteBase")
   @data
   class SiteBase extends DynamicDataImpl {
      /**
       * Changing this id would make Java serialization reject SiteBase objects written before.
       */
      private static final long serialVersionUID = 1L;
   }
}
