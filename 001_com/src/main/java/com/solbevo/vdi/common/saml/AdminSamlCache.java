package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.logger.Logger;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Short-lived state of admin SAML logins: the pending authentication requests (by request ID)
 * and the one-time artifacts handed to the admin console once a response was accepted. Entries
 * are taken out when used. After shutdown every call throws IllegalStateException.
 */
public final class AdminSamlCache {

    private static final Logger logger = Logger.getLogger(AdminSamlCache.class);
    private static final long SESSION_EXPIRY_SECONDS = 180;
    private static final long ARTIFACT_EXPIRY_SECONDS = 120;
    private static final AdminSamlCache instance = new AdminSamlCache();

    /**
     * A pending login: whom it is bound to and the relay state sent with the request.
     */
    public record AdminSamlSession(String bindingId, String relayState, String userAgent) {
    }

    /**
     * An accepted login waiting to be redeemed by the admin console.
     */
    public record AdminSamlArtifact(String upn, String bindingId, String userAgent) {
    }

    private final Cache<String, AdminSamlSession> sessions =
            CacheBuilder.newBuilder().expireAfterWrite(SESSION_EXPIRY_SECONDS, TimeUnit.SECONDS).build();
    private final Cache<String, AdminSamlArtifact> artifacts =
            CacheBuilder.newBuilder().expireAfterWrite(ARTIFACT_EXPIRY_SECONDS, TimeUnit.SECONDS).build();
    private volatile boolean shutDown;

    private AdminSamlCache() {
    }

    public static AdminSamlCache getInstance() {
        return instance;
    }

    private void ensureRunning() {
        if (shutDown) {
            throw new IllegalStateException("AdminSamlCache is shut down");
        }
    }

    public void putSession(String requestId, String bindingId, String relayState, String userAgent) {
        ensureRunning();
        sessions.put(requestId, new AdminSamlSession(bindingId, relayState, userAgent));
    }

    /**
     * @return the pending login of the request, or null if unknown or expired
     */
    public AdminSamlSession removeSession(String requestId) {
        ensureRunning();
        return requestId == null ? null : sessions.asMap().remove(requestId);
    }

    public void putArtifact(String artifact, String upn, String bindingId, String userAgent) {
        ensureRunning();
        artifacts.put(artifact, new AdminSamlArtifact(upn, bindingId, userAgent));
    }

    /**
     * @return the accepted login of the artifact, or null if unknown, expired or already redeemed
     */
    public AdminSamlArtifact removeArtifact(String artifact) {
        ensureRunning();
        return artifact == null ? null : artifacts.asMap().remove(artifact);
    }

    public void shutdown() {
        ensureRunning();
        shutDown = true;
        sessions.invalidateAll();
        artifacts.invalidateAll();
        logger.debug("Admin SAML cache shut down");
    }
}
