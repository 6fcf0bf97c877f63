package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SecurityServerId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class SecurityServerIdImpl
   extends EntityIdImpl
   implements SecurityServerId {

   private static final long serialVersionUID = 1L;

   public SecurityServerIdImpl() {}

   public SecurityServerIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.SecurityServerId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
