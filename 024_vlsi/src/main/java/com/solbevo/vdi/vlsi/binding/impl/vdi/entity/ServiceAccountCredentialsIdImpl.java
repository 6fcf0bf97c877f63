/*
 * Wraps an id string as a ServiceAccountCredentialsId. All state comes from EntityIdImpl, and
 * toString is the only override.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ServiceAccountCredentialsId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class ServiceAccountCredentialsIdImpl
   extends EntityIdImpl
   implements ServiceAccountCredentialsId {

   private static final long serialVersionUID = 1L;

   public ServiceAccountCredentialsIdImpl() {}

   public ServiceAccountCredentialsIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      // Removes the first 14 characters of the parent's text, the length of "(vdi.EntityId)", and
      // prefixes this type's tag. Shorter parent text makes substring throw.
      return "(vdi.entity.ServiceAccountCredentialsId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
