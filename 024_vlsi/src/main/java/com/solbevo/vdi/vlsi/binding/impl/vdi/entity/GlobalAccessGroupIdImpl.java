/*
 * Holds one id string typed as a GlobalAccessGroupId. All state lives in EntityIdImpl; the only
 * override is toString.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class GlobalAccessGroupIdImpl
   extends EntityIdImpl
   implements GlobalAccessGroupId {

   private static final long serialVersionUID = 1L;

   public GlobalAccessGroupIdImpl() {}

   public GlobalAccessGroupIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      // Cuts 14 characters off the front of the parent's text and prefixes
      // "(vdi.entity.GlobalAccessGroupId)". Everything from index 14 onward is kept unchanged.
      return "(vdi.entity.GlobalAccessGroupId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
