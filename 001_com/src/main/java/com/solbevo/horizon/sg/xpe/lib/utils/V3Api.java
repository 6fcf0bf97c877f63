package com.solbevo.horizon.sg.xpe.lib.utils;

/**
 * Port of the Prism Central REST APIs. 9440 is Prism's port; the system property (or environment
 * variable) XPE_PRISM_CENTRAL_PORT points the library at another one, e.g. a local stand-in.
 */
public final class V3Api {
    public static final String PRISM_CENTRAL_PORT = prismCentralPort();

    private V3Api() {
    }

    static String prismCentralPort() {
        String port = System.getProperty("XPE_PRISM_CENTRAL_PORT");
        if (port == null || port.isBlank()) {
            port = System.getenv("XPE_PRISM_CENTRAL_PORT");
        }
        return (port == null || port.isBlank()) ? "9440" : port.trim();
    }
}
