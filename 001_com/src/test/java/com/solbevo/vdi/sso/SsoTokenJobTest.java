/*
 * Starts an in-memory directory once for the class, creates entries for two connection servers and
 * stores their public keys through LdapKeyStoreService before any test runs. Tokens are built with
 * the JJWT builder and carry the issuing server in the broker id claim. CommonJwtHandler for cs1
 * must resolve that issuer's published keys to validate them. cs2 publishes an extra unrelated key
 * ahead of its real one, so validation cannot rely on a server having a single key.
 */
package com.solbevo.vdi.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;
import com.solbevo.vdi.sso.service.impl.CommonJwtConfig;
import com.solbevo.vdi.sso.service.impl.CommonJwtHandler;
import com.solbevo.vdi.sso.service.impl.LdapKeyStoreService;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Single sign-on between connection servers: each server publishes the public keys of its token
 * key pair in the directory, and any server validates a token by the keys of the server that
 * issued it (named in the token): signature, algorithm and expiry.
 */
class SsoTokenJobTest {

    /**
     * Shared by both tests; created in start and closed in stop.
     */
    private static InMemoryLdap ldap;
    private static CommonJwtConfig config;
    private static KeyPair cs1;
    private static KeyPair cs2;

    @BeforeAll
    static void start() throws Exception {
        ldap = new InMemoryLdap();
        config = new CommonJwtConfig("ssoTest", "sso.test", "pae-SsoTestPublicKey", null, "test");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        cs1 = generator.generateKeyPair();
        cs2 = generator.generateKeyPair();
        for (String server : Arrays.asList("cs1", "cs2")) {
            // Creates the directory entry for each server that the key stores below write into.
            ldap.server().add("dn: cn=" + server + ",ou=Server,ou=Properties," + InMemoryLdap.LOCAL,
                    "objectClass: pae-VDMProperties");
        }
        // Only the public half is stored; the private keys stay in the test to sign tokens.
        new LdapKeyStoreService("cs1", config.getConfigOu(), config.getLdapObjectClass(), config.getPublicKeyAttr())
                .storePublicKeys(Collections.singletonList(cs1.getPublic()));
        // cs2 publishes its current and its previous key.
        new LdapKeyStoreService("cs2", config.getConfigOu(), config.getLdapObjectClass(), config.getPublicKeyAttr())
                .storePublicKeys(Arrays.asList(generator.generateKeyPair().getPublic(), cs2.getPublic()));
    }

    @AfterAll
    static void stop() {
        ldap.close();
    }

    /**
     * The broker id claim names the issuer, which may differ from the signer and so lets a test
     * forge a token; a negative expiresInMillis gives a token that has already expired.
     */
    private static String token(String issuer, KeyPair keys, SignatureAlgorithm algorithm, long expiresInMillis) {
        return Jwts.builder().claim(config.getJwtClaimKeyBrokerId(), issuer).setSubject("adminSSO")
                .setExpiration(new Date(System.currentTimeMillis() + expiresInMillis))
                .signWith(algorithm, keys.getPrivate()).compact();
    }

    @Test
    void tokensOfEveryServerValidateByTheirPublishedKeys() throws Exception {
        // The handler belongs to cs1 yet also validates cs2's token below, so keys are looked up
        // by the issuer named in the token.
        CommonJwtHandler handler = new CommonJwtHandler("cs1", config);
        Map<String, Object> own = handler.parseAndValidateToken(token("cs1", cs1, SignatureAlgorithm.RS384, 60000));
        assertEquals("adminSSO", own.get("sub"));
        Map<String, Object> other = handler.parseAndValidateToken(token("cs2", cs2, SignatureAlgorithm.RS384, 60000));
        assertEquals("cs2", other.get(config.getJwtClaimKeyBrokerId()));
        // Three keys were published in all, one by cs1 and two by cs2, yet the count is two, so
        // the result is not one entry per key.
        assertEquals(2, handler.getAllPublicKeys().size());
    }

    @Test
    void forgedWronglySignedAndExpiredTokensAreRejected() {
        CommonJwtHandler handler = new CommonJwtHandler("cs1", config);
        // Signed by cs2 but claiming to come from cs1.
        assertThrows(SignatureException.class,
                () -> handler.parseAndValidateToken(token("cs1", cs2, SignatureAlgorithm.RS384, 60000)));
        // The right key, but not the algorithm the cluster signs with.
        assertThrows(SignatureException.class,
                () -> handler.parseAndValidateToken(token("cs2", cs2, SignatureAlgorithm.RS256, 60000)));
        // Expired one minute ago with a correct signature, so only expiry rejects it.
        assertThrows(ExpiredJwtException.class,
                () -> handler.parseAndValidateToken(token("cs2", cs2, SignatureAlgorithm.RS384, -60000)));
        // Two dot-separated parts do not form a JWT, so parsing fails.
        assertThrows(MalformedJwtException.class, () -> handler.parseAndValidateToken("abc.def"));
    }
}
