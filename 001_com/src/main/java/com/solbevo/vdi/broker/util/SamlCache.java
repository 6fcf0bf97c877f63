/*
 * Holds the broker's short-lived SAML state in five Guava caches on one shared instance: handoff
 * sessions, unlock handoff sessions, unlock sessions, relay-state sessions and artifact responses.
 * initCaches must run before any put or remove, because every cache field stays null until then.
 * Reads and removes go through asMap(), so a missing key yields null and the loaders, whose load
 * always throws, are not invoked. loadSamlSettings is a separate static step that fetches the
 * SAML/LDAP configuration, installs it in SamlUtil and logs each authenticator.
 */
package com.solbevo.vdi.broker.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.common.saml.SamlAuthenticator;
import com.solbevo.vdi.common.saml.SamlLdapConfiguration;
import com.solbevo.vdi.common.saml.SamlLdapUtil;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.logger.Logger;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import com.google.common.cache.CacheLoader;

public class SamlCache {
    private static Logger logger = Logger.getLogger(SamlCache.class);
	private static final SamlCache instance = new SamlCache();
	private LoadingCache handoffCache;
	private LoadingCache unlockHandoffCache;
	private LoadingCache unlockSessionCache;
	private LoadingCache relayStateCache;
	private LoadingCache artifactCache;
	private final CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();

	public final void initCaches() {
		// Expiry values are seconds from configuration, with defaults of 30, 180, 120 and 120; the
		// single unlock setting drives both unlock caches.
		int handoffCacheExpiry = this.commonConfiguration.getIntNvp("cs-samltemphandoffcacheexpiry", 30);
		int relayStateCacheExpiry = this.commonConfiguration.getIntNvp("cs-samlrelaystatecacheexpiry", 180);
		int artifactCacheExpiry = this.commonConfiguration.getIntNvp("cs-samlartifactcacheexpiry", 120);
		int unlockCacheExpiry = this.commonConfiguration.getIntNvp("cs-samlunlocktemphandoffcacheexpiry", 120);
		this.handoffCache = this.createCache(handoffCacheExpiry, false);
		// The two unlock caches expire after write, so reading an entry while polling does not
		// extend its life; handoff and relay-state entries expire only after a period with no
		// access.
		this.unlockHandoffCache = this.createCache(unlockCacheExpiry, true);
		this.unlockSessionCache = this.createCache(unlockCacheExpiry, true);
		this.relayStateCache = this.createCache(relayStateCacheExpiry, false);
		// Built directly rather than through createCache because its loader produces SamlResponse,
		// not SamlSession.
		this.artifactCache = CacheBuilder.newBuilder().expireAfterAccess((long) artifactCacheExpiry,
				TimeUnit.SECONDS).build(new SamlResponseCacheLoader());
	}

	/**
	 * For example, createCache(120, true) drops an entry 120 seconds after it was put, however
	 * often it is read; with false, each read restarts the 120 seconds.
	 */
	private LoadingCache createCache(int expirySeconds, boolean expireAfterWrite) {
		CacheBuilder builder = CacheBuilder.newBuilder();
		if (expireAfterWrite) {
			builder.expireAfterWrite((long) expirySeconds, TimeUnit.SECONDS);
		} else {
			builder.expireAfterAccess((long) expirySeconds, TimeUnit.SECONDS);
		}

		return builder.build(new SamlSessionCacheLoader());
	}

	private SamlCache() {
	}

	public static SamlCache getInstance() {
		return instance;
	}

	public final void putHandoffSession(String key, SamlSession session) {
		this.handoffCache.put(key, session);
	}

	/**
	 * The same session object is stored under two keys, so a change made through one lookup is
	 * visible through the other; removing it under one key leaves the other entry until it
	 * expires.
	 */
	public final void putUnlockSession(String handoffKey, String unlockKey, SamlSession session) {
		this.unlockHandoffCache.put(handoffKey, session);
		this.unlockSessionCache.put(unlockKey, session);
	}

	public final SamlSession getUnlockSession(String key) {
		return (SamlSession) this.unlockSessionCache.asMap().get(key);
	}

	public final void removeUnlockSession(String key) {
        this.unlockSessionCache.asMap().remove(key);
	}

	public long getAuthTimeoutMs() {
		// Reads the same key as the unlock cache expiry on every call; the default 120 gives
		// 120000 ms. The caches keep the value read in initCaches.
		int timeoutSeconds = this.commonConfiguration.getIntNvp("cs-samlunlocktemphandoffcacheexpiry", 120);
		return (long) timeoutSeconds * 1000L;
	}

	public long getPollIntervalMs() {
		int pollIntervalSeconds = this.commonConfiguration.getIntNvp("cs-samlunlockpollinterval", 10);
		return (long) pollIntervalSeconds * 1000L;
	}

	public final SamlSession removeHandoffSession(String key) {
		SamlSession session;
		// Looks in the handoff cache first, then the unlock handoff cache. Removing means a second
		// call with the same key returns null unless the session is put again.
		if ((session = (SamlSession) this.handoffCache.asMap().remove(key)) == null) {
			session = (SamlSession) this.unlockHandoffCache.asMap().remove(key);
		}

		return session;
	}

	public final void putRelayStateSession(String key, SamlSession session) {
		this.relayStateCache.put(key, session);
	}

	public final SamlSession removeRelayStateSession(String key) {
		return (SamlSession) this.relayStateCache.asMap().remove(key);
	}

	public final void putArtifactResponse(String key, SamlResponse response) {
		this.artifactCache.put(key, response);
	}

	public final SamlResponse removeArtifactResponse(String key) {
		return (SamlResponse) this.artifactCache.asMap().remove(key);
	}

    public static void loadSamlSettings() {
        // The configuration is installed in SamlUtil before logging; one line is logged per
        // authenticator, and nothing when there are none.
        SamlLdapConfiguration samlConfiguration = SamlLdapUtil.fetchSamlSettings();
        SamlUtil.setSamlConfiguration(samlConfiguration);
        if (samlConfiguration.hasAuthenticators()) {
            Iterator iterator = samlConfiguration.getAuthenticators().iterator();

            while (iterator.hasNext()) {
                SamlAuthenticator authenticator = (SamlAuthenticator) iterator.next();
                logger.info(
                        "SAML settings - enabled: "
                        + samlConfiguration.isSamlAuthEnabled()
                        + ", required: "
                        + samlConfiguration.isSamlAuthRequired()
                        + ", authenticator: "
                        + authenticator);
            }
        }
    }

	/**
	 * Sessions are only put by the broker; a miss loads nothing.
	 */
	private static final class SamlSessionCacheLoader extends CacheLoader<Object, SamlSession> {
		@Override
		public SamlSession load(Object key) throws Exception {
			throw new Exception("No SAML session for " + key);
		}
	}

	/**
	 * Responses are only put by the broker; a miss loads nothing.
	 */
	private static final class SamlResponseCacheLoader extends CacheLoader<Object, SamlResponse> {
		@Override
		public SamlResponse load(Object key) throws Exception {
			throw new Exception("No SAML response for " + key);
		}
	}
}
