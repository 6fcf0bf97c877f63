/*
 * Holds one shared instance that builds TLS contexts and also implements HostnameVerifier; each
 * createSSLContext call returns a new context whose server trust checks go through a
 * CertMatchingTrustManager built on the default ThumbprintManager.
 */
package com.solbevo.vdi.servercommon.appvolumesmanager;

import com.solbevo.vdi.ssl.CertMatchingTrustManager;
import com.solbevo.vdi.ssl.ThumbprintManager;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class AppVolumesManagerSSLManager implements HostnameVerifier {
    private static final String TLS = "TLS";
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final AppVolumesManagerSSLManager INSTANCE = new AppVolumesManagerSSLManager();

    private AppVolumesManagerSSLManager() {
    }

    public static AppVolumesManagerSSLManager getInstance() {
        return INSTANCE;
    }

    public SSLContext createSSLContext() throws IOException {
        try {
            var context = SSLContext.getInstance(TLS);
            // Null key managers leave the context without client key material, and null
            // SecureRandom selects the default source.
            context.init(null, new TrustManager[] { new CertMatchingTrustManager(ThumbprintManager.getDefault()) }, null);
            return context;
        } catch (Exception e) {
            // Any setup failure is wrapped, so callers handle only IOException.
            throw new IOException(e);
        }
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return true;
    }
}
