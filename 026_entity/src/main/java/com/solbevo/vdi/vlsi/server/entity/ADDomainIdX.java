/*
 * Identifies an Active Directory domain by a single internal id with no parent hierarchy. A shared
 * transformer maps between stored object id strings and domain ids. The three nested Transform
 * classes bind that transformer to an attribute definition holding a single string, a plain set of
 * strings, or a change-tracking set of strings.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class ADDomainIdX extends LocalEntityIdX implements ADDomainId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "ADDomain";
   }

   public ADDomainIdX(String internalId) {
      super(internalId);
   }

   public ADDomainIdX(ADDomainId id) {
      super(id);
   }

   private static class ADDomainIdTransformer implements EntityIdTransformer<ADDomainId> {
      public ADDomainIdTransformer() {
      }

      @Override
      public ADDomainIdX fromObjectIdToEntityId(String objectId) {
         // A null object id maps to a null entity id, matching the null check in the reverse
         // direction.
         return (objectId == null) ? null : new ADDomainIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(ADDomainId entityId) {
         // Ids from another ADDomainId implementation are wrapped through the copy constructor so
         // their internal id can be read the same way. The object id is just that internal id, so
         // the two methods round-trip a string unchanged.
         if (entityId == null) return null;
         ADDomainIdX idX;
         if (entityId instanceof ADDomainIdX) {
            idX = (ADDomainIdX)entityId;
         } else {
            idX = new ADDomainIdX(entityId);
         }

         return idX.getInternalId();
      }
   }

   public static EntityIdTransformer<ADDomainId> TRANSFORMER = new ADDomainIdTransformer();

   public static class ADDomainIdTransform extends ObjectIdToEntityIdTransform<ADDomainId> {
      public ADDomainIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, ADDomainIdX.TRANSFORMER);
      }
   }

   public static class ADDomainIdSetTransform extends ObjectIdSetToEntityIdSetTransform<ADDomainId> {
      public ADDomainIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, ADDomainIdX.TRANSFORMER);
      }
   }

   public static class ADDomainIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<ADDomainId> {
      public ADDomainIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, ADDomainIdX.TRANSFORMER);
      }
   }
}
