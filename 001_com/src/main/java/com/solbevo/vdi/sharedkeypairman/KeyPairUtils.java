/*
 * Decrypts a password that was encrypted with an AES key, where that AES key was itself encrypted
 * with an RSA key held in the keyvault. decryptPassword Base64-decodes the wrapped key and hands
 * it to decryptUsingKeyVault. That method finds the keypair for the keyId in the SSO password
 * encryption keypair service, reverses the bytes and deciphers them with RSA PKCS#1 under the
 * keypair's key name. The recovered bytes become the AES key that getDecryptedBytes uses on the
 * Base64-decoded password.
 */
package com.solbevo.vdi.sharedkeypairman;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

/*
 * Helpers for decrypting passwords protected by the SSO password encryption keypairs.
 */

public class KeyPairUtils {

	private static final Logger log = Logger.getLogger(KeyPairUtils.class);
	private static final String CIPHER_TRANSFORMATION = "AES/CFB8/PKCS5Padding";

	/**
	 * One NativeKeyVault instance is shared by every decrypt call.
	 */
	private static final KeyVault keyVault = new NativeKeyVault();

	/**
	 * Returns the raw plaintext bytes, not a String. It throws if either Base64 input is
	 * malformed, the keyId is unknown, or RSA or AES decryption fails.
	 */
	public static byte[] decryptPassword(String encPassword, String encSymmetricKeyString, String keyId)
			throws Exception {

		byte[] encSymmetricKey = Base64.getDecoder().decode(encSymmetricKeyString);

		byte[] symmetricKey = decryptUsingKeyVault(encSymmetricKey, keyId);

		// The whole unwrapped value is used as the AES key, so its length must be a valid AES size
		// (16, 24 or 32 bytes) or cipher init fails.
		SecretKey aesWrappingKey = new SecretKeySpec(symmetricKey, 0, symmetricKey.length, "AES");

		byte[] encPasswordBytes = Base64.getDecoder().decode(encPassword);
		return getDecryptedBytes(encPasswordBytes, aesWrappingKey);

	}

	private static byte[] decryptUsingKeyVault(byte[] encryptedBytes, String keyId) throws KeyVaultException {

		// Lookup KeyPair info from KeyId
		KeyPairInfo kpInfo = KeyPairServiceFactory
				.getKeyPairService(SsoPwdEncKeyPairService.SSO_PWD_ENC_KEYPAIR_SERVICE_NAME)
				.getKeyPairInfo(keyId);
		// An unknown keyId stops decryption here with a KeyVaultException, before the keyvault is
		// called.
		if (kpInfo == null) {
			log.error("Failed to lookup keyId: {} in keypair service: {}",
					new Object[] { keyId, SsoPwdEncKeyPairService.SSO_PWD_ENC_KEYPAIR_SERVICE_NAME });
			throw new KeyVaultException("Decryption failed. Failed to lookup keyId: " + keyId);
		}

		// Reverse the byte order of the encrypted key before deciphering it
		ArrayUtils.reverse(encryptedBytes);

		// Set RSA with PKCS#1 padding.
		KeyVaultTransform transform = new KeyVaultTransform(KeyVaultTransform.EncryptionName.RSA, null, null,
				KeyVaultTransform.RsaPadding.PKCS1Padding);

		// Decrypt using the keypair's key name.
		return keyVault.decipher(kpInfo.getKeyName(), encryptedBytes, transform);
	}

	private static byte[] getDecryptedBytes(byte[] dataBytes, SecretKey symmetricKey) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		// The input is the IV followed by the ciphertext. AES has a 16-byte block, so a 48-byte
		// input gives IV bytes 0 to 15 and ciphertext bytes 16 to 47.
		byte[] iv = Arrays.copyOfRange(dataBytes, 0, cipher.getBlockSize());
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, symmetricKey, ivSpec);

		byte[] textToDecipher = Arrays.copyOfRange(dataBytes, cipher.getBlockSize(), dataBytes.length);

		// doFinal also removes the PKCS5 padding, so the result can be shorter than the
		// ciphertext.
		return cipher.doFinal(textToDecipher);
	}

}
