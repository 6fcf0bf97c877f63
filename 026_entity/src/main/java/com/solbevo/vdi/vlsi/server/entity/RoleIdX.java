/*
 * Wraps a role's internal id string as a typed entity id, with a nested transform that reads and
 * writes it through one string attribute. PermissionIdX places this internal id first in its type
 * hierarchy.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RoleId;

public class RoleIdX extends LocalEntityIdX implements RoleId {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getEntityType() {
		return "Role";
	}
	
	public RoleIdX(String internalId) {
		super(internalId);
	}

	public RoleIdX(RoleId id) {
		super(id);
	}
	
	public static class RoleIdTransform extends AbstractSingleAttrTransform<RoleId, String> {

		public RoleIdTransform(AttrDefn<String> objectIdAttr) {
			super(objectIdAttr);
		}

		/**
		 * A null attribute value gives a null role id.
		 */
		@Override
		protected RoleId get(String objectId) {
			return (objectId == null) ? null : new RoleIdX(objectId);
		}

		/**
		 * The stored value is not consulted. Null yields null, and an id that is not a RoleIdX is
		 * copied into one to reach its internal id.
		 */
		@Override
		protected String update(RoleId entityId, String storedValue) {
			if (entityId == null) {
				return null;
			}
			RoleIdX idX;
			if (entityId instanceof RoleIdX) {
				idX = (RoleIdX) entityId;
			} else {
				idX = new RoleIdX(entityId);
			}
			return idX.getInternalId();
		}
	}
}
