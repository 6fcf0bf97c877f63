/*
 * Identifies a farm by its lower-cased name and converts between farm ids and the name string held
 * in one attribute.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;

/**
 * Farm constants and Id construction and parsing.
 */
public class FarmIdX extends LocalEntityIdX implements FarmId {

	private static final long serialVersionUID = 1L;
	public static final String FARM = "Farm";

	@Override
	protected String getEntityType() {
		return FARM;
	}

	public FarmIdX() {
	}

	public FarmIdX(String internalId) {
		// Lower-cases the name, so "Farm1" is stored as "farm1".
		super(internalId.toLowerCase());
	}

	public FarmIdX(FarmId id) {
		super(id);
	}

	public static class FarmIdTransform extends AbstractSingleAttrTransform<FarmId, String> {

		public FarmIdTransform(AttrDefn<String> objectIdAttr) {
			super(objectIdAttr);
		}

		@Override
		protected FarmId get(String objectId) {
			return objectId == null ? null : new FarmIdX(objectId);
		}

		/**
		 * The previously stored value is ignored, and a null id clears the attribute. The new
		 * value is the internal id, read from a parsed copy when the id is another FarmId
		 * implementation.
		 */
		@Override
		protected String update(FarmId entityId, String storedValue) {
			if (entityId == null) {
				return null;
			} else {
				FarmIdX idX;
				if (entityId instanceof FarmIdX) {
					idX = (FarmIdX) entityId;
				} else {
					idX = new FarmIdX(entityId);
				}
				return idX.getInternalId();
			}
		}
	}
}
