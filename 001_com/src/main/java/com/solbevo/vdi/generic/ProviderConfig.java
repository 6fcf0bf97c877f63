/*
 * Holds one capacity provider's connection, credential and concurrency-limit settings read from
 * its LDAP entry, and turns them into the authentication parameters a provider call needs. The
 * constructor derives id and RDN from the DN, fills the mutable fields through updateFromLdap,
 * registers delete and finalize rate limiters, and registers itself with
 * CapacityProviderConfigManager. reconfigureFromLdap re-reads the entry and passes the result to
 * ProviderLifecycleManager. When the entry is gone, it instead runs the deletion callback and
 * unregisters. getAuthParams looks up parameter definitions for the deployment type and auth type
 * and fills each from the stored values.
 */
package com.solbevo.vdi.generic;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.exception.UnsupportedCapacityProviderAuthSchemeException;
import com.solbevo.vdi.exception.UnsupportedCapacityProviderTypeException;
import com.solbevo.vdi.generic.controller.OperationTypeHandler;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.util.ProviderConstants;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

public class ProviderConfig {

    private static final Logger log = Logger.getLogger(ProviderConfig.class);
    private static final int DEFAULT_FINALIZE_OPS_RATE = 1;
    private static final int DEFAULT_DELETE_OPS_RATE = 1;
    private final LdapContextManager ldap = LdapContextManager.getInstance();
    private final String id;
    private final String dn;
    private final String rdn;
    private final String deploymentType;
    /**
     * Fields from here through vmAllRefitLimit are rewritten on each updateFromLdap call. Volatile
     * lets the unsynchronized getters see each field's newest value, though not a consistent set
     * across several fields.
     */
    private volatile AuthType authType;
    private volatile String url;
    private volatile String hostName;
    private volatile String orgName;
    /**
     * Falls back to 443 when the URL names no port, and keeps its previous value when the URL
     * cannot be parsed.
     */
    private volatile int port;
    private volatile String userName;
    private volatile DestroyableString password;
    private volatile String version;
    private volatile DestroyableString providerKey;
    private volatile boolean debugModeEnabled;
    private volatile String sslCertificate;
    /**
     * Per-operation concurrency limits, accepted or rejected by processAttribute.
     */
    private volatile int vmProvisionLimit;
    private volatile int vmDeleteLimit;
    private volatile int vmPowerLimit;
    private volatile int vmAllRefitLimit;
    private static final String ATTR_URL = "pae-URL";
    private static final String ATTR_USERNAME = "pae-VCUserName";
    private static final String ATTR_PASSWORD = "pae-VCUserPassword";
    private static final String ATTR_CERT_THUMBPRINT = "pae-VCSslCertThumbprint";
    private static final String ATTR_DEPLOYMENT_TYPE = "pae-DeploymentType";
    private static final String ATTR_AUTH_TYPE = "pae-AuthType";
    private static final String ATTR_ORG_NAME = "pae-Org";
    private static final String ATTR_PROVIDER_KEY = "pae-ProviderKey";
    private static final String NVP_PROVIDER_VERSION = "cs-providerApiVersion";
    private static final String ATTR_NAME_VALUE_PAIR = "pae-NameValuePair";
    public static final String HOSTNAME_KEY = "hostname";
    public static final String PORT_KEY = "port";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String ORGNAME_KEY = "orgname";
    private static final String THUMBPRINT_KEY = "thumbprint";
    private static final String SERVICE_ACCOUNT_KEY = "serviceAccountKey";
    /**
     * Takes two placeholders, the entry DN and the exception message.
     */
    private static final String LDAP_FETCH_ERROR_MSG = "Error occurred while fetching LDAP {} {}";
    /**
     * Run each time reconfiguration finds the LDAP entry deleted; null means nothing runs.
     */
    private volatile Runnable providerDeletionCallback;

    /**
     * deploymentType is set only here, so reconfigureFromLdap never picks up a later LDAP change
     * to it. Registration with the manager comes last, after every field is filled.
     */
    public ProviderConfig(String dn, Attributes attributes) {
        this.dn = dn;
        this.id = Util.nameFromDn(this.dn);
        this.rdn = Util.dnToRdn(this.dn, this.ldap.getBaseDN());
        this.deploymentType = Util.parseStringAttr(attributes, ATTR_DEPLOYMENT_TYPE, null);
        updateFromLdap(attributes);
        // Both rate limiters are keyed by this provider's id and start at a rate of 1.
        PendingOperation.registerRateLimiter(id, "FinalizingVmClone", DEFAULT_FINALIZE_OPS_RATE);
        PendingOperation.registerRateLimiter(id, "Deleting", DEFAULT_DELETE_OPS_RATE);
        CapacityProviderConfigManager.getInstance().register(this);
    }

    /**
     * Synchronized so two reconfigurations cannot interleave their writes to the fields.
     */
    public synchronized void reconfigureFromLdap() {
        LdapContext ctx = null;
        try {
            log.debug("Reconfiguring generic provider");
            ctx = this.ldap.getLdapContext();
            // Looks the entry up by the RDN that the constructor derived against the base DN.
            Attributes attributes = ctx.getAttributes(this.rdn);
            updateFromLdap(attributes);
            // Propagate the updated configuration to the provider lifecycle manager
            ProviderLifecycleManager.updateProvider(this);
        } catch (NameNotFoundException e) {
            // Provider entry no longer exists in LDAP
            log.debug("Provider entry is no longer in LDAP {}", this.dn);
            // On deletion the callback runs before unregistering. Other exceptions below only log
            // and leave the previous values in place.
            if (providerDeletionCallback != null) {
                // Invoke provider deletion callback on delete
                providerDeletionCallback.run();
            }
            CapacityProviderConfigManager.getInstance().unregister(this);
        } catch (Exception e) {
            logLdapFetchError(dn, e);
        } finally {
            // Runs on every path, including deletion and failure; ctx is still null if
            // getLdapContext itself threw.
            Util.closeContext(ctx, false);
        }
    }

    private void updateFromLdap(Attributes attr) {
        // Fetch provider auth type info
        this.authType = AuthType.fromCode(Util.parseIntAttr(attr, ATTR_AUTH_TYPE, 1));
        this.url = Util.processStringAttr(attr, ATTR_URL);
        // Host name and port are re-derived from the new URL at once, keeping them in step with
        // it.
        setHostNameAndPort(this.url);
        this.userName = Util.processStringAttr(attr, ATTR_USERNAME);
        this.orgName = Util.processStringAttr(attr, ATTR_ORG_NAME);

        try {
            String encPassword = Util.processStringAttr(attr, ATTR_PASSWORD);
            // A cipher string rejected with IllegalArgumentException leaves an empty password
            // instead of aborting the whole update; the provider key below is handled the same
            // way.
            this.password = DestroyableString.fromCipherString(encPassword, true);
        } catch (IllegalArgumentException e) {
            this.password = DestroyableString.empty();
        }

        try {
            String encProviderKey = Util.processStringAttr(attr, ATTR_PROVIDER_KEY);
            this.providerKey = DestroyableString.fromCipherString(encProviderKey, true);
        } catch (IllegalArgumentException e) {
            this.providerKey = DestroyableString.empty();
        }

        this.sslCertificate = Util.processStringAttr(attr, ATTR_CERT_THUMBPRINT);
        // The debug flag defaults to false when the attribute is absent.
        this.debugModeEnabled = Util.parseBooleanAttr(attr, this.dn, "pae-InstantCloneDebugEnabled", false);
        // The provider API version comes from the name value pair attribute
        Map<String, String> nameValuePairs = Util.processNameValuePairAttr(attr, this.dn, ATTR_NAME_VALUE_PAIR, false);
        // The version is null when the entry has no name-value pair attribute or no version entry
        // in it.
        this.version = nameValuePairs != null ? nameValuePairs.get(NVP_PROVIDER_VERSION) : null;

        // Process the ldap values, use default value if not available
        this.vmProvisionLimit = processAttribute(attr, vmProvisionLimit, OperationTypeHandler.OperationType.PROVISION);
        this.vmDeleteLimit = processAttribute(attr, vmDeleteLimit, OperationTypeHandler.OperationType.DELETE);
        this.vmPowerLimit = processAttribute(attr, vmPowerLimit, OperationTypeHandler.OperationType.POWER);
        this.vmAllRefitLimit = processAttribute(attr, vmAllRefitLimit, OperationTypeHandler.OperationType.REFIT);
    }

    /**
     * With maximum M: a missing attribute gives the default, and a value equal to the old limit is
     * kept without a range check. A value of 5 with 5 <= M is accepted, as is 0. A value of -3 is
     * logged and replaced by the old limit when that is above 0, else by the default.
     */
    private int processAttribute(Attributes attr, int oldLimit, OperationTypeHandler.OperationType opType) {
        final String attrId = Constants.ConcurrencyLimits.getAttrId(opType);
        int maxLimit = Constants.ConcurrencyLimits.getMaxLimit();
        int defaultLimit = Constants.ConcurrencyLimits.getDefaultLimit(opType);
        Integer configuredLimit = Util.processIntegerAttr(attr, attrId);

        // If provider limit is not set, use the default limit.
        if (configuredLimit == null) {
            return defaultLimit;
        }

        // If provider limit is unchanged, return as is.
        if (configuredLimit == oldLimit) {
            return configuredLimit;
        }

        // If the updated limit is expected, return the set limit.
        if (configuredLimit >= 0 && configuredLimit <= maxLimit) {
            return configuredLimit;
        }

        // If an updated limit is unacceptable value, return the old limit if > 0 or return the default limit.
        log.error("{} value {} is invalid for provider {}", attrId, configuredLimit, this.id);
        return (oldLimit > 0) ? oldLimit : defaultLimit;
    }

    public Map<String, Object> getAuthParams()
            throws UnsupportedCapacityProviderAuthSchemeException,
            UnsupportedCapacityProviderTypeException {
        // Fetch all auth parameter definitions for the provided provider type and authTypes.
        List<ApiRequestParameterDefinition> parameterDefinitions =
                ProviderConfigUtil.getAuthParamDefn(deploymentType, authType);

        // An empty definition list gives an empty map. Unsupported deployment or auth types
        // surface as the declared exceptions from ProviderConfigUtil.
        if (parameterDefinitions.isEmpty()) {
            log.error("No auth params found for provider type '{}' and auth type '{}'", deploymentType, authType);
            return Collections.emptyMap();
        }

        return getAuthParams(parameterDefinitions);
    }

    /**
     * Definitions that are null or have no key are skipped. An exception partway through ends the
     * loop and returns the parameters gathered so far.
     */
    private Map<String, Object> getAuthParams(List<ApiRequestParameterDefinition> parameterDefinitions) {
        Map<String, Object> parameters = new HashMap<>();

        try {
            for (ApiRequestParameterDefinition def : parameterDefinitions) {
                if (def != null && def.getKey() != null) {
                    String key = def.getKey();
                    Object value = resolveParameterValue(key);
                    putParameter(parameters, key, value);
                }
            }
        } catch (Exception e) {
            logLdapFetchError(this.dn, e);
        }

        return parameters;
    }

    /**
     * The hostname key carries the full URL, which putParameter splits into host and port. The
     * password, and the provider key as service account key or API token, go out as cipher strings.
     */
    private Object resolveParameterValue(String key) { // NOSONAR this is a key to value mapping
        return switch (key) {
            case HOSTNAME_KEY -> this.url;
            case USERNAME_KEY -> this.userName;
            case PASSWORD_KEY -> this.password.getCipherString();
            case ORGNAME_KEY -> this.orgName;
            // The thumbprint is computed afresh on each request from the stored certificate text.
            case THUMBPRINT_KEY -> computeThumbprint(sslCertificate);
            case SERVICE_ACCOUNT_KEY -> this.providerKey.getCipherString();
            case ProviderConstants.AUTH_TOKEN_KEY -> this.providerKey.getCipherString();
            // Unknown keys give null, which putParameter drops, so that definition is absent from
            // the result.
            default -> null;
        };
    }

    /**
     * Parses the text as an X.509 certificate and returns its SHA-1 thumbprint. Blank input, or
     * input that fails to parse, gives null, and a parse failure is also logged at debug level.
     */
    private String computeThumbprint(String certificate) {
        if (certificate == null || certificate.isBlank()) {
            return null;
        }
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509Certificate = (X509Certificate) certFactory.generateCertificate(
                    new ByteArrayInputStream(certificate.getBytes(StandardCharsets.UTF_8)));
            Thumbprint thumbprint = SslUtils.generateThumbprint(x509Certificate, Thumbprint.Algorithm.SHA_1);
            return thumbprint.getThumbprint();
        } catch (Exception e) {
            log.debug("Failed to compute thumbprint from supplied certificate for provider {}", id, e);
            return null;
        }
    }

    private void putParameter(Map<String, Object> parameters, String key, Object value) {
        if (value == null) {
            return;
        }

        // The hostname key, compared case-insensitively here, expands into host and port entries
        // instead of storing the raw URL.
        if (HOSTNAME_KEY.equalsIgnoreCase(key)) {
            setHostNameAndPort((String) value, parameters);
        } else {
            parameters.put(key, value);
        }
    }

    /**
     * Writes this object's own fields. A URL naming port 8443 gives 8443, while one naming no
     * port, where getPort returns -1, gives 443.
     */
    private void setHostNameAndPort(String url) {
        URL urlObject = Utility.parseUrl(url, this.deploymentType);
        if (urlObject != null) {
            this.hostName = urlObject.getHost();
            int parsedPort = urlObject.getPort();
            this.port = parsedPort == -1 ? 443 : parsedPort;
        } else {
            log.error("Unable to parse URL '{}'. Hostname and port not set.", url);
        }
    }

    /**
     * Unlike the field version above, this adds a port entry only when the URL names one, so a URL
     * without a port yields a host entry alone.
     */
    private void setHostNameAndPort(String url, Map<String, Object> parameters) {
        URL urlObject = Utility.parseUrl(url, this.deploymentType);
        if (urlObject != null) {
            parameters.put(HOSTNAME_KEY, urlObject.getHost());
            int parsedPort = urlObject.getPort();
            if (parsedPort != -1) {
                parameters.put(PORT_KEY, parsedPort);
            }
        } else {
            log.error("Unable to parse URL '{}'. Hostname and port not set.", url);
        }
    }

    /**
     * The error line carries only the message; the debug line also passes the exception itself.
     */
    private void logLdapFetchError(String dn, Exception e) {
        String errorMsg = e.getMessage();
        log.error(LDAP_FETCH_ERROR_MSG, dn, errorMsg);
        log.debug(LDAP_FETCH_ERROR_MSG, dn, errorMsg, e);
    }

    public int getVmProvisionLimit() {
        return vmProvisionLimit;
    }

    public int getVmDeleteLimit() {
        return vmDeleteLimit;
    }

    public int getVmPowerLimit() {
        return vmPowerLimit;
    }

    public int getVmAllRefitLimit() {
        return vmAllRefitLimit;
    }

    public String getDn() {
        return this.dn;
    }

    public String getId() {
        return this.id;
    }

    public String getDeploymentType() {
        return this.deploymentType;
    }

    public AuthType getAuthType() {
        return this.authType;
    }

    public String getUrl() {
        return this.url;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getPort() {
        return this.port;
    }

    public String getHostName() {
        return this.hostName;
    }

    public DestroyableString getPassword() {
        return password;
    }

    public DestroyableString getProviderKey() {
        return providerKey;
    }

    /**
     * Replaces any earlier callback, since only one is kept.
     */
    public void registerCallbackForProviderDeletion(Runnable callback) {
        providerDeletionCallback = callback;
    }

    public String getSslCertificate() {
        return sslCertificate;
    }

    public String getVersion() {
        return version;
    }

    public boolean isDebugModeEnabled() {
        return debugModeEnabled;
    }
}
