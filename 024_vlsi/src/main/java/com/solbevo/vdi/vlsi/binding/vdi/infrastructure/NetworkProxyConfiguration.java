/*
 * Declares the vdi.infrastructure.NetworkProxyConfiguration managed-object interface, which adds
 * no operations to ManagedObject. It also nests one data type, NetworkProxyConfigurationDetail,
 * which adds no fields to DynamicDataImpl. Annotations on both give the vmodl name, the WSDL name
 * and the version1 binding.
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
 * The NetworkProxyConfiguration managed object of the vdi.infrastructure API.
 */
@fullyQualifiedVmodlName("vdi.infrastructure.NetworkProxyConfiguration")
@managed
@versionClass(version1.class)
@wsdlName("NetworkProxyConfiguration")
public interface NetworkProxyConfiguration extends ManagedObject {

   /**
   * The NetworkProxyConfiguration details.
   */
   @versionClass(version1.class)
   @wsdlName("NetworkProxyConfigurationDetail")
   @data
   class NetworkProxyConfigurationDetail extends DynamicDataImpl {
      /**
       * Fixes the Java serialization stream version at 1, so the value is not computed from the
       * class shape.
       */
      private static final long serialVersionUID = 1L;
   }
}
