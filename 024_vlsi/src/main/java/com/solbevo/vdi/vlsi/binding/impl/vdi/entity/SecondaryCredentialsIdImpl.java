/*
 * Marks an id string as a SecondaryCredentialsId. EntityIdImpl keeps the value, and this class
 * only changes the printed name.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SecondaryCredentialsId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class SecondaryCredentialsIdImpl
   extends EntityIdImpl
   implements SecondaryCredentialsId {

   /**
    * Set at 1 and must not change. Serialized instances written with this value fail to load if it
    * differs.
    */
   private static final long serialVersionUID = 1L;

   public SecondaryCredentialsIdImpl() {}

   public SecondaryCredentialsIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.SecondaryCredentialsId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
