/*
 * Types an id string as a GlobalApplicationEntitlementId. It keeps all of its state in
 * EntityIdImpl and overrides only toString.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class GlobalApplicationEntitlementIdImpl
   extends EntityIdImpl
   implements GlobalApplicationEntitlementId {

   /**
    * Stays fixed at 1 so that objects serialized by this class can still be read back. Changing it
    * makes Java reject those older streams with an InvalidClassException.
    */
   private static final long serialVersionUID = 1L;

   public GlobalApplicationEntitlementIdImpl() {}

   public GlobalApplicationEntitlementIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.GlobalApplicationEntitlementId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
