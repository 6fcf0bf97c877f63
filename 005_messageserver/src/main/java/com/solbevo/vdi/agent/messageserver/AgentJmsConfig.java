package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.WrappedMessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.swiftmq.BrokerUpdateUtility;
import com.solbevo.vdi.messagesecurity.swiftmq.DaasSwiftMQCertificateManager;
import com.solbevo.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;
import com.solbevo.vdi.messagesecurity.swiftmq.SwiftMQCertificateManager;
import com.solbevo.vdi.ssl.CertificateManager;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.commons.lang3.StringUtils;

/**
 * Manage the JMS connection details. This is cached
 * information about the currently brokers.
 *
 */
public abstract class AgentJmsConfig {

    private static final Logger LOG = Logger.getLogger(AgentJmsConfig.class);

    /**
     * Default interval to check the connection certificate for rotation.
     */
    public static final int DEFAULT_SSL_CERTIFICATE_KEY_CHECK_INTERVAL = 5 * 60;

    /**
     * Default to use a 2048 bit key for MQ SSL certificates.
     */
    public static final int DEFAULT_SSL_CERTIFICATE_KEY_SIZE = 2048;

    /**
     * Default validity period for certificates.
     */
    public static final int DEFAULT_SSL_CERTIFICATE_VALIDITY_PERIOD = 180;

    /**
     * Interval to check the connection certificate for rotation, in seconds.
     */
    private int sslCertificateKeyCheckInterval = DEFAULT_SSL_CERTIFICATE_KEY_CHECK_INTERVAL;

    /**
     * Validity period for certificates.
     */
    private int sslCertificateValidityPeriod = DEFAULT_SSL_CERTIFICATE_VALIDITY_PERIOD;

    /**
     * Units for use in conjunction with
     * {@link #getSSLCertificateValidityPeriod()}.
     */
    private TimeUnit sslCertificateValidityPeriodUnits = TimeUnit.DAYS;

    /**
     * Initialise the connection configuration.
     */
    public abstract void init();

    /**
     * Reinitialize the existing configuration from its configuration source. The default implementation does nothing.
     */
    public void reinit() {

    }

    /**
     * Configure the supplied message security handler with the current mode,
     * identity and keys.
     *
     * @param handler Handler to configure.
     * @throws MessageSecurityException If the handler cannot be configured.
     */
    public void configureMessageSecurity(AgentMessageSecurityHandler handler) throws MessageSecurityException {
        // getPrivateKey may return null, and the handler is configured with whatever it returns.
        PrivateKey privateKey = getPrivateKey();
        handler.configure(getMsMode(), getIdentity(), privateKey, getBrokerPublicKey(), null, this);
    }

    /**
     * Method to get the session time.
     *
     * @return Old JMS connections are removed after this number of seconds.
     */
    public abstract int getAsyncSessionSeconds();

    /**
     * Method to get the broker public key.
     *
     * @return Public key of the connection brokers
     */
    public abstract PublicKey getBrokerPublicKey();

    /**
     * Method to get the broker sslcertificate thumbprint.
     *
     * @return Current broker thumbprint setting.
     */
    public abstract String getBrokerSSLCertificateThumbprint();

    /**
     * Method that gets the list of available brokers.
     *
     * @return List of broker connections.
     */
    public abstract Collection getBrokers();

    /**
     * Method that sets the list of available brokers.
     *
     * @param brokers String of brokers
     */
    public abstract void setBrokers(String brokers);

    /**
     * Generate a new PKI KeyPair for a signature and verification service.
     *
     * @return New KeyPair.
     */
    protected KeyPair getGeneratedKeyPair() {
        KeyPair keyPair = null;
        try {
            // A failure is logged as fatal and rethrown unchecked, so a failed generation never
            // comes back as null.
            keyPair = JMSMessageSecurity.makeKeyPair();
        } catch (final MessageSecurityException error) {
            LOG.fatal("Unable to generate required keypair: {}", new Object[]{error.getMessage()});
            throw new RuntimeException(error);
        }
        return keyPair;
    }

    /**
     * Generate a new PKI KeyPair for message encryption.
     *
     * @return New KeyPair.
     */
    protected static KeyPair generateEncryptionKeyPair() {

        KeyPair keyPair = null;
        try {
            // As with the signing key pair, a failure is fatal and rethrown unchecked.
            keyPair = JMSMessageSecurity.makeEncryptionKeyPair();
        } catch (final MessageSecurityException error) {
            LOG.fatal("Unable to generate required encryption keypair: {}", new Object[]{error.getMessage()});
            throw new RuntimeException(error);
        }
        return keyPair;
    }

    /**
     * Method to get the JMS message security identity.
     *
     * @return Current JMS message security identity
     */
    public abstract Identity getIdentity();

    /**
     * Get the infrastructure zone name to use to build JMS topic subscriptions.
     *
     * @return Current infrastructure zone.
     */
    public abstract String getInfrastructureZone();

    /**
     * Get the legacy private key, that is the private key that can be used for
     * signing before the agent has been paired.
     *
     * @return Legacy private key or null.
     */
    protected abstract PrivateKey getLegacyPrivateKey();

    /**
     * Get the Message security mode.
     *
     * @return Message Security mode
     * @see MessageSecurityHandler.MSSecMode
     */
    public abstract MessageSecurityHandler.MSSecMode getMsMode();

    /**
     * Method to set the current JMS message security mode.
     *
     * @param msMode mode to set
     * @see MessageSecurityHandler.MSSecMode
     */
    public abstract void setMsMode(MessageSecurityHandler.MSSecMode msMode);

    /**
     * Get advance roll over time for Managed JMS Agent Certificates.
     *
     * @return Amount of time in advance to roll over.
     */
    public abstract int getManagedCertificateAdvanceRollOver();

    /**
     * Method to get the message signing private key.
     *
     * @return Current private key used to sign JMS messages, may return null.
     * @see AgentMessageSecurityHandler
     */
    public abstract PrivateKey getPrivateKey();

    /**
     * Method to get the message signing public key.
     *
     * @return Current public key used to verify JMS messages, may return null.
     * @see AgentMessageSecurityHandler
     */
    public abstract PublicKey getPublicKey();

    /**
     * Method to get the agent SSL certificate thumbprint.
     *
     * @return Current agent thumbprint setting.
     */
    public abstract String getAgentSSLCertificateThumbprint();

    /**
     * Method to set the agent sslcertificate thumbprint.
     *
     * @param thumbprint Current agent thumbprint setting.
     */
    public abstract void setAgentSSLCertificateThumbprint(String thumbprint);

    /**
     * Method to get the EAC server dn.
     *
     * @return Current enterprise server dn for the certificate server
     */
    public abstract String getServerDn();

    /**
     * Method to get the EAC dns name value.
     *
     * @return Current server dns name
     */
    public abstract String getServerDnsName();

    /**
     * Method to get the EAC pool dns name.
     *
     * @return Current enterprise pool name that the DC is part of.
     */
    public abstract String getServerPoolDn();

    /**
     * Get interval to check for certificate rotation, in seconds.
     *
     * @return Interval to check for certificate rotation, in seconds.
     */
    public int getSSLCertificateKeyCheckInterval() {
        // Value is in seconds. AgentCertificateGeneration rejects values under 60.
        return sslCertificateKeyCheckInterval;
    }

    /**
     * Get the key size for MQ SSL certificates.
     *
     * @return Key size for MQ SSL certificates.
     */
    public int getSSLCertificateKeysize() {
        // The base class always returns the 2048 default, whatever is configured.
        // AgentCertificateGeneration rejects anything below 1024.
        return DEFAULT_SSL_CERTIFICATE_KEY_SIZE;
    }

    /**
     * Get the identity without using a cached value. The default
     * implementation returns null.
     *
     * @return Non-cached identity, or null.
     */
    public Identity getNonCachedIdentity() {
        return null;
    }

    /**
     * Get the validity period for MQ SSL certificates.
     *
     * @return Validity period for MQ SSL certificate.
     */
    public int getSSLCertificateValidityPeriod() {
        // This value is read together with getSSLCertificateValidityPeriodUnits. The default is
        // 180 DAYS.
        return sslCertificateValidityPeriod;
    }

    /**
     * Get units for use with the period set by
     * {@link #getSSLCertificateValidityPeriod()}.
     *
     * @return Units for the validity period remaining.
     */
    public TimeUnit getSSLCertificateValidityPeriodUnits() {
        return sslCertificateValidityPeriodUnits;
    }

    /**
     * Method to check if agent is managed.
     *
     * @return True if agent is managed, false otherwise.
     */
    public abstract boolean isManaged();

    /**
     * Method to check if agent is paired with one or more connection servers.
     *
     * @return True if the agent is paired with one or more connection servers.
     */
    public abstract boolean isPaired();

    /**
     * Attempt JMS based pairing of the agent. If the agent is already paired
     * this will do nothing unless forced is set to true.
     *
     * @param main Agent main instance, used to check for shutdown.
     * @param connectionFactory Topic connection to create the session from.
     * @param thumbprints Agent certificate thumbprints to send.
     * @param forced If set to true will force repairing.
     * @param activeBroker Currently active broker.
     * @throws com.solbevo.vdi.messagesecurity.MessageSecurityException
     * @throws JMSException Issues connecting to the JMS broker.
     * @throws InterruptedException
     */
    public void pairOverJms(final Main main, final TopicConnection connectionFactory, final List thumbprints, final boolean forced, final String activeBroker) throws MessageSecurityException, JMSException, InterruptedException {

        // Setting forced skips only this check. The DaaS legacy check below still applies.
        if (isPaired() && !forced) {
            LOG.debug("Skipping pair operation: already paired");
            return;
        }

        // DaaS agents in legacy pairing mode never pair over JMS, even when forced.
        if (isDaaSAgent()) {
            if (isDaaSLegacyPairingMode()) {
                LOG.debug("Skipping pair operation: DaaS agent is using legacy pairing mechanism.");
                return;
            }
            LOG.debug("Daas mode detected, proceeding with pairing");
        }

        LOG.info("Attempting to securely pair agent for JMS communication");

        //retrieve the private-key for signature to add to agent message-security handler, if it is available.
        PrivateKey privateKey;
        // A paired agent must have its signing key. Without it, the config is marked invalid (when
        // main is given) and pairing fails. An unpaired agent prefers the legacy key and falls
        // back to getPrivateKey, which may also be null.
        if (isPaired()) {
            LOG.debug("Using paired signing key");
            privateKey = getPrivateKey();
            if (privateKey == null) {
                if (main != null) {
                    main.setInvalidConfig(true);
                }
                throw new MessageSecurityException("Paired key does not exist");
            }
        } else {
            //add the private-key so that session created later is able to sign the message being sent out.
            LOG.trace("Configuring temporary message security key store");
            privateKey = getLegacyPrivateKey();
            if (privateKey == null) {
                LOG.debug("No legacy key exists for signing, use new one");
                privateKey = getPrivateKey();
            }
        }

        // This handler is built only for the pairing exchange, using the key chosen above.
        AgentMessageSecurityHandler msHandler = new AgentMessageSecurityHandler(false);
        msHandler.configure(getMsMode(), getIdentity(), privateKey, getBrokerPublicKey(), null, this);

        TopicSession topicSession = connectionFactory.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        try {

        WrappedMessageSecurityHandler wrappedMsHandler = new WrappedMessageSecurityHandler(msHandler);

        // A DaaS agent waits for a single reply. Otherwise the agent waits for one reply per
        // configured broker.
        final BrokerUpdateUtility changeKeyUtility = new BrokerUpdateUtility(topicSession, "desktopcontrol", "CHANGEKEY", "CHANGEKEYREPLY", wrappedMsHandler, (isDaaSAgent() ? 1 : getBrokers().size()), getChangeKeyResponseTimeout(), getChangeKeyMessageTtl());

        changeKeyUtility.addParameterToSend("SERVERDN", getServerDn());

        // PUBLICKEY is sent only when a public key exists.
        PublicKey key = getPublicKey();
        if (key != null) {
            changeKeyUtility.addParameterToSend("PUBLICKEY", JMSMessageSecurity.keyToString(key));
        }

        final KeyPair encKey = getEncryptionKey();
        if (encKey != null) {
            // If the key cannot be converted, ENCPUBLICKEY is left out and pairing continues
            // without it.
            try {
                changeKeyUtility.addParameterToSend("ENCPUBLICKEY", JMSMessageSecurity.keyToString(encKey.getPublic()));
            } catch (Exception e) {
                //encryption is off, ignore
                LOG.debug("Unable to convert encryption key to string");
            }
        }

        final StringBuilder thumbPrintText = new StringBuilder();
        // Thumbprints are joined with ';' as in AgentCertificateGeneration. For example, entries
        // AB and CD give AB;CD.
        for (final Thumbprint thumbprint : (List<Thumbprint>) thumbprints) {
            if (thumbPrintText.length() > 1) {
                thumbPrintText.append(';');
            }
            thumbPrintText.append(thumbprint);
        }
        changeKeyUtility.addParameterToSend("SSLTHUMBPRINTS", thumbPrintText.toString());
        changeKeyUtility.addParameterToSend("ACTIVEBROKER", activeBroker);

        // add parameter for RePairing agent: add keypair for rps
        final KeyPair rpsKeyPair = getRePairingKey();
        // RPSPUBLICKEY is sent only when a re-pairing key pair exists.
        if (rpsKeyPair != null) {
            LOG.debug("Found RPs key pair, will send it with CHANGEKEY");
            changeKeyUtility.addParameterToSend("RPSPUBLICKEY", JMSMessageSecurity.keyToString(rpsKeyPair.getPublic()));
        }

        // These are the reply parameters to collect. Each one is read back only after an OK
        // response.
        changeKeyUtility.addParameterToReceive("BROKERTHUMBPRINTS");

        changeKeyUtility.addParameterToReceive("USESSOENCRYPT");

        changeKeyUtility.addParameterToReceive("OPERATION_TYPE");
        changeKeyUtility.addParameterToReceive("MACHINE_PASSWORD");
        changeKeyUtility.addParameterToReceive("WRAPPED_KEY");
        changeKeyUtility.addParameterToReceive("POOLID");
        changeKeyUtility.addParameterToReceive("DCNAME");
        changeKeyUtility.addParameterToReceive("DOMAINNAME");

        changeKeyUtility.updateOverJms(new BrokerUpdateUtility.LoopChecker() {
            @Override
            public final boolean isRunning() {
                // Replies are awaited until the agent starts stopping.
                if (!main.areWeStopping()) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Without an OK response, nothing below is applied and the method returns without an
        // error.
        if (changeKeyUtility.okResponseReceived()) {
            final String certificateIds = changeKeyUtility.getReceivedParameter("BROKERTHUMBPRINTS");
            final String useSSOEncryptKey = changeKeyUtility.getReceivedParameter("USESSOENCRYPT");
            // Broker thumbprints are applied first, which may switch the security mode.
            applyBrokerThumbprints(certificateIds);

            // A missing or empty USESSOENCRYPT reply counts as "true".
            setUseSSOKeyForEncryption(StringUtils.isNoneEmpty(useSSOEncryptKey) ? useSSOEncryptKey : "true");

            final String operationType = changeKeyUtility.getReceivedParameter("OPERATION_TYPE");
            final String windowsPassword = changeKeyUtility.getReceivedParameter("MACHINE_PASSWORD");
            final String wrappedKey = changeKeyUtility.getReceivedParameter("WRAPPED_KEY");
            final String poolID = changeKeyUtility.getReceivedParameter("POOLID");
            final String dcName = changeKeyUtility.getReceivedParameter("DCNAME");
            final String domainName = changeKeyUtility.getReceivedParameter("DOMAINNAME");

            // Each ICA parameter is set only when the reply carries a non-blank value. A missing
            // value leaves that parameter untouched by this call.
            if (!StringUtils.isBlank(windowsPassword)) {
                LOG.debug("Setting ICA parameter MACHINE_PASSWORD");
                setIcaParameter("machine-password", windowsPassword);
            }

            if (!StringUtils.isBlank(wrappedKey)) {
                LOG.debug("Setting ICA parameter WRAPPED_KEY");
                setIcaParameter("wrapped-key", wrappedKey);
            }

            if (!StringUtils.isBlank(poolID)) {
                LOG.debug("Setting ICA parameter POOL_ID");
                setIcaParameter("poolID", poolID);
            }
            if (!StringUtils.isBlank(dcName)) {
                LOG.debug("Setting ICA parameter DC_NAME");
                setIcaParameter("dc-name", dcName);
            }
            if (!StringUtils.isBlank(domainName)) {
                LOG.debug("Setting ICA parameter DOMAINNAME");
                setIcaParameter("domain-name", domainName);
            }

            if (!StringUtils.isBlank(operationType)) {
                LOG.debug("Setting ICA parameter OPERATION_TYPE {}", new Object[]{operationType});
                setIcaParameter("OPERATION_TYPE", operationType);
            }

            LOG.info("Securely paired agent for JMS communication, mode: {}", new Object[]{getMsMode()});
            // This runs last, and only after an OK response, once every received value has been
            // stored.
            pairOverJmsComplete();
        }
        } finally {
            try {
                topicSession.close();
            } catch (JMSException e) {
                LOG.debug("Unable to close pairing session: {}", e.getMessage());
            }
        }
    }

    /**
     * Apply the supplied broker thumbprints string.
     *
     * @param brokerThumbprintsList List of broker thumbprints as reported by the
     * {@link #getBrokerSSLCertificateThumbprint()}.
     * @return True if the mode was changed.
     */
    final boolean applyBrokerThumbprints(final String brokerThumbprintsList) {

        LOG.trace("Agent current mode: {} thumbprints: {}", new Object[]{getMsMode(), brokerThumbprintsList});

        // Save SSL certificate thumb print
        setBrokerSSLCertificateThumbprint(brokerThumbprintsList);

        // Non-blank thumbprints switch any other mode to ENHANCED. Blank thumbprints only move
        // ENHANCED down to ON, and only under FIPS; any other mode is kept.
        if (!StringUtils.isBlank(brokerThumbprintsList)) {
            if (!MessageSecurityHandler.MSSecMode.ENHANCED.equals(getMsMode())) {
                LOG.debug("Setting agent mode to ENHANCED");
                setMsMode(MessageSecurityHandler.MSSecMode.ENHANCED);
                return true;
            }
        } else {
            if (JCA.isFips() && MessageSecurityHandler.MSSecMode.ENHANCED.equals(getMsMode())) {
                LOG.debug("Setting agent mode to ON");
                setMsMode(MessageSecurityHandler.MSSecMode.ON);
                return true;
            }
        }

        // Returns false when the mode already matched.
        return false;
    }

    /**
     * Applies broker thumbprints pushed by the brokers in a ReconfigureThumbprints message.
     *
     * @param thumbprints the broker thumbprints, separated by ';'
     * @return true if the message security mode changed, so the connection must be re-established
     */
    public boolean updateThumbprints(final String thumbprints) {
        return applyBrokerThumbprints(thumbprints);
    }

    /**
     * After successfully pairing the agent over JMS, this is invoked to apply some extra logic as required.
     */
    protected abstract void pairOverJmsComplete();

    /**
     * Method to set the broker sslcertificate thumbprint.
     *
     * @param thumbprint New broker thumbprint setting.
     */
    public abstract void setBrokerSSLCertificateThumbprint(String thumbprint);

    public void setUseSSOKeyForEncryption(String useSSOEncryptKey) {
        // The default implementation does nothing.
    }

    public boolean getUseSSOKeyForEncryption() {
        // The default always answers true, which matches the "true" fallback used in pairOverJms.
        return true;
    }

    /**
     * Invoked to update interval at which the use of certificates is checked,
     * in seconds.
     *
     * @param interval Interval to check for rotation, in seconds. No
     * validation is done on this.
     */
    public void setSSLCertificateKeyCheckInterval(final int interval) {
        // No validation is done here. Values under 60 are rejected when AgentCertificateGeneration
        // reads them.
        sslCertificateKeyCheckInterval = interval;
    }

    /**
     * Invoked to update the validity period for MQ SSL certificates.
     *
     * @param newSSLCertificateValidityPeriod New validity period for MQ SSL
     * certificate.
     */
    public void setSSLCertificateValidityPeriod(final int newSSLCertificateValidityPeriod) {
        // No validation is done here. AgentCertificateGeneration rejects zero or below and keeps
        // its current period.
        sslCertificateValidityPeriod = newSSLCertificateValidityPeriod;
    }

    /**
     * Set units for use with the period set by
     * {@link #getSSLCertificateValidityPeriod()}.
     *
     * @param units New units for the validity period remaining.
     */
    public void setSSLCertificateValidityPeriodUnits(final TimeUnit units) {
        sslCertificateValidityPeriodUnits = units;
    }

    public boolean isDaaSAgent() {
        return false;
    }

    public boolean isDaaSLegacyPairingMode() {
        return false;
    }

    /**
     * Return true if desktop is being managed by a detached DaaS agent.
     *
     * @return True if agent is managed for Daas
     */
    public boolean isManagedByDaasAgent() {
        return false;
    }

    /**
     * set the value of "ManagedByDaaSAgent" to true or false based on managed state
     *
     * @param daasmanaged True if agent is managed for Daas
     */
    public void setManagedByDaasAgent(boolean daasmanaged) {
    }

    /**
     * Verifies and converts a string containing a private key to a PrivateKey.
     *
     * @param signingKeyStr A string containing private key
     * @return the private key, or null if missing or invalid
     */
    protected PrivateKey stringToPrivateKey(final String signingKeyStr) {

        PrivateKey signingKey = null;
        // Null, empty or whitespace-only text gives null without calling the parser. A parse
        // failure is logged and also gives null.
        if (signingKeyStr != null && signingKeyStr.trim().length() > 0) {
            try {
                signingKey = JMSMessageSecurity.stringToPrivateKey(signingKeyStr);
            } catch (final MessageSecurityException e) {
                LOG.warn("Invalid private key - " + e.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Invalid private key - " + e.getMessage(), e);
                }
            }
        }
        return signingKey;
    }

    /**
     * Verifies and converts a raw string representation of a public key to a PublicKey.
     *
     * @param publicKeyStr the string representation of a public key
     * @return the public key object
     */
    protected PublicKey stringToPublicKey(final String publicKeyStr) {
        PublicKey publicKey = null;
        // Blank text and parse failures both give null. Failures are logged as warnings without a
        // stack trace.
        if (!StringUtils.isBlank(publicKeyStr)) {
            try {
                publicKey = JMSMessageSecurity.stringToPublicKey(publicKeyStr);
            } catch (final MessageSecurityException e) {
                LOG.warn("Invalid public key - {}", new Object[]{e.getMessage()});
            }
        }
        return publicKey;
    }

    /**
     * Verifies and converts a raw string representation of a public key to a PublicKey.
     *
     * @param publicKeyStr the string representation of a public encryption key
     * @return the public key object
     */
    protected static PublicKey stringToEncryptionPublicKey(final String publicKeyStr) {
        PublicKey publicKey = null;
        // The rules are the same as in stringToPublicKey, but the encryption key parser is used.
        if (!StringUtils.isBlank(publicKeyStr)) {
            try {
                publicKey = JMSMessageSecurity.stringToEncryptionPublicKey(publicKeyStr);
            } catch (MessageSecurityException e) {
                LOG.warn("Invalid encryption public key - {}", new Object[]{e.getMessage()});
            }
        }
        return publicKey;
    }

    public CertificateManager getCertificateManager() {
        // Simulation uses the file-based manager from getInstance. Otherwise each call builds a
        // new DaaS or SwiftMQ manager, so two calls never return the same object.
        if (Main.isSimulated()) {
            return FileBasedCertificateManager.getInstance();
        } else {
            return this.isDaaSAgent() ? new DaasSwiftMQCertificateManager()
                    : new SwiftMQCertificateManager(SslUtils.getPreferredThumbprintAlgorithm(), "Agent",
                            "PendingAgent",SslUtils.getCertificateSignatureAlgorithm());
        }
    }

    /**
     * Get the TTL for CMS messages.
     *
     * @return EAC TTL
     */
    public abstract long getCmsMessageTtl();

    /**
     * get the message TTL.
     *
     * @return Message TTL for CHANGEKEY message.
     */
    public abstract long getChangeKeyMessageTtl();

    /**
     * get the response timeout.
     *
     * @return Response timeout for CHANGEKEY message.
     */
    public abstract long getChangeKeyResponseTimeout();

    /**
     * If a message encryption key exists return it.
     *
     * @return KeyPair containing a message encryption key.
     */
    public abstract KeyPair getEncryptionKey();

    /**
     * Check if pairing should invalidate the identity.
     *
     * @return True if pairing should updated the message security identity.
     */
    public boolean invalidateIdentity() {
        // By default, pairing updates the message security identity.
        return true;
    }

    /**
     * Returns whether a new identity is required.
     *
     * @return Returns whether a new identity is required.
     */
    public boolean requireNewIdentity() {
        return false;
    }

    public void setRequireNewIdentity(boolean requireNewIdentity) {
    }

    public void setNewIdentity(String originalIdentity, String module, String description, String version, String deploy) {
    }

    /**
     * register golden image key pair into config.
     *
     * @param goldenImageKey
     */
    public void setGoldenImageKey(KeyPair goldenImageKey) {
    }

    /**
     * return the key pair created for golden image
     *
     * @return
     */
    public KeyPair getGoldenImageKey() {
        return null;
    }

    public boolean triggerGoldenImage() {
        return false;
    }

    public void setTriggerGoldenImage(boolean b) {
    }

    /**
     * This indicates whether it's the virtual agent and can create new keypair to replace the paired RPS key
     *
     * @return
     */
    public abstract boolean shouldCreateRePairingKeyPair();

    /**
     * This creates the keypair used for re-pairing job: for golden image, fabricated image, clone PC
     *
     * @return
     */
    public abstract KeyPair createRePairingKeyPair();

    /**
     * get the keypair to be used for re-pairing golden image, fabricated image, clone PC, note: this method should get the value from in-memory cached value first.
     *
     * @return the RPS key pair used for re-pairing
     */
    public abstract KeyPair getRePairingKey();

    /**
     * cache this RPS key-pair, and should also update to persistent storage as well.
     *
     * @param keyPair the key-pair to be cached
     */
    public abstract void setRePairingKey(KeyPair keyPair);

    /**
     * get the generated golden image keypair.
     *
     * @return
     */
    public abstract KeyPair getGoldenImageKeypair();

    public abstract void setIcaParameter(String key, String value);

    /**
     * Get the golden image snapshot status.
     *
     * @return
     */
    public String getSnapshotStatus() {
        return null;
    }

    /**
     * Set the golden image snapshot status.
     *
     * @param configValue
     * @return
     */
    public boolean setSnapshotStatus(String configValue) {
        return false;
    }

    public String getMacAddr() {
        return null;
    }

}
