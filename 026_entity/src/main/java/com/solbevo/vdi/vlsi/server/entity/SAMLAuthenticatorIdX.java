/*
 * Wraps a SAML authenticator's object id string as a typed entity id and converts between the two
 * for data-layer attributes. The conversion lives once in TRANSFORMER. The three nested transform
 * classes pass it to generic superclasses for a single string attribute, a Set of strings and a
 * ChangeTrackingSet of strings, so each shape converts ids in exactly the same way.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class SAMLAuthenticatorIdX extends LocalEntityIdX implements SAMLAuthenticatorId {
	private static final long serialVersionUID = 1L;

	@Override
	protected String getEntityType() {
		return "SAMLAuthenticator";
	}
	
	public SAMLAuthenticatorIdX() {}
	
	public SAMLAuthenticatorIdX(String internalId) {
		super(internalId);
	}

	public SAMLAuthenticatorIdX(SAMLAuthenticatorId id) {
		super(id);
	}
	
	private static class SAMLAuthenticatorIdTransformer implements EntityIdTransformer<SAMLAuthenticatorId> {

		/**
		 * Returns null for a null object id; otherwise the string is used as the new id's internal
		 * id.
		 */
		@Override
		public SAMLAuthenticatorIdX fromObjectIdToEntityId(String objectId) {
			return (objectId == null) ? null : new SAMLAuthenticatorIdX(objectId);
		}

		/**
		 * Returns null for null. Another SAMLAuthenticatorId implementation is first copied into a
		 * SAMLAuthenticatorIdX via the copy constructor, because getInternalId is read from the
		 * concrete class.
		 */
		@Override
		public String fromEntityIdtoObjectId(SAMLAuthenticatorId entityId) {
			if (entityId == null) {
				return null;
			}
			SAMLAuthenticatorIdX idX;
			if (entityId instanceof SAMLAuthenticatorIdX) {
				idX = (SAMLAuthenticatorIdX) entityId;
			} else {
				idX = new SAMLAuthenticatorIdX(entityId);
			}
			return idX.getInternalId();
		}
		
	}
	
	/**
	 * Supplied to every nested transform below when it is constructed, so they all share this one
	 * conversion.
	 */
	public static EntityIdTransformer<SAMLAuthenticatorId> TRANSFORMER = new SAMLAuthenticatorIdTransformer();

	public static class SAMLAuthenticatorIdTransform extends ObjectIdToEntityIdTransform<SAMLAuthenticatorId> {

		public SAMLAuthenticatorIdTransform(AttrDefn<String> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}

	public static class SAMLAuthenticatorIdSetTransform extends ObjectIdSetToEntityIdSetTransform<SAMLAuthenticatorId> {

		public SAMLAuthenticatorIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
	}
	
	public static class SAMLAuthenticatorIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<SAMLAuthenticatorId> {

		public SAMLAuthenticatorIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
			super(objectIdAttrDefn, TRANSFORMER);
		}
		
	}
}
