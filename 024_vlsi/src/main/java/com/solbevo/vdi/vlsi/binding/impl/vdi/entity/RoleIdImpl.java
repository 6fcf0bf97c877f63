package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RoleId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class RoleIdImpl
   extends EntityIdImpl
   implements RoleId {

   private static final long serialVersionUID = 1L;

   public RoleIdImpl() {}

   public RoleIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.RoleId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
