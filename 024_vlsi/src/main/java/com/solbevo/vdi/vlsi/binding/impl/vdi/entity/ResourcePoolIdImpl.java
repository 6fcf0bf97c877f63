package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ResourcePoolId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class ResourcePoolIdImpl
   extends EntityIdImpl
   implements ResourcePoolId {

   private static final long serialVersionUID = 1L;

   public ResourcePoolIdImpl() {}

   public ResourcePoolIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.ResourcePoolId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
