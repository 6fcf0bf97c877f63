package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;

public class RdsLicenseInfo {
	public String clientID = "";

	// licenseData to be sent to Broker/store to database
	public String licenseData = "";

	// licenseDataIssued sent by the Broker in a session launch request when Agent
	// issued a new license
	public String licenseDataIssued = "";

	// to be used together with clientID from Broker request when clientID is blank
	public String compatibleClientID = "";

	public static enum ClientStoreOptions {
		YES, NO, ONISSUE, ALWAYS
	};

	// supported option given by Broker: 'Yes', 'No', 'OnIssue', 'Always'
	public ClientStoreOptions clientStore = ClientStoreOptions.ONISSUE;

	// computed license update time for setting in storing into LDAP
	public Calendar licenseUpdateTime = null;

	// flag to indicate RdsClient called Agent's SetLicenseInfo function and success
	public boolean agentRepliedOK = false;

	public static final String LICENSE_SUCCESS = "STATUS_VALID_CLIENT";
	// license failure error code and message
	public static final String DEFAULT_ERROR_CODE = "PROTOCOL_ERR_NO_LICENSE";
	public static final String DEFAULT_ERROR_MESSAGE = "RDS License Server returns an error";

	private static final Logger log = Logger
			.getLogger(RdsLicenseInfo.class);

	// max length of each piece of information passed from Broker
	private static final int MAX_CLIENT_ID_LEN = 40;
	/**
	 * Limit on the Base64 text length, 1024 * 100 = 102400 characters, not on the decoded bytes.
	 */
	private static final int MAX_LICENSE_DATA_LEN = 1024 * 100;

	// search and LDAP attributes
	private static final String RDN_MSRDS_LICENSE = "OU=MsRdsLicense,OU=Properties";
	private static final String OC_MSRDS_LICENSE = "pae-RdsLicense";
	private static final String ATTR_CLIENT_ID = "pae-ClientID";
	private static final String ATTR_LICENSE_DATA = "pae-RdsLicenseData";
	private static final String ATTR_LICENSE_UPDATE_TIME = "pae-RdsLicenseUpdateTime";
	private static final String OBJECT_CLASS = "objectclass";
	private static final String ATTR_CN = "CN";
	/**
	 * The filter is left open on purpose: every caller appends exactly one "(attr=value)" clause
	 * and then "))" to close both the inner clause and the outer "(&".
	 */
	private static final String SEARCH_FILTER = "(&(objectClass=" + OC_MSRDS_LICENSE
			+ ")";

	// date format: UTC time in ASN.1 GeneralizedTime
	private static final String DATE_FORMAT_STRING = "yyyyMMddHHmmss.S'Z'";

	// number of days to consider LDAP entry for removing an expired license
	private static final int DAYS_LICENSE_EXPIRED = 100;

	private static final LdapContextManager ldap = LdapContextManager.getInstance();

	private final static SimpleDateFormat dateFormat;
	static {
		dateFormat = new SimpleDateFormat(DATE_FORMAT_STRING, Locale.US);
		TimeZone tz = TimeZone.getTimeZone("UTC");
		dateFormat.setTimeZone(tz);
	}

	private static final int NUM_OF_RETRIES = 8;

	/**
	 * check validity of parameters and set class data Throws exception when any parameter is
	 * invalid
	 */
	public void initialize(String clientID, String clientStore,
			String licenseData) throws IllegalArgumentException {

		// check clientID
		if (StringUtils.isBlank(clientID)) {
			throw new IllegalArgumentException("Missing client id");
		}

		// check clientID length
		if (clientID.length() > MAX_CLIENT_ID_LEN) {
			throw new IllegalArgumentException("Client id too long: " + clientID.length());
		}
		// clientID is assigned before clientStore and licenseData are checked, so a later
		// IllegalArgumentException still leaves the new clientID in place.
		this.clientID = clientID;

		// check clientStore
		if (StringUtils.isBlank(clientStore)) {
			throw new IllegalArgumentException("Missing client store setting");
		}

		try {
			// The match ignores case, so "OnIssue" becomes ONISSUE; any other text is rethrown
			// with the raw value.
			this.clientStore = ClientStoreOptions.valueOf(clientStore.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid client-store value: " + clientStore);
		}

		// optional licenseData
		if (licenseData != null && licenseData.length() > MAX_LICENSE_DATA_LEN) {
			throw new IllegalArgumentException("License data too long: " + licenseData.length());
		}
		this.licenseData = licenseData;

		if (log.isDebugEnabled()) {
			log.debug("RdsLicenseInfo.initialize: client-id: " + clientID
					+ ", client-store: " + clientStore
					+ ", license-data: "
					+ (licenseData != null ? licenseData.length() : 0) + " bytes");
		}
	}

	/**
	 * calculate a GUID (128 bits)
	 */
	private String getGUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * set the license update time to now and return it as a UTC string
	 */
	private String getNewUTCUpdateTime() {
		licenseUpdateTime = new GregorianCalendar(Locale.US);
		return dateFormat.format(licenseUpdateTime.getTime());
	}

	/**
	 * get relative DN from a LDAP search result
	 */
	private static String getRelativeDN(Attributes attrs) {
		return Util.dnFromName(getStringAttr(attrs, ATTR_CN), RDN_MSRDS_LICENSE);
	}

	/**
	 * get attribute value as a String for a supplied name get null if attribute not found
	 */
	private static String getStringAttr(Attributes attributes, String attrId) {
		return Util.processStringAttr(attributes, null, attrId, false);
	}

	/**
	 * escape special characters of a value used in an LDAP search filter (RFC 4515)
	 */
	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * search RDS license data from LDAP supplied search filter is used. Return null if entry not found
	 */
	private static List<Attributes> searchFromLdap(LdapContext ldapContext, String searchRoot,
			String filter, int scope) throws NamingException {
		List<Attributes> attributesList = new ArrayList<>();
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(scope);
		NamingEnumeration<SearchResult> results = ldapContext
				.search(searchRoot, filter, searchControls);
		while (results.hasMore()) {
			SearchResult item = results.next();
			attributesList.add(item.getAttributes());
		}

		// Returns null, never an empty list; every caller tests for null.
		return attributesList.size() > 0 ? attributesList : null;
	}

	/**
	 * add one entry to LDAP supplied attributes added with the entry
	 */
	private String addEntryToLdap(LdapContext ldapContext, String rdn,
			Attributes attributes) throws NamingException {
		// The CN is a fresh random UUID, so an add never collides with an existing entry. Entries
		// are later found by pae-ClientID, not by DN.
		String dn = Util.dnFromName(getGUID(), rdn);
		if (dn != null) {
			ldapContext.createSubcontext(dn, attributes);
		}

		return dn;
	}

	/**
	 * add RDS license data to LDAP
	 */
	private void addLicenseToLdap(LdapContext ldapContext, String clientIDString,
			String licenseString) throws NamingException {
		BasicAttributes ba = new BasicAttributes(true);
		ba.put(new BasicAttribute(OBJECT_CLASS, OC_MSRDS_LICENSE));
		ba.put(new BasicAttribute(ATTR_CLIENT_ID, clientIDString));
		// Stored as decoded binary; getLicense encodes it back to Base64.
		ba.put(new BasicAttribute(ATTR_LICENSE_DATA, Base64.decodeFromString(licenseString)));

		ba.put(new BasicAttribute(ATTR_LICENSE_UPDATE_TIME, getNewUTCUpdateTime()));

		addEntryToLdap(ldapContext, RDN_MSRDS_LICENSE, ba);
	}

	/**
	 * update attributes
	 */
	private void updateAttributesInLdap(LdapContext ldapContext, String dn, ModificationItem[] modifications)
			throws NamingException {
		ldapContext.modifyAttributes(dn, modifications);
	}

	/**
	 * update RDS license data in an LDAP entry
	 */
	private void updateLicenseInLdap(LdapContext ldapContext, List<Attributes> licenseAttrs,
			String licenseString) throws NamingException {
		// Only the first entry is updated when several share a client ID; the others keep their
		// old data.
		Attributes licenseAttr = licenseAttrs.get(0);
		Attribute newLicenseData = new BasicAttribute(ATTR_LICENSE_DATA, Base64.decodeFromString(licenseString));
		Attribute licenseUpdateTimeAttr = new BasicAttribute(ATTR_LICENSE_UPDATE_TIME, getNewUTCUpdateTime());
		ModificationItem[] modifications = new ModificationItem[2];
		modifications[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newLicenseData);
		modifications[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, licenseUpdateTimeAttr);

		String dn = getRelativeDN(licenseAttr);
		if (dn != null) {
			updateAttributesInLdap(ldapContext, dn, modifications);
		}
	}

	/**
	 * delete LDAP entries
	 */
	private static void deleteLicenseInLdap(LdapContext ldapContext, List<Attributes> licenseAttrs) {
		for (Attributes attrs : licenseAttrs) {
			try {
				String dn = getRelativeDN(attrs);

				if (dn != null) {
					ldapContext.destroySubcontext(dn);

					if (log.isDebugEnabled()) {
						String clientIDStr = getStringAttr(attrs, ATTR_CLIENT_ID);
						log.debug("delete expired RDS license for client: " + clientIDStr);
					}
				}
			} catch (NamingException ne) {
				if (log.isDebugEnabled()) {
					String clientIDStr = getStringAttr(attrs, ATTR_CLIENT_ID);
					log.debug("failed deleting expired RDS license for client: " + clientIDStr);
				}
			}
		}
	}

	/**
	 * filter search result from LDAP if clientID not null, extract entries with the same clientID caused
	 * by different clients share the same client Id, such as local clients
	 */
	private List<Attributes> filterLicenseSearchResult(List<Attributes> licenseAttrs, String clientIDStr) {
		if (licenseAttrs == null) {
			return null;
		}

		if (clientIDStr == null) {
			return licenseAttrs;
		}

		for (Iterator<Attributes> it = licenseAttrs.iterator(); it.hasNext();) {
			Attributes attrs = it.next();
			String idStr = getStringAttr(attrs, ATTR_CLIENT_ID);
			// equals is an exact, case-sensitive match, so entries the server matched under a
			// looser rule are dropped. The list is changed in place.
			if (!clientIDStr.equals(idStr)) {
				it.remove();
			}
		}

		return licenseAttrs.size() > 0 ? licenseAttrs : null;
	}

	/**
	 * get RDS license data for the specified client from LDAP
	 */
	public String getLicense() {
		LdapContext ldapContext = null;
		String licenseString = "";
		// compatibleClientID is used only when clientID is blank.
		String effectiveClientID = StringUtils.isNotBlank(clientID) ? clientID : compatibleClientID;

		if (StringUtils.isNotBlank(effectiveClientID)) {
			String filter = SEARCH_FILTER + "(" + ATTR_CLIENT_ID + "=" + escapeFilterValue(effectiveClientID)
					+ "))";

			try {
				ldapContext = ldap.getLdapContext();
				List<Attributes> licenseAttrs = searchFromLdap(ldapContext, RDN_MSRDS_LICENSE,
						filter, SearchControls.ONELEVEL_SCOPE);
				licenseAttrs = filterLicenseSearchResult(licenseAttrs, effectiveClientID);

				if (licenseAttrs != null) {
					if (licenseAttrs.size() > 1 && log.isDebugEnabled()) {
						log.debug("More than one license entry found for client: " + effectiveClientID);
					}

					// With duplicates, the first entry the server returns wins.
					Attributes licenseAttr = licenseAttrs.get(0);
					byte[] licenseBlob = Util.processBinaryAttr(licenseAttr, ATTR_LICENSE_DATA);
					if (licenseBlob != null) {
						licenseString = Base64.encodeToString(licenseBlob);
					}

					String updateTime = Util.processStringAttr(licenseAttr, ATTR_LICENSE_UPDATE_TIME);
					if (StringUtils.isNotBlank(updateTime)) {
						Calendar calUpdate = new GregorianCalendar(Locale.US);
						calUpdate.setTime(Util.getDateFromGeneralizedTime(updateTime,
								new SimpleDateFormat(DATE_FORMAT_STRING, Locale.US)));
						// Side effect: licenseUpdateTime holds the stored entry's time, not now.
						licenseUpdateTime = calUpdate;
					}
				}
			} catch (NamingException ne) {
				if (log.isDebugEnabled()) {
					log.debug("No RDS license data for client: " + effectiveClientID);
				}

				// Any LDAP error returns "" just as "not found" does.
				licenseString = "";
			} finally {
				Util.closeContext(ldapContext, false);
			}

			if (log.isDebugEnabled()) {
				log.debug("retrieve RDS license for client: " + effectiveClientID + ", "
						+ (licenseString != null ? licenseString.length() : 0) + " bytes");
			}
		} else {
			log.debug("No valid client ID");
		}

		return licenseString;
	}

	/**
	 * store RDS license data for the specified client
	 */
	public void setLicense(String licenseString) {
		String effectiveClientID = StringUtils.isNotBlank(clientID) ? clientID : compatibleClientID;

		if (StringUtils.isBlank(effectiveClientID) || StringUtils.isBlank(licenseString)) {
			log.debug("No valid client ID or license data");
			return;
		}

		String filter = SEARCH_FILTER + "(" + ATTR_CLIENT_ID + "=" + escapeFilterValue(effectiveClientID)
				+ "))";
		int retries = NUM_OF_RETRIES;
		// Up to 8 attempts with a 500 ms pause after each of the first 7 failures, so up to about
		// 3.5 s of sleeping. Success reaches the break; failure goes through continue. Either way,
		// finally closes that attempt's context first.
		while (retries > 0) {
			LdapContext ldapContext = null;
			try {
				ldapContext = ldap.getLdapContext();
				List<Attributes> licenseAttrs = searchFromLdap(ldapContext, RDN_MSRDS_LICENSE,
						filter, SearchControls.ONELEVEL_SCOPE);
				licenseAttrs = filterLicenseSearchResult(licenseAttrs, effectiveClientID);

				if (licenseAttrs != null) // update existing entry
				{
					if (licenseAttrs.size() > 1 && log.isDebugEnabled()) {
						log.debug("More than one license entry found for client: " + effectiveClientID);
					}

					updateLicenseInLdap(ldapContext, licenseAttrs, licenseString);
					if (log.isDebugEnabled()) {
						log.debug("update RDS license for client: " + effectiveClientID + ", "
								+ licenseString.length() + " bytes");
					}
				} else // add
				{
					addLicenseToLdap(ldapContext, effectiveClientID, licenseString);
					if (log.isDebugEnabled()) {
						log.debug("store RDS license for client: " + effectiveClientID + ", "
								+ licenseString.length() + " bytes");
					}

				}
			} catch (NamingException ne) {
				if (--retries == 0) {
					log.error("Failed setting MS RDS license data after trying "
							+ NUM_OF_RETRIES + " times." + ne.getMessage());
					if (log.isDebugEnabled()) {
						log.debug("Failed setting MS RDS license data after trying "
								+ NUM_OF_RETRIES + " times." + ne.getMessage(), ne);
					}
				} else {
					try {
						Thread.sleep(500);
					} catch (InterruptedException te) {
						log.debug("Sleep interruped while waiting for LDAP to be available: " + te, te);
					}
					log.debug(
							"One or more attempts have failed to store the license. Retry attempts left = "
									+ retries);
				}

				continue;
			} finally {
				Util.closeContext(ldapContext, false);
			}

			break;
		}
	}

	/**
	 * remove RDS license data that are passed expiration date from LDAP
	 */
	public static void purgeLicense() {
		// get UTC time for DAYS_LICENSE_EXPIRED days ago
		Calendar cutoffTime = new GregorianCalendar(Locale.US);
		// Cutoff is now minus 100 days, formatted in UTC like the stored times. Entries updated at
		// or before it are deleted.
		cutoffTime.add(GregorianCalendar.DATE, -(DAYS_LICENSE_EXPIRED));
		String cutoffTimeString = dateFormat.format(cutoffTime.getTime());
		String filter = SEARCH_FILTER + "("
				+ ATTR_LICENSE_UPDATE_TIME + "<=" + cutoffTimeString + "))";

		LdapContext ldapContext = null;
		try {
			ldapContext = ldap.getLdapContext();
			List<Attributes> licenseAttrs = searchFromLdap(ldapContext, RDN_MSRDS_LICENSE,
					filter, SearchControls.ONELEVEL_SCOPE);
			if (licenseAttrs != null) {
				deleteLicenseInLdap(ldapContext, licenseAttrs);
			}

		} catch (NamingException ne) {
			log.debug("Unable to find RDS license data.");
		} finally {
			Util.closeContext(ldapContext, false);
		}
	}

	/**
	 * Work through store license data logic for session launch
	 */
	public void storeLicense(Map<String, Object> appMap) {
		// use new licence
		if (StringUtils.isNotBlank(licenseDataIssued)) {
			// A newly issued license replaces any data sent by the Broker before both the store
			// and send steps below.
			licenseData = licenseDataIssued;
		}

		// given license data from broker
		if ((agentRepliedOK) && (StringUtils.isNotBlank(licenseData)) &&
				clientStore != ClientStoreOptions.ALWAYS) {
			setLicense(licenseData);
		}

		// send license data to client
		boolean sendLicenseToClient = (StringUtils.isNotBlank(clientID) && (
				clientStore == ClientStoreOptions.YES ||
						clientStore == ClientStoreOptions.ALWAYS ||
						(clientStore == ClientStoreOptions.ONISSUE && StringUtils.isNotBlank(licenseDataIssued))));
		if (sendLicenseToClient) {
			// to send with either of following conditions:
			// 1. it is blank
			// 2. it might have retrieved in previous steps, and Agent might
			// fail to use it, indicated by agentRepliedOK=false
			if ((StringUtils.isBlank(licenseData) || (!agentRepliedOK)) &&
					(clientStore == ClientStoreOptions.YES || clientStore == ClientStoreOptions.ALWAYS)) {
				// Only YES and ALWAYS reload from the store. With ONISSUE the issued data set
				// above is sent as is. If nothing is stored, licenseData becomes "" and nothing is
				// put into appMap.
				licenseData = getLicense(); // get from store
			}

			if (StringUtils.isNotBlank(licenseData)) {
				appMap.put("rdsLicenseData", licenseData);

				if (log.isDebugEnabled()) {
					log.debug("RdsLicenseInfo:sendLicenseToClient: licenseData: "
							+ licenseData.length() + " bytes");
				}
			}
		}
	}
}
