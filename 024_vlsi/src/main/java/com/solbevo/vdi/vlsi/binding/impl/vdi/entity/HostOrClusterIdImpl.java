package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class HostOrClusterIdImpl
   extends EntityIdImpl
   implements HostOrClusterId {

   private static final long serialVersionUID = 1L;

   public HostOrClusterIdImpl() {}

   public HostOrClusterIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.HostOrClusterId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
