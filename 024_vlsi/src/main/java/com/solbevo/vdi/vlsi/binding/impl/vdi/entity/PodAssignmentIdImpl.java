package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodAssignmentId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class PodAssignmentIdImpl
   extends EntityIdImpl
   implements PodAssignmentId {

   private static final long serialVersionUID = 1L;

   public PodAssignmentIdImpl() {}

   public PodAssignmentIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.PodAssignmentId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
