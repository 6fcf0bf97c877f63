/*
 * Wraps an id string as a NetworkInterfaceCardId. EntityIdImpl stores the value, and toString is
 * the only override.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.NetworkInterfaceCardId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class NetworkInterfaceCardIdImpl
   extends EntityIdImpl
   implements NetworkInterfaceCardId {

   private static final long serialVersionUID = 1L;

   public NetworkInterfaceCardIdImpl() {}

   /**
    * Passes the string directly to EntityIdImpl. Nothing here checks it or keeps a separate copy.
    */
   public NetworkInterfaceCardIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.NetworkInterfaceCardId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
