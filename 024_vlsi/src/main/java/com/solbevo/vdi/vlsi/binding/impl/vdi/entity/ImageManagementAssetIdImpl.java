/*
 * Wraps an id string as an ImageManagementAssetId. Storage comes from EntityIdImpl, and only
 * toString is overridden.
 */
package com.solbevo.vdi.vlsi.binding.impl.vdi.entity;

import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId;

/**
 * Carries only the inherited id; toString prints it under this type's name.
 */
public class ImageManagementAssetIdImpl
   extends EntityIdImpl
   implements ImageManagementAssetId {

   private static final long serialVersionUID = 1L;

   public ImageManagementAssetIdImpl() {}

   public ImageManagementAssetIdImpl(String id) {
      super(id);
   }

   @Override
   public String toString() {
      // Returns this type's tag followed by the parent's text from index 14 on. Index 14 is the
      // length of "(vdi.EntityId)".
      return "(vdi.entity.ImageManagementAssetId)" + super.toString().substring("(vdi.EntityId)".length());
   }
}
