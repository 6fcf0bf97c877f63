package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class FarmIdImpl
   extends EntityIdImpl
   implements FarmId {

   private static final long serialVersionUID = 1L;

   public FarmIdImpl() {}

   public FarmIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.FarmId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
