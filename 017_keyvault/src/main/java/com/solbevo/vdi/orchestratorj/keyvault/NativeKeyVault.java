/*
 * Carries out the key vault operations by turning each call into a PropertyBag request sent, with
 * an optional binary buffer, to the local KeyVault message queue. It then reads typed fields or a
 * binary reply from the response. Most calls go through send, which passes the request to
 * MessageHandler.SendMsg and lets check turn a failed result into KeyVaultException, or
 * KeyVaultUnavailableException when the service is out of reach. keyRequest and certificateRequest
 * build the shared request shapes, and KeyVaultBinaryUtils converts bytes into certificates and
 * keys. Subject and key-usage filtering of certificates is done locally, after the vault returns
 * them.
 */
package com.solbevo.vdi.orchestratorj.keyvault;

import com.solbevo.vdi.logger.Logger;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.binaryResp;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

/**
 * There are no instance fields, so each call builds its own request and response bags and nothing
 * is carried from one call to the next.
 */
public class NativeKeyVault implements KeyVault {


	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(NativeKeyVault.class);

	/**
	 * These strings are the property keys of request and response bags. Each must match the name
	 * the vault service reads or writes, or the property is silently ignored on one side.
	 */
	private static final String ACTION_PERFORMED = "actionPerformed";
	private static final String ALGORITHM = "algorithm";
	private static final String BINARY_DATA_SIGNED = "binDataSigned";
	private static final String BINARY_DATA_TO_SIGN = "binDataToSign";
	private static final String BINARY_IS_CERT = "binaryIsCert";
	private static final String CERT_ERROR_CODE = "endErrorCode"
	;
	private static final String CERT_INFO_CODE = "endInfoCode";
	private static final String CERT_INVALID_REASONS = "endEntityReasons";

	/*
	 * Extra certificate information when validating a certificate.
	 */
	private static final String CERT_SELF_SIGNED = "selfSigned";
	/**
	 * The chain keys below are read by validateCertificateChain, beside the end-entity keys above,
	 * to fill CertificateValidationResults.
	 */
	private static final String CHAIN_INVALID_REASONS = "chainReasons";
	private static final String CHAIN_ERROR_CODE = "chainErrorCode";
	private static final String CHAIN_INFO_CODE = "chainInfoCode";
	private static final String CHAIN_POLICY_CODE = "policyErrorCode";
	private static final String CONTEXT = "context";
	private static final String COUNT = "count";
	private static final String COUNT_ONLY = "countOnly";
	private static final String DELETED = "Deleted";
	private static final String DERIVE_FROM_KEY = "deriveFromKey";
	private static final String ENCIPHER_GENERATION = "encipherGen";
	private static final String ENCIPHER_NAME = "encipherName";
	private static final String EX_VALIDITY_PERIOD = "exValidityPeriod";
	private static final String FRIENDLY_NAME = "friendlyName";
	private static final String GENERATION = "gen";
	private static final String HOST_NAME = "hostName";
	private static final String ISSUER_NAME = "issuerName";
	private static final String ITERATIONS = "iterations";
	private static final String KEY_LENGTH = "keyLength";
	private static final String LENGTH = "length";
	private static final String LIFETIME = "lifeTime";
	private static final String NAME = "name";
	private static final String NAMES = "names";
	private static final String NEW_FRIENDLY_NAME = "newFriendlyName";
	private static final String OVERWRITE_EXISTING = "overwriteExisting";
	private static final String OVERWRITTEN = "OverWritten";
	private static final String PERSIST = "persist";
	/**
	 * Every request, whether sent through send or directly from the private getCertificateKey,
	 * goes to this one queue.
	 */
	private static final String QUEUE_NAME = "[local]KeyVault";
	private static final String REKEY = "rekey";
	private static final String REMOVE_CERTIFICATE = "removeCert";
	private static final String RESULT = "result";
	private static final String SELECTION_MODE = "selectionMode";
	private static final String STORE_NAME = "storeName";
	private static final String ADVANCE_DAYS = "advanceDays";
	private static final String TRANSFORM = "transform";
	private static final String VALID = "valid";

    /*
     * Errors.
     */
    private static final int WIN_ERR_KEY_NOT_EXPORTABLE = -2146893813;
    /**
     * check compares response.getError() with this code and raises KeyVaultUnavailableException
     * for it, even when SendMsg itself reports success.
     */
    private static final int WIN_ERR_CERT_SERVICE_UNAVAILABLE = -2146893792;

    /*
     * Numeric values for the chain selection modes.
     */
    protected static final Map<KeyVault.ChainSelectionMode, Integer> modeToInt = new HashMap<>();

    static {
        // Only these three selection modes have a wire number; getCertificateChain looks a mode up
        // here and sends the number as SELECTION_MODE.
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
		return this.addKey(length, name, null /* master */, false /* persist */);
	}

	@Override
	public int addKey(final int length, final String name, final String master, final boolean persist)
			throws KeyVaultException {
		 
		 throw new KeyVaultException("Unimplement addKey");
	}
	
	@Override
	public int addKeyPair(final int length, final String name) throws KeyVaultException {
		// Unlike the three-argument overload further down, which persists the pair, this short
		// form passes no master and persist false.
		return this.addKeyPair(length, name, null /* master */, false /* persist */);
	}

	@Override
	public int addKeyPair(final int length, final String name, final String master,
			final boolean persist) throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		request.addInt(KEY_LENGTH, length);
		request.add(NAME, name);
		// The master key protects the key pair in the vault.
		if (null != master) {
			// ENCIPHER_NAME is left out entirely when there is no master, rather than being sent
			// as null.
			request.add(ENCIPHER_NAME, master);
		}
		request.addBool(PERSIST, persist);
		// The vault returns the new pair's generation under GENERATION, read here with 0 as the
		// default. A failed send throws before this read is reached.
		return this.send("AddKeyPair", request, null /* binaryIn */, null /* binaryOut */).getInt(GENERATION, 0);
	}

	@Override
	public int addMaster(final String name) {
		final PropertyBag request = new PropertyBag();
		request.add(NAME, name);
		try {
			// The default here is -1, so a response without GENERATION and a failure both give -1.
			return this.send("AddMaster", request, null /* binaryIn */, null /* binaryOut */).getInt(GENERATION, -1);
		} catch (KeyVaultException e) {
			// Errors are logged and swallowed rather than thrown, so callers must test for -1
			// instead of catching an exception.
			log.error("Cannot add master key " + name + ": " + e.getMessage());
			return -1;
		}
	}
	@Override
	public Certificate addSelfSignedCertificate(final String name, final int keyLength,
			final int lifetime, final String friendlyName) throws KeyVaultException {
		// The short overloads fix the signature algorithm to RSA_SHA1RSA and overwriteExisting to
		// true. This one also passes no store name, so certificateRequest leaves STORE_NAME out.
		return this.addSelfSignedCertificate(name, KeyVault.SignatureAlgorithm.RSA_SHA1RSA, keyLength, lifetime, friendlyName, null/* storeName */, true /* overwriteExisting */);
	}

	@Override
	public Certificate addSelfSignedCertificate(final String name, final int keyLength,
			final int lifetime, final String friendlyName,
			final String storeName) throws KeyVaultException {
		return this.addSelfSignedCertificate(name, KeyVault.SignatureAlgorithm.RSA_SHA1RSA, keyLength, lifetime, friendlyName, storeName, true /* overwriteExisting */);
	}

	@Override
    public Certificate addSelfSignedCertificate(final String name, final SignatureAlgorithm signatureAlgorithm,
            final int keyLength, final int lifetime, final String friendlyName, final String storeName,
            final boolean overwriteExisting) throws KeyVaultException {
		// certificateRequest adds the friendly name and store only when they are non-null. The
		// creation parameters are added to that bag afterwards.
		final PropertyBag request = certificateRequest(friendlyName, storeName);
		request.add(NAME, name);
		// The algorithm travels as its enum constant name, so renaming a SignatureAlgorithm
		// constant changes what the service receives.
		request.add(ALGORITHM, signatureAlgorithm.name());
		request.addInt(KEY_LENGTH, keyLength);
		request.addInt(LIFETIME, lifetime);
		request.addBool(OVERWRITE_EXISTING, overwriteExisting);
		final binaryResp binaryOut = new binaryResp();
		this.send("AddSelfSignedCertificate", request, null /* binaryIn */, binaryOut);
		// The new certificate arrives as bytes in binaryOut. A null parse result becomes an
		// exception, so this method returns either a certificate or throws.
		final X509Certificate certificate = KeyVaultBinaryUtils.bytesToCertificate(binaryOut.getByteBuffer());
		if (null == certificate) {
			throw new KeyVaultException("No certificate was made for " + name);
		}
		return certificate;
    }

	@Override
	public int clear() {
		log.error("Unimplement clear");
		return -1;
	}

	@Override
	public byte[] decipher(final KeyName keyname, final byte[] data) throws KeyVaultException {
		// With a null transform, decipher adds no TRANSFORM bag at all.
		return this.decipher(keyname, null /* transform */, data);
	}

	@Override
	public byte[] decipher(final KeyName keyname, final KeyVaultTransform transform, final byte[] data)
			throws KeyVaultException {
		// keyRequest sends the full key name and adds GENERATION only for a generation above 0.
		final PropertyBag request = keyRequest(keyname);
		if (null != transform) {
			// The transform's mode, padding, IV and salt travel as a nested bag, and toPropertyBag
			// leaves out any of them that match its own defaults or are empty.
			request.addBag(TRANSFORM, transform.toPropertyBag());
		}
		final binaryResp binaryOut = new binaryResp();
		// The ciphertext goes in binaryIn as a direct ByteBuffer, and the deciphered bytes come
		// back in binaryOut.
		this.send("Decipher", request, KeyVaultBinaryUtils.getDirectByteBuffer(data), binaryOut);
		return binaryOut.getByteArray();
	}

	@Override
	public int deriveKey(final String name, final String master, final String context)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement deriveKey");
	}

	@Override
	public byte[] encipher(final String keyname, final byte[] data) throws KeyVaultException {
		return this.encipher(keyname, null /* transform */, data);
	}

	@Override
	public byte[] encipher(final String keyname, final KeyVaultTransform transform, final byte[] data)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement encipher");
	}

	@Override
	public boolean exists(final KeyName keyname) {
		try {
			// RESULT is read with false as the default.
			return this.send("Exists", keyRequest(keyname), null /* binaryIn */, null /* binaryOut */).getBool(RESULT, false);
		} catch (KeyVaultException e) {
			// Any failure, including an unavailable vault, is logged and reported as false. A
			// caller therefore cannot tell a missing key from a failed lookup.
			log.error("Cannot look up key " + keyname + ": " + e.getMessage());
			return false;
		}
	}

	@Override
	public void finish() {
		log.error("Unimplement finish");
	}

	@Override
	public Certificate[] getCertificateChain(final String friendlyName) throws KeyVaultException {
		// This overload passes no store; the two-argument form then passes no mode, so no
		// SELECTION_MODE is sent.
		return this.getCertificateChain(friendlyName, null /* storeName */);
	}
	
	@Override
	public Certificate[] getCertificateChain(final String friendlyName, final String storeName, final ChainSelectionMode mode) throws KeyVaultException {
		final PropertyBag request = certificateRequest(friendlyName, storeName);
		if (null != mode) {
			// The mode's number is taken from modeToInt.
			request.addInt(SELECTION_MODE, modeToInt.get(mode));
		}
		final binaryResp binaryOut = new binaryResp();
		this.send("GetCertificateChain", request, null /* binaryIn */, binaryOut);
		// certificates returns an empty array rather than null when the vault sends no blob. The
		// length check then makes this method throw instead of ever returning an empty chain.
		final X509Certificate[] chain = certificates(binaryOut);
		if (chain.length == 0) {
			throw new KeyVaultException("No certificate chain for " + friendlyName);
		}
		return chain;
	}

	@Override
	public Certificate[] getCertificateChain(final String friendlyName, final String storeName)
			throws KeyVaultException {
		return this.getCertificateChain(friendlyName, storeName, null /* mode */);
	}
	
	@Override
	public CertificateStoreCounts getCertificateCounts(final String friendlyName) throws KeyVaultException {
	    return this.getCertificateCounts(friendlyName, null /* storeName */);
	}
	
	@Override
	public CertificateStoreCounts getCertificateCounts(final String friendlyName, final String storeName)
			throws KeyVaultException {
		// Only the request bag is used; the answer is three counters, each read with 0 as the
		// default.
		final PropertyBag response = this.send("GetCertificateCounts", certificateRequest(friendlyName, storeName),
				null /* binaryIn */, null /* binaryOut */);
		// These are passed in the order total, valid, then the EX_VALIDITY_PERIOD count.
		return new CertificateStoreCounts(response.getInt(COUNT, 0), response.getInt(VALID, 0),
				response.getInt(EX_VALIDITY_PERIOD, 0));
	}

	@Deprecated
	@Override
	public PrivateKey getCertificateKey(final String friendlyName)
			throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
		return this.getCertificateKey(friendlyName, null /* storeName */);
	}

    /**
     * This helper calls SendMsg itself instead of send, because the not-exportable error code must
     * be tested before check runs. In the other order, check would raise a generic
     * KeyVaultException and callers could not tell this case apart.
     */
    private PrivateKey getCertificateKey(final PropertyBag request, final ByteBuffer binaryIn)
            throws UnrecoverableKeyException, KeyVaultException, NoSuchAlgorithmException {
    	final PropertyBag response = new PropertyBag();
    	final binaryResp binaryOut = new binaryResp();
    	final int result = MessageHandler.SendMsg(QUEUE_NAME, "GetCertificateKey", request, response, binaryIn, binaryOut);
    	// A key the vault holds but will not hand out leaves the certificate unusable.
    	if (response.getError() == WIN_ERR_KEY_NOT_EXPORTABLE) {
    		// The not-exportable code is turned into UnrecoverableKeyException using the service's
    		// own error text.
    		throw new UnrecoverableKeyException(response.getErrorText());
    	}
    	// check runs only once the not-exportable case has been ruled out; any other failure still
    	// surfaces as KeyVaultException or KeyVaultUnavailableException.
    	check("GetCertificateKey", result, response);
    	final PrivateKey key = KeyVaultBinaryUtils.bytesToPrivateKey(binaryOut.getByteBuffer());
    	if (null == key) {
    		// An unreadable key blob is reported as UnrecoverableKeyException, the same type as a
    		// non-exportable key.
    		throw new UnrecoverableKeyException("The vault answered no readable private key");
    	}
    	return key;
    }

    @Deprecated
	@Override
	public PrivateKey getCertificateKey(final String friendlyName, final String storeName)
			throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
		final PropertyBag request = new PropertyBag();
		request.add(FRIENDLY_NAME, friendlyName);
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}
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
	    return this.getCertificateKey(certificate, null /* storeName */);
	}

	@Override
	public PrivateKey getCertificateKey(final X509Certificate certificate, final String storeName)
	        throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// The friendly name is null here, so certificateRequest sends only the store. The
		// certificate travels as a blob in binaryIn.
		final PropertyBag request = certificateRequest(null /* friendlyName */, storeName);
		// The certificate itself names the entry.
		request.addBool(BINARY_IS_CERT, true);
		return this.getCertificateKey(request, KeyVaultBinaryUtils.renderAsCertificateBlob(certificate));
	}

    @Override
	public byte[] getData(final KeyName keyname, final boolean decipher) throws KeyVaultException {
    		throw new KeyVaultException("Unimplement getData");
	}

    @Override
	public byte[] getRandom(final int numBytes) throws KeyVaultException {
		return this.getRandom(numBytes, null /* algorithm */);
	}

	@Override
	public byte[] getRandom(final int numBytes, final String algorithm) throws KeyVaultException {
		return this.getRandom(numBytes, null /* seed */, algorithm);
	}

	@Override
	public void getRandom(final byte[] seed) throws KeyVaultException {
		this.getRandom(seed, null /* algorithm */);
	}

	@Override
	public void getRandom(final byte[] seed, final String algorithm) throws KeyVaultException {
		this.getRandom(0 /* numBytes */, seed, algorithm);
	}

	private byte[] getRandom(final int numBytes, final byte[] seed, final String algorithm)
			throws KeyVaultException {
		throw new KeyVaultException("Unimplement getRandom");
	}

	@Override
	public void setRandomSeed(final byte[] seed) throws KeyVaultException {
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
		final PropertyBag request = new PropertyBag();
		request.add(NAME, name);
		try {
			// The default here is 0, but a failure returns -1, so -1 marks an error and 0 marks a
			// response without GENERATION.
			return this.send("Latest", request, null /* binaryIn */, null /* binaryOut */).getInt(GENERATION, 0);
		} catch (KeyVaultException e) {
			log.error("Cannot read the latest generation of " + name + ": " + e.getMessage());
			return -1;
		}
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
		final PropertyBag request = new PropertyBag();
		request.add(NAME, name);
		// COUNT is read with 0 as the default, so 0 comes back both when nothing was removed and
		// when the response lacks the count.
		return this.send("RemoveKey", request, null /* binaryIn */, null /* binaryOut */).getInt(COUNT, 0);
	}

	@Override
	public Certificate[] getEndEntityCertificates(final String friendlyName) throws KeyVaultException {
	    return this.getEndEntityCertificates(friendlyName, null);
	}

    @Override
    public Certificate[] getEndEntityCertificates(final String friendlyName,
            final String storeName)
            throws KeyVaultException {
        final binaryResp binaryOut = new binaryResp();
        // Unlike getCertificateChain, this method does not throw when nothing matches.
        // certificates turns a missing blob into an empty array.
        this.send("GetEndEntityCertificates", certificateRequest(friendlyName, storeName), null /* binaryIn */, binaryOut);
        return certificates(binaryOut);
    }
	
	@Override
	public void purgeInvalidCertificates(final String friendlyName, final String storeName) throws KeyVaultException {
	    // An advanceDays of 0 is passed.
	    this.purgeInvalidCertificates(friendlyName, storeName, 0 /* advanceDays */);
	}
	
	@Override
	public void purgeInvalidCertificates(final String friendlyName, final String storeName, final int advanceDays)
			throws KeyVaultException {
		final PropertyBag request = certificateRequest(friendlyName, storeName);
		// advanceDays is always sent, including 0.
		request.addInt(ADVANCE_DAYS, advanceDays);
		final PropertyBag response = this.send("PurgeInvalidCertificates", request, null /* binaryIn */, null /* binaryOut */);
		// The number of purged certificates is only logged; the caller gets nothing back.
		log.debug("Purged {} certificates {}", response.getInt(COUNT, 0), friendlyName);
	}
	
	@Override
	public void removeCertificate(final X500Principal issuer, final BigInteger serialNumber, final String storeName)
			throws KeyVaultException {
		final PropertyBag request = certificateRequest(null /* friendlyName */, storeName);
		// X500Principal.getName() gives the issuer in RFC 2253 form. Together with the serial
		// number, sent as binary, it picks out a single certificate.
		request.add(ISSUER_NAME, issuer.getName());
		this.send("RemoveCertificate", request, KeyVaultBinaryUtils.renderAsSerialNumber(serialNumber), null /* binaryOut */);
	}
	
	@Override
	public void setFriendlyName(final X500Principal issuer, final BigInteger serialNumber, final String storeName, final String newFriendlyName) throws KeyVaultException {
		final PropertyBag request = certificateRequest(null /* friendlyName */, storeName);
		request.add(ISSUER_NAME, issuer.getName());
		request.add(NEW_FRIENDLY_NAME, newFriendlyName);
		// The lookup is by issuer and serial number, as in removeCertificate; only the new
		// friendly name is added.
		this.send("SetFriendlyName", request, KeyVaultBinaryUtils.renderAsSerialNumber(serialNumber), null /* binaryOut */);
	}
    
    @Override
    public CertificateValidationResults validateCertificateChain(final X509Certificate [] chain, final String subject) throws KeyVaultException {
    	final PropertyBag request = new PropertyBag();
    	// HOST_NAME is sent only when a subject is given.
    	if (null != subject) {
    		request.add(HOST_NAME, subject);
    	}
    	// The whole chain goes as one certificate blob in binaryIn.
    	final PropertyBag response = this.send("ValidateCertificateChain", request,
    			KeyVaultBinaryUtils.renderAsCertificateBlob(chain), null /* binaryOut */);
    	// Each response field has its own default: null for the strings, 0 for the five codes and
    	// false for selfSigned.
    	return generateCertificateValidationResults(chain, response.get(RESULT, null),
    			response.get(CERT_INVALID_REASONS, null), response.get(CHAIN_INVALID_REASONS, null),
    			response.getInt(CERT_ERROR_CODE, 0), response.getInt(CERT_INFO_CODE, 0),
    			response.getInt(CHAIN_ERROR_CODE, 0), response.getInt(CHAIN_INFO_CODE, 0),
    			response.getInt(CHAIN_POLICY_CODE, 0), response.getBool(CERT_SELF_SIGNED, false));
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
	    // Results built here always carry a null thumbprint and friendlyNameSpecified false; the
	    // other values are passed through unchanged.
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
		// Both export variants share one helper and differ only in the operation name sent to the
		// service.
		return this.addKeyWithExport("AddKeyWithExport", length, name);
	}

	@Override
	public KeyData addKeyWithExportLegacy(final int length, final String name) throws KeyVaultException {
		return this.addKeyWithExport("AddKeyWithExportLegacy", length, name);
	}

	private KeyData addKeyWithExport(final String operation, final int length, final String name)
			throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		request.addInt(KEY_LENGTH, length);
		request.add(NAME, name);
		final binaryResp binaryOut = new binaryResp();
		this.send(operation, request, null /* binaryIn */, binaryOut);
		// The key material comes back as raw bytes in binaryOut. A missing answer becomes an
		// exception instead of an empty key.
		final byte[] key = binaryOut.getByteArray();
		if (null == key) {
			throw new KeyVaultException(operation + ": no key bytes for " + name);
		}
		try {
			// The algorithm label is always AES, whatever length was asked for.
			return new KeyData(key, "AES");
		} finally {
			// The finally block zeroes the returned bytes once KeyData is built, and also when its
			// constructor throws. Any KeyData holding this same array would therefore see only
			// zeros.
			Arrays.fill(key, (byte) 0);
		}
	}

	@Override
	public byte[] getKey(final String name, final KeyName wrappingKey, final KeyVaultTransform transform)
			throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		request.add(NAME, name);
		// The wrapping key goes under ENCIPHER_NAME and its generation under ENCIPHER_GENERATION.
		// This keeps them apart from NAME, which names the key being fetched.
		request.add(ENCIPHER_NAME, wrappingKey.getFullName());
		// A generation of 0 or below sends no ENCIPHER_GENERATION, matching the rule in
		// keyRequest.
		if (wrappingKey.getGen() > 0) {
			request.addInt(ENCIPHER_GENERATION, wrappingKey.getGen());
		}
		if (null != transform) {
			request.addBag(TRANSFORM, transform.toPropertyBag());
		}
		final binaryResp binaryOut = new binaryResp();
		this.send("GetKey", request, null /* binaryIn */, binaryOut);
		return binaryOut.getByteArray();
	}

	@Override
	public boolean putKey(final byte[] keyBlob, final boolean overwrite) throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		request.addBool(OVERWRITE_EXISTING, overwrite);
		// The key blob goes in binaryIn. RESULT is read with false as the default.
		return this.send("PutKey", request, KeyVaultBinaryUtils.getDirectByteBuffer(keyBlob), null /* binaryOut */)
				.getBool(RESULT, false);
	}

	@Override
	public int putPublic(final PublicKeyWithProof publicKeyWithProof) throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		// The PublicKeyWithProof object writes its own properties into the request and supplies
		// the binary body. The new generation is read from GENERATION with 0 as the default.
		publicKeyWithProof.addToBag(request);
		return this.send("PutPublic", request, publicKeyWithProof.toByteBuffer(), null /* binaryOut */)
				.getInt(GENERATION, 0);
	}

	@Override
	public PublicKey getPublicKey(final KeyName keyname) throws KeyVaultException, NoSuchAlgorithmException {
		final binaryResp binaryOut = new binaryResp();
		this.send("GetPublicKey", keyRequest(keyname), null /* binaryIn */, binaryOut);
		// A reply that does not parse as a public key becomes an exception, so null is never
		// returned.
		final PublicKey key = KeyVaultBinaryUtils.bytesToPublicKey(binaryOut.getByteBuffer());
		if (null == key) {
			throw new KeyVaultException("The vault answered no readable public key for " + keyname);
		}
		return key;
	}

	@Override
	public String id(final KeyName keyname, final String context) throws KeyVaultException {
		final PropertyBag request = keyRequest(keyname);
		if (null != context) {
			// CONTEXT is added only when a context is given. The identifier comes back as the
			// RESULT string, which may be null.
			request.add(CONTEXT, context);
		}
		return this.send("Id", request, null /* binaryIn */, null /* binaryOut */).get(RESULT, null);
	}

	@Override
	public int latest(final KeyName keyname) throws KeyVaultException {
		// Only the full name is passed on, so any generation in keyname plays no part. As with
		// latest(String), failure returns -1 rather than throwing.
		return this.latest(keyname.getFullName());
	}

	@Override
	public byte[] decipher(final KeyName keyname, final byte[] data, final KeyVaultTransform transform)
			throws KeyVaultException {
		// This overload only swaps the argument order of decipher.
		return this.decipher(keyname, transform, data);
	}

	// ---- certificates

	@Override
	public Certificate addSelfSignedCertificate(final String name, final Signature.Algorithm signatureAlgorithm,
			final int keyLength, final int lifetime, final String friendlyName, final String storeName,
			final boolean overwriteExisting) throws KeyVaultException {
		// The conversion is by constant name; valueOf throws IllegalArgumentException when
		// KeyVault.SignatureAlgorithm has no constant of the same name.
		return this.addSelfSignedCertificate(name, KeyVault.SignatureAlgorithm.valueOf(signatureAlgorithm.name()),
				keyLength, lifetime, friendlyName, storeName, overwriteExisting);
	}

	@Override
	public PrivateKey getCertificateKey(final X509Certificate certificate, final String storeName,
			final boolean export) throws UnrecoverableKeyException, KeyVaultException, NoSuchAlgorithmException {
		// The export flag is not sent; this call behaves exactly like the two-argument form.
		return this.getCertificateKey(certificate, storeName);
	}

	@Override
	public Certificate[] getEndEntityCertificates(final String friendlyName, final String storeName,
			final String subjectName, final String[] intendedUse) throws KeyVaultException {
		final List<Certificate> matching = new ArrayList<>();
		for (final Certificate certificate : this.getEndEntityCertificates(friendlyName, storeName)) {
			// The cast holds because certificates builds an X509Certificate array.
			if (matches((X509Certificate) certificate, subjectName, intendedUse)) {
				matching.add(certificate);
			}
		}
		// Building an X509Certificate array, not a Certificate array, lets exportCertificates cast
		// the result to X509Certificate[].
		return matching.toArray(new X509Certificate[0]);
	}

	@Override
	public Certificate[] getCertificateChain(final String friendlyName, final String storeName,
			final String subjectName, final String[] intendedUse, final ChainSelectionMode mode)
			throws KeyVaultException {
		// The selection mode is applied by the vault. Only the first certificate of the returned
		// chain is then checked against the subject and usages.
		final Certificate[] chain = this.getCertificateChain(friendlyName, storeName, mode);
		if (chain == null || chain.length == 0 || !matches((X509Certificate) chain[0], subjectName, intendedUse)) {
			throw new KeyVaultException("No certificate chain for " + friendlyName + " matches subject "
					+ subjectName);
		}
		return chain;
	}

	/**
	 * @return true if the certificate is for subjectName (contained in its common name or a DNS
	 *         alternative name, ignoring case, as the certificate stores find a subject) and allows
	 *         every usage in intendedUse (a certificate without extended key usages allows every
	 *         usage); null does not filter
	 */
	static boolean matches(final X509Certificate certificate, final String subjectName, final String[] intendedUse) {
		// The subject matches as a case-insensitive substring of either the common name or any DNS
		// alternative name. For example, subjectName "server01" matches a CN of "VDI-Server01".
		if (subjectName != null && !containsIgnoreCase(commonName(certificate), subjectName)
				&& !dnsNames(certificate).stream().anyMatch(name -> containsIgnoreCase(name, subjectName))) {
			return false;
		}
		// A null or empty intendedUse skips the usage test.
		if (intendedUse != null && intendedUse.length > 0) {
			try {
				final List<String> usages = certificate.getExtendedKeyUsage();
				// If the certificate has no extended key usage extension, getExtendedKeyUsage
				// returns null and every usage passes. Otherwise every requested OID must be
				// present; for example, asking for two OIDs when the certificate lists only one
				// fails.
				return usages == null || usages.containsAll(Arrays.asList(intendedUse));
			} catch (CertificateParsingException e) {
				// An extension that cannot be parsed rejects the certificate rather than letting
				// it through.
				return false;
			}
		}
		return true;
	}

	private static boolean containsIgnoreCase(final String name, final String part) {
		// A null name never matches, which covers certificates without a CN. Lower-casing uses the
		// default locale.
		return name != null && name.toLowerCase().contains(part.toLowerCase());
	}

	private static String commonName(final X509Certificate certificate) {
		try {
			// LdapName.getRdns lists the RDNs starting from the rightmost one in the string form.
			// When a subject has several CN values, the rightmost is the one returned.
			for (final Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
			// A subject that cannot be parsed yields null, which containsIgnoreCase treats as no
			// match.
			log.debug("Unparsable subject: " + e.getMessage());
		}
		return null;
	}

	private static List<String> dnsNames(final X509Certificate certificate) {
		final List<String> names = new ArrayList<>();
		try {
			// Each alternative is a list whose first element is the Integer name type and whose
			// second is the value. The collection is null when the certificate has no
			// alternative-name extension.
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
			// A parse failure is logged, and the names gathered so far are returned instead of
			// throwing.
			log.debug("Unparsable alternative names: " + e.getMessage());
		}
		return names;
	}

	@Override
	public String getCertificateHost(final X509Certificate certificate, final String storeName, final int sanIndex)
			throws KeyVaultException {
		final List<String> names = dnsNames(certificate);
		// The index picks a DNS alternative name; an index that is negative or past the end falls
		// back to the CN. For example, with two DNS names, index 1 gives the second name and index
		// 2 gives the CN, which may be null.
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
		// The certificate is reduced to its issuer and serial number, which is the lookup key the
		// vault uses.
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
		// The certificates are chosen here; the vault exports them with their private keys.
		final X509Certificate[] selected = (X509Certificate[]) this.getEndEntityCertificates(friendlyName, storeName,
				subjectName, intendedUse);
		// The vault receives the friendly name and store as well as the locally selected
		// certificates. If none match, an empty blob is still sent.
		final PropertyBag request = certificateRequest(friendlyName, storeName);
		// The master key reuses the NAME and GENERATION keys that keyRequest uses, and its
		// generation is added only when it is above 0.
		request.add(NAME, master.getFullName());
		if (master.getGen() > 0) {
			request.addInt(GENERATION, master.getGen());
		}
		// The hash algorithm goes by enum name under ALGORITHM, and the iteration count is sent as
		// given.
		request.add(ALGORITHM, hashAlgorithm.name());
		request.addInt(ITERATIONS, iterations);
		final binaryResp binaryOut = new binaryResp();
		this.send("ExportCertificates", request, KeyVaultBinaryUtils.renderAsCertificateBlob(selected), binaryOut);
		return binaryOut.getByteArray();
	}

	@Override
	public int importCertificates(final byte[] blob, final boolean overwriteExisting) throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		request.addBool(OVERWRITE_EXISTING, overwriteExisting);
		// The blob goes in binaryIn; COUNT holds the number imported, read with 0 as the default.
		return this.send("ImportCertificates", request, KeyVaultBinaryUtils.getDirectByteBuffer(blob), null /* binaryOut */)
				.getInt(COUNT, 0);
	}

	@Override
	public byte[] generateSignature(final String keyName, final byte[] data, final KeyVaultTransform transform)
			throws KeyVaultException {
		// This operation and signHash differ only in the operation name passed to sign.
		return this.sign("GenerateSignature", keyName, data, transform);
	}

	@Override
	public byte[] signHash(final String keyName, final byte[] hash, final KeyVaultTransform transform)
			throws KeyVaultException {
		return this.sign("SignHash", keyName, hash, transform);
	}

	private byte[] sign(final String operation, final String keyName, final byte[] data,
			final KeyVaultTransform transform) throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		request.add(NAME, keyName);
		// The data to sign travels inside the request bag as a binary property, not in binaryIn.
		request.addBinary(BINARY_DATA_TO_SIGN, data);
		if (null != transform) {
			request.addBag(TRANSFORM, transform.toPropertyBag());
		}
		final byte[] signature = this.send(operation, request, null /* binaryIn */, null /* binaryOut */)
				.getBinaryByteArray(BINARY_DATA_SIGNED);
		if (null == signature) {
			// A missing signature becomes an exception, so sign never returns null.
			throw new KeyVaultException(operation + ": no signature from " + keyName);
		}
		return signature;
	}

	@Override
	public void verifySignature(final KeyName keyName, final byte[] data, final byte[] signature,
			final KeyVaultTransform transform) throws KeyVaultException {
		final PropertyBag request = keyRequest(keyName);
		// The data and signature both go as binary properties, under the same keys that sign uses.
		request.addBinary(BINARY_DATA_TO_SIGN, data);
		request.addBinary(BINARY_DATA_SIGNED, signature);
		if (null != transform) {
			request.addBag(TRANSFORM, transform.toPropertyBag());
		}
		// A false or missing RESULT throws, so returning normally means the signature verified.
		if (!this.send("VerifySignature", request, null /* binaryIn */, null /* binaryOut */).getBool(RESULT, false)) {
			throw new KeyVaultException("The signature does not verify with " + keyName);
		}
	}

	@Override
	public int getPublic(final PublicKeyWithProof publicKeyWithProof) throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		publicKeyWithProof.addToBag(request);
		final binaryResp binaryOut = new binaryResp();
		final PropertyBag response = this.send("GetPublic", request, null /* binaryIn */, binaryOut);
		// The object reads the binary reply itself through applyResponse.
		publicKeyWithProof.applyResponse(binaryOut);
		final byte[] proof = response.getBinaryByteArray(BINARY_DATA_SIGNED);
		// The proof is optional. When the response has none, the object's existing proof is left
		// as it was.
		if (null != proof) {
			publicKeyWithProof.setProof(proof);
		}
		// The result is always 0; the outcome is delivered by updating publicKeyWithProof.
		return 0;
	}

	// ---- the vault service

	/**
	 * Sends the request to the vault service under the operation name.
	 *
	 * @return the response
	 * @throws KeyVaultException when the vault reports an error
	 */
	private PropertyBag send(final String operation, final PropertyBag request, final ByteBuffer binaryIn,
			final binaryResp binaryOut) throws KeyVaultException {
		// A fresh response bag is filled by SendMsg on every call and returned only after check
		// passes.
		final PropertyBag response = new PropertyBag();
		check(operation, MessageHandler.SendMsg(QUEUE_NAME, operation, request, response, binaryIn, binaryOut),
				response);
		return response;
	}

	private static void check(final String operation, final int result, final PropertyBag response)
			throws KeyVaultException {
		// This test comes before the general result test so that these cases surface as the
		// subclass. The error-code part raises even when the result is RESULT_OK. Callers that
		// catch KeyVaultException still catch it.
		if (result == MessageHandler.RESULT_NO_SUCH_QUEUE || response.getError() == WIN_ERR_CERT_SERVICE_UNAVAILABLE) {
			throw new KeyVaultUnavailableException(operation + ": " + response.formatError(result));
		}
		if (result != MessageHandler.RESULT_OK) {
			// Any other result than RESULT_OK is a plain KeyVaultException whose message combines
			// the operation and the service's formatted error.
			throw new KeyVaultException(operation + ": " + response.formatError(result));
		}
	}

	/**
	 * @return a request naming the key and, unless it is 0 (the latest), its generation
	 */
	private static PropertyBag keyRequest(final KeyName keyname) {
		final PropertyBag request = new PropertyBag();
		request.add(NAME, keyname.getFullName());
		// Negative generations are left out just like 0.
		if (keyname.getGen() > 0) {
			request.addInt(GENERATION, keyname.getGen());
		}
		return request;
	}

	/**
	 * @return a request naming the friendly name and the store, each left out when null
	 */
	private static PropertyBag certificateRequest(final String friendlyName, final String storeName) {
		final PropertyBag request = new PropertyBag();
		if (null != friendlyName) {
			request.add(FRIENDLY_NAME, friendlyName);
		}
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}
		return request;
	}

	/**
	 * @return the certificates of a certificate blob (in the machine's byte order), none when the
	 *         vault answered none
	 */
	private static X509Certificate[] certificates(final binaryResp binaryOut) {
		final byte[] blob = binaryOut.getByteArray();
		final X509Certificate[] chain = (null == blob) ? null
				: KeyVaultBinaryUtils.bytesToCertificateChain(ByteBuffer.wrap(blob).order(ByteOrder.nativeOrder()));
		// Both a missing blob and a null parse give an empty array, so callers never receive null
		// from this helper.
		return (null == chain) ? new X509Certificate[0] : chain;
	}
}
