/*
 * Wraps an RCX server's object id string as a typed entity id and converts between the two for
 * data-layer attributes. The single TRANSFORMER carries the conversion. Three nested transforms
 * supply it to generic superclasses for a single string attribute, a Set of strings and a
 * ChangeTrackingSet of strings, so all three shapes agree on how ids map.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RCXServerId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class RCXServerIdX extends LocalEntityIdX implements RCXServerId {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getEntityType() {
		return "RCXServer";
	}
	
	public RCXServerIdX() {}
	
	public RCXServerIdX(String objectId) {
		super(objectId);
	}

	public RCXServerIdX(RCXServerId id) {
		super(id);
	}
	
	private static class RCXServerIdTransformer implements EntityIdTransformer<RCXServerId> {

		/**
		 * Null in gives null out; any other string becomes the internal id of a new RCXServerIdX.
		 */
		@Override
		public RCXServerId fromObjectIdToEntityId(String objectId) {
			return (objectId == null) ? null : new RCXServerIdX(objectId);
		}

		/**
		 * Null in gives null out. An RCXServerId that is not an RCXServerIdX is copied through the
		 * copy constructor before its internal id is taken.
		 */
		@Override
		public String fromEntityIdtoObjectId(RCXServerId entityId) {
			if(entityId == null) {
				return null;
			}
			RCXServerIdX idX;
			if (entityId instanceof RCXServerIdX) {
				idX = (RCXServerIdX) entityId;
			} else {
				idX = new RCXServerIdX(entityId);
			}
			return idX.getInternalId();
		}
		
	}
	
	/**
	 * Handed to each nested transform's superclass on construction, so the three stay consistent.
	 */
	public static EntityIdTransformer<RCXServerId> TRANSFORMER = new RCXServerIdTransformer();

	public static class RCXServerIdTransform extends ObjectIdToEntityIdTransform<RCXServerId> {

		public RCXServerIdTransform(AttrDefn<String> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}

	public static class RCXServerIdSetTransform extends ObjectIdSetToEntityIdSetTransform<RCXServerId> {

		public RCXServerIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}

	}
	
	public static class RCXServerIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<RCXServerId> {

		public RCXServerIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
		
	}
}
