package com.solbevo.vdi.sharedkeypairman;

import com.solbevo.vdi.logger.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Keeps a cluster's shared key pairs consistent between the cluster store and the local key vault,
 * and rotates them on refresh. The public state-changing methods are synchronized on the service.
 */
public class KeyPairService<L extends KeyPairLdapHandler, K extends KeyPairKeyVaultHandler> {
	private static final Logger log = Logger.getLogger(KeyPairService.class);
	private static final String UTC_STRING = "UTC";
	private String serviceName;
	private Supplier<L> lSupplier;
	private Supplier<K> kSupplier;
	private KeyPairInfoCache keyInfoCache;

	public KeyPairService(String serviceName, Supplier<L> lSupplier, Supplier<K> kSupplier) {
		this.serviceName = serviceName;
		this.lSupplier = lSupplier;
		this.kSupplier = kSupplier;
		this.keyInfoCache = new KeyPairInfoCache(serviceName);
	}

	public synchronized void initialize() throws Exception {
		initializeOrReconfigure(false);
	}

	public synchronized void reconfigure() throws Exception {
		initializeOrReconfigure(true);
	}

	private void initializeOrReconfigure(boolean isReconfigure) throws Exception {
		L ldapHandler = newLdapHandler();
		KeyPairData ldapData = ldapHandler.getClusterKeyPairData();
		K kvHandler = newKeyVaultHandler(ldapData.getClusterGuid());
		KeyPairMetaData kvMetaData = kvHandler.getKeyPairMetaData();
		processInitializeOrReconfigure(isReconfigure, ldapHandler, ldapData, kvHandler, kvMetaData);
	}

	/**
	 * With complete cluster data, the local key vault is brought in line with it. Otherwise the
	 * key vault's data, existing or newly created, becomes the cluster state.
	 */
	private void processInitializeOrReconfigure(boolean isReconfigure, L ldapHandler, KeyPairData ldapData, K kvHandler, KeyPairMetaData kvMetaData) throws Exception {
		if (ldapData.isSet()) {
			// Cluster key previously set up, just need to update the local keyvault if necessary
			if (kvHandler.importKeyPairsIfRequired(ldapData, kvMetaData)) {
				ldapHandler.setBrokerKeyState(ldapData);
				log.debug("{}: Updated keyvault from cluster state={}, isReconfigure={}", serviceName, ldapData, isReconfigure);
			}

			keyInfoCache.update(kvHandler, ldapData);
		} else {
			// Initialise the cluster (or retrieve existing data from the local keyvault)
			kvHandler.importKeyPairsIfRequired(ldapData, kvMetaData);
			KeyPairData kvData = kvHandler.getOrCreateKeyPairData();
			ldapHandler.setClusterKeyPairData(kvData);
			ldapHandler.setBrokerKeyState(kvData);
			log.info("{}: Initialised cluster state={}, isReconfigure={}", serviceName, kvData, isReconfigure);
			keyInfoCache.update(kvHandler, kvData);
		}
	}

	public synchronized void refresh(int minKeyPairLifetimeMins) throws Exception {
		L ldapHandler = newLdapHandler();
		KeyPairData ldapData = ldapHandler.getClusterKeyPairData();

		// The configured lifetime can only raise the minimum. A configured 0 uses the minimum.
		int keyPairLifetimeMins = Math.max(minKeyPairLifetimeMins, ldapData.getKpLifetimeMins());
		// Integer division: 100 mins gives a quarter of 25. Lifetimes under 4 mins give 0, so
		// every threshold below is already past.
		int quarterKeyPairLifetimeMins = keyPairLifetimeMins / 4;
		log.debug("{}: keyPairLifetimeMins={} (minimum={}, configured={})", serviceName, keyPairLifetimeMins, minKeyPairLifetimeMins, ldapData.getKpLifetimeMins());

		K kvHandler = newKeyVaultHandler(ldapData.getClusterGuid());
		KeyPairMetaData kvMetaData = kvHandler.getKeyPairMetaData();
		// equals compares only the cluster guid and ids, so dates and the active id do not affect
		// this check.
		boolean isConsistentState = ldapData.isSet() && kvMetaData.equals(ldapData);

		if (!isConsistentState) {
			// Resync LDAP and local keyvault and refresh the key info cache
			log.warn("{}: Inconsistent state detected during keypair refresh. Attempting re-initialization with ldapData={}, kvMetaData={}", serviceName, ldapData, kvMetaData);
			processInitializeOrReconfigure(false, ldapHandler, ldapData, kvHandler, kvMetaData);
			return;
		}

		// Check to see if the local LDAP and keyvault is in sync with all brokers before continuing further
		Map<String, KeyPairMetaData> keyStates = ldapHandler.getAllBrokerKeyStates(ldapData.getClusterGuid());
		// Every broker's recorded ids must match the local key vault. With any mismatch the
		// refresh does nothing this time.
		long inSyncBrokerCount = keyStates.entrySet().stream().filter(e -> e.getValue().equals(kvMetaData)).count();
		if (keyStates.size() != inSyncBrokerCount) {
			List<Map.Entry<String, KeyPairMetaData>> outOfSyncList = keyStates.entrySet().stream().filter(e -> !e.getValue().equals(kvMetaData)).collect(Collectors.toList());
			log.warn("{}: refresh processing is blocked by brokers={}", serviceName, outOfSyncList);
			return;
		}

		// If the active key pair is during its lifetime then do nothing
		// If the active key is at the sensitive phase then initate keypair rotation by setting activeId
		// If key pair is past its lifetime then regenerate it and set its updated field
		String activeId = ldapData.getActiveId();
		String id1 = ldapData.getId1();
		String id2 = ldapData.getId2();
		int nonActiveOrdinal;
		String nonActiveId;
		Date nonActiveUpdated;
		Date activeUpdated;
		// activeId is non-null here because isSet required it to equal id1 or id2.
		if (activeId.equals(id1)) {
			nonActiveOrdinal = 2;
			nonActiveId = id2;
			nonActiveUpdated = ldapData.getKp2Updated();
			activeUpdated = ldapData.getKp1Updated();
		} else {
			nonActiveOrdinal = 1;
			nonActiveId = id1;
			nonActiveUpdated = ldapData.getKp1Updated();
			activeUpdated = ldapData.getKp2Updated();
		}

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(UTC_STRING));
		Date currentDate = calendar.getTime();
		calendar.setTime(activeUpdated);
		// Example: a lifetime of 100 mins switches 75 mins after the active pair's update. It
		// regenerates the other pair 100 mins after that pair's update.
		calendar.add(Calendar.MINUTE, quarterKeyPairLifetimeMins * 3);
		Date deactivateAtDate = calendar.getTime();
		calendar.setTime(nonActiveUpdated);
		calendar.add(Calendar.MINUTE, quarterKeyPairLifetimeMins * 4);
		Date regenerateAtDate = calendar.getTime();

		// Switching is checked first, so a refresh does at most one of switch or regenerate.
		if (currentDate.after(deactivateAtDate)) {
			// Active key pair is past three quarters of its lifetime, switch keyPairs (set new activeId)
			log.trace("{}: Activating ordinal={}, cluster state={}", serviceName, nonActiveOrdinal, ldapData);
			ldapData.setActiveId(nonActiveId);
			// update the previous active key pair updated timestamp so that it can be regenerated at the appropriate time
			calendar = Calendar.getInstance(TimeZone.getTimeZone(UTC_STRING));
			calendar.add(Calendar.MINUTE, 3 * -quarterKeyPairLifetimeMins);
			Date deactivedUpdated = calendar.getTime();
			// update the active key pair updated timestamp so that it does not get regenerated for newly added brokers
			calendar = Calendar.getInstance(TimeZone.getTimeZone(UTC_STRING));
			calendar.add(Calendar.MINUTE, -quarterKeyPairLifetimeMins);
			Date activatedUpdated = calendar.getTime();
			if (nonActiveOrdinal == 1) {
				ldapData.setKp1Updated(activatedUpdated);
				ldapData.setKp2Updated(deactivedUpdated);
			} else {
				ldapData.setKp2Updated(activatedUpdated);
				ldapData.setKp1Updated(deactivedUpdated);
			}
			// Only cluster data is written here. The ids are unchanged, so broker key states still
			// match.
			ldapHandler.setClusterKeyPairData(ldapData);
			keyInfoCache.update(kvHandler, ldapData);
			log.debug("{}: Activated ordinal={}, cluster state={}", serviceName, nonActiveOrdinal, ldapData);
		} else if (currentDate.after(regenerateAtDate)) {
			// Non-active key pair is past its lifetime, time to regenerate it
			log.trace("{}: Regenerating ordinal={}, cluster state={}", serviceName, nonActiveOrdinal, ldapData);
			// The same ldapData is then written to the cluster store, the broker state and the
			// cache.
			kvHandler.regenerateKeyPair(nonActiveOrdinal, ldapData);
			ldapHandler.setClusterKeyPairData(ldapData);
			ldapHandler.setBrokerKeyState(ldapData);
			keyInfoCache.update(kvHandler, ldapData);
			log.debug("{}: Regenerated ordinal={}, cluster state={}", serviceName, nonActiveOrdinal, ldapData);
		} else {
			log.trace("{}: No action required for keypair refresh", serviceName);
		}
	}

	/**
	 * Return the active key pair info.
	 */
	public KeyPairInfo getActiveKeyPairInfo() {
		return keyInfoCache.getActiveKeyPairInfo();
	}

	/**
	 * Return the key pair info to use for signing. Note this may be an older key pair during a grace period caused by a new active key pair.
	 */
	public KeyPairInfo getSigningKeyPairInfo() {
		return keyInfoCache.getSigningKeyPairInfo();
	}

	public KeyPairInfo getKeyPairInfo(String id) {
		return keyInfoCache.getKeyPairInfo(id);
	}

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Each call builds and initializes a new handler.
	 */
	private L newLdapHandler() {
		L instance = lSupplier.get();
		instance.initialize(serviceName);
		return instance;
	}

	private K newKeyVaultHandler(String clusterGuid) {
		K instance = kSupplier.get();
		instance.initialize(serviceName, clusterGuid);
		return instance;
	}
}
