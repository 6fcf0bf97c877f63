/*
 * Represents a gateway access entry as a LocalEntityIdX with the type name "GatewayAccess",
 * lower-casing the internal id when it is built from a string. A private transformer turns
 * object-id strings into these ids and back. Its shared instance feeds three transforms, for
 * single-string, Set and ChangeTrackingSet attributes.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayAccessId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class GatewayAccessIdX extends LocalEntityIdX implements GatewayAccessId {
    private static final long serialVersionUID = 1L;

    @Override
    protected String getEntityType() {
        return "GatewayAccess";
    }

    public GatewayAccessIdX() {
    }

    /**
     * Lower-cases with the default locale, so "ABC-1" and "abc-1" produce the same stored id. A
     * null string throws NullPointerException here, which is why the transformer checks for null
     * first.
     */
    public GatewayAccessIdX(String internalId) {
        super(internalId.toLowerCase());
    }

    public GatewayAccessIdX(GatewayAccessId id) {
        super(id);
    }

    private static class GatewayAccessIdTransformer implements
            EntityIdTransformer<GatewayAccessId> {
        @Override
        public GatewayAccessIdX fromObjectIdToEntityId(String objectId) {
            // Null stays null; any other string goes through the lower-casing constructor, so the
            // entity id can differ in case from the stored object id.
            return (objectId == null) ? null : new GatewayAccessIdX(objectId);
        }

        @Override
        public String fromEntityIdtoObjectId(GatewayAccessId entityId) {
            if (entityId == null) {
                return null;
            }
            GatewayAccessIdX idX;
            // Foreign implementations are copied through the GatewayAccessId constructor, which,
            // unlike the string constructor, does not call toLowerCase here.
            if (entityId instanceof GatewayAccessIdX) {
                idX = (GatewayAccessIdX) entityId;
            } else {
                idX = new GatewayAccessIdX(entityId);
            }
            // Already lower case when the id came from the string constructor.
            return idX.getInternalId();
        }
    }

    /**
     * Shared instance passed to each of the three transform classes below.
     */
    public static EntityIdTransformer<GatewayAccessId> TRANSFORMER = new GatewayAccessIdTransformer();

    /**
     * Maps an attribute holding one object-id string.
     */
    public static class GatewayAccessIdTransform extends
            ObjectIdToEntityIdTransform<GatewayAccessId> {
        public GatewayAccessIdTransform(AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, GatewayAccessIdX.TRANSFORMER);
        }
    }

    /**
     * Maps an attribute holding a Set of object-id strings.
     */
    public static class GatewayAccessIdSetTransform extends
            ObjectIdSetToEntityIdSetTransform<GatewayAccessId> {
        public GatewayAccessIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, GatewayAccessIdX.TRANSFORMER);
        }
    }

    /**
     * Maps an attribute holding a ChangeTrackingSet of object-id strings.
     */
    public static class GatewayAccessIdCTSetTransform extends
            ObjectIdCTSetToEntityIdCTSetTransform<GatewayAccessId> {
        public GatewayAccessIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, GatewayAccessIdX.TRANSFORMER);
        }
    }
}
