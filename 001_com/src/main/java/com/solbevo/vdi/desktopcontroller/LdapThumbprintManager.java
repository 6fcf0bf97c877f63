/*
 * Keeps an in-memory table of trusted server certificate thumbprints read from LDAP, keyed by host
 * and port, along with a flag that turns thumbprint matching off. On construction it registers for
 * reconfiguration notices and loads both the flag and the table. Later notices that target the
 * common global properties entry re-read the flag, and notices under the local properties subtree
 * rebuild the table. Each rebuild searches for server entries, picks a URL and thumbprint
 * attributes by the entry's kind, and turns the URL into a host:port key. Lookups and deletions
 * use that same key, and deletions also strip the attributes from the LDAP entry.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.commonobjects.SecurityConfigurations;
import com.solbevo.vdi.ssl.ThumbprintManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.StringUtils;

public class LdapThumbprintManager extends ThumbprintManager implements IReconfigureNotification {
	public final static int LDAP_NOTIFICATION_PRIORITY = 990;
	/**
	 * Full DN of the common global properties entry with its dc parts in lowercase; notice targets
	 * are compared against it case-insensitively.
	 */
	private static String getDnCommonGlobalProperties() {
		return LdapPartitionUtil.getInstance().getCommonGlobalDNWithDcInLowercase(false);
	}
	private static final String RDN_PROPERTIES = "ou=properties";
	/**
	 * Full DN of the local ou=properties container; any notice target ending with it triggers a
	 * table rebuild.
	 */
	private static String getDnProperties() {
		return LdapPartitionUtil.getInstance().getLocalLdapFullDNWithDcInLowercase(RDN_PROPERTIES, true);
	}
	private static final String ATTR_SSLCERT_THUMBPRINT = "pae-VCSslCertThumbprint";
	private static final String ATTR_SSLCERT_THUMBPRINT_ALGORITHM = "pae-VCSslCertThumbprintAlgorithm";
	
	private static final Logger log = Logger.getLogger(LdapThumbprintManager.class);
	private static final LdapContextManager ldap = LdapContextManager.getInstance();
	
	/**
	 * Maps a host:port key to a thumbprint. It is null until the first successful rebuild, and
	 * each rebuild replaces it wholesale, so entries added through the add...ToMap methods last
	 * only until the next rebuild.
	 */
	private Map<String, LdapThumbprint> thumbprints;
	/**
	 * False by default, so matching stays on if the common entry is never read successfully.
	 */
	private boolean thumbprintMatchingDisabled = false;	
	
	public LdapThumbprintManager() {
		init();
	}
	
	@Override
	public void onReconfigure(String eventName, PropertyBag parameters) {
		// A missing category becomes an empty string, which fails the filter, so the notice is
		// ignored.
		String category = parameters.get("Category", "");
		if (!("Properties".equalsIgnoreCase(category) 
				|| "Authenticator".equalsIgnoreCase(category) 
				|| "CapacityServer".equalsIgnoreCase(category) 
				|| "ExternalServers".equalsIgnoreCase(category) ) ) {
			return;
		}
		
		// Normalised so the comparisons below match however the sender formatted the DN.
		String targetDn = Util.normaliseDN(parameters.get("Target", ""));
		if (StringUtils.isBlank(targetDn))
			return;
		
		// An exact match on the common global entry re-reads only the matching flag. A target
		// anywhere under the local properties container rebuilds the whole table. Any other target
		// is ignored.
		if (getDnCommonGlobalProperties().equalsIgnoreCase(targetDn)) {
			try {
				if (log.isTraceEnabled())
					log.trace("Triggered by LDAP notification for " + parameters.get("Target", ""));			
				checkCommonConfiguration();
			} catch (Exception e) {
				// Failures are logged rather than thrown, so the previous flag or table stays in
				// force.
				log.error("Problem reading common configuration.");
				log.debug("Problem reading common configuration.", e);
			}
		} else if (targetDn.endsWith(getDnProperties())) {
			try {
				if (log.isTraceEnabled())
					log.trace("Triggered by LDAP notification for " + parameters.get("Target", ""));				
				checkServerConfigurations();
			} catch (Exception e) {
				log.error("Problem reading server configurations.");
				log.debug("Problem reading server configurations.", e);				
			}
		}
	}
	
	private void init() {
		log.debug("Initialising LdapThumbprintManager " + this);
		// Registered outside the try and before the loads, so notices still arrive and can reload
		// the data even if the startup reads fail.
		TomcatWorkItem.AddClient(this, LDAP_NOTIFICATION_PRIORITY);
		
		try {
			// Both reads share one try: if the flag read throws, the table is not loaded and stays
			// null until a later notice.
			checkCommonConfiguration();				
			checkServerConfigurations();
		} catch (Exception e) {
			log.error("Problem reading configuration on startup.");
			log.debug("Problem reading configuration on startup.", e);
		}
	}
	
	@Override
	public LdapThumbprint getTrustedThumbprint(String hostname, int port) {
		// Before any table is loaded, every host is treated as having no trusted thumbprint.
		if (thumbprints == null)
			return null;

		// The key is built the same way as in createHostnamePortKey; for example, an https URL
		// with no explicit port is stored under port 443.
		return thumbprints.get(NetworkAddressUtil.buildSocketAddressString(hostname, port));
	}

	@Override
	public boolean isThumbprintMatchingDisabled() {
		return thumbprintMatchingDisabled;
	}	
	
	@Override
	public void deleteThumbprint(String hostname, int port) {
		// There is nothing to delete when the host:port has no entry.
		Thumbprint tp = getTrustedThumbprint(hostname, port);
		if (tp == null)
			return;
		
		// Search results in checkServerConfigurations are named relative to ou=properties, so the
		// base is appended to get a name relative to the context.
		String name = ((LdapThumbprint)tp).rdn + "," + RDN_PROPERTIES;
		LdapContext ldapContext = null;
		try {
			ldapContext = ldap.getLdapContext();
			// remove the thumbprint attributes from the entry
			Attributes attrs = new BasicAttributes();
			// The attribute pair to remove depends on which attributes the entry's kind was read
			// from; VC, capacity, external and AVM entries all keep theirs in the VC attributes.
			switch (((LdapThumbprint)tp).type) {
			case VC:
			case CAPACITY_SERVER:
			case EXTERNAL_SERVER:
				// These attributes are given no values, so REMOVE_ATTRIBUTE drops the whole
				// attribute from the entry.
				attrs.put(new BasicAttribute(ATTR_SSLCERT_THUMBPRINT));
				attrs.put(new BasicAttribute(ATTR_SSLCERT_THUMBPRINT_ALGORITHM));
				break;
			case SVI:
				attrs.put(new BasicAttribute("pae-SVISslCertThumbprint"));
				attrs.put(new BasicAttribute("pae-SVISslCertThumbprintAlgorithm"));
				break;				
			case SAML:
				attrs.put(new BasicAttribute("pae-SAMLSslCertThumbprint"));
				attrs.put(new BasicAttribute("pae-SAMLSslCertThumbprintAlgorithm"));
				break;
			case AVM:
				attrs.put(new BasicAttribute("pae-VCSslCertThumbprint"));
				attrs.put(new BasicAttribute("pae-VCSslCertThumbprintAlgorithm"));
				// Only AVM entries are also dropped from the in-memory table here; other kinds
				// stay there until the next rebuild.
				removeThumbprint(hostname, port);
				break;
			default:
				break;
			}
			
			ldapContext.modifyAttributes(name, DirContext.REMOVE_ATTRIBUTE, attrs);
		} catch (NamingException e) {
			log.warn("Unable to delete thumbprint for " + NetworkAddressUtil.buildSocketAddressString(hostname, port));
			log.debug(e, e);
		} finally{
			Util.closeContext(ldapContext, true);
		}
	}
	
	private void checkCommonConfiguration() throws NamingException {
		LdapContext ldapContext = null;

		try {
			ldapContext = ldap.getLdapContext();
			// Reads only the one field from the common entry, using a name relative to the pooled
			// context.
			Attributes attrs = ldapContext.getAttributes("cn=common,ou=global,ou=properties",
					new String[] { SecurityConfigurations.NO_MANAGED_CERTIFICATE.ldapField });
			// The flag is logged only when it changes, so repeated notices with the same value
			// stay quiet.
			boolean newValue = Util.parseBooleanAttr(attrs, "cn=common,ou=global,ou=properties", SecurityConfigurations.NO_MANAGED_CERTIFICATE.ldapField, false, false);
			if (thumbprintMatchingDisabled != newValue) {
				thumbprintMatchingDisabled = newValue;
				log.info("Thumbprint matching disabled=" + thumbprintMatchingDisabled);
			}
		} catch (NamingException e) {
			throw e;
		} finally {
			Util.closeContext(ldapContext, true);
		}
	}
	
	private void checkServerConfigurations() throws NamingException {
		LdapContext ldapContext = null;
		try {
			ldapContext = ldap.getLdapContext();

			SearchControls cons = new SearchControls();
			// Requests every attribute that any entry kind needs, so one search covers all five
			// object classes.
			cons.setReturningAttributes(new String[] {"objectClass", "pae-VCURL", "pae-VCSslCertThumbprint", "pae-VCSslCertThumbprintAlgorithm", 
					"pae-SVIURL", "pae-SVISslCertThumbprint", "pae-SVISslCertThumbprintAlgorithm",
					"pae-SAMLMetadataUrl", "pae-SAMLSslCertThumbprint", "pae-SAMLSslCertThumbprintAlgorithm", 
					"pae-URL", "pae-PortNumber","pae-DeploymentType","pae-AdminURL"});
			cons.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// Subtree search under ou=properties for any of the five server classes; entries of
			// other classes never reach the table.
			NamingEnumeration<SearchResult> results = ldapContext.search(RDN_PROPERTIES, "(|(objectClass=pae-VirtualCenter)(objectClass=pae-SAMLAuthenticator)(objectClass=pae-AppVolumesManager)(objectClass=pae-CapacityServer)(objectClass=pae-ExternalServer))" , cons);
			// Filled in a local map and assigned only after the whole enumeration succeeds, so a
			// failed search leaves the previous table in place and readers never see a half-built
			// one.
			Map<String, LdapThumbprint> tps = new HashMap<String, LdapThumbprint>();

			while (results.hasMore()) {
				final SearchResult result = results.next();
				// Name relative to the search base, stored in each thumbprint so deleteThumbprint
				// can locate the entry.
				final String rdn = result.getName();
				
				String url = Util.processStringAttr(result, "pae-VCURL", false);
				String externalUrl = Util.processStringAttr(result, "pae-URL", false);
				boolean capacityServer = Util.hasObjectClass(result.getAttributes(), "pae-CapacityServer");
				boolean externalServer = Util.hasObjectClass(result.getAttributes(),"pae-ExternalServer");
				
			// Kinds are chosen in order: a VC URL wins over everything, then a pae-URL on an entry
			// with the capacity server class, then one with the external server class, then any
			// other pae-URL (treated as AVM), and last the SAML metadata URL.
			if(url!=null){	
				// add the VC thumbprint
				String tp = Util.processStringAttr(result, "pae-VCSslCertThumbprint", false);
				String alg = Util.processStringAttr(result, "pae-VCSslCertThumbprintAlgorithm", false);
				addToMap(tps, rdn, LdapThumbprint.Type.VC, url, tp, alg);
				
				// add the VC's SVI thumbprint as well if it has one
				url = Util.processStringAttr(result, "pae-SVIURL", false);
				tp = Util.processStringAttr(result, "pae-SVISslCertThumbprint", false);
				alg = Util.processStringAttr(result, "pae-SVISslCertThumbprintAlgorithm", false);
				addToMap(tps, rdn, LdapThumbprint.Type.SVI, url, tp, alg);
			} else if (externalUrl !=null && capacityServer){

				// Any pae-URL containing "https" is used as a full URL unchanged; otherwise an
				// https URI on port 9440 is built around it.
				if (!externalUrl.contains("https"))
					url = NetworkAddressUtil.buildURIString("https", externalUrl,  9440, null);
				else
					url=externalUrl;
				String tp = Util.processStringAttr(result, "pae-VCSslCertThumbprint");
				String alg = Util.processStringAttr(result, "pae-VCSslCertThumbprintAlgorithm");
				addToMap(tps, rdn, LdapThumbprint.Type.CAPACITY_SERVER, url, tp, alg);
			} else if (externalUrl!=null && externalServer){
				// if this is a External Server then add its thumbprint as well if it has one
				url = Util.processStringAttr(result, "pae-AdminURL", false);
				String tp = Util.processStringAttr(result, "pae-VCSslCertThumbprint", false);
				String alg = Util.processStringAttr(result, "pae-VCSslCertThumbprintAlgorithm", false);
				addToMap(tps, rdn, LdapThumbprint.Type.EXTERNAL_SERVER, url, tp, alg);
			} else if (externalUrl!=null) // VC url is null, external url is not null
			{
				// if this is a AVM then add its thumbprint as well if it has one
				int port = Util.processIntegerAttr(result.getAttributes(), "pae-PortNumber");
				url = NetworkAddressUtil.buildURIString("https", externalUrl, port, null);
				String tp = Util.processStringAttr(result, "pae-VCSslCertThumbprint", false);
				String alg = Util.processStringAttr(result, "pae-VCSslCertThumbprintAlgorithm", false);
				addToMap(tps, rdn, LdapThumbprint.Type.AVM, url, tp, alg);
			} 
			else{
				// if this is a SAML then add its metadata URL thumbprint as well if it has one
				url = Util.processStringAttr(result, "pae-SAMLMetadataUrl", true);
				// An entry with no metadata URL adds nothing.
				if (url != null) {
					String tp = Util.processStringAttr(result, "pae-SAMLSslCertThumbprint", false);
					String alg = Util.processStringAttr(result, "pae-SAMLSslCertThumbprintAlgorithm", false);
					addToMap(tps, rdn, LdapThumbprint.Type.SAML, url, tp, alg);
				}
			}
			}

			// Swaps in the complete new table in one assignment.
			thumbprints = tps;
		} catch (NamingException e) {
			throw e;
		} finally{
			Util.closeContext(ldapContext, true);
		}
	}
	
	private void addToMap(Map<String, LdapThumbprint> tps, String rdn, LdapThumbprint.Type type, String url, String tp, String alg) {
		// A blank or unparseable URL gives no key, and the entry is skipped.
		String key = createHostnamePortKey(type, url);
		if (key != null) {
			LdapThumbprint val = createThumbprint(type, rdn, tp, alg);
			if (val != null) {
				// A later entry for the same host:port replaces the earlier one; a differing
				// thumbprint triggers a warning, but the later one still wins.
				LdapThumbprint previous = tps.put(key, val);
				if (log.isDebugEnabled())
					log.debug("Adding " + alg + " thumbprint for " + type + " server " + key + " (" + rdn + ")");
				if (previous != null && !previous.equals(val)) {
					log.warn("Multiple thumbprints specified for " + key);
				}
			}
		}
	}
	
	private String createHostnamePortKey(LdapThumbprint.Type type, String url) {
		if (StringUtils.isBlank(url))
			return null;
		
		try {
			URL parsedUrl = new URL(url);
			int port = parsedUrl.getPort();
			if (port == -1)
				port = parsedUrl.getDefaultPort();
			if (port == -1) {
				log.warn("Unable to determine port for " + type + " server at URL: "  + url);
				return null;
			}
			String hostname = NetworkAddressUtil.getHostStringFromURL(parsedUrl);
			if (StringUtils.isBlank(hostname)) {
				log.warn("Unable to determine hostname for " + type + " server at URL: "  + url);
				return null;
			}
			return NetworkAddressUtil.buildSocketAddressString(hostname, port);
		} catch (MalformedURLException e) {
			log.error("Invalid URL for " + type + " server: " + url);
			log.debug(e, e);
		}
		return null;
	}
	
	private LdapThumbprint createThumbprint(LdapThumbprint.Type type, String rdn, String thumbprint, String algorithm) {
		// Entries missing a thumbprint or its algorithm are skipped without any log line.
		if (type == null || StringUtils.isBlank(rdn) || StringUtils.isBlank(thumbprint) || StringUtils.isBlank(algorithm)) 
			return null;
		
		try {
			// The algorithm string must match a Thumbprint.Algorithm constant name exactly, case
			// included; otherwise valueOf throws and the entry is skipped with an error.
			Thumbprint.Algorithm thumbprintAlgorithm = Enum.valueOf(Thumbprint.Algorithm.class, algorithm);
			return new LdapThumbprint(rdn, type, thumbprintAlgorithm, thumbprint);
		} catch (IllegalArgumentException e) {
			log.error("Invalid thumbprint algorithm for " + type + " server: " + rdn);
			log.debug(e, e);
		}
		return null;
	}
	
	/**
	 * Carries the entry's relative name and kind, so deleteThumbprint can find the LDAP entry and
	 * pick the attributes to remove.
	 */
	private static class LdapThumbprint extends Thumbprint {
		private enum Type {
			VC, SVI, SAML, AVM,
			/**
			 * A capacity server.
			 */
			CAPACITY_SERVER,
			/**
			 * An external server.
			 */
			EXTERNAL_SERVER
			
		}
		
		private final String rdn;
		private final Type type;
		private LdapThumbprint(String rdn, Type type, Thumbprint.Algorithm algorithm, String thumbprint) {
			super(algorithm, thumbprint);
			this.rdn = rdn;
			this.type = type;
		}
	}
	
	/**
	 * Add an AVM certificate thumbprint to the map.
	 */
	public void addAVMCertificateThumbprintToMap(String rdn, String url, String tp, String alg) {	
			// Goes into the live table, keyed and validated like entries loaded from LDAP, but is
			// lost on the next rebuild.
			addToMap(currentMap(), rdn, LdapThumbprint.Type.AVM, url, tp, alg);	
	}
	
	/**
	 * Add a server certificate thumbprint to the map.
	 */
	public void addServerCertificateThumbprintToMap(String rdn, String url, String tp, String alg) {	
			addToMap(currentMap(), rdn, LdapThumbprint.Type.EXTERNAL_SERVER, url, tp, alg);	
	}
	
	/**
	 * Add a CP thumbprint to the map.
	 */
	public void addCPThumbprintToMap(String rdn, String url, String tp, String alg) {	
		addToMap(currentMap(), rdn, LdapThumbprint.Type.CAPACITY_SERVER, url, tp, alg);	
}
	
	/**
	 * Creates the table on demand, so the add methods work before any load.
	 */
	private Map<String, LdapThumbprint> currentMap() {
		if (thumbprints == null)
			thumbprints = new HashMap<String, LdapThumbprint>();
		return thumbprints;
	}
	
	/**
	 * Remove a thumbprint from the map
	 */
	public void removeThumbprint(String hostname, int port){	
		String key=NetworkAddressUtil.buildSocketAddressString(hostname, port);	
		if(thumbprints.containsKey(key))
			thumbprints.remove(key);
	}
}
