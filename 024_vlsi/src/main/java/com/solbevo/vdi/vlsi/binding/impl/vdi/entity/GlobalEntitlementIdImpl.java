/*
 * Marks an id string as a GlobalEntitlementId. EntityIdImpl holds the value, and the printed tag
 * is the only difference.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class GlobalEntitlementIdImpl
   extends EntityIdImpl
   implements GlobalEntitlementId {

   private static final long serialVersionUID = 1L;

   /**
    * Leaves the id as EntityIdImpl's no-argument constructor sets it. setId, which every EntityId
    * declares, can fill it in afterwards.
    */
   public GlobalEntitlementIdImpl() {}

   public GlobalEntitlementIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.GlobalEntitlementId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
