package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PersistentDiskId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class PersistentDiskIdImpl
   extends EntityIdImpl
   implements PersistentDiskId {

   private static final long serialVersionUID = 1L;

   public PersistentDiskIdImpl() {}

   public PersistentDiskIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.PersistentDiskId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
