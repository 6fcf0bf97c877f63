package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodEndpointId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class PodEndpointIdImpl
   extends EntityIdImpl
   implements PodEndpointId {

   private static final long serialVersionUID = 1L;

   public PodEndpointIdImpl() {}

   public PodEndpointIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.PodEndpointId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
