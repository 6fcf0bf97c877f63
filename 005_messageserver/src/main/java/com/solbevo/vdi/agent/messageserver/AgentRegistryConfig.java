/*
 * Keeps the agent's configuration and key material in Windows registry property stores and caches
 * part of it in fields. Private keys live in a key vault reached through SecurityManager; the
 * registry holds only vault references and encoded public keys. The constructor reads the message
 * security mode, the managed flag and the session timeout. init() then checks the machine
 * identity, which may clear pairing data, and calls applyConfiguration(), which loads identity,
 * keys and DNs, works out the paired state and pushes client SSL settings to SslUtils.
 * pairOverJmsComplete() later turns the generated key reference into the paired one.
 */
package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.RenderList;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManager;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.JMSUtil;
import com.solbevo.vdi.messagesecurity.MessageSecurityBase;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.ssl.CertificateManager;
import com.solbevo.vdi.ssl.CertificateManagerException;

import java.net.NetworkInterface;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.ldap.LdapName;

import net.calvero.workspace.windowsagent.properties.WSProperties;
import net.calvero.workspace.windowsagent.properties.WSPropertiesNative;

import org.apache.commons.lang3.StringUtils;

/**
 * Basic registry settings reader/writer with in-memory caching
 */
public class AgentRegistryConfig extends AgentJmsConfig
{
    private final static Logger LOG = Logger.getLogger(AgentRegistryConfig.class);

    /**
     * Holds the broker list, the client SSL overrides and the identity-invalidation switch;
     * nodeManager holds the identity, pairing and key data.
     */
    private final WSProperties agentConfig = new WSProperties("Agent\\Configuration", true);

    /**
     * Parsed from "Agent Identity" by applyConfiguration; null when the value is missing, empty or
     * not a valid Identity.
     */
    private Identity identity;

    // original agent private key
    private PrivateKey legacyPrivateKey;

    // new agent keypair
    private KeyPair keyPair;

    // encryption keypair
    private KeyPair encryptionKeyPair;

    // async session timeout in seconds
    private final int asyncSessionSeconds;

    // broker's public key
    private PublicKey brokerPublicKey;

    // cached list of brokers
    private List brokers;

    // infrastructure zone
    private String infrastructureZone;

    // registry definition of managed flag
    private final boolean managed;

    // is machine already paired?
    private boolean paired;

    /**
     * putData returns a reference string that this class writes to the registry, and getData turns
     * such a reference back into the key bytes.
     */
    private final SecurityManager securityManager = SecurityManager.manager();

    // message security mode
    private MessageSecurityHandler.MSSecMode msMode;

    /**
     * Most setters below call flushToDisk after writing; the rest reach disk on a later flush,
     * such as the one in the shutdown hook.
     */
    private final WSProperties nodeManager;
    private final WSProperties icaConfig;
    // my node DN, computer name
    private String serverDn;
    /**
     * Filled lazily on the first getServerDnsName call.
     */
    private String serverDnsName;
    /**
     * Normalized in the constructor so getServerPoolDn has a value before init; applyConfiguration
     * normalizes it again.
     */
    private String serverPoolDn;

    // default message ttl, 5 minutes in milliseconds
    private static final long CMS_MESSAGE_TTL = TimeUnit.MINUTES.toMillis(5);

    // default ttl for ChangeKeys
    private static final long CHANGEKEY_MESSAGE_TTL = TimeUnit.SECONDS.toMillis(10);

    // default ChangeKey response timeout
    private static final long CHANGEKEY_RESPONSE_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    // default daas ttl for ChangeKeys
    private static final long DAAS_CHANGEKEY_MESSAGE_TTL = TimeUnit.SECONDS.toMillis(15);

    // default daas ChangeKey response timeout
    private static final long DAAS_CHANGEKEY_RESPONSE_TIMEOUT = TimeUnit.SECONDS.toMillis(20);

    /**
     * Runs before init, so the mode, managed flag, session timeout and option settings are fixed
     * for the lifetime of the object; reinit does not reread them.
     */
    public AgentRegistryConfig()
    {
        nodeManager = new WSProperties("Node Manager", true);
        icaConfig = new WSProperties("Instant Clone Agent\\HorizonAgent", false);
        serverPoolDn = normalizeDn(nodeManager.getProperty("Server Pool DN", null));

        // Enum.valueOf is case-sensitive and needs an exact constant name, so a stored value that
        // is not a constant name, such as one in lower case, throws and falls back to ON.
        String value = nodeManager.getProperty("MS Mode", "ON");
        try
        {
            msMode = MessageSecurityHandler.MSSecMode.valueOf(value);
        }
        catch (IllegalArgumentException e)
        {
            LOG.error("Message security mode is invalid, setting to ON. Invalid value: " + value);
            msMode = MessageSecurityHandler.MSSecMode.ON;
        }
        managed = nodeManager.getProperty("Managed", true);
        asyncSessionSeconds = nodeManager.getProperty("AsyncSessionSeconds", 150);
        // The options are split on commas without trimming, so "a, b" passes " b" with its leading
        // space.
        String options = nodeManager.getProperty("MS Options", null);
        if (options != null)
        {
            JMSMessageSecurity.setOptions(options.split(","));
        }
    }

    @Override
    public void init()
    {
        // Check the machine identity before loading the configuration;
        // a changed MAC address resets the pairing data.
        confirmMachineIdentity();

        // Comes after the identity check, so references cleared by a MAC mismatch make the load
        // below generate new agent and encryption keys and compute paired as false.
        applyConfiguration();

        // The hook flushes nodeManager on JVM exit, which persists writes that were not flushed
        // when made; each init call registers one more hook.
        Runtime.getRuntime().addShutdownHook(new Thread("ShutdownHook")
        {
            @Override
            public final void run()
            {
                onShutdown();
            }
        });
    }

    /**
     * Reloads the cached settings without the machine identity check and without adding a shutdown
     * hook.
     */
    @Override
    public void reinit()
    {
        applyConfiguration();
    }

    /**
     * Refreshes every cached field derived from nodeManager and may write to it, because the two
     * key loaders store newly generated keys.
     */
    private void applyConfiguration()
    {
        String privKey = nodeManager.getProperty("Agent Private Key", null);
        String encryptedData = nodeManager.getProperty("Agent Key Reference", null);
        String encryptedEncData = nodeManager.getProperty("Encryption Key Reference", null);
        String useSSO = nodeManager.getProperty("Use SSO", null);

        String brokerPubKey = nodeManager.getProperty("Broker Public Key", null);
        String idString = nodeManager.getProperty("Agent Identity", null);
        // "site1" is used when no zone is configured.
        infrastructureZone = nodeManager.getProperty("Infrastructure Zone", "site1");
        String myDn = nodeManager.getProperty("Server DN", null);
        String myPoolDn = nodeManager.getProperty("Server Pool DN", null);

        serverDn = normalizeDn(myDn);
        serverPoolDn = normalizeDn(myPoolDn);
        legacyPrivateKey = stringToPrivateKey(privKey);
        // Can return null, for example when a paired key reference cannot be resolved;
        // getPrivateKey and getPublicKey then return null.
        keyPair = loadAgentKeyPair();
        encryptionKeyPair = loadEncryptionKeyPair();

        // paired = paired key reference + (DaaS agent or encryption key reference with SSO setting)
        boolean encryptionReady = isDaaSAgent() || encryptedEncData != null
                && encryptedEncData.length() > 0 && useSSO != null;
        // && binds tighter than ||, so a DaaS agent needs only the agent key reference. Example:
        // non-DaaS, "Agent Key Reference" set, "Encryption Key Reference" set but "Use SSO" unset
        // gives encryptionReady false and paired false.
        paired = encryptedData != null && encryptedData.length() > 0 && encryptionReady;
        brokerPublicKey = stringToPublicKey(brokerPubKey);
        identity = parseIdentity(idString);
        // Sets a static field on JMSUtil, so it applies to everything in the process that reads
        // it, not just this instance.
        JMSUtil.identityType = Identity.IdentityType.AGENT;

        // Runs on each init and reinit, so registry edits to the SSL values take effect on the
        // next reinit.
        applySslSettings();
    }

    private void onShutdown()
    {
        LOG.debug("Shutting down AgentRegistryConfig");
        nodeManager.flushToDisk();
    }
    
    /**
     * Copies the client SSL overrides from agentConfig into SslUtils' static settings. An unset
     * value is passed as null, which the log messages treat as a reset rather than an override.
     */
    private void applySslSettings()
    {
        String[] cipherSuites = RenderList.stringToArray(agentConfig.getProperty("ClientSSLCipherSuites", null));
        if (LOG.isDebugEnabled())
        {
            if (cipherSuites == null)
            {
                LOG.debug("Resetting SSL client enabled cipherSuites");
            }
            else
            {
                LOG.debug("Overriding SSL client enabled cipherSuites: " + Arrays.toString(cipherSuites));
            }
        }
        SslUtils.setCipherSuites(SslUtils.sslRole.CLIENT, cipherSuites);

        String[] secureProtocols = RenderList.stringToArray(agentConfig.getProperty("ClientSSLSecureProtocols", null));
        if (LOG.isDebugEnabled())
        {
            if (secureProtocols == null)
            {
                LOG.debug("Resetting SSL client enabled protocols");
            }
            else
            {
                LOG.debug("Overriding SSL client enabled protocols: " + Arrays.toString(secureProtocols));
            }
        }
        SslUtils.setSecureProtocols(SslUtils.sslRole.CLIENT, secureProtocols);

        // The first protocol listed is used as the preferred one; with no override the preferred
        // protocol is set to null as well.
        String prefProto = secureProtocols != null ? secureProtocols[0] : null;
        SslUtils.setPreferredProtocol(SslUtils.sslRole.CLIENT, prefProto);

        SslUtils.setCertificateSignatureAlgorithm(agentConfig.getProperty("SSLCertificateSignatureAlgorithm", null));

        SslUtils.setThumbprintAlgorithms(RenderList.stringToList(agentConfig.getProperty("SSLThumbprintAlgorithms", null)));
        SslUtils.setPreferredThumbprintAlgorithm(agentConfig.getProperty("SSLPreferredThumbprintAlgorithm", null));

        SslUtils.setSignatureSchemes(SslUtils.sslRole.CLIENT,
                RenderList.stringToList(agentConfig.getProperty("SSLClientSignatureSchemes", null)));

        SslUtils.setNamedGroups(RenderList.stringToList(agentConfig.getProperty("SSLNamedGroups", null)));

        // Unlike the other values here, this flag is read from an absolute registry path, with
        // false as the default.
        SslUtils.setNoManagedCertificate(agentConfig.getPropertyEx("HKLM\\SOFTWARE\\Solbevo\\Horizon\\Security",
                "NoManagedCertificate", false));
    }

    @Override
    public int getAsyncSessionSeconds()
    {
        return asyncSessionSeconds;
    }

    /**
     * Returns broker's public key
     */
    @Override
    public PublicKey getBrokerPublicKey()
    {
        return brokerPublicKey;
    }

    /**
     * Reads the registry on every call rather than using the cached field. Example: "  hostA
     * hostB " is trimmed and split on runs of whitespace into [hostA, hostB]. A blank value gives
     * an empty list, and callers cannot modify the returned list.
     */
    @Override
    public Collection getBrokers()
    {
        String curBrokers = agentConfig.getProperty("Broker", "").trim();
        if (curBrokers.length() == 0)
        {
            brokers = Collections.emptyList();
        }
        else
        {
            brokers = Collections.unmodifiableList(Arrays.asList(curBrokers.split("\\s+")));
        }
        return brokers;
    }

    @Override
    public void setBrokers(String brokerAddress)
    {
        // Only an empty string is ignored; a whitespace-only address is stored as "" after the
        // trim, and getBrokers then returns an empty list. A null argument throws
        // NullPointerException here.
        if (brokerAddress.length() == 0)
        {
            return;
        }

        agentConfig.setProperty("Broker", brokerAddress.trim());
        agentConfig.flushToDisk();
    }

    @Override
    public void setIcaParameter(String key, String value)
    {
        // Both key and value must be non-empty; a null for either throws NullPointerException, and
        // an empty one makes the call a no-op.
        if (key.length() == 0)
        {
            return;
        }
        if (value.length() == 0)
        {
            return;
        }
        icaConfig.setProperty(key, value);
        icaConfig.flushToDisk();
    }

    @Override
    public String getSnapshotStatus()
    {
        // Returns "" when the value is absent.
        return WSPropertiesNative.getPropertyEx("HKLM\\SYSTEM\\CurrentControlSet\\Services\\omn-instantclone-ga",
                "NotifyVdmStatusValue", "", false);
    }

    @Override
    public boolean setSnapshotStatus(String status)
    {
        // The result reports whether the native registry write succeeded; nothing is cached.
        return WSPropertiesNative.setPropertyEx("HKLM\\SYSTEM\\CurrentControlSet\\Services\\omn-instantclone-ga",
                "NotifyVdmStatusValue", status, 4);
    }

    /**
     * Returns this agent's identity
     */
    @Override
    public Identity getIdentity()
    {
        return identity;
    }
    
    @Override
    public Identity getNonCachedIdentity()
    {
        // Reads the identity from the registry on every call.
        String idString = nodeManager.getProperty("Agent Identity", null);
        // Unlike getIdentity, this sees an identity written by setNewIdentity before any reinit.
        return parseIdentity(idString);
    }

    /**
     * Turns an empty or invalid identity string into null; an invalid one is logged, not thrown.
     */
    private static Identity parseIdentity(String idString)
    {
        if (idString != null && idString.length() > 0)
        {
            try
            {
                return new Identity(idString);
            }
            catch (MessageSecurityException ex)
            {
                LOG.warn("Identity not valid: " + idString);
            }
        }
        return null;
    }

    @Override
    public String getInfrastructureZone()
    {
        return infrastructureZone;
    }

    @Override
    protected PrivateKey getLegacyPrivateKey()
    {
        return legacyPrivateKey;
    }

    @Override
    public MessageSecurityHandler.MSSecMode getMsMode()
    {
        return msMode;
    }

    @Override
    public void setMsMode(MessageSecurityHandler.MSSecMode msMode)
    {
        // The registry is written first and the cached mode changes only when that write succeeds,
        // so on failure getMsMode keeps returning the old mode.
        String curMode = msMode.name();
        if (nodeManager.setProperty("MS Mode", curMode))
        {
            nodeManager.flushToDisk();
            this.msMode = msMode;
        }
        else
        {
            LOG.debug("Cannot set MS Mode in registry");
        }
    }

    @Override
    public int getManagedCertificateAdvanceRollOver()
    {
        // Defaults to 0 when not configured.
        return agentConfig.getProperty("ManagedCertificateAdvanceRollOver", 0);
    }

    @Override
    public PrivateKey getPrivateKey()
    {
        // keyPair is null when loadAgentKeyPair could neither resolve nor create a key.
        if (keyPair == null)
        {
            return null;
        }
        return keyPair.getPrivate();
    }

    @Override
    public PublicKey getPublicKey()
    {
        if (keyPair == null)
        {
            return null;
        }
        return keyPair.getPublic();
    }

    @Override
    public KeyPair getEncryptionKey()
    {
        return encryptionKeyPair;
    }

    @Override
    public String getServerDn()
    {
        return serverDn;
    }

    /**
     * Returns this node's local computer name.
     */
    @Override
    public String getServerDnsName()
    {
        // A null computer name is not cached, so the lookup runs again on the next call.
        if (serverDnsName == null)
        {
            serverDnsName = WinAuthUtils.getLocalComputerName();
        }
        return serverDnsName;
    }

    @Override
    public String getServerPoolDn()
    {
        return serverPoolDn;
    }

    @Override
    public boolean isManaged()
    {
        return managed;
    }

    @Override
    public boolean isPaired()
    {
        return paired;
    }

    /**
     * Chooses the key source in this order. If "Agent Key Reference" is set, that paired key is
     * used and a failure to read it returns null with no replacement. Otherwise "Generated Key
     * Reference" is tried, and if it is empty, unreadable or lacks "Agent Public Key", a new key
     * pair is made and stored as the generated key.
     */
    private KeyPair loadAgentKeyPair()
    {
        PrivateKey privateKey = null;
        String kpRef = nodeManager.getProperty("Agent Key Reference", "");
        String genKeyRef = nodeManager.getProperty("Generated Key Reference", "");
        String pubKey = nodeManager.getProperty("Agent Public Key", "");

        // check paired key first
        boolean pairedKey = kpRef.length() > 0;
        String encryptedData = pairedKey ? kpRef : genKeyRef;
        if (encryptedData.length() > 0)
        {
            // try-with-resources closes the decrypted key data however the block exits.
            try (DestroyableString keyData = securityManager.getData(encryptedData))
            {
                if (!keyData.isEmpty())
                {
                    try
                    {
                        privateKey = MessageSecurityBase.bytesToPrivateKey(keyData.getBytes(), JMSMessageSecurity.getKeyPairAlgorithm());
                    }
                    catch (Exception ex)
                    {
                        LOG.error("Unable to decode data from " + encryptedData);
                        // The rethrown exception is caught by the outer catch (Exception) below,
                        // so a decode failure leaves privateKey null instead of escaping the
                        // method.
                        throw ex;
                    }
                }
            }
            catch (SecurityManagerException ex)
            {
                LOG.debug("Cannot retrieve keypair from keyvault: " + ex);
            }
            catch (Exception ex)
            {
                LOG.debug("Failure during key retrieval", ex);
            }

            if (privateKey == null)
            {
                LOG.warn("Cannot retrieve key data for " + encryptedData);
                if (pairedKey)
                {
                    // paired key cannot be retrieved
                    return null;
                }
                // generated key cannot be retrieved, replace with a brand new one
            }
        }
        // Applies only to a generated key; a paired key whose public key string is empty still
        // goes on to the KeyPair below.
        if (!pairedKey && privateKey != null && pubKey.length() == 0)
        {
            LOG.warn("Found generated key for pairing but missing the public portion, will generate a new key.");
            privateKey = null;
        }

        if (privateKey != null)
        {
            return new KeyPair(stringToPublicKey(pubKey), privateKey);
        }
        KeyPair newKeyPair = getGeneratedKeyPair();

        String keyref;
        // The private key's encoded bytes are wrapped only long enough for putData and closed
        // right after.
        try (DestroyableString keyData = DestroyableString.from(newKeyPair.getPrivate().getEncoded()))
        {
            keyref = securityManager.putData(keyData, SecurityManager.KeyType.LSEK);
        }
        catch (SecurityManagerException ex)
        {
            LOG.warn("Cannot store new key for pairing: " + ex.getMessage());
            // Nothing is written to the registry in this case, so the next load makes another
            // attempt.
            return null;
        }
        String pubString = JMSMessageSecurity.keyToString(newKeyPair.getPublic());
        // New keys go to "Generated Key Reference", never straight to "Agent Key Reference";
        // pairOverJmsComplete moves them there.
        nodeManager.setProperty("Generated Key Reference", keyref);
        nodeManager.setProperty("Agent Public Key", pubString);
        nodeManager.flushToDisk();

        return newKeyPair;
    }

    /**
     * Get agent's encryption keypair, generates one if necessary
     */
    private KeyPair loadEncryptionKeyPair()
    {
        String encryptedData = nodeManager.getProperty("Encryption Key Reference", "");
        String pubKey = nodeManager.getProperty("Encryption Public Key", "");
        PrivateKey privateKey = null;

        if (encryptedData.length() > 0)
        {
            try (DestroyableString keyData = securityManager.getData(encryptedData))
            {
                if (!keyData.isEmpty())
                {
                    try
                    {
                        privateKey = MessageSecurityBase.bytesToPrivateKey(keyData.getBytes(), JMSMessageSecurity.getEncryptionKeyPairAlgorithm());
                    }
                    catch (Exception ex)
                    {
                        LOG.error("Unable to decode data from " + encryptedData);
                        throw ex;
                    }
                }
            }
            catch (SecurityManagerException ex)
            {
                LOG.debug("Cannot retrieve encryption keypair from keyvault: " + ex);
            }
            catch (Exception ex)
            {
                LOG.debug("Failure during key retrieval", ex);
            }

            if (privateKey == null)
            {
                LOG.warn("Cannot retrieve key data for " + encryptedData);
            }
        }
        if (privateKey != null && pubKey.length() == 0)
        {
            LOG.warn("Found encrypted key but missing the public portion, will generate a new key.");
            privateKey = null;
        }

        if (privateKey != null)
        {
            return new KeyPair(stringToEncryptionPublicKey(pubKey), privateKey);
        }
        LOG.debug("Creating new encryption key pair");
        // Uses the encryption algorithm rather than the agent key pair algorithm;
        // stringToEncryptionPublicKey above reads the stored public key the same way.
        KeyPair newKeyPair = generateEncryptionKeyPair();

        String keyref;
        try (DestroyableString keyData = DestroyableString.from(newKeyPair.getPrivate().getEncoded()))
        {
            keyref = securityManager.putData(keyData, SecurityManager.KeyType.LSEK);
        }
        catch (SecurityManagerException ex)
        {
            LOG.warn("Cannot store new encryption key: " + ex.getMessage());
            return null;
        }
        String pubString = JMSMessageSecurity.keyToString(newKeyPair.getPublic());
        nodeManager.setProperty("Encryption Key Reference", keyref);
        nodeManager.setProperty("Encryption Public Key", pubString);
        nodeManager.flushToDisk();

        return newKeyPair;
    }

    /**
     * Promotes the generated key to the paired key once pairing finishes. If a paired reference
     * already exists it returns at once, leaving paired and the stored MAC unchanged.
     */
    @Override
    protected void pairOverJmsComplete()
    {
        String kpRef = nodeManager.getProperty("Agent Key Reference", "");
        if (kpRef.length() > 0)
        {
            LOG.warn("Agent paired key reference already set, left as-is");
            return;
        }

        kpRef = nodeManager.getProperty("Generated Key Reference", "");
        // The generated reference is copied without checking it is non-empty, and the generated
        // slot is cleared so the next load treats the key as paired.
        nodeManager.setProperty("Agent Key Reference", kpRef);
        nodeManager.setProperty("Generated Key Reference", "");

        // paired now, no longer managed by the DaaS agent
        setManagedByDaasAgent(false);
        LOG.trace("Deleting the legacy private key as machine is now paired.");
        // The legacy key is cleared in the registry only; the cached legacyPrivateKey field keeps
        // its value until the next applyConfiguration.
        nodeManager.setProperty("Agent Private Key", "");
        nodeManager.flushToDisk();
        LOG.debug("Agent paired key reference saved to final location");
        paired = true;

        // store the paired MAC address if not set yet or if a re-pairing key exists
        String pairedMac = nodeManager.getProperty("Paired MAC Address", null);
        // A present re-pairing key forces the stored MAC to be replaced; otherwise an existing MAC
        // is kept.
        if(getRePairingKey() != null || pairedMac == null) {
            pairedMac = getMacAddr();
            if (pairedMac == null)
            {
                LOG.error("Couldn't retrieve MAC address");
                // Pairing is still recorded in this case; with no stored MAC,
                // confirmMachineIdentity stores the current one on its next run.
                return;
            }
            // This write is not followed by its own flushToDisk; it reaches disk with the next
            // flush, such as the shutdown hook's.
            nodeManager.setProperty("Paired MAC Address", pairedMac);
        }
    }

    @Override
    public String getBrokerSSLCertificateThumbprint()
    {
        return nodeManager.getProperty("Broker SSL Certificate Thumbprint", null);
    }

    @Override
    public void setBrokerSSLCertificateThumbprint(String thumbprint)
    {
        LOG.debug("setting broker thumbprint:" + thumbprint);
        nodeManager.setProperty("Broker SSL Certificate Thumbprint", thumbprint);
        nodeManager.flushToDisk();
    }

    @Override
    public void setUseSSOKeyForEncryption(String useSSO)
    {
        LOG.debug("setting use SSO:" + useSSO);
        nodeManager.setProperty("Use SSO", useSSO);
        nodeManager.flushToDisk();
    }

    @Override
    public boolean getUseSSOKeyForEncryption()
    {
        // An unset value counts as true.
        return nodeManager.getProperty("Use SSO", true);
    }

    @Override
    public String getAgentSSLCertificateThumbprint()
    {
        return nodeManager.getProperty("Agent SSL Certificate Thumbprint", null);
    }

    @Override
    public void setAgentSSLCertificateThumbprint(String thumbprint)
    {
        LOG.debug("setting agent thumbprint:" + thumbprint);
        nodeManager.setProperty("Agent SSL Certificate Thumbprint", thumbprint);
        nodeManager.flushToDisk();
    }

    @Override
    public int getSSLCertificateKeyCheckInterval()
    {
        return nodeManager.getProperty("SSL Certificate Key Check Interval", 300);
    }

    @Override
    public int getSSLCertificateKeysize()
    {
        return nodeManager.getProperty("SSL Certificate Key Size", 2048);
    }

    @Override
    public int getSSLCertificateValidityPeriod()
    {
        return nodeManager.getProperty("SSL Certificate Validity Period", 180);
    }

    @Override
    public boolean isDaaSAgent()
    {
        // Read from the registry on each call, so changes are seen without reinit.
        return nodeManager.getProperty("DaaSAgent", false);
    }

    @Override
    public boolean isDaaSLegacyPairingMode()
    {
        // Reads "MS Mode" from the registry instead of the cached msMode and compares ignoring
        // case; an unset mode counts as legacy mode for a DaaS agent.
        return isDaaSAgent() 
                && !MessageSecurityHandler.MSSecMode.ENHANCED.name().equalsIgnoreCase(nodeManager.getProperty("MS Mode", null));
    }

    @Override
    public boolean isManagedByDaasAgent()
    {
        // Always false for a non-DaaS agent; for a DaaS agent an unset flag counts as managed.
        return isDaaSAgent() && nodeManager.getProperty("DaaSAgentManaged", true);
    }

    @Override
    public void setManagedByDaasAgent(boolean managed)
    {
        // Ignored on a non-DaaS agent and not flushed here; pairOverJmsComplete flushes right
        // after calling it.
        if (isDaaSAgent())
        {
            nodeManager.setProperty("DaaSAgentManaged", Boolean.toString(managed));
        }
    }

    @Override
    public long getCmsMessageTtl()
    {
        // The 300000 ms default fits in an int; the registry value is read as an int and widened
        // to long on return.
        int ttl = nodeManager.getProperty("Cms Message TTL", (int) CMS_MESSAGE_TTL);
        return ttl;
    }
    
    @Override
    public long getChangeKeyMessageTtl()
    {
        // Example: a DaaS agent with no override gets 15000 ms, any other agent 10000 ms.
        int ttl = nodeManager.getProperty("Changekey Message TTL", (int) (isDaaSAgent() ? DAAS_CHANGEKEY_MESSAGE_TTL : CHANGEKEY_MESSAGE_TTL));
        return ttl;
    }

    @Override
    public long getChangeKeyResponseTimeout()
    {
        // Example: a DaaS agent with no override gets 20000 ms, any other agent 15000 ms.
        int ttl = nodeManager.getProperty("Changekey Response Timeout", (int) (isDaaSAgent() ? DAAS_CHANGEKEY_RESPONSE_TIMEOUT : CHANGEKEY_RESPONSE_TIMEOUT));
        return ttl;
    }

    @Override
    public void setGoldenImageKey(KeyPair goldenKey)
    {
        // previous key, if any, is removed once the new key is stored
        String oldKeyRef = nodeManager.getProperty("Golden Image Key Reference", "");

        String keyref;
        try (DestroyableString keyData = DestroyableString.from(goldenKey.getPrivate().getEncoded()))
        {
            // If storing fails the method returns before touching the registry, so the old golden
            // image key stays in place and usable.
            keyref = securityManager.putData(keyData, SecurityManager.KeyType.LSEK);
        }
        catch (SecurityManagerException ex)
        {
            LOG.error("Unable to store golden image key: {}", new Object[]{ex.getMessage()});
            return;
        }
        nodeManager.setProperty("Golden Image Key Reference", keyref);
        nodeManager.setProperty("Golden Image Public Key", JMSMessageSecurity.keyToString(goldenKey.getPublic()));
        nodeManager.flushToDisk();

        // Removal comes after the flush, so the registry never points at a vault entry that has
        // already been deleted.
        removeKeyReference(oldKeyRef);
    }

    /**
     * Blank references are skipped, and vault errors are only logged at debug level so cleanup
     * never fails the caller.
     */
    private void removeKeyReference(final String keyRef)
    {
        if (StringUtils.isBlank(keyRef))
        {
            return;
        }
        LOG.debug("Removing data for key reference {}", new Object[]{keyRef});
        try
        {
            securityManager.removeData(keyRef);
        }
        catch (Exception ex)
        {
            LOG.debug("Cannot remove key data from keyvault: {}", new Object[]{keyRef});
        }
    }

    @Override
    public KeyPair getGoldenImageKeypair()
    {
        // A re-pairing key is accepted in place of a golden image key; confirmMachineIdentity
        // treats either one as marking a golden image.
        KeyPair keyPair = getGoldenImageKey();
        if (keyPair == null)
        {
            LOG.warn("No golden image keypair available.");
            keyPair = getRePairingKey();

            if (keyPair == null)
            {
                LOG.warn("No RPs keypair available.");
                return null;
            }
        }
        return keyPair;
    }


    @Override
    public void setRePairingKey(KeyPair rpsKey)
    {
        LOG.debug("Storing RPs key pair to KeyVault.");

        String keyref;
        try (DestroyableString keyData = DestroyableString.from(rpsKey.getPrivate().getEncoded()))
        {
            // Unlike setGoldenImageKey, the previous re-pairing reference is simply overwritten in
            // the registry.
            keyref = securityManager.putData(keyData, SecurityManager.KeyType.LSEK);
        }
        catch (SecurityManagerException ex)
        {
            LOG.error("Unable to store RPs key: {}", new Object[]{ex.getMessage()});
            return;
        }
        nodeManager.setProperty("RPs Key Reference", keyref);
        nodeManager.setProperty("RPs Public Key", JMSMessageSecurity.keyToString(rpsKey.getPublic()));
        nodeManager.flushToDisk();
    }
    
    @Override
    public boolean shouldCreateRePairingKeyPair() 
    {
        return nodeManager.getProperty("CreateRPsKey",false);
    }

    @Override
    public KeyPair createRePairingKeyPair()
    {
        KeyPair rpKeyPair = null;
        
        try
        {
            // A failure to store inside setRePairingKey is only logged there, so the pair returned
            // here may not be persisted; null means the key pair could not be made.
            rpKeyPair = JMSMessageSecurity.makeKeyPair();
            setRePairingKey(rpKeyPair);

        }
        catch (MessageSecurityException ex)
        {
            LOG.debug("Failed to create RPs keypair in keyvault: " + ex);
        }

        return rpKeyPair;
    }
    
    /**
     * Returns null when the reference is unset, the vault lookup or decoding fails, or the public
     * key string is empty; all failures are logged, none are thrown.
     */
    @Override
    public KeyPair getRePairingKey()
    {
        LOG.trace("Retrieving RPs key pair.");

        String pubKey = nodeManager.getProperty("RPs Public Key", "");
        String encryptedData = nodeManager.getProperty("RPs Key Reference", "");
        PrivateKey privateKey = null;

        if (encryptedData.length() == 0)
        {
            LOG.debug("RPs key reference not set");
            return null;
        }

        try (DestroyableString keyData = securityManager.getData(encryptedData))
        {
            if (!keyData.isEmpty())
            {
                privateKey = MessageSecurityBase.bytesToPrivateKey(keyData.getBytes(), JMSMessageSecurity.getKeyPairAlgorithm());
            }
        }
        catch (MessageSecurityException ex)
        {
            LOG.debug("Cannot retrieve RPs keypair from keyvault: " + ex);
        }
        catch (SecurityManagerException ex)
        {
            LOG.debug("Cannot retrieve RPs keypair from keyvault: " + ex);
        }
        catch (Exception ex)
        {
            LOG.debug("Failure during RPs key retrieval", ex);
        }

        if (privateKey == null)
        {
            LOG.warn("Cannot retrieve key data for " + encryptedData);
            return null;
        }
        if (pubKey.length() == 0)
        {
            LOG.warn("Found RPs key but missing the public portion");
            return null;
        }
        return new KeyPair(stringToPublicKey(pubKey), privateKey);
    }

    /**
     * Same lookup as getRePairingKey for the golden image slots, but an unset reference is logged
     * only at trace level.
     */
    @Override
    public KeyPair getGoldenImageKey()
    {
        String encryptedData = null;
        PrivateKey privateKey = null;
        String pubKey = nodeManager.getProperty("Golden Image Public Key", "");
        encryptedData = nodeManager.getProperty("Golden Image Key Reference", "");

        if (encryptedData.length() == 0)
        {
            LOG.trace("Golden image key reference not set");
            return null;
        }

        try (DestroyableString keyData = securityManager.getData(encryptedData))
        {
            if (!keyData.isEmpty())
            {
                privateKey = MessageSecurityBase.bytesToPrivateKey(keyData.getBytes(), JMSMessageSecurity.getKeyPairAlgorithm());
            }
        }
        catch (MessageSecurityException ex)
        {
            LOG.debug("Cannot retrieve golden image keypair from keyvault: " + ex);
        }
        catch (SecurityManagerException ex)
        {
            LOG.debug("Cannot retrieve golden image keypair from keyvault: " + ex);
        }
        catch (Exception ex)
        {
            LOG.debug("Failure during golden image key retrieval", ex);
        }

        if (privateKey == null)
        {
            LOG.warn("Cannot retrieve key data for " + encryptedData);
            return null;
        }
        if (pubKey.length() == 0)
        {
            LOG.warn("Found golden image key but missing the public portion");
            return null;
        }
        return new KeyPair(stringToPublicKey(pubKey), privateKey);
    }

    @Override
    public boolean invalidateIdentity()
    {
        // An unset value counts as true; false makes confirmMachineIdentity skip its check
        // entirely.
        boolean invalidateIdentity = agentConfig.getProperty("InvalidateMachineIdentity", true);
        return invalidateIdentity;
    }
    
    @Override
    public boolean requireNewIdentity()
    {
        boolean requiredNewIdentity = nodeManager.getProperty("requireNewIdentity", false);
        return requiredNewIdentity;
    }

    @Override
    public void setRequireNewIdentity(boolean requireNewIdentity)
    {
        // false is written as null rather than "false"; this setter does not flush, and its
        // callers here flush afterward.
        nodeManager.setProperty("requireNewIdentity", requireNewIdentity?"true":null);
    }

    /**
     * Writes the new identity, legacy key and DNs, clears the new-identity request, and drops the
     * golden image and re-pairing keys in one flush. The cached identity and DN fields change only
     * on the next reinit; the hostname argument is not stored.
     */
    @Override
    public void setNewIdentity(String newIdentity, String newServerDn, String newServerPoolDn, String hostname, String newPrivateKey)
    {
        nodeManager.setProperty("Agent Identity", newIdentity);
        nodeManager.setProperty("Agent Private Key", newPrivateKey);
        nodeManager.setProperty("Server DN", newServerDn);
        nodeManager.setProperty("Server Pool DN", newServerPoolDn);
        setRequireNewIdentity(false);
        
        //Golden Image and RPs keys related
        String oldKeyRef;
        oldKeyRef = nodeManager.getProperty("Golden Image Key Reference", "");
        nodeManager.setProperty("Golden Image Key Reference", null);
        nodeManager.setProperty("Golden Image Public Key", null);
        
        LOG.trace("Clearing out RPs keypair related values.");
        String rpsOldKeyRef = nodeManager.getProperty("RPs Key Reference", "");
        nodeManager.setProperty("RPs Key Reference", null);
        nodeManager.setProperty("RPs Public Key", null);
        
        nodeManager.flushToDisk();
        
        //Cleaning up older golden image key reference if any
        removeKeyReference(oldKeyRef);
        
        //Cleaning up RPs older key reference if any
        removeKeyReference(rpsOldKeyRef);
    }
    
    @Override
    public boolean triggerGoldenImage()
    {
     
        boolean triggerGoldenImage =  nodeManager.getProperty("triggerGoldenImage", false);
        return triggerGoldenImage;
    }
    
    @Override
    public void setTriggerGoldenImage(boolean triggerGoldenImage)
    {
        // As with setRequireNewIdentity, false stores null and nothing is flushed here.
        nodeManager.setProperty("triggerGoldenImage", triggerGoldenImage?"true":null);

    }
    
    /**
     * Detects that the machine was cloned or its network identity changed by comparing the stored
     * paired MAC with the current one. The check runs only when invalidation is enabled and the
     * machine is a VM or a golden image. On a mismatch it clears pairing keys, thumbprints and the
     * SSO flag, so applyConfiguration starts a new pairing.
     */
    public void confirmMachineIdentity()
    {
        if (!invalidateIdentity())
        {
            LOG.info("Skipping the machine identity check");
            return;
        }

        boolean isInVm = nodeManager.getProperty("InVM", false);
        boolean isGolden;
        // This reads the vault, so a golden image or re-pairing key that cannot be read makes the
        // machine count as not golden.
        KeyPair goldenImageKp = getGoldenImageKeypair();
        isGolden = goldenImageKp != null;

        if(isGolden) {
            LOG.debug("This is a golden image.");
        }
 
        if (!isInVm && !isGolden)
        {
            LOG.info("Machine identity check not required");
            return;
        }
        LOG.debug("Confirming the machine identity");
                
        String currentIdentity = null;
        Identity ident = getNonCachedIdentity();
        
        // Details of what we were paired with last time.
        String pairedMac = nodeManager.getProperty("Paired MAC Address", null);
        String pairedIdentity = nodeManager.getProperty("Paired Identity", null);
        
        // What we are currently paired with.
        String currentMac = getMacAddr();
        currentIdentity = (ident != null) ? ident.toString() : null;
                
        // The exception escapes init before applyConfiguration runs; getMacAddr has already
        // retried for up to about 60 seconds by this point.
        if (currentMac == null)
        {
            String msg = "Failed to get current MAC address. Restarting JMS.";
            LOG.error(msg);
            throw new RuntimeException(msg);
        }
        
       LOG.debug("Current MAC: {}", new Object[]{currentMac});
        
        // Comparison ignores case, so "AA-BB-..." matches "aa-bb-..."; a null stored MAC never
        // matches a non-null current MAC.
        if (StringUtils.equalsIgnoreCase(pairedMac, currentMac))
        {
            LOG.debug("Machine identity confirmed");
            return;
        }
        
        // A first-run record stores a null identity when none is configured, which later skips
        // certificate deletion.
        if (pairedMac == null)
        {
            // No MAC stored yet: store current values and check next time around.
            LOG.trace("First time through, store current values. MAC:{}, identity:{}", new Object[]{currentMac, currentIdentity});

            nodeManager.setProperty("Paired MAC Address", currentMac);
            nodeManager.setProperty("Paired Identity", currentIdentity);
            nodeManager.flushToDisk();
            return;
        }
        
        // The current MAC differs from the stored one; check whether the stored MAC still belongs to this machine.
        NetworkInterface netInt = null;
        
        try
        {
            LOG.trace("Getting network interface for stored MAC {}", new Object[]{pairedMac});

            // A stored MAC that still belongs to some interface of this machine, for example when
            // the interface picked by getMacAddr changed, still confirms the identity.
            netInt = NetworkAddressUtil.getNetworkInterfaceFromMacAddress(pairedMac, getIpPrefix());
        }
        catch (NetworkAddressUtil.VDINetworkException ex)
        {
            LOG.warn("Unable to obtain network interface for MAC {}", new Object[]{pairedMac});
        }

        if (netInt != null)
        {
            LOG.debug("Match found, machine identity confirmed");
            return;
        }
        
        LOG.debug("Current MAC: {}, previously paired MAC: {}", new Object[]{currentMac, pairedMac});
        LOG.debug("Current identity: {}, previously paired identity: {}", new Object[]{currentIdentity, pairedIdentity});
        LOG.debug("Mismatch found between current mac and previously paired mac, reinitiating the pairing process");
        
        // Old references are read before being nulled so their vault entries can be removed after
        // the flush.
        String oldKpRef = nodeManager.getProperty("Agent Key Reference");
        String oldEncRef = nodeManager.getProperty("Encryption Key Reference");
        
        //Storing the latest paired mac and identity
        nodeManager.setProperty("Paired MAC Address", currentMac);
        nodeManager.setProperty("Paired Identity", currentIdentity);

        // Clearing both the agent and generated references makes loadAgentKeyPair create a new
        // generated key and leaves paired false until pairing finishes again.
        nodeManager.setProperty("Agent Key Reference", null);
        nodeManager.setProperty("Agent Public Key", null);
        nodeManager.setProperty("Generated Key Reference", null);
        nodeManager.setProperty("Encryption Key Reference", null);
        nodeManager.setProperty("Encryption Public Key", null);

        nodeManager.setProperty("Agent SSL Certificate Thumbprint", null);
        nodeManager.setProperty("Broker SSL Certificate Thumbprint", null);
        nodeManager.setProperty("Use SSO", null);
        // A golden image also asks for a new identity, which setNewIdentity later clears.
        if(isGolden) {
            LOG.debug("Change of identity required");
            setRequireNewIdentity(true);
        }
        nodeManager.flushToDisk();

        removeKeyReference(oldKpRef);
        removeKeyReference(oldEncRef);
        
        // Certificates are deleted only for the identity recorded at pairing time; a deletion
        // failure is logged and the cleared registry state stays in place.
        if(pairedIdentity != null) {
            LOG.debug("Removing certs for identity {}", new Object[]{pairedIdentity});
            
            try
            {
                final CertificateManager cm = getCertificateManager();
                cm.deleteCertificates(pairedIdentity);
            }
            catch (CertificateManagerException ex)
            {
                LOG.error("Unable to delete certificates: " + ex.getMessage(), ex);
                return;
            }
        }
    }

    /**
     * Parses the DN, rebuilds it from its RDNs and lowercases it, so "CN=Pool1,OU=Pools" becomes
     * "cn=pool1,ou=pools". null, an empty DN with no RDNs, and any DN that fails to parse come
     * back unchanged and not lowercased.
     */
    private static String normalizeDn(String dn)
    {
        String normalizedDn = dn;
        if (dn != null)
        {
            try 
            {
                final LdapName ldapName = new LdapName(dn);
                final List rdns = ldapName.getRdns();
                if(rdns != null && rdns.size() > 0)
                {
                    normalizedDn = new LdapName(rdns).toString();
                    normalizedDn = dn.equals(normalizedDn) ? dn : normalizedDn;
                    normalizedDn = normalizedDn.toLowerCase();
                }
            }
            catch (Exception ex)
            {
                // keep the DN as given if it cannot be parsed
            }
        }
        return normalizedDn;
    }

    private static String getIpPrefix()
    {
        // Returns null when no prefix is configured; the prefix is passed to NetworkAddressUtil to
        // pick the interface.
        return WSPropertiesNative.getPropertyEx("HKLM\\SOFTWARE\\Solbevo\\Horizon", "IpPrefix", null, true);
    }

    /**
     * Tries up to 60 times, sleeping one second after each failed attempt, so a call can block for
     * about a minute. An interrupt stops the retries at once and restores the thread's interrupt
     * flag. Returns null when no MAC was found.
     */
    @Override
    public String getMacAddr()
    {
        String macStr = null;
        final int maxAttempts = 60;
        for (int i = 0; i < maxAttempts && macStr == null; i++)
        {
            try
            {
                final NetworkInterface iface = NetworkAddressUtil.getNetworkInterface(getIpPrefix());
                macStr = NetworkAddressUtil.getMacAddressStringFromNetworkInterface(iface);
            } 
            catch (NetworkAddressUtil.VDINetworkException ex)
            {
                LOG.warn("Attempt {}: Failed to retrieve MAC address. Error: {}", new Object[]{i + 1, ex.getMessage()});
            }

            if (macStr == null)
            {
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e)
                {
                    LOG.error("Retry interrupted while waiting for MAC address", e);
                    Thread.currentThread().interrupt(); // Restore the interrupted status 
                    break;
                }
            }
        }

        if (macStr == null)
        {
            LOG.error("Exhausted all {} attempts to retrieve MAC address", new Object[]{maxAttempts});
        }

        return macStr;
    }

}
