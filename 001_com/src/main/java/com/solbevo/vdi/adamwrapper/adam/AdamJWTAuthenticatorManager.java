/*
 * Stores JWT authenticator settings (URL, public keys, issuer, refresh interval, timeout and
 * pod-level switch) as pae-JWTAuthenticator directory entries under the context's JWT
 * authenticator DN, through one eagerly built instance. The inherited entity manager calls
 * deserialize and serialize to convert between entries and JwtAuthenticator objects. It locates
 * entries through getEntityId and getRootDir. The distinguished name is read back into each
 * object, but serialize never writes it.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.JwtAuthenticator;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.List;
import java.util.Set;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class AdamJWTAuthenticatorManager extends AdamEntityManager<JwtAuthenticator> {

	private static final String URL = "pae-URL";
	private static final String PUBLIC_KEYS = "pae-PublicKeys";
	private static final String JWT_ISSUER = "pae-JWTIssuer";
	private static final String JWT_REF_INTERVAL = "pae-IntervalInSec";
	private static final String JWT_TIMEOUT_IN_SEC = "pae-TimeoutInSec";
	private static final String POD_LEVEL_ENABLED = "pae-PodLevel";

	private static AdamJWTAuthenticatorManager instance = new AdamJWTAuthenticatorManager();

	private AdamJWTAuthenticatorManager() {
		super();
	}

	public static AdamJWTAuthenticatorManager getInstance() {
		return instance;
	}

	@Override
	protected List<String> getObjectClass() {
		return Utility.makeStringList("pae-JWTAuthenticator");
	}

	@Override
	protected String getRootDir(VDIContext ctx) {
		return ctx.getJwtAuthenticatorDN();
	}

	@Override
	protected String getEntityId(JwtAuthenticator jwtAuthenticator) {
		return jwtAuthenticator.getId();
	}

	@Override
	protected JwtAuthenticator deserialize(Attributes attrs) throws ADAMServerException {
		// The id comes from the object GUID rather than the CN, and getEntityId returns this same
		// value.
		String id = Utility.getObjectGUID(attrs);
		String url = getAttribute(attrs, URL);
		Set<String> publicKeys = getSetAttr(attrs, PUBLIC_KEYS);
		String jwtIssuer = getAttribute(attrs, JWT_ISSUER);
		// A missing refresh interval reads as 600 seconds and a missing timeout as 0, so an entry
		// stored without these values still yields usable numbers.
		Integer refreshIntervalInSec = getIntAttr(attrs, JWT_REF_INTERVAL, 600);
		Integer timeoutInSec = getIntAttr(attrs, JWT_TIMEOUT_IN_SEC, 0);
		boolean podLevelEnabled = getBoolAttr(attrs, POD_LEVEL_ENABLED);
		String dn = getAttribute(attrs, "DistinguishedName");
		return new JwtAuthenticator(id, url, publicKeys, jwtIssuer, refreshIntervalInSec, timeoutInSec, podLevelEnabled, dn);
	}

	@Override
	protected Attributes serialize(JwtAuthenticator jwAuthenticator) {
		// Each public key is stored as its own value of the key attribute, the integers as text and
		// the boolean as "1" or "0".
		Attributes attributes = new BasicAttributes(true);
		// URL and issuer are set with put on the case-insensitive set, which replaces any
		// attribute of the same name already in it.
		attributes.put(URL, jwAuthenticator.getUrl());
		addAttribute(attributes, PUBLIC_KEYS, jwAuthenticator.getPublicKeys());
		attributes.put(JWT_ISSUER, jwAuthenticator.getIssuer());
		addAttribute(attributes, JWT_REF_INTERVAL, jwAuthenticator.getRefreshIntervalInSec());
		addAttribute(attributes, JWT_TIMEOUT_IN_SEC, jwAuthenticator.getTimeoutInSec());
		addAttribute(attributes, POD_LEVEL_ENABLED, jwAuthenticator.isPodLevelEnabled());
		return attributes;
	}

}
