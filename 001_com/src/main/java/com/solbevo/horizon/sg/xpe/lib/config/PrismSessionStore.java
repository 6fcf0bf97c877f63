package com.solbevo.horizon.sg.xpe.lib.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Thread-safe store for the Prism session cookies, keyed by host. Cookies are shared with
 * every client built from the same {@link ConnectionManager} via {@link PrismCookieJar}.
 */
@Slf4j
public class PrismSessionStore {

    /**
     * Default for the HTTP client read/write/connect timeouts below, used when no
     * {@code xpe.http.*} system property overrides it or the override is missing or out of range.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 10;
    /**
     * Largest accepted value for any of the {@code xpe.http.*} timeout overrides; anything
     * larger (or not above 0) is ignored and the default used.
     */
    private static final int MAX_TIMEOUT_SECONDS = 60;
    /**
     * Extra margin added on top of the three HTTP client timeouts comprising
     * {@link #REFRESH_WAIT_MILLIS}.
     */
    private static final long REFRESH_WAIT_MARGIN_MILLIS = 5_000;
    /**
     * Upper bound a caller waits for another caller's in-flight re-authentication before
     * giving up and authenticating on its own. Derived from the connect, read and write
     * timeouts (read from system properties, falling back to {@link #DEFAULT_TIMEOUT_SECONDS})
     * plus {@link #REFRESH_WAIT_MARGIN_MILLIS}.
     */
    static final long REFRESH_WAIT_MILLIS = computeRefreshWaitMillis();

    /**
     * Computed once at class load, so later property changes have no effect. Defaults give
     * (10+10+10)*1000 + 5000 = 35000 ms; the maximum is 185000 ms.
     */
    private static long computeRefreshWaitMillis() {
        long totalSeconds = timeoutSeconds("xpe.http.conn.timeout.seconds")
                + timeoutSeconds("xpe.http.read.timeout.seconds")
                + timeoutSeconds("xpe.http.write.timeout.seconds");
        return totalSeconds * 1000 + REFRESH_WAIT_MARGIN_MILLIS;
    }

    /**
     * Reads a timeout override from {@code propertyName}, falling back to
     * {@link #DEFAULT_TIMEOUT_SECONDS} if absent, unparseable, or not above 0 and at or below
     * {@link #MAX_TIMEOUT_SECONDS}.
     */
    private static int timeoutSeconds(String propertyName) {
        try {
            // An absent property parses "" and falls into the NumberFormatException branch. Values
            // "0" or "61" both yield 10.
            int value = Integer.parseInt(System.getProperty(propertyName, ""));
            if (value <= 0 || value > MAX_TIMEOUT_SECONDS) {
                return DEFAULT_TIMEOUT_SECONDS;
            }
            return value;
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT_SECONDS;
        }
    }

    /**
     * Keyed by host alone, so different ports or schemes on one host share a session.
     */
    private final Map<String, List<Cookie>> cookiesByHost = new ConcurrentHashMap<>();
    /**
     * Guards refreshInProgress and writes to generation; refreshInProgress is a plain boolean
     * because it is only touched under this lock.
     */
    private final Object refreshLock = new Object();

    /**
     * Monotonically increasing count of saved sessions, bumped under {@code refreshLock} on
     * every {@link #save} that stores live cookies. A caller captures it before a call so that,
     * if that call is later rejected (401), it can tell whether another caller has since
     * re-authenticated and the session is already fresh. Read without the lock in
     * {@link #generation()}.
     */
    private volatile long generation = 0;

    /** True while exactly one caller is re-authenticating. */
    private boolean refreshInProgress = false;

    /** @return true if a Prism session has been established and not yet invalidated. */
    public boolean hasSession() {
        // True while any host holds cookies, even expired ones that load() has not pruned yet.
        return !cookiesByHost.isEmpty();
    }

    /** @return the current session generation; see field {@code generation}. */
    public long generation() {
        return generation;
    }

    /** Stores the Prism session cookies returned in a response for the given host. */
    public void save(HttpUrl url, List<Cookie> cookies) {
        // Responses without cookies leave the generation unchanged and do not count as a renewal.
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Cookies without Expires or Max-Age get OkHttp's far-future expiresAt and are kept.
        List<Cookie> live = cookies.stream()
                .filter(c -> c.expiresAt() > now)
                .collect(Collectors.toList());
        if (live.isEmpty()) {
            return;
        }
        // Whether this host had no session before this write; used only for the log label.
        boolean firstForHost = cookiesByHost.merge(url.host(), live,
                (held, fresh) -> mergeCookies(held, fresh, cookies)) == live;

        // Advance the generation and wake callers waiting in beginRefresh().
        long generationNow;
        synchronized (refreshLock) {
            // Every save advances the generation, ordinary renewals included, so any stored cookie
            // makes a waiting beginRefresh return false.
            generation++;
            generationNow = generation;
            refreshLock.notifyAll();
        }
        log.info("[prism-session] {} session for {} (cookies={}, generation={})",
                firstForHost ? "established" : "renewed", url.host(), names(live),
                generationNow);
    }

    /** @return the current, non-expired Prism session cookies for the host (empty if none). */
    public List<Cookie> load(HttpUrl url) {
        List<Cookie> held = cookiesByHost.get(url.host());
        if (held == null) {
            return Collections.emptyList();
        }
        long now = System.currentTimeMillis();
        List<Cookie> live = new ArrayList<>(held.size());
        for (Cookie cookie : held) {
            if (cookie.expiresAt() > now) {
                live.add(cookie);
            }
        }
        // Removing the host once all its cookies have expired lets hasSession() turn false, so the
        // next request is built with Basic auth.
        if (live.isEmpty()) {
            cookiesByHost.remove(url.host(), held);
            log.info("[prism-session] held cookies for {} have expired; next call will re-authenticate",
                    url.host());
            return Collections.emptyList();
        }
        return live;
    }

    /**
     * Drops the current session so the next request re-authenticates. Does not touch
     * {@link #generation}; the next {@link #save} advances it.
     */
    public void invalidate(String reason) {
        // A no-op when nothing is held, so the invalidation is logged once per session.
        if (cookiesByHost.isEmpty()) {
            return;
        }
        // Clears every host, not only the one that returned the 401.
        cookiesByHost.clear();
        log.info("[prism-session] session invalidated: {}", reason);
    }

    /**
     * Single-flight gate for re-authentication. Waits up to {@link #REFRESH_WAIT_MILLIS} for an
     * in-flight refresh to finish. Returns {@code false} if the captured {@code seenGeneration}
     * has since advanced (the session was already renewed, so the caller should simply retry)
     * or if the wait was interrupted; otherwise marks a refresh in progress and returns
     * {@code true}, also when the wait timed out.
     */
    public boolean beginRefresh(long seenGeneration) {
        synchronized (refreshLock) {
            // Wait for the in-flight refresh to finish; on timeout fall through and let this
            // caller authenticate on its own.
            long deadline = System.currentTimeMillis() + REFRESH_WAIT_MILLIS;
            while (refreshInProgress) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    log.warn("[prism-session] waited {}ms for an in-flight re-authentication;"
                            + " proceeding with our own", REFRESH_WAIT_MILLIS);
                    break;
                }
                try {
                    // wait releases the lock, letting save() and endRefresh() run and notify.
                    refreshLock.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. Returning false makes the caller retry without
                    // re-authenticating.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // Checked after a timeout too. There the other refresh may still be running; setting
            // the flag again lets two re-authentications overlap, and the first endRefresh clears
            // it for both.
            if (generation != seenGeneration) {
                return false;
            }
            refreshInProgress = true;
            return true;
        }
    }

    /** Marks the end of an in-flight refresh and wakes any waiters. */
    public void endRefresh() {
        synchronized (refreshLock) {
            // Wakes all waiters; each one rechecks the generation before taking the refresh.
            refreshInProgress = false;
            refreshLock.notifyAll();
        }
    }

    private static List<Cookie> mergeCookies(List<Cookie> held, List<Cookie> fresh, List<Cookie> incoming) {
        List<Cookie> merged = new ArrayList<>(fresh);
        for (Cookie cookie : held) {
            if (incoming.stream().noneMatch(c -> c.name().equals(cookie.name())
                    && c.domain().equals(cookie.domain()) && c.path().equals(cookie.path()))) {
                merged.add(cookie);
            }
        }
        return merged;
    }

    private static String names(List<Cookie> cookies) {
        return cookies.stream().map(Cookie::name).collect(Collectors.joining(","));
    }
}
