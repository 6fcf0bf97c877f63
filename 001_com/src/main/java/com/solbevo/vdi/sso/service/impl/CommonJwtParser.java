package com.solbevo.vdi.sso.service.impl;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.SigningKeyResolverAdapter;
import java.security.Key;

/**
 * Parses signed tokens with one public key, accepting only the signature algorithm this cluster
 * signs with: a token whose header names another algorithm fails as a bad signature before its
 * signature is checked.
 */
public class CommonJwtParser {

    private final JwtParser parser = Jwts.parser();

    private SignatureAlgorithm algorithm;

    private Key signingKey;

    /**
     * @param seconds how far expiry and not-before may be off between the clocks of the nodes
     */
    public void setClockSkewSeconds(long seconds) {
        parser.setAllowedClockSkewSeconds(seconds);
    }

    /**
     * @param algorithm the only signature algorithm accepted
     */
    public CommonJwtParser setAlgorithm(SignatureAlgorithm algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    /**
     * @param audience the audience ("aud") the token must name
     */
    public CommonJwtParser requireAudience(String audience) {
        parser.requireAudience(audience);
        return this;
    }

    /**
     * @param subject the subject ("sub") the token must name
     */
    public CommonJwtParser requireSubject(String subject) {
        parser.requireSubject(subject);
        return this;
    }

    /**
     * @param key the public key that must verify the signature
     */
    public CommonJwtParser setSigningKey(Key key) {
        this.signingKey = key;
        return this;
    }

    /**
     * Checks the algorithm, signature, expiry and not-before time of the token.
     *
     * @return the token with its claims
     */
    public Jws<Claims> parseClaimsJws(String jsonWebToken) {
        parser.setSigningKeyResolver(new SigningKeyResolverAdapter() {
            @Override
            public Key resolveSigningKey(JwsHeader header, Claims claims) {
                if (algorithm != null && !algorithm.getValue().equals(header.getAlgorithm())) {
                    throw new SignatureException("Token signed with " + header.getAlgorithm()
                            + ", expected " + algorithm.getValue());
                }
                return signingKey;
            }
        });
        return parser.parseClaimsJws(jsonWebToken);
    }
}
