/*
 * Holds an id string typed as an ImageManagementTagId. EntityIdImpl keeps the value, and this
 * class overrides only toString.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class ImageManagementTagIdImpl
   extends EntityIdImpl
   implements ImageManagementTagId {

   private static final long serialVersionUID = 1L;

   public ImageManagementTagIdImpl() {}

   public ImageManagementTagIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      // Swaps the parent's first 14 characters for this type's tag. Parent text under 14
      // characters long makes substring throw.
      return "(vdi.entity.ImageManagementTagId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
