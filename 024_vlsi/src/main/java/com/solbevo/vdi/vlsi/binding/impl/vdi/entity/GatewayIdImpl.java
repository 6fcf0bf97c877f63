package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class GatewayIdImpl
   extends EntityIdImpl
   implements GatewayId {

   private static final long serialVersionUID = 1L;

   public GatewayIdImpl() {}

   public GatewayIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.GatewayId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
