package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecMode;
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
 * Encapsulates configuration necessary for the agent to communicate over Message server.
 *
 */
public abstract class AgentJmsConfig {
	private static final Logger log = Logger.getLogger(AgentJmsConfig.class);

	public static final int DEFAULT_SSL_CERTIFICATE_KEY_CHECK_INTERVAL = 300;
	public static final int DEFAULT_SSL_CERTIFICATE_KEY_SIZE = 2048;
	public static final int DEFAULT_SSL_CERTIFICATE_VALIDITY_PERIOD = 180;
	private int sslCertificateKeyCheckInterval = DEFAULT_SSL_CERTIFICATE_KEY_CHECK_INTERVAL;
	private int sslCertificateValidityPeriod = DEFAULT_SSL_CERTIFICATE_VALIDITY_PERIOD;
	private TimeUnit sslCertificateValidityPeriodUnits = TimeUnit.DAYS;

	/**
	 * Logs at fatal level and rethrows as unchecked, so callers either get a key pair or an
	 * exception, never null.
	 */
	protected static KeyPair generateEncryptionKeyPair() {
		try {
			return JMSMessageSecurity.makeEncryptionKeyPair();
		} catch (MessageSecurityException me) {
			log.fatal("Unable to generate required encryption keypair: {}", me.getMessage());
			throw new RuntimeException(me);
		}
	}

	/**
	 * Called to initialize this config.
	 */
	public abstract void init();

	/**
	 * Reinitialize this object, typically invoked during a soft reset.
	 */
	public void reinit() {
	}

	/**
	 * Configure the given message security handler using config.
	 *
	 * @param handler the handler to configure. The handler must be initialized before configuration.
	 * @throws MessageSecurityException if any error occurs, e.g.
	 * the handler is configured to use ENHANCED mode and the agent private key is not available.
	 */
	public void configureMessageSecurity(AgentMessageSecurityHandler handler) throws MessageSecurityException {
		// The key may be null; the handler decides whether that is fatal, which per the contract
		// above is the case in ENHANCED mode.
		PrivateKey key = getPrivateKey();
		handler.configure(getMsMode(), getIdentity(), key, getBrokerPublicKey(), null, this);
	}

	/**
	 * Get the max number of seconds to use as the timeout
	 * when sending asynchronous messages over JMS.
	 */
	public abstract int getAsyncSessionSeconds();

	/**
	 * The public key of the message broker.
	 **/
	public abstract PublicKey getBrokerPublicKey();

	/**
	 * The SSL certificate thumbprints of the message broker.
	 **/
	public abstract String getBrokerSSLCertificateThumbprint();

	/**
	 * Get the agent TTL.
	 *
	 * @return CMS agent TTL, in milliseconds
	 */
	public abstract long getCmsMessageTtl();

	/**
	 * Get the change key TTL.
	 *
	 * @return change key TTL, in milliseconds
	 */
	public abstract long getChangeKeyMessageTtl();

	public abstract long getChangeKeyResponseTimeout();

	/**
	 * Get the encryption key pair for broker request secrets, etc.
	 *
	 * @return encryption key pair for broker request secrets, etc.
	 */
	public abstract KeyPair getEncryptionKey();

	/**
	 * Get the current brokers as a collection of ip address or dns names.
	 *
	 * @return a non-null collection which may be empty.
	 */
	public abstract Collection getBrokers();

	public abstract void setBrokers(String brokers);

	protected KeyPair getGeneratedKeyPair() {
		try {
			return JMSMessageSecurity.makeKeyPair();
		} catch (MessageSecurityException me) {
			log.fatal("Unable to generate required keypair: {}", me.getMessage());
			throw new RuntimeException(me);
		}
	}

	/**
	 * Get the identity if this agent.
	 *
	 * @return the identity of this agent, or null if not yet assigned.
	 */
	public abstract Identity getIdentity();

	/**
	 * Get the identifier for the zone (datacenter) that this agent belongs to.
	 *
	 * @return the zone this agent belongs to, or null if not applicable.
	 */
	public abstract String getInfrastructureZone();

	/**
	 * The key used for software signing in the old message security scheme.
	 */
	protected abstract PrivateKey getLegacyPrivateKey();

	/**
	 * Gets the message security mode for this agent to use - On, Enhanced or Off.
	 *
	 * @return intended message security mode.
	 */
	public abstract MessageSecurityHandler.MSSecMode getMsMode();

	/**
	 * Sets the message security mode for this agent to use - On, Enhanced or Off.
	 *
	 * @param mode the new mode.
	 */
	public abstract void setMsMode(MessageSecurityHandler.MSSecMode mode);

	/**
	 * Gets the validity for managed certificate rollover for this agent to use.
	 *
	 * @return the managed certificate advance rollover.
	 */
	public abstract int getManagedCertificateAdvanceRollOver();

	public abstract PrivateKey getPrivateKey();

	public abstract PublicKey getPublicKey();

	/**
	 * The SSL certificate thumbprint of the agent itself.
	 **/
	public abstract String getAgentSSLCertificateThumbprint();

	/**
	 * Sets the SSL certificate thumbprint of the agent itself.
	 **/
	public abstract void setAgentSSLCertificateThumbprint(String thumbprint);

	/**
	 * Get the DN of the message broker server to contact.
	 */
	public abstract String getServerDn();

	/**
	 * Get the SAN of the agent to define in the SSL client certificate.
	 */
	public abstract String getServerDnsName();

	/**
	 * Optional pool of server-side certificates valid for TLS/SSL connections.
	 */
	public abstract String getServerPoolDn();

	/**
	 * Get the key check interval for the managed certificate.
	 *
	 * @return the key check interval in seconds. Defaults to 300.
	 */
	public int getSSLCertificateKeyCheckInterval() {
		// In seconds; the default of 300 is five minutes.
		return sslCertificateKeyCheckInterval;
	}

	public int getSSLCertificateKeysize() {
		// Always returns the constant 2048; there is no field or setter behind it.
		return DEFAULT_SSL_CERTIFICATE_KEY_SIZE;
	}

	/**
	 * Get the non-cached agent identity.
	 *
	 * @return null by default; implementations may override.
	 */
	public Identity getNonCachedIdentity() {
		return null;
	}

	/**
	 * Get the certificate validity period for the managed certificate.
	 *
	 * @return the cert validity period.
	 */
	public int getSSLCertificateValidityPeriod() {
		return sslCertificateValidityPeriod;
	}

	/**
	 * Get the certificate validity period units.
	 *
	 * @return the cert validity period units.
	 */
	public TimeUnit getSSLCertificateValidityPeriodUnits() {
		return sslCertificateValidityPeriodUnits;
	}

	/**
	 * Determine whether this agent is managed.
	 *
	 * @return true if the agent is managed, false if not.
	 */
	public abstract boolean isManaged();

	/**
	 * Determine whether this agent is paired.
	 *
	 * @return true if the agent is paired. False if not.
	 */
	public abstract boolean isPaired();

	/**
	 * Pairs this agent over JMS using a CHANGEKEY message, so that it can securely communicate
	 * over JMS.
	 *
	 * @param main        The agent mediator.
	 * @param connection  A JMS connection to use. Not closed after operation is complete. This method
	 *                    will create a session.
	 * @param thumbprints list of thumbprints to allow
	 * @param forceRepair flag to determine whether an agent that is already paired should be
	 *                    repaired.
	 * @param activeBroker string to store what the current broker this agent is connected to.
	 *@throws MessageSecurityException if a security error occurs.
	 * @throws javax.jms.JMSException    if a message error occurs.
	 * @throws InterruptedException if agent is stopping...
	 */
	public void pairOverJms(final Main main, final TopicConnection connection, final List thumbprints,
			final boolean forceRepair, String activeBroker) throws MessageSecurityException,
			javax.jms.JMSException, InterruptedException {
		// Order matters: an already-paired agent without forceRepair is skipped before the DaaS
		// legacy check is reached.
		if ((isPaired()) && (!forceRepair)) {
			log.debug("Skipping pair operation: already paired");
		} else if ((isDaaSAgent()) && (isDaaSLegacyPairingMode())) {
			log.debug("Skipping pair operation: DaaS agent is using legacy pairing mechanism.");
		} else {
			if (isDaaSAgent()) {
				log.debug("Daas mode detected, proceeding with pairing");
			}
			log.info("Attempting to securely pair agent for JMS communication");
			PrivateKey signKey;
			// A re-pair must sign with the current paired key; if it is missing, the config is
			// flagged invalid when main is non-null, and pairing aborts.
			if (isPaired()) {
				// Already paired; this is a RE-pair.
				log.debug("Using paired signing key");
				signKey = getPrivateKey();
				if (signKey == null) {
					if(main != null)
						main.setInvalidConfig(true);
					throw new MessageSecurityException("Paired key does not exist");
				}
			} else {
				// this is *NOT* a repair; a temporary key store is used.
				log.trace("Configuring temporary message security key store");
				
				// Try a legacy key first; if there is none, fall back to the regular private key.
				signKey = getLegacyPrivateKey();
				// The fallback key can also be null; it is still passed to the pairing handler
				// below.
				if (signKey == null) {
					log.debug("No legacy key exists for signing, use new one");
					signKey = getPrivateKey();	
				}
			}
			// A separate handler is used so pairing can sign with the key chosen above, whereas
			// configureMessageSecurity always uses getPrivateKey().
			AgentMessageSecurityHandler pairingSecurityHandler = new AgentMessageSecurityHandler(false);
			pairingSecurityHandler.configure(getMsMode(),
					getIdentity(),
					signKey,
					getBrokerPublicKey(),
					null,
					this);
			// The connection belongs to the caller; this method creates the session and closes it
			// when done.
			TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			try {

			WrappedMessageSecurityHandler wrappedMessageSecurityHandler = new WrappedMessageSecurityHandler(pairingSecurityHandler);
			// The count is 1 for DaaS and otherwise the number of configured brokers, e.g. three
			// brokers give 3.
			BrokerUpdateUtility util = new BrokerUpdateUtility(session,
					"desktopcontrol", "CHANGEKEY", "CHANGEKEYREPLY", wrappedMessageSecurityHandler,
					isDaaSAgent() ? 1 : (getBrokers().size()), getChangeKeyResponseTimeout(), getChangeKeyMessageTtl());
			util.addParameterToSend("SERVERDN", getServerDn());
			PublicKey key = getPublicKey();
			// PUBLICKEY is only sent when a public key exists.
			if (null != key) {
				String keyStr = JMSMessageSecurity.keyToString(key);
				util.addParameterToSend("PUBLICKEY", keyStr);
			}
			KeyPair encryptionKeyPair = getEncryptionKey();
			if (null != encryptionKeyPair) {
				// If the encryption key cannot be converted, the error is logged at debug and
				// CHANGEKEY goes out without ENCPUBLICKEY.
				try {
					util.addParameterToSend("ENCPUBLICKEY",
							JMSMessageSecurity.keyToString(encryptionKeyPair.getPublic()));
				} catch (Exception e) {
					log.debug("Unable to convert encryption key to string");
				}
			}

			StringBuilder builder = new StringBuilder();
			// Unchecked view of the raw list; every element must be a Thumbprint, or the loop
			// throws ClassCastException. An empty list sends an empty SSLTHUMBPRINTS value.
			Collection<Thumbprint> validThumbprints = thumbprints;
			for (Thumbprint t : validThumbprints) {
				// Entries are joined with ';' to match the broker thumbprint format, e.g. "ab" and
				// "cd" give "ab;cd".
				if (builder.length() > 1) builder.append(';');
				builder.append(t);
			}
			util.addParameterToSend("SSLTHUMBPRINTS", builder.toString());
			util.addParameterToSend("ACTIVEBROKER", activeBroker);

			// RPSPUBLICKEY is only sent when a re-pairing key pair already exists; none is created
			// here.
			final KeyPair rePairingKeyPair = getRePairingKey();
			if (null != rePairingKeyPair) {
				log.debug("Found RPs key pair, will send it with CHANGEKEY");
				util.addParameterToSend("RPSPUBLICKEY",
						JMSMessageSecurity.keyToString(rePairingKeyPair.getPublic()));
			}

			// Expected reply parameters must be registered before updateOverJms runs.
			util.addParameterToReceive("BROKERTHUMBPRINTS");
			util.addParameterToReceive("USESSOENCRYPT");
			// The exchange keeps going until main reports that the agent is stopping.
			util.updateOverJms(new BrokerUpdateUtility.LoopChecker() {
				public final boolean isRunning() {
					if (!main.areWeStopping()) {
						return true;
					} else {
						return false;
					}
				}
			});
			// Without an OK response nothing is applied, pairOverJmsComplete is not called, and
			// the method still returns normally.
			if (util.okResponseReceived()) {
				String brokerThumbprints = util.getReceivedParameter("BROKERTHUMBPRINTS");
				String useSssForEncrypt = util.getReceivedParameter("USESSOENCRYPT");
				// Applied before the mode is logged, because applying the thumbprints can change
				// the MS mode.
				applyBrokerThumbprints(brokerThumbprints);
				// A missing or empty USESSOENCRYPT reply is treated as "true".
				setUseSSOKeyForEncryption(StringUtils.isNoneEmpty(useSssForEncrypt)
						? useSssForEncrypt : "true");
				log.info("Securely paired agent for JMS communication, mode: {}", getMsMode());
				
				pairOverJmsComplete();
			}
			} finally {
				try {
					session.close();
				} catch (JMSException e) {
					log.debug("Unable to close pairing session: {}", e.getMessage());
				}
			}
		}
	}

	/**
	 * @param brokerThumbprints the broker SSL thumbprints received from the broker
	 * @return true if we updated the MS mode
	 */
	final boolean applyBrokerThumbprints(final String brokerThumbprints) {
		log.trace("Agent current mode: {} thumbprints: {}", getMsMode(), brokerThumbprints);
		// The thumbprints are stored even when blank, so a blank reply clears the previous value.
		setBrokerSSLCertificateThumbprint(brokerThumbprints);
		if (StringUtils.isBlank(brokerThumbprints)) {
			// A blank list only downgrades ENHANCED to ON under FIPS; outside FIPS, or in any
			// other mode, nothing changes.
			if (JCA.isFips() && (MSSecMode.ENHANCED.equals(getMsMode()))) {
				log.debug("Setting agent mode to ON");
				setMsMode(MSSecMode.ON);
				return true;
			}
		} else {
			// Any non-blank list moves the agent to ENHANCED. The method returns true only when
			// the mode actually changed.
			if (MSSecMode.ENHANCED.equals(getMsMode())) {
				return false; // already in enhanced mode
			} else { // Enhanced message security
				log.debug("Setting agent mode to ENHANCED");
				setMsMode(MSSecMode.ENHANCED);
				return true;
			}
		}
		return false;
	}
	
	protected abstract void pairOverJmsComplete();
	
	/**
	 * Sets the SSL certificate thumbprints of the message broker. The format is a delimited
	 * list of thumbprint strings. For example:
	 * "xxxxxxxxx;aaaaaaaa;zzzzzzzzz"
	 * with one or more entries separated by a ';'.
	 **/
	public abstract void setBrokerSSLCertificateThumbprint(String thumbprint);

	/**
	 * Sets obtained from the remote side system property for encryption by single sign on certificate.
	 */
	public void setUseSSOKeyForEncryption(String value) {}

	/**
	 * Get the system property for encryption by single sign on certificate.
	 */
	public boolean getUseSSOKeyForEncryption() {
		// The base class always answers true, since its setter stores nothing.
		return true;
	}

	/**
	 * @param sslCertificateKeyCheckInterval the key check interval in seconds
	 */
	public void setSSLCertificateKeyCheckInterval(final int sslCertificateKeyCheckInterval) {
		this.sslCertificateKeyCheckInterval = sslCertificateKeyCheckInterval;
	}

	/**
	 * @param sslCertificateValidityPeriod the cert validity period
	 */
	public void setSSLCertificateValidityPeriod(final int sslCertificateValidityPeriod) {
		this.sslCertificateValidityPeriod = sslCertificateValidityPeriod;
	}

	/**
	 * @param units the cert validity period units
	 */
	public void setSSLCertificateValidityPeriodUnits(final TimeUnit units) {
		this.sslCertificateValidityPeriodUnits = units;
	}

	/**
	 * Indicates whether this config is for a DaaS deployment.
	 */
	public boolean isDaaSAgent() {
		return false;
	}

	/**
	 * Indicates whether or not to use legacy pairing mode.
	 */
	public boolean isDaaSLegacyPairingMode() {
		return false;
	}

	/**
	 * Indicates whether this config is managed by a DaaS agent.
	 */
	public boolean isManagedByDaasAgent() {
		return false;
	}

	/**
	 * Set the managedByDaasAgent status.
	 */
	public void setManagedByDaasAgent(boolean status) {
	}

	protected PrivateKey stringToPrivateKey(String keyStr) {
		// A null, empty or whitespace-only string yields null. An unparsable key is logged and
		// also yields null, with the stack trace only at debug level.
		if (keyStr != null && keyStr.trim().length() > 0) {
			try {
				return JMSMessageSecurity.stringToPrivateKey(keyStr);
			} catch (MessageSecurityException me) {
				log.warn("Invalid private key - " + me.getMessage());
				if (log.isDebugEnabled()) {
					log.debug("Invalid private key - " + me.getMessage(), me);
				}
			}
		}
		return null;
	}

	protected PublicKey stringToPublicKey(final String keyStr) {
		// A blank or unparsable key yields null rather than throwing.
		if (!StringUtils.isBlank(keyStr)) {
			try {
				return JMSMessageSecurity.stringToPublicKey(keyStr);
			} catch (MessageSecurityException me) {
				log.warn("Invalid public key - {}", me.getMessage());
			}
		}
		return null;
	}

	protected static PublicKey stringToEncryptionPublicKey(final String keyStr) {
		if (!StringUtils.isBlank(keyStr)) {
			try {
				return JMSMessageSecurity.stringToEncryptionPublicKey(keyStr);
			} catch (MessageSecurityException me) {
				log.warn("Invalid encryption public key - {}", me.getMessage());
			}
		}
		return null;
	}

	public CertificateManager getCertificateManager() {
		// Simulated runs share one file-based instance; otherwise a new manager is built on every
		// call.
		if (Main.isSimulated()) {
			return FileBasedCertificateManager.getInstance();
		} else {
			return (isDaaSAgent() ?
					new DaasSwiftMQCertificateManager() :
					new SwiftMQCertificateManager(SslUtils.getPreferredThumbprintAlgorithm(), "Agent", "PendingAgent", SslUtils.getCertificateSignatureAlgorithm()));
		}
	}

	/**
	 * Determines whether or not the identity of the current agent should be
	 * invalidated.
	 */
	public boolean invalidateIdentity() {
		return true;
	}

	/**
	 * Set the requireNewIdentity flag.
	 *
	 * @param status
	 */
	public void setRequireNewIdentity(boolean status) {
	}

	/**
	 * Indicates whether this config requires new identity.
	 */
	public boolean requireNewIdentity() {
		return false;
	}

	/**
	 * Set agent identity info.
	 *
	 * @param identity
	 * @param instanceUuid
	 * @param instanceId
	 * @param clientId
	 */
	public void setNewIdentity(final String identity, final String instanceUuid, final String instanceId,
			final String clientId, final String fairshareValue) {
	}

	/**
	 * Set agent golden image key pair.
	 *
	 * @param keyPair
	 */
	public void setGoldenImageKey(final KeyPair keyPair) {
	}

	/**
	 * Get agent golden image key pair.
	 */
	public KeyPair getGoldenImageKey() {
		return null;
	}

	/**
	 * Indicates whether we also need to trigger golden image operations.
	 */
	public boolean triggerGoldenImage() {
		return false;
	}

	public void setTriggerGoldenImage(boolean triggerGoldenImage) {
	}

	/**
	 * Determine whether we need to generate a pairing key pair.
	 *
	 * @return true if a pairing key pair should be generated.
	 */
	public abstract boolean shouldCreateRePairingKeyPair();

	/**
	 * Create and return the new rePairing key pair.
	 *
	 * @return the new key pair
	 */
	public abstract KeyPair createRePairingKeyPair();

	/**
	 * Get the rePairing key pair for this agent.
	 *
	 * @return the key pair or null if we do not have one.
	 */
	public abstract KeyPair getRePairingKey();

	/**
	 * Set the rePairing key pair for the agent.
	 *
	 * @param rePairingKeyPair the key pair.
	 */
	public abstract void setRePairingKey(KeyPair rePairingKeyPair);

	/**
	 * Get the public and private keypair for agent golden image processing.
	 */
	public abstract KeyPair getGoldenImageKeypair();

	public abstract void setIcaParameter(String key, String value);
}
