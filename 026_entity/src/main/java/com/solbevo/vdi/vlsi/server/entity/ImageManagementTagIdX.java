/*
 * Identifies an image management tag as a LocalEntityIdX of type "ImageManagementTag", with the
 * constructor's string as the internal id. A private transformer maps object-id strings to these
 * ids and back. One private TRANSFORMER instance is shared by three transforms covering
 * single-string, Set and ChangeTrackingSet attributes.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class ImageManagementTagIdX extends LocalEntityIdX implements ImageManagementTagId {
    private static final long serialVersionUID = 1L;

    /**
     * Literal type name handed to the base class with the internal id.
     */
    @Override
    protected String getEntityType() {
        return "ImageManagementTag";
    }

    /**
     * Copies any ImageManagementTagId; the transformer uses it when given an id of another class.
     */
    public ImageManagementTagIdX(ImageManagementTagId id) {
        super(id);
    }

    /**
     * Keeps the given string unchanged as the internal id.
     */
    public ImageManagementTagIdX(String guid) {
        super(guid);
    }

    public ImageManagementTagIdX() {
    }

    private static class ImageManagementTagIdTransformer implements
            EntityIdTransformer<ImageManagementTagId> {
        @Override
        public ImageManagementTagIdX fromObjectIdToEntityId(String objectId) {
            // Null gives null, not an id, so missing attribute values remain missing.
            return (objectId == null) ? null : new ImageManagementTagIdX(objectId);
        }

        @Override
        public String fromEntityIdtoObjectId(ImageManagementTagId entityId) {
            if (entityId == null) {
                return null;
            }
            ImageManagementTagIdX idX;
            // Instances of this class are used directly; other implementations are copied first so
            // getInternalId can be read.
            if (entityId instanceof ImageManagementTagIdX) {
                idX = (ImageManagementTagIdX)entityId;
            } else {
                idX = new ImageManagementTagIdX(entityId);
            }
            // Inverse of the method above: an id built from "t" yields "t".
            return idX.getInternalId();
        }
    }

    /**
     * Private shared instance; only the nested transform classes below use it.
     */
    private static EntityIdTransformer<ImageManagementTagId> TRANSFORMER = new ImageManagementTagIdTransformer();

    /**
     * Maps an attribute holding one object-id string.
     */
    public static class ImageManagementTagIdTransform extends
            ObjectIdToEntityIdTransform<ImageManagementTagId> {
        public ImageManagementTagIdTransform(AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, ImageManagementTagIdX.TRANSFORMER);
        }
    }

    /**
     * Maps an attribute holding a Set of object-id strings.
     */
    public static class ImageManagementTagIdSetTransform extends
            ObjectIdSetToEntityIdSetTransform<ImageManagementTagId> {
        public ImageManagementTagIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, ImageManagementTagIdX.TRANSFORMER);
        }
    }

    /**
     * Maps an attribute holding a ChangeTrackingSet of object-id strings.
     */
    public static class ImageManagementTagIdCTSetTransform extends
            ObjectIdCTSetToEntityIdCTSetTransform<ImageManagementTagId> {
        public ImageManagementTagIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, ImageManagementTagIdX.TRANSFORMER);
        }
    }
}
