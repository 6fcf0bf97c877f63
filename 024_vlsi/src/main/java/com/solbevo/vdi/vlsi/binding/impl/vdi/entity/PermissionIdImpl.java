package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PermissionId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class PermissionIdImpl
   extends EntityIdImpl
   implements PermissionId {

   private static final long serialVersionUID = 1L;

   public PermissionIdImpl() {}

   public PermissionIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.PermissionId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
