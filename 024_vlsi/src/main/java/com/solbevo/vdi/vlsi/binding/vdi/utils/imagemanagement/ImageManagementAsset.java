/*
 * Declares the managed object type vdi.utils.imagemanagement.ImageManagementAsset, first present
 * in version1, and the data type ImageManagementAssetInfo nested in it. That type declares no
 * fields, so all its state handling comes from DynamicDataImpl.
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
 * The ImageManagementAsset managed object of the vdi.utils.imagemanagement API.
 */
@fullyQualifiedVmodlName("vdi.utils.imagemanagement.ImageManagementAsset")
@managed
@versionClass(version1.class)
@wsdlName("ImageManagementAsset")
public interface ImageManagementAsset extends ManagedObject {

   /**
   * The full record of one ImageManagementAsset.
   */
   @versionClass(version1.class)
   @wsdlName("ImageManagementAssetInfo")
   @data
   class ImageManagementAssetInfo extends DynamicDataImpl {
      /**
       * A declared serial version keeps the serialized form stable across recompiles; changing it
       * invalidates stored instances.
       */
      private static final long serialVersionUID = 1L;
   }
}
