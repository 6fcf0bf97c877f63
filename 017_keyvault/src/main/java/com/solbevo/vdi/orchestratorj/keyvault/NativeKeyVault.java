package com.solbevo.vdi.orchestratorj.keyvault;

import com.solbevo.vdi.logger.Logger;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import com.solbevo.vdi.commonutils.Signature;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

/**
 * Each shorter overload fills its missing arguments with null or a fixed default and delegates to
 * the fullest overload, so defaults are set only in these delegating calls.
 */
public class NativeKeyVault implements KeyVault {


	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(NativeKeyVault.class);

	/**
	 * Property names for request bags, for example friendlyName and storeName in
	 * getCertificateKey. Changing a string value changes the request sent, not only this class.
	 */
	private static final String ACTION_PERFORMED = "actionPerformed";
	private static final String ALGORITHM = "algorithm";
	private static final String BINARY_IS_CERT = "binaryIsCert";
	private static final String CERT_ERROR_CODE = "endErrorCode"
	;
	private static final String CERT_INFO_CODE = "endInfoCode";
	private static final String CERT_INVALID_REASONS = "endEntityReasons";

	/*
	 * Extra certificate information when validating a certificate.
	 */
	private static final String CERT_SELF_SIGNED = "selfSigned";
	private static final String CHAIN_INVALID_REASONS = "chainReasons";
	private static final String CHAIN_ERROR_CODE = "chainErrorCode";
	private static final String CHAIN_INFO_CODE = "chainInfoCode";
	private static final String CHAIN_POLICY_CODE = "policyErrorCode";
	private static final String CONTEXT = "context";
	private static final String COUNT = "count";
	private static final String COUNT_ONLY = "countOnly";
	private static final String DELETED = "Deleted";
	private static final String DERIVE_FROM_KEY = "deriveFromKey";
	private static final String ENCIPHER_NAME = "encipherName";
	private static final String FRIENDLY_NAME = "friendlyName";
	private static final String GENERATION = "gen";
	private static final String HOST_NAME = "hostName";
	private static final String ISSUER_NAME = "issuerName";
	private static final String KEY_LENGTH = "keyLength";
	private static final String LENGTH = "length";
	private static final String LIFETIME = "lifeTime";
	private static final String NAME = "name";
	private static final String NAMES = "names";
	private static final String NEW_FRIENDLY_NAME = "newFriendlyName";
	private static final String OVERWRITE_EXISTING = "overwriteExisting";
	private static final String OVERWRITTEN = "OverWritten";
	private static final String PERSIST = "persist";
	private static final String QUEUE_NAME = "[local]KeyVault";
	private static final String REKEY = "rekey";
	private static final String REMOVE_CERTIFICATE = "removeCert";
	private static final String RESULT = "result";
	private static final String SELECTION_MODE = "selectionMode";
	private static final String STORE_NAME = "storeName";
	private static final String ADVANCE_DAYS = "advanceDays";
	private static final String TRANSFORM = "transform";

    /*
     * Errors.
     */
    private static final int WIN_ERR_KEY_NOT_EXPORTABLE = -2146893813;
    private static final int WIN_ERR_CERT_SERVICE_UNAVAILABLE = -2146893792;

    /*
     * Numeric values for the chain selection modes.
     */
    protected static final Map<KeyVault.ChainSelectionMode, Integer> modeToInt = new HashMap<>();

    static {
        modeToInt.put(KeyVault.ChainSelectionMode.FirstValid, 0);
        modeToInt.put(KeyVault.ChainSelectionMode.LatestExpiry, 1);
        modeToInt.put(KeyVault.ChainSelectionMode.EarliestStart, 2);
    }

	@Override
	public int addContext(final int length, final String name) throws KeyVaultException {
		throw new KeyVaultException("Unimplement addContext");
	}

	@Override
	public int addKey(final int length, final String name) throws KeyVaultException {
		// Defaults to no master key and a non-persisted key.
		return this.addKey(length, name, null /* master */, false /* persist */);
	}

	@Override
	public int addKey(final int length, final String name, final String master, final boolean persist)
			throws KeyVaultException {
		 
		 throw new KeyVaultException("Unimplement addKey");
	}
	
	@Override
	public int addKeyPair(final int length, final String name) throws KeyVaultException {
		// Defaults to no master key and a non-persisted key pair.
		return this.addKeyPair(length, name, null /* master */, false /* persist */);
	}

	@Override
	public int addKeyPair(final int length, final String name, final String master,
			final boolean persist) throws KeyVaultException {
		throw new KeyVaultException("Unimplement addKeyPair");
	}

	@Override
	public int addMaster(final String name) {
		log.error("Unimplement addMaster");
		return -1;
	}
	@Override
	public Certificate addSelfSignedCertificate(final String name, final int keyLength,
			final int lifetime, final String friendlyName) throws KeyVaultException {
		// Defaults to RSA_SHA1RSA signing, no store name, and overwriting an existing certificate.
		return this.addSelfSignedCertificate(name, KeyVault.SignatureAlgorithm.RSA_SHA1RSA, keyLength, lifetime, friendlyName, null/* storeName */, true /* overwriteExisting */);
	}

	@Override
	public Certificate addSelfSignedCertificate(final String name, final int keyLength,
			final int lifetime, final String friendlyName,
			final String storeName) throws KeyVaultException {
		// Same defaults as the shorter overload, but with the caller's store name.
		return this.addSelfSignedCertificate(name, KeyVault.SignatureAlgorithm.RSA_SHA1RSA, keyLength, lifetime, friendlyName, storeName, true /* overwriteExisting */);
	}

	@Override
    public Certificate addSelfSignedCertificate(final String name, final SignatureAlgorithm signatureAlgorithm,
            final int keyLength, final int lifetime, final String friendlyName, final String storeName,
            final boolean overwriteExisting) throws KeyVaultException {
		throw new KeyVaultException("Unimplement addSelfSignedCertificate");
    }

	@Override
	public int clear() {
		log.error("Unimplement clear");
		return -1;
	}

	@Override
	public byte[] decipher(final KeyName keyname, final byte[] data) throws KeyVaultException {
		// A null transform is passed down.
		return this.decipher(keyname, null /* transform */, data);
	}

	@Override
	public byte[] decipher(final KeyName keyname, final KeyVaultTransform transform, final byte[] data)
			throws KeyVaultException {
		 throw new KeyVaultException("Unimplement decipher");
	}

	@Override
	public int deriveKey(final String name, final String master, final String context)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement deriveKey");
	}

	@Override
	public byte[] encipher(final String keyname, final byte[] data) throws KeyVaultException {
		// A null transform is passed down.
		return this.encipher(keyname, null /* transform */, data);
	}

	@Override
	public byte[] encipher(final String keyname, final KeyVaultTransform transform, final byte[] data)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement encipher");
	}

	@Override
	public boolean exists(final KeyName keyname) {
		log.error("Unimplement exists");
		return false;
	}

	@Override
	public void finish() {
		log.error("Unimplement finish");
	}

	@Override
	public Certificate[] getCertificateChain(final String friendlyName) throws KeyVaultException {
		// A null store name is passed down.
		return this.getCertificateChain(friendlyName, null /* storeName */);
	}
	
	@Override
	public Certificate[] getCertificateChain(final String friendlyName, final String storeName, final ChainSelectionMode mode) throws KeyVaultException {
	    throw new KeyVaultException("Unimplement getCertificateChain");
	}

	@Override
	public Certificate[] getCertificateChain(final String friendlyName, final String storeName)
			throws KeyVaultException {
		// A null selection mode is passed down.
		return this.getCertificateChain(friendlyName, storeName, null /* mode */);
	}
	
	@Override
	public CertificateStoreCounts getCertificateCounts(final String friendlyName) throws KeyVaultException {
	    // A null store name is passed down.
	    return this.getCertificateCounts(friendlyName, null /* storeName */);
	}
	
	@Override
	public CertificateStoreCounts getCertificateCounts(final String friendlyName, final String storeName)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement getCertificateCounts");
	}

	@Deprecated
	@Override
	public PrivateKey getCertificateKey(final String friendlyName)
			throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// Looks up by friendly name alone, with a null store name.
		return this.getCertificateKey(friendlyName, null /* storeName */);
	}

    private PrivateKey getCertificateKey(final PropertyBag request, final ByteBuffer binaryIn)
            throws UnrecoverableKeyException, KeyVaultException, NoSuchAlgorithmException {
    	throw new KeyVaultException("Unimplement getCertificateKey");
    }

    @Deprecated
	@Override
	public PrivateKey getCertificateKey(final String friendlyName, final String storeName)
			throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
		final PropertyBag request = new PropertyBag();
		request.add(FRIENDLY_NAME, friendlyName);
		// The storeName key is left out of the request entirely when no store is given, rather
		// than being sent as null.
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}
		// No binary input is sent, because the lookup is by name only.
		return this.getCertificateKey(request, null /* binaryIn */);
	}

	@Deprecated
	@Override
	public PrivateKey getCertificateKey(final X500Principal issuer, final BigInteger serialNumber,
			final String storeName) throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
		throw new KeyVaultException("Unimplement getCertificateKey");
	}

	@Override
	public PrivateKey getCertificateKey(final X509Certificate certificate)
	        throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
	    // A null store name is passed down.
	    return this.getCertificateKey(certificate, null /* storeName */);
	}

	@Override
	public PrivateKey getCertificateKey(final X509Certificate certificate, final String storeName)
	        throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
	    throw new KeyVaultException("Unimplement getCertificateKey");
	}

    @Override
	public byte[] getData(final KeyName keyname, final boolean decipher) throws KeyVaultException {
    		throw new KeyVaultException("Unimplement getData");
	}

    @Override
	public byte[] getRandom(final int numBytes) throws KeyVaultException {
		// A null algorithm is passed down.
		return this.getRandom(numBytes, null /* algorithm */);
	}

	@Override
	public byte[] getRandom(final int numBytes, final String algorithm) throws KeyVaultException {
		// The numBytes form passes no seed.
		return this.getRandom(numBytes, null /* seed */, algorithm);
	}

	@Override
	public void getRandom(final byte[] seed) throws KeyVaultException {
		this.getRandom(seed, null /* algorithm */);
	}

	@Override
	public void getRandom(final byte[] seed, final String algorithm) throws KeyVaultException {
		// Passes zero bytes and discards the return value, so any result of this form can only
		// come back through the seed array.
		this.getRandom(0 /* numBytes */, seed, algorithm);
	}

	private byte[] getRandom(final int numBytes, final byte[] seed, final String algorithm)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement getRandom");
	}

	@Override
	public void setRandomSeed(final byte[] seed) throws KeyVaultException {
		// A null algorithm is passed down.
		this.setRandomSeed(seed, null);
	}

	@Override
	public void setRandomSeed(final byte[] seed, final String algorithm) throws KeyVaultException {
		throw new KeyVaultException("Unimplement setRandomSeed");
	}

	@Override
	public boolean init(final boolean rekey) {
		log.error("Unimplement init");
		return false;
	}

	@Override
	public int latest(final String name) {
		log.error("Unimplement latest");
		return -1;
	}

	@Override
	public String[] list(final String name) {
		log.error("Unimplement list");
		return null;
	}

	@Override
	public Map<String, String> info(final KeyName keyname) throws Exception {
		throw new KeyVaultException("Unimplement info");
	}

	@Override
	public int putData(final byte[] data, final String name, final String opKey) throws KeyVaultException {
		// A null transform is passed down.
		return this.putData(data, name, opKey, null);
	}
	
	@Override
	public int putData(final byte[] data, final String name, final String opKey, final KeyVaultTransform transform) throws KeyVaultException {
		 throw new KeyVaultException("Unimplement putData");
	}

	@Override
	public int removeData(final String name) {
		log.error("Unimplement removeData");
		return -1;
	}

	@Override
	public int removeKey(final String name) throws KeyVaultException {
		throw new KeyVaultException("Unimplement removeKey");
	}

	@Override
	public Certificate[] getEndEntityCertificates(final String friendlyName) throws KeyVaultException {
	    // A null store name is passed down.
	    return this.getEndEntityCertificates(friendlyName, null);
	}

    @Override
    public Certificate[] getEndEntityCertificates(final String friendlyName,
            final String storeName)
            throws KeyVaultException {
        
        throw new KeyVaultException("Unimplement getEndEntityCertificates");
    }
	
	@Override
	public void purgeInvalidCertificates(final String friendlyName, final String storeName) throws KeyVaultException {
	    // An advanceDays of 0 is passed down.
	    this.purgeInvalidCertificates(friendlyName, storeName, 0 /* advanceDays */);
	}
	
	@Override
	public void purgeInvalidCertificates(final String friendlyName, final String storeName, final int advanceDays)
			throws KeyVaultException {
		  
		 throw new KeyVaultException("Unimplement purgeInvalidCertificates");
	}
	
	@Override
	public void removeCertificate(final X500Principal issuer, final BigInteger serialNumber, final String storeName)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement removeCertificate");
	}
	
	@Override
	public void setFriendlyName(final X500Principal issuer, final BigInteger serialNumber, final String storeName, final String newFriendlyName) throws KeyVaultException {
		throw new KeyVaultException("Unimplement setFriendlyName");
	}
    
    @Override
    public CertificateValidationResults validateCertificateChain(final X509Certificate [] chain, final String subject) throws KeyVaultException {
    	throw new KeyVaultException("Unimplement validateCertificateChain");
    }

	/**
	 * Wrap the components of a validation result into a CertificateValidationResults.
	 *
	 * @param chain the validated certificate chain
	 * @param result the overall result
	 * @param certReasons string describing issues with the end-entity certificate
	 * @param chainReasons string describing issues with the chain
	 * @param certError error code for the end-entity certificate validation
	 * @param certInfo information code for the end-entity certificate validation
	 * @param chainError error code for the chain validation
	 * @param chainInfo information code for the chain validation
	 * @param chainPolicy error code for the chain policy
	 * @param selfSigned whether the certificate is self-signed
	 * @return CertificateValidationResults object for this result
	 */
	public CertificateValidationResults generateCertificateValidationResults(
	        final X509Certificate [] chain, final String result,
	        final String certReasons, final String chainReasons,
	        final int certError, final int certInfo,
	        final int chainError, final int chainInfo, final int chainPolicy,
	        final boolean selfSigned) {
	    // Thumbprint is null and friendlyNameSpecified is false for these results. The five int
	    // codes are passed in declaration order. Swapping any two of them still compiles, so the
	    // argument order here must match the constructor.
	    return new CertificateValidationResults(chain, null /* thumbprint */,
	            false /* friendlyNameSpecified */, result, certReasons, chainReasons, 
	            certError, certInfo, chainError, chainInfo, chainPolicy, selfSigned);
	}

	// ---- keys

	@Override
	public int addKeyPair(final int length, final String name, final String master) throws KeyVaultException {
		// A key pair under a master key is kept across restarts.
		return this.addKeyPair(length, name, master, true /* persist */);
	}

	@Override
	public KeyData addKeyWithExport(final int length, final String name) throws KeyVaultException {
		throw new KeyVaultException("Unimplement addKeyWithExport");
	}

	@Override
	public KeyData addKeyWithExportLegacy(final int length, final String name) throws KeyVaultException {
		throw new KeyVaultException("Unimplement addKeyWithExportLegacy");
	}

	@Override
	public byte[] getKey(final String name, final KeyName wrappingKey, final KeyVaultTransform transform)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement getKey");
	}

	@Override
	public boolean putKey(final byte[] keyBlob, final boolean overwrite) throws KeyVaultException {
		throw new KeyVaultException("Unimplement putKey");
	}

	@Override
	public int putPublic(final PublicKeyWithProof publicKeyWithProof) throws KeyVaultException {
		throw new KeyVaultException("Unimplement putPublic");
	}

	@Override
	public PublicKey getPublicKey(final KeyName keyname) throws KeyVaultException, NoSuchAlgorithmException {
		throw new KeyVaultException("Unimplement getPublicKey");
	}

	@Override
	public String id(final KeyName keyname, final String context) throws KeyVaultException {
		throw new KeyVaultException("Unimplement id");
	}

	@Override
	public int latest(final KeyName keyname) throws KeyVaultException {
		return this.latest(keyname.getFullName());
	}

	@Override
	public byte[] decipher(final KeyName keyname, final byte[] data, final KeyVaultTransform transform)
			throws KeyVaultException {
		return this.decipher(keyname, transform, data);
	}

	// ---- certificates

	@Override
	public Certificate addSelfSignedCertificate(final String name, final Signature.Algorithm signatureAlgorithm,
			final int keyLength, final int lifetime, final String friendlyName, final String storeName,
			final boolean overwriteExisting) throws KeyVaultException {
		return this.addSelfSignedCertificate(name, KeyVault.SignatureAlgorithm.valueOf(signatureAlgorithm.name()),
				keyLength, lifetime, friendlyName, storeName, overwriteExisting);
	}

	@Override
	public PrivateKey getCertificateKey(final X509Certificate certificate, final String storeName,
			final boolean export) throws UnrecoverableKeyException, KeyVaultException, NoSuchAlgorithmException {
		return this.getCertificateKey(certificate, storeName);
	}

	@Override
	public Certificate[] getEndEntityCertificates(final String friendlyName, final String storeName,
			final String subjectName, final String[] intendedUse) throws KeyVaultException {
		final List<Certificate> matching = new ArrayList<>();
		for (final Certificate certificate : this.getEndEntityCertificates(friendlyName, storeName)) {
			if (matches((X509Certificate) certificate, subjectName, intendedUse)) {
				matching.add(certificate);
			}
		}
		return matching.toArray(new X509Certificate[0]);
	}

	@Override
	public Certificate[] getCertificateChain(final String friendlyName, final String storeName,
			final String subjectName, final String[] intendedUse, final ChainSelectionMode mode)
			throws KeyVaultException {
		final Certificate[] chain = this.getCertificateChain(friendlyName, storeName, mode);
		if (chain == null || chain.length == 0 || !matches((X509Certificate) chain[0], subjectName, intendedUse)) {
			throw new KeyVaultException("No certificate chain for " + friendlyName + " matches subject "
					+ subjectName);
		}
		return chain;
	}

	/**
	 * @return true if the certificate is for subjectName (common name or DNS alternative name,
	 *         ignoring case) and allows every usage in intendedUse; null does not filter
	 */
	static boolean matches(final X509Certificate certificate, final String subjectName, final String[] intendedUse) {
		if (subjectName != null && !subjectName.equalsIgnoreCase(commonName(certificate))
				&& !dnsNames(certificate).stream().anyMatch(subjectName::equalsIgnoreCase)) {
			return false;
		}
		if (intendedUse != null && intendedUse.length > 0) {
			try {
				final List<String> usages = certificate.getExtendedKeyUsage();
				return usages != null && usages.containsAll(Arrays.asList(intendedUse));
			} catch (CertificateParsingException e) {
				return false;
			}
		}
		return true;
	}

	private static String commonName(final X509Certificate certificate) {
		try {
			for (final Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
			log.debug("Unparsable subject: " + e.getMessage());
		}
		return null;
	}

	private static List<String> dnsNames(final X509Certificate certificate) {
		final List<String> names = new ArrayList<>();
		try {
			final Collection<List<?>> alternatives = certificate.getSubjectAlternativeNames();
			if (alternatives != null) {
				for (final List<?> alternative : alternatives) {
					// Type 2 is dNSName.
					if (Integer.valueOf(2).equals(alternative.get(0))) {
						names.add((String) alternative.get(1));
					}
				}
			}
		} catch (CertificateParsingException e) {
			log.debug("Unparsable alternative names: " + e.getMessage());
		}
		return names;
	}

	@Override
	public String getCertificateHost(final X509Certificate certificate, final String storeName, final int sanIndex)
			throws KeyVaultException {
		final List<String> names = dnsNames(certificate);
		if (sanIndex >= 0 && sanIndex < names.size()) {
			return names.get(sanIndex);
		}
		return commonName(certificate);
	}

	@Override
	public String getCertificateHost(final X509Certificate certificate) throws KeyVaultException {
		return this.getCertificateHost(certificate, null /* storeName */, 0 /* sanIndex */);
	}

	@Override
	public void setFriendlyName(final X509Certificate certificate, final String storeName,
			final String newFriendlyName) throws KeyVaultException {
		this.setFriendlyName(certificate.getIssuerX500Principal(), certificate.getSerialNumber(), storeName,
				newFriendlyName);
	}

	@Override
	public void removeCertificate(final X509Certificate certificate, final String storeName) throws KeyVaultException {
		this.removeCertificate(certificate.getIssuerX500Principal(), certificate.getSerialNumber(), storeName);
	}

	@Override
	public byte[] exportCertificates(final String friendlyName, final String storeName, final String subjectName,
			final String[] intendedUse, final KeyName master, final HashAlgorithm hashAlgorithm, final int iterations)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement exportCertificates");
	}

	@Override
	public int importCertificates(final byte[] blob, final boolean overwriteExisting) throws KeyVaultException {
		throw new KeyVaultException("Unimplement importCertificates");
	}

	@Override
	public byte[] generateSignature(final String keyName, final byte[] data, final KeyVaultTransform transform)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement generateSignature");
	}

	@Override
	public byte[] signHash(final String keyName, final byte[] hash, final KeyVaultTransform transform)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement signHash");
	}

	@Override
	public void verifySignature(final KeyName keyName, final byte[] data, final byte[] signature,
			final KeyVaultTransform transform) throws KeyVaultException {
		throw new KeyVaultException("Unimplement verifySignature");
	}

	@Override
	public int getPublic(final PublicKeyWithProof publicKeyWithProof) throws KeyVaultException {
		throw new KeyVaultException("Unimplement getPublic");
	}
}
