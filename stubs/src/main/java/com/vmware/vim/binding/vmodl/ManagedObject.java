// Stand-in for com.vmware.vim.binding.vmodl.ManagedObject (VMODL managed object binding; no registry serves it).
package com.vmware.vim.binding.vmodl;

/**
 * A server-side object reached through a managed object reference.
 */
public interface ManagedObject {

   /**
    * The reference that names this object to clients.
    */
   ManagedObjectReference _getRef();
}
