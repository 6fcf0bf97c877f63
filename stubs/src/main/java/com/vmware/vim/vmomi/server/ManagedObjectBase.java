// Stand-in for com.vmware.vim.vmomi.server.ManagedObjectBase (VMOMI server API; no registry serves it).
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Base of server-side managed objects: holds the reference that names the object.
 */
public abstract class ManagedObjectBase implements ManagedObject {

   private final ManagedObjectReference ref;

   protected ManagedObjectBase(ManagedObjectReference ref) {
      this.ref = ref;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return ref;
   }
}
