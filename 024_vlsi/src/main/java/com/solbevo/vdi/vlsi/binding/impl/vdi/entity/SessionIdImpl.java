package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class SessionIdImpl
   extends EntityIdImpl
   implements SessionId {

   private static final long serialVersionUID = 1L;

   public SessionIdImpl() {}

   public SessionIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.SessionId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
