/*
 * Verifies an RSA-signed JWT against the public keys of every configured JWT authenticator, then
 * hands the token and the issuers whose keys verified it to a subclass's buildClaims.
 * parseAndValidateToken checks the header algorithm and calls findIssuersForToken twice at most:
 * first without permission to refresh keys, then with it if no issuer matched. findIssuersForToken
 * gets each authenticator's keys from fetchPublicKeys. fetchPublicKeys reads the stored keys or
 * loads a JWK set from the authenticator's URL, writes loaded keys through JwtLdapConfig, and
 * records the fetch time in authTimestamps.
 */
package com.solbevo.vdi.broker.filters;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.solbevo.vdi.adamwrapper.objects.JwtAuthenticator;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.broker.KeyVaultJWSSigner;
import com.solbevo.vdi.common.jwt.JwtLdapConfig;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sso.service.impl.CommonJwtConfig;
import com.solbevo.vdi.sso.service.impl.CommonJwtHandler;
import com.solbevo.vdi.sso.service.impl.PrivateClaimValidationException;

import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;

public abstract class JWTAuthBaseHandler extends CommonJwtHandler implements JWTBrokerHandler {

	private static final Logger logger = Logger.getLogger(JWTAuthBaseHandler.class);
	/**
	 * Maps an authenticator id to the time in ms of its last remote key fetch that yielded at
	 * least one RSA key; fetchPublicKeys uses it to space out forced refreshes.
	 */
	private Map<String, Long> authTimestamps = new HashMap<>();

	protected JWTAuthBaseHandler(String tag, CommonJwtConfig config) {
		super(tag, config);
	}

	@Override
	public Map parseAndValidateToken(String jwt) {
		final JWSObject token;
		Set<String> allKeys;
		try {
			token = JWSObject.parse(jwt);
			JWSAlgorithm alg = token.getHeader().getAlgorithm();
			Set<JWSAlgorithm> supportedAlgorithms = KeyVaultJWSSigner.getSupportedAlgorithms();
			// Rejects any header algorithm outside the signer's supported set before any key work;
			// this UnsupportedJwtException is not caught below and reaches the caller unchanged.
			if (!supportedAlgorithms.contains(alg)) {
				throw new UnsupportedJwtException("JWTAuth:Algorithm mismatch");
			}
			// if verification fails for the first time, fetch keys from remote url
			allKeys = findIssuersForToken(token, false);
			// An empty set means no authenticator's key verified the signature, for example after
			// an issuer rotated its keys, so the second pass may reload keys from the remote URL.
			if (CollectionUtils.isEmpty(allKeys)) {
				logger.debug(
						"JWTAuth:Signature verification failed, trying again with new keys (if allowed to fetch new keys)");
				// now fetch new keys and try verification again
				allKeys = findIssuersForToken(token, true);
				if (CollectionUtils.isEmpty(allKeys)) {
					throw new SignatureException("JWTAuth:Token verification failed");
				}
			}
			// Only issuers whose keys verified the signature reach buildClaims.
			return buildClaims(token, allKeys);
		} catch (PrivateClaimValidationException | ParseException | IOException e) {
			// Parse, I/O and private-claim failures all surface as MalformedJwtException carrying
			// only the original message.
			throw new MalformedJwtException(e.getMessage());
		}
	}

	protected abstract Map buildClaims(JWSObject token, Set<String> allKeys)
			throws PrivateClaimValidationException, IOException, ParseException;

	/**
	 * Finds set of valid issuer values based on the token signature.
	 */
	private Set<String> findIssuersForToken(JWSObject token, boolean enableFetchNewKey) {
		JwtLdapConfig jwtSettings = JwtLdapConfig.getInstance();
		List<JwtAuthenticator> authenticators = jwtSettings.getJwtAuthenticators();
		Set<String> validIssuers = new HashSet<>();
		// A token can match several authenticators, and each one with a verifying key adds its
		// issuer, so the set may hold more than one issuer.
		for (JwtAuthenticator authenticator : authenticators) {
			// An exception for one authenticator only skips that authenticator. This includes a
			// failed remote fetch rethrown by fetchPublicKeys and a key that cannot be used for
			// RSA verification.
			try {
				Set<RSAKey> allPublicKeys = fetchPublicKeys(authenticator, enableFetchNewKey);
				for (RSAKey key : allPublicKeys) {
					if (token.verify(new RSASSAVerifier(key))) {
						logger.debug("JWTAuth:Token verification succeeded, authenticator id = {}", authenticator.getId());
						// remember valid issuers for this token
						validIssuers.add(authenticator.getIssuer());
					}
				}
			} catch (Exception e) {
				// failed to verify with this authenticator, continue with the other authenticators
				logger.warn("JWTAuth:Token verification failed for authenticator = {}, msg = {}", authenticator.getId(), e.getMessage());
				logger.debug("JWTAuth:Token verification failed for authenticator = " + authenticator.getId(), e);
				continue;
			}
		}
		return validIssuers;
	}

	@SneakyThrows
	private Set<RSAKey> fetchPublicKeys(JwtAuthenticator authenticator, boolean allowFetchNewKey) {
		Set<RSAKey> allPublicKeys;
		final String authId = authenticator.getId();
		// fetch only if refresh timeout has passed

		boolean isLoadFromRedis = true;
		// Stored keys are read first when refreshing is not allowed, or while the refresh interval
		// has not yet elapsed.
		if (allowFetchNewKey) {
			Long lastRefreshedTimestamp = authTimestamps.getOrDefault(authId, 0L);
			long elapsedTime = System.currentTimeMillis() - lastRefreshedTimestamp.longValue();
			int refreshIntervalInSec = authenticator.getRefreshIntervalInSec();
			logger.trace("Wait interval = {} for authenticator = {}", refreshIntervalInSec, authId);

			// With an interval of 300 s the limit is 300000 ms. A fetch 100 s ago keeps the stored
			// keys, and one 301 s ago forces a remote load. An id with no recorded fetch counts
			// from time 0, and the long cast keeps the product from overflowing int.
			if (elapsedTime >= (long) refreshIntervalInSec * 1000L) {
				isLoadFromRedis = false;
			}
		}

		allPublicKeys = Collections.emptySet();
		Set<RSAKey> publicKeys = null;
		// load the keys already stored for the authenticator
		if (isLoadFromRedis) {
			Set<String> publicKeysJson = authenticator.getPublicKeys();
			publicKeys = new HashSet<>();
			if (!CollectionUtils.isEmpty(publicKeysJson)) {
				for (String keyJson : publicKeysJson) {
					try {
						RSAKey key = null;
						// A stored entry is either a PEM certificate, whose RSA public key is
						// wrapped as an RSAKey, or JWK JSON. An entry that fails to parse is
						// logged and skipped so the rest still load.
						if (keyJson.contains("BEGIN CERTIFICATE")) {
							X509Certificate certificate = Utility.convertBase64PemToX509Certificate(keyJson);
							key = new RSAKey.Builder((RSAPublicKey) certificate.getPublicKey()).build();
						} else {
							JWK jwk = JWK.parse(keyJson);
							key = jwk.toRSAKey();
						}
						if (key != null)
							publicKeys.add(key);
					} catch (Exception e) {
						logger.warn("Failed to parse public key for authenticator = {}, msg = {}", authId, e.getMessage());
						logger.debug("Failed to parse public key for authenticator = " + authId, e);
					}
				}
				logger.trace("Reading keys {} from memory for authenticator = {}", publicKeys.size(), authId);
			}
		}

		// load from remote jwks url if cache is emoty or cache didn't load
		if (!isLoadFromRedis || publicKeys.isEmpty()) {

			// load key from jwks url
			final String dn = authenticator.getDn();
			Integer timeOut = authenticator.getTimeoutInSec();
			int connectTimeout = 0;
			int readTimeout = 0;
			// A null or non-positive timeout leaves both values at 0, which means no timeout.
			// Otherwise each gets half the timeout in ms: 5 gives 2500 ms, and 1 gives 500 ms.
			if (timeOut != null && timeOut > 0) {
				connectTimeout = (timeOut * 1000) / 2;
				readTimeout = connectTimeout;
				logger.trace("Using connectTimeout = {}, readTimeout = {} for authenticator = {}", connectTimeout, readTimeout, dn);
			}
			// A remote load runs when stored keys were skipped or none of them parsed, which can
			// happen even on the first, non-refreshing pass. A load failure is thrown out of this
			// method through @SneakyThrows, and findIssuersForToken counts it as a failure for
			// this authenticator only.
			JWKSet jwkSet = JWKSet.load(new URL(authenticator.getUrl()), connectTimeout, readTimeout, 0);
			Set<String> publicKeysJson = new HashSet<>();
			allPublicKeys = new HashSet<>();
			if (jwkSet != null) {
				for (JWK jwk : jwkSet.getKeys()) {
					// Keys that convert to no RSAKey are left out of both the returned set and the
					// JSON to be stored.
					RSAKey key = jwk.toRSAKey();
					if (key != null) {
						allPublicKeys.add(key);
						publicKeysJson.add(jwk.toJSONString());
					}
				}
			}
			logger.debug("Successfully fetched {} key(s) for authenticator = {}", allPublicKeys.size(), dn);

			// store the keys in directory server (if fetch is successful)
			if (!publicKeysJson.isEmpty()) {
				// Keys are only written when the fetch produced at least one RSA key.
				JwtLdapConfig.getInstance().storeKeysInLdap(dn, publicKeysJson);
			}

			publicKeys = allPublicKeys;
			// update last refreshed time
			if (!allPublicKeys.isEmpty()) {
				// The timestamp only moves on a fetch that yielded keys, so after an empty result
				// the next forced pass tries the URL again at once.
				authTimestamps.put(authId, System.currentTimeMillis());
			}
		}
		// The result is never null: it is either the parsed stored keys or the remotely loaded
		// set, which may be empty.
		return publicKeys;
	}
}
