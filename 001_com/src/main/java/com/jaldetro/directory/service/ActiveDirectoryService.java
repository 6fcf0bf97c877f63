/*
 * Holds Kerberos, socket-timeout and callback settings for directory access, and starts and stops
 * the shared directory subsystems. Creating an instance registers two DNS lookup services. Each
 * call to start() first writes Kerberos-related JDK system properties and loads both socket
 * factories. On the first start only, it launches the location optimizer, preloads the certificate
 * cache from the first LDAPS domain that has addresses, optionally starts the refresh worker and
 * registers a shutdown hook that calls stop(). The manager getters return process-wide singletons,
 * and isGSSAPIDisabled() reads its flag from the global config callback once and caches it.
 */
package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdAccessManager;
import com.jaldetro.directory.api.AdComputerManager;
import com.jaldetro.directory.api.AdLocationOptimizer;
import com.jaldetro.directory.api.AdPkiManager;
import com.jaldetro.directory.api.AdRefreshCache;
import com.jaldetro.directory.api.AdSearchManager;
import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.api.AdTopologyManager;
import com.jaldetro.directory.config.AdAlertCallback;
import com.jaldetro.directory.config.AdCertificateCallback;
import com.jaldetro.directory.config.AdDomainCallback;
import com.jaldetro.directory.config.AdEntitlementCallback;
import com.jaldetro.directory.config.AdGlobalConfigCallback;
import com.jaldetro.directory.config.AdSslConfigCallback;
import com.jaldetro.directory.config.DefaultAdAlertCallback;
import com.jaldetro.directory.config.DefaultAdCertificateCallback;
import com.jaldetro.directory.config.DefaultAdDomainCallback;
import com.jaldetro.directory.config.DefaultAdEntitlementCallback;
import com.jaldetro.directory.config.DefaultAdGlobalConfigCallback;
import com.jaldetro.directory.config.DefaultAdSslConfigCallback;
import com.jaldetro.directory.constants.GlobalPropertyConstants;
import com.jaldetro.directory.dns.DnsjavaDnsLookup;
import com.jaldetro.directory.dns.JndiDnsLookup;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.util.ActiveDirectoryUtil;
import com.jaldetro.directory.util.AdCertificateCache;
import com.jaldetro.directory.util.AdSslSocketFactory;
import com.jaldetro.directory.util.AdTimeoutSocketFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings live on this instance, but every manager it returns or starts is a singleton, so two
 * instances still drive the same optimizer, refresh worker and certificate cache.
 */
public class ActiveDirectoryService implements AdService {

    private final static Logger logger = LogManager.getLogger();

    /**
     * Guards the one-time startup and shutdown work; it is read and written only inside the
     * synchronized start() and stop() methods.
     */
    private boolean isStarted = false;

    /** Set once the shutdown hook is registered; it stays registered across start/stop cycles. */
    private boolean shutdownHookAdded = false;

    // Kerberos encryption types; null uses the JDK defaults
    private String krb5EncTypes;
    /**
     * Only initializeKrb5EncTypes sets this, and only ever to true; there is no setter, so once
     * weak types are seen it stays true for the life of the instance.
     */
    private boolean allowWeakCrypto = false;

    private String krb5ConfigFilePath = DEFAULT_KERBEROS_CONFIG_FILE_LOCATION;

    /** No longer used. */
    private String directoryPropertyFilePath = DEFAULT_DIRECTORY_PROPERTY_FILE_LOCATION;

    /** Read-only; see the {@link #getSocketFactoryName()} method. */
    private String socketFactoryName = DEFAULT_SOCKET_FACTORY;

    /** Read-only; see the {@link #getSslSocketFactoryName()} method. */
    private String sslSocketFactoryName = DEFAULT_SSL_SOCKET_FACTORY;

    /** Maximum time a Kerberos operation should wait before timing out. */
    private Integer kerberosTimeoutMs = DEFAULT_KERBEROS_TIMEOUT;

    /** Maximum time a socket should wait before timing out. */
    private Integer socketTimeoutMs = DEFAULT_SOCKET_TIMEOUT;

    /** Maximum time an async socket should wait before timing out. */
    private Integer asyncSocketTimeoutMs = DEFAULT_ASYNC_SOCKET_TIMEOUT;

    /**
     * -1 marks the threshold as unset; getEffectiveConnectionCheckThreshold() then falls back to
     * half the socket timeout.
     */
    private Integer connectionCheckThresholdMs = -1;

    /**
     * Callback to obtain external configuration properties. Implement and override
     * this to integrate with an external configuration service.
     */
    private AdGlobalConfigCallback adGlobalConfigCallback = new DefaultAdGlobalConfigCallback();

    /**
     * Callback to get information about Active Directory domains. Implement and override
     * this to integrate with an external configuration service.
     */
    private AdDomainCallback adDomainCallback = new DefaultAdDomainCallback();

    /**
     * Callback to obtain entitlement values from external configuration services
     */
    private AdEntitlementCallback adEntitlementCallback = new DefaultAdEntitlementCallback();

    private AdAlertCallback adAlertCallback = new DefaultAdAlertCallback();

    private AdCertificateCallback adCertificateCallback = new DefaultAdCertificateCallback();

    private AdSslConfigCallback adSslConfigCallback = new DefaultAdSslConfigCallback();

    /** Lock to synchronize isGSSAPIDisabled initialization. */
    private Object gssapiDisabledSync = new Object();

    /**
     * Flag indicating if GSSAPI/SPNEGO is disabled or not.
     * <p>
     * Lazily initialized in a synchronized block on first use.
     * </p>
     */
    private volatile Boolean isGSSAPIDisabled = null;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean enableKrb5SystemClassLocking = false;

    /**
     * Matched case-insensitively as substrings of krb5EncTypes, so a value such as "aes256-cts
     * rc4-hmac" counts as weak because it contains "rc4".
     */
    private static final String[] WEAK_CRYPTO_NAMES = new String[] {"rc4", "des3"};

    private static final String DEFAULT_KERBEROS_CONFIG_FILE_LOCATION = "/etc/krb5.conf";

    private static final String DEFAULT_DIRECTORY_PROPERTY_FILE_LOCATION = "/etc/directory.properties";

    private static final String DEFAULT_SOCKET_FACTORY = AdTimeoutSocketFactory.class.getName();

    private static final String DEFAULT_SSL_SOCKET_FACTORY = AdSslSocketFactory.class.getName();

    /**
     * 30 seconds, i.e. 30000 ms; the two defaults below are 60000 ms and 600000 ms.
     */
    public static final Integer DEFAULT_KERBEROS_TIMEOUT = (int)TimeUnit.SECONDS.toMillis(30);

    public static final Integer DEFAULT_SOCKET_TIMEOUT = (int)TimeUnit.MINUTES.toMillis(1);

    public static final Integer DEFAULT_ASYNC_SOCKET_TIMEOUT = (int)TimeUnit.MINUTES.toMillis(10);

    /**
     * Only this package and subclasses may instantiate the service.
     */
    protected ActiveDirectoryService() {
        // Runs on every construction, so each new instance registers both DNS lookup
        // implementations again.
        JndiDnsLookup.registerService();
        DnsjavaDnsLookup.registerService();
    }

    @Override
    public void setEnableKrb5SystemClassLocking(boolean enableKrb5SystemClassLocking) {
        this.enableKrb5SystemClassLocking = enableKrb5SystemClassLocking;
    }

    @Override
    public boolean getEnableKrb5SystemClassLocking() {
        return enableKrb5SystemClassLocking;
    }

    @Override
    public void setKrb5EncTypes(String krb5EncTypes) {
        this.krb5EncTypes = krb5EncTypes;
    }

    @Override
    public String getKrb5EncTypes() {
        return krb5EncTypes;
    }

    @Override
    public boolean getAllowWeakCrypto() {
        return allowWeakCrypto;
    }

    @Override
    public void setKrb5ConfigFilePath(String krb5ConfigFilePath) {
        this.krb5ConfigFilePath = krb5ConfigFilePath;
    }

    @Override
    public String getKrb5ConfigFilePath() {
        return krb5ConfigFilePath;
    }

    /** @deprecated No longer used. */
    @Deprecated
    @Override
    public void setDirectoryPropertyFilePath(String directoryPropertyFilePath) {
        this.directoryPropertyFilePath = directoryPropertyFilePath;
    }

    /** @deprecated No longer used. */
    @Deprecated
    @Override
    public String getDirectoryPropertyFilePath() {
        return directoryPropertyFilePath;
    }

    /** @deprecated see the {@link #getSocketFactoryName()} method (hint - it's a read-only property) */
    @Deprecated
    @Override
    public void setSocketFactoryName(String socketFactoryName) {
    }

    @Override
    public String getSocketFactoryName() {
        return socketFactoryName;
    }

    /** @deprecated see the {@link #getSslSocketFactoryName()} method (hint - it's a read-only property) */
    @Deprecated
    @Override
    public void setSslSocketFactoryName(String sslSocketFactoryName) {
    }

    @Override
    public String getSslSocketFactoryName() {
        return sslSocketFactoryName;
    }

    @Override
    public void setKerberosTimeout(Integer kerberosTimeoutMs) {
        this.kerberosTimeoutMs = kerberosTimeoutMs;
    }

    @Override
    public Integer getKerberosTimeout() {
        return kerberosTimeoutMs;
    }

    @Override
    public void setSocketTimeout(Integer socketTimeoutMs) {
        this.socketTimeoutMs = socketTimeoutMs;
    }

    @Override
    public Integer getSocketTimeout() {
        return socketTimeoutMs;
    }

    @Override
    public void setAsyncSocketTimeout(Integer asyncSocketTimeoutMs) {
        this.asyncSocketTimeoutMs = asyncSocketTimeoutMs;
    }

    @Override
    public Integer getAsyncSocketTimeout() {
        return asyncSocketTimeoutMs;
    }

    @Override
    public void setConnectionCheckThreshold(Integer connectionCheckThresholdMs) {
        this.connectionCheckThresholdMs = connectionCheckThresholdMs;
    }

    @Override
    public Integer getConnectionCheckThreshold() {
        return connectionCheckThresholdMs;
    }

    @Override
    public Integer getEffectiveConnectionCheckThreshold() {
        // A threshold is used only if it lies between 0 and the socket timeout, otherwise half the
        // socket timeout is used: with a 60000 ms socket timeout, -1 gives 30000, 5000 gives 5000
        // and 90000 gives 30000.
        return (connectionCheckThresholdMs >= 0 && connectionCheckThresholdMs <= socketTimeoutMs)
            ? connectionCheckThresholdMs : (socketTimeoutMs / 2);
    }

    @Override
    public void setAdGlobalConfigCallback(AdGlobalConfigCallback adGlobalConfigCallback) {
        this.adGlobalConfigCallback = adGlobalConfigCallback;
    }

    @Override
    public AdGlobalConfigCallback getAdGlobalConfigCallback() {
        return adGlobalConfigCallback;
    }

    @Override
    public void setAdDomainCallback(AdDomainCallback adDomainCallback) {
        this.adDomainCallback = adDomainCallback;
    }

    @Override
    public AdDomainCallback getAdDomainCallback() {
        return adDomainCallback;
    }

    @Override
    public void setAdEntitlementCallback(AdEntitlementCallback adEntitlementCallback) {
        this.adEntitlementCallback = adEntitlementCallback;
    }

    @Override
    public AdEntitlementCallback getAdEntitlementCallback() {
        return adEntitlementCallback;
    }

    @Override
    public void setAdAlertCallback(AdAlertCallback adAlertCallback) {
        this.adAlertCallback = adAlertCallback;
    }

    @Override
    public AdAlertCallback getAdAlertCallback() {
        return adAlertCallback;
    }

    @Override
    public AdCertificateCallback getAdCertificateCallback() {
        return adCertificateCallback;
    }

    @Override
    public void setAdCertificateCallback(AdCertificateCallback adCertificateCallback) {
        this.adCertificateCallback = adCertificateCallback;
    }

    @Override
    public AdSslConfigCallback getAdSslConfigCallback() {
        return adSslConfigCallback;
    }

    @Override
    public void setAdSslConfigCallback(AdSslConfigCallback adSslConfigCallback) {
        this.adSslConfigCallback = adSslConfigCallback;
    }

    @Override
    public boolean isGSSAPIDisabled() {
        // Double-checked locking: the volatile field lets threads that skip the lock see the value
        // once it is published, and the second null check under the lock stops two threads from
        // both initializing it.
        if (isGSSAPIDisabled == null) {
            synchronized (gssapiDisabledSync) {
                if (isGSSAPIDisabled == null) {
                    // The default is assigned before the callback is asked, so a throwing callback
                    // or a blank value leaves the default in place.
                    isGSSAPIDisabled = GlobalPropertyConstants.DEFAULT_DISABLE_GSSAPI_VALUE;
                    try {
                        if (adGlobalConfigCallback != null) {
                            String gssapiDisabled = adGlobalConfigCallback.getValue("fabric.ad.disable.gssapi",
                                    GlobalPropertyConstants.DEFAULT_DISABLE_GSSAPI_VALUE.toString());
                            if (gssapiDisabled != null && gssapiDisabled.trim().length() > 0) {
                                // Boolean.valueOf yields true only for "true" in any letter case;
                                // any other non-blank text, such as "yes", disables nothing.
                                isGSSAPIDisabled = Boolean.valueOf(gssapiDisabled);
                            }
                        }
                        logger.info("Initialized isGSSAPIDisabled = " + isGSSAPIDisabled);
                    } catch (Exception e) {
                        // Keep the default if the key cannot be fetched.
                        logger.warn("Exception caught while fetching fabric.ad.disable.gssapi key; will default to '"
                                + isGSSAPIDisabled + "'. Message: " + e.getMessage());
                    }

                    // Log a warning if AD access is not secured.
                    if (isGSSAPIDisabled) {
                        logger.warn("GSSAPI is disabled. LDAP access is not secure.");
                    }
                }
            }
        }
        // Computed once per instance; a callback set after the first call has no effect on the
        // cached answer.
        return isGSSAPIDisabled;
    }

    /**
     * Not synchronized itself, but it is called only from the synchronized start(), and the flag
     * keeps repeated start/stop cycles from adding more hooks.
     */
    private void addShutdownHook() {
        if (shutdownHookAdded) {
            return;
        }
        shutdownHookAdded = true;
        Runtime rt = Runtime.getRuntime();
        final AdService adService = this;
        rt.addShutdownHook(new Thread() {
            @Override
            public void run() {
                // stop() is synchronized and does nothing when already stopped, so the hook is
                // harmless after an explicit stop.
                adService.stop();
            }
        });
    }

    private void initializeMsInteropKstring() {
        // Ensure Krb5 APIs generate keys 100% compatible with AD's.
        // See http://docs.oracle.com/javase/8/docs/technotes/guides/troubleshoot/krb5KeyTab.html
        String kstring = System.getProperty("sun.security.krb5.msinterop.kstring");
        // The property is set only when it is blank, so a value already given to the JVM, even
        // "false", is kept.
        if (StringUtils.isBlank(kstring)) {
            System.setProperty("sun.security.krb5.msinterop.kstring", "true");
            if (logger.isDebugEnabled()) {
                logger.debug("Initialized sun.security.krb5.msinterop.kstring = true");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Found sun.security.krb5.msinterop.kstring = " + kstring);
            }
        }
    }

    private void initializeDisableKrb5Referrals() {
        // The default is applied when no callback is set, the callback throws, or it returns a
        // blank value.
        Boolean isDisableKrb5Referrals = GlobalPropertyConstants.DEFAULT_DISABLE_KRB5_REFERRALS_VALUE;

        try {
            if (adGlobalConfigCallback != null) {
                String disableKrb5Referrals = adGlobalConfigCallback.getValue(
                        "element.ad.disable.krb5.referrals",
                        GlobalPropertyConstants.DEFAULT_DISABLE_KRB5_REFERRALS_VALUE.toString());
                if (disableKrb5Referrals != null && disableKrb5Referrals.trim().length() > 0) {
                    isDisableKrb5Referrals = Boolean.valueOf(disableKrb5Referrals);
                }
            }
        } catch (Exception e) {
            // Keep the default if the key cannot be fetched.
            logger.warn("Exception caught while fetching {} key; will default to '{}'. Message: {}",
                    "element.ad.disable.krb5.referrals", GlobalPropertyConstants.DEFAULT_DISABLE_KRB5_REFERRALS_VALUE,
                    e.getMessage());
        }

        // Unlike the kstring property, this one is overwritten on every start(), replacing any
        // value given to the JVM with the configured or default one.
        System.setProperty("sun.security.krb5.disableReferrals", isDisableKrb5Referrals.toString());
        logger.info("Initialized {} = {}", "sun.security.krb5.disableReferrals", isDisableKrb5Referrals.toString());
    }

    /**
     * Precedence is the first system property, then the fallback system property, then the value
     * set through setKrb5EncTypes, else the JDK defaults; a non-blank system property also
     * replaces the configured field.
     */
    private void initializeKrb5EncTypes() {
        try {
            String encTypes = System.getProperty("com.solbevo.krb5.enctypes");
            if (StringUtils.isBlank(encTypes)) {
                encTypes = System.getProperty("com.vmware.krb5.enctypes");
            }
            if (StringUtils.isNotBlank(encTypes)) {
                krb5EncTypes = encTypes;
                logger.info("Using encryption types from system property {}: {}",
                        "com.solbevo.krb5.enctypes", krb5EncTypes);
            } else if (StringUtils.isNotBlank(krb5EncTypes)) {
                logger.info("Using configured encryption types: {}", krb5EncTypes);
            } else {
                logger.info("Using java default encryption types");
            }
        } finally {
            // In a finally block so the weak-crypto check still runs if reading a system property
            // throws; containsAnyIgnoreCase returns false for a null value, so JDK defaults never
            // set the flag.
            if (StringUtils.containsAnyIgnoreCase(krb5EncTypes, WEAK_CRYPTO_NAMES)) {
                allowWeakCrypto = true;
            }
        }
    }

    /**
     * The system-property setup runs on every call, even when already started, so calling start()
     * again re-reads configuration; only the subsystem startup below is once-only.
     */
    @Override
    public synchronized void start(boolean startRefreshCache) {
        // Observe, and (if necessary) initialize system properties that are used by many JDK classes.
        initializeMsInteropKstring();
        initializeDisableKrb5Referrals();
        initializeKrb5EncTypes();

        // Load the socket factory classes up front.
        AdTimeoutSocketFactory.getDefault();
        AdSslSocketFactory.getDefault();

        if (!isStarted) {
            // The optimizer must run before the certificate loop, which asks it for each domain's
            // addresses.
            ActiveDirectoryLocationOptimizer optimizer = ActiveDirectoryLocationOptimizer.getInstance();
            optimizer.start();

            // During startup, load PKI certificates from the first LDAPS domain that has addresses.
            try {
                // Non-LDAPS domains and LDAPS domains with no addresses are skipped; the loop
                // stops after the first successful refresh. Any exception, for example from the
                // callback, ends the loop early but startup still continues.
                for (String domainName : adDomainCallback.getDomainNames()) {
                    AdDomain domain = adDomainCallback.getDomain(domainName);
                    if (ActiveDirectoryUtil.isLdaps(domain.getProtocol())) {
                        List<AdAddress> addresses = optimizer.getAddresses(domain);
                        if (CollectionUtils.isNotEmpty(addresses)) {
                            logger.info("Populating certificate cache using domain {}", domain.getNetbiosName());
                            AdCertificateCache.getInstance().refresh(domain, addresses);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Log and continue starting up.
                logger.warn("Exception caught whilst pre-loading certificate cache", e);
            }

            // When the worker is not started here, stop() still calls stopWorkerThread.
            if (startRefreshCache) {
                ActiveDirectoryRefresh.getInstance().startWorkerThread();
            }
            // isStarted is set last, so an exception thrown above leaves the service marked as
            // stopped and a later start() retries the whole sequence.
            addShutdownHook();
            isStarted = true;
        }
    }

    @Override
    public synchronized void stop() {
        // Stops the PKI manager as well, although start() never starts it, and leaves the other
        // managers untouched.
        if (isStarted) {
            ActiveDirectoryLocationOptimizer.getInstance().stop();
            ActiveDirectoryPkiManager.getInstance().stop();
            ActiveDirectoryRefresh.getInstance().stopWorkerThread();
            isStarted = false;
        }
    }

    /**
     * Not synchronized and does not check isStarted, so it signals the singletons whether or not
     * this instance has started.
     */
    @Override
    public void reload() {
        // Kick multiple threads in order, starting with the first dependency.
        getLocationOptimizer().reschedule();
        // Passes an empty domain name, after the optimizer has been rescheduled and before the
        // refresh cache is triggered.
        getTopologyManager().notifyNewDomain("");
        getRefreshCache().triggerNewRefresh();
    }

    /**
     * Each getter returns the process-wide singleton on every call, so no state is held per
     * service instance.
     */
    @Override
    public AdLocationOptimizer getLocationOptimizer() {
        return ActiveDirectoryLocationOptimizer.getInstance();
    }

    @Override
    public AdAccessManager getAccessManager() {
        return ActiveDirectoryAccessManager.getInstance();
    }

    @Override
    public AdSearchManager getSearchManager() {
        return ActiveDirectorySearchManager.getInstance();
    }

    @Override
    public AdTopologyManager getTopologyManager() {
        return ActiveDirectoryTopologyManager.getInstance();
    }

    @Override
    public AdRefreshCache getRefreshCache() {
        return ActiveDirectoryRefresh.getInstance();
    }

    @Override
    public AdPkiManager getPkiManager() {
        return ActiveDirectoryPkiManager.getInstance();
    }

    @Override
    public AdComputerManager getComputerManager() {
        return ActiveDirectoryComputerManager.getInstance();
    }
}
