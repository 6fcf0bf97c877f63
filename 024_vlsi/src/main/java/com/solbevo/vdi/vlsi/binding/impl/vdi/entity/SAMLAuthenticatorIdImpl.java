/*
 * Holds one id string as a SAMLAuthenticatorId. Storage and access are inherited from
 * EntityIdImpl, and only toString is overridden.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class SAMLAuthenticatorIdImpl
   extends EntityIdImpl
   implements SAMLAuthenticatorId {

   private static final long serialVersionUID = 1L;

   public SAMLAuthenticatorIdImpl() {}

   public SAMLAuthenticatorIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      // Builds the result as the tag "(vdi.entity.SAMLAuthenticatorId)" plus the parent's text
      // after its first 14 characters.
      return "(vdi.entity.SAMLAuthenticatorId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
