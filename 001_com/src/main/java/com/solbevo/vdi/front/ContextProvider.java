package com.solbevo.vdi.front;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the health state the server reports: the ResponseInfo that health requests are answered
 * with. It starts as 200 with no extra headers or cookies; whatever watches the server's health
 * replaces it.
 */
public class ContextProvider {

    private static final ContextProvider instance = new ContextProvider();

    private final AtomicReference<ResponseInfo> responseInfo =
            new AtomicReference<>(new ResponseInfo(200, null, null));

    private ContextProvider() {
    }

    public static ContextProvider getInstance() {
        return instance;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo.get();
    }

    public void setResponseInfo(ResponseInfo info) {
        responseInfo.set(info);
    }
}
