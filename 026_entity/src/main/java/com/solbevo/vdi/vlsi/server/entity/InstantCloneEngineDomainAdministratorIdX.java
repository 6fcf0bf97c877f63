/*
 * Identifies an instant-clone domain administrator by one string id, and lets string attribute
 * values be read as ids of that type. A private transformer turns a string into an id and an id
 * back into its internal string, returning null for null in both directions. The public
 * TRANSFORMER field exposes that one instance. Three transform classes pass it to their bases, for
 * single values, plain sets and change-tracking sets of strings.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class InstantCloneEngineDomainAdministratorIdX extends LocalEntityIdX implements InstantCloneEngineDomainAdministratorId {
   private static final long serialVersionUID = 1L;

   public InstantCloneEngineDomainAdministratorIdX() {
   }

   public InstantCloneEngineDomainAdministratorIdX(String guidCn) {
      super(guidCn);
   }

   public InstantCloneEngineDomainAdministratorIdX(InstantCloneEngineDomainAdministratorId id) {
       super(id);
   }

   /**
    * Kept private, so other code reaches it only through TRANSFORMER or the transforms built on
    * it.
    */
   private static class InstantCloneEngineDomainAdministratorTransformer
           implements EntityIdTransformer<InstantCloneEngineDomainAdministratorId> {
       @Override
       public InstantCloneEngineDomainAdministratorIdX
              fromObjectIdToEntityId(String objectId) {
           return objectId == null ? null : new InstantCloneEngineDomainAdministratorIdX(objectId);
       }

       @Override
       public String fromEntityIdtoObjectId(InstantCloneEngineDomainAdministratorId entityId) {
           if (entityId == null) {
               return null;
           }
           // An id that is already this class is used as is. Any other implementation of the
           // interface is copied through the copy constructor first, and in both cases the
           // internal id is returned.
           InstantCloneEngineDomainAdministratorIdX idX;
           if (entityId instanceof InstantCloneEngineDomainAdministratorIdX) {
               idX = (InstantCloneEngineDomainAdministratorIdX) entityId;
           } else {
               idX = new InstantCloneEngineDomainAdministratorIdX(entityId);
           }
           return idX.getInternalId();
       }
   }

   public static EntityIdTransformer<InstantCloneEngineDomainAdministratorId> TRANSFORMER =
           new InstantCloneEngineDomainAdministratorTransformer();

   public static class InstantCloneEngineDomainAdministratorIdTransform
           extends ObjectIdToEntityIdTransform<InstantCloneEngineDomainAdministratorId> {
       public InstantCloneEngineDomainAdministratorIdTransform(AttrDefn<String> objectIdAttrDefn) {
           super(objectIdAttrDefn, TRANSFORMER);
       }
   }

   public static class InstantCloneEngineDomainAdministratorIdSetTransform
           extends ObjectIdSetToEntityIdSetTransform<InstantCloneEngineDomainAdministratorId> {
       public InstantCloneEngineDomainAdministratorIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
           super(objectIdAttrDefn, TRANSFORMER);
       }
   }

   /**
    * Does the same conversion as the set transform, but for attributes held in a ChangeTrackingSet
    * of strings.
    */
   public static class InstantCloneEngineDomainAdministratorIdCTSetTransform
           extends ObjectIdCTSetToEntityIdCTSetTransform<InstantCloneEngineDomainAdministratorId> {
       public InstantCloneEngineDomainAdministratorIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
           super(objectIdAttrDefn, TRANSFORMER);
       }
   }

   /**
    * The type name this id reports to its base class; it is the interface name without its Id
    * suffix.
    */
   @Override
   protected String getEntityType() {
      return "InstantCloneEngineDomainAdministrator";
   }
}
