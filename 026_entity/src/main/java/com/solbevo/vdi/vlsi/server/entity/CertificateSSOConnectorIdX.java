/*
 * Identifies a certificate SSO connector by a single internal id taken verbatim from the given
 * name, with no hierarchy and no case folding. A shared transformer converts between stored object
 * id strings and these ids. The three nested Transform classes attach it to attributes holding one
 * string, a set of strings, or a change-tracking set of strings.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class CertificateSSOConnectorIdX extends LocalEntityIdX implements CertificateSSOConnectorId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "CertificateSSOConnector";
   }

   /**
    * Sets no internal id itself, unlike the other two constructors.
    */
   public CertificateSSOConnectorIdX() {
   }

   /**
    * The name is kept exactly as given, so unlike the enrollment server id, "Conn" and "conn" are
    * not folded together here.
    */
   public CertificateSSOConnectorIdX(String cn) {
      super(cn);
   }

   public CertificateSSOConnectorIdX(CertificateSSOConnectorId id) {
      super(id);
   }

   private static class CertificateSSOConnectorIdTransformer
         implements EntityIdTransformer<CertificateSSOConnectorId> {
      public CertificateSSOConnectorIdTransformer() {
      }

      @Override
      public CertificateSSOConnectorIdX fromObjectIdToEntityId(String objectId) {
         // Null in gives null out, in this direction and in fromEntityIdtoObjectId.
         return (objectId == null) ? null : new CertificateSSOConnectorIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(CertificateSSOConnectorId entityId) {
         if (entityId == null) return null;
         CertificateSSOConnectorIdX idX;
         // Another CertificateSSOConnectorId implementation is wrapped with the copy constructor
         // so its internal id can be read. The object id is that internal id unchanged, so
         // converting back and forth returns the original string.
         if (entityId instanceof CertificateSSOConnectorIdX) {
            idX = (CertificateSSOConnectorIdX)entityId;
         } else {
            idX = new CertificateSSOConnectorIdX(entityId);
         }

         return idX.getInternalId();
      }
   }

   public static EntityIdTransformer<CertificateSSOConnectorId> TRANSFORMER
   = new CertificateSSOConnectorIdTransformer();

   public static class CertificateSSOConnectorIdTransform
   extends ObjectIdToEntityIdTransform<CertificateSSOConnectorId> {
      public CertificateSSOConnectorIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, CertificateSSOConnectorIdX.TRANSFORMER);
      }
   }

   public static class CertificateSSOConnectorIdSetTransform
   extends ObjectIdSetToEntityIdSetTransform<CertificateSSOConnectorId> {
      public CertificateSSOConnectorIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, CertificateSSOConnectorIdX.TRANSFORMER);
      }
   }

   public static class CertificateSSOConnectorIdCTSetTransform
   extends ObjectIdCTSetToEntityIdCTSetTransform<CertificateSSOConnectorId> {
      public CertificateSSOConnectorIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, CertificateSSOConnectorIdX.TRANSFORMER);
      }
   }
}
