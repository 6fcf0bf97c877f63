/*
 * Wraps a RADIUS authenticator's object id string as a typed entity id and converts between the
 * two for data-layer attributes. The conversion is held once in TRANSFORMER. The three nested
 * transform classes hand that same transformer to their generic superclasses for a single string
 * attribute, a Set of strings and a ChangeTrackingSet of strings, so each attribute shape maps ids
 * identically.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class RADIUSAuthenticatorIdX extends LocalEntityIdX implements RADIUSAuthenticatorId {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getEntityType() {
		return "RADIUSAuthenticator";
	}
	
	public RADIUSAuthenticatorIdX() {}
	
	public RADIUSAuthenticatorIdX(String internalId) {
		super(internalId);
	}

	public RADIUSAuthenticatorIdX(RADIUSAuthenticatorId id) {
		super(id);
	}
	
	private static class RADIUSAuthenticatorIdTransformer implements EntityIdTransformer<RADIUSAuthenticatorId> {

		/**
		 * Returns null for a null object id; otherwise the string becomes this id's internal id.
		 */
		@Override
		public RADIUSAuthenticatorIdX fromObjectIdToEntityId(String objectId) {
			return (objectId == null) ? null : new RADIUSAuthenticatorIdX(objectId);
		}

		/**
		 * Null maps to null. Any other RADIUSAuthenticatorId implementation is copied into a
		 * RADIUSAuthenticatorIdX first, because only the concrete class exposes getInternalId
		 * here.
		 */
		@Override
		public String fromEntityIdtoObjectId(RADIUSAuthenticatorId entityId) {
			if (entityId == null) {
				return null;
			}
			RADIUSAuthenticatorIdX idX;
			if (entityId instanceof RADIUSAuthenticatorIdX) {
				idX = (RADIUSAuthenticatorIdX) entityId;
			} else {
				idX = new RADIUSAuthenticatorIdX(entityId);
			}
			return idX.getInternalId();
		}
		
	}
	
	/**
	 * Read by each nested transform's constructor, so every transform built from this class uses
	 * this one instance.
	 */
	public static EntityIdTransformer<RADIUSAuthenticatorId> TRANSFORMER = new RADIUSAuthenticatorIdTransformer();

	public static class RADIUSAuthenticatorIdTransform extends ObjectIdToEntityIdTransform<RADIUSAuthenticatorId> {

		public RADIUSAuthenticatorIdTransform(AttrDefn<String> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}

	public static class RADIUSAuthenticatorIdSetTransform extends ObjectIdSetToEntityIdSetTransform<RADIUSAuthenticatorId> {

		public RADIUSAuthenticatorIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}
	
	public static class RADIUSAuthenticatorIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<RADIUSAuthenticatorId> {

		public RADIUSAuthenticatorIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
		
	}
}
