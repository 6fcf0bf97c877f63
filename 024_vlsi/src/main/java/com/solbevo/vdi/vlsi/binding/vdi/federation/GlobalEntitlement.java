/*
 * Declares the vdi.federation.GlobalEntitlement managed type as an interface that adds nothing to
 * ManagedObject. It nests an Info and a Base data class, both DynamicDataImpl subclasses tagged
 * version1 whose only declared field is the serialization id.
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
 * The GlobalEntitlement managed object of the vdi.federation API.
 */
@fullyQualifiedVmodlName("vdi.federation.GlobalEntitlement")
@managed
@versionClass(version1.class)
@wsdlName("GlobalEntitlement")
public interface GlobalEntitlement extends ManagedObject {

   /**
   * The full record of one GlobalEntitlement.
   */
   @versionClass(version1.class)
   @wsdlName("GlobalEntitlementInfo")
   @data
   class GlobalEntitlementInfo extends DynamicDataImpl {
      /**
       * Kept at 1L; a new value would make Java serialization reject instances stored under the
       * old one.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The basic settings of one GlobalEntitlement.
   */
   @versionClass(version1.class)
   @wsdlName("GlobalEntitlementBase")
   @data
   class GlobalEntitlementBase extends DynamicDataImpl {
      /**
       * Base adds no typed settings of its own; its content rests on DynamicDataImpl.
       */
      private static final long serialVersionUID = 1L;
   }
}
