/*
 * Types an id string as an ImageManagementStreamId. The value is held by EntityIdImpl, and only
 * the printed name changes.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class ImageManagementStreamIdImpl
   extends EntityIdImpl
   implements ImageManagementStreamId {

   private static final long serialVersionUID = 1L;

   public ImageManagementStreamIdImpl() {}

   /**
    * Hands the string straight to EntityIdImpl. This class keeps no field of its own for it.
    */
   public ImageManagementStreamIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.ImageManagementStreamId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
