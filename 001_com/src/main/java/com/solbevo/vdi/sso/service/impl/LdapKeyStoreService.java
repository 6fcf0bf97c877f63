/*
 * Keeps public keys as a multi-valued attribute on the entry cn=serviceId under configOu, and
 * searches configOu for every entry of an object class. Each operation takes a context from the
 * shared LdapContextManager and closes it in a finally block. Keys are written with
 * JMSMessageSecurity.keyToString and read back with MessageSecurityBase.stringToPublicKey using
 * keyAlgorithm, which is RSA unless the protected constructor sets another. Every NamingException
 * is rethrown as LdapKeyStoreException.
 */
package com.solbevo.vdi.sso.service.impl;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityBase;
import com.solbevo.vdi.messagesecurity.MessageSecurityBase.KeyPairAlgorithm;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.sso.service.KeyStoreService;

import java.security.Key;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapKeyStoreService implements KeyStoreService {

	private static final Logger logger = Logger.getLogger(LdapKeyStoreService.class);

	/**
	 * Default algorithm to retrieve publicKey from string.
	 */
	private static final KeyPairAlgorithm DEFAULT_KEY_ALGORITHM = KeyPairAlgorithm.RSA;

	private final String dn;
	private final String configOu;
	private final String objectClass;
	private final String publicKeyAttr;
	private final KeyPairAlgorithm keyAlgorithm;

	protected LdapKeyStoreService(String serviceId, String configOu, String objectClass, String publicKeyAttr,
			KeyPairAlgorithm keyAlgorithm) {
		this.configOu = configOu;
		this.objectClass = objectClass;
		this.publicKeyAttr = publicKeyAttr;
		this.keyAlgorithm = keyAlgorithm;
		// Both constructors build the same entry name; for example, serviceId t1 with configOu
		// ou=x gives cn=t1,ou=x.
		this.dn = "cn=" + serviceId + "," + configOu;
	}

	public LdapKeyStoreService(String serviceId, String configOu, String objectClass, String publicKeyAttr) {
		this.configOu = configOu;
		this.objectClass = objectClass;
		this.publicKeyAttr = publicKeyAttr;
		this.keyAlgorithm = DEFAULT_KEY_ALGORITHM;
		this.dn = "cn=" + serviceId + "," + configOu;
	}

	@Override
	public boolean storePublicKeys(List<PublicKey> publicKeys) throws LdapKeyStoreException {
		Attribute publicKeyAttr = new BasicAttribute(this.publicKeyAttr);
		for (PublicKey publicKey : publicKeys) {
			publicKeyAttr.add(JMSMessageSecurity.keyToString(publicKey));
		}
		// REPLACE_ATTRIBUTE swaps out every stored value for the given list. Under JNDI, an empty
		// list gives an attribute with no values, which removes the attribute. The method returns
		// true on success; failure comes only as an exception.
		ModificationItem mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, publicKeyAttr);
		DirContext ctx = null;
		try {
			ctx = openContext();
			ctx.modifyAttributes(dn, new ModificationItem[] { mi });
		} catch (NamingException e) {
			throw new LdapKeyStoreException("Failed to update public key in LDAP." + e.getMessage());
		} finally {
			closeContext(ctx);
		}
		return true;
	}

	@Override
	public List<Key> getPublicKeys() throws LdapKeyStoreException {
		List<Key> publicKeys = new ArrayList<>();
		DirContext ctx = null;
		Attributes attrs;
		try {
			ctx = openContext();
			attrs = ctx.getAttributes(dn, new String[] { publicKeyAttr });
		} catch (NamingException e) {
			throw new LdapKeyStoreException("Could not get public keys from LDAP. " + e.getMessage());
		} finally {
			closeContext(ctx);
		}

		// The context is already closed here; parsing works on the attributes read above. An entry
		// without the attribute yields an empty list.
		if (attrs == null || attrs.size() == 0) {
			return publicKeys;
		}

		List<String> keyStrings = Util.processMultiStringAttr(attrs, null, publicKeyAttr, false);
		for (String keyString : keyStrings) {
			PublicKey publicKey;
			try {
				// One value that cannot be parsed fails the whole read, so no partial list is
				// returned.
				publicKey = MessageSecurityBase.stringToPublicKey(keyString, keyAlgorithm);
			} catch (MessageSecurityException e) {
				throw new LdapKeyStoreException("Could not parse public key.");
			}
			publicKeys.add(publicKey);
		}
		return publicKeys;
	}

	@Override
	public List<Attributes> getAllPublicKeys() throws LdapKeyStoreException {
		List<Attributes> res = new ArrayList<>();
		String[] attrs = { "cn", publicKeyAttr };
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(attrs);
		// Matches entries of objectClass and excludes those with pae-VDMSecurityServer=1 or
		// pae-VDMGateway=1. Each result carries only cn and the public key attribute.
		String filterString = String.format("(&(objectclass=%s)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))",
				objectClass);
		DirContext ctx = null;
		NamingEnumeration<SearchResult> answer;

		try {
			ctx = openContext();
			answer = ctx.search(configOu, filterString, sc);
			// Results are read fully inside the try so the enumeration is drained before the
			// context is closed.
			while (answer.hasMore()) {
				SearchResult sr = answer.next();
				res.add(sr.getAttributes());
			}
		} catch (NamingException e) {
			throw new LdapKeyStoreException("Could not get public keys from LDAP. " + e.getMessage());
		} finally {
			closeContext(ctx);
		}

		return res;
	}

	private DirContext openContext() throws NamingException {
		return LdapContextManager.getInstance().getLdapContext();
	}

	/**
	 * Close failures are logged rather than thrown, so they never replace the result or the
	 * exception from the operation.
	 */
	private void closeContext(DirContext ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException e) {
				logger.info("Error closing DirContext.");
			}
		}
	}

	/**
	 * Returns defaultValue when attrs is null, the attribute is missing or its first value is
	 * null. Otherwise it returns only the first value, as text.
	 */
	protected static String getString(Attributes attrs, String attrName, String defaultValue) throws NamingException {
		if (attrs == null) {
			return defaultValue;
		}
		Attribute attr = attrs.get(attrName);
		if (attr == null) {
			return defaultValue;
		}
		Object objValue = attr.get();
		return objValue == null ? defaultValue : objValue.toString();
	}
}
