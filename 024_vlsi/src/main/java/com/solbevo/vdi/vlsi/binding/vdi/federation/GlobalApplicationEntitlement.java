/*
 * Binds the vdi.federation.GlobalApplicationEntitlement type by annotation alone. The interface
 * adds no methods to ManagedObject. Its three nested data classes extend DynamicDataImpl and each
 * carries version1 and its own WSDL name. None of them declares a typed field besides the
 * serialization id, so whatever they hold comes through DynamicDataImpl.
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
 * The GlobalApplicationEntitlement managed object of the vdi.federation API.
 */
@fullyQualifiedVmodlName("vdi.federation.GlobalApplicationEntitlement")
@managed
@versionClass(version1.class)
@wsdlName("GlobalApplicationEntitlement")
public interface GlobalApplicationEntitlement extends ManagedObject {

   /**
   * The full record of one GlobalApplicationEntitlement.
   */
   @versionClass(version1.class)
   @wsdlName("GlobalApplicationEntitlementInfo")
   @data
   class GlobalApplicationEntitlementInfo extends DynamicDataImpl {
      /**
       * Fixed at 1L so Java serialization keeps matching streams written by this class; changing
       * it makes older serialized Info objects fail to load with InvalidClassException.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The basic settings of one GlobalApplicationEntitlement.
   */
   @versionClass(version1.class)
   @wsdlName("GlobalApplicationEntitlementBase")
   @data
   class GlobalApplicationEntitlementBase extends DynamicDataImpl {
      /**
       * Each class checks its own id, so sharing the value 1L with the Info class causes no clash.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The GlobalApplicationEntitlementExecution data.
   */
   @versionClass(version1.class)
   @wsdlName("GlobalApplicationEntitlementExecutionData")
   @data
   class GlobalApplicationEntitlementExecutionData extends DynamicDataImpl {
      /**
       * The only declared member, so the class is a named, versioned shell over DynamicDataImpl.
       */
      private static final long serialVersionUID = 1L;
   }
}
