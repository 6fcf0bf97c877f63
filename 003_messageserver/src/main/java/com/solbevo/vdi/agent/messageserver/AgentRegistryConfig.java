/*
 * Loads the agent's message-security settings, key pairs, broker list and TLS options from two
 * Windows registry property sets, and persists any changes back to them. The constructor reads the
 * values that stay fixed for the object's life. init() then checks the machine identity, loads the
 * mutable settings and adds a shutdown hook that flushes them, and reinit() repeats only the
 * loading step. Key material lives in the key vault reached through SecurityManager; the registry
 * holds only references to it and the encoded public keys. Pairing state is derived from which of
 * these references are present, and pairing and machine-identity checks rewrite them.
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
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecMode;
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
 * This class contains JMS configuration details currently stored in the registry along with
 * functionality to support registry-based key generation and storage.
 */
public class AgentRegistryConfig extends AgentJmsConfig {
	/**
	 * Shared by all instances; messages below log property values and key references but never key
	 * bytes.
	 */
	private static final Logger LOGGER = Logger.getLogger(AgentRegistryConfig.class);

	/**
	 * Properties under Agent\Configuration: broker list, TLS options, certificate roll-over and
	 * the identity-invalidation switch.
	 */
	private final WSProperties agentConfiguration =
		new WSProperties("Agent\\Configuration", true);
	/**
	 * Built from the Agent Identity property by createIdentity on each load; null when that value
	 * is missing or rejected.
	 */
	private Identity identity;
	/**
	 * Legacy private key decoded from the Agent Private Key property.
	 */
	private PrivateKey legacyPrivateKey;

	/**
	 * Null when no key could be fetched, generated or stored; getPrivateKey and getPublicKey then
	 * return null.
	 */
	private KeyPair agentKeyPair;
	/**
	 * Set by loadEncryptionKeyPair on each load and null only when a new key cannot be stored.
	 */
	private KeyPair encryptionKeyPair;
	/**
	 * Read once in the constructor, so reinit() does not pick up a changed AsyncSessionSeconds
	 * value.
	 */
	private final int asyncSessionSeconds;
	private PublicKey brokerPublicKey;
	/**
	 * Rebuilt from the registry on every getBrokers call, so its value is only the result of the
	 * latest call.
	 */
	private List brokers;
	private String infrastructureZone;
	private final boolean managed;
	/**
	 * Not final: loadSettings recomputes it and pairOverJmsComplete sets it to true.
	 */
	private boolean paired;
	private final SecurityManager securityManager = SecurityManager.manager();
	/**
	 * The in-memory mode; setMsMode changes it only after the registry write succeeds.
	 */
	private MSSecMode msMode;

	/**
	 * Properties under Node Manager: identity, DNs, key references, thumbprints, pairing and
	 * golden-image flags.
	 */
	private final WSProperties nodeManagerProperties =
		new WSProperties("Node Manager", true);
	private String serverDn;
	private String serverDnsName;
	/**
	 * Computed when the object is built so the value is available before init(); loadSettings
	 * recomputes it.
	 */
	private String serverPoolDn = normalizeDn(
		nodeManagerProperties.getProperty("Server Pool DN", null)
	);
	/**
	 * Defaults in milliseconds: 300000 for CMS messages, 10000 and 15000 for change-key TTL and
	 * response timeout, and 15000 and 20000 for the same values on an isDaaSAgent machine.
	 */
	private static final long CMS_MESSAGE_TTL_MILLIS = TimeUnit.MINUTES.toMillis(5);
	private static final long CHANGE_KEY_MESSAGE_TTL_MILLIS = TimeUnit.SECONDS.toMillis(10);
	private static final long CHANGE_KEY_RESPONSE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(15);
	private static final long DAAS_CHANGE_KEY_MESSAGE_TTL_MILLIS = TimeUnit.SECONDS.toMillis(15);
	private static final long DAAS_CHANGE_KEY_RESPONSE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(20);

	/**
	 * Reads only the settings that stay fixed for the object's life; keys and identity wait for
	 * init().
	 */
	public AgentRegistryConfig() {
		// Read the configured message security mode, falling back to ON when invalid
		final String modeStr = nodeManagerProperties.getProperty("MS Mode", "ON");
		MSSecMode mode;
		try {
			// valueOf is case-sensitive and needs an exact constant name, so a lowercase "on" also
			// takes the fallback branch.
			mode = MSSecMode.valueOf(modeStr);
		} catch (IllegalArgumentException ex) {
			LOGGER.error("Message security mode is invalid, setting to ON. Invalid value: " + modeStr);
			mode = MSSecMode.ON;
		}
		msMode = mode;
		// Fixed at construction, like asyncSessionSeconds below.
		managed = nodeManagerProperties.getProperty("Managed", true);
		asyncSessionSeconds = nodeManagerProperties.getProperty("AsyncSessionSeconds", 150);

		final String options = nodeManagerProperties.getProperty("MS Options", null);
		if (options != null) {
			// A comma list such as "a,b" becomes the array {"a","b"} and is handed to a static
			// setter, so it affects all JMSMessageSecurity users in the process.
			JMSMessageSecurity.setOptions(options.split(","));
		}
	}

	/** Initialize.
	 */
	@Override
	public void init() {
		// Must run before loadSettings: when it finds a different MAC it clears the key references
		// and SSO setting, so the load that follows starts unpaired and generates fresh keys.
		confirmMachineIdentity();
		loadSettings();

		// Each call to init() adds another hook, while reinit() adds none; every hook flushes the
		// node manager properties when the JVM exits.
		Runtime.getRuntime().addShutdownHook(
			new Thread("ShutdownHook") {
				@Override
				public final void run() {
					onShutdown();
				}
			}
		);
	}

	/** Re-load settings and read keyvault data.
	 */
	@Override
	public void reinit() {
		loadSettings();
	}

	/**
	 * Rebuilds every registry-derived field except msMode, managed and asyncSessionSeconds, and
	 * reapplies the TLS client settings.
	 */
	private void loadSettings() {
		final String encryptedPrivateKey = nodeManagerProperties.getProperty("Agent Private Key", null);
		final String agentKeyReference = nodeManagerProperties.getProperty("Agent Key Reference", null);
		final String encryptionKeyReference = nodeManagerProperties.getProperty("Encryption Key Reference", null);
		final String useSso = nodeManagerProperties.getProperty("Use SSO", null);

		final String broker = nodeManagerProperties.getProperty("Broker Public Key", null);
		final String deviceId = nodeManagerProperties.getProperty("Agent Identity", null);
		infrastructureZone = nodeManagerProperties.getProperty("Infrastructure Zone", "site1");
		final String serverDnProp = nodeManagerProperties.getProperty("Server DN", null);
		final String serverPoolDnProp = nodeManagerProperties.getProperty("Server Pool DN", null);

		serverDn = normalizeDn(serverDnProp);
		serverPoolDn = normalizeDn(serverPoolDnProp);

		// The legacy key comes from the encoded Agent Private Key value, apart from the
		// vault-backed key pairs loaded next.
		legacyPrivateKey = stringToPrivateKey(encryptedPrivateKey);
		// Both loaders can write new references and public keys to the registry, so a first load
		// on an unpaired machine changes stored state.
		agentKeyPair = loadAgentKeyPair();
		encryptionKeyPair = loadEncryptionKeyPair();

		boolean encryptionKeySetupValid = true;
		// An isDaaSAgent machine is judged on the agent key reference alone; any other machine
		// also needs an encryption key reference and a Use SSO value.
		if (!isDaaSAgent()) {
			encryptionKeySetupValid =
					encryptionKeyReference != null && encryptionKeyReference.length() > 0 && useSso != null;
		}

		// Example: a non-DaaS machine with Agent Key Reference and Encryption Key Reference set
		// but Use SSO absent is not paired.
		paired = agentKeyReference != null && agentKeyReference.length() > 0 && encryptionKeySetupValid;

		brokerPublicKey = stringToPublicKey(broker);
		identity = createIdentity(deviceId);
		JMSUtil.identityType = Identity.IdentityType.AGENT;
		applySslSettings();
	}

	private void onShutdown() {
		LOGGER.debug("Shutting down AgentRegistryConfig");
		nodeManagerProperties.flushToDisk();
	}

	/**
	 * Each value is read fresh from the registry, so reinit() picks up changes; a missing value
	 * gives a null array or list, and the log messages below call that case a reset.
	 */
	private void applySslSettings() {
		final String[] cipherSuites = RenderList.stringToArray(
			agentConfiguration.getProperty("ClientSSLCipherSuites", null)
		);

		if (LOGGER.isDebugEnabled()) {
			if (cipherSuites == null) {
				LOGGER.debug("Resetting SSL client enabled cipherSuites");
			} else {
				LOGGER.debug("Overriding SSL client enabled cipherSuites: " + Arrays.toString(cipherSuites));
			}
		}

		// Cipher suites and protocols are set for the CLIENT role only.
		SslUtils.setCipherSuites(SslUtils.sslRole.CLIENT, cipherSuites);

		final String[] secureProtocols = RenderList.stringToArray(
			agentConfiguration.getProperty("ClientSSLSecureProtocols", null)
		);

		if (LOGGER.isDebugEnabled()) {
			if (secureProtocols == null) {
				LOGGER.debug("Resetting SSL client enabled protocols");
			} else {
				LOGGER.debug("Overriding SSL client enabled protocols: " + Arrays.toString(secureProtocols));
			}
		}

		SslUtils.setSecureProtocols(SslUtils.sslRole.CLIENT, secureProtocols);
		// The first configured protocol becomes the preferred one, e.g. "TLSv1.3 TLSv1.2" prefers
		// TLSv1.3; with no list the preference is null too.
		SslUtils.setPreferredProtocol(SslUtils.sslRole.CLIENT, (secureProtocols != null) ? secureProtocols[0] : null);
		SslUtils.setCertificateSignatureAlgorithm(
			agentConfiguration.getProperty("SSLCertificateSignatureAlgorithm", null)
		);

		SslUtils.setThumbprintAlgorithms(
			RenderList.stringToList(agentConfiguration.getProperty("SSLThumbprintAlgorithms", null))
		);

		// Override the default thumbprint algorithm if one is set
		SslUtils.setPreferredThumbprintAlgorithm(
			agentConfiguration.getProperty("SSLPreferredThumbprintAlgorithm", null)
		);

		SslUtils.setSignatureSchemes(SslUtils.sslRole.CLIENT,
			RenderList.stringToList(agentConfiguration.getProperty("SSLClientSignatureSchemes", null)));

		SslUtils.setNamedGroups(
			RenderList.stringToList(agentConfiguration.getProperty("SSLNamedGroups", null)));

		// Unlike the other settings, this one is read from its own registry key by absolute path,
		// with false as its default.
		SslUtils.setNoManagedCertificate(
			agentConfiguration.getPropertyEx(
				"HKLM\\SOFTWARE\\Solbevo\\Horizon\\Security",
				"NoManagedCertificate",
				false
			)
		);
	}

	@Override
	public int getAsyncSessionSeconds() {
		return asyncSessionSeconds;
	}

	/**
	 * Should not be called until init() has been called.
	 * @return not a copy
	 */
	@Override
	public PublicKey getBrokerPublicKey() {
		return brokerPublicKey;
	}

	/**
	 * @return an unmodifiable list of brokers, or an empty list if no brokers are configured
	 */
	@Override
	public Collection getBrokers() {
		// Re-read on every call so a value written by setBrokers is seen at once.
		final String broker = agentConfiguration.getProperty("Broker", "").trim();
		if (broker.length() == 0) {
			brokers = Collections.<String>emptyList();
		} else {
			// Splits on any run of whitespace, so " b1   b2" yields ["b1","b2"] once trimmed.
			brokers = Collections.unmodifiableList(Arrays.asList(broker.split("\\s+")));
		}
		return brokers;
	}

	@Override
	public void setBrokers(final String broker) {
		// An empty string leaves the stored list unchanged; a null argument would throw here.
		if (broker.length() == 0) {
			return;
		}
		// Flushed straight away so the list persists even if the process ends before the shutdown
		// hook runs.
		agentConfiguration.setProperty("Broker", broker.trim());
		agentConfiguration.flushToDisk();
	}

	/**
	 * Should not be called until init() has been called.
	 * @return may be null
	 */
	@Override
	public Identity getIdentity() {
		return identity;
	}

	/**
	 * Retrieve identity bypassing cache.
	 * @return looked-up identity
	 */
	@Override
	public Identity getNonCachedIdentity() {
		// Reads the property directly, so it reflects changes made after the last load, e.g. by
		// setNewIdentity.
		final String deviceId = nodeManagerProperties.getProperty("Agent Identity", null);
		return createIdentity(deviceId);
	}

	/**
	 * Shared by loadSettings and getNonCachedIdentity; null or empty input and identities the
	 * Identity constructor rejects all return null instead of throwing.
	 */
	private static Identity createIdentity(final String deviceId) {
		if (deviceId == null || deviceId.length() <= 0) {
			return null;
		}
		try {
			return new Identity(deviceId);
		} catch (MessageSecurityException e) {
			LOGGER.warn("Identity not valid: " + deviceId);
			return null;
		}
	}

	/**
	 * @return the infrastructure zone
	 */
	@Override
	public String getInfrastructureZone() {
		return infrastructureZone;
	}

	/**
	 * @return private key read from the Agent Private Key property
	 */
	@Override
	protected PrivateKey getLegacyPrivateKey() {
		return legacyPrivateKey;
	}

	/**
	 * Get message security mode.
	 */
	@Override
	public MSSecMode getMsMode() {
		return msMode;
	}

	@Override
	public void setMsMode(final MSSecMode newMsMode) {
		// The in-memory mode follows the registry only when setProperty reports success; otherwise
		// both stay as they were.
		if (nodeManagerProperties.setProperty("MS Mode", newMsMode.name())) {
			nodeManagerProperties.flushToDisk();
			msMode = newMsMode;
		} else {
			LOGGER.debug("Cannot set MS Mode in registry");
		}
	}

	/**
	 * Obtain agent certificate roll-over.
	 */
	@Override
	public int getManagedCertificateAdvanceRollOver() {
		return agentConfiguration.getProperty("ManagedCertificateAdvanceRollOver", 0);
	}

	@Override
	public PrivateKey getPrivateKey() {
		// The pair is null when loadAgentKeyPair could not fetch or store a key.
		if (agentKeyPair == null) {
			return null;
		}
		return agentKeyPair.getPrivate();
	}

	@Override
	public PublicKey getPublicKey() {
		if (agentKeyPair == null) {
			return null;
		}
		return agentKeyPair.getPublic();
	}

	@Override
	public KeyPair getEncryptionKey() {
		return encryptionKeyPair;
	}

	@Override
	public String getServerDn() {
		return serverDn;
	}

	@Override
	public String getServerDnsName() {
		if (serverDnsName == null) {
			// Looked up once and cached; later calls return the same name even if the computer is
			// renamed.
			serverDnsName = WinAuthUtils.getLocalComputerName();
		}
		return serverDnsName;
	}

	@Override
	public String getServerPoolDn() {
		return serverPoolDn;
	}

	@Override
	public boolean isManaged() {
		return managed;
	}

	/**
	 * Paired requires an agent key reference and, for non-DaaS agents, an
	 * encryption key reference and the Use SSO setting.
	 */
	@Override
	public boolean isPaired() {
		return paired;
	}

	// Uses the paired agent key reference if set, otherwise the generated key reference
	private KeyPair loadAgentKeyPair() {
		// A paired reference wins; the generated one is used only while pairing has not completed.
		final String storedKeyPairReference = nodeManagerProperties.getProperty("Agent Key Reference", "");
		final String generatedKeyPairReference = nodeManagerProperties.getProperty("Generated Key Reference", "");
		final String storedKeyPairReferencePublicKey = nodeManagerProperties.getProperty("Agent Public Key", "");
		final boolean useStoredKeyPairReference = storedKeyPairReference.length() > 0;
		final String keyReference = useStoredKeyPairReference ? storedKeyPairReference : generatedKeyPairReference;

		PrivateKey key = null;
		if (keyReference.length() > 0) {
			// The fetched data is a DestroyableString in try-with-resources, so it is closed when
			// decoding is done.
			try (DestroyableString data = securityManager.getData(keyReference)) {
				if (!data.isEmpty()) {
					try {
						key = MessageSecurityBase.bytesToPrivateKey(data.getBytes(),
							JMSMessageSecurity.getKeyPairAlgorithm());
					} catch (Exception e) {
						LOGGER.error("Unable to decode data from " + keyReference);
						throw e;
					}
				}
			} catch (SecurityManagerException securityManagerException) {
				LOGGER.debug("Cannot retrieve keypair from keyvault: " + securityManagerException);
			} catch (Exception e) {
				LOGGER.debug("Failure during key retrieval", e);
			}

			if (key == null) {
				LOGGER.warn("Cannot retrieve key data for " + keyReference);
				// With a paired reference, a key that cannot be read is not replaced: the method
				// returns null and the pairing stays as stored.
				if (useStoredKeyPairReference) {
					return null;
				}
			}
		}

		// A generated key with no Agent Public Key cannot form a pair, so it is dropped and a new
		// one made below.
		if (
			!useStoredKeyPairReference &&
				key != null && storedKeyPairReferencePublicKey.length() == 0
		) {
			LOGGER.warn("Found generated key for pairing but missing the public portion, will generate a new key.");
			key = null;
		}

		if (key != null) {
			// The public half is decoded from the registry while the private half comes from the
			// vault.
			return new KeyPair(stringToPublicKey(storedKeyPairReferencePublicKey), key);
		}

		// Reached with no reference, with an unreadable generated key or with a missing public
		// key; the new pair is stored as the generated reference, never as the paired one.
		final KeyPair newKeyPair = getGeneratedKeyPair();
		final String keyReferenceForPair;

		try (DestroyableString encodedPrivateKey = DestroyableString.from(newKeyPair.getPrivate().getEncoded())) {
			keyReferenceForPair = securityManager.putData(encodedPrivateKey, SecurityManager.KeyType.LSEK);
		} catch (SecurityManagerException e) {
			LOGGER.warn("Cannot store new key for pairing: " + e.getMessage());
			// A vault write failure leaves the registry untouched and the agent key pair null.
			return null;
		}

		final String encodedPublicKey = JMSMessageSecurity.keyToString(newKeyPair.getPublic());
		nodeManagerProperties.setProperty("Generated Key Reference", keyReferenceForPair);
		nodeManagerProperties.setProperty("Agent Public Key", encodedPublicKey);
		// Written at once so the next load finds the same generated key instead of making another.
		nodeManagerProperties.flushToDisk();

		return newKeyPair;
	}

	// Loads the encryption key pair from the keyvault, generating and storing a new one if needed
	private KeyPair loadEncryptionKeyPair() {
		final String storedKeyPairReference = nodeManagerProperties.getProperty("Encryption Key Reference", "");
		final String storedKeyPairReferencePublicKey = nodeManagerProperties.getProperty("Encryption Public Key", "");

		PrivateKey key = null;
		// There is a single reference here, with no paired and generated split as in
		// loadAgentKeyPair.
		if (storedKeyPairReference.length() > 0) {
			try (DestroyableString data = securityManager.getData(storedKeyPairReference)) {
				if (!data.isEmpty()) {
					try {
						key = MessageSecurityBase.bytesToPrivateKey(data.getBytes(),
							JMSMessageSecurity.getEncryptionKeyPairAlgorithm());
					} catch (Exception e) {
						LOGGER.error("Unable to decode data from " + storedKeyPairReference);
						throw e;
					}
				}
			} catch (SecurityManagerException securityManagerException) {
				LOGGER.debug("Cannot retrieve encryption keypair from keyvault: " + securityManagerException);
			} catch (Exception e) {
				LOGGER.debug("Failure during key retrieval", e);
			}

			// A reference that cannot be read is not fatal: execution goes on and a new pair
			// replaces it below.
			if (key == null) {
				LOGGER.warn("Cannot retrieve key data for " + storedKeyPairReference);
			}
		}

		// Example: Encryption Key Reference resolves but Encryption Public Key is empty, so a new
		// pair is generated and both properties are overwritten.
		if (key != null && storedKeyPairReferencePublicKey.length() == 0) {
			LOGGER.warn("Found encrypted key but missing the public portion, will generate a new key.");
			key = null;
		}

		if (key != null) { // both public and private contain some data
			// Uses the encryption-specific decoder, matching the algorithm used to decode the
			// private key above.
			return new KeyPair(stringToEncryptionPublicKey(storedKeyPairReferencePublicKey), key);
		}

		LOGGER.debug("Creating new encryption key pair");
		// Unlike the agent key, this pair comes from generateKeyPair rather than
		// getGeneratedKeyPair.
		final KeyPair newKeyPair = generateKeyPair();
		final String keyReferenceForPair;

		try (DestroyableString privateKey = DestroyableString.from(newKeyPair.getPrivate().getEncoded())) {
			keyReferenceForPair = securityManager.putData(privateKey, SecurityManager.KeyType.LSEK);
		} catch (SecurityManagerException e) {
			LOGGER.warn("Cannot store new encryption key: " + e.getMessage());
			return null;
		}


		final String encodedPublicKey = JMSMessageSecurity.keyToString(newKeyPair.getPublic());
		nodeManagerProperties.setProperty("Encryption Key Reference", keyReferenceForPair);
		nodeManagerProperties.setProperty("Encryption Public Key", encodedPublicKey);
		nodeManagerProperties.flushToDisk();

		return newKeyPair;
	}

	@Override
	protected void pairOverJmsComplete() {
		// Promotes the generated key reference to the paired one once pairing over JMS has
		// finished.
		final String generatedKeyRef = nodeManagerProperties.getProperty("Generated Key Reference", "");
		final String agentKeyRef = nodeManagerProperties.getProperty("Agent Key Reference", "");
		// An existing paired reference is kept and the generated one is left in place, so the
		// paired field is not touched either.
		if (agentKeyRef.length() > 0) {
			LOGGER.warn("Agent paired key reference already set, left as-is");
			return;
		}

		nodeManagerProperties.setProperty("Agent Key Reference", generatedKeyRef);
		nodeManagerProperties.setProperty("Generated Key Reference", "");

		// Writes only on an isDaaSAgent machine and is saved by the flush that follows.
		setManagedByDaasAgent(false);

		nodeManagerProperties.flushToDisk();
		LOGGER.debug("Agent paired key reference saved to final location");
		// Set after the flush; the other pairing conditions used in loadSettings are not checked
		// again here.
		paired = true;
	}

	@Override
	public String getBrokerSSLCertificateThumbprint() {
		return nodeManagerProperties.getProperty("Broker SSL Certificate Thumbprint", null);
	}

	@Override
	public void setBrokerSSLCertificateThumbprint(String brokerThumbprint) {
		LOGGER.debug("setting broker thumbprint:" + brokerThumbprint);
		nodeManagerProperties.setProperty("Broker SSL Certificate Thumbprint", brokerThumbprint);
		nodeManagerProperties.flushToDisk();
	}

	@Override
	public void setUseSSOKeyForEncryption(String useSso) {
		LOGGER.debug("setting use SSO:" + useSso);
		nodeManagerProperties.setProperty("Use SSO", useSso);
		nodeManagerProperties.flushToDisk();
	}

	@Override
	public boolean getUseSSOKeyForEncryption() {
		// Unlike the nullable Use SSO read in loadSettings, this read falls back to true when the
		// value is absent.
		return nodeManagerProperties.getProperty("Use SSO", true);
	}

	@Override
	public String getAgentSSLCertificateThumbprint() {
		return nodeManagerProperties.getProperty("Agent SSL Certificate Thumbprint", null);
	}

	@Override
	public void setAgentSSLCertificateThumbprint(String thumbprint) {
		LOGGER.debug("setting agent thumbprint:" + thumbprint);
		nodeManagerProperties.setProperty("Agent SSL Certificate Thumbprint", thumbprint);
		nodeManagerProperties.flushToDisk();
	}

	@Override
	public int getSSLCertificateKeyCheckInterval() {
		return nodeManagerProperties.getProperty("SSL Certificate Key Check Interval", 300);
	}

	@Override
	public int getSSLCertificateKeysize() {
		return nodeManagerProperties.getProperty("SSL Certificate Key Size", 2048);
	}

	@Override
	public int getSSLCertificateValidityPeriod() {
		return nodeManagerProperties.getProperty("SSL Certificate Validity Period", 180);
	}

	@Override
	public boolean isDaaSAgent() {
		return nodeManagerProperties.getProperty("DaaSAgent", false);
	}

	@Override
	public boolean isDaaSLegacyPairingMode() {
		if (isDaaSAgent()
			&& !MSSecMode.ENHANCED.name().equalsIgnoreCase(nodeManagerProperties.getProperty("MS Mode", null))) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isManagedByDaasAgent() {
		// DaaSAgentManaged counts only on an isDaaSAgent machine and is true unless set otherwise.
		if (isDaaSAgent()
			&& nodeManagerProperties.getProperty("DaaSAgentManaged", true)) {
			return true;
		}
		return false;
	}

	@Override
	public void setManagedByDaasAgent(boolean daaSAgentManaged) {
		// On other machines the call does nothing, and it does not flush; callers flush
		// themselves, as pairOverJmsComplete does.
		if (isDaaSAgent()) {
			nodeManagerProperties.setProperty("DaaSAgentManaged", Boolean.toString(daaSAgentManaged));
		}
	}

	@Override
	public long getCmsMessageTtl() {
		// The long constant is cast to int for the int-typed getter; 300000 fits easily.
		return nodeManagerProperties.getProperty("Cms Message TTL", (int) CMS_MESSAGE_TTL_MILLIS);
	}

	@Override
	public long getChangeKeyMessageTtl() {
		// Example: on an isDaaSAgent machine with no override this returns 15000, otherwise 10000.
		return nodeManagerProperties.getProperty("Changekey Message TTL",
			(int) ((isDaaSAgent()) ? DAAS_CHANGE_KEY_MESSAGE_TTL_MILLIS : CHANGE_KEY_MESSAGE_TTL_MILLIS));
	}

	@Override
	public long getChangeKeyResponseTimeout() {
		// Example: on an isDaaSAgent machine with no override this returns 20000, otherwise 15000.
		return nodeManagerProperties.getProperty("Changekey Response Timeout",
			(int) ((isDaaSAgent()) ? DAAS_CHANGE_KEY_RESPONSE_TIMEOUT_MILLIS : CHANGE_KEY_RESPONSE_TIMEOUT_MILLIS));
	}

	@Override
	public void setGoldenImageKey(final KeyPair keyPair) {
		// Previously stored key, if any, is removed once the new key is stored
		final String oldKeyReference = nodeManagerProperties.getProperty("Golden Image Key Reference", "");

		final String goldenImageKeyReference;

		// If the vault write fails the method returns early, leaving the old reference and key
		// data in place.
		try (DestroyableString encodedPrivateKey = DestroyableString.from(keyPair.getPrivate().getEncoded())) {
			goldenImageKeyReference = securityManager.putData(encodedPrivateKey, SecurityManager.KeyType.LSEK);
		} catch (SecurityManagerException e) {
			LOGGER.error("Unable to store golden image key: {}", e.getMessage());
			return;
		}

		// Store the key reference and the encoded public key
		final String goldenImagePublicKey = JMSMessageSecurity.keyToString(keyPair.getPublic());
		nodeManagerProperties.setProperty("Golden Image Key Reference", goldenImageKeyReference);
		nodeManagerProperties.setProperty("Golden Image Public Key", goldenImagePublicKey);
		nodeManagerProperties.flushToDisk();

		// Removed only after the new reference is flushed, so the registry never points at deleted
		// vault data.
		removeKeyData(oldKeyReference);
	}

	/**
	 * Blank references are skipped, and failures are logged at debug only, so cleanup never stops
	 * the caller.
	 */
	private void removeKeyData(final String keyReference) {
		if (StringUtils.isBlank(keyReference)) {
			return;
		}

		LOGGER.debug("Removing data for key reference {}", keyReference);
		try {
			securityManager.removeData(keyReference);
		} catch (Exception e) {
			LOGGER.debug("Cannot remove key data from keyvault: {}", keyReference);
		}
	}

	@Override
	public KeyPair getGoldenImageKey() {
		final String goldenImagePublicKey = nodeManagerProperties.getProperty("Golden Image Public Key", "");
		final String goldenImageKeyReference = nodeManagerProperties.getProperty("Golden Image Key Reference", "");

		PrivateKey privKey = null;
		// A missing reference is logged at trace only, since having no golden image key is normal.
		if (goldenImageKeyReference.length() == 0) {
			LOGGER.trace("Golden image key reference not set");
			return null;
		} else {
			try (DestroyableString data = securityManager.getData(goldenImageKeyReference)) {
				if (!data.isEmpty()) {
					privKey = MessageSecurityBase.bytesToPrivateKey(data.getBytes(),
						JMSMessageSecurity.getKeyPairAlgorithm());
				}
			} catch (MessageSecurityException messsageSecurityException) {
				LOGGER.debug("Cannot retrieve golden image keypair from keyvault: " + messsageSecurityException);
			} catch (SecurityManagerException securityManagerException) {
				LOGGER.debug("Cannot retrieve golden image keypair from keyvault: " + securityManagerException);
			} catch (Exception e) {
				LOGGER.debug("Failure during golden image key retrieval", e);
			}
		}

		if (privKey == null) {
			LOGGER.warn("Cannot retrieve key data for " + goldenImageKeyReference);
			return null;
		}

		if (goldenImagePublicKey.length() == 0) {
			LOGGER.warn("Found golden image key but missing the public portion");
			return null;
		} else {
			// A pair is returned only when the reference, the vault data and the public key are
			// all present.
			return new KeyPair(stringToPublicKey(goldenImagePublicKey), privKey);
		}
	}

	@Override
	public boolean invalidateIdentity() {
		// Defaults to true, so the machine identity check runs unless turned off.
		return agentConfiguration.getProperty("InvalidateMachineIdentity", true);
	}

	@Override
	public boolean requireNewIdentity() {
		return nodeManagerProperties.getProperty("requireNewIdentity", false);
	}

	@Override
	public void setRequireNewIdentity(boolean requireNewIdentity) {
		// False writes null instead of "false"; triggerGoldenImage and setTriggerGoldenImage below
		// follow the same pattern, and neither setter flushes.
		nodeManagerProperties.setProperty("requireNewIdentity", requireNewIdentity ? "true" : null);
	}

	/**
	 * Store the specified identity data and remove the golden image key.
	 * @param agentIdentity agent identity
	 * @param newServerDn server DN
	 * @param newServerPoolDn server pool DN
	 * @param agentPublicKey agent public key
	 * @param agentPrivateKey agent private key, may be null
	 */
	@Override
	public void setNewIdentity(
		final String agentIdentity,
		final String newServerDn,
		final String newServerPoolDn,
		final String agentPublicKey,
		final String agentPrivateKey
	) {
		// These writes change only the registry; cached fields such as identity and serverDn
		// update on the next load.
		nodeManagerProperties.setProperty("Agent Identity", agentIdentity);
		nodeManagerProperties.setProperty("Agent Public Key", agentPublicKey);
		nodeManagerProperties.setProperty("Agent Private Key", agentPrivateKey);
		nodeManagerProperties.setProperty("Server DN", newServerDn);
		nodeManagerProperties.setProperty("Server Pool DN", newServerPoolDn);
		//identity change has been applied
		setRequireNewIdentity(false);
		// Captured before the properties are cleared, so its vault data can still be removed after
		// the flush.
		final String goldenImageKeyRef = nodeManagerProperties.getProperty("Golden Image Key Reference", "");
		//Remove golden key properties.
		nodeManagerProperties.setProperty("Golden Image Key Reference", null);
		nodeManagerProperties.setProperty("Golden Image Public Key", null);
		nodeManagerProperties.flushToDisk();

		//Now we can remove old key data
		removeKeyData(goldenImageKeyRef);
	}

	@Override
	public boolean triggerGoldenImage() {
		return nodeManagerProperties.getProperty("triggerGoldenImage", false);
	}

	@Override
	public void setTriggerGoldenImage(boolean isLinkedCloneParent) {
		nodeManagerProperties.setProperty("triggerGoldenImage", isLinkedCloneParent ? "true" : null);
	}

	/**
	 * Compare MAC address during previous and current startup to ensure this
	 * is not a cloned machine.
	 */
	public void confirmMachineIdentity() {
		// Disabled only when InvalidateMachineIdentity is set to false.
		if (!invalidateIdentity()) {
			LOGGER.info("Skipping the machine identity check");
			return;
		}

		final boolean inVM = nodeManagerProperties.getProperty("InVM", false);
		// Calls getGoldenImageKey, which reads the vault, so a golden image key that cannot be
		// read counts as absent.
		final boolean goldenImageKey = getGoldenImageKey() != null;

		// No need to proceed if we are not in a VM and no golden image key exists
		if (!inVM && !goldenImageKey) {
			LOGGER.info("Machine identity check not required");
			return;
		}

		LOGGER.debug("Confirming the machine identity");

		// Read straight from the registry because init() calls this before loadSettings fills the
		// cached identity.
		final Identity currentIdentityObj = getNonCachedIdentity();
		final String currentIdentity = currentIdentityObj != null ? currentIdentityObj.toString() : null;

		final String pairedMac = nodeManagerProperties.getProperty("Paired MAC Address", null);
		final String pairedIdentity = nodeManagerProperties.getProperty("Paired Identity", null);
		String currentMacAddress = null;

		// Have some retry time to ensure that the network interface is available for scenarios where we are called during bootup
		int retryCount = 60;
		// Up to 61 tries: one first try and 60 more while retryCount counts down, each failure
		// followed by a one-second sleep, so about a minute at most; an interrupt ends the wait
		// early.
		do {
			try {
				final NetworkInterface networkInterface = NetworkAddressUtil.getNetworkInterface(getIpPrefix());
				currentMacAddress = NetworkAddressUtil.getMacAddressStringFromNetworkInterface(networkInterface);
			} catch (NetworkAddressUtil.VDINetworkException e) {
				LOGGER.debug(e.getMessage());
			}

			if (currentMacAddress == null) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					LOGGER.debug("Interrupted while waiting for MAC address");
					break;
				}
			}
		} while (currentMacAddress == null && retryCount-- > 0);

		if (currentMacAddress == null) {
			final String failureMessage = "Failed to get current MAC address. Restarting JMS.";
			LOGGER.error(failureMessage);
			// Thrown out of init(), so the load and the shutdown hook do not happen when no MAC
			// can be found.
			throw new RuntimeException(failureMessage);
		}

		LOGGER.debug("Current MAC: {}", currentMacAddress);

		// Everything checks out with the currently set pairing data
		if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(pairedMac, currentMacAddress)) {
			LOGGER.debug("Machine identity confirmed");
			return;
		}

		// This is the first time we are checking against the MAC address, so we just save current data
		if (pairedMac == null) {
			LOGGER.trace("First time through, store current values. MAC:{}, identity:{}",
				currentMacAddress, currentIdentity
			);
			nodeManagerProperties.setProperty("Paired MAC Address", currentMacAddress);
			nodeManagerProperties.setProperty("Paired Identity", currentIdentity);
			nodeManagerProperties.flushToDisk();
			return;
		}

		NetworkInterface pairedNetworkInterface = null;
		try {
			LOGGER.trace("Getting network interface for stored MAC {}", pairedMac);
			// A stored MAC that still belongs to one of this machine's interfaces is accepted, and
			// the stored values are left as they were.
			pairedNetworkInterface = NetworkAddressUtil.getNetworkInterfaceFromMacAddress(pairedMac,
				getIpPrefix()
			);
		} catch (NetworkAddressUtil.VDINetworkException e) {
			LOGGER.warn("Unable to obtain network interface for MAC {}", pairedMac);
		}

		if (pairedNetworkInterface != null) {
			LOGGER.debug("Match found, machine identity confirmed");
			return;
		}

		// Identity is not as expected, so we set all the pairing data to unpaired state and flag for machine identity change
		LOGGER.debug("Current MAC: {}, previously paired MAC: {}", currentMacAddress, pairedMac);
		LOGGER.debug("Current identity: {}, previously paired identity: {}", currentIdentity,
			pairedIdentity
		);
		LOGGER.debug("Mismatch found between current mac and previously paired mac, reinitiating the pairing process");
		// Read before being cleared so their vault data can be removed after the flush.
		final String agentKeyReference = nodeManagerProperties.getProperty("Agent Key Reference");
		final String encryptionKeyReference = nodeManagerProperties.getProperty("Encryption Key Reference");

		nodeManagerProperties.setProperty("Paired MAC Address", currentMacAddress);
		nodeManagerProperties.setProperty("Paired Identity", currentIdentity);
		//will force new pair process from the starting state
		nodeManagerProperties.setProperty("Agent Key Reference", null);
		nodeManagerProperties.setProperty("Agent Public Key", null);
		nodeManagerProperties.setProperty("Generated Key Reference", null);
		nodeManagerProperties.setProperty("Encryption Key Reference", null);
		nodeManagerProperties.setProperty("Encryption Public Key", null);
		nodeManagerProperties.setProperty("Agent SSL Certificate Thumbprint", null);
		nodeManagerProperties.setProperty("Broker SSL Certificate Thumbprint", null);
		nodeManagerProperties.setProperty("Use SSO", null);

		// A golden image key means a new machine identity is required
		if (goldenImageKey) {
			LOGGER.debug("Change of identity required");
			setRequireNewIdentity(true);
		}

		// Flushed before any vault data is removed, so the registry never refers to deleted keys.
		nodeManagerProperties.flushToDisk();

		//Now that we unpaired onto next step we can remove old key data
		removeKeyData(agentKeyReference);
		removeKeyData(encryptionKeyReference);

		// Certificates are removed for the previously paired identity, not the current one; a
		// failure is logged and the method still returns normally.
		if (pairedIdentity != null) {
			LOGGER.debug("Removing certs for identity {}", pairedIdentity);
			CertificateManager certMgr = null;
			try {
				certMgr = getCertificateManager();
				certMgr.deleteCertificates(pairedIdentity);
			} catch (CertificateManagerException e) {
				LOGGER.error("Unable to delete certificates: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Parses the value as an LDAP name, rebuilds it from its RDNs and lowercases it, e.g.
	 * CN=Desktop1,OU=Pool gives cn=desktop1,ou=pool; null, a name with no RDNs, or a value that
	 * fails to parse is returned as given.
	 */
	private static String normalizeDn(final String dnStr) {
		String normalizedDnStr = dnStr;
		if (dnStr != null) {
			try {
				List rdns;
				if ((rdns = new LdapName(dnStr).getRdns()) != null && rdns.size() > 0) {
					normalizedDnStr = new LdapName(rdns).toString();
					if (dnStr.equals(normalizedDnStr)) {
						normalizedDnStr = dnStr;
					}
					normalizedDnStr = normalizedDnStr.toLowerCase();
				}
			} catch (Exception e) {
				//Do nothing as exception can be easily thrown for non-dn
			}
		}
		return normalizedDnStr;
	}

	/**
	 * Gets the IpPrefix. If set in registry, it can then be used to disambiguate to a specific interface.
	 *
	 * @return The IpPrefix from the registry.
	 */
	private static String getIpPrefix() {
		// Read by absolute registry path on each call; null means no prefix, and that value is
		// passed on as is to the interface lookups in confirmMachineIdentity.
		return WSPropertiesNative.getPropertyEx("HKLM\\SOFTWARE\\Solbevo\\Horizon",
			"IpPrefix",
			null,
			true
		);
	}
}
