package com.solbevo.vdi.ssl;

import java.security.cert.X509Certificate;

/**
 * Per-thread data of the TLS connection being made: the server host and port the trust manager
 * checks the certificate for, and an optional container that the trust manager fills with what
 * it found. Callers remove the context when the connection is done.
 */
public class CertContext {

    /**
     * What the trust manager found: the server's end-entity certificate, whether it validated,
     * and whether it was trusted through a thumbprint instead.
     */
    public static class CertContainer {
        public X509Certificate certificate;
        public boolean certValid;
        public boolean thumbprintMatched;
    }

    private static final ThreadLocal<CertContext> threadLocal = new ThreadLocal<>();

    private CertContainer certContainer;
    private String hostName;
    private int port;

    /**
     * @return this thread's context, created on first use
     */
    public static CertContext getThreadLocal() {
        CertContext context = threadLocal.get();
        if (context == null) {
            context = new CertContext();
            threadLocal.set(context);
        }
        return context;
    }

    /**
     * @return this thread's context, or null if it has none
     */
    static CertContext peekThreadLocal() {
        return threadLocal.get();
    }

    public static void removeThreadLocal() {
        threadLocal.remove();
    }

    public boolean hasCertContainer() {
        return certContainer != null;
    }

    public CertContainer getCertContainer() {
        return certContainer;
    }

    public void setCertContainer(CertContainer certContainer) {
        this.certContainer = certContainer;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
