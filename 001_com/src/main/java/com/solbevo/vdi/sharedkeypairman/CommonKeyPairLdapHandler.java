/*
 * Stores shared keypair data in LDAP: both keypair blobs, their IDs, active ID and update times on
 * the common global entry, plus each server's own keypair IDs on its server entry.
 * getClusterKeyPairData reads the common entry and fills in lifetime and grace settings, falling
 * back to constructor defaults. setClusterKeyPairData writes the blobs and params back,
 * setBrokerKeyState records this server's IDs, and getAllBrokerKeyStates gathers every server's
 * IDs keyed by host name. Every operation takes a pooled context, turns NamingException into
 * SharedKeyPairException, and closes the context in finally.
 */
package com.solbevo.vdi.sharedkeypairman;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;

/**
 * LDAP handler for shared keypairs
 */
public class CommonKeyPairLdapHandler implements KeyPairLdapHandler {

	// LDAP common entry
    private final static String LDAP_COMMON_DN = "cn=common,ou=global,ou=properties";

    // LDAP container of server entries
    private final static String RDN_SERVER_PROPERTIES = "ou=server,ou=properties";
	
	// Common LDAP attribute names
    private final static String ATTR_CLUSTER_GUID = "pae-GUID";
    /**
     * Key for the map returned by getAllBrokerKeyStates; entries without it are skipped.
     */
    private final static String ATTR_SERVER_DNS = "pae-FQHN";
	
	// Name Value Pair config constants
	private final static String NVP_ACTIVE_KEYPAIR_ID = "activeId";
	/**
	 * Name-value keys shared by the params attribute on the common entry and the per-server state
	 * attribute.
	 */
	private final static String NVP_KEYPAIR1_ID = "kp1Id";
	private final static String NVP_KEYPAIR2_ID = "kp2Id";
	private final static String NVP_KEYPAIR1_UPDATED = "kp1Updated";
	private final static String NVP_KEYPAIR2_UPDATED = "kp2Updated";
	private final static String NVP_KEYPAIR_LIFETIME_MINS = "kpLifetimeMins";
	private final static String NVP_KEYPAIR_REPLICATION_GRACE_SECS = "kpReplicationGraceSecs";
	
	private final static String UTC_STRING = "UTC";
    /**
     * Generalized-time layout used both to write update times and to parse them back, always in
     * UTC.
     */
    private final static String DATE_FORMAT_STRING = "yyyyMMddHHmmss.S'Z'";
    
    /**
     * Pool shared by all instances; each operation borrows and closes its own context.
     */
    private final static LdapContextManager ldap = LdapContextManager.getInstance();
    
    // Class variables
    private volatile boolean initialised = false;
    private final String keypair1AttrName;
	private final String keypair2AttrName;
	private final String keypairConfigAttrName;
	private final String keypairParamsAttrName;
	private final String keypairStateAttrName;
	/**
	 * Used when the config attribute lacks the lifetime or grace entries.
	 */
	private final int defaultKeypairLifetimeMins;
	private final int defaultKeypairReplicationGraceSecs;

    /**
     * Resolved lazily by getServerRdn and cached after the first success.
     */
    private String serverRdn;
	private String serviceName;
    
    /**
     * Attribute names are supplied per caller, so several keypair kinds can share this logic on
     * the same entries.
     */
    public CommonKeyPairLdapHandler(String keypair1AttrName,
			String keypair2AttrName,
			String keypairConfigAttrName,
			String keypairParamsAttrName,
			String keypairStateAttrName,
			int defaultKeypairLifetimeMins,
			int defaultKeypairReplicationGraceSecs) {
		this.keypair1AttrName = keypair1AttrName;
		this.keypair2AttrName = keypair2AttrName;
		this.keypairConfigAttrName = keypairConfigAttrName;
		this.keypairParamsAttrName = keypairParamsAttrName;
		this.keypairStateAttrName = keypairStateAttrName;
		this.defaultKeypairLifetimeMins = defaultKeypairLifetimeMins;
		this.defaultKeypairReplicationGraceSecs = defaultKeypairReplicationGraceSecs;
    }

    /**
     * Must run before any other public method, which otherwise throws.
     */
    @Override
    public void initialize(String serviceName) {
    	this.serviceName = serviceName;
    	this.initialised = true;
    }

    /**
     * Reads one common entry and assembles a KeyPairData; missing attributes or params leave
     * fields null rather than failing.
     */
    @Override    
    public KeyPairData getClusterKeyPairData() throws SharedKeyPairException {
    	ensureInitialized();

		final String[] attrIds = new String[] {ATTR_CLUSTER_GUID, keypair1AttrName, keypair2AttrName,
				keypairConfigAttrName, keypairParamsAttrName};
		String guid = null;
		byte[] keypair1 = null;
		byte[] keypair2 = null;
		Date kp1Updated = null;
		Date kp2Updated = null;
		Map<String, String> config = new HashMap<String, String>();
		Map<String, String> params = new HashMap<String, String> ();
    	LdapContext ldapContext = null;

    	try {
    		ldapContext = ldap.getLdapContext();
    		final Attributes attrs = ldapContext.getAttributes(LDAP_COMMON_DN, attrIds);
    		// If no attributes come back, guid and keypairs stay null and the maps stay empty, so
    		// defaults apply below.
    		if (attrs != null) {
    			guid = Util.processStringAttr(attrs,
    					null,
    					ATTR_CLUSTER_GUID,
    					true); // allowNull
    			keypair1 = Util.processBinaryAttr(attrs, keypair1AttrName);
    			keypair2 = Util.processBinaryAttr(attrs, keypair2AttrName);
    			config = Util.processNameValuePairsAttr(attrs,
    					null,
    					keypairConfigAttrName,
    					false); // allowNull


    			params = Util.processNameValuePairsAttr(attrs,
    					null,
    					keypairParamsAttrName,
    					false); // allowNull

    		}
    	} catch (NamingException e) {
    		final String msg = new StringBuffer()
    				.append(serviceName)
    				.append(": Unable to get cluster keypair data: ")
    				.append(e.getMessage())
    				.toString();
    		throw new SharedKeyPairException(msg, e);
    	} finally {
    		// Runs whether the read succeeded or threw, so the context is handed back before
    		// parsing begins.
    		Util.closeContext(ldapContext, true);
    	}

    	// Extract config
    	int kpLifetimeMins = Util.getIntNVP(config, NVP_KEYPAIR_LIFETIME_MINS, defaultKeypairLifetimeMins);
    	// The grace is then capped at one eighth of the lifetime, e.g. 60 minutes gives 3600 / 8 =
    	// 450 seconds, so a configured 600 becomes 450; a lifetime of 0 forces the grace to 0.
    	int kpReplicationGraceSecs = Util.getIntNVP(config, NVP_KEYPAIR_REPLICATION_GRACE_SECS, defaultKeypairReplicationGraceSecs);
    	
    	//  Ensure that the replication grace period does not exceed 1/8 of the lifetime value
	    kpReplicationGraceSecs = (int) Math.min(TimeUnit.MINUTES.toSeconds(kpLifetimeMins) / 8, kpReplicationGraceSecs);

    	// Extract params
	    final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_STRING);
	    // Times are stored as UTC, so parsing must use the same zone as setClusterKeyPairData.
	    dateFormat.setTimeZone(TimeZone.getTimeZone(UTC_STRING));
	    final String kp1UpdatedStr = params.get(NVP_KEYPAIR1_UPDATED);
	    // Blank or missing timestamps leave the date null instead of being parsed.
	    if (StringUtils.isNotBlank(kp1UpdatedStr)) {
		    kp1Updated = Util.getDateFromGeneralizedTime(params.get(NVP_KEYPAIR1_UPDATED), dateFormat);
	    }
	    final String kp2UpdatedStr = params.get(NVP_KEYPAIR2_UPDATED);
	    if (StringUtils.isNotBlank(kp2UpdatedStr)) {
		    kp2Updated = Util.getDateFromGeneralizedTime(params.get(NVP_KEYPAIR2_UPDATED), dateFormat);
	    }

	    // IDs and active ID come straight from params and may be null if never written.
	    return new KeyPairData(guid,
    			params.get(NVP_KEYPAIR1_ID),
    			params.get(NVP_KEYPAIR2_ID),
    			params.get(NVP_ACTIVE_KEYPAIR_ID),
    			keypair1,
    			keypair2,
    			kp1Updated,
    			kp2Updated,
    			kpLifetimeMins,
    			kpReplicationGraceSecs);	    
    }

    /**
     * Rejects incomplete data via isSet before touching LDAP, then replaces the keypair blobs and
     * params on the common entry.
     */
    @Override    
    public void setClusterKeyPairData(KeyPairData data) throws SharedKeyPairException {
    	ensureInitialized();

    	// Ensure complete before writing data to LDAP
    	if (!data.isSet()) {
    		final String msg = new StringBuffer()
    				.append(serviceName)
    				.append(": Unable to set cluster keypair data. Incomplete data: ")
    				.append(data)
    				.toString();
    		throw new SharedKeyPairException(msg);
    	}

    	LdapContext ldapContext = null;

    	try {
    		ldapContext = ldap.getLdapContext();

    		// Blobs and params go in one modifyAttributes call, so they are written together; the
    		// config attribute is not touched, leaving lifetime settings as they were.
    		final ModificationItem[] mods = new ModificationItem[3];
    		final Attribute attrKeypair1 = new BasicAttribute(keypair1AttrName, data.getKeyPair1());
    		final Attribute attrKeypair2 = new BasicAttribute(keypair2AttrName, data.getKeyPair2());
    		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrKeypair1);
    		mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrKeypair2);

    		final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_STRING);
    		dateFormat.setTimeZone(TimeZone.getTimeZone(UTC_STRING));

    		final Map<String,String> nvps = new HashMap<>(5);
    		nvps.put(NVP_KEYPAIR1_ID, data.getId1());
    		nvps.put(NVP_KEYPAIR2_ID, data.getId2());
    		nvps.put(NVP_ACTIVE_KEYPAIR_ID, data.getActiveId());
    		nvps.put(NVP_KEYPAIR1_UPDATED, dateFormat.format(data.getKp1Updated()));
    		nvps.put(NVP_KEYPAIR2_UPDATED, dateFormat.format(data.getKp2Updated()));
            // REPLACE sets the whole multi-valued params attribute to exactly these five pairs, so
            // any other pairs stored there are dropped.
            final Attribute params = new BasicAttribute(keypairParamsAttrName);
        	for (String nvp : Util.nameValuePairAttrAsStringList(nvps)) {
            	params.add(nvp);
            }
    		mods[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, params);

    		ldapContext.modifyAttributes(LDAP_COMMON_DN, mods);
    	} catch (NamingException e) {
    		final String msg = new StringBuffer()
    				.append(serviceName)
    				.append(": Unable to set cluster keypair data: ")
    				.append(e.getMessage())
    				.toString();
    		throw new SharedKeyPairException(msg, e);
    	} finally {
    		Util.closeContext(ldapContext, true);
    	}
    }    

	/**
	 * Records this server's current keypair IDs on its own server entry, replacing the whole state
	 * attribute.
	 */
	@Override
	public void setBrokerKeyState(KeyPairMetaData data) throws SharedKeyPairException {
    	ensureInitialized();

    	LdapContext ldapContext = null;

    	try {
    		ldapContext = ldap.getLdapContext();

    		final ModificationItem[] mods = new ModificationItem[1];
    		final Map<String,String> nvps = new HashMap<>(2);
    		nvps.put(NVP_KEYPAIR1_ID, data.getId1());
    		nvps.put(NVP_KEYPAIR2_ID, data.getId2());
            final Attribute params = new BasicAttribute(keypairStateAttrName);
        	for (String nvp : Util.nameValuePairAttrAsStringList(nvps)) {
            	params.add(nvp);
            }
    		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, params);

    		// getServerRdn throws if this server's entry cannot be found, which happens inside the
    		// try after a context was taken.
    		ldapContext.modifyAttributes(getServerRdn(), mods);
    	} catch (NamingException e) {
    		final String msg = new StringBuffer()
    				.append(serviceName)
    				.append(": Unable to set broker key state: ")
    				.append(e.getMessage())
    				.toString();
    		throw new SharedKeyPairException(msg, e);
    	} finally {
    		Util.closeContext(ldapContext, true);
    	}
	}
    
	/**
	 * Searches all server entries below the server properties container and maps each host name to
	 * its recorded keypair IDs, tagged with the given cluster GUID.
	 */
	@Override
	public Map<String, KeyPairMetaData> getAllBrokerKeyStates(String clusterGuid) throws SharedKeyPairException {
    	ensureInitialized();
    	
		final String[] attributesToReturn = new String[] {ATTR_SERVER_DNS, keypairStateAttrName};
		// Matches property entries, excluding those flagged as security servers or gateways.
		final String filter = "(&(objectclass=pae-VDMProperties)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))";
		final SearchControls ctls = new SearchControls();
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		ctls.setReturningAttributes(attributesToReturn);
    	LdapContext ldapContext = null;
    	Map<String, KeyPairMetaData> keyStates = new HashMap<>();

    	try {
    		ldapContext = ldap.getLdapContext();
    		final NamingEnumeration<SearchResult> results =
    				ldapContext.search(RDN_SERVER_PROPERTIES, filter, ctls);

    		while (results.hasMore()) {  
    			final SearchResult res = results.nextElement();
    			final Attributes attrs = res.getAttributes();    			
    			final String name = Util.processStringAttr(attrs, null, ATTR_SERVER_DNS, true);

    			final Map<String, String> params = Util.processNameValuePairsAttr(attrs,
    					null,
    					keypairStateAttrName,
    					false); // allowNull
 
    			// Servers without a host name are skipped; a server with no state attribute still
    			// appears, with unset IDs.
    			if (name != null) {
    				final KeyPairMetaData data = new KeyPairMetaData(clusterGuid);
    				if (params != null) {
    					final String kp1Id = params.get(NVP_KEYPAIR1_ID);
    					if (kp1Id != null) {
    						data.setId1(kp1Id);
    					}
    					final String kp2Id = params.get(NVP_KEYPAIR2_ID);
    					if (kp2Id != null) {
    						data.setId2(kp2Id);
    					}
    				}
    				// If two entries share a host name, the later search result overwrites the
    				// earlier one.
    				keyStates.put(name, data);
    			}
    		}
    	} catch (NamingException e) {
    		final String msg = new StringBuffer()
    				.append(serviceName)
    				.append(": Unable to get all broker key states: ")
    				.append(e.getMessage())
    				.toString();
    		throw new SharedKeyPairException(msg, e);
    	} finally {
    		Util.closeContext(ldapContext, true);
    	}

    	return keyStates;
	}
    
    /**
     * Helper function to cache the RDN of the server.
     */
    private synchronized String getServerRdn() throws SharedKeyPairException {
        // Synchronized so concurrent callers share one lookup; a null result is not cached, so the
        // next call tries again.
        if (serverRdn == null) {
            serverRdn = Util.determineServerRdn();
        }
        if (serverRdn == null) {
            throw new SharedKeyPairException("Unable to find server entry in LDAP");
        }
        // Normalise server rdn before using in LDAP operations
	    serverRdn = Util.normaliseDN(serverRdn);
        // The cached value has been normalised, and it is normalised again on each call before
        // being returned.
        return serverRdn;
    }

    /**
     * Guards every public method against use before initialize.
     */
    private void ensureInitialized() throws SharedKeyPairException {
    	if (!initialised) {
    		throw new SharedKeyPairException("CommonKeyPairLdapHandler not initialised");
    	}
    }
}
