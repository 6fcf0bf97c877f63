/*
 * Builds a record of one SAML identity provider from directory attributes, and renders it as text
 * or XML. createSamlAuthenticator reads metadata from one of two sources. When the inline metadata
 * attribute holds text, that XML is unmarshalled and stored in SamlUtil.staticMetadataCache, and
 * its entity ID becomes the metadata URL. Otherwise the URL, admin URL, artifact flag and timeout
 * come from their own attributes. The shared attributes are then read, defaults are applied and
 * the constructor is called. Only the encryption and Workspace One flags can change after that.
 */
package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;

/** Represents a SAML Authenticator or "Identity Provider" in the DB */
public class SamlAuthenticator {

	private static final Logger logger = Logger.getLogger(SamlAuthenticator.class);
	private final String cn;
	private final String description;
	private final String label;
	private final String metadataUrl;
	private final String adminUrl;
	private final String certificateThumbprint;
	private final String certificateThumbprintAlgorithm;
	/**
	 * Never negative when built through createSamlAuthenticator. The static-metadata path always
	 * stores 0, and the error text there treats 0 as no limit.
	 */
	private final int timeout;
	private final boolean artifactResolutionRequired;
	private final int certSsoTriggerMode;
	private final int certSsoPasswordMode;
	/**
	 * Holds the raw XML when metadata was supplied inline, else null or an empty string. When it
	 * is set, metadataUrl holds the entity ID rather than a fetch address.
	 */
	private final String staticMetadata;
	private final Map<String, String> ldapUrls;
	private final boolean forceSamlAuth;
	/**
	 * Not final, unlike the fields above: this field and workspaceOneAuthenticator have setters,
	 * so they may differ from the directory values read at creation.
	 */
	private boolean requiredEncryptedAssertions;
	private boolean workspaceOneAuthenticator;

	/**
	 * Package-private, so code outside this package gets instances through
	 * createSamlAuthenticator, which runs the attribute checks first.
	 */
	SamlAuthenticator(String cn, String description, String label, String metadataUrl, String adminUrl, String certificateThumbprint,
			String certificateThumbprintAlgorithm, int timeout, boolean artifactResolutionRequired, int certSsoTriggerMode,
			int certSsoPasswordMode, String staticMetadata, Map<String, String> ldapUrls, boolean requiredEncryptedAssertions,
			boolean workspaceOneAuthenticator, boolean forceSamlAuth) {
		super();
		this.cn = cn;
		this.description = description;
		this.label = label;
		this.metadataUrl = metadataUrl;
		this.adminUrl = adminUrl;
		this.certificateThumbprint = certificateThumbprint;
		this.certificateThumbprintAlgorithm = certificateThumbprintAlgorithm;
		this.timeout = timeout;
		this.artifactResolutionRequired = artifactResolutionRequired;
		this.certSsoTriggerMode = certSsoTriggerMode;
		this.certSsoPasswordMode = certSsoPasswordMode;
		this.staticMetadata = staticMetadata;
		this.ldapUrls = ldapUrls;
		this.requiredEncryptedAssertions = requiredEncryptedAssertions;
		this.workspaceOneAuthenticator = workspaceOneAuthenticator;
		this.forceSamlAuth = forceSamlAuth;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Leaves out the thumbprint, the cert SSO modes, the static metadata, the LDAP URL map and
		// the later boolean flags, so none of those appear in the output.
		StringBuilder ret = new StringBuilder();
		ret.append("[cn: ");
		ret.append(cn);
		ret.append(", description: ");
		ret.append(description);
		ret.append(", label: ");
		ret.append(label);
		ret.append(", metadataUrl: ");
		ret.append(metadataUrl);
		ret.append(", adminUrl: ");
		ret.append(adminUrl);
		ret.append(", certificateThumbprintAlgorithm: ");
		ret.append(certificateThumbprintAlgorithm);
		ret.append(", timeout: ");
		ret.append(timeout);
		ret.append(", artifactResolutionRequired: ");
		ret.append(artifactResolutionRequired);
		ret.append(']');
		return ret.toString();
	}

	/**
	 * Throws SamlException when a mandatory attribute is absent, when the timeout is not a valid
	 * non-negative integer, or when inline metadata hits an encoding error. NamingException comes
	 * from reading the attributes.
	 */
	public static SamlAuthenticator createSamlAuthenticator(Attributes attributes) throws NamingException, SamlException {
		String staticMetadata = getStringValue(attributes, "pae-SAMLMetadataXml", false);
		String metadataUrl;
		String adminUrl;
		boolean artifactResolutionRequired;
		int timeout;
		String cn = null;
		String label = null;
		String certificateThumbprint = null;
		String certificateThumbprintAlgorithm = null;
		List<String> ldapUrlList = null;
		boolean oneBoxMode = false;
		boolean forceSamlAuth = false;
		boolean e2EEncryption = true;

		if (logger.isTraceEnabled()) {
			logger.trace("static metadata attribute pae-SAMLMetadataXml isNull? " + (staticMetadata == null));
		}

		// An empty string counts as absent and takes the URL branch, but it is still passed on as
		// staticMetadata.
		if (staticMetadata != null && !staticMetadata.isEmpty()) {
			metadataUrl = null;
			adminUrl = null;
			artifactResolutionRequired = false;
			timeout = 0;

			try {
				// unmarshall and turn into a real in-memory metadata object
				XMLObject metadataXML = SamlUtil.unmarshallFromString(staticMetadata);
				EntityDescriptor entityDescriptor = SamlUtil.getEntityDescriptor(metadataXML);

				// cache the whole thing, keyed by its entity ID, which also serves as the metadata URL
				String entityId = entityDescriptor.getEntityID();
				// The entry is stored as a side effect, before the remaining attributes are
				// checked, so it stays even if a later mandatory check throws.
				SamlUtil.staticMetadataCache.put(entityId, metadataXML);
				metadataUrl = entityId;
			} catch (UnsupportedEncodingException e) {
				String errorMsg = "Encoding Exception while retrieving metadataUrl: ";
				logger.error(errorMsg + e.toString());
				logger.debug(errorMsg, e);
				// Only the message is kept in the thrown exception; the cause goes only to the
				// error and debug logs above.
				throw new SamlException(errorMsg);
			}
		} else {
			// On this path the metadata URL and the timeout are mandatory, and a missing or
			// non-numeric timeout throws before cn or label is read.
			metadataUrl = getStringValue(attributes, "pae-SAMLMetadataUrl", true);
			adminUrl = getStringValue(attributes, "pae-SAMLAdminUrl", false);
			artifactResolutionRequired = Util.parseBooleanAttr(attributes, "pae-SAMLRequireArtifactResolution", true);
			timeout = getMandatoryIntegerValue(attributes, "pae-SAMLTimeout");
		}

		// Only the URL branch can fail this check, because the static branch fixes timeout at 0.
		if (timeout < 0) {
			String errormsg = "Negative value (" + timeout + ") for timeout for authenticator with label " + label + " and CN=" + cn
					+ ". Use 0 for indefinite timeout.";
			logger.error(errormsg);
			throw new SamlException(errormsg);
		}

		String description = getStringValue(attributes, "description", false);

		// Both are mandatory and are checked after the timeout, so a bad timeout is reported
		// before a missing cn or label.
		cn = getStringValue(attributes, "cn", true);
		label = getStringValue(attributes, "pae-SAMLLabel", true);

		// The initial value of true is always replaced here. In the constructor call this flag
		// becomes requiredEncryptedAssertions, and oneBoxMode becomes workspaceOneAuthenticator.
		e2EEncryption = Util.parseBooleanAttr(attributes, "pae-EnforceE2EEncryption", false);
		oneBoxMode = Util.parseBooleanAttr(attributes, "pae-WorkspaceOneModeEnabled", false);
		forceSamlAuth = Util.parseBooleanAttr(attributes, "pae-IdpAlwaysAuth", false);
		certificateThumbprint = getStringValue(attributes, "pae-SAMLSslCertThumbprint", false);
		certificateThumbprintAlgorithm = getStringValue(attributes, "pae-SAMLSslCertThumbprintAlgorithm", false);

		Integer certSsoTriggerModeInteger = Util.processIntegerAttr(attributes, "pae-CertSsoTriggerMode");
		Integer certSsoPasswordModeInteger = Util.processIntegerAttr(attributes, "pae-CertSsoPasswordMode");
		// An absent mode attribute maps to 0, and the Integer result is unboxed into the int
		// constructor parameters.
		Integer certSsoTriggerMode = (certSsoTriggerModeInteger != null) ? certSsoTriggerModeInteger : 0;
		Integer certSsoPasswordMode = (certSsoPasswordModeInteger != null) ? certSsoPasswordModeInteger : 0;

		ldapUrlList = Util.processMultiStringAttr(attributes, null, "pae-LDAPURLList", false);
		// When the directory has no list, two default entries are used. Their text before '='
		// differs only in the SAML name-ID format version, 1.1 versus 2.0.
		if (ldapUrlList == null) {
			// because we use a map, we can't have duplicate keys
			String unspecifiedV11 = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified=ldap:///???(&(objectCategory=user)(objectclass=user)(sAMAccountName=$NAMEID)) ldap:///???(&(objectCategory=group)(objectclass=group)(sAMAccountName=$NAMEID))";
			String unspecifiedV20 = "urn:oasis:names:tc:SAML:2.0:nameid-format:unspecified=ldap:///???(&(objectCategory=user)(objectclass=user)(sAMAccountName=$NAMEID)) ldap:///???(&(objectCategory=group)(objectclass=group)(sAMAccountName=$NAMEID))";
			ldapUrlList = Arrays.asList(unspecifiedV11, unspecifiedV20);
		}
		Map<String, String> ldapUrls = Util.getMapFromNVPs(ldapUrlList);
		return new SamlAuthenticator(cn, description, label, metadataUrl, adminUrl, certificateThumbprint, certificateThumbprintAlgorithm,
				timeout, artifactResolutionRequired, certSsoTriggerMode, certSsoPasswordMode, staticMetadata, ldapUrls, e2EEncryption,
				oneBoxMode, forceSamlAuth);
	}

	/**
	 * A present attribute yields its value's string form, trimmed, so a whitespace-only value
	 * becomes an empty string rather than null. An absent attribute or a null value returns null,
	 * or throws SamlException when isMandatory is true.
	 */
	protected static String getStringValue(Attributes attributes, String propName, boolean isMandatory) throws NamingException, SamlException {
		String ret = null;
		Attribute attr = attributes.get(propName);
		if ((null != attr) && (null != attr.get())) {
			ret = attr.get().toString().trim();
			if (logger.isTraceEnabled()) {
				logger.trace(propName + " is: " + ret);
			}
		} else if (isMandatory) {
			String errorMsg = "Mandatory value " + propName + " not set in attributes for SAMLAuthenticator";
			logger.error(errorMsg);
			throw new SamlException(errorMsg);
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace(propName + " is not set");
			}
		}
		return ret;
	}

	/**
	 * Example: " 30 " trims to "30" and returns 30. A blank value throws the "not set" error.
	 * "abc", or "3000000000" (beyond int range), fails parseInt and throws the "not a valid
	 * integer" error.
	 */
	protected static int getMandatoryIntegerValue(Attributes attributes, String propName) throws NamingException, SamlException {
		String stringValue = getStringValue(attributes, propName, true);
		if (StringUtils.isBlank(stringValue)) {
			throw new SamlException("Mandatory integer " + propName + " was not set.");
		}
		try {
			int integerValue = Integer.parseInt(stringValue);
			return integerValue;
		} catch (NumberFormatException e) {
			throw new SamlException("Mandatory integer " + propName + " was not a valid integer. Value was " + stringValue);
		}
	}

	/**
	 * Writes the descriptive and numeric fields as child elements of a SamlAuthenticator element.
	 * Static metadata, LDAP URLs and every boolean flag except artifactResolutionRequired are left
	 * out.
	 */
	public Element getStateXml() {
		Element state = DocumentHelper.createElement("SamlAuthenticator");
		addChildElement(state, "cn", this.cn);
		addChildElement(state, "description", this.description);
		addChildElement(state, "label", this.label);
		addChildElement(state, "metadataUrl", this.metadataUrl);
		addChildElement(state, "adminUrl", this.adminUrl);
		addChildElement(state, "certificateThumbprint", this.certificateThumbprint);
		addChildElement(state, "certificateThumbprintAlgorithm", this.certificateThumbprintAlgorithm);
		addChildElement(state, "timeout", Integer.toString(this.timeout));
		addChildElement(state, "artifactResolutionRequired", Boolean.toString(this.artifactResolutionRequired));
		addChildElement(state, "certSsoTriggerMode", Integer.toString(this.certSsoTriggerMode));
		addChildElement(state, "certSsoPasswordMode", Integer.toString(this.certSsoPasswordMode));
		return state;
	}

	private void addChildElement(Element parent, String name, String value) {
		Element child = DocumentHelper.createElement(name);
		child.setText(value);
		parent.add(child);
	}

	/**
	 * Get the RDN built from the cn, forced to lower case
	 *
	 * @return the RDN
	 */
	public String getRdn() {
		// Example: cn "Corp IdP" gives "cn=corp idp,ou=authenticator,ou=properties". The whole
		// string, not just cn, is lower-cased with the default locale.
		String newRdn = "CN=" + getCn() + ",OU=Authenticator,OU=Properties";
		return newRdn.toLowerCase();
	}

	public String getCn() {
		return cn;
	}

	public String getDescription() {
		return description;
	}

	public String getLabel() {
		return label;
	}

	public String getMetadataUrl() {
		return metadataUrl;
	}

	public String getAdminUrl() {
		return adminUrl;
	}

	public String getCertificateThumbprint() {
		return certificateThumbprint;
	}

	public String getCertificateThumbprintAlgorithm() {
		return certificateThumbprintAlgorithm;
	}

	public int getTimeout() {
		return timeout;
	}

	public boolean isArtifactResolutionRequired() {
		return artifactResolutionRequired;
	}

	public int getCertSsoTriggerMode() {
		return certSsoTriggerMode;
	}

	public int getCertSsoPasswordMode() {
		return certSsoPasswordMode;
	}

	public String getStaticMetadata() {
		return staticMetadata;
	}

	public Map<String, String> getLdapUrls() {
		return ldapUrls;
	}

	public boolean isRequiredEncryptedAssertions() {
		return requiredEncryptedAssertions;
	}

	/**
	 * Changes only this object's field; the directory attribute it was read from is not touched.
	 */
	public void setRequiredEncryptedAssertions(boolean requiredEncryptedAssertions) {
		this.requiredEncryptedAssertions = requiredEncryptedAssertions;
	}

	public boolean isWorkspaceOneAuthenticator() {
		return workspaceOneAuthenticator;
	}
	
	public boolean isForceSamlAuth() {
		return forceSamlAuth;
	}

	public void setWorkspaceOneAuthenticator(boolean workspaceOneAuthenticator) {
		this.workspaceOneAuthenticator = workspaceOneAuthenticator;
	}
}
