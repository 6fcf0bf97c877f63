package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RDSServerId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class RDSServerIdImpl
   extends EntityIdImpl
   implements RDSServerId {

   private static final long serialVersionUID = 1L;

   public RDSServerIdImpl() {}

   public RDSServerIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.RDSServerId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
