/*
 * Identifies a certificate SSO enrollment server by its DNS name, lowercased on construction, with
 * no parent hierarchy. A shared transformer converts stored object id strings to these ids and
 * back. The nested Transform classes attach it to single-string, string-set and
 * change-tracking-set attribute definitions, so every object id read through them is lowercased.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class CertificateSSOEnrollmentServerIdX extends LocalEntityIdX implements CertificateSSOEnrollmentServerId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "CertificateSSOEnrollmentServer";
   }

   public CertificateSSOEnrollmentServerIdX(String dnsName) {
      // Lowercasing maps DNS names that differ only in case to one id; for example "Srv01" and
      // "srv01" both store "srv01". A null name throws NullPointerException.
      super(dnsName.toLowerCase());
   }

   public CertificateSSOEnrollmentServerIdX(CertificateSSOEnrollmentServerId id) {
      super(id);
   }

   private static class CertificateSSOEnrollmentServerIdTransformer
         implements EntityIdTransformer<CertificateSSOEnrollmentServerId> {
      public CertificateSSOEnrollmentServerIdTransformer() {
      }

      @Override
      public CertificateSSOEnrollmentServerIdX fromObjectIdToEntityId(String objectId) {
         // The null check is needed because the constructor dereferences its argument, so null
         // maps to null instead of throwing.
         return (objectId == null) ? null : new CertificateSSOEnrollmentServerIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(CertificateSSOEnrollmentServerId entityId) {
         if (entityId == null) return null;
         CertificateSSOEnrollmentServerIdX idX;
         // Other implementations go through the copy constructor, which does no lowercasing of its
         // own, so their internal id is returned as held.
         if (entityId instanceof CertificateSSOEnrollmentServerIdX) {
            idX = (CertificateSSOEnrollmentServerIdX)entityId;
         } else {
            idX = new CertificateSSOEnrollmentServerIdX(entityId);
         }

         return idX.getInternalId();
      }
   }

   /**
    * Public and shared, so the three Transform classes below and any outside caller use this one
    * instance.
    */
   public static EntityIdTransformer<CertificateSSOEnrollmentServerId> TRANSFORMER
   = new CertificateSSOEnrollmentServerIdTransformer();

   public static class CertificateSSOEnrollmentServerIdTransform
   extends ObjectIdToEntityIdTransform<CertificateSSOEnrollmentServerId> {
      public CertificateSSOEnrollmentServerIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, CertificateSSOEnrollmentServerIdX.TRANSFORMER);
      }
   }

   public static class CertificateSSOEnrollmentServerIdSetTransform
   extends ObjectIdSetToEntityIdSetTransform<CertificateSSOEnrollmentServerId> {
      public CertificateSSOEnrollmentServerIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, CertificateSSOEnrollmentServerIdX.TRANSFORMER);
      }
   }

   public static class CertificateSSOEnrollmentServerIdCTSetTransform
   extends ObjectIdCTSetToEntityIdCTSetTransform<CertificateSSOEnrollmentServerId> {
      public CertificateSSOEnrollmentServerIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, CertificateSSOEnrollmentServerIdX.TRANSFORMER);
      }
   }
}
