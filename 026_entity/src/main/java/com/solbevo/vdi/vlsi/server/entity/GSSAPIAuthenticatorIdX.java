/*
 * Wraps a GSSAPI authenticator identifier as a LocalEntityIdX tagged with the type name
 * "GSSAPIAuthenticator". A private transformer converts raw object-id strings into these ids and
 * back. One shared instance of it backs three transforms, for attributes holding a single string,
 * a plain Set of strings or a ChangeTrackingSet of strings.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class GSSAPIAuthenticatorIdX extends LocalEntityIdX implements GSSAPIAuthenticatorId {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed type name given to the base class; each id class shown here returns its own literal.
     */
    @Override
    protected String getEntityType() {
        return "GSSAPIAuthenticator";
    }

    public GSSAPIAuthenticatorIdX() {
    }

    public GSSAPIAuthenticatorIdX(String internalId) {
        super(internalId);
    }

    /**
     * Accepts any GSSAPIAuthenticatorId implementation; the transformer uses it to turn foreign
     * ids into this class.
     */
    public GSSAPIAuthenticatorIdX(GSSAPIAuthenticatorId id) {
        super(id);
    }

    private static class GSSAPIAuthenticatorIdTransformer implements
            EntityIdTransformer<GSSAPIAuthenticatorId> {
        @Override
        public GSSAPIAuthenticatorIdX fromObjectIdToEntityId(String objectId) {
            return (objectId == null) ? null
                    : new GSSAPIAuthenticatorIdX(objectId);
        }

        @Override
        public String fromEntityIdtoObjectId(GSSAPIAuthenticatorId entityId) {
            if (entityId == null) {
                return null;
            }
            GSSAPIAuthenticatorIdX idX;
            // Ids of this class are used as they are; any other implementation is first copied
            // into one so getInternalId can be called.
            if (entityId instanceof GSSAPIAuthenticatorIdX) {
                idX = (GSSAPIAuthenticatorIdX) entityId;
            } else {
                idX = new GSSAPIAuthenticatorIdX(entityId);
            }
            // An id built from "abc" gives back "abc", so the two directions round-trip.
            return idX.getInternalId();
        }
    }

    /**
     * Stateless instance handed to the three transform constructors below; each transform keeps
     * the value it was given when it was built.
     */
    public static EntityIdTransformer<GSSAPIAuthenticatorId> TRANSFORMER = new GSSAPIAuthenticatorIdTransformer();

    /**
     * Binds an attribute definition holding one object-id string to this id type.
     */
    public static class GSSAPIAuthenticatorIdTransform extends
            ObjectIdToEntityIdTransform<GSSAPIAuthenticatorId> {
        public GSSAPIAuthenticatorIdTransform(AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, GSSAPIAuthenticatorIdX.TRANSFORMER);
        }
    }

    /**
     * Same binding for an attribute holding a plain Set of object-id strings.
     */
    public static class GSSAPIAuthenticatorIdSetTransform extends
            ObjectIdSetToEntityIdSetTransform<GSSAPIAuthenticatorId> {
        public GSSAPIAuthenticatorIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, GSSAPIAuthenticatorIdX.TRANSFORMER);
        }
    }

    /**
     * Same binding for an attribute holding a ChangeTrackingSet of object-id strings.
     */
    public static class GSSAPIAuthenticatorIdCTSetTransform extends
            ObjectIdCTSetToEntityIdCTSetTransform<GSSAPIAuthenticatorId> {
        public GSSAPIAuthenticatorIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, GSSAPIAuthenticatorIdX.TRANSFORMER);
        }
    }
}
