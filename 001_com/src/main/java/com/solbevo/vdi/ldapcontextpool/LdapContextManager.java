/*
 * Keeps three pools of LDAP directory connections behind a manager normally reached through a
 * lazily created singleton: a local pool whose URLs end in the application base DN, a root pool
 * built from the same URLs with that base DN stripped, and a global pool built from separate
 * global URLs. init reads the connection settings into a shared environment and then always builds
 * the pools; callers borrow a context from a pool and give it back by calling close() on the
 * returned wrapper. Each pool hands out an idle context after a liveness round trip, or opens a
 * new one up to its limit, and counts every open connection under the lock of its free list. The
 * wrapper sends server calls through a retry loop that repeats a call once on service-unavailable
 * errors or early read timeouts. refreshPools swaps in a new pool when a partition changes, and
 * contexts borrowed from a replaced pool are closed rather than pooled when given back.
 */
package com.solbevo.vdi.ldapcontextpool;

import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.common.winauth.sasl.WinAuthLdapContext;
import com.solbevo.vdi.common.winauth.sasl.WinAuthProvider;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.logger.Logger;

import java.io.FileInputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * LdapContextPool and PooledLdapContext are inner classes, so every pool and wrapper belongs to
 * one manager and reads its fields, such as readTimeout in the retry handling and the current pool
 * references in close().
 */
public class LdapContextManager {

    private static final Logger log = Logger.getLogger(LdapContextManager.class);
    private static final String DEFAULT_URL = "ldap://localhost:389/";
    private static final String DEFAULT_GLOBAL_URL = "ldap://localhost:22389/";
    /**
     * Limit per pool used when ldap_pool_max_connections is absent or not a number; a limit of 0
     * means no limit inside LdapContextPool.
     */
    protected static final int DEFAULT_MAX_CONN_PER_POOL = 200;
    /**
     * Default for ttt when ldap_pool_time_to_test is absent or not a number; init then replaces
     * the 180000 that the ttt field starts with.
     */
    private static final int DEFAULT_TIME_TO_TEST_INTERVAL = 60000;
    protected static LdapContextManager instance;
    protected static int clients = 0;

    /**
     * Called by init when ldap_base_dn is blank and by refreshPools to pick up the current
     * partition name from LdapPartitionUtil.
     */
    private static String getDefaultBaseDn() {
        return LdapPartitionUtil.getInstance().getApplicationPartition();
    }

    private static String getDefaultGlobalBaseDn() {
        return LdapPartitionUtil.getInstance().getLowercaseGlobalApplicationPartition();
    }
    protected int maxConn = 0;
    /**
     * Kept as a string because init puts it into env unchanged as the connect timeout property;
     * ldap_connection_timeout replaces it without any number check.
     */
    protected String connectionTimeout = "20000";
    protected long readTimeout = 30000; // default read timeout is 30 seconds
    /**
     * Total attempts per wrapped call, the first one included, so 2 allows a single retry;
     * handleException also refuses to retry after the first attempt.
     */
    private static final int MAX_NUMBER_RETRIES_ON_ERROR = 2;
    private static final long RETRY_DELAY_ON_ERROR = 100; // delay in milliseconds
    /**
     * env stores a List of URL strings under this key rather than a JNDI property; newLdapContext
     * reads only this key, which is why the root and global pools get their URLs copied under it.
     */
    private static final String PROVIDER_URLS_KEY = "PROVIDER_URLS";
    private static final String PROVIDER_GLOBAL_URLS_KEY = "PROVIDER_GLOBAL_URLS";
    /**
     * Pool size and test interval as left by init; refreshPool builds its new pools from these
     * fields, not from the values createPools was last given.
     */
    protected long ttt = 180000;
    protected boolean debug = false;
    /**
     * Built by init and changed by refreshPool; the local pool that init builds holds this same
     * object, not a copy, so URL lists written here are seen by every pool created on it.
     */
    protected Properties env = null;
    /**
     * Read without the manager lock by the borrow methods, close() and getStateXml while
     * refreshPools and release replace them, hence volatile; most readers copy the field to a
     * local before using it.
     */
    private volatile LdapContextPool pool = null;
    private volatile LdapContextPool rootPool = null;
    private volatile LdapContextPool globalPool = null;
    /**
     * Base DN of the local URLs; createPools strips it to derive the root URLs, and refreshPool
     * needs the old value to rebuild URLs, so it changes only after the rebuild.
     */
    protected volatile String baseDN = null;
    protected volatile String globalBaseDN = null;

    /**
     * Creates the manager on the first call under the class lock; the constructor runs init, so
     * the first caller pays for reading the configuration and building all three pools.
     */
    public static synchronized LdapContextManager getInstance() {
        if (instance == null) {
            instance = new LdapContextManager();
        }
        return (instance);
    }

    /**
     * Merely constructing a manager reads the configuration and builds its pools.
     */
    protected LdapContextManager() {
        init();
    }

    /**
     * Never waits: the pool is asked with a timeout of -1, and a null pool or the lack of any free
     * or creatable context both become ServiceUnavailableException; connection errors propagate as
     * NamingException.
     */
    public LdapContext getLdapContext() throws ServiceUnavailableException, NamingException {
        return getLdapContextForPool(pool, "local pool");
    }

    public LdapContext getGlobalLdapContext() throws ServiceUnavailableException, NamingException {
        return getLdapContextForPool(globalPool, "global pool");
    }

    public LdapContext getRootLdapContext() throws ServiceUnavailableException, NamingException {
        return getLdapContextForPool(rootPool, "root pool");
    }

    /**
     * The caller passes the field value it read, so a refresh that swaps the field after this read
     * still lends a context from the old pool; such a context is closed instead of pooled when it
     * is given back.
     */
    private LdapContext getLdapContextForPool(LdapContextPool poolParam, String poolName)
            throws ServiceUnavailableException, NamingException {
        logStatus();
        LdapContextPool currentPool = poolParam;
        if (currentPool != null) {
            LdapContext ctx = currentPool.getLdapContext();
            if (ctx != null) {
                return ctx;
            }
        }
        log.warn("No directory connections available from {}", poolName);
        throw new ServiceUnavailableException("No directory connections available from " + poolName);
    }

    /**
     * Unlike the no-argument form, this returns null rather than throwing when the pool is missing
     * or nothing could be obtained in time; LdapContextPool.getLdapContext describes how time is
     * used.
     */
    public LdapContext getLdapContext(long time) throws NamingException {
        LdapContextPool currentPool = pool;
        if (currentPool != null) {
            return currentPool.getLdapContext(time);
        }
        return null;
    }

    public LdapContext getGlobalLdapContext(long time) throws NamingException {
        LdapContextPool currentPool = globalPool;
        if (currentPool != null) {
            return currentPool.getLdapContext(time);
        }
        return null;
    }

    public LdapContext getRootLdapContext(long time) throws NamingException {
        LdapContextPool currentPool = rootPool;
        if (currentPool != null) {
            return currentPool.getLdapContext(time);
        }
        return null;
    }

    /**
     * Acts on the singleton only. Each pool closes just its idle contexts; the fields are then
     * nulled, so borrowed contexts no longer match a current pool and are closed for real in
     * close(). Later borrows fail with ServiceUnavailableException until pools are built again.
     */
    public static void release() {
        if (instance == null) {
            return;
        }
        if (instance.pool != null) {
            instance.pool.release();
        }
        instance.pool = null;
        if (instance.rootPool != null) {
            instance.rootPool.release();
        }
        instance.rootPool = null;
        if (instance.globalPool != null) {
            instance.globalPool.release();
        }
        instance.globalPool = null;
    }

    public String getBaseDN() {
        return (baseDN);
    }

    public String getGlobalBaseDN() {
        return (globalBaseDN);
    }

    public long getReadTimeout() {
        return (this.readTimeout);
    }

    /**
     * The local pool keeps p itself, while the root and global pools get copies with their own URL
     * list under PROVIDER_URLS_KEY, because each pool opens connections only from that key.
     */
    protected void createPools(Properties p, int maxConn, long ttt) {
        if (pool != null || rootPool != null || globalPool != null) {
            // Release any currently set up pools.
            release();
        }

        pool = new LdapContextPool(p, maxConn, ttt);

        @SuppressWarnings("unchecked")
        List<String> urls = (List<String>) p.get(PROVIDER_URLS_KEY);
        if (urls == null) {
            urls = new ArrayList<>();
        }
        List<String> rootUrls = new ArrayList<>();
        for (String url : urls) {
            rootUrls.add(StringUtils.removeEnd(url, baseDN));
        }
        Properties rootProps = new Properties();
        rootProps.putAll(p);
        rootProps.put(PROVIDER_URLS_KEY, rootUrls);
        rootPool = new LdapContextPool(rootProps, maxConn, ttt);

        @SuppressWarnings("unchecked")
        List<String> globalUrls = (List<String>) p.get(PROVIDER_GLOBAL_URLS_KEY);
        if (globalUrls == null) {
            globalUrls = new ArrayList<>();
        }
        Properties globalProps = new Properties();
        globalProps.putAll(p);
        // Global URLs go under the key newLdapContext reads; the PROVIDER_GLOBAL_URLS_KEY entry
        // stays in the copy, but the pool reads only PROVIDER_URLS_KEY.
        globalProps.put(PROVIDER_URLS_KEY, globalUrls);
        globalPool = new LdapContextPool(globalProps, maxConn, ttt);

        log("Initialized LDAP pools");
    }

    /**
     * Refresh the LDAP connection pools when partition data changes.
     * 
     * A new pool is created for the updated base DN. Free connections of the old pool are closed,
     * while checked-out connections are closed when their users close them.
     * 
     * @param isGlobal true for global partition, false for local partition
     */
    public synchronized void refreshPools(boolean isGlobal) {
        log.info("Refreshing LDAP pools - isGlobal: {}", isGlobal);
        
        if (isGlobal) {
            // refreshPool still needs the old base DN to find the suffix it replaces, so the field
            // is updated only after it returns.
            String newBaseDNValue = getDefaultGlobalBaseDn();
            refreshPool(globalPool, globalBaseDN, newBaseDNValue, PROVIDER_GLOBAL_URLS_KEY, "Global");
            globalBaseDN = newBaseDNValue;
        } else {
            String newBaseDNValue = getDefaultBaseDn();
            refreshPool(pool, baseDN, newBaseDNValue, PROVIDER_URLS_KEY, "Local");
            baseDN = newBaseDNValue;
            // The root pool's URLs are left as createPools built them; only its idle contexts are
            // closed, and later root borrows open fresh connections.
            cleanRootPool();
        }
    }

    /**
     * Installs the new pool before closing the old pool's idle contexts, so callers reading the
     * field move to the new pool first. Contexts checked out from the old pool are closed for
     * real on close(). The new pool uses the manager's maxConn and ttt fields, not
     * the values createPools was given.
     */
    private void refreshPool(LdapContextPool oldPool, String oldBaseDNValue, String newBaseDNValue, 
                            String urlsKey, String label) {
        log.info("{} partition changed from '{}' to '{}'", label, oldBaseDNValue, newBaseDNValue);
        // Reads the list currently stored in env, so refreshes chain: each rebuild starts from the
        // URLs the previous refresh wrote.
        List<String> urls = rebuildUrlsWithNewBaseDN(
            (List<String>) env.get(urlsKey),
            oldBaseDNValue,
            newBaseDNValue
        );
        // Written back before the new pool is built; the local pool reads its URLs from env itself
        // each time it opens a connection.
        env.put(urlsKey, urls);
        if (PROVIDER_GLOBAL_URLS_KEY.equals(urlsKey)) {
            // The global pool again gets a copy whose PROVIDER_URLS_KEY holds the global list, as
            // in createPools.
            Properties globalProps = new Properties();
            globalProps.putAll(env);
            globalProps.put(PROVIDER_URLS_KEY, urls);
            globalPool = new LdapContextPool(globalProps, maxConn, ttt);
        } else {
            // Built on env itself, as the old local pool was, so both see the rebuilt URL list.
            pool = new LdapContextPool(env, maxConn, ttt);
        }
        if (oldPool != null) {
            // Done after the field swap so new borrowers already reach the new pool; the old
            // pool's connectionsAllocated drops by the number of idle contexts closed.
            oldPool.cleanLdapContexts();
            log.info("Cleaned free connections from old {} pool.", label);
        }
        log.info("{} pool refreshed successfully. Checked-out connections will drain naturally.", label);
    }

    /**
     * Rebuild the provider URLs with the new base DN.
     * Only replaces the base DN suffix at the end of the URL.
     * 
     * Example:
     * Old URL: "ldap://dc1.example:389/ou=app1,ou=partition,o=example"
     * Old base DN: "ou=app1,ou=partition,o=example"
     * New base DN: "ou=app2,ou=partition,o=example"
     * Result: "ldap://dc1.example:389/ou=app2,ou=partition,o=example"
     */
    private List<String> rebuildUrlsWithNewBaseDN(List<String> oldUrls, String oldBaseDN, String newBaseDN) {
        // Null or empty input gives an empty list, with which newLdapContext returns null, so that
        // pool cannot open connections.
        if (oldUrls == null || oldUrls.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> newUrls = new ArrayList<>();
        for (String url : oldUrls) {
            // Only replace if URL ends with the old base DN
            if (oldBaseDN != null && url.endsWith(oldBaseDN)) {
                String baseUrl = url.substring(0, url.length() - oldBaseDN.length());
                newUrls.add(baseUrl + newBaseDN);
                log.debug("Rebuilt URL: '{}' -> '{}'", url, baseUrl + newBaseDN);
            } else {
                newUrls.add(url);
                log.debug("Keeping URL unchanged: '{}'", url);
            }
        }
        return newUrls;
    }

    /**
     * Closes only idle root contexts; borrowed ones still match rootPool in close() and go back to
     * it, so they outlive this clean.
     */
    public synchronized void cleanRootPool() {
        log.info("Cleaning root LDAP connection pool");
        LdapContextPool currentRootPool = rootPool;
        if (currentRootPool != null) {
            currentRootPool.cleanLdapContexts();
            log.info("Root pool cleaned successfully. New connections will be created on next request.");
        } else {
            log.warn("Root pool is null, nothing to clean");
        }
    }

    public static List<String> getProvideUrlList(String url) {
        List<String> l = new ArrayList<>();
        try {
            if (url == null || url.length() == 0) {
                return l;
            }
            int hostBegin = url.indexOf("://");
            // Without a scheme separator the string is returned as the only entry, unsplit.
            if (hostBegin == -1) {
                l.add(url);
                return l;
            }
            hostBegin += "://".length();
            // Index of the first slash after the host part, or the end of the string when there is
            // no path.
            int thirdSlash = url.indexOf("/", hostBegin);
            if (thirdSlash == -1) {
                thirdSlash = url.length();
            }
            // Searching backward from that slash finds the closing bracket of an IPv6 literal, so
            // the colons inside [::1] are not taken as the port colon.
            int lastIPv6SquareBracket = url.lastIndexOf("]", thirdSlash);
            int portColon;
            if (lastIPv6SquareBracket == -1) {
                portColon = url.indexOf(":", hostBegin);
            } else {
                portColon = url.indexOf(":", lastIPv6SquareBracket);
            }
            if (portColon == -1) {
                l.add(url);
                return l;
            }
            // svrs spans from hostBegin to the port colon and holds the comma-separated hosts;
            // basedn is the shared port-and-path tail, escaped once and appended to every host.
            String svrs = url.substring(hostBegin, portColon);
            String basedn = url.substring(portColon);
            basedn = escape(basedn);
            StringTokenizer st = new StringTokenizer(svrs, ",");
            while (st.hasMoreTokens()) {
                String svr = st.nextToken().trim();
                l.add(url.substring(0, hostBegin) + svr + basedn);
            }
        } catch (Exception e) {
        }
        // Any exception is swallowed and whatever hosts were already added are returned.
        return l;
    }

    /**
     * Replaces every space with %20, one at a time from the left, so ":389/ou=a b " becomes
     * ":389/ou=a%20b%20"; null or empty input is returned as given.
     */
    protected static String escape(final String basedn) {
        if (basedn == null || basedn.length() == 0) {
            return basedn;
        }
        String s = basedn;
        int i = s.indexOf(" ");
        while (i != -1) {
            if (i == 0) {
                s = "%20" + s.substring(1);
            } else if (i == s.length() - 1) {
                s = s.substring(0, i) + "%20";
            } else {
                s = s.substring(0, i) + "%20" + s.substring(i + 1);
            }
            i = s.indexOf(" ");
        }
        return s;
    }

    /**
     * Reads the LDAP properties into env and always calls createPools afterwards, even when
     * reading stopped part way. An exception in the try skips every later setting. A
     * non-numeric ldap_pool_max_connections or ldap_pool_time_to_test is logged and its default
     * used instead.
     */
    protected void init() {
        // A fresh env on each call, so nothing from an earlier configuration remains.
        env = new Properties();
        try {
            // If loading throws, nothing below runs: env stays empty, maxConn stays 0 (no limit),
            // ttt stays 180000 and the pools get no URLs, so every borrow fails with
            // ServiceUnavailableException.
            Properties props = LdapPrincipal.loadProperties();
            baseDN = props.getProperty("ldap_base_dn");
            if (StringUtils.isBlank(baseDN)) {
                baseDN = getDefaultBaseDn();
            }
            globalBaseDN = props.getProperty("ldap_global_base_dn");
            if (StringUtils.isBlank(globalBaseDN)) {
                globalBaseDN = getDefaultGlobalBaseDn();
            }
            String url = props.getProperty("ldap_provider_url");
            // A comma-separated host list becomes one URL per host, as getProvideUrlList shows.
            List<String> urls = getProvideUrlList(url);
            if (urls.isEmpty()) {
                urls.add(DEFAULT_URL + baseDN);
            }
            env.put(PROVIDER_URLS_KEY, urls);
            String globalurl = props.getProperty("ldap_provider_global_url");
            List<String> globalurls = getProvideUrlList(globalurl);
            if (globalurls.isEmpty()) {
                globalurls.add(DEFAULT_GLOBAL_URL + globalBaseDN);
            }
            env.put(PROVIDER_GLOBAL_URLS_KEY, globalurls);
            String factory = props.getProperty("ldap_initial_context_factory");
            if (factory == null) {
                // The JDK's LDAP context factory is used when the property is not set.
                factory = "com.sun.jndi.ldap.LdapCtxFactory";
            }
            env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
            String protocol = props.getProperty("ldap_security_protocol");
            // Only a non-empty value is set; otherwise env has no security protocol entry.
            if (protocol != null && protocol.length() > 0) {
                env.put(Context.SECURITY_PROTOCOL, protocol);
            }

            String maxConStr = props.getProperty("ldap_pool_max_connections");
            String tttStr = props.getProperty("ldap_pool_time_to_test");
            try {
                // 0 is accepted and means no limit in LdapContextPool; a negative value is stored
                // as given.
                maxConn = maxConStr != null ? Integer.parseInt(maxConStr) : DEFAULT_MAX_CONN_PER_POOL;
            } catch (NumberFormatException e) {
                log.error(maxConStr + " is not a valid ldap pool max connections value");
                maxConn = DEFAULT_MAX_CONN_PER_POOL;
            }
            try {
                ttt = tttStr != null ? Long.parseLong(tttStr) : DEFAULT_TIME_TO_TEST_INTERVAL;
            } catch (NumberFormatException e) {
                log.error(tttStr + " is not a valid ldap pool time to test value");
                ttt = DEFAULT_TIME_TO_TEST_INTERVAL;
            }

            String connTimeout = props.getProperty("ldap_connection_timeout");
            if (connTimeout != null) {
                this.connectionTimeout = connTimeout;
            }
            log.debug("Connection timeout for ldap configured to {} milliseconds", new Object[] { connectionTimeout });

            String ldapReadTimeout = props.getProperty("ldap_read_timeout");
            // An unparsable read timeout keeps the value already in the field, 30000 unless
            // changed, unlike the pool settings above, which fall back to their defaults.
            if (ldapReadTimeout != null)
                try {
                    this.readTimeout = Long.parseLong(ldapReadTimeout);
                } catch(NumberFormatException e) {
                    log.error(ldapReadTimeout + " is not a valid ldap timeout value");
                }
            log.debug("Read timeout for ldap configured to {} milliseconds", new Object[] { this.readTimeout });

            String kerberos = "GSS-SPNEGO";
            // Only a java.naming.security.authentication entry in the loaded properties, copied in
            // by putAll below, can replace this value, and newLdapContext uses a plain
            // InitialLdapContext only when that value is DIGEST-MD5.
            env.put(Context.SECURITY_AUTHENTICATION, kerberos);

            String standalonePath = props.getProperty("winauth.standalone.path");
            if (StringUtils.isNotBlank(standalonePath)) {
                WinAuthUtils.initiateStandaloneWinAuth(standalonePath);
                if (log.isDebugEnabled()) {
                    log.debug("WinAuth initialised with local path: {}", standalonePath);
                }
            }

            // register SASL provider
            Security.insertProviderAt(new WinAuthProvider(), 1);

            // Placed after the timeout parsing so they carry the final values; the JNDI LDAP
            // provider takes these timeouts as strings, which is why readTimeout is converted.
            env.put("com.sun.jndi.ldap.connect.timeout", connectionTimeout);
            env.put("com.sun.jndi.ldap.read.timeout", Long.toString(readTimeout));

            // Attributes named in this space-separated list are returned by the JNDI LDAP provider
            // as byte arrays instead of strings.
            env.put("java.naming.ldap.attributes.binary",
                    "pae-PersistentGUID objectGUID pae-ClusterCredentials pae-IconData pae-ProtoRedirKp1 pae-ProtoRedirKp2 pae-RdsLicenseData pae-SsoPwdEncKp1 pae-SsoPwdEncKp2 pae-ClusterEncryptionData pae-SamlSigningCert pae-SamlEncryptionCert pae-CertificateData");
            // Copied after the defaults, so any key the file also sets, JNDI names included, takes
            // the file's value; the ldap_* keys are copied too and pass into each connection's
            // environment.
            env.putAll(props);
            // Set after putAll, so the file cannot change referral handling.
            env.put(Context.REFERRAL, "follow");
        } catch (Exception e) {
            log(e, "Error looking up env properties for LDAP pool");
        }

        createPools(env, maxConn, ttt);
    }

    /**
     * Prints each pool's toString counters at trace level only; runs on every no-wait borrow.
     */
    private void logStatus() {
        if (log.isTraceEnabled()) {
            log.trace("status (pool): " + pool);
            log.trace("status (rootPool): " + rootPool);
            log.trace("status (globalPool): " + globalPool);
        }
    }

    private void log(String msg) {
        log.debug(msg);
    }

    /**
     * The warning carries just the message; the stack trace is logged only when debug is on.
     */
    private void log(Throwable e, String msg) {
        log.warn(msg + ": " + e.getMessage());
        if (log.isDebugEnabled()) {
            log.debug(msg, e);
        }
    }

    /**
     * Goes through getInstance, so dumping state first creates the singleton if needed, which runs
     * init.
     */
    public static String getXmlDump() {
        Document doc = DocumentHelper.createDocument(getInstance().getStateXml());
        return doc.asXML();
    }

    /**
     * Pools are read into locals once so a refresh during the dump cannot swap a pool between the
     * null check and its use.
     */
    public Element getStateXml() {
        final Element rootElement = DocumentHelper.createElement("LdapContextManager");
        // add current instance system time
        final Element timeElement = DocumentHelper.createElement("SystemTime");
        timeElement.addText(Long.toString(System.currentTimeMillis()));
        rootElement.add(timeElement);
        final Element mElement = DocumentHelper.createElement("Pools");
        // capture pools as of now
        final LdapContextPool currentPool = pool;
        final LdapContextPool currentRootPool = rootPool;
        final LdapContextPool currentGlobalPool = globalPool;
        // Missing pools are skipped; Pool elements carry no name, so their order (local, root,
        // global) identifies them only when all three exist.
        if (currentPool != null) {
            mElement.add(currentPool.getStateXml());
        }
        if (currentRootPool != null) {
            mElement.add(currentRootPool.getStateXml());
        }
        if (currentGlobalPool != null) {
            mElement.add(currentGlobalPool.getStateXml());
        }
        rootElement.add(mElement);
        return rootElement;
    }


    /**
     * Contexts move between the free list and borrowers; connectionsAllocated counts both and
     * decides whether a new connection may be opened.
     */
    class LdapContextPool {

        /**
         * Contexts opened and not yet closed for real, idle or borrowed. Changed under the
         * freeLdapContexts lock; volatile so toString and getStateXml can read it without that
         * lock.
         */
        private volatile int connectionsAllocated;
        /**
         * Idle contexts used as a queue: returns are appended and borrows take the first, so the
         * longest-idle context goes out next. Its monitor also guards connectionsAllocated and
         * wakes waiting borrowers.
         */
        private final Vector<PooledLdapContext> freeLdapContexts = new Vector<>();
        private final int maxConn;
        private final long ttt;
        private final Properties env;
        /**
         * Separate from the free-list lock, so the SPN lookup never holds up returns or borrows
         * waiting on that list.
         */
        private final Object localSPNLock = new Object();
        private volatile String localSPN;

        @Override
        public String toString() {
            // In use is derived as allocated minus free; both are read without the lock, so under
            // concurrent use the figure can be briefly off.
            return "[ ttt=" + ttt + ", max=" + maxConn + ", allocated=" + connectionsAllocated + ", free=" + freeLdapContexts.size() +
                    ", in use=" + (connectionsAllocated - freeLdapContexts.size()) + " ]";
        }

        /**
         * Keeps env by reference; newLdapContext reads it for every new connection, so later
         * changes to that object reach this pool.
         */
        public LdapContextPool(Properties env, int maxConn, long ttt) {
            this.env = env;
            this.maxConn = maxConn;
            this.ttt = ttt;
        }

        /**
         * Called from PooledLdapContext.close() while this pool is current. Request controls are
         * cleared first so the next borrower does not inherit controls set by the last one.
         */
        public void freeLdapContext(PooledLdapContext ctx) {
            try {
                ctx.setRequestControls(null);
            } catch (NamingException e) {
                log("Error in resetting request controls");
                // Don't consider this fatal
            }
            synchronized (freeLdapContexts) {
                freeLdapContexts.addElement(ctx);
                ctx.resetReturnTime();
                // Borrowers wait only while the list is empty, so a wake-up is needed only when
                // the list goes from empty to one entry.
                if (freeLdapContexts.size() == 1) {
                    freeLdapContexts.notifyAll();
                }
            }
        }

        /**
         * Closes idle contexts only; borrowed ones come back later through close(). Used by
         * refreshes, by the root clean and after a failed liveness test.
         */
        public void cleanLdapContexts() {
            log("Clearing LDAP pool");
            synchronized (freeLdapContexts) {
                for (PooledLdapContext ctx : freeLdapContexts) {
                    try {
                        log("Closing pooled LDAP connection.");
                        // Decremented before the close attempt, so the count falls even when
                        // closing throws, and that context is dropped anyway by clear().
                        connectionsAllocated--;
                        ctx.closeForReal();
                    } catch (Exception ee) {
                        // Not a fatal error, but needs checking
                        log(ee, "Problem whilst closing LDAP connection during pool cleanup.");
                    }
                }
                freeLdapContexts.clear();
            }
            log("Finished cleaning the pool.");
        }

        /**
         * Hands out an idle context after a liveness test, or creates a new one if the limit
         * allows, and returns null when neither works. A timeout of -1 never waits. With an empty
         * list and a positive timeout, it waits only while the limit of maxConn contexts is
         * reached; otherwise it goes straight to the creation step. Each wait uses the full timeout, so
         * a thread that is woken but loses the context to another can wait almost twice as long.
         * For example, with 1000 ms, a thread woken at 900 ms that finds the list empty again may
         * wait until about 1900 ms. A timeout of 0 makes wait block until the next notifyAll.
         */
        public LdapContext getLdapContext(long timeout) throws NamingException {
            // Start of the overall wait, checked by the loop condition after each wake-up.
            long startTime = System.currentTimeMillis();
            PooledLdapContext ctx = null;
            synchronized (freeLdapContexts) {
                do {
                    if (freeLdapContexts.size() > 0) {
                        ctx = freeLdapContexts.firstElement();
                        freeLdapContexts.removeElementAt(0);
                    }
                    // Leaves the loop with a free context, when told never to wait (-1), when
                    // there is no limit, or when the limit is not yet reached so a new context can
                    // be opened. Otherwise the list is empty and the pool is full, and the thread
                    // waits.
                    if (ctx != null || timeout == -1 || maxConn == 0 || connectionsAllocated < maxConn) {
                        break;
                    }
                    try {
                        // Woken by freeLdapContext when a context comes back or when the timeout
                        // passes; an InterruptedException is ignored and the loop checks again.
                        freeLdapContexts.wait(timeout);
                    } catch (InterruptedException e) {
                    }
                } while (System.currentTimeMillis() - startTime < timeout);
            }
            if (ctx != null) {
                try {
                    // Every idle context handed out gets this server round trip, however briefly
                    // it was idle; the start time is reset only after the test passes.
                    testLdapContext(ctx);
                    ctx.resetStartTime();
                } catch (NamingException e) {
                    try {
                        log.info("LDAP context failed test - closing it: {}", e.getMessage());
                        synchronized (freeLdapContexts) {
                            // The failed context leaves the count before it is closed, so the
                            // count stays right even if closing throws.
                            connectionsAllocated--;
                        }
                        ctx.closeForReal();
                    } catch (Exception ee) {
                        log(ee, "Failed whilst closing broken LDAP context");
                    }
                    log("Context start time: " + ctx.getStartTime() + ", context return time: " + ctx.getReturnTime());
                    // We can assume that any other contexts in the pool are a little bit suspect as well, now
                    // Clear the pool but keep ticking over
                    cleanLdapContexts();
                    // Leave context null
                    ctx = null;
                }
            }
            // Also reached after a failed test. Example: limit 2, two idle contexts, the first
            // fails; the count drops to 1, cleanLdapContexts closes the other and drops it to 0,
            // and this step opens a new context, bringing it to 1.
            if (ctx == null) {
                boolean create = false;
                synchronized (freeLdapContexts) {
                    if (maxConn == 0 || connectionsAllocated < maxConn) {
                        create = true;
                        // The slot is reserved under the lock before the slow connect, so
                        // concurrent borrowers cannot together pass the limit.
                        connectionsAllocated++;
                    }
                }
                if (create) {
                    try {
                        ctx = (PooledLdapContext) newLdapContext();
                    } finally {
                        // Gives the reserved slot back when connecting threw or newLdapContext
                        // returned null for lack of URLs; any exception still reaches the caller.
                        if (ctx == null) {
                            synchronized (freeLdapContexts) {
                                connectionsAllocated--;
                            }
                        }
                    }
                }
            }
            return ctx;
        }

        /**
         * Never waits; used by the manager's throwing borrow methods.
         */
        public LdapContext getLdapContext() throws NamingException {
            return getLdapContext(-1);
        }

        /**
         * Tests the LDAP context associated to a free pool object before assigning it for use.
         * 
         * @param ctx
         *            LDAP context to test.
         * @throws NamingException
         */
        private void testLdapContext(LdapContext ctx) throws NamingException {
            String kerberos = "GSS-SPNEGO";

            // ensure authentication method is correct
            Object auth = ctx.getEnvironment().get(Context.SECURITY_AUTHENTICATION);
            if (!kerberos.equals(auth)) {
                // not correct - overwrite
                if (log.isDebugEnabled()) {
                    log.debug("Resetting authentication type to: {} (was {})", kerberos, auth);
                }
                // A borrower may have changed the authentication setting through addToEnvironment;
                // it is put back before the context is reused.
                ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, kerberos);
            }
            // Reads the context's own entry with no attributes, a small request that fails with
            // NamingException when the connection is broken. ctx is the wrapper, so this call
            // itself goes through the retry loop.
            ctx.getAttributes("", new String[0]);
        }

        /**
         * Closes idle contexts like cleanLdapContexts but catches only NamingException; borrowed
         * contexts are not touched here.
         */
        public void release() {
            synchronized (freeLdapContexts) {
                for (PooledLdapContext ctx : freeLdapContexts) {
                    try {
                        connectionsAllocated--;
                        ctx.closeForReal();
                        log("Closed context");
                    } catch (NamingException e) {
                        log(e, "Can't close context");
                    }
                }
                freeLdapContexts.removeAllElements();
            }
        }

        /**
         * Looked up once per pool with double-checked locking; the volatile field makes the stored
         * value visible to other threads. A failure stores nothing, so the next call tries again.
         */
        private String getLocalSPN() throws NamingException {
            if (localSPN == null) {
                synchronized (localSPNLock) {
                    if (localSPN == null) {
                        try {
                            localSPN = WinAuthUtils.getLocalSPN("ldap");
                            log.trace("localSPN={}", localSPN);
                        } catch (WinAuthException e) {
                            NamingException ne = new NamingException("Failed to get local SPN: " + e.getMessage());
                            ne.initCause(e);
                            throw ne;
                        }
                    }
                }
            }
            return localSPN;
        }

        /**
         * Opens one connection to the first URL in env, wrapped so that its close() returns it to
         * this pool, or returns null when env has no URLs.
         */
        private LdapContext newLdapContext() throws NamingException {
            LdapContext ctx = null;
            List urls = (List) env.get(PROVIDER_URLS_KEY);
            if (urls == null || urls.size() == 0) {
                return (null);
            }

            // The loop works on a copy of the list, so a change to the stored list object cannot
            // disturb it.
            urls = new ArrayList(urls);

            // only the first server is tried; a failure is rethrown
            for (Iterator i = urls.iterator(); i.hasNext();) {
                String url = (String) i.next();
                // normalize the URL before use
                try {
                    // A URL that fails normalization stops creation with a NamingException
                    // carrying only the message text.
                    url = NetworkAddressUtil.normalizeURIString(url);
                } catch (Exception e) {
                    throw new NamingException("Invalid URL '" + url + "': " + e.getMessage());
                }

                Properties p = new Properties();
                boolean useDigestMD5 = false;

                // Each connection gets its own copy of env, with the URL list replaced by the
                // single PROVIDER_URL string.
                p.putAll(env);
                p.remove(PROVIDER_URLS_KEY);

                p.put(Context.PROVIDER_URL, url);

                // Read from env, where init sets GSS-SPNEGO unless the loaded properties replace
                // it.
                String auth = env.getProperty(Context.SECURITY_AUTHENTICATION);
                if ("DIGEST-MD5".equals(auth)) {
                    // use DIGEST-MD5
                    useDigestMD5 = true;
                } else {
                    // do not use DIGEST-MD5 and supply the local SPN
                    p.put("com.solbevo.vdi.common.winauth.sasl.spn", getLocalSPN());
                }

                try {
                    // DIGEST-MD5 uses a plain InitialLdapContext; any other setting goes through
                    // WinAuthLdapContext.create with the local SPN added above. Either way the
                    // result is wrapped for this pool.
                    ctx = useDigestMD5 ? new PooledLdapContext(new InitialLdapContext(p, null), this) : new PooledLdapContext(
                            WinAuthLdapContext.create(this, p, null), this);
                    log("Created a new LdapContext in pool");
                    break; // It worked, so we're done
                } catch (NamingException e) {
                    log.warn("Can't create a new LdapContext for server {}: {}", url, e);
                    throw e;
                }
            }
            return (ctx);
        }

        /**
         * Built without the free-list lock, so counts and the listed contexts can differ slightly
         * if other threads borrow or return meanwhile.
         */
        public Element getStateXml() {
            // capture as of now
            final Element poolElement = DocumentHelper.createElement("Pool");
            final Element maxConnElem = DocumentHelper.createElement("MaxConnections");
            maxConnElem.addText(Integer.toString(maxConn));
            poolElement.add(maxConnElem);
            final Element allocatedElem = DocumentHelper.createElement("Allocated");
            allocatedElem.addText(Integer.toString(connectionsAllocated));
            poolElement.add(allocatedElem);
            final Element freeElem = DocumentHelper.createElement("Free");
            freeElem.addText(Integer.toString(freeLdapContexts.size()));
            poolElement.add(freeElem);
            final Element inUseElem = DocumentHelper.createElement("InUse");
            inUseElem.addText(Integer.toString(connectionsAllocated - freeLdapContexts.size()));
            poolElement.add(inUseElem);
            final Element tttElem = DocumentHelper.createElement("ContextTestInterval");
            tttElem.addText(Long.toString(ttt));
            poolElement.add(tttElem);
            @SuppressWarnings("unchecked")
            final List<String> urls = (List<String>) env.get(PROVIDER_URLS_KEY);
            if (urls != null) {
                final Element urlsElem = DocumentHelper.createElement("ProviderUrls");
                for (String url : urls) {
                    final Element urlElem = DocumentHelper.createElement("Url");
                    urlElem.addText(url);
                    urlsElem.add(urlElem);
                }
                poolElement.add(urlsElem);
            }
            // Lists idle contexts only; borrowed ones are not reachable from the pool.
            Enumeration<PooledLdapContext> allLdapContexts = freeLdapContexts.elements();
            while (allLdapContexts.hasMoreElements()) {
                PooledLdapContext ctx = allLdapContexts.nextElement();
                poolElement.add(ctx.getStateXml());
            }
            return poolElement;
        }
    }

    /**
     * Wraps one directory connection for a pool. close() hands it back to the pool that created
     * it while that pool is still one of the manager's pools, and otherwise ends the connection;
     * closeForReal() ends the connection. Calls that
     * talk to the server go through the retry loop. Environment, control and extended-operation
     * calls pass straight through without retry.
     */
    public class PooledLdapContext implements LdapContext {

        /**
         * The wrapped connection; every method delegates to it.
         */
        protected LdapContext ldap = null;
        /**
         * The pool that created this wrapper; close() compares it with the manager's current
         * pools.
         */
        protected LdapContextPool pool = null;
        /**
         * startTime marks when this wrapper was created or last handed out, returnTime when it was
         * created or last put back on the free list.
         */
        protected long startTime = 0;
        protected long returnTime = 0;

        public PooledLdapContext(LdapContext ldap, LdapContextPool pool) {
            this.ldap = ldap;
            this.pool = pool;
            startTime = System.currentTimeMillis();
            returnTime = startTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public void resetStartTime() {
            startTime = System.currentTimeMillis();
        }

        public long getReturnTime() {
            return returnTime;
        }

        public void resetReturnTime() {
            returnTime = System.currentTimeMillis();
        }

        /**
         * Environment changes go straight to the connection and stay when it is pooled again; only
         * the authentication setting is restored by the liveness test.
         */
        public Object addToEnvironment(String propName, Object propVal) throws NamingException {
            return (ldap.addToEnvironment(propName, propVal));
        }

        /**
         * Pattern shared by the server-facing methods: each pass times the call, and
         * handleException either sleeps 100 ms and lets the loop run once more or rethrows. A
         * second failure is always rethrown, so the loop never ends without success or an
         * exception.
         */
        public void bind(Name name, Object obj) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.bind(name, obj);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void bind(String name, Object obj) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.bind(name, obj);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        /**
         * While its pool is current, each call appends this object to the free list. A second
         * close() on the same borrow would list it twice, and two borrowers could then share it.
         */
        public void close() throws NamingException {
            // The pool named here is the wrapper's own field, which hides the manager's, hence
            // LdapContextManager.this.pool; rootPool and globalPool are the manager's fields. A
            // pool that was replaced or released matches none of them.
            if (pool == LdapContextManager.this.pool || pool == rootPool || pool == globalPool) {
                pool.freeLdapContext(this);
            } else {
                // The old pool's count is changed under that pool's own lock, then the connection
                // is closed.
                synchronized (pool.freeLdapContexts) {
                    pool.connectionsAllocated--;
                }
                closeForReal();
            }
        }

        /**
         * Closing also goes through the retry loop, so a service-unavailable error on close is
         * retried once after the delay.
         */
        public void closeForReal() throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.close();
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public Name composeName(Name name, Name prefix) throws NamingException {
            return (ldap.composeName(name, prefix));
        }

        public String composeName(String name, String prefix) throws NamingException {
            return (ldap.composeName(name, prefix));
        }

        /**
         * The created subcontext is returned as the connection produced it, not wrapped, so
         * closing it touches no pool.
         */
        public Context createSubcontext(Name name) throws NamingException {
            Context result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.createSubcontext(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public Context createSubcontext(String name) throws NamingException {
            Context result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.createSubcontext(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public void destroySubcontext(Name name) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.destroySubcontext(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void destroySubcontext(String name) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.destroySubcontext(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        /**
         * Returns the connection's environment; testLdapContext reads the authentication entry
         * through it.
         */
        public Hashtable<?, ?> getEnvironment() throws NamingException {
            return (ldap.getEnvironment());
        }

        public String getNameInNamespace() throws NamingException {
            String result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.getNameInNamespace();
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NameParser getNameParser(Name name) throws NamingException {
            NameParser result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.getNameParser(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NameParser getNameParser(String name) throws NamingException {
            NameParser result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.getNameParser(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NamingEnumeration list(Name name) throws NamingException {
            NamingEnumeration result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.list(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NamingEnumeration list(String name) throws NamingException {
            NamingEnumeration result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.list(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NamingEnumeration listBindings(Name name) throws NamingException {
            NamingEnumeration result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.listBindings(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NamingEnumeration listBindings(String name) throws NamingException {
            NamingEnumeration result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.listBindings(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        /**
         * The looked-up object comes straight from the connection, unwrapped and outside any pool.
         */
        public Object lookup(Name name) throws NamingException {
            Object o = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    o = ldap.lookup(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (o);
        }

        public Object lookup(String name) throws NamingException {
            Object o = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    o = ldap.lookup(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (o);
        }

        public Object lookupLink(Name name) throws NamingException {
            Object o = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    o = ldap.lookupLink(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (o);
        }

        public Object lookupLink(String name) throws NamingException {
            Object o = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    o = ldap.lookupLink(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (o);
        }

        public void rebind(Name name, Object obj) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.rebind(name, obj);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void rebind(String name, Object obj) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.rebind(name, obj);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        /**
         * Like additions, removals persist into later borrows of this context.
         */
        public Object removeFromEnvironment(String propName) throws NamingException {
            return (ldap.removeFromEnvironment(propName));
        }

        /**
         * A rename retried after an early read timeout is sent to the server a second time.
         */
        public void rename(Name oldName, Name newName) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.rename(oldName, newName);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void rename(String oldName, String newName) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.rename(oldName, newName);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void unbind(Name name) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.unbind(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void unbind(String name) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.unbind(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.bind(name, obj, attrs);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void bind(String name, Object obj, Attributes attrs) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.bind(name, obj, attrs);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
            DirContext dc = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    dc = ldap.createSubcontext(name, attrs);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (dc);
        }

        public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
            DirContext dc = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    dc = ldap.createSubcontext(name, attrs);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (dc);
        }

        public Attributes getAttributes(Name name) throws NamingException {
            Attributes attrs = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    attrs = ldap.getAttributes(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (attrs);
        }

        public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
            Attributes attrs = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    attrs = ldap.getAttributes(name, attrIds);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (attrs);
        }

        public Attributes getAttributes(String name) throws NamingException {
            Attributes attrs = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    attrs = ldap.getAttributes(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (attrs);
        }

        /**
         * testLdapContext calls this form with an empty name and no attribute IDs, so the liveness
         * test gets the same single retry.
         */
        public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
            Attributes attrs = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    attrs = ldap.getAttributes(name, attrIds);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (attrs);
        }

        public DirContext getSchema(Name name) throws NamingException {
            DirContext dc = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    dc = ldap.getSchema(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (dc);
        }

        public DirContext getSchema(String name) throws NamingException {
            DirContext dc = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    dc = ldap.getSchema(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (dc);
        }

        public DirContext getSchemaClassDefinition(Name name) throws NamingException {
            DirContext dc = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    dc = ldap.getSchemaClassDefinition(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (dc);
        }

        public DirContext getSchemaClassDefinition(String name) throws NamingException {
            DirContext dc = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    dc = ldap.getSchemaClassDefinition(name);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (dc);
        }

        public void modifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.modifyAttributes(name, mod_op, attrs);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        /**
         * The same ModificationItem array is passed on the retry, so a change the server had
         * already applied before the error is sent again.
         */
        public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.modifyAttributes(name, mods);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.modifyAttributes(name, mod_op, attrs);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.modifyAttributes(name, mods);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.rebind(name, obj, attrs);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    ldap.rebind(name, obj, attrs);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
        }

        /**
         * Only starting the search is retried; results are read later from the returned
         * enumeration, whose errors do not pass through the retry loop.
         */
        public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException {
            NamingEnumeration<SearchResult> result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.search(name, matchingAttributes);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attrsToReturn)
                throws NamingException {
            NamingEnumeration<SearchResult> result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.search(name, matchingAttributes, attrsToReturn);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NamingEnumeration<SearchResult> search(Name name, String filter, Object[] filterArgs, SearchControls cons)
                throws NamingException {
            NamingEnumeration<SearchResult> result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.search(name, filter, filterArgs, cons);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException {
            NamingEnumeration<SearchResult> result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.search(name, filter, cons);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException {
            NamingEnumeration<SearchResult> result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.search(name, matchingAttributes);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attrsToReturn)
                throws NamingException {
            NamingEnumeration<SearchResult> result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.search(name, matchingAttributes, attrsToReturn);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NamingEnumeration<SearchResult> search(String name, String filter, Object[] filterArgs, SearchControls cons)
                throws NamingException {
            NamingEnumeration<SearchResult> result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.search(name, filter, filterArgs, cons);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException {
            NamingEnumeration<SearchResult> result = null;
            for (int i = 0; i < MAX_NUMBER_RETRIES_ON_ERROR; i++) {
                long timeAtStart = System.currentTimeMillis();
                try {
                    result = ldap.search(name, filter, cons);
                    break;
                } catch (NamingException ne) {
                    handleException(ne, timeAtStart, i);
                }
            }
            return (result);
        }

        /**
         * Extended operations pass through with no retry.
         */
        public ExtendedResponse extendedOperation(ExtendedRequest request) throws NamingException {
            return (ldap.extendedOperation(request));
        }

        public Control[] getConnectControls() throws NamingException {
            return (ldap.getConnectControls());
        }

        public Control[] getRequestControls() throws NamingException {
            return (ldap.getRequestControls());
        }

        public Control[] getResponseControls() throws NamingException {
            return (ldap.getResponseControls());
        }

        /**
         * The new instance is a bare connection context, not wrapped and not counted by any pool.
         */
        public LdapContext newInstance(Control[] requestControls) throws NamingException {
            return (ldap.newInstance(requestControls));
        }

        /**
         * Reconnects the wrapped connection in place without retry; the wrapper keeps the
         * reconnected connection when it is pooled again.
         */
        public void reconnect(Control[] connCtls) throws NamingException {
            ldap.reconnect(connCtls);
        }

        /**
         * freeLdapContext calls this with null to clear controls when a context is returned.
         */
        public void setRequestControls(Control[] requestControls) throws NamingException {
            ldap.setRequestControls(requestControls);
        }

        /**
         * Reported for idle contexts only, through LdapContextPool.getStateXml.
         */
        public Element getStateXml() {
            final Element contextElement = DocumentHelper.createElement("PooledLdapContext");
            final Element startElem = DocumentHelper.createElement("StartTime");
            startElem.addText(Long.toString(startTime));
            contextElement.add(startElem);
            final Element returnElem = DocumentHelper.createElement("ReturnTime");
            returnElem.addText(Long.toString(returnTime));
            contextElement.add(returnElem);
            return contextElement;
        }
    }

    /**
     * Handles exceptions which may occur when processing LDAP calls.
     * 
     * @param exceptionThrown
     *            exception that occurred
     * @param timeAtStart
     *            time when the call started
     * @param numberOfAttempts
     *            number of attempts already performed for the call
     * 
     * @throws NamingException
     *             thrown when exception argument is rethrown by the method
     */
    private void handleException(NamingException exceptionThrown, long timeAtStart, int numberOfAttempts) throws NamingException {

        // Starts false, so any exception not matched below is rethrown.
        boolean shouldRetry = false;

        // only retry if we did not already try too many times
        if (numberOfAttempts < 1) {
            // handle different types of errors
            String exceptionMsg = exceptionThrown.getMessage();
            // Example with readTimeout 30000: a read-timeout message after 500 ms on the first
            // attempt is retried after 100 ms; the same message after 30000 ms, or any error on
            // the second attempt, is rethrown.
            long timeAtEnd = System.currentTimeMillis();
            // a read timeout reported before the configured read timeout has elapsed is retried
            if ((timeAtEnd - timeAtStart) < readTimeout && exceptionMsg != null && exceptionMsg.contains("LDAP response read timed out")) {
                log.warn("Timeout was detected but operation only took {} ms, will retry", (timeAtEnd - timeAtStart));
                shouldRetry = true;
            }

            // retry when the service is unavailable
            if (exceptionThrown instanceof ServiceUnavailableException) {
                // ServiceUnavailableException is retried on the first attempt whatever the elapsed
                // time.
                log.warn("ServiceUnavailableException received on LDAP operation, will retry");
                shouldRetry = true;
            }
        }

        if (shouldRetry) {
            // wait for some time
            try {
                Thread.sleep(RETRY_DELAY_ON_ERROR);
            } catch (InterruptedException e) {
                // don't stop retrying
            }
        } else {
            // rethrow exception
            throw exceptionThrown;
        }
    }

    /**
     * Stand-alone load test: args[0] names a properties file with pool sizes, run times and
     * PROVIDER_URL/PROVIDER_GLOBAL_URL; client threads borrow and return local contexts while a
     * killer thread keeps clearing the idle ones.
     */
    public static void main(String args[]) {
        try {
            Properties p = new Properties();
            try (FileInputStream f = new FileInputStream(args[0])) {
                p.load(f);
            }

            // Defaults: 2 connections, 10000 ms test interval, 10000 ms run, 1000 ms borrow
            // timeout and 3 client threads.
            int maxConnections = Integer.parseInt(p.getProperty("maxConnections", "2"));
            long ttt = Long.parseLong(p.getProperty("timeToTest", "10000"));
            System.out.println("maxConnections: " + maxConnections + ", timeToTest = " + ttt);

            // The constructor already runs init from the normal configuration; createPools below
            // replaces the manager's pool fields with pools built from the file.
            final LdapContextManager m = new LdapContextManager();

            // The file's URL strings are expanded into the lists createPools expects under the
            // internal keys.
            List purls = LdapContextManager.getProvideUrlList(p.getProperty("PROVIDER_URL"));
            p.put(PROVIDER_URLS_KEY, purls);

            List gurls = LdapContextManager.getProvideUrlList(p.getProperty("PROVIDER_GLOBAL_URL"));
            p.put(PROVIDER_GLOBAL_URLS_KEY, gurls);

            m.createPools(p, maxConnections, ttt);

            final long runLength = Long.parseLong(p.getProperty("runLength", "10000"));
            final long timeout = Long.parseLong(p.getProperty("timeout", "1000"));
            int numThreads = Integer.parseInt(p.getProperty("numThreads", "3"));

            for (int i = 0; i < numThreads; i++) {
                Thread t = new Thread("Client" + i) {

                    @Override
                    public void run() {
                        try {
                            int ok = 0;
                            int failed = 0;
                            String name = getName();
                            long endTime = System.currentTimeMillis() + runLength;
                            Random r = new Random();
                            System.out.println(name + ": " + System.currentTimeMillis() + ": Starting");
                            while (System.currentTimeMillis() < endTime) {
                                System.out.println(name + ": " + System.currentTimeMillis() + ": Fetching");
                                // Waits up to timeout ms for a local context; null counts as a
                                // failure.
                                LdapContext l = m.getLdapContext(timeout);
                                if (l == null) {
                                    System.out.println(name + ": " + System.currentTimeMillis() + ": None available");
                                    failed++;
                                } else {
                                    ok++;
                                    System.out.println(name + ": " + System.currentTimeMillis() + ": Got");
                                    try {
                                        Thread.sleep(Math.abs(r.nextLong()) % timeout);
                                    } catch (InterruptedException e) {
                                    }
                                    System.out.println(name + ": " + System.currentTimeMillis() + ": Putting back");
                                    // close() returns the context to the pool, waking a waiting
                                    // client if the free list was empty.
                                    l.close();
                                    System.out.println(name + ": " + System.currentTimeMillis() + ": Put back");
                                }
                            }
                            System.out.println(name + ": " + System.currentTimeMillis() + ": Done: ok = " + ok + ", failed = " + failed);
                        } catch (Exception e) {
                            e.printStackTrace(System.err);
                        }
                    }
                };
                t.start();
            }
            // Every quarter of runLength it clears the idle local contexts, so clients keep
            // meeting connections that were closed and reopened while they borrow.
            Thread killer = new Thread("Killer") {

                @Override
                public void run() {
                    try {
                        while (true) {
                            try {
                                Thread.sleep(runLength / 4);
                            } catch (InterruptedException e) {
                            }
                            System.out.println("Killer: " + System.currentTimeMillis() + ": Killing");
                            m.pool.cleanLdapContexts();
                            System.out.println("Killer: " + System.currentTimeMillis() + ": Done killing");
                        }
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                    }
                }
            };
            // A daemon thread, so it does not keep the JVM alive once the client threads finish.
            killer.setDaemon(true);
            killer.start();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
}
