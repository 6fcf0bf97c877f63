/*
 * Identifies an application by a single internal id that the string constructor lowercases, so ids
 * differing only in case produce the same internal id. A shared transformer maps stored object id
 * strings to these ids and back. The three nested Transform classes bind it to single-string,
 * string-set and change-tracking-set attribute definitions.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class ApplicationIdX extends LocalEntityIdX implements ApplicationId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "Application";
   }

   public ApplicationIdX() {
   }

   public ApplicationIdX(String internalId) {
      // A null id throws NullPointerException here, which is why the transformer checks for null
      // before calling this constructor.
      super(internalId.toLowerCase());
   }

   public ApplicationIdX(ApplicationId id) {
      super(id);
   }

   private static class ApplicationIdTransformer implements EntityIdTransformer<ApplicationId> {
      public ApplicationIdTransformer() {
      }

      @Override
      public ApplicationIdX fromObjectIdToEntityId(String objectId) {
         // An object id read this way comes back lowercased, so "App1" and "app1" produce the same
         // id, and fromEntityIdtoObjectId then returns "app1".
         return (objectId == null) ? null : new ApplicationIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(ApplicationId entityId) {
         // Null maps to null. Other ApplicationId implementations go through the copy constructor,
         // which applies no lowercasing of its own, and their internal id is returned as held.
         if (entityId == null) return null;
         ApplicationIdX idX;
         if (entityId instanceof ApplicationIdX) {
            idX = (ApplicationIdX)entityId;
         } else {
            idX = new ApplicationIdX(entityId);
         }

         return idX.getInternalId();
      }
   }

   public static EntityIdTransformer<ApplicationId> TRANSFORMER = new ApplicationIdTransformer();

   public static class ApplicationIdTransform extends ObjectIdToEntityIdTransform<ApplicationId> {
      public ApplicationIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, ApplicationIdX.TRANSFORMER);
      }
   }

   public static class ApplicationIdSetTransform extends ObjectIdSetToEntityIdSetTransform<ApplicationId> {
      public ApplicationIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, ApplicationIdX.TRANSFORMER);
      }
   }

   public static class ApplicationIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<ApplicationId> {
      public ApplicationIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, ApplicationIdX.TRANSFORMER);
      }
   }
}
