package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.MachineId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class MachineIdImpl
   extends EntityIdImpl
   implements MachineId {

   private static final long serialVersionUID = 1L;

   public MachineIdImpl() {}

   public MachineIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.MachineId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
