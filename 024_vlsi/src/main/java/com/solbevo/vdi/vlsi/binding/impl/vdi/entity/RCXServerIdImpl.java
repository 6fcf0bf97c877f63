package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RCXServerId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class RCXServerIdImpl
   extends EntityIdImpl
   implements RCXServerId {

   private static final long serialVersionUID = 1L;

   public RCXServerIdImpl() {}

   public RCXServerIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.RCXServerId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
