/*
 * Declares the vdi.federation.Pod managed type, an interface adding nothing to ManagedObject, with
 * one nested PodInfo data class tagged version1.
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
 * The Pod managed object of the vdi.federation API.
 */
@fullyQualifiedVmodlName("vdi.federation.Pod")
@managed
@versionClass(version1.class)
@wsdlName("Pod")
public interface Pod extends ManagedObject {

   /**
   * The full record of one Pod.
   */
   @versionClass(version1.class)
   @wsdlName("PodInfo")
   @data
   class PodInfo extends DynamicDataImpl {
      /**
       * An explicit id stops Java serialization from deriving one from the class shape, so stored
       * PodInfo objects still load after compatible changes.
       */
      private static final long serialVersionUID = 1L;
   }
}
