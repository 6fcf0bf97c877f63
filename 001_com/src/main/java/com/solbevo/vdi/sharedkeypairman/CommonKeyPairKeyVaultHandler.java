/*
 * Wraps a local native key vault for two shared keypairs and the master key that protects them.
 * Callers must call initialize first; every public operation checks the volatile flag it sets and
 * otherwise throws. Reads go through getKeyPairMetaData, which reports the vault's current keypair
 * IDs, and getOrCreateKeyPairData, which generates any missing keypair and exports both into a
 * KeyPairData. importKeyPairsIfRequired and regenerateKeyPair bring vault contents in line with
 * LDAP data. Vault failures are rethrown as SharedKeyPairException prefixed with the service name.
 */
package com.solbevo.vdi.sharedkeypairman;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Key vault handler for shared keypairs
 */
public class CommonKeyPairKeyVaultHandler implements KeyPairKeyVaultHandler {

    private final static Logger log = Logger.getLogger(CommonKeyPairKeyVaultHandler.class);

    private final static String UTC_STRING = "UTC";
    
    // Common key names
    private final static KeyName ENC_KEY_MASTER_LEGACY = new KeyName.Constant("SECURITYMGRSSO");
    /**
     * One vault instance per handler, shared by all operations; every key name below is resolved
     * through it.
     */
    private final KeyVault kv = new NativeKeyVault();
    
    // Class variables
    private volatile boolean initialised = false;
    
    /**
     * Set by initialize, used in log and error messages; clusterGuid is also the context for vault
     * key IDs.
     */
    private String serviceName;
    private String clusterGuid;
    private final String masterName;
    private final String keyPair1Name;
    private final String keyPair2Name;
    private final KeyName masterKeyName;
    private final KeyName keyPair1KeyName;
    private final KeyName keyPair2KeyName;
    
    /**
     * Only stores names and builds their KeyName forms; no vault access happens until a public
     * method runs after initialize.
     */
    public CommonKeyPairKeyVaultHandler(String masterName,
    		String keyPair1Name,
    		String keyPair2Name){
        this.masterName = masterName;
        this.masterKeyName = new KeyName(masterName);
        this.keyPair1Name = keyPair1Name;
        this.keyPair1KeyName = new KeyName(keyPair1Name);
        this.keyPair2Name = keyPair2Name;
        this.keyPair2KeyName = new KeyName(keyPair2Name);
    }

    /**
     * Must run before any other public method, which otherwise fails in ensureInitialized; calling
     * it again just overwrites the service name and cluster GUID.
     */
    @Override
    public void initialize(String serviceName, String clusterGuid) {
    	this.serviceName = serviceName;
    	this.clusterGuid = clusterGuid;
    	this.initialised = true;
    }

    /**
     * Any ordinal other than 1, including 0 or 3, maps to keypair 2, so callers must pass only 1
     * or 2.
     */
    @Override
	public String getKeyPairName(int ordinal) {
    	return (ordinal == 1) ? keyPair1Name : keyPair2Name;
    }

    @Override
    public KeyName getKeyPairKeyName(int ordinal) {
    	return (ordinal == 1) ? keyPair1KeyName : keyPair2KeyName;
    }
    
    /**
     * Creates the master key if absent, then reads IDs without creating keypairs, so an ID is null
     * for a keypair that does not yet exist in the vault.
     */
    @Override    
    public KeyPairMetaData getKeyPairMetaData() throws SharedKeyPairException {
    	ensureInitialized();

    	try {
    		ensureMasterKeyExists();
    		return new KeyPairMetaData(clusterGuid, getId(1), getId(2));
    	} catch (KeyVaultException e) {
    		final String msg = String.format("%s: Unable to get keypair metadata: %s",
    				serviceName, e.getMessage());
    		throw new SharedKeyPairException(msg, e);
    	}
    }
    
    /**
     * The master key is ensured first because getOrCreateKeyPair wraps new keypairs under
     * masterName.
     */
    @Override    
    public KeyPairData getOrCreateKeyPairData() throws SharedKeyPairException {
    	ensureInitialized();

    	try {
    		ensureMasterKeyExists();
    		KeyPairData data = new KeyPairData(clusterGuid);
    		getOrCreateKeyPair(1, data);
    		getOrCreateKeyPair(2, data);
    		// Keypair 1 is always marked active in freshly built data.
    		data.setActiveId(data.getId1());
    		return data;
    	} catch (KeyVaultException e) {
    		final String msg = String.format("%s: Unable to get or create keypair data: %s",
    				serviceName, e.getMessage());
    		throw new SharedKeyPairException(msg, e);
    	}
    }

    @Override    
    public PublicKey getPublicKey(int ordinal) throws SharedKeyPairException {
    	ensureInitialized();

    	try {
    		return kv.getPublicKey(getKeyPairKeyName(ordinal));
    	} catch (KeyVaultException | NoSuchAlgorithmException e) {
    		final String msg = String.format("%s: Unable to get public key at ordinal=%d: %s",
    				serviceName, ordinal, e.getMessage());
    		throw new SharedKeyPairException(msg, e);
    	}
    }

	/**
	 * Deletes the local key and recreates it through getOrCreateKeyPair, which writes the new ID,
	 * bytes and timestamp into ldapData in place.
	 */
	@Override
	public void regenerateKeyPair(int ordinal, KeyPairData ldapData) throws SharedKeyPairException {
    	ensureInitialized();

    	try {
    		removeKeyPair(ordinal);
    		getOrCreateKeyPair(ordinal, ldapData);
    	} catch (KeyVaultException e) {
    		final String msg = String.format("%s: Unable to regenerate keypair at ordinal=%d, ldapData=%s: %s",
    				serviceName, ordinal, ldapData, e.getMessage());
    		throw new SharedKeyPairException(msg, e);
    	}
	}
	
	/**
	 * Returns true if at least one keypair was imported.
	 */
	@Override    
    public boolean importKeyPairsIfRequired(KeyPairData ldapData, KeyPairMetaData kvData) throws SharedKeyPairException {
    	ensureInitialized();

    	try {
    		// Import each keypair whose LDAP ID differs from the key vault ID
    		boolean result1 = importSingleKeyPairIfRequired(1, ldapData, kvData);
    		// Both calls run before the OR, so a successful import of keypair 1 does not skip
    		// keypair 2.
    		boolean result2 = importSingleKeyPairIfRequired(2, ldapData, kvData);
    		return result1 || result2;
    	} catch (KeyVaultException e) {
    		final String msg = String.format("%s: Unable to import keypair data from ldapData=%s, kvData=%s: %s",
    				serviceName, ldapData, kvData, e.getMessage());
    		throw new SharedKeyPairException(msg, e);
    	}
    }
    
	/**
	 * Picks the secret used to wrap exported keypair bytes: the legacy constant key name when
	 * protection level is below 2 or no CMS generation is agreed (gen below 1), otherwise the
	 * shared CMS key at that generation, e.g. generation 3 gives CMS at gen 3.
	 */
	private KeyName getMasterSecret() {
    	// Get the master secret for encrypting keypairs
    	if (SecurityManagerUtil.getProtectionLevel() < 2) {
    		log.info("{}: protectionLevel < 2", serviceName);
    		return ENC_KEY_MASTER_LEGACY;
    	}

    	final int gen = SecurityManagerUtil.getCmsGeneration();
    	if (gen < 1) {
    		log.warn("{}: No CMS generation consensus", serviceName);
    		return ENC_KEY_MASTER_LEGACY;
    	}

    	// Return dynamic key name for the agreed generation
    	KeyName name = new KeyName(KeyVault.NameSpace.SHARED, "CMS");
    	name.setGen(gen);
    	return name;
	}

	/**
	 * Any vault error is treated as generation 0, which callers read as the key does not exist.
	 */
	private int latest(KeyName name) {
		int gen = 0;
		try {
			gen = kv.latest(name);
		} catch (KeyVaultException e) {
			;
		}
		return gen;
	}
	
	/**
	 * Returns the master key's latest generation, adding a new master when none exists.
	 */
	private int ensureMasterKeyExists() throws KeyVaultException {
		int gen = latest(masterKeyName);
		if (gen < 1) {
			gen = kv.addMaster(masterName);
			log.debug("{}: Created master key {} with gen {}", serviceName, masterName, gen);
		} else {
			log.trace("{}: Found master key {} with gen {}", serviceName, masterName, gen);
		}
		return gen;
	}

	/**
	 * Asks the vault for an ID only when the key has at least one generation; otherwise returns
	 * null.
	 */
	private String getId(int ordinal) throws KeyVaultException {
		String id = null;
		KeyName keyName = getKeyPairKeyName(ordinal);
		int gen = latest(keyName);
		if (gen > 0) {
			id = kv.id(keyName, clusterGuid);
		}
		return id;
	}
	
	/**
	 * Removes by plain string name, unlike the KeyName-based lookups elsewhere.
	 */
	private void removeKeyPair(int ordinal) throws KeyVaultException {
		// Remove keys from local key vault
    	final String name = getKeyPairName(ordinal);
    	kv.removeKey(name);
	}
	
	/**
	 * Exports with AES in CFB mode and PKCS5 padding, wrapped by the secret chosen in
	 * getMasterSecret.
	 */
	private void getOrCreateKeyPair(int ordinal, KeyPairData data) throws KeyVaultException {
    	final KeyVaultTransform transform = new KeyVaultTransform(
    			KeyVaultTransform.EncryptionName.AES,
    			KeyVaultTransform.EncryptionMode.CFB,
    			KeyVaultTransform.EncryptionPadding.PKCS5Padding);
	
    	final String name = getKeyPairName(ordinal);
		final KeyName keyName = getKeyPairKeyName(ordinal);
		
		// Generate a new key pair if needed
		int gen = latest(keyName);
		// A new RSA keypair is created only when none exists, using the key length from SslUtils
		// and protected by the master key.
		if (gen < 1) {
			kv.addKeyPair(SslUtils.getSelfSignedCertRsaKeyLengthBits(), name, masterName);
		}
		final String id = kv.id(keyName, clusterGuid);
		// Exported bytes are what gets stored in LDAP and later fed back to putKey on other nodes.
		final byte[] bytes = kv.getKey(name, getMasterSecret(), transform);
		// Timestamp of the export in UTC, recorded as this keypair's updated time.
		final Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone(UTC_STRING));

		data.setId(ordinal, id);
		data.setKeyPair(ordinal, bytes);
		data.setKpUpdated(ordinal, currentTime.getTime());
	}
    
    /**
     * Compares one ordinal's LDAP ID with the vault ID and imports the LDAP bytes when they
     * differ.
     */
    private boolean importSingleKeyPairIfRequired(int ordinal, KeyPairData ldapData, KeyPairMetaData kvData)
    		throws KeyVaultException {
		boolean result = false;
    	final String ldapId = ldapData.getId(ordinal);
    	final String kvId = kvData.getId(ordinal);
    	final byte[] ldapKeypair = ldapData.getKeyPair(ordinal);
		
		// Requires an LDAP ID and non-empty bytes; a null vault ID counts as different, since
		// equals(null) is false, so a missing local keypair is imported.
		if ((ldapId != null) && 
			(ldapKeypair != null) && (ldapKeypair.length > 0) &&
			!ldapId.equals(kvId)) {
			
			// The result reflects what the vault reports for putKey, so a false here means nothing
			// was imported.
			result = kv.putKey(ldapKeypair, true);
			log.debug("{}: Imported keypair ordinal={}, id={} result={}",
					serviceName, ordinal, ldapId, result);
		}

    	return result;
	}

    /**
     * Guards every public method against use before initialize.
     */
    private void ensureInitialized() throws SharedKeyPairException {
    	if (!initialised) {
    		throw new SharedKeyPairException("CommonKeyPairKeyVaultHandler not initialised");
    	}
    }

}
