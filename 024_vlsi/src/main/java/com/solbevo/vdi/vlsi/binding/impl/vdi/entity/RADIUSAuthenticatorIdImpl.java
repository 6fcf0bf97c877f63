/*
 * Types an id string as a RADIUSAuthenticatorId. The value lives in EntityIdImpl, and only
 * toString changes.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class RADIUSAuthenticatorIdImpl
   extends EntityIdImpl
   implements RADIUSAuthenticatorId {

   private static final long serialVersionUID = 1L;

   public RADIUSAuthenticatorIdImpl() {}

   public RADIUSAuthenticatorIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      // Drops exactly 14 leading characters of the parent's text and adds this type's tag. Parent
      // text shorter than that makes substring throw.
      return "(vdi.entity.RADIUSAuthenticatorId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
