/*
 * Identifies an image management stream as a LocalEntityIdX of type "ImageManagementStream",
 * keeping the constructor's string as the internal id. A private transformer turns object-id
 * strings into these ids and back. Its public static TRANSFORMER instance is passed to three
 * transforms, for attributes holding one string, a Set of strings or a ChangeTrackingSet of
 * strings.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class ImageManagementStreamIdX extends LocalEntityIdX implements ImageManagementStreamId {
    private static final long serialVersionUID = 1L;

    /**
     * Literal type name paired with the internal id by the base class.
     */
    @Override
    protected String getEntityType() {
        return "ImageManagementStream";
    }

    /**
     * Copies any ImageManagementStreamId, which lets the transformer accept ids from other
     * implementations.
     */
    public ImageManagementStreamIdX(ImageManagementStreamId id) {
        super(id);
    }

    /**
     * Stores the given string unchanged as the internal id.
     */
    public ImageManagementStreamIdX(String guid) {
        super(guid);
    }

    public ImageManagementStreamIdX() {
    }

    private static class ImageManagementStreamIdTransformer implements
            EntityIdTransformer<ImageManagementStreamId> {
        @Override
        public ImageManagementStreamIdX fromObjectIdToEntityId(String objectId) {
            // Null maps to null instead of an id, so absent attribute values stay absent.
            return (objectId == null) ? null : new ImageManagementStreamIdX(objectId);
        }

        @Override
        public String fromEntityIdtoObjectId(ImageManagementStreamId entityId) {
            if (entityId == null) {
                return null;
            }
            ImageManagementStreamIdX idX;
            // Reuses an instance of this class as it is; anything else is first copied through the
            // constructor above.
            if (entityId instanceof ImageManagementStreamIdX) {
                idX = (ImageManagementStreamIdX)entityId;
            } else {
                idX = new ImageManagementStreamIdX(entityId);
            }
            // An id made from "s1" returns "s1", so both directions round-trip.
            return idX.getInternalId();
        }
    }

    /**
     * Public and shared; each transform below keeps the instance it received when built.
     */
    public static EntityIdTransformer<ImageManagementStreamId> TRANSFORMER = new ImageManagementStreamIdTransformer();

    /**
     * Maps an attribute of one object-id string to this id type.
     */
    public static class ImageManagementStreamIdTransform extends
            ObjectIdToEntityIdTransform<ImageManagementStreamId> {
        public ImageManagementStreamIdTransform(AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, ImageManagementStreamIdX.TRANSFORMER);
        }
    }

    /**
     * Maps an attribute holding a Set of object-id strings.
     */
    public static class ImageManagementStreamIdSetTransform extends
            ObjectIdSetToEntityIdSetTransform<ImageManagementStreamId> {
        public ImageManagementStreamIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, ImageManagementStreamIdX.TRANSFORMER);
        }
    }

    /**
     * Maps an attribute holding a ChangeTrackingSet of object-id strings.
     */
    public static class ImageManagementStreamIdCTSetTransform extends
            ObjectIdCTSetToEntityIdCTSetTransform<ImageManagementStreamId> {
        public ImageManagementStreamIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, ImageManagementStreamIdX.TRANSFORMER);
        }
    }
}
