package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class DesktopIdImpl
   extends EntityIdImpl
   implements DesktopId {

   private static final long serialVersionUID = 1L;

   public DesktopIdImpl() {}

   public DesktopIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.DesktopId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
