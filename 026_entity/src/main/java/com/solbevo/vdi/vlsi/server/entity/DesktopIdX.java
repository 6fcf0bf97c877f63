/*
 * Identifies a desktop pool by its lower-cased name and maps between these ids and plain name
 * strings stored in attributes. A private transformer converts in both directions and returns null
 * for null. The three nested transform classes pass that one shared TRANSFORMER to bases for a
 * single attribute, a Set attribute and a ChangeTrackingSet attribute.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

/**
 * Desktop constants and Id construction and parsing.
 */
public class DesktopIdX extends LocalEntityIdX implements DesktopId {

	public static final String DESKTOP = "Desktop";
	private static final long serialVersionUID = 1L;

	@Override
	protected String getEntityType() {
		return DESKTOP;
	}

	public DesktopIdX(String poolCn) {
		// Lower-cases the name, so "Pool1" and "pool1" yield the same internal id and the same id
		// string. A null name throws NullPointerException.
		super(poolCn.toLowerCase());
	}

	public DesktopIdX(DesktopId id) {
		super(id);
	}

	private static class DesktopIdTransformer implements EntityIdTransformer<DesktopId> {
		@Override
		public DesktopIdX fromObjectIdToEntityId(String objectId) {
			return objectId == null ? null : new DesktopIdX(objectId);
		}

		@Override
		public String fromEntityIdtoObjectId(DesktopId entityId) {
			if (entityId == null) {
				return null;
			} else {
				DesktopIdX idX;
				// Any other DesktopId implementation is rebuilt as a DesktopIdX from its id
				// string. That way its internal id, the stored pool name, can be returned.
				if (entityId instanceof DesktopIdX) {
					idX = (DesktopIdX) entityId;
				} else {
					idX = new DesktopIdX(entityId);
				}
				return idX.getInternalId();
			}
		}
	}

	/**
	 * A single stateless instance shared by all three transform classes below.
	 */
	public static EntityIdTransformer<DesktopId> TRANSFORMER = new DesktopIdTransformer();

	public static class DesktopIdTransform extends ObjectIdToEntityIdTransform<DesktopId> {
		public DesktopIdTransform(AttrDefn<String> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}

	public static class DesktopIdSetTransform extends ObjectIdSetToEntityIdSetTransform<DesktopId> {

		public DesktopIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}

	public static class DesktopIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<DesktopId> {

		public DesktopIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}
}
