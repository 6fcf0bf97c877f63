/*
 * Identifies an image management asset as a LocalEntityIdX of type "ImageManagementAsset", whose
 * internal id is the string given to the constructor. A private transformer converts object-id
 * strings to these ids and back. The single private TRANSFORMER instance is wired into three
 * transforms that map an attribute of one string, a Set of strings or a ChangeTrackingSet of
 * strings.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class ImageManagementAssetIdX extends LocalEntityIdX implements ImageManagementAssetId {
    private static final long serialVersionUID = 1L;

    /**
     * Literal type name given to the base class alongside the internal id.
     */
    @Override
    protected String getEntityType() {
        return "ImageManagementAsset";
    }

    /**
     * Copies any ImageManagementAssetId implementation; the transformer relies on it for ids of
     * other classes.
     */
    public ImageManagementAssetIdX(ImageManagementAssetId id) {
        super(id);
    }

    /**
     * The string is stored unchanged as the internal id.
     */
    public ImageManagementAssetIdX(String guid) {
        super(guid);
    }

    public ImageManagementAssetIdX() {
    }

    private static class ImageManagementAssetIdTransformer implements
            EntityIdTransformer<ImageManagementAssetId> {
        @Override
        public ImageManagementAssetIdX fromObjectIdToEntityId(String objectId) {
            // Null input yields null, so unset attributes produce no id.
            return (objectId == null) ? null : new ImageManagementAssetIdX(objectId);
        }

        @Override
        public String fromEntityIdtoObjectId(ImageManagementAssetId entityId) {
            if (entityId == null) {
                return null;
            }
            ImageManagementAssetIdX idX;
            // An instance of this class is used directly; other implementations are copied first
            // so getInternalId is available.
            if (entityId instanceof ImageManagementAssetIdX) {
                idX = (ImageManagementAssetIdX) entityId;
            } else {
                idX = new ImageManagementAssetIdX(entityId);
            }
            // Round-trips with the method above: "x" becomes an id whose object id is "x" again.
            return idX.getInternalId();
        }
    }

    /**
     * Private and shared; only the nested transform classes below use it.
     */
    private static EntityIdTransformer<ImageManagementAssetId> TRANSFORMER = new ImageManagementAssetIdTransformer();

    /**
     * Maps an attribute holding a single object-id string.
     */
    public static class ImageManagementAssetIdTransform extends
            ObjectIdToEntityIdTransform<ImageManagementAssetId> {
        public ImageManagementAssetIdTransform(AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, ImageManagementAssetIdX.TRANSFORMER);
        }
    }

    /**
     * Maps an attribute holding a Set of object-id strings, element by element with the same
     * transformer.
     */
    public static class ImageManagementAssetIdSetTransform extends
            ObjectIdSetToEntityIdSetTransform<ImageManagementAssetId> {
        public ImageManagementAssetIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, ImageManagementAssetIdX.TRANSFORMER);
        }
    }

    /**
     * Maps an attribute holding a ChangeTrackingSet of object-id strings.
     */
    public static class ImageManagementAssetIdCTSetTransform extends
            ObjectIdCTSetToEntityIdCTSetTransform<ImageManagementAssetId> {
        public ImageManagementAssetIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, ImageManagementAssetIdX.TRANSFORMER);
        }
    }
}
