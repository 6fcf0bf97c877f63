/*
 * Declares the managed object type vdi.utils.virtualcenter.Datacenter, present since version1, and
 * its nested data type DatacenterBase. DatacenterBase extends DynamicDataImpl and declares no
 * fields of its own.
 */
package com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The Datacenter managed object of the vdi.utils.virtualcenter API.
 */
@fullyQualifiedVmodlName("vdi.utils.virtualcenter.Datacenter")
@managed
@versionClass(version1.class)
@wsdlName("Datacenter")
public interface Datacenter extends ManagedObject {

   /**
   * The basic settings of one Datacenter.
   */
   @versionClass(version1.class)
   @wsdlName("DatacenterBase")
   @data
   class DatacenterBase extends DynamicDataImpl {
      /**
       * The serial version is fixed so serialized DatacenterBase objects stay readable; changing
       * it rejects older streams.
       */
      private static final long serialVersionUID = 1L;
   }
}
