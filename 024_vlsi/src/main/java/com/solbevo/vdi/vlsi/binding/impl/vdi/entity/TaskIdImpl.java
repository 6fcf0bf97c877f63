package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.TaskId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class TaskIdImpl
   extends EntityIdImpl
   implements TaskId {

   private static final long serialVersionUID = 1L;

   public TaskIdImpl() {}

   public TaskIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.TaskId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
