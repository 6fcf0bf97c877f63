package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.NetworkLabelId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class NetworkLabelIdImpl
   extends EntityIdImpl
   implements NetworkLabelId {

   private static final long serialVersionUID = 1L;

   public NetworkLabelIdImpl() {}

   public NetworkLabelIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.NetworkLabelId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
