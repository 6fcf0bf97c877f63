/*
 * Wraps one id string as a GSSAPIAuthenticatorId. EntityIdImpl stores and returns the value, and
 * this class changes only how the id prints.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class GSSAPIAuthenticatorIdImpl
   extends EntityIdImpl
   implements GSSAPIAuthenticatorId {

   private static final long serialVersionUID = 1L;

   public GSSAPIAuthenticatorIdImpl() {}

   public GSSAPIAuthenticatorIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      // Drops the first 14 characters of the parent's text, which is the length of
      // "(vdi.EntityId)", and puts this type's tag in front. If the parent's text is shorter than
      // 14 characters, substring throws StringIndexOutOfBoundsException.
      return "(vdi.entity.GSSAPIAuthenticatorId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
