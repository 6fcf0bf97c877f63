/*
 * Types an id string as an InstantCloneEngineDomainAdministratorId. All state sits in
 * EntityIdImpl, and only the printed tag differs.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class InstantCloneEngineDomainAdministratorIdImpl
   extends EntityIdImpl
   implements InstantCloneEngineDomainAdministratorId {

   private static final long serialVersionUID = 1L;

   public InstantCloneEngineDomainAdministratorIdImpl() {}

   public InstantCloneEngineDomainAdministratorIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      // Replaces the parent's first 14 characters with a tag that is much longer. The result is
      // therefore longer than the parent's text by the difference between the two tag lengths.
      return "(vdi.entity.InstantCloneEngineDomainAdministratorId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
