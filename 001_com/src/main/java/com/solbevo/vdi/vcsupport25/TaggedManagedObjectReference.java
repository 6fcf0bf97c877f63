package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.ManagedObjectReference;

/**
 * A managed object reference that also carries the object's inventory path, so that a call which
 * fails on a stale moid can name the object in its message.
 */
public class TaggedManagedObjectReference extends ManagedObjectReference {

   private static final long serialVersionUID = 1L;

   private String inventoryPath;

   public String getInventoryPath() {
      return inventoryPath;
   }

   public void setInventoryPath(String inventoryPath) {
      this.inventoryPath = inventoryPath;
   }
}
