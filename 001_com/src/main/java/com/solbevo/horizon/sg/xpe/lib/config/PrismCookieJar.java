package com.solbevo.horizon.sg.xpe.lib.config;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Adapts {@link PrismSessionStore} to the OkHttp {@link CookieJar} contract so the Prism
 * session cookies captured from API responses are automatically sent on subsequent requests.
 */
public class PrismCookieJar implements CookieJar {

    /**
     * The interceptor must share this same store instance, or cookies and the refresh generation
     * would diverge.
     */
    private final PrismSessionStore sessionStore;

    public PrismCookieJar(PrismSessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    /**
     * Cookies are stored per host only, with no domain or path check; see PrismSessionStore.save.
     */
    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        sessionStore.save(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return sessionStore.load(url);
    }
}
