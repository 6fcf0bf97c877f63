/*
 * Identifies an image management version in the local cluster by one string id, and converts
 * between that plain string and the typed id. The nested transformer does both conversions,
 * passing null through as null in each direction. The two nested transforms hand that one shared
 * transformer to their base classes, so a single-valued or set-valued string attribute can be read
 * as ids of this type.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class ImageManagementVersionIdX extends LocalEntityIdX implements ImageManagementVersionId {
   private static final long serialVersionUID = 1L;

   public ImageManagementVersionIdX(ImageManagementVersionId id) {
      super(id);
   }

   public ImageManagementVersionIdX(String guid) {
      super(guid);
   }

   public ImageManagementVersionIdX() {}

   /**
    * When converting to a string, an argument that is already this class is reused as is. Any
    * other implementation of the interface is first wrapped with the copy constructor, so both
    * kinds yield their getInternalId() value.
    */
   public static class ImageManagementVersionIdTransformer implements EntityIdTransformer<ImageManagementVersionId> {
      @Override
      public ImageManagementVersionIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new ImageManagementVersionIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(ImageManagementVersionId entityId) {
         if (entityId == null) {
            return null;
         }
         ImageManagementVersionIdX idX;
         if (entityId instanceof ImageManagementVersionIdX) {
            idX = (ImageManagementVersionIdX) entityId;
         } else {
            idX = new ImageManagementVersionIdX(entityId);
         }
         return idX.getInternalId();
      }
   }

   /**
    * This single instance is shared by both nested transforms below.
    */
   public static EntityIdTransformer<ImageManagementVersionId> TRANSFORMER =
         new ImageManagementVersionIdTransformer();

   public static class ImageManagementVersionIdTransform extends ObjectIdToEntityIdTransform<ImageManagementVersionId> {
      public ImageManagementVersionIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   public static class ImageManagementVersionIdSetTransform
         extends ObjectIdSetToEntityIdSetTransform<ImageManagementVersionId> {
      public ImageManagementVersionIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   /**
    * The type name this id reports to its base class.
    */
   @Override
   protected String getEntityType() {
      return "ImageManagementVersion";
   }
}
