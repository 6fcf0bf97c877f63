/*
 * Gives database connections TLS sockets whose handshakes trust only certificates accepted by the
 * thumbprint-backed trust manager. It does this by delegating to the factory of one SSLContext
 * held in a static field. getSSLContext creates that context under the class lock the first time
 * any method needs it, and a failure leaves it unset so the next call retries. The cipher-suite
 * queries return an empty array when the context cannot be created, because they cannot throw; the
 * socket methods rethrow the IOException instead.
 */
package com.solbevo.vdi.dbwrapper.servers.sqlserver;

import com.solbevo.vdi.dbwrapper.servers.DatabaseSSLFactory;
import com.solbevo.vdi.ssl.CertMatchingTrustManager;
import com.solbevo.vdi.ssl.ThumbprintManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSL sockets for SQL Server connections and, once installed, HTTPS connections. The database certificate is accepted when it matches the certificate of
 * this thread's DatabaseCertificateContext (see CertMatchingTrustManager). All instances share one
 * SSLContext, so the sessions DatabaseCertificateContext invalidates are those the connections use.
 */
public class SQLServerSSLFactory extends SSLSocketFactory implements DatabaseSSLFactory {

    /**
     * A single context for every instance; written only inside the synchronized block of
     * getSSLContext, once init has succeeded.
     */
    private static SSLContext sslContext;

    /**
     * Instances carry no state of their own; everything goes through the shared context.
     */
    public SQLServerSSLFactory() {
    }

    @Override
    public SSLContext getSSLContext() throws IOException {
        synchronized (SQLServerSSLFactory.class) {
            if (sslContext == null) {
                try {
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, new TrustManager[] { new CertMatchingTrustManager(ThumbprintManager.getDefault()) }, null);
                    sslContext = context;
                } catch (GeneralSecurityException e) {
                    // Keeps the original exception as the cause, so the provider's reason stays in
                    // the stack trace.
                    throw new IOException("Cannot create the database SSL context: " + e.getMessage(), e);
                }
            }
            return sslContext;
        }
    }

    private SSLSocketFactory factory() throws IOException {
        // Re-enters the synchronized getter on each call; after the first build this only returns
        // the existing field.
        return getSSLContext().getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        try {
            return factory().getDefaultCipherSuites();
        } catch (IOException e) {
            return new String[0];
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        try {
            return factory().getSupportedCipherSuites();
        } catch (IOException e) {
            // The override cannot throw IOException, so a context that fails to build reads as an
            // empty suite list.
            return new String[0];
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory().createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Wraps an existing connected socket s in TLS for host and port; with autoClose true,
        // closing the result closes s too.
        return factory().createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory().createSocket(address, port, localAddress, localPort);
    }
}
