/*
 * Declares the vdi.sample.Sample managed-object interface, which has no operations, and a nested
 * SampleInfo data type with no fields. Both are tagged with version21.
 */
package com.solbevo.vdi.vlsi.binding.vdi.sample;

import com.solbevo.vdi.vlsi.binding.vdi.version.version21;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The Sample managed object of the vdi.sample API.
 */
@fullyQualifiedVmodlName("vdi.sample.Sample")
@managed
@versionClass(version21.class)
@wsdlName("Sample")
public interface Sample extends ManagedObject {

   /**
   * The full record of one Sample.
   */
   @versionClass(version21.class)
   @wsdlName("SampleInfo")
   @data
   class SampleInfo extends DynamicDataImpl {
      /**
       * Fixed stream version for SampleInfo. Keep it at 1L unless compatibility is meant to break.
       */
      private static final long serialVersionUID = 1L;
   }
}
