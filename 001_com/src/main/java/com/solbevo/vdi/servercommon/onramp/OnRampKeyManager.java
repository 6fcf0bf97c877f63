/*
 * Static client that sends On-Ramp key pair commands to the OnRampKeyManager message queue and
 * turns any non-zero result into a MessageHandlerException carrying the response's formatted
 * error. Init, rotate and clear send empty requests and read nothing back. getPublicKeyInfoMap
 * decodes the binary reply into a map of Base64 strings. signHash hashes the input locally with
 * SHA-384 and asks the receiver to RSA-sign the digest. No state is kept between calls.
 */
package com.solbevo.vdi.servercommon.onramp;

import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.binaryResp;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultBinaryUtils;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * KeyVault interface for managing pair key required for On-Ramp
 */
public class OnRampKeyManager {

    private static final Logger log = Logger.getLogger(OnRampKeyManager.class);

    /**
     * Every command in this class goes to this queue; the command names below must match what the
     * receiver handles.
     */
    private static final String QUEUE_NAME = "OnRampKeyManager";
    private static final String CMD_ON_RAMP_INIT = "InitOnRampKeyPair";
    private static final String CMD_ON_RAMP_ROTATE = "RotateOnRampKeyPair";
    private static final String CMD_ON_RAMP_CLEAR = "UninitOnRampKeyPair";
    private static final String CMD_ON_RAMP_GET_PUBLIC = "GetPublicKey";
    private static final String CMD_ON_RAMP_SIGN_HASH = "SignHash";
    private static final String BINDATA_TO_SIGN = "binDataToSign";
    private static final String TRANSFORM = "transform";
    /**
     * Binary item holding the signature in signHash and the metadata in getPublicKeyInfoMap.
     */
    private static final String BINARY_DATA_SIGNED = "binDataSigned";


    /**
     * @throws MessageHandlerException if sending the message fails.
     */
    public static void initOnRampKeyPair() throws MessageHandlerException {
        PropertyBag request = new PropertyBag();
        PropertyBag response = new PropertyBag();

        // Zero means success; any other code is reported through response.formatError.
        int result = MessageHandler.SendMsg(QUEUE_NAME, CMD_ON_RAMP_INIT, request, response);

        if (result != 0) {
            throw new MessageHandlerException("initOnRampKeyPair: " + response.formatError(result));
        }
    }

    /**
     * @throws MessageHandlerException if sending the message fails.
     */
    public static void rotateOnRampKeyPair() throws MessageHandlerException {
        PropertyBag request = new PropertyBag();
        PropertyBag response = new PropertyBag();

        int result = MessageHandler.SendMsg(QUEUE_NAME, CMD_ON_RAMP_ROTATE, request, response);

        if (result != 0) {
            throw new MessageHandlerException("rotateOnRampKeyPair: " + response.formatError(result));
        }
    }

    /**
     * @throws MessageHandlerException if sending the message fails.
     */
    public static void clearOnRampKeyPair() throws MessageHandlerException {
        PropertyBag request = new PropertyBag();
        PropertyBag response = new PropertyBag();

        int result = MessageHandler.SendMsg(QUEUE_NAME, CMD_ON_RAMP_CLEAR, request, response);

        if (result != 0) {
            throw new MessageHandlerException("clearOnRampKeyPair: " + response.formatError(result));
        }
    }

    /**
     * @throws MessageHandlerException if sending the message fails or the public key cannot be decoded.
     */
    public static Map<String, String> getPublicKeyInfoMap() throws MessageHandlerException {
        PropertyBag request = new PropertyBag();
        PropertyBag response = new PropertyBag();
        // Receives the binary part of the reply, which holds the encoded public key.
        binaryResp binaryOut = new binaryResp();

        // The null buffer means the request carries no binary payload.
        int result = MessageHandler.SendMsg(QUEUE_NAME, CMD_ON_RAMP_GET_PUBLIC, request, response,
                (ByteBuffer) null, binaryOut);

        if (result != 0) {
            throw new MessageHandlerException("getPublicKey: " + response.formatError(result));
        }

        try {
            Map<String, String> keyInfoMap = new HashMap<>();
            // Decoding the key bytes can throw NoSuchAlgorithmException, which is converted below.
            final PublicKey publicKey = KeyVaultBinaryUtils.bytesToPublicKey(binaryOut.getByteBuffer());
            // The key's standard encoding is Base64 encoded under "publicKey".
            keyInfoMap.put("publicKey", Base64.encodeToString(publicKey.getEncoded())); //not encrypted!
            keyInfoMap.put("metadata", Base64.encodeToString(response.getBinary(BINARY_DATA_SIGNED).array()));
            // "id" falls back to an empty string when the response lacks it.
            keyInfoMap.put("id", response.get("id", ""));

            return keyInfoMap;

        } catch (NoSuchAlgorithmException e) {
            // Only this checked exception is converted; runtime errors from decoding propagate
            // unchanged.
            throw new MessageHandlerException("Error occurred while retrieving public key.");
        }
    }

    /**
     * @throws NoSuchAlgorithmException refer to KeyVault Java interface
     * @throws KeyVaultException refer to KeyVault Java interface
     * @throws MessageHandlerException if sending the message fails.
     */
    public static ByteBuffer signHash(byte[] signingInput) throws NoSuchAlgorithmException, KeyVaultException, MessageHandlerException {
        PropertyBag request = new PropertyBag();
        PropertyBag response = new PropertyBag();

        // Hashing happens locally, so the request carries only the 48-byte SHA-384 digest, not the
        // signing input.
        MessageDigest md = MessageDigest.getInstance(KeyVaultTransform.DigestAlgorithmName.SHA384.toString());
        md.update(signingInput);
        byte[] digest = md.digest();
        // Tells the signer to use RSA with SHA-384, matching the digest computed above.
        KeyVaultTransform transform = new KeyVaultTransform(KeyVaultTransform.EncryptionName.RSA);
        transform.setHashAlgorithmName(KeyVaultTransform.HashAlgorithmName.SHA384);
        request.addBinary(BINDATA_TO_SIGN, digest);
        request.addBag(TRANSFORM, transform.toPropertyBag());

        int result = MessageHandler.SendMsg(QUEUE_NAME, CMD_ON_RAMP_SIGN_HASH, request, response);

        if (result != 0) {
            throw new MessageHandlerException("signHash: " + response.formatError(result));
        }

        // The signature bytes from the reply are returned as the response's buffer.
        return response.getBinary(BINARY_DATA_SIGNED);
    }

}
