package com.solbevo.vdi.sso.service;

import com.solbevo.vdi.sso.service.impl.KeyPairNativeStorageException;
import com.solbevo.vdi.sso.service.impl.LdapKeyStoreException;
import com.solbevo.vdi.sso.service.impl.PrivateClaimValidationException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.naming.directory.Attributes;

/**
 * APIs to generate and parse JWTs.
 */
public interface JwtHandler {
    /**
     * Generate a new token using JWT reserved claims where no custom header parameters are needed.
     */
    String generateToken(Map<String, Object> claims, int tokenValidityMinutes) throws KeyPairNativeStorageException;

    /**
     * Generate a new token using JWT reserved claims and optional JWT header parameters.
     */
    String generateToken(Map<String, Object> claims, Map<String, Object> header, int tokenValidityMinutes) throws KeyPairNativeStorageException;

    /**
     * Parse and validate signature of the token.
     */
    Map<String, Object> parseAndValidateToken(String jsonWebToken) throws LdapKeyStoreException, ExpiredJwtException, UnsupportedJwtException,
            MalformedJwtException, SignatureException, IllegalArgumentException;

    List<Attributes> getAllPublicKeys() throws LdapKeyStoreException;

    List<X509Certificate> getAllCertificates() throws KeyPairNativeStorageException;

    Map<String, Object> validateAndProcessPrivateClaims(Claims jwtClaims, Map<String, Object> customClaims)
            throws PrivateClaimValidationException;
}
