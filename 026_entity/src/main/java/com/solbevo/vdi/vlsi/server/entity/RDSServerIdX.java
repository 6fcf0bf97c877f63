/*
 * Types an RDS server's object id string as an entity id and maps one string attribute to and from
 * it through a nested transform.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RDSServerId;

public class RDSServerIdX extends LocalEntityIdX implements RDSServerId {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getEntityType() {
		return "RDSServer";
	}
	
	public RDSServerIdX() {}
	
	public RDSServerIdX(String internalId) {
		super(internalId);
	}

	public RDSServerIdX(RDSServerId id) {
		super(id);
	}
	
	public static class RDSServerIdTransform extends AbstractSingleAttrTransform<RDSServerId, String> {

		public RDSServerIdTransform(AttrDefn<String> objectIdAttr) {
			super(objectIdAttr);
		}

		/**
		 * A null stored value reads as a null id.
		 */
		@Override
		protected RDSServerId get(String objectId) {
			return (objectId == null) ? null : new RDSServerIdX(objectId);
		}

		/**
		 * storedValue is not consulted, so the result depends only on the new id. It is null for
		 * null; otherwise it is the id's internal id, after copying a foreign implementation into
		 * an RDSServerIdX.
		 */
		@Override
		protected String update(RDSServerId entityId, String storedValue) {
			if (entityId == null) {
				return null;
			}
			RDSServerIdX idX;
			if (entityId instanceof RDSServerIdX) {
				idX = (RDSServerIdX) entityId;
			} else {
				idX = new RDSServerIdX(entityId);
			}
			return idX.getInternalId();
		}
	}
}
