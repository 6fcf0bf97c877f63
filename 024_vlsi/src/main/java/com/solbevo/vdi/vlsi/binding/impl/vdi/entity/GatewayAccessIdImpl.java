package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayAccessId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class GatewayAccessIdImpl
   extends EntityIdImpl
   implements GatewayAccessId {

   private static final long serialVersionUID = 1L;

   public GatewayAccessIdImpl() {}

   public GatewayAccessIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.GatewayAccessId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
