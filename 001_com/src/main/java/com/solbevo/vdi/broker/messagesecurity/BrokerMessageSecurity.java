/*
 * Provides the broker's message-security handler as one shared instance. It loads the broker key
 * pair, mode and level from the LDAP global properties entry, and generates and stores a new key
 * pair when none is stored. It reloads or clears its caches when a reconfigure notification
 * touches that entry or the server properties. The same object is the keystore for public-key,
 * encryption-key and identity lookups: agent data comes from the desktop tracker, while tunnel
 * keys and their URL-derived alternative names are searched in LDAP and cached until the next
 * refresh. checkIdentity uses those cached names to decide whether a claimed identity fits the
 * sender's DN.
 */
package com.solbevo.vdi.broker.messagesecurity;

import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.JMSUtil;
import com.solbevo.vdi.messagesecurity.MessageSecurityBase;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.commonobjects.SecurityConfigurations;
import com.solbevo.vdi.servercommon.messagesecurity.swiftmq.ThumbprintLdapUtil;

import java.net.URI;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * Extends the keystore so cached keys live in the superclass, and implements both the handler
 * interface and the reconfigure callback, so one object answers lookups and reacts to
 * configuration changes.
 */
public class BrokerMessageSecurity extends MessageSecurityKeyStore
implements MessageSecurityHandler, IReconfigureNotification {

    private static final Logger log = Logger.getLogger(BrokerMessageSecurity.class);

    /**
     * Source of LDAP connections; loadConfiguration and searchKeyAndNames each close the context
     * they fetch in a finally block.
     */
    private final LdapContextManager ldapContextManager = LdapContextManager.getInstance();

    /** This class is a singleton, so... */
    private static BrokerMessageSecurity instance = null;

    /**
     * Normalised DN of the global properties entry. It stays null until loadConfiguration has read
     * both the global and server attributes, and onReconfigure treats null as never loaded.
     */
    private String messageSecurityConfigDn = null;
    /**
     * Normalised DN of the server properties container; changes at or below it only clear the
     * caches.
     */
    private String connectionServerConfigDn = null;

    /**
     * Starts as ON and is replaced on each successful load. It can differ from the stored value
     * when enhanced mode is disallowed.
     */
    private MessageSecurityHandler.MSSecMode mode = MessageSecurityHandler.MSSecMode.ON;
    /**
     * NOTSET until a load sets it; only the key-generation path sets PREPARING_ENHANCED itself.
     */
    private MessageSecurityHandler.MSSecLevel level = MessageSecurityHandler.MSSecLevel.NOTSET;

    /**
     * Returned directly by getPublicKey for the broker's own identity, so it does not depend on
     * the keystore cache and is not dropped by refresh.
     */
    private PublicKey brokerPublicKey;
    /**
     * Also serves as the fallback when the stored public-key attribute is missing, so a reload
     * keeps the previous key text instead of treating the key as absent.
     */
    private String brokerPublicKeyString;

    /**
     * Maps a tunnel identity to the set of strings accepted as its DN: the identity text plus,
     * when present, a lowercased client URL. It is filled only on tunnel lookups and replaced with
     * an empty map on refresh.
     */
    private Map alternativeNamesByIdentity = new HashMap();
    /**
     * Global switch from the name/value pair cs-enableSSOEncryptionForAgents; when true,
     * useSSOKeyForEncryption answers true for every identity.
     */
    private boolean ssoEncryptionEnabled = false;

    /**
     * Locking on the class ensures only one instance is built when first calls race.
     * loadConfiguration runs inside the lock and retries the LDAP connection until it gets one, so
     * a first call can block all other callers until LDAP is reachable.
     */
    public static BrokerMessageSecurity getInstance() {
        synchronized (BrokerMessageSecurity.class) {
            if (instance != null) {
                return instance;
            }
            instance = new BrokerMessageSecurity();
            instance.setMyIdentity(BrokerIdentity);
            // This broker's own encryption keys: agents encrypt their replies to it with the public key.
            instance.setMyEncryptionKeyPair(JMSMessageSecurity.makeEncryptionKeyPair());
            // The load runs before registration with TomcatWorkItem, so the first configuration
            // comes from this call rather than from a change notification.
            instance.loadConfiguration();
            TomcatWorkItem.AddClient(instance); // Monitors configuration changes
            return instance;
        }
    }

    public static void registerHandler() {
        // Creates and configures the singleton on first use, then installs it as the global JMS
        // handler.
        JMSMessageSecurity.setHandler(getInstance());
    }

    @Override
    public void refresh() {
        log.trace("Clearing keystore and identities");
        // Clears the keys cached by the superclass. Resetting the names map makes the next tunnel
        // lookup or identity check read LDAP again.
        super.refresh();
        alternativeNamesByIdentity = new HashMap();
    }

    /**
     * Monitors configuration changes.
     */
    @Override
    public void onReconfigure(String reconfigureName, PropertyBag bag) {
        // Missing entries default to empty strings, so a bag without a Category never equals
        // "Properties" and is ignored.
        String category = bag.get("Category", "");
        String target = bag.get("Target", "");
        if (log.isTraceEnabled()) {
            log.trace("Configuration change: " + category + ": " + target);
        }
        if ("Properties".equalsIgnoreCase(category) && target != null) {
            // Normalising makes both sides of endsWith use the same form as the DNs saved by
            // loadConfiguration.
            String normalisedTarget = Util.normaliseDN(target);
            boolean changed = false;
            // The match covers the global entry and anything beneath it. Only this change reloads
            // configuration; a server-entry change just clears caches, because tunnel keys are
            // read from ou=server. Until a load has succeeded, any properties change retries it.
            if (messageSecurityConfigDn == null || normalisedTarget.endsWith(messageSecurityConfigDn)) {
                if (log.isDebugEnabled()) {
                    log.debug("Message security configuration changed: " + normalisedTarget);
                }
                loadConfiguration();
                changed = true;
            }
            if (connectionServerConfigDn != null && normalisedTarget.endsWith(connectionServerConfigDn)) {
                if (log.isDebugEnabled()) {
                    log.debug("Connection server configuration changed: " + normalisedTarget);
                }
                changed = true;
            }
            // The two matches share one refresh, so a target matching both clears the caches once.
            // The refresh runs after the reload, so cached tunnel keys never outlive a
            // configuration change.
            if (changed) {
                refresh();
            }
        }
    }

    /**
     * Loads this server's configuration
     */
    private void loadConfiguration() {
        // Any failure once a context is held is caught at the end and only logged, including
        // failed key generation. The instance then keeps whatever fields were set before the
        // failure.
        try {
            DirContext context = null;
            // Repeats until a context is obtained, waiting 5000 ms between attempts. An interrupt
            // only cuts one sleep short; the loop keeps trying.
            do {
                try {
                    context = ldapContextManager.getLdapContext();
                } catch (Exception e) {
                    log.debug("Could not fetch LDAP connection for message security configuration: ", e);
                }
                if (context == null) {
                    log.warn("Failed fetching LDAP connection for message security configuration, will retry soon");
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        ;
                    }
                }
            } while (context == null);

            /**
             * The destroyable string is closed in the finally block to have it
             * cleared/discarded.
             */
            DestroyableString privateKeyString = DestroyableString.empty();
            try {
                // Fetch _all_ message security related attributes
                Attributes attrs = context.getAttributes(
                        "cn=common,ou=global,ou=properties", new String[] {
                                "pae-NameValuePair",
                                SecurityConfigurations.MSG_SEC_PUBLIC_KEY.ldapField,
                                SecurityConfigurations.MSG_SEC_PRIVATE_KEY.ldapField,
                                SecurityConfigurations.MSG_SEC_OPTIONS.ldapField,
                                SecurityConfigurations.MSG_SEC_MODE.ldapField,
                                SecurityConfigurations.MSG_SEC_LEVEL.ldapField,
                                SecurityConfigurations.NO_MANAGED_CERTIFICATE.ldapField,
                                SecurityConfigurations.DISALLOW_ENHANCED_SEC_MODE.ldapField});

                // Server message security mode located in server configuration
                String serverDn = Util.dnFromName(
                        JMSUtil.COMPUTER_NAME, "ou=server,ou=properties");
                // Only the mode attribute is read from this computer's own server entry. It is
                // compared near the end with the server mode computed from the global settings.
                Attributes serverAttrs = context.getAttributes(
                        serverDn, new String[] {
                                SecurityConfigurations.MSG_SEC_MODE.ldapField});

                // Remember the DNs for monitoring configuration
                // changes.
                messageSecurityConfigDn = Util.normaliseDN("cn=common,ou=global,ou=properties," + ldapContextManager.getBaseDN());
                // These DNs are set only after both reads succeed, so a first load that fails on
                // either read leaves them null and any properties change retries the load.
                connectionServerConfigDn = Util.normaliseDN("ou=server,ou=properties," + ldapContextManager.getBaseDN());

                // This server's public key
                String brokerPublicKeyStr = Util.parseStringAttr(
                        attrs, SecurityConfigurations.MSG_SEC_PUBLIC_KEY.ldapField,
                        this.brokerPublicKeyString);
                // This server's private key
                privateKeyString = SecurityManagerUtil.textToDestroyableString(
                        Util.parseStringAttr(attrs, SecurityConfigurations.MSG_SEC_PRIVATE_KEY.ldapField, null));
                // No stored key reads as an empty one, so a new pair is generated below.
                if (privateKeyString == null) {
                    privateKeyString = DestroyableString.empty();
                }


                // Global message security options
                List options = Util.processMultiStringAttr(
                        attrs, null, SecurityConfigurations.MSG_SEC_OPTIONS.ldapField, false);

                // Additional global properties
                Map nvps = Util.processNameValuePairAttr(
                        attrs, null, "pae-NameValuePair", false);
                // Reset before parsing, so a removed or changed pair turns SSO encryption off.
                // Only the exact string "1" turns it on.
                ssoEncryptionEnabled = false;
                if (nvps != null) {
                    ssoEncryptionEnabled = "1".equals(
                            nvps.get("cs-enableSSOEncryptionForAgents"));
                }

                // When parsing gives null, setOptions is not called and previously applied options
                // stay in force.
                if (options != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Apply message security options: " + options);
                    }
                    JMSMessageSecurity.setOptions((String[]) options.toArray(new String[0]));
                }

                // Check if enhanced mode is disallowed
                boolean disallowEnhancedMode =
                        Util.parseBooleanAttr(attrs, SecurityConfigurations.DISALLOW_ENHANCED_SEC_MODE.ldapField, false);

                // Check if we should ignore any managed / external certificate
                boolean noManagedCertificate =
                        Util.parseBooleanAttr(attrs, SecurityConfigurations.NO_MANAGED_CERTIFICATE.ldapField, false);

                // Collects every change to the global entry so they are written together in one
                // modifyAttributes call.
                List modList = new ArrayList();

                // These stay null on the key-generation path, so the mode and level comparisons
                // below always write the generated values.
                MessageSecurityHandler.MSSecLevel previousLevel = null;
                MessageSecurityHandler.MSSecMode previousMode = null;
                boolean generatedKeys = false;

                // Keys count as missing if either half is absent or empty. A stored public key
                // without a private key therefore gets a whole new pair, and both attributes are
                // replaced.
                if (brokerPublicKeyStr == null || brokerPublicKeyStr.isEmpty() || privateKeyString.isEmpty()) {
                    generatedKeys = true;
                    // No keys, generate new keys
                    try {
                        log.info("Generating new broker message security keys");
                        // The DSA pair uses the configured self-signed certificate RSA key length.
                        // The private half goes into the keystore, and the public half goes into
                        // the fields and, as text, into LDAP.
                        KeyPair brokerKeyPair = JMSMessageSecurity.getMessageSecurityBase().makeKeyPair(
                                SslUtils.getSelfSignedCertRsaKeyLengthBits(),
                                MessageSecurityBase.KeyPairAlgorithm.DSA);
                        setMyPrivateKey(brokerKeyPair.getPrivate());
                        brokerPublicKey = brokerKeyPair.getPublic();
                        brokerPublicKeyString = JMSMessageSecurity.keyToString(brokerPublicKey);

                        modList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                new BasicAttribute(SecurityConfigurations.MSG_SEC_PUBLIC_KEY.ldapField,
                                        brokerPublicKeyString)));

                        // Both destroyable strings are closed by try-with-resources after the
                        // attribute is built. The stored bytes are whatever encryptIfProtectible
                        // returns for the key text.
                        try (DestroyableString keyString = JMSMessageSecurity.keyToDestroyableString(getMyPrivateKey());
                                DestroyableString encryptedkey = SecurityManagerUtil.encryptIfProtectible(keyString)) {
                            modList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                    new BasicAttribute(SecurityConfigurations.MSG_SEC_PRIVATE_KEY.ldapField,
                                            encryptedkey.getBytes())));
                        }
                    } catch (Exception e) {
                        log.error("Failed to generate new message security keys: " + e.getMessage());
                        // Throwing here skips the modifyAttributes call, so nothing is written to
                        // LDAP when generation fails; the outer catch logs it.
                        throw new Exception("Failed to generate new keypair: " + e, e);
                    }
                    // Newly generated keys always start in enhanced mode at the preparing level.
                    mode = MessageSecurityHandler.MSSecMode.ENHANCED;
                    level = MessageSecurityHandler.MSSecLevel.PREPARING_ENHANCED;
                } else {
                    // Keys exist, apply configured security mode and level
                    previousMode = mode = MessageSecurityHandler.MSSecMode.getValueOf(
                            Util.parseStringAttr(
                                    attrs, SecurityConfigurations.MSG_SEC_MODE.ldapField, null));
                    previousLevel = level = MessageSecurityHandler.MSSecLevel.getValueOf(
                            Util.parseStringAttr(
                                    attrs, SecurityConfigurations.MSG_SEC_LEVEL.ldapField, null));
                    setMyPrivateKey(JMSMessageSecurity.stringToPrivateKey(privateKeyString));
                    brokerPublicKey = JMSMessageSecurity.stringToPublicKey(brokerPublicKeyStr);
                    brokerPublicKeyString = brokerPublicKeyStr;
                    // Check if enhanced mode is disallowed
                    if (disallowEnhancedMode) {
                        if (mode == MessageSecurityHandler.MSSecMode.ENHANCED) {
                            log.debug("Forcing to ON as disallowEnhanced is set");
                            mode = MessageSecurityHandler.MSSecMode.ON;
                        }
                    }
                    // The flag is written back as "0" once any level other than NOTSET is stored.
                    if (noManagedCertificate && level != MessageSecurityHandler.MSSecLevel.NOTSET) {
                        // Reset the no managed certificate flag
                        log.debug("Resetting NoManagedCertificate");
                        modList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                new BasicAttribute(
                                        SecurityConfigurations.NO_MANAGED_CERTIFICATE.ldapField, "0")));
                    }
                }

                // Store item modifications in a list that we apply once made
                if (mode != previousMode) {
                    log.info("Setting message security mode to {}", mode);
                    modList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                            new BasicAttribute(
                                    SecurityConfigurations.MSG_SEC_MODE.ldapField, mode.name())));
                }
                if (level != previousLevel) {
                    log.info("Setting message security level to {}", level);
                    modList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                            new BasicAttribute(
                                    SecurityConfigurations.MSG_SEC_LEVEL.ldapField, level.name())));
                }

                // Apply any pending keys or mode updates
                if (!modList.isEmpty()) {
                    // Applies the list in order in a single call; an empty list makes no LDAP
                    // write.
                    context.modifyAttributes("cn=common,ou=global,ou=properties",
                            (ModificationItem[]) modList.toArray(new ModificationItem[0]));
                }

                // After key generation the server entry's mode is left as it is in this pass; a
                // later reload handles it.
                if (!generatedKeys) {
                    MessageSecurityHandler.ServerMSSecMode newMode = null;
                    // The server mode is found by constant name. For example, ON maps to
                    // ServerMSSecMode ON, so both enums must share the names OFF and ON.
                    if (mode != MessageSecurityHandler.MSSecMode.ENHANCED) {
                        // Always update when changing to OFF or ON
                        newMode = MessageSecurityHandler.ServerMSSecMode.valueOf(mode.name());
                    } else {
                        // If mode changing to enhanced, observe existance of thumbprints
                        if (hasTunnelAndRouterThumbprints()) {
                            // Enhanced mode reaches the server entry only once LDAP holds at least
                            // one tunnel and one router thumbprint for this computer. Otherwise
                            // newMode stays null and the entry is untouched.
                            newMode = MessageSecurityHandler.ServerMSSecMode.ENHANCED;
                        }
                    }
                    if (newMode != null) {
                        MessageSecurityHandler.ServerMSSecMode previous = null;
                        try {
                            // An unreadable stored value leaves previous null, which differs from
                            // any newMode, so the new mode is written.
                            previous = MessageSecurityHandler.ServerMSSecMode.getValueOf(
                                    Util.parseStringAttr(
                                            serverAttrs, SecurityConfigurations.MSG_SEC_MODE.ldapField, null));
                        } catch (IllegalArgumentException e) {
                            ;
                        }
                        if (newMode != previous) {
                            log.debug("Changing server mode from: {} to {}", previous, newMode);
                            Util.modifyAttribute(context, serverDn,
                                    SecurityConfigurations.MSG_SEC_MODE.ldapField, newMode.name(), true);
                        }
                    }
                }

            } finally {
                // Runs even when generation or a write throws. It closes the context and clears
                // the private key text held for this load.
                Util.closeContext(context, false);
                // Close destroyable string to attempt to clear text
                privateKeyString.close();
            }
        } catch (Exception e) {
            log.error("Could not configure message security: {}", e.getMessage());
            log.debug("Could not configure message security: {}", e.getMessage(), e);
        }
    }

    @Override
    public void addPublicEncryptionKey(Identity identity, PublicKey publicKey) {
        // Agent encryption keys are kept on the tracked machine record found by CN, not in the
        // keystore. With no tracker or no machine the key is dropped, and only a warning is
        // logged.
        if (identity.getType() == Identity.IdentityType.AGENT) {
            DesktopTracker dt = DesktopTracker.getInstance();
            if (dt != null) {
                MachineInformation machine = dt.getMachineInfoByCn(identity.getName());

                if (machine == null) {
                    log.warn("Machine object missing when attempting to add public encryption key for identity " + identity);
                    return;
                }
                machine.setPublicEncryptionKey(publicKey);
            } else {
                log.warn("DesktopTracker missing when attempting to add public encryption key for identity " + identity);
            }
        } else {
            super.addPublicEncryptionKey(identity, publicKey);
        }
    }

    @Override
    public PublicKey getPublicEncryptionKey(Identity identity) {
        // Agent keys are read from the machine record. A missing tracker or machine raises
        // MessageSecurityException, which must be unchecked because this method declares no throws
        // clause. Other identity types use the keystore.
        if (identity.getType() == Identity.IdentityType.AGENT) {
            DesktopTracker dt = DesktopTracker.getInstance();
            if (dt != null) {
                MachineInformation machine = dt.getMachineInfoByCn(identity.getName());
                if (machine != null) {
                    return machine.getPublicEncryptionKey();
                } else {
                    MessageSecurityException mse = new MessageSecurityException("Unable to retrieve public encryption key for identity " + identity
                            + " as machine not known.");
                    if(log.isDebugEnabled()){
                        log.debug("getPublicEncryptionKey():  Machine information instance resolved to null:  " + mse.getMessage());
                    }
                    throw mse;
                }
            } else {
                MessageSecurityException mse = new MessageSecurityException("Unable to retrieve public encryption key for identity " + identity
                        + " as desktop tracker instance resolved to null.");
                if(log.isDebugEnabled()){
                    log.debug("getPublicEncryptionKey():  Desktop tracker instance resolved to null.  ", mse);
                }
                throw mse;

            }
        } else {
            return super.getPublicEncryptionKey(identity);
        }
    }

    /**
     * Lookup order: the broker's own key, then the keystore cache, then the desktop tracker for
     * agents, then LDAP for tunnels. A null identity gets null.
     */
    @Override
    public PublicKey getPublicKey(Identity identity) {
        log.trace("Looking up public key for: " + identity);
        if (identity == null) {
            log.warn("Missing identity: null");
            return null;
        }
        // The broker's own key is answered from the field, so refresh never loses it.
        if (BrokerIdentity.equals(identity)) {
            return brokerPublicKey;
        }

        PublicKey key = super.getPublicKey(identity);
        if (key != null) { // Known key, we are good
            if (log.isTraceEnabled()) {
                log.trace("returning cached public key for: " + identity);
            }
            return key;
        }

        // Keys from the tracker are parsed on every call and are not added to the keystore cache.
        if (identity.getType() == Identity.IdentityType.AGENT) {
            // Try DesktopTracker to locate public key
            DesktopTracker dt = DesktopTracker.getInstance();
            if (dt != null) {
                MachineInformation machine = dt.getMachineInfoByCn(identity.getName());
                if (machine == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Could not find: " + identity);
                    }
                    return null;
                }

                String encodedKey = machine.getPublicKey();
                if (encodedKey == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Could not find key for: " + identity);
                    }
                    return null;
                }
                try {
                    return JMSMessageSecurity.stringToPublicKey(encodedKey);
                } catch (Exception e) {
                    // A parse failure, like a missing tracker, falls through to the switch below,
                    // where AGENT returns null with a warning.
                    log.warn("Invalid public key for: " + machine.getItemDn() + ": " + e, e);
                }
            }
        }

        log.debug("Find public key from LDAP: " + identity);
        try {
            KeyAndNames kan = null;
            switch (identity.getType()) {
                case AGENT:
                    String text = "Failed to get key for " + identity;
                    String reason = "Endpoint keys are not served from this keystore";
                    if (log.isDebugEnabled()) {
                        log.debug(text, new Exception(reason));
                    }
                    log.warn(text + ": " + reason);
                    return null;
                case TUNNEL:
                    // The key and its names are cached together, so a later checkIdentity for this
                    // tunnel skips its own LDAP lookup.
                    if ((kan = findKeyAndNames(identity)) != null) {
                        addPublicKey(identity, kan.key);
                        // Next check for tunnel will match any of these alternative names
                        alternativeNamesByIdentity.put(identity, kan.alternativeNames);
                        log.debug("Loaded public key for: "
                                + identity + ", alternative names: " + kan.alternativeNames);
                        return kan.key;
                    } else {
                        log.debug("Could not find key for: " + identity);
                        return null;
                    }
                default:
                    log.warn("Unsupported message security identity type: " + identity);
                    return null;
            }
        } catch (Exception e) {
            log.warn("Failed to load public key for: " + identity + ": " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to load public key for: " + identity + ": " + e.getMessage(), e);
            }
        }
        // key is null here because a cached key was returned earlier, so every failure path ends
        // with null.
        return key;
    }

    private KeyAndNames findKeyAndNames(Identity identity) {
        // Searches under ou=server,ou=properties for an entry whose pae-NameValuePair holds
        // gw-identity=<identity>. From the same attribute it reads gw-publicKey and the
        // gw-clientProtocol, gw-clientHost and gw-clientPort pairs.
        return searchKeyAndNames("pae-NameValuePair", "gw-identity", "pae-NameValuePair",
                "gw-publicKey", true, identity, "ou=server,ou=properties");
    }

    /**
     * Returns the parsed key plus accepted names, or null when there is no identity, no entry, no
     * attribute, no key value, or any LDAP or parsing error.
     */
    private KeyAndNames searchKeyAndNames(String filterAttributeName, String identityAttributeName,
            String thumbAttr, String queryAttr, boolean includeUrlAlternatives, Identity identity, String base) {
        if (identity == null) {
            return null;
        }
        // With the arguments from findKeyAndNames, the filter becomes
        // (pae-NameValuePair=gw-identity=<identity text>).
        String id = identity.toString();
        Set alternativeNames = new HashSet();
        // The identity text itself is always an accepted name and is added without changing case.
        alternativeNames.add(id);
        String name = identityAttributeName + "=";
        id = name + id;
        try {
            DirContext context = ldapContextManager.getLdapContext();
            try {
                String query = "(" + filterAttributeName + "=" + id + ")";

                log.trace("findKeyString: Searching for: " + query);
                SearchControls ctls = new SearchControls();
                ctls.setReturningAttributes(new String[] { thumbAttr });
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                NamingEnumeration searchResults = context.search(base, query, ctls);
                // Only the first search result is used; any other matching entries are ignored.
                if (searchResults.hasMoreElements()) {
                    SearchResult searchResult = (SearchResult) searchResults.nextElement();
                    Attributes attributes = searchResult.getAttributes();
                    if (attributes == null) {
                        log.trace("Found no attributes");
                        return null;
                    }
                    Attribute thumbprints = attributes.get(thumbAttr);
                    if (thumbprints == null) {
                        log.trace("Attribute not found: " + thumbAttr);
                        return null;
                    }
                    String thumbprint = null;
                    String prot = null;
                    String host = null;
                    String port = null;
                    for (NamingEnumeration all = thumbprints.getAll(); all.hasMoreElements();) {
                        Object value = all.nextElement();
                        if (value != null) {
                            String s = (String) value;
                            // Each value fills at most one slot. The chain skips slots already
                            // filled and stops at the first empty slot whose prefix matches, so
                            // the first occurrence of each key wins. Example: gw-clientHost=a
                            // followed by gw-clientHost=b leaves host as a.
                            if ((thumbprint != null || (thumbprint = extractValueAfterPrefix(s, queryAttr)) == null)
                                    && (prot != null || (prot = extractValueAfterPrefix(s, "gw-clientProtocol")) == null)
                                    && (host != null || (host = extractValueAfterPrefix(s, "gw-clientHost")) == null)
                                    && (port != null || (port = extractValueAfterPrefix(s, "gw-clientPort")) == null)) {
                            }
                        }
                    }
                    if (thumbprint != null) {
                        // A missing or unparseable port gives -1, which skips the URL name while
                        // still returning the key.
                        int intPort = NetworkAddressUtil.getPortFromString(port, -1);
                        if (prot != null && host != null
                                && intPort != -1) {
                            // Lowercased so that checkIdentity can match it against the sender DN,
                            // which it also lowercases.
                            String name2 = NetworkAddressUtil.buildURIString(prot, host, intPort).toLowerCase();
                            alternativeNames.add(name2);
                        } else {
                            log.trace("Url elements not found");
                        }
                        // A value that fails to parse as a key throws into the catch below, and
                        // the lookup returns null.
                        PublicKey key = JMSMessageSecurity.stringToPublicKey(thumbprint);
                        return new KeyAndNames(key, alternativeNames);
                    } else {
                        log.trace("NVP not found");
                    }
                } else {
                    log.trace("findKeyString: Found no entries");
                }
            } finally {
                Util.closeContext(context, false);
            }
        } catch (Exception e) {
            log.warn("Failed whilst looking up key: " + id + ": " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed whilst looking up key: " + id + ": " + e.getMessage(), e);
            }
            return null;
        }
        return null;
    }

    private static String extractValueAfterPrefix(String s, String prefixString) {
        // The prefix is compared without regard to case, but the rest keeps its case:
        // GW-CLIENTPORT=4002 with prefix gw-clientPort gives 4002.
        String prefix = prefixString.toLowerCase() + "=";
        if (s.toLowerCase().startsWith(prefix)) {
            return s.substring(prefix.length());
        } else {
            return null;
        }
    }

    @Override
    public MessageSecurityKeyStore getKeyStore() {
        // The handler is its own keystore, so keys added through either role share one cache.
        return this;
    }

    @Override
    public boolean checkIdentity(String identityStr, String dn) {
        // An identity string that cannot be parsed leaves identity null, and the method returns
        // false.
        Identity identity = null;
        try {
            identity = new Identity(identityStr);
        } catch (MessageSecurityException e) {
            ;
        }
        if (identity != null) {
            if (identity.getType() == Identity.IdentityType.AGENT) {

                // Check if desktop tracker has available record
                DesktopTracker dt = DesktopTracker.getInstance();
                MachineInformation machine;
                // An agent passes here only if the machine record for the sender's DN carries the
                // same identity text. Otherwise it goes on to the general checks.
                if (dt != null && (machine=dt.getMachineInfoByDn(dn)) != null) {
                    if (identity.stringEquals(machine.getIdentity())) {
                        return true;
                    }
                }
            }

            // Check if tunnel but without known public key
            if (identity.getType() == Identity.IdentityType.TUNNEL
                    && !alternativeNamesByIdentity.containsKey(identity)) {
                // Only tunnels with no cached entry are loaded. A failed lookup stores nothing, so
                // later checks try LDAP again.
                try {
                    KeyAndNames kan = null;
                    if ((kan = findKeyAndNames(identity)) != null) {
                        addPublicKey(identity, kan.key);
                        // Next check for tunnel will match any of these alternative names
                        alternativeNamesByIdentity.put(identity, kan.alternativeNames);
                        log.debug("Loaded public key for: "
                                + identity + ", alternative names: " + kan.alternativeNames);
                    } else {
                        log.debug("Could not find key for: " + identity);
                    }
                } catch (Exception e) {
                    log.warn("Failed to load public key for: "
                            + identity + ": " + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("Failed to load public key for: "
                                + identity + ": " + e.getMessage(), e);
                    }
                }
            }

            Set altNames = (Set) alternativeNamesByIdentity.get(identity);
            // A direct text match of identity and DN, or a lowercased DN found among the cached
            // names, accepts at once.
            if (identity.stringEquals(dn) ||
                    (altNames != null &&
                    altNames.contains(dn.toLowerCase()))) {
                return true;
            }
            // Try to match by alternative names and the receivers identity
            if (altNames != null && !altNames.isEmpty()) {
                Identity other;
                // Names that are not URIs or have no host throw and are skipped. The first name
                // that yields a host decides the result, true or false, so the type checks below
                // are not reached. HashSet order decides which name that is.
                try {
                    other = new Identity(dn);
                    for (Iterator it = altNames.iterator(); it.hasNext();) {
                        try {
                            URI uri = new URI((String)it.next());
                            String host = uri.getHost();
                            // Host name may be domain qualified
                            int index = host.indexOf(".");
                            if (index != -1) {
                                host = host.substring(0, index);
                            }
                            log.debug("Host name from URI: {}, name from identity: {}",
                                    host, other.getName());
                            return other.nameEquals(host);
                        } catch (Exception e) {
                            log.debug("Exception in identity validation: {}", e.getMessage());
                        }
                    }
                } catch (MessageSecurityException e) {
                    log.debug("Exception in getting identity: {}", e.getMessage());
                }
            }

            // Accept broker identities
            if (identity.getType() == Identity.IdentityType.BROKER) {
                return true;
            }
            // Accept CSMS and edge identities
            if (identity.getType() == Identity.IdentityType.CSMS
                    || identity.getType() == Identity.IdentityType.EDGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reflects the last load, including an ON forced by the disallow flag, which may differ from
     * the stored mode.
     */
    public MessageSecurityHandler.MSSecMode getMode() {
        return mode;
    }

    public MessageSecurityHandler.MSSecLevel getLevel() {
        return level;
    }

    public PublicKey getBrokerPublicKey() {
        return brokerPublicKey;
    }

    public String getBrokerPublicKeyString() {
        return brokerPublicKeyString;
    }

    /**
     * Resolves a DN or CN of an agent to its identity using the desktop
     * tracker; addresses already in identity format are looked up directly.
     */
    @Override
    public Identity lookupIdentity(String address) {

        if (Identity.stringHasIdentityFormat(address)) {
            // Addresses already in identity format skip the tracker.
            return super.lookupIdentity(address);
        }

        DesktopTracker dt = DesktopTracker.getInstance();
        if (dt == null) {
            log.warn("DesktopTracker missing when looking up agent: " + address);
            return super.lookupIdentity(address);
        }

        // Try the DN first, then the CN
        MachineInformation machine = dt.getMachineInfoByDn(address);
        // The DN is tried before the CN, so a string that works as both resolves through the DN.
        if(machine == null){
            machine = dt.getMachineInfoByCn(address);
        }
        if (machine == null) {
            log.warn("Machine missing when looking up Dn or Cn: " + address);
            // Each fallback passes the raw address to the superclass unchanged.
            return super.lookupIdentity(address);
        }

        String identities = machine.getIdentity();
        // The machine's stored identity text is resolved by the superclass.
        return super.lookupIdentity(identities);
    }

    public boolean useSSOKeyForEncryption(Identity identity) {
        // Defaults to true. Only an agent, with the global flag off, takes its machine's own
        // setting. Example: flag off and the machine answers false, giving false; flag on, giving
        // true without asking the tracker. A missing tracker or machine keeps true.
        boolean useSSOKey = true;
        if (!ssoEncryptionEnabled && identity.getType() == Identity.IdentityType.AGENT) {
            DesktopTracker dt = DesktopTracker.getInstance();
            if (dt != null) {
                MachineInformation machine = dt.getMachineInfoByCn(identity.getName());

                if (machine != null) {
                    useSSOKey = machine.useSSOKeyForEncryption();
                } else {
                    log.debug("getPublicEncryptionKey():  Machine information instance resolved to null");
                }
            } else {
                log.debug("getPublicEncryptionKey():  Desktop tracker instance resolved to null");
            }
        }
        return useSSOKey;
    }

    /**
     * Checks LDAP for presence of at least one tunnel and router
     * thumbprint for this broker.
     *
     * @return true if having at least one tunnel and router thumbprint
     */
    private static boolean hasTunnelAndRouterThumbprints() {
        // Both lists are fetched for this computer's name; the result is true only when neither is
        // empty.
        boolean hasTunnel = !ThumbprintLdapUtil.getTunnelThumbprints(
                JMSUtil.COMPUTER_NAME).isEmpty();
        boolean hasRouter = !ThumbprintLdapUtil.getRouterThumbprints(
                JMSUtil.COMPUTER_NAME).isEmpty();
        log.trace("Tunnel thumbprints: {}, router thumbprints: {}", hasTunnel, hasRouter);
        if (hasTunnel && hasRouter) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Result of a tunnel lookup: the parsed public key and the set of names that checkIdentity
     * accepts as that tunnel's DN.
     */
    public static class KeyAndNames {
        public PublicKey key;
        public Set alternativeNames;
    
        public KeyAndNames(PublicKey key, Set alternativeNames) {
            this.key = key;
            this.alternativeNames = alternativeNames;
        }
    }
}
