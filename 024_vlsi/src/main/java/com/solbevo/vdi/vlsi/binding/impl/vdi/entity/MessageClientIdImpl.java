package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.MessageClientId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class MessageClientIdImpl
   extends EntityIdImpl
   implements MessageClientId {

   private static final long serialVersionUID = 1L;

   public MessageClientIdImpl() {}

   public MessageClientIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.MessageClientId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
