/*
 * Builds TLS SSLContext objects for server-side connections and hands them out through one shared
 * instance. Both factory methods install a CertMatchingTrustManager over the default
 * ThumbprintManager to judge the peer's certificate. createSSLContextForCertAuth also registers
 * the KeyVault provider, loads a KeyVault keystore using VdmExtKeystoreManager as the load
 * parameter, and supplies the resulting key managers so a client certificate can be presented.
 * Every failure while building a context is rethrown as an IOException.
 */
package com.solbevo.vdi.servercommon.certificate;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultKeyStoreProvider;
import com.solbevo.vdi.ssl.CertMatchingTrustManager;
import com.solbevo.vdi.ssl.ThumbprintManager;

import java.io.IOException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class ServerSSLManager implements HostnameVerifier{

    private static final String TLS = "TLS";

    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to reach this object.
     */
    private static final ServerSSLManager INSTANCE = new ServerSSLManager();

    private ServerSSLManager() {

    }

    public static ServerSSLManager getInstance() {
    	return INSTANCE;
    }

    /**
     * Create a new TLS context that uses the server trust manager.
     *
     * @return      Server SSL Context
     * @throws IOException
     */
    public SSLContext createSSLContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance(TLS);
            // Null key managers mean no client certificate is offered; a null SecureRandom lets
            // the provider use its default source.
            context.init(null, new TrustManager[]{new CertMatchingTrustManager(ThumbprintManager.getDefault())}, null);
            return context;
        } catch (Exception e) {
            // Any failure from getInstance or init, checked or not, is wrapped so callers only
            // have to handle IOException.
            throw new IOException(e);
        }
    }
    
    /**
     * Create a new TLS context that uses the server trust manager
     * and supplies the client certificate.
     *
     * @return      Server SSL Context
     * @throws IOException
     */
    public SSLContext createSSLContextForCertAuth() throws IOException {

        // The provider must be registered before the "KeyVault" keystore and key manager factory
        // are requested; Security.addProvider returns -1 and adds nothing when a provider of the
        // same name is already installed, so repeated calls do not stack providers.
        Security.addProvider(new KeyVaultKeyStoreProvider());

        try {
            KeyStore ks = JCA.newKeyStore("KeyVault");
            // The VdmExtKeystoreManager parameter decides which container and entry are loaded and
            // how a chain is chosen among candidates.
            ks.load(new VdmExtKeystoreManager());
    
            KeyManagerFactory kmf = JCA.newKeyManagerFactory("KeyVault");
            // No password is passed here; the load parameter doubles as the protection parameter.
            kmf.init(ks, null);
    
            KeyManager [] kms = kmf.getKeyManagers();

           SSLContext context = SSLContext.getInstance(TLS);
            context.init(kms, new TrustManager[]{new CertMatchingTrustManager(ThumbprintManager.getDefault())}, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e);
        }        
    }
    
    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
    	return true;
    }
}
