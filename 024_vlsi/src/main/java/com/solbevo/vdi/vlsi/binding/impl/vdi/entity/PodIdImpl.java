package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class PodIdImpl
   extends EntityIdImpl
   implements PodId {

   private static final long serialVersionUID = 1L;

   public PodIdImpl() {}

   public PodIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.PodId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
