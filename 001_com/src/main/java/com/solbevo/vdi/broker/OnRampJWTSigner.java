/*
 * Adapts OnRampKeyManager to the Nimbus JWSSigner interface. The JWT library passes the signing
 * input to sign, which has the key manager produce the signature and returns it Base64URL-encoded.
 */
package com.solbevo.vdi.broker;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;
import com.solbevo.vdi.servercommon.onramp.OnRampKeyManager;

import java.nio.ByteBuffer;
import java.util.Set;

public class OnRampJWTSigner implements JWSSigner {

    private static final Set<JWSAlgorithm> supportedAlgorithms;
    private static final JWSAlgorithm signingAlgorithm;
    
    static {
        supportedAlgorithms = Set.of(JWSAlgorithm.RS384, JWSAlgorithm.RS256);
        // RS256 is listed as supported, but tokens built by OnRampJWTHandler use this RS384 value
        // in their header.
        signingAlgorithm = JWSAlgorithm.RS384;
    }
    
    public static Set<JWSAlgorithm> getSupportedAlgorithms() {
        return supportedAlgorithms;
    }
    
    public static JWSAlgorithm getSigningAlgorithm() {
        return signingAlgorithm;
    }
    
    public Set<JWSAlgorithm> supportedJWSAlgorithms() {
        return supportedAlgorithms;
    }

    @Override
    public JCAContext getJCAContext() {
        return null;
    }

    @Override
    public Base64URL sign(JWSHeader header, byte[] signingInput) throws JOSEException {
        
        try {
            ByteBuffer signature = OnRampKeyManager.signHash(signingInput);
            // The whole backing array of the buffer is encoded, regardless of its position and
            // limit. Any failure becomes a JOSEException, which the library passes back to the
            // caller of sign.
            return Base64URL.encode(signature.array());
        } catch (Exception ex) {
            throw new JOSEException("Failed to sign On Ramp JWT", ex);
        }
    }
}
