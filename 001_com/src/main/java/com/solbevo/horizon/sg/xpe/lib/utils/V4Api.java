package com.solbevo.horizon.sg.xpe.lib.utils;

/**
 * Port of the Prism Central v4 REST APIs; the same port as the v3 APIs.
 */
public final class V4Api {
    public static final String PRISM_CENTRAL_PORT = V3Api.PRISM_CENTRAL_PORT;

    private V4Api() {
    }
}
