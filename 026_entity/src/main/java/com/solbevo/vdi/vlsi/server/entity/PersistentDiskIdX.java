/*
 * Wraps a persistent disk's object id string as a typed entity id and converts between the two for
 * data-layer attributes. One shared TRANSFORMER does the conversion in both directions. Three
 * nested transform classes plug that transformer into a single string attribute, a Set attribute
 * and a ChangeTrackingSet attribute, so every attribute shape maps disk ids the same way.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class PersistentDiskIdX extends LocalEntityIdX implements PersistentDiskId {

	private static final long serialVersionUID = 1L;
	
	@Override
	protected String getEntityType() {
		return "PersistentDisk";
	}
	
	public PersistentDiskIdX() {}
	
	public PersistentDiskIdX(String objectId) {
		super(objectId);
	}

	public PersistentDiskIdX(PersistentDiskId id) {
		super(id);
	}
	
	private static class PersistentDiskIdTransformer implements EntityIdTransformer<PersistentDiskId> {

		/**
		 * A null object id maps to null rather than to an id object, so an empty attribute reads
		 * back as no id.
		 */
		@Override
		public PersistentDiskIdX fromObjectIdToEntityId(String objectId) {
			return (objectId == null) ? null : new PersistentDiskIdX(objectId);
		}

		/**
		 * Null maps to null. An id from another PersistentDiskId implementation is first copied
		 * into a PersistentDiskIdX through the copy constructor so that its internal id can be
		 * read.
		 */
		@Override
		public String fromEntityIdtoObjectId(PersistentDiskId entityId) {
			if (entityId == null) {
				return null;
			}
			PersistentDiskIdX idX;
			if (entityId instanceof PersistentDiskIdX) {
				idX = (PersistentDiskIdX) entityId;
			} else {
				idX = new PersistentDiskIdX(entityId);
			}
			return idX.getInternalId();
		}
		
	}
	
	/**
	 * Passed to each nested transform's superclass when that transform is constructed, so all
	 * three shapes share this single conversion.
	 */
	public static EntityIdTransformer<PersistentDiskId> TRANSFORMER = new PersistentDiskIdTransformer();
	
	public static class PersistentDiskIdTransform extends ObjectIdToEntityIdTransform<PersistentDiskId> {
		public PersistentDiskIdTransform(AttrDefn<String> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}

	public static class PersistentDiskIdSetTransform extends ObjectIdSetToEntityIdSetTransform<PersistentDiskId> {
		public PersistentDiskIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}
	
	public static class PersistentDiskIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<PersistentDiskId> {
		public PersistentDiskIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}
}
