/*
 * Signs byte arrays and checks signatures with a signature algorithm chosen by name and obtained
 * through JCA.newSignature. The three checked JCA exceptions caught here are rethrown as
 * SecurityManagerException. sign returns the signature bytes. validate returns nothing and throws
 * on a mismatch, so a caller knows it succeeded only because no exception was raised.
 */
package com.solbevo.vdi.crypto;

import com.solbevo.vdi.commonutils.JCA;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Wrapper class for compartmentalizing the logic and dependencies needed to sign and validate if needed
 *
 */
public class MessageSigning {
    public static byte[] sign(final String algorithm, final PrivateKey privateKey, final byte[] data) throws SecurityManagerException {
        try {
            final Signature signature = JCA.newSignature(algorithm);
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (final NoSuchAlgorithmException e) {
            throw new SecurityManagerException("Invalid algorithm: " + algorithm);
        } catch (final InvalidKeyException e) {
            throw new SecurityManagerException(e.getMessage(), e);
        } catch (final SignatureException e) {
            throw new SecurityManagerException(e.getMessage(), e);
        }
    }

    public static void validate(final String algorithm, final PublicKey publicKey, final byte[] data, final byte[] signature) throws SecurityManagerException {
        try {
            final Signature sign = JCA.newSignature(algorithm);
            sign.initVerify(publicKey);
            sign.update(data);
            // verify reports a wrong signature by returning false rather than throwing. Raising
            // the exception here lets a caller handle a mismatch through the same exception type
            // as the other failures.
            if (!sign.verify(signature)) {
                throw new SecurityManagerException("Signature mismatch");
            }
        } catch (final NoSuchAlgorithmException e) {
            throw new SecurityManagerException("Invalid algorithm: " + algorithm);
        } catch (final InvalidKeyException e) {
            throw new SecurityManagerException(e.getMessage(), e);
        } catch (final SignatureException e) {
            throw new SecurityManagerException(e.getMessage(), e);
        }
    }
}
