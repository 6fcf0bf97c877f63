package com.solbevo.vdi.broker;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.sharedkeypairman.KeyPairInfo;

import java.security.MessageDigest;
import java.util.Set;

/**
 * Implementation of the JWS signer capable of signing with a keyvault key
 */
public class KeyVaultJWSSigner implements JWSSigner {
	/**
	 * One NativeKeyVault instance is shared by all signers.
	 */
	private final static NativeKeyVault keyVault;
	private final static Set<JWSAlgorithm> supportedAlgorithms;
	private final JWSAlgorithm algorithm;
	private final KeyPairInfo keyPairInfo;
	
	static {
		keyVault = new NativeKeyVault();
		// Only RS256 and RS384 are listed. sign maps RS256 to SHA-256 and any other algorithm to
		// SHA-384.
		supportedAlgorithms = Set.of(JWSAlgorithm.RS384, JWSAlgorithm.RS256);
	}
	
	/**
	 * Returns the set of supported algorithms
	 * @return Set of the supported JWSAlgorithm's
	 */
	public static Set<JWSAlgorithm> getSupportedAlgorithms() {
		return supportedAlgorithms;
	}
	
	/**
	 * Default constructor which uses the RS384 algorithm
	 * @param keyPairInfo the keyvault signing key to represent
	 */
	public KeyVaultJWSSigner(KeyPairInfo keyPairInfo) {
		// The only public constructor, so instances built from outside always use RS384.
		this(keyPairInfo, JWSAlgorithm.RS384);
	}
	
	/**
	 * Constructor for a keyvault signing key and signing algorithm
	 * @param keyPairInfo the keyvault signing key to represent
	 * @param alg the {@link JWSAlgorithm} to use for message signing
	 */
	private KeyVaultJWSSigner(KeyPairInfo keyPairInfo, JWSAlgorithm alg) {
		this.keyPairInfo = keyPairInfo;
		this.algorithm = alg;
	}

	/**
	 * Gets the algorithm used to sign the message
	 * @return the configured JWSAlgorithm object
	 */
	public JWSAlgorithm getAlgorithm() {
		return algorithm;
	}

	/**
	 * Gets the set of supported algorithms
	 * @return Set of the supported JWSAlgorithm's
	 */
	public Set<JWSAlgorithm> supportedJWSAlgorithms() {
		return getSupportedAlgorithms();
	}

	/**
	 * Method should not be called since we aren't using JCA's to sign
	 * the message contents. This method throws a RuntimeException
	 * as it should never be called.
	 */
	public JCAContext getJCAContext() {
		throw new RuntimeException("Unexpected call to getJCAContext()!");
	}

	/**
	 * Performs the signing operation with keyvault
	 * @param header Information about the current JWS signature
	 * @param signedContent The text to sign
	 * @return The signature offered by the NativeKeyVault key
	 */
	public Base64URL sign(JWSHeader header, byte[] signedContent) throws JOSEException {
		try {
			// The message is hashed here and only the hash goes to the key vault. The transform's
			// hash name must match the digest used.
			KeyVaultTransform.DigestAlgorithmName digestName = algorithm.equals(JWSAlgorithm.RS256) ? 
					KeyVaultTransform.DigestAlgorithmName.SHA256 : KeyVaultTransform.DigestAlgorithmName.SHA384;
					
			KeyVaultTransform.HashAlgorithmName hashName = algorithm.equals(JWSAlgorithm.RS256) ? 
					KeyVaultTransform.HashAlgorithmName.SHA256 : KeyVaultTransform.HashAlgorithmName.SHA384;
					
			MessageDigest digest = MessageDigest.getInstance(digestName.toString());
			digest.update(signedContent);
			byte[] hashBytes = digest.digest();
				
			KeyVaultTransform transform = 
					new KeyVaultTransform(KeyVaultTransform.EncryptionName.RSA);
			
			transform.setHashAlgorithmName(hashName);
					
			// The raw signature bytes from the key vault become the Base64URL JWS signature.
			return Base64URL.encode(keyVault.signHash(this.keyPairInfo.getName(), hashBytes, transform));
		} catch(Exception e) {
			// Any failure, including an unavailable digest, is rethrown as JOSEException naming
			// the key.
			throw new JOSEException("Failed to sign JWT using keyName=" + keyPairInfo.getName() + ": " + e.getMessage(), e);
		}
	}
}
