package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RCXClientId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class RCXClientIdImpl
   extends EntityIdImpl
   implements RCXClientId {

   private static final long serialVersionUID = 1L;

   public RCXClientIdImpl() {}

   public RCXClientIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.RCXClientId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
