/*
 * Keeps one set of Hyper-V PowerShell components per provider UUID in a static cache and manages
 * their lifecycle. Building an instance first creates and connects a connector, then builds the
 * sync executor, job poller, async queue and async executor, each of which is handed this object.
 * Callers get an instance through initialize, reinitialize, createFresh or getInstance, then run
 * scripts with executeScriptSync or executeScriptAsync. When a script fails with a message that
 * matches a connection-loss pattern, the session is rebuilt in place under reconnectLock, and
 * sessionGeneration ensures that only one of several failing threads reconnects while the others
 * wait. close marks the instance closed, waits up to 30 seconds for a running reconnect, releases
 * each component and drops the instance from the cache.
 */
package com.solbevo.vdi.provider.hyperv.powershell.impl;

import com.google.gson.JsonElement;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.hyperv.common.HVConstants;
import com.solbevo.vdi.provider.hyperv.common.HVCredential;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVAsyncExecutor;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVAsyncExecutorQueue;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVConnector;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVJobPoller;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVSyncExecutor;

import java.io.Closeable;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Getter;

public class HVExecutors implements Closeable {

    private static final Logger log = Logger.getLogger(HVExecutors.class);

    /**
     * Keyed by provider UUID, so each provider has at most one entry. A closed instance can stay
     * here until initialize, close, shutdown or a replacement removes it.
     */
    private static final ConcurrentMap<String, HVExecutors> instanceCache = new ConcurrentHashMap<>();

    /**
     * Monitor that guards changes to closed, reconnecting and sessionGeneration, and that waiting
     * threads block on.
     */
    private final Object reconnectLock = new Object();
    /**
     * Increased once per reconnect attempt. Callers read it before running a script so that
     * healSessionIfNeeded can tell whether another thread has already rebuilt the session.
     */
    private volatile long sessionGeneration = 0;
    /**
     * True from the generation bump until the finally block of healSessionIfNeeded. It is volatile
     * so that waitForReconnectIfNeeded can check it without taking the lock.
     */
    private volatile boolean reconnecting = false;

    @Getter
    private final String providerUuid;

    @Getter
    private final String username;

    /**
     * The component fields are volatile because cleanup and initExecutors replace them during a
     * reconnect while other threads read them.
     */
    @Getter
    private volatile IHVSyncExecutor syncExecutor;

    @Getter
    private volatile IHVAsyncExecutor asyncExecutor;

    @Getter
    private volatile IHVJobPoller jobPoller;

    @Getter
    private volatile IHVAsyncExecutorQueue asyncExecutorQueue;

    @Getter
    private volatile IHVConnector connector;

    /**
     * Once set to true it is never reset. close and a failed reconnect set it while holding
     * reconnectLock.
     */
    private volatile boolean closed = false;

    /**
     * Used to rebuild the session during a reconnect. It is null for instances built with the
     * package-private constructor.
     */
    private final HVCredential credential;

    /**
     * Takes ready-made components and does not connect anything. username and credential stay null
     * here.
     */
    HVExecutors(String providerUuid,
                IHVConnector connector,
                IHVSyncExecutor syncExecutor,
                IHVJobPoller jobPoller,
                IHVAsyncExecutorQueue asyncExecutorQueue,
                IHVAsyncExecutor asyncExecutor) {

        this.providerUuid = Objects.requireNonNull(providerUuid, "Provider UUID cannot be null");
        this.username = null;

        this.connector = connector;
        this.syncExecutor = syncExecutor;
        this.jobPoller = jobPoller;
        this.asyncExecutorQueue = asyncExecutorQueue;
        this.asyncExecutor = asyncExecutor;
        this.credential = null;
    }

    /**
     * Connects through initExecutors. If any step fails, cleanup closes the components created so
     * far before the error is rethrown as a ProviderException.
     */
    private HVExecutors(HVCredential credential) throws ProviderException {
        this.credential = Objects.requireNonNull(credential, "Credential cannot be null");

        this.providerUuid = Objects.requireNonNull(credential.getProviderUuid(), "Provider UUID cannot be null");
        this.username = Objects.requireNonNull(credential.getUsername(), "Username cannot be null");

        log.info("Initializing HVExecutors for provider: {}, user: {}", providerUuid, username);

        try {
            initExecutors(credential);
            log.info("Successfully initialized HVExecutors for provider: {}, user: {}", providerUuid, username);
        } catch (Exception e) {
            cleanup();
            throw logAndWrap("Failed to initialize executors", e);
        }
    }

    /**
     * Returns the exception rather than throwing it, so every caller writes throw. A
     * ProviderException is returned unchanged; any other exception is wrapped with the message and
     * the provider UUID.
     */
    private ProviderException logAndWrap(String message, Exception e) {
        log.error("{} for provider: {}, user: {}", message, providerUuid, username, e);
        return (e instanceof ProviderException pe)
                ? pe
                : new ProviderException(message + " for provider: " + providerUuid, e);
    }

    /**
     * The connector is created and must connect before any executor is built. If connectToHyperV
     * returns false, no executor is created and the executor fields stay null, as they are on both
     * paths into this method.
     */
    protected void initExecutors(HVCredential credential) throws ProviderException {
        connector = createConnector(credential);
        if (connector == null)
            throw new ProviderException("Connector factory returned null", null);
        if (!connector.connectToHyperV()) {
            throw new ProviderException("Failed to connect to HyperV", null);
        }

        syncExecutor = createSyncExecutor();
        jobPoller = createJobPoller();
        asyncExecutorQueue = createAsyncExecutorQueue();
        asyncExecutor = createAsyncExecutor();
    }

    /**
     * The factory methods are protected so a subclass can substitute any component. Each executor
     * receives this instance.
     */
    protected IHVConnector createConnector(HVCredential credential) {
        return new HVConnector(credential);
    }

    protected IHVSyncExecutor createSyncExecutor() {
        return new HVPSSyncExecutor(this);
    }

    protected IHVJobPoller createJobPoller() {
        return new HVJobPoller(this);
    }

    protected IHVAsyncExecutorQueue createAsyncExecutorQueue() {
        return new HVAsyncExecutorQueue(this);
    }

    protected IHVAsyncExecutor createAsyncExecutor() {
        return new HVPSAsyncExecutor(this);
    }

    /**
     * A live cached instance is reused. Reuse is keyed only on provider UUID; the credential's
     * username is not compared. A closed entry is removed only if it is still that exact object,
     * so a concurrent replacement is kept. computeIfAbsent then builds and connects the instance,
     * so concurrent callers for one UUID end up with the same instance. A construction failure
     * leaves the cache empty for that UUID and surfaces as a RuntimeException that wraps the
     * ProviderException.
     */
    public static HVExecutors initialize(HVCredential credential) throws ProviderException {
        String providerUuid = validateCredential(credential);
        HVExecutors existingExecutors = instanceCache.get(providerUuid);
        if (existingExecutors != null && !existingExecutors.isClosed()) {
            log.info("Reusing existing HVExecutors for provider: {}", providerUuid);
            return existingExecutors;
        }

        if (existingExecutors != null) {
            instanceCache.remove(providerUuid, existingExecutors);
        }

        return instanceCache.computeIfAbsent(providerUuid, uuid -> {
            try {
                log.info("Creating new HVExecutors for provider: {}", providerUuid);
                return new HVExecutors(credential);
            } catch (ProviderException e) {
                log.error("Failed to create HVExecutors for provider: {}", providerUuid, e);
                throw new RuntimeException("Failed to create executors", e);
            }
        });
    }

    /**
     * The new instance is fully connected before it goes into the cache. If construction throws,
     * the cached instance is left untouched.
     */
    public static HVExecutors reinitialize(HVCredential credential) throws ProviderException {
        String providerUuid = validateCredential(credential);

        log.info("Reinitializing HVExecutors for provider: {}", providerUuid);

        HVExecutors newExecutors = new HVExecutors(credential); // create + fully connect before swapping into the cache
        replaceCachedExecutors(newExecutors);

        log.info("Successfully reinitialized HVExecutors for provider: {}", providerUuid);
        return newExecutors;
    }

    static HVExecutors replaceCachedExecutors(HVExecutors newExecutors) {
        Objects.requireNonNull(newExecutors, "New executors cannot be null");

        // put returns the previous entry. Its close then does a value-conditional remove, which
        // does nothing because the key now maps to the new instance.
        HVExecutors oldExecutors = instanceCache.put(newExecutors.getProviderUuid(), newExecutors);
        if (oldExecutors != null && oldExecutors != newExecutors) {
            oldExecutors.close();
        }
        return newExecutors;
    }

    /**
     * A whitespace-only UUID such as "  " is rejected. The untrimmed UUID is returned and used as
     * the cache key.
     */
    private static String validateCredential(HVCredential credential) {
        if (credential == null) {
            throw new IllegalArgumentException("Credential cannot be null");
        }
        String providerUuid = credential.getProviderUuid();
        if (providerUuid == null || providerUuid.trim().isEmpty()) {
            throw new IllegalArgumentException("Provider UUID in credential cannot be null or empty");
        }
        return providerUuid;
    }

    /**
     * Never creates an instance. Throws a ProviderException when the UUID is absent from the cache
     * or its instance is closed.
     */
    public static HVExecutors getInstance(String providerUuid) throws ProviderException {
        if (providerUuid == null || providerUuid.trim().isEmpty()) {
            throw new IllegalArgumentException("Provider UUID cannot be null or empty");
        }

        HVExecutors executors = instanceCache.get(providerUuid);
        if (executors == null) {
            log.error("No executors found for provider: {}. Call initialize() first.", providerUuid);
            throw new ProviderException("HVExecutors not initialized for provider: " + providerUuid + ". Call HVExecutors.initialize() first.", null);
        }

        if (executors.isClosed()) {
            log.error("Executors are closed for provider: {}", providerUuid);
            throw new ProviderException("HVExecutors are closed for provider: " + providerUuid, null);
        }

        log.debug("Retrieved existing HVExecutors for provider: {}", providerUuid);
        return executors;
    }

    /**
     * The generation is read before the call, so a later heal can see whether someone else already
     * reconnected. Only a ProviderException that matches a connection-loss pattern triggers a
     * heal, followed by exactly one retry; any failure during the retry propagates. For example,
     * if threads A and B both read generation 3, A bumps it to 4 and rebuilds, while B sees 4 ≠ 3,
     * waits, then retries on the new session.
     */
    public JsonElement executeScriptSync(String script) throws ProviderException {
        if (script == null || script.isBlank()) {
            throw new IllegalArgumentException("Script must not be null or blank");
        }
        waitForReconnectIfNeeded();
        long observedGeneration = sessionGeneration;
        try {
            ensureNotClosed();
            // Copying the field to a local avoids reading null part-way through when a concurrent
            // cleanup clears the field.
            IHVSyncExecutor se = syncExecutor;
            if (se == null) {
                throw new IllegalStateException("syncExecutor is null for provider: " + providerUuid);
            }
            return se.executeScript(script);
        } catch (ProviderException e) {
            if (!isConnectionLost(e)) {
                throw e;
            }
            log.warn("Broken session detected in sync executor for provider: {}. Healing session.", providerUuid, e);
            healSessionIfNeeded(observedGeneration);
            ensureNotClosed();
            IHVSyncExecutor se = syncExecutor;
            if (se == null) {
                throw new IllegalStateException("syncExecutor is null after reconnect for provider: " + providerUuid);
            }
            return se.executeScript(script);
        }
    }

    /**
     * Reconnects after a connection loss but never retries, because the remote operation may
     * already have started. Any other ProviderException is rethrown unchanged.
     */
    public String executeScriptAsync(HVOperationSpecs specs) throws ProviderException {
        waitForReconnectIfNeeded();
        long observedGeneration = sessionGeneration;
        ProviderException connectionLoss = null;
        try {
            ensureNotClosed();
            IHVAsyncExecutor ae = asyncExecutor;
            if (ae == null) {
                throw new IllegalStateException("asyncExecutor is null for provider: " + providerUuid);
            }
            return ae.executeScript(specs);
        } catch (ProviderException e) {
            if (!isConnectionLost(e)) {
                throw e;
            }
            connectionLoss = e;
            log.warn(
                    "Broken session detected in async executor for provider: {}. Healing session without retry.",
                    providerUuid,
                    e);
        }
        // Reached only after a connection loss, since every other path has already returned or
        // thrown. If the heal itself fails, its exception propagates instead of the one below.
        healSessionIfNeeded(observedGeneration);
        throw new ProviderException(
                "Async execution failed because the WinRM session was broken. "
                        + "The session was reconnected, but the async operation was not retried automatically "
                        + "to avoid duplicate remote execution.",
                connectionLoss);
    }

    /**
     * Checks closed first, and turns a ProviderException from either check into false.
     */
    public boolean isConnected() {
        if (closed) {
            return false;
        }
        try {
            return isSyncConnected() && isAsyncConnected();
        } catch (ProviderException e) {
            log.error("Error checking connection status for provider: {}", providerUuid);
            return false;
        }
    }

    /**
     * Throws IllegalStateException when the instance is closed. The same applies to the two
     * methods below.
     */
    public boolean isSyncConnected() throws ProviderException {
        ensureNotClosed();
        return syncExecutor.isConnected();
    }

    public boolean isAsyncConnected() {
        ensureNotClosed();
        return asyncExecutor.isConnected();
    }

    public boolean isAsyncClosed() {
        ensureNotClosed();
        return asyncExecutor.isClosed();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Removes the entry unconditionally before closing, so no new caller can find it. Returns true
     * only when an instance was found and closed without an exception.
     */
    public static boolean shutdown(String providerUuid) {
        if (providerUuid == null || providerUuid.trim().isEmpty()) {
            log.warn("Cannot shutdown executors: providerUuid is null or empty");
            return false;
        }

        HVExecutors executors = instanceCache.remove(providerUuid);
        if (executors != null) {
            log.info("Shutting down HVExecutors for provider: {}", providerUuid);
            try {
                executors.close();
                return true;
            } catch (Exception e) {
                log.error("Error during shutdown of executors for provider: {}", providerUuid);
                return false;
            }
        } else {
            log.info("No executors found for provider: {}", providerUuid);
            return false;
        }
    }

    /**
     * A failing close is logged and the loop goes on. clear then removes every entry present at
     * that moment, including any added during the loop.
     */
    public static void shutdownAll() {
        log.info("Shutting down all HVExecutors (total: {})", instanceCache.size());
        instanceCache.forEach((providerUuid, executors) -> {
            try {
                log.info("Shutting down HVExecutors for provider: {}", providerUuid);
                executors.close();
            } catch (Exception e) {
                log.error("Error shutting down executors for provider: {}", providerUuid, e);
            }
        });
        instanceCache.clear();
        log.info("All HVExecutors have been shut down");
    }

    /**
     * Counts every cache entry, including closed ones that have not yet been removed.
     */
    public static int getActiveExecutorCount() {
        return instanceCache.size();
    }

    /**
     * A closed instance counts as absent.
     */
    public static boolean hasExecutors(String providerUuid) {
        if (providerUuid == null) return false;
        HVExecutors executors = instanceCache.get(providerUuid);
        return executors != null && !executors.isClosed();
    }

    /**
     * A second call returns at the closed check. closed is set before waiting, so a running heal
     * sees it at its next checkpoint and stops. wait releases the lock, which lets the heal's
     * finally block acquire it and notify. cleanup runs outside the lock, and the
     * value-conditional remove leaves a replacement instance in place.
     */
    @Override
    public void close() {
        synchronized (reconnectLock) {
            if (closed)
                return;
            closed = true;
            // If a reconnect is still running after 30,000 ms, the loop breaks and cleanup runs
            // while the heal is still in progress.
            long deadline = System.currentTimeMillis() + 30_000;
            while (reconnecting) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    log.warn(
                            "close() timed out waiting for in-progress reconnect to finish for provider: {}. Proceeding with forced cleanup.",
                            providerUuid);
                    break;
                }
                try {
                    reconnectLock.wait(remaining);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    log.warn("Interrupted while waiting for in-progress reconnect during close for provider: {}. Proceeding with forced cleanup.", providerUuid);
                    break;
                }
            }
        }
        log.info("Closing HVExecutors for provider: {}, user: {}", providerUuid, username);
        try {
            cleanup();
        } finally {
            instanceCache.remove(providerUuid, this);
        }
    }

    /**
     * Closes the queue, then the poller, then the sync executor, then the async executor, and the
     * connector last. Each field is set to null before its component is closed, so a concurrent
     * cleanup finds null and skips it. Each close has its own try so that one failure does not
     * stop the rest. The executors are closed only if they implement AutoCloseable.
     */
    private void cleanup() {
        IHVAsyncExecutorQueue queueToClose = asyncExecutorQueue;
        asyncExecutorQueue = null;
        try {
            if (queueToClose != null) {
                queueToClose.close();
                log.info("Closed asyncExecutorQueue");
            }
        } catch (Exception e) {
            log.error("Error closing asyncExecutorQueue");
        }

        IHVJobPoller pollerToClose = jobPoller;
        jobPoller = null;
        try {
            if (pollerToClose != null) {
                pollerToClose.close();
                log.info("Closed jobPoller");
            }
        } catch (Exception e) {
            log.error("Error closing jobPoller");
        }

        IHVSyncExecutor syncExecToClose = syncExecutor;
        syncExecutor = null;
        try {
            if (syncExecToClose instanceof AutoCloseable closeable) {
                closeable.close();
                log.info("Closed syncExecutor");
            }
        } catch (Exception e) {
            log.error("Error closing syncExecutor");
        }

        IHVAsyncExecutor asyncExecToClose = asyncExecutor;
        asyncExecutor = null;
        try {
            if (asyncExecToClose instanceof AutoCloseable closeable) {
                closeable.close();
                log.info("Closed asyncExecutor");
            }
        } catch (Exception e) {
            log.error("Error closing asyncExecutor");
        }

        IHVConnector connectorToClose = connector;
        connector = null;
        try {
            if (connectorToClose != null) {
                connectorToClose.close();
                log.info("Closed connector");
            }
        } catch (Exception e) {
            log.error("Error closing connector");
        }

        log.info("HVExecutors closed for provider: {}, user: {}", providerUuid, username);
    }

    private void ensureNotClosed() {
        if (closed) {
            throw new IllegalStateException("HVExecutors have been closed for provider: " + providerUuid + ", user: " + username);
        }
    }

    /**
     * The result is not cached. The caller must put it in place with replaceInCache or
     * swapInCache, or close it.
     */
    public static HVExecutors createFresh(HVCredential credential) throws ProviderException {
        if (credential == null) {
            throw new IllegalArgumentException("Credential cannot be null");
        }
        String providerUuid = credential.getProviderUuid();
        if (providerUuid == null || providerUuid.trim().isEmpty()) {
            throw new IllegalArgumentException("Provider UUID cannot be null or empty");
        }
        log.info("Creating fresh HVExecutors (bypassing cache) for provider: {}, user: {}", providerUuid, credential.getUsername());
        return new HVExecutors(credential);
    }

    /**
     * Closes the displaced instance unless it is the same object or is already closed. A failure
     * while closing it is rethrown as the ProviderException built by logAndWrap, after the new
     * entry is already in place.
     */
    public static void replaceInCache(String providerUuid, HVExecutors newExecutors) {
        HVExecutors old = instanceCache.put(providerUuid, newExecutors);
        if (old != null && old != newExecutors && !old.isClosed()) {
            try {
                old.close();
                log.info("Closed old HVExecutors after cache replacement for provider: {}, old user: {}", providerUuid, old.getUsername());
            } catch (Exception e) {
                throw old.logAndWrap("Failed to close old executors during cache replacement", e);
            }
        }
    }

    /**
     * Returns the displaced instance without closing it, and the caller then owns it.
     */
    public static HVExecutors swapInCache(String providerUuid, HVExecutors newExecutors) {
        return instanceCache.put(providerUuid, newExecutors);
    }

    /**
     * Runs a query that selects the first VM host. A null result counts as a failure. A
     * ProviderException is rethrown unchanged, while any other exception, such as one caused by a
     * null syncExecutor during a reconnect, becomes CONNECTION_FAILED.
     */
    public void validateConnection() throws ProviderException {
        ensureNotClosed();
        log.debug("Validating connection for provider: {}", providerUuid);
        try {
            JsonElement result = syncExecutor.executeScript(
                    "Get-SCVMHost | Select-Object -First 1 -Property Name | ConvertTo-Json");
            if (result == null) {
                throw new ProviderException(
                        ProviderErrorType.CONNECTION_FAILED,
                        ProviderType.HYPER_V,
                        providerUuid,
                        "Connection validation returned null — possible authentication failure for provider: " + providerUuid);
            }
            log.debug("Connection validated successfully for provider: {}", providerUuid);
        } catch (ProviderException e) {
            log.error("Connection validation failed for provider: {} — credentials rejected", providerUuid, e);
            throw e;
        } catch (Exception e) {
            log.error("Unexpected error during connection validation for provider: {}", providerUuid, e);
            throw new ProviderException(
                    ProviderErrorType.CONNECTION_FAILED,
                    ProviderType.HYPER_V,
                    providerUuid,
                    "Connection validation failed for provider " + providerUuid + ": " + e.getMessage());
        }
    }

    /**
     * Walks the whole cause chain, so a match at any level counts. Each message is lower-cased
     * with Locale.ROOT, so the result does not depend on the default locale, then checked for any
     * CONNECTION_LOSS_PATTERNS entry as a substring.
     */
    private boolean isConnectionLost(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            String msg = t.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase(Locale.ROOT);
                if (HVConstants.CONNECTION_LOSS_PATTERNS.stream().anyMatch(lower::contains)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first locked block decides the outcome. If the generation has changed, another thread
     * has reconnected or is reconnecting, so this call waits for it and returns. Otherwise this
     * thread takes ownership of the reconnect and rebuilds outside the lock, which lets close take
     * the lock and set closed; that flag is checked after cleanup and again after reconnecting.
     */
    private void healSessionIfNeeded(long observedGeneration) throws ProviderException {
        synchronized (reconnectLock) {
            if (closed) {
                throw new IllegalStateException("Cannot reconnect: HVExecutors are closed for provider: " + providerUuid);
            }
            // If another thread already reconnected while we were blocked waiting for the lock,
            // skip reconnect and let the caller use the fresh session.
            if (sessionGeneration != observedGeneration) {
                while (reconnecting) {
                    try {
                        reconnectLock.wait();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new ProviderException("Interrupted while waiting for in-progress session reconnect", ie);
                    }
                }
                ensureNotClosed();
                return;
            }
            // For example, if this thread read 5, the generation becomes 6, and any thread that
            // also read 5 will wait instead of reconnecting.
            sessionGeneration++;
            reconnecting = true;
        }

        try {
            log.warn("Attempting to reconnect for provider: {}", providerUuid);
            cleanup();

            synchronized (reconnectLock) {
                if (closed) {
                    throw new IllegalStateException("HVExecutors were closed during reconnect cleanup for provider: " + providerUuid);
                }
            }

            // Rebuilds the session from the stored credential.
            initExecutors(credential);

            synchronized (reconnectLock) {
                if (closed) {
                    // close may have run its cleanup before initExecutors created the new
                    // components, so this releases them.
                    cleanup();
                    throw new IllegalStateException("HVExecutors were closed during reconnect for provider: " + providerUuid);
                }
            }

            log.info("Reconnected successfully for provider: {}", providerUuid);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure closes the instance for good and evicts it, so callers must call
            // initialize again.
            synchronized (reconnectLock) {
                this.closed = true;
            }
            cleanup();
            instanceCache.remove(providerUuid, this);
            throw logAndWrap("Failed to reconnect; executor evicted from cache", e);
        } finally {
            // Always clears the flag and wakes threads waiting in close, healSessionIfNeeded and
            // waitForReconnectIfNeeded.
            synchronized (reconnectLock) {
                reconnecting = false;
                reconnectLock.notifyAll();
            }
        }
    }

    /**
     * A lock-free fast path reads the volatile flag. After waiting, it throws if a failed
     * reconnect has closed the instance.
     */
    private void waitForReconnectIfNeeded() throws ProviderException {
        if (!reconnecting)
            return;
        synchronized (reconnectLock) {
            while (reconnecting) {
                try {
                    reconnectLock.wait();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new ProviderException("Interrupted while waiting for session reconnect", ie);
                }
            }
            ensureNotClosed();
        }
    }
}
