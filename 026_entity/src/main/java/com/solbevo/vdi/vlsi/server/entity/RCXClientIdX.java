/*
 * Wraps an RCX client's object id string as a typed entity id and converts between the two for
 * data-layer attributes. TRANSFORMER holds the two-way conversion. The nested transforms pass it
 * to generic superclasses for a single string attribute, a Set of strings and a ChangeTrackingSet
 * of strings, keeping the mapping identical across attribute shapes.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RCXClientId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class RCXClientIdX extends LocalEntityIdX implements RCXClientId {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getEntityType() {
		return "RCXClient";
	}
	
	public RCXClientIdX() {}
	
	public RCXClientIdX(String objectId) {
		super(objectId);
	}

	public RCXClientIdX(RCXClientId id) {
		super(id);
	}
	
	private static class RCXClientIdTransformer implements EntityIdTransformer<RCXClientId> {

		/**
		 * A null object id yields a null entity id; any other string becomes the internal id.
		 */
		@Override
		public RCXClientId fromObjectIdToEntityId(String objectId) {
			return (objectId == null) ? null : new RCXClientIdX(objectId);
		}

		/**
		 * Null yields null. A foreign RCXClientId implementation is wrapped through the copy
		 * constructor so its internal id can be returned.
		 */
		@Override
		public String fromEntityIdtoObjectId(RCXClientId entityId) {
			if(entityId == null) {
				return null;
			}
			RCXClientIdX idX;
			if (entityId instanceof RCXClientIdX) {
				idX = (RCXClientIdX) entityId;
			} else {
				idX = new RCXClientIdX(entityId);
			}
			return idX.getInternalId();
		}
		
	}
	
	/**
	 * Shared by all three nested transforms, which receive it in their constructors.
	 */
	public static EntityIdTransformer<RCXClientId> TRANSFORMER = new RCXClientIdTransformer();

	public static class RCXClientIdTransform extends ObjectIdToEntityIdTransform<RCXClientId> {

		public RCXClientIdTransform(AttrDefn<String> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}

	public static class RCXClientIdSetTransform extends ObjectIdSetToEntityIdSetTransform<RCXClientId> {

		public RCXClientIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}

	}
	
	public static class RCXClientIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<RCXClientId> {

		public RCXClientIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
		
	}
}
