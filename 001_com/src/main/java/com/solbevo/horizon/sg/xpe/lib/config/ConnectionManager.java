package com.solbevo.horizon.sg.xpe.lib.config;

import com.solbevo.horizon.sg.xpe.lib.model.ApeConnectionConfig;

import lombok.Data;

@Data
public class ConnectionManager {

    private final ApeConnectionConfig connectionConfig;

    /**
     * Holds the Prism session cookies shared across all clients created from this manager.
     * The cookies are injected on outgoing requests and captured from responses, with the
     * Basic-auth token used to re-authenticate only if Prism rejects the session
     * (see {@link PrismSessionInterceptor} / {@link PrismCookieJar}).
     */
    private final PrismSessionStore sessionStore = new PrismSessionStore();

}
