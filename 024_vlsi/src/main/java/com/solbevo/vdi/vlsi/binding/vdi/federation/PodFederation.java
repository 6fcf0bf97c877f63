/*
 * Declares the vdi.federation.PodFederation managed type with three nested DynamicDataImpl
 * subclasses: Info, Data and LocalConnectionServerStatus. All carry version1 and their own WSDL
 * name. None declares a typed field, so only their class and WSDL name tell them apart.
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
 * The PodFederation managed object of the vdi.federation API.
 */
@fullyQualifiedVmodlName("vdi.federation.PodFederation")
@managed
@versionClass(version1.class)
@wsdlName("PodFederation")
public interface PodFederation extends ManagedObject {

   /**
   * The full record of one PodFederation.
   */
   @versionClass(version1.class)
   @wsdlName("PodFederationInfo")
   @data
   class PodFederationInfo extends DynamicDataImpl {
      /**
       * Fixed at 1L; altering it breaks reading Info objects serialized earlier.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The PodFederation data.
   */
   @versionClass(version1.class)
   @wsdlName("PodFederationData")
   @data
   class PodFederationData extends DynamicDataImpl {
      /**
       * Ids are checked per class, so repeating 1L across the nested classes causes no conflict.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * A LocalConnectionServerStatus value.
   */
   @versionClass(version1.class)
   @wsdlName("LocalConnectionServerStatus")
   @data
   class LocalConnectionServerStatus extends DynamicDataImpl {
      /**
       * Though named as a status, this is a data class rather than an enum, and it declares no
       * values.
       */
      private static final long serialVersionUID = 1L;
   }
}
