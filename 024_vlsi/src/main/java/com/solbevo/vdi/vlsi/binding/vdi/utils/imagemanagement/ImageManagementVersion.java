/*
 * Declares the managed object type vdi.utils.imagemanagement.ImageManagementVersion, tagged with
 * version1, and its nested data type ImageManagementVersionInfo. The data type declares no fields
 * of its own and relies entirely on DynamicDataImpl.
 */
package com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The ImageManagementVersion managed object of the vdi.utils.imagemanagement API.
 */
@fullyQualifiedVmodlName("vdi.utils.imagemanagement.ImageManagementVersion")
@managed
@versionClass(version1.class)
@wsdlName("ImageManagementVersion")
public interface ImageManagementVersion extends ManagedObject {

   /**
   * The full record of one ImageManagementVersion.
   */
   @versionClass(version1.class)
   @wsdlName("ImageManagementVersionInfo")
   @data
   class ImageManagementVersionInfo extends DynamicDataImpl {
      /**
       * Keep this constant: Java serialization compares it on reading, and a mismatch raises
       * InvalidClassException for stored ImageManagementVersionInfo objects.
       */
      private static final long serialVersionUID = 1L;
   }
}
