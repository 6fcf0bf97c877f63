/*
 * Holds the process-wide JWT authentication settings read from LDAP and answers whether requests
 * may use JWT authentication. initialize() builds the singleton, which reads the feature flag,
 * registers for reconfigure notifications and loads the server's JWT attributes and matching
 * authenticators. Until then, getInstance() returns null. onReconfigure reloads the same state
 * after a pae-Authenticator change. The usability checks combine the feature flag, the LDAP enable
 * flag and a non-empty authenticator list, and public keys are written back to an authenticator
 * entry on a background thread.
 */
package com.solbevo.vdi.common.jwt;

import com.solbevo.vdi.adamwrapper.adam.AdamJWTAuthenticatorManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.JwtAuthenticator;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.saml.SamlLdapUtil;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

public class JwtLdapConfig implements IReconfigureNotification {

    private final static Logger logger = Logger.getLogger(JwtLdapConfig.class);

    /**
     * Stays null until initialize() has run.
     */
    private static JwtLdapConfig instance = null;

    /**
     * Authenticators from the last successful load; each reload assigns a new list instead of
     * changing this one.
     */
    private List<JwtAuthenticator> jwtAuthenticators = new ArrayList<>();
    /**
     * True when pae-JWTAuthEnabled is "1" or "2", or when any authenticator is enabled at pod
     * level.
     */
    private volatile boolean jwtAuthEnabled;
    /**
     * Always false after a load, because "2" is downgraded to plain enabled.
     */
    private volatile boolean jwtAuthRequired;
    private volatile boolean featureEnabled;

    public static JwtLdapConfig getInstance() {
        return instance;
    }

    private JwtLdapConfig() {
        TomcatWorkItem.AddClient(this);
        jwtAuthEnabled = false;
        jwtAuthRequired = false;

        featureEnabled = CommonConfigCache.getInstance().isJwtAuthFeatureEnabled();
        logger.debug("JWTLdap: Initial state, is feature enabled = {}", featureEnabled);
        loadJwtLdapConfig();
    }

    /**
     * Creates the singleton on the first call only; later calls do nothing, so refreshes go
     * through onReconfigure.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new JwtLdapConfig();
        }
    }

    /**
     * Results are gathered in locals and assigned to the fields only after all LDAP reads succeed,
     * so a NamingException or ADAMServerException keeps the previous configuration.
     */
    public void loadJwtLdapConfig() {

        String serverRdn = null;
        boolean jwtAuthEnabledFromAuthenticator = false;
        boolean jwtAuthRequiredFlag = false;
        LdapContext ldapContext = null;
        Attributes ldapAttributes = null;
        List<JwtAuthenticator> jwtAuthenticators = new ArrayList<JwtAuthenticator>();
        AdamJWTAuthenticatorManager adamJwtAuthenticatorManager = AdamJWTAuthenticatorManager.getInstance();

        try {
            serverRdn = Util.normaliseDN(Util.determineServerRdn());
            ldapContext = LdapContextManager.getInstance().getLdapContext();
            ldapAttributes = ldapContext.getAttributes(serverRdn, new String[]{"pae-JWTAuthEnabled",
                "pae-JWTConfigDN"});
            // Turns a null result into a NamingException so it is logged like other LDAP failures.
            if (ldapAttributes == null) {
                throw new NamingException("JWTLdap:Null attributes for " + serverRdn);
            }
            final String paeJwtAuthEnabled = Util.processStringAttr(ldapAttributes, serverRdn, "pae-JWTAuthEnabled",
                false);

            // Only "1" or "2" enables JWT auth at this level; any other value leaves it disabled.
            if ("1".equals(paeJwtAuthEnabled)) {
                jwtAuthEnabledFromAuthenticator = true;
                jwtAuthRequiredFlag = false;
            } else if ("2".equals((paeJwtAuthEnabled))) {
                logger.debug("Mandatory JWT authentication not supported yet. Hence pae-JWTAuthEnabled = 2 (required), will be treated as pae-JWTAuthEnabled = 1 (enabled)");
                jwtAuthEnabledFromAuthenticator = true;
                jwtAuthRequiredFlag = false;
            }

            List<String> jwtAuthenticatorDNs = Util.processMultiStringAttrNonNull(ldapAttributes, serverRdn,
                "pae-JWTConfigDN",
                true);

            // Pod-level authenticators are always kept and enable JWT auth on their own; others
            // are kept only if their DN is in pae-JWTConfigDN. Example: value "0" plus one
            // pod-level authenticator gives jwtAuthEnabled true with one authenticator.
            boolean jwtAuthEnabledPodLevel = false;
            for (JwtAuthenticator jwtAuthenticator : adamJwtAuthenticatorManager.getAll(VDIContext.getDefaultContext())) {
                if (jwtAuthenticator.isPodLevelEnabled()) {
                    jwtAuthEnabledPodLevel = true;
                    jwtAuthenticators.add(jwtAuthenticator);
                } else if (jwtAuthenticatorDNs.contains(jwtAuthenticator.getDn())) {
                    // add to list of authenticators if dn matches
                    jwtAuthenticators.add(jwtAuthenticator);
                }
            }
            // The list is fully built before it replaces the field.
            this.jwtAuthenticators = jwtAuthenticators;

            // If authenticator is not configured at authenticator entry level. then check at pod level
            jwtAuthEnabled = (jwtAuthEnabledFromAuthenticator || jwtAuthEnabledPodLevel);
            this.jwtAuthRequired = jwtAuthRequiredFlag;
            logger.debug("JWTLdap: jwtAuthenticators size = {}, jwtAuthEnabled = {}, jwtAuthRequired = {}", jwtAuthenticators.size(), jwtAuthEnabled, jwtAuthRequired);
        } catch (NamingException | ADAMServerException e) {
            logger.error("JWTLdap:Problem getting attributes: {}", e.getMessage());
            logger.debug("JWTLdap:Problem getting attributes: ", e);
        } finally {
            Util.closeContext(ldapContext, true);
        }
    }

    /**
     * Starts a new thread per call and returns at once; success or failure is only logged.
     * saveKeysToLdap uses the first argument as the entry's DN.
     */
    public void storeKeysInLdap(final String jwtAuthenticatorIssuer, final Set<String> publicKeys) {
        Thread storeJwtKeysThread = new Thread("StoreJWTKeysInLdapThread") {
            @Override
            public void run() {
                try {
                    saveKeysToLdap(jwtAuthenticatorIssuer, publicKeys);
                    logger.debug("Successfully stored keys for JwtAuthenticator = {}", jwtAuthenticatorIssuer);
                } catch (Exception e) {
                    logger.error("JWTLdap:Exception while saving keys for JwtAuthenticator = {}. Excpetion = {}",
                        jwtAuthenticatorIssuer, e.getMessage());
                    if (logger.isDebugEnabled()) {
                        logger.debug("JWTLdap:Exception while saving keys for JwtAuthenticator = " + jwtAuthenticatorIssuer, e);
                    }
                }
            };
        };

        storeJwtKeysThread.start();
    }

    /**
     * Re-reads the flag on every call, so a toggle takes effect without a reload; the field only
     * detects the change for logging.
     */
    public boolean isFeatureEnabled() {
        final boolean updatedFeatureEnabled = CommonConfigCache.getInstance().isJwtAuthFeatureEnabled();
        if (updatedFeatureEnabled != featureEnabled) {
            featureEnabled = updatedFeatureEnabled;
            logger.debug("JWTLdap: Feature state toggled, is feature enabled = {}", featureEnabled);
        }

        return featureEnabled;
    }

    private boolean isJwtAuthEnabled() {
        return jwtAuthEnabled;
    }

    private boolean hasAuthenticators() {
        return !jwtAuthenticators.isEmpty();
    }

    // The feature is enabled, JWT auth is enabled and there are authenticators, so we can use JWT authentication.
    public boolean isJwtAuthUsable() {
        return isFeatureEnabled() && isJwtAuthEnabled() && hasAuthenticators();
    }

    /**
     * Same as isJwtAuthUsable but ignores the feature flag.
     */
    public boolean isJwtAuthOperable() {
        return isJwtAuthEnabled() && hasAuthenticators();
    }

    /**
     * A caller holding this list keeps the old one after a reload, since the field is replaced.
     */
    public List<JwtAuthenticator> getJwtAuthenticators() {
        return jwtAuthenticators;
    }

    public boolean isJwtAuthRequired() {
        return jwtAuthRequired;
    }

    @Override
    public void onReconfigure(String eventName, PropertyBag parameters) {
        // Other reconfigure events are ignored.
        if (SamlLdapUtil.isPaeAuthenticatorReconfigure(eventName, parameters)) {
            logger.debug("JWTAuth: pae-Authenticator LDAP modification notification, reloading JWT Authenticators");
            loadJwtLdapConfig();
        }
    }

    /**
     * Helper method to store a set of Base64-enc PK's for a given JWTAuthenticator.
     *
     * @param jwtAuthenticatorDn
     * @param keys               Base64 encoded keys.
     * @throws Exception
     */
    private void saveKeysToLdap(final String jwtAuthenticatorDn, final Set<String> keys) throws Exception {
        // All keys go into one multi-valued attribute; REPLACE_ATTRIBUTE discards every existing
        // value, so the given set becomes the whole stored set.
        BasicAttribute publicKeysAttribute = new BasicAttribute("pae-PublicKeys");
        for (String key : keys) {
            publicKeysAttribute.add(key);
        }
        ModificationItem[] mods = new ModificationItem[1];
        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, publicKeysAttribute);

        LdapContext ldapContext = null;
        try {
            ldapContext = LdapContextManager.getInstance().getLdapContext();
            ldapContext.modifyAttributes(Util.getRdn(jwtAuthenticatorDn), mods);
        } finally {
            Util.closeContext(ldapContext, true);
        }
    }

    /**
     * Returns the first authenticator whose issuer equals the argument, or null if none does.
     */
    public JwtAuthenticator getByIssuer(String issuer) {
        return getJwtAuthenticators().stream()
            .filter(jwtAuthenticator -> jwtAuthenticator.getIssuer().equals(issuer))
            .findFirst()
            .orElse(null);

    }

    /**
     * @param issuer
     * @return A set of "Base64-encoded public keys" of this JWTAuthenticator.
     */
    public Set<String> getPublicKeysFromAuthenticator(String issuer) {
        // A HashSet, so identical keys from different certificates appear once.
        Set<String> publicKeys = new HashSet<>();

        JwtAuthenticator authenticator = getByIssuer(issuer);
        // Null means no authenticator has this issuer; an empty set means one was found but no
        // certificate converted.
        if (authenticator != null) {
            for (String certPem : authenticator.getPublicKeys()) {
                try {
                    // Keeps only the certificate's public key, Base64-encoding its encoded form.
                    PublicKey publicKey = Utility.convertBase64PemToX509Certificate(certPem).getPublicKey();
                    String encodedPK = Base64.getEncoder().encodeToString(publicKey.getEncoded());
                    publicKeys.add(encodedPK);
                } catch (Exception e) {
                    // A bad certificate is skipped with a debug log, and the remaining keys are
                    // still returned.
                    logger.debug(e);
                }
            }

            return publicKeys;
        }

        return null;
    }

}
