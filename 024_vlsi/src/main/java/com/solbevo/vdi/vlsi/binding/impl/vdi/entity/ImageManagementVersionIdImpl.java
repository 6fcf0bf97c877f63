/*
 * Wraps one id string as an ImageManagementVersionId. It inherits all state from EntityIdImpl and
 * overrides only toString.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class ImageManagementVersionIdImpl
   extends EntityIdImpl
   implements ImageManagementVersionId {

   /**
    * Fixed serialization version. It must stay 1, or streams written with 1 no longer deserialize.
    */
   private static final long serialVersionUID = 1L;

   public ImageManagementVersionIdImpl() {}

   public ImageManagementVersionIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      return "(vdi.entity.ImageManagementVersionId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
