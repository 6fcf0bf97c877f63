package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopTaskId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class DesktopTaskIdImpl
   extends EntityIdImpl
   implements DesktopTaskId {

   private static final long serialVersionUID = 1L;

   public DesktopTaskIdImpl() {}

   public DesktopTaskIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.DesktopTaskId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
