package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.Map;

import javax.naming.directory.Attributes;

/**
 * A limited version of AdamUserManager that does only the necessary
 * operations. It is not able to create or update users.
 *
 */
public class AdamUserManagerLimited extends AdamUserManager {

	private static final Logger log = Logger.getLogger(AdamUserManagerLimited.class);

	private static AdamUserManagerLimited instance = new AdamUserManagerLimited();

	private AdamUserManagerLimited() {
	}

	public static AdamUserManagerLimited getInstance() {
		return instance;
	}

	/**
	 * De-serialize user detail from ADAM, only few attributes are filled.
	 *
	 */
	@Override
	protected SecurityPrincipal deserialize(Attributes attributes) throws ADAMServerException {
		// Only the id, the display name and the initialized flag are filled. Every other field is
		// an empty string, and the group flag is always false.
		String id = getAttribute(attributes, "CN");

		Map<String, String> fields = getNamePairAttr(attributes, ATTR_DISPLAYNAME);

		String displayName = getNameValue(fields, PREFIX_DISPLAYNAME, id);

		// Same rule as the parent: the principal is initialized once any pair is present.
		boolean initializedFlag = !fields.isEmpty();

		return (new SecurityPrincipal("", "", id, "", "", "", "", displayName, "", false, initializedFlag));
	}

	/**
	 * Creating a limited user entry is not supported.
	 */
	@Override
	public void create(VDIContext ctx, SecurityPrincipal entity) throws ADAMServerException {
		// Always throws with code 2103. updateFSPs and getUpdatedSecurityPrincipal are not
		// overridden and can still refresh FSPs.
		String message = "AdamUserManagerLimited.create not supported";
		log.debug(message);
		throw new ADAMServerException(ADAMServerException.ERROR_ADAM_CREATE_OBJECT, message);
	}

	/**
	 * Batch creating limited user entries is not supported.
	 */
	@Override
	public void create(VDIContext ctx, List<SecurityPrincipal> entities) throws ADAMServerException {
		// The batch form refuses with the same code as the single create.
		String message = "AdamUserManagerLimited.create not supported";
		log.debug(message);
		throw new ADAMServerException(ADAMServerException.ERROR_ADAM_CREATE_OBJECT, message);
	}

	/**
	 * Updating a limited user entry is not supported.
	 */
	@Override
	public void update(VDIContext ctx, SecurityPrincipal entity) throws ADAMServerException {
		// Always throws with code 2107, so principals cannot be changed through this manager.
		String message = "AdamUserManagerLimited.update not supported";
		log.debug(message);
		throw new ADAMServerException(ADAMServerException.ERROR_ADAM_REPLACE_ATTRIBUTE, message);
	}

	/**
	 * Batch updating limited user entries is not supported.
	 */
	@Override
	public void update(VDIContext ctx, List<SecurityPrincipal> entities) throws ADAMServerException {
		// The batch form refuses with the same code as the single update.
		String message = "AdamUserManagerLimited.update not supported";
		log.debug(message);
		throw new ADAMServerException(ADAMServerException.ERROR_ADAM_REPLACE_ATTRIBUTE, message);
	}
}
