package com.solbevo.vdi.adamwrapper.ldap;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.common.fsp.FSPUpdateTask;
import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.common.winauth.UserContextFactory;
import com.solbevo.vdi.common.winauth.WinAuthCodifiedException;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.common.winauth.sasl.WinAuthLdapContext;
import com.solbevo.vdi.common.winauth.sasl.WinAuthProvider;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.RefCount;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.logger.Logger;

import java.security.Security;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper around a DirContext to make interface to ADAM less painful.
 *
 */
public class VDIContext implements AutoCloseable {
    /**
     * Initialize logger.
     */
    private static Logger log = Logger.getLogger(VDIContext.class);

    /**
     * System property which is set to the value of the ADAM URL.
     */
    private final static String ADAM_URL_PROPERTY_NAME = "ADAM_URL";
    /**
     * Default value for the ADAM_URL property.
     */
    private final static String ADAM_URL_DEFAULT_VALUE = "ldap://localhost:389";

    /**
     * System property which is set to the value of the base DN.
     */
    private final static String ADAM_ROOT_DN_PROPERTY_NAME = "ADAM_ROOT_DN";
    /**
     * System property which is set to the value of the global base DN.
     */
    private final static String ADAM_GLOBAL_ROOT_DN_PROPERTY_NAME = "ADAM_GLOBAL_ROOT_DN";

    /**
     * Prefix for < user >.
     */
    private final static String PREFIX_USER = "OU=People,";

    /**
     * Prefix for < Virtual Center configuration >.
     */
    private final static String PREFIX_VC = "OU=VirtualCenter,OU=Properties,";

    /**
     * Prefix for < Capacity Server configuration >.
     */
    private final static String PREFIX_CAPACITY_SERVER = "OU=CapacityServer,OU=Properties,";

    /**
     * Prefix for < vm instance >.
     */
    private final static String PREFIX_VM = "OU=Servers,";

    /**
     * Prefix for < desktop >.
     */
    private final static String PREFIX_DESKTOP = "OU=Applications,";

    /**
     * Prefix for < desktop Pool >.
     */
    private final static String PREFIX_DESKTOPPOOL = "OU=Server Groups,";

    /**
     * Prefix for < Endpoint >.
     */
    private final static String PREFIX_ENDPOINT = "OU=Hosts,";

    /**
     * Prefix for < SecurityIdentifiers >.
     */
    private final static String PREFIX_PRINCIPAL = "CN=ForeignSecurityPrincipals,";

    /**
     * Prefix for windows /Samba groups.
     */
    private final static String PREFIX_GROUP = "OU=Groups,";

    /**
     * Prefix for < Database Configuration >.
     */
    private final static String PREFIX_DATABASE = "OU=Database,OU=Properties,";

    /**
     * Prefix for < Connection Broker >.
     */
    private final static String PREFIX_CONNECTION_BROKER = "OU=Server,OU=Properties,";

    /**
     * Prefix for < Global Configuration >.
     */
    private final static String PREFIX_GLOBAL_CONFIGURATION = "OU=GLOBAL,OU=Properties,";

    /**
     * Prefix for < Configuration > of LMV.
     */
    private final static String PREFIX_LMV_GLOBAL_CONFIGURATION = "OU=GLOBAL,OU=LMV,OU=Properties,";

    /**
     * Prefix for <Applications>.
     */
    private final static String PREFIX_APP = "OU=Applications,";

    /**
     * Prefix for <AppSource>.
     */
    private final static String PREFIX_APPSOURCE = "OU=Package Source,OU=Properties,";

    /**
     * Prefix for <Packages>.
     */
    private final static String PREFIX_PACKAGE = "OU=Packages,";

    /**
     * Prefix for <Settings>.
     */
    private final static String PREFIX_USER_DESKTOP_SETTING = "OU=Properties,";

    /**
     * Prefix for <Event Template>.
     */
    private final static String PREFIX_EVENT_TEMPLATE = "OU=Event,OU=Global,OU=Properties,";

    /**
     * Prefix for App Group.
     */
    private final static String PREFIX_APPGROUP = "OU=Applications,";

    /**
     * Prefix for Folders.
     */
    private final static String PREFIX_FOLDER = "OU=Groups,";

    /**
     * Prefix for Roles.
     */
    private final static String PREFIX_ROLE = "OU=Groups,";

    /**
     * Prefix for < Policies container>.
     */
    private final static String PREFIX_POLICY = "OU=Policies,";

    /**
     * Prefix for < mVDI Policies container>.
     */
    private final static String PREFIX_MVDI_POLICY = "OU=mVDI,OU=Policies,";

    /**
     * Prefix for VDM Policies container.
     */
    private final static String PREFIX_VDM_POLICY = "OU=VDM,OU=Policies,";

    /**
     * Prefix for < Virtual Profile Policies container>.
     */
    private final static String PREFIX_VP_POLICY = "OU=Virtual Profile,OU=Policies,";

    /**
     * Prefix for CVP Policies container.
     */
    private final static String PREFIX_CVP_POLICY = "OU=Endpoint,OU=Policies,";

    /**
     * Prefix for ThinApp Policies container.
     */
    private final static String PREFIX_THINAPP_POLICY = "OU=ThinApp,OU=Policies,";

    /**
     * Prefix for < Transfer Server >.
     */
    private final static String PREFIX_TRANSFERSERVER = "OU=Transfer Server, OU=Properties,";

    /**
     * Prefix for < Admin UI preference settings >.
     */
    private final static String PREFIX_ADMIN_UI_PREF_SETTING = "OU=Properties,";

    /**
     * Prefix for < UEM Server Configuration >.
     */
    private final static String PREFIX_UEM_SERVER = "OU=UEMServers,OU=Properties,";

    /**
     * Prefix for < External Server Configuration >.
     */
    private final static String PREFIX_EXTERNAL_SERVER = "OU=ExternalServers,OU=Properties,";

    /**
     * Prefix for < JWT authenticator Configuration >.
     */
    private final static String PREFIX_JWT_AUTHENTICATOR = "OU=Authenticator,OU=Properties,";

    /**
     * Binary attributes.
     */
    private final static String BINARY_ATTRIBUTES = "java.naming.ldap.attributes.binary";

    /**
     * Prefix for < DataDisk >.
     */
    private final static String PREFIX_DD = "OU=Data Disks,";

    /**
     * Prefix for < Radius Authenticator Configuration >.
     */
    private final static String PREFIX_RADIUS_AUTHENTICATOR = "OU=Authenticator,OU=Properties,";

    /**
     * Property name for LDAP connect timeout
     *
     */
    private static final String LDAP_CONNECT_TIMEOUT_ATTRIBUTE = "com.sun.jndi.ldap.connect.timeout";
    /**
     * Property name for LDAP read timeout
     *
     */
    private static final String LDAP_READ_TIMEOUT_ATTRIBUTE = "com.sun.jndi.ldap.read.timeout";
    /**
     * Default value for LDAP connection timeout Default value 20 s
     *
     */
    private static final long DEFAULT_LDAP_CONNECT_TIMEOUT_MS = 20000;
    /**
     * Default value for LDAP read timeout Default value 30 s
     *
     */
    private static final long DEFAULT_LDAP_READ_TIMEOUT_MS = 30000;

    /**
     * Partition name comes from LdapPartitionUtil in lowercase. It is used only when
     * ADAM_GLOBAL_ROOT_DN is not set as a system property.
     */
    public static String getAdamGlobalDnDefaultValue() {
        return LdapPartitionUtil.getInstance().getLowercaseGlobalApplicationPartition();
    }

    /**
     * Application partition used as the base DN when ADAM_ROOT_DN is not set. getPoolDN always
     * uses this value and ignores the property.
     */
    public static String getAdamRootDnDefaultValue() {
        return LdapPartitionUtil.getInstance().getApplicationPartition();
    }

    /**
     * Server we are connecting to.
     */
    private String server = null;
    /**
     * Service principal for the "ldap" service, filled by init() and passed to the SASL layer on
     * every connection.
     */
    private String localSPN = null;

    /**
     * Connection context.
     */
    private VDIDirContextDecorator ctx = null;
    /**
     * User login context
     */
    private RefCount<UserContext> userCtx = null;
    /**
     * Link to cloned UserContexts
     */
    private List<RefCount<UserContext>> secondaryContexts = new ArrayList<>();

    /**
     * True only for contexts bound to the process's own identity. Only these can go back into
     * defaultCtxPool on release.
     */
    private boolean isDefault = false;
    /**
     * Opaque per-context value kept for callers. Pooling does not clear it.
     */
    private Object myPermissions;

    /**
     * Bumped by clearPooledContext. A context built under an older generation is disposed on
     * release instead of being pooled.
     */
    private static volatile long poolGeneration = 0;
    /**
     * Generation seen when this instance was built. Compared with poolGeneration in
     * releaseVDIContext.
     */
    private final long contextGeneration;

    /**
     * VDIContext pool.
     */
    private static List<VDIContext> defaultCtxPool = new ArrayList<>();

    /**
     * Timeout for establishing the LDAP connection.
     */
    public long ldapConnectTimeoutMs;
    /**
     * Timeout for reading an LDAP response.
     */
    public long ldapReadTimeoutMs;

    /**
     * Constructor with protected access.
     *
     * @param username Username
     * @param passwd   Password
     * @param domain   Domain (or UPN)
     * @throws ADAMConnectionFailedException If log in failed
     */
    protected VDIContext(String username, String passwd, String domain) throws ADAMConnectionFailedException {
        try {
            init();
            // The generation is captured before connecting. If the pool is cleared while the
            // connection is being opened, this context counts as stale and will not be pooled.
            this.contextGeneration = poolGeneration;
            createRootContext(username, passwd, domain);
        } catch (ADAMConnectionFailedException e) {
            log.debug("Create ADAM connection failed: " + e);
            throw e;
        }
    }

    /**
     * Constructor with protected access.
     *
     * @param userContext User whose creds we'll use
     * @throws ADAMConnectionFailedException if password is incorrect, no
     *                                       connection etc.
     */
    protected VDIContext(UserContext userContext) throws ADAMConnectionFailedException {
        try {
            // init() must run first: newLdapContext needs the server URL, the timeouts and
            // localSPN it sets.
            init();
            this.contextGeneration = poolGeneration;
            // A null userContext marks this as a default context, which makes it eligible for
            // pooling.
            setUserContext(userContext);
            this.ctx = new VDIDirContextDecorator(newLdapContext(), this);
        } catch (NamingException e) {
            log.debug("Create ADAM connection failed: " + e);
            throw new ADAMConnectionFailedException(ADAMConnectionFailedException.ERROR_ADAM_AUTH_UNKNOWN,
                    "Failed to connect to ADAM, error: " + e.getMessage(), e);
        }
    }

    /**
     * Initialize common internal stuff.
     */
    private synchronized void init() throws ADAMConnectionFailedException {
        // Reread on every construction, so a change to the ADAM_URL property affects only new
        // contexts. Normalization failure is reported with the raw value.
        server = System.getProperty(ADAM_URL_PROPERTY_NAME, ADAM_URL_DEFAULT_VALUE);
        try {
            server = NetworkAddressUtil.normalizeURIString(server);
        } catch (Exception e) {
            throw new ADAMConnectionFailedException("Invalid URL '" + server + "': " + e.getMessage());
        }

        // Connect timeout is fixed at 20000 ms. The read timeout comes from LdapContextManager so
        // it matches the shared pool setting.
        ldapConnectTimeoutMs = DEFAULT_LDAP_CONNECT_TIMEOUT_MS;
        ldapReadTimeoutMs = LdapContextManager.getInstance().getReadTimeout();

        try {
            localSPN = WinAuthUtils.getLocalSPN("ldap");
        } catch (WinAuthException e) {
            throw new ADAMConnectionFailedException(ADAMConnectionFailedException.ERROR_ADAM_AUTH_UNKNOWN,
                    "Failed to get local SPN: " + e.getMessage(), e);
        }
    }

    /**
     * Get REALM kerberos TGT
     *
     * @param username user name
     * @param passwd   password
     * @param domain   REALM name
     * @throws ADAMConnectionFailedException if log in to the <code>ADAM</code>
     *                                       fails
     */
    private void setUserContext(String username, String passwd, String domain)
            throws ADAMConnectionFailedException {
        try {
            // Obtain a tgt for the passed username.
            if (username == null) {
                // A null username means the process's own credentials. The context is then flagged
                // default and can be pooled on release.
                userCtx = new RefCount<>(UserContextFactory.currentContext());
                isDefault = true;
            } else {
                userCtx = new RefCount<>(UserContextFactory.userContext(domain, username, passwd));
                isDefault = false;
            }
        } catch (WinAuthCodifiedException e) {
            log.debug("ADAM login failed: " + e);
            throw new ADAMConnectionFailedException(e);

        } catch (WinAuthException e) {
            log.debug("ADAM login failed: " + e);
            throw new ADAMConnectionFailedException(ADAMConnectionFailedException.ERROR_ADAM_AUTH_UNKNOWN,
                    "Logon failed, error: " + e.getMessage(), e);
        }
    }

    /**
     * Set the given user context
     *
     * @param userContext            The user context
     */
    private void setUserContext(final UserContext userContext)  {
        userCtx = new RefCount<>(userContext);
        // isDefault is derived from the argument, so the pooling rule matches the string-based
        // path: null means default.
        isDefault = (userContext == null);
    }

    /**
     * Create a context for another user whose credentials we use
     *
     * @param username          user (logon) name
     * @param domain            domain name
     * @param encryptedPassword encrypted password, as expected by kerberos
     *                          ticket lookup
     */
    public void createSecondaryContext(String username, String domain, String encryptedPassword)
            throws WinAuthException {
        try {
            // Logs on with the supplied domain credentials. A failure is logged and rethrown
            // unchanged.
            RefCount<UserContext> secondaryCtx = new RefCount<UserContext>(UserContextFactory.
                    userContext(domain, username, encryptedPassword));
            synchronized (secondaryContexts) {
                // Replaces any earlier context for the same domain while holding the list lock, so
                // at most one secondary context per domain exists at a time.
                deleteSecondaryContextsForDomain(secondaryCtx.get().getUserDomain());
                secondaryContexts.add(secondaryCtx);
            }
            // Requested after leaving the list lock.
            FSPUpdateTask.getInstance().requestFSPUpdate(secondaryCtx);
        } catch (WinAuthException e) {
            log.warn("Failed to create secondary user context: " + e);
            throw e;
        }
    }

    /**
     * return a list of all current secondary context tokens
     *
     * @return copies of the secondary user context tokens
     */
    public List<String> getSecondaryContextTokens() {
        List<String> contextList = new ArrayList<String>();
        synchronized (secondaryContexts) {
            for (RefCount<UserContext> c : secondaryContexts) {
                // Each entry yields a token copy, so callers never hold the live token of a
                // context this instance may later decRef.
                contextList.add(c.get().getUserCtxCopy());
            }
        }
        return contextList;
    }

    /**
     * Domain match is case-insensitive. References are dropped only after leaving this method's
     * own synchronized block.
     */
    private void deleteSecondaryContextsForDomain(String domain) {
        ArrayList<RefCount<UserContext>> removeList = new ArrayList<RefCount<UserContext>>();
        synchronized (secondaryContexts) {
            for (RefCount<UserContext> c : secondaryContexts) {
                if (c.get().getUserDomain().equalsIgnoreCase(domain)) {
                    removeList.add(c);
                }
            }
            // removeAll with the collected list, because removing while iterating
            // secondaryContexts would throw ConcurrentModificationException.
            secondaryContexts.removeAll(removeList);
        }
        for (RefCount<UserContext> c : removeList) {
            RefCount.decRef(c);
        }

    }

    /**
     * Delete all secondary contexts and remove the refcounts that this
     * VDIContext holds on them. This needs to be done outside the lock on the
     * secondaryContexts or deadlock is possible
     */
    private void deleteAllSecondaryContexts() {
        ArrayList<RefCount<UserContext>> contexts;
        synchronized (secondaryContexts) {
            contexts = new ArrayList<RefCount<UserContext>>(secondaryContexts);
            secondaryContexts.clear();
        }
        // Drops the single reference this instance took on each context when it was created.
        for (RefCount<UserContext> ctx : contexts) {
            RefCount.decRef(ctx);
        }
    }

    /**
     * Create a context
     */
    private LdapContext newLdapContext() throws NamingException {
        Hashtable<Object, Object> env = new Hashtable<Object, Object>();
        // Runs on every connection. Security.insertProviderAt installs a provider of a given name
        // only once, so later calls return -1 and change nothing.
        Security.insertProviderAt(new WinAuthProvider(), 1);

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); //$NON-NLS-1$
        env.put(Context.PROVIDER_URL, server);

        // SASL GSS-SPNEGO bind. The two following keys carry the SPN and user context read during
        // that bind.
        env.put(Context.SECURITY_AUTHENTICATION, "GSS-SPNEGO");
        env.put("com.solbevo.vdi.common.winauth.sasl.spn", localSPN);
        env.put("com.solbevo.vdi.common.winauth.sasl.user",
                getUserContext() != null ? getUserContext() : UserContextFactory.currentContext());
        // JNDI expects these timeouts as strings in milliseconds.
        env.put(LDAP_CONNECT_TIMEOUT_ATTRIBUTE, Long.toString(ldapConnectTimeoutMs));
        env.put(LDAP_READ_TIMEOUT_ATTRIBUTE, Long.toString(ldapReadTimeoutMs));
        // The listed attributes come back as byte[] instead of String. An attribute missing from
        // this list would be decoded as text.
        env.put(BINARY_ATTRIBUTES, "pae-SecurIDConf pae-DisplayIcon pae-IconData pae-RdsLicenseData objectGUID "
                + "pae-ClusterEncryptionData pae-PersistentGUID");
        // Referrals returned by the server are chased automatically rather than raised as
        // ReferralException.
        env.put(Context.REFERRAL, "follow");
        return WinAuthLdapContext.create(this, (Hashtable) env, null);
    }

    /**
     * Create the connection context
     *
     * @throws ADAMConnectionFailedException If log in to the <code>ADAM</code>
     *                                       fails
     */
    private void createRootContext(String username, String passwd, String domain)
            throws ADAMConnectionFailedException {
        // The user context is set before connecting, because the bind needs credentials.
        setUserContext(username, passwd, domain);

        try {
            this.ctx = new VDIDirContextDecorator(newLdapContext(), this);
        } catch (NamingException e) {
            log.debug("Create ADAM connection failed: " + e);
            throw new ADAMConnectionFailedException(ADAMConnectionFailedException.ERROR_ADAM_AUTH_UNKNOWN,
                    "Failed to connect to ADAM, error: " + e.getMessage(), e);
        }
    }

    /**
     * Get LDAP Context (for generic ADAM access.)
     *
     * @return LDAPContext
     */
    public DirContext getDirContext() {
        return this.ctx;
    }

    /**
     * Get the internal ADAM context.
     *
     * @return the ADAM Context as an LdapContext.
     */
    public LdapContext getLdapContext() {
        try {
            // Cheap probe: reads the root entry with an empty attribute list. A failure is only
            // logged at debug, and the same decorator is returned either way.
            ctx.getAttributes("", new String[0]);
        } catch (NamingException e) {
            if (log.isDebugEnabled()) {
                log.debug("getLdapContext, test connection failed: " + e);
            }
        }
        return this.ctx;
    }

    /**
     * Get the user context.
     *
     * @return the user context.
     */
    public UserContext getUserContext()  {
        if (userCtx != null) {
            // Null before a user context is set, and after disposeContext.
            return userCtx.get();
        } else {
            return null;
        }
    }

    /** retrieve the refcounter for this session's user context
     *
     * @return session's user context refcounter or null
     */
    public RefCount<UserContext> getRefCountedUserContext() {
        return userCtx;
    }

    /**
     * Get the user context token.
     *
     * @return the user context token
     */
    public String getUserContextToken() {
        String token = null;
        // Null when there is no user context, or when the counted reference holds null, as for
        // default contexts.
        if (userCtx != null && userCtx.get() != null) {
            token = userCtx.get().getUserCtxCopy();
        }
        return token;
    }

    /**
     * Return the base DN.
     *
     * @return the base DN.
     */
    public String getBaseDN() {
        // Read from the system property on each call, so the section getters below follow a
        // property change at once. For example, base "DC=a,DC=b" gives getUserBaseDN() =
        // "OU=People,DC=a,DC=b".
        return System.getProperty(ADAM_ROOT_DN_PROPERTY_NAME, VDIContext.getAdamRootDnDefaultValue());
    }

    /**
     * Return the global base DN.
     *
     * @return the global base DN.
     */
    public String getGlobalBaseDN() {
        return System.getProperty(ADAM_GLOBAL_ROOT_DN_PROPERTY_NAME, VDIContext.getAdamGlobalDnDefaultValue());
    }

    /**
     * Return the < user > section DN.
     *
     * @return the < user > section DN.
     */
    public String getUserBaseDN() {
        return PREFIX_USER + getBaseDN();
    }

    /**
     * Return the < VC > section DN.
     *
     * @return the < VC > section DN.
     */
    public String getVCBaseDN() {
        return PREFIX_VC + getBaseDN();
    }

    /**
     * Return the Capacity Server base section DN.
     *
     * @return the Capacity Server base section DN.
     */
    public String getCapacityServerBaseDN() {
        return PREFIX_CAPACITY_SERVER + getBaseDN();
    }

    /**
     * Return the < VM Instance > section DN.
     *
     * @return the < VM Instance > section DN.
     */
    public String getVMBaseDN() {
        return PREFIX_VM + getBaseDN();
    }

    /**
     * Return the data disk section DN.
     *
     * @return the data disk base section DN.
     */
    public String getDataDiskBaseDN() {
        return PREFIX_DD + getBaseDN();
    }

    /**
     * Return the < Desktop > section DN.
     *
     * @return the < Desktop > section DN.
     */
    public String getDesktopBaseDN() {
        return PREFIX_DESKTOP + getBaseDN();
    }

    /**
     * Return the < APP > section DN (Same as Desktop).
     *
     * @return the < Application> section DN.
     */
    public String getAppBaseDN() {
        // PREFIX_DESKTOP and PREFIX_APP hold the same value, so applications and desktops share
        // one container.
        return PREFIX_DESKTOP + getBaseDN();
    }

    /**
     * Return the < APP Source > section DN.
     *
     * @return the < APP Source > section DN.
     */
    public String getAppSourceBaseDN() {
        return PREFIX_APPSOURCE + getBaseDN();
    }

    /**
     * Return the < App Group > section DN (same as desktop).
     *
     * @return the < App Group> section DN.
     */
    public String getAppGroupBaseDN() {
        // Same container as desktops and applications.
        return PREFIX_APPGROUP + getBaseDN();
    }

    /**
     * Return the < Packages > section DN.
     *
     * @return the < Packages> section DN.
     */
    public String getPackageBaseDN() {
        return PREFIX_PACKAGE + getBaseDN();
    }

    /**
     * Return the <Folder> section DN.
     *
     * @return the < Folder> section DN.
     */
    public String getFolderBaseDN() {
        // Folders and roles resolve to the same "OU=Groups," container as groups.
        return PREFIX_FOLDER + getBaseDN();
    }

    /**
     * Like getFolderBaseDN, but under the global base DN.
     */
    public String getGlobalFolderBaseDN() {
        return PREFIX_FOLDER + getGlobalBaseDN();
    }

    /**
     * Return the <Roles> section DN.
     *
     * @return the < Roles> section DN.
     */
    public String getRoleBaseDN() {
        return PREFIX_ROLE + getBaseDN();
    }

    /**
     * Return the < Desktop Pool > section DN.
     *
     * @return the < Desktop Pool > section DN.
     */
    public String getDesktopPoolBaseDN() {
        return PREFIX_DESKTOPPOOL + getBaseDN();
    }

    /**
     * Return the < Endpoint > section DN.
     *
     * @return the < Endpoint > section DN.
     */
    public String getEndpointBaseDN() {
        return PREFIX_ENDPOINT + getBaseDN();
    }

    /**
     * Return the < Security IDs > section DN.
     *
     * @return the < Security IDs > section DN.
     */
    public String getPrincipalBaseDN() {
        return PREFIX_PRINCIPAL + getBaseDN();
    }

    /**
     * Return the <users/groups> section DN.
     *
     * @return the <users/groups> section DN.
     */
    public String getGroupBaseDN() {
        return PREFIX_GROUP + getBaseDN();
    }

    /**
     * Return the < Database Properties> section DN.
     *
     * @return the < DB Properties> section DN.
     */
    public String getDatabaseBaseDN() {
        return PREFIX_DATABASE + getBaseDN();
    }

    /**
     * Return the < Connection Broker Properties> section DN.
     *
     * @return the < Connection Broker Properties> section DN.
     */
    public String getConnectionBrokerBaseDN() {
        return PREFIX_CONNECTION_BROKER + getBaseDN();
    }

    /**
     * Return the < Global Configuration> section DN.
     *
     * @return the < Global Configuration> section DN.
     */
    public String getGlobalConfigurationBaseDN() {
        return PREFIX_GLOBAL_CONFIGURATION + getBaseDN();
    }

    /**
     * Return the < Configuration LMV> section DN.
     *
     * @return the < Configuration LMV> section DN.
     */
    public String getLMVGlobalConfigurationBaseDN() {
        return PREFIX_LMV_GLOBAL_CONFIGURATION + getBaseDN();
    }

    /**
     * Return the < Policy container base> section DN.
     *
     * @return the < Policy container base> section DN.
     */
    public String getPolicyBaseDN() {
        return PREFIX_POLICY + getBaseDN();
    }

    /**
     * Return the < mVDI Policy container base> section DN.
     *
     * @return the < mVDI Policy container base> section DN.
     */
    public String getMVDIPolicyBaseDN() {
        return PREFIX_MVDI_POLICY + getBaseDN();
    }

    /**
     * Return the VDMPolicy container base> section DN.
     *
     * @return the < VDM Policy container base> section DN.
     */
    public String getVDMPolicyBaseDN() {
        return PREFIX_VDM_POLICY + getBaseDN();
    }

    /**
     * Return the < Virtual Profile Policy container base> section DN.
     *
     * @return the < Virtual Profile Policy container base> section DN.
     */
    public String getVirtualProfilePolicyBaseDN() {
        return PREFIX_VP_POLICY + getBaseDN();
    }

    /**
     * Return the < Endpoint Policy container base> section DN.
     *
     * @return the < Endpoint Policy container base> section DN.
     */
    public String getCVPPolicyBaseDN() {
        return PREFIX_CVP_POLICY + getBaseDN();
    }

    /**
     * Return the < ThinApp Policy container base> section DN.
     *
     * @return the < ThinApp Policy container base> section DN.
     */
    public String getThinAppPolicyBaseDN() {
        return PREFIX_THINAPP_POLICY + getBaseDN();
    }

    /**
     * Return the < Transfer Server> section DN.
     *
     * @return the < Transfer Server > section DN.
     */
    public String getTransferServerBaseDN() {
        // The prefix keeps a space after its first comma, so this DN differs as a string from one
        // written without it.
        return PREFIX_TRANSFERSERVER + getBaseDN();
    }

    /**
     * Return the < User Desktop Settings > section DN.
     *
     * @return the < User Desktop Settings > section DN.
     */
    public String getUserDesktopSettingBaseDN() {
        // Resolves to the same DN as getAdminUiPrefBaseDN: "OU=Properties," plus the base DN.
        return PREFIX_USER_DESKTOP_SETTING + getBaseDN();
    }

    /**
     * Return the < Event Template > section DN.
     *
     * @return the < Event Template > section DN.
     */
    public String getEventTemplateBaseDN() {
        return PREFIX_EVENT_TEMPLATE + getBaseDN();
    }

    /**
     * Return the < RADIUS Authenticator > section DN.
     *
     * @return the < RADIUS Authenticator > section DN.
     */
    public String getRADIUSAuthenticatorBaseDN() {
        // RADIUS, SAML and JWT authenticators all resolve to "OU=Authenticator,OU=Properties,"
        // under the base DN.
        return PREFIX_RADIUS_AUTHENTICATOR + getBaseDN();
    }

    /**
     * Return the < SAML Authenticator > section DN.
     *
     * @return the < SAML Authenticator > section DN.
     */
    public String getSAMLAuthenticatorBaseDN() {
        // Uses the RADIUS prefix, so SAML entries share that container.
        return PREFIX_RADIUS_AUTHENTICATOR + getBaseDN();
    }

    /**
     *
     * @return the < UEM Server > section DN.
     */
    public String getUEMServerBaseDN() {
        return PREFIX_UEM_SERVER + getBaseDN();
    }

    /**
     *
     * @return the < External Server > section DN.
     */
    public String getExternalServerBaseDN() {
        return PREFIX_EXTERNAL_SERVER + getBaseDN();
    }

    /**
     *
     * @return the < JWT authenticator > section DN.
     */
    public String getJwtAuthenticatorDN() {
        return PREFIX_JWT_AUTHENTICATOR + getBaseDN();
    }

    /**
     * Return the < Admin UI Pref Settings> section DN.
     *
     * @return the < Admin UI Pref Settings > section DN.
     */
    public String getAdminUiPrefBaseDN() {
        return PREFIX_ADMIN_UI_PREF_SETTING + getBaseDN();
    }

    /**
     * There is a connection pool elsewhere, close real context
     */
    public void disposeContext() {
        try {
            if (ctx != null) {
                // Close failures are only logged. The references below are released even if the
                // close fails.
                ctx.close();
            }
        } catch (final NamingException e) {
            log.debug("Release ADAM connection failed: " + e);
        }

        ctx = null;
        // Drops this instance's reference on the primary user context, then the references on its
        // secondary contexts.
        RefCount.decRef(userCtx);
        userCtx = null;

        deleteAllSecondaryContexts();
    }

    public void releaseVDIContext() {
        // Only default contexts with a live connection can be pooled. All others are disposed.
        if (isDefault && ctx != null) {
            synchronized (defaultCtxPool) {
                // Stale generations are not pooled. The cap lets the pool reach 201 entries: a
                // release seen at size 200 is still added. Nothing is reset first, so
                // myPermissions and any secondary contexts stay for the next borrower.
                if (contextGeneration == poolGeneration && defaultCtxPool.size() <= 200) {
                    // return to the pool for reuse
                    defaultCtxPool.add(this);
                    return;
                }
            }
        }

        disposeContext();
    }

    @Override
    public void close() {
        // try-with-resources therefore returns default contexts to the pool instead of always
        // closing them.
        releaseVDIContext();
    }

    /**
     * Dispose given VDIContext
     * @param ctx given VDIContext
     */
    public static void release(final VDIContext ctx) {
        // Null-tolerant, so callers can release in a finally block without checking for null.
        if (ctx != null) {
            ctx.releaseVDIContext();
        }
    }

    /**
     * Get default ADAM context - if necessary create one.
     *
     * @return A VDIContext with no user associated.
     * @throws ADAMConnectionFailedException When logging in ot ADAM fails.
     */
    public static VDIContext getDefaultContext() throws ADAMConnectionFailedException {
        // Unlocked fast path. Size is checked again under the lock because another thread may take
        // the last entry between the two reads.
        if (defaultCtxPool.size() != 0) {
            synchronized (defaultCtxPool) {
                if (defaultCtxPool.size() != 0) {
                    // take a context from the pool
                    return defaultCtxPool.remove(0);
                }
            }
        }

        // no context in pool - return a new one
        return new VDIContext(null, null, null);
    }

    /**
     * Get a new unpooled default context
     *
     * @return A VDIContext with no user associated.
     * @throws ADAMConnectionFailedException When logging in ot ADAM fails.
     */
    public static VDIContext getDefaultContextUnpooled() throws ADAMConnectionFailedException {
        // Built like a default context but flagged non-default, so releasing it always disposes
        // it.
        final VDIContext unpooledContext = new VDIContext(null, null, null);

        unpooledContext.isDefault = false;

        return unpooledContext;
    }

    void reconnect(VDIDirContextDecorator ctx) throws NamingException {
        // The replacement connection is opened before the old one is closed. If opening fails, the
        // exception propagates and the decorator is left unchanged.
        var newJndiCtx  = newLdapContext();

        try {
            // Close failures are only logged so the swap below still happens.
            ctx.close();
        } catch (NamingException e) {
            log.debug("Closing LDAP context failed: " + e);
        }

        ctx.setJndiContext(newJndiCtx);
    }

    public Object getMyPermissions() {
        return this.myPermissions;
    }

    public void setMyPermissions(Object myPermissions) {
        this.myPermissions = myPermissions;
    }

    /**
     * Checks if given DN is desktop pool DN
     *
     * @param dn the DN to check
     * @return true if the DN lies within the desktop pool container
     */
    public static boolean isDesktopPoolDN(String dn) {
        // Case-insensitive substring test for "OU=Server Groups,DC=". It matches only when that
        // container sits directly above a DC component with no space after the comma. For example,
        // "cn=p1,ou=server groups,dc=x" gives true.
        return StringUtils.containsIgnoreCase(dn, PREFIX_DESKTOPPOOL + "DC=");
    }

    /**
     * Generates desktop pool DN for given cn
     *
     * @param poolCn the pool's cn
     * @return the desktop pool DN
     */
    public static String getPoolDN(String poolCn) {
        StringBuilder poolDn = new StringBuilder();
        // Built from the application partition default, not the ADAM_ROOT_DN property. For
        // example, poolCn "p1" gives "cn=p1,OU=Server Groups," followed by the partition.
        poolDn.append("cn=").append(poolCn).append(",").append(PREFIX_DESKTOPPOOL).append(VDIContext.getAdamRootDnDefaultValue());
        return poolDn.toString();
    }

    /**
     * Clears the pooled context. Called when the partition changes to ensure
     * all pooled connections are recycled.
     */
    public static void clearPooledContext() {
        List<VDIContext> contextsToDispose = new ArrayList<>();

        synchronized (defaultCtxPool) {
            // Copies and clears under the lock so no other thread can take these contexts once
            // disposal starts.
            contextsToDispose.addAll(defaultCtxPool);
            defaultCtxPool.clear();
            // Bumped under the same lock that releaseVDIContext uses, so a borrowed context from
            // before the clear is disposed on release, never re-pooled.
            poolGeneration++;
            log.debug("VDIContext pool cleared due to partition change (generation: {}). "
                    + "Disposed {} pooled connection(s)", poolGeneration, contextsToDispose.size());
        }

        // Dispose all cleared contexts outside the synchronized block
        for (VDIContext ctx : contextsToDispose) {
            // Disposal happens outside the lock so slow closes do not block borrowers. Each
            // failure is logged and the remaining contexts are still disposed.
            try {
                ctx.disposeContext();
            } catch (Exception e) {
                log.warn("Error disposing VDIContext during pool clear: " + e.getMessage());
            }
        }
    }
}
