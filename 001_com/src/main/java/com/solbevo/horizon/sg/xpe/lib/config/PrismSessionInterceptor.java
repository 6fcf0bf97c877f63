package com.solbevo.horizon.sg.xpe.lib.config;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Authenticates against Prism by preferring the session cookies (injected by
 * {@link PrismCookieJar}), and falling back to the Basic-auth token when Prism rejects the
 * session with 401.
 *
 * On such a rejection it invalidates the bad session and retries the request once with Basic
 * auth, rebuilt from the original request. Only one caller re-authenticates at a time; callers
 * that see the session was renewed meanwhile simply retry with the refreshed session.
 *
 * If the request already carried Basic auth and is still 401, the credentials themselves were
 * rejected; in that case we do not retry and simply return the 401.
 */
@Slf4j
public class PrismSessionInterceptor implements Interceptor {

    private static final String AUTHORIZATION = "Authorization";
    private static final int HTTP_UNAUTHORIZED = 401;

    private final ConnectionManager connectionManager;
    private final PrismSessionStore sessionStore;

    public PrismSessionInterceptor(ConnectionManager connectionManager, PrismSessionStore sessionStore) {
        this.connectionManager = connectionManager;
        this.sessionStore = sessionStore;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response = chain.proceed(request);
        // Only a 401 is handled here
        if (response.code() != HTTP_UNAUTHORIZED) {
            return response;
        }
        // In this case, the credentials themselves are bad to begin with
        if (request.header(AUTHORIZATION) != null) {
            log.warn("[prism-session] 401 on {} which already carried Basic auth - not retrying",
                    request.url().encodedPath());
            return response;
        }

        // The generation is read after the 401, so a session saved between sending and this read
        // counts as seen, and this caller still re-authenticates.
        long seenGeneration = sessionStore.generation();
        // The 401 body must be closed before proceeding again, or its connection stays held.
        response.close();

        // If another caller refreshed the session while we waited, it's already been replaced
        // with a fresh one, so just retry with it - no need to re-authenticate again
        if (!sessionStore.beginRefresh(seenGeneration)) {
            log.info("[prism-session] 401 on {} - another caller re-authenticated, retrying with"
                    + " the refreshed session", request.url().encodedPath());
            // The retry carries no Authorization header and relies on the cookie jar for the new
            // cookies. A second 401 is returned without further handling.
            return chain.proceed(request);
        }
        try {
            // Clearing the session stops the rejected cookies from going out with the sign-in, and
            // makes requests built meanwhile carry Basic auth.
            sessionStore.invalidate("401 on " + request.url().encodedPath());
            log.info("[prism-session] 401 on {} - re-authenticating once on behalf of all"
                    + " in-flight callers", request.url().encodedPath());
            // header() replaces any Authorization value. Cookies set by this response are saved
            // through the cookie jar, which advances the generation and wakes waiters.
            Request signIn = request.newBuilder()
                    .header(AUTHORIZATION,
                            "Basic " + connectionManager.getConnectionConfig().getEncodedToken())
                    .build();
            return chain.proceed(signIn);
        } finally {
            // Runs even if proceed throws; otherwise every other caller would wait the full
            // REFRESH_WAIT_MILLIS.
            sessionStore.endRefresh();
        }
    }
}
