/*
 * Builds the client SSLContext for the tunnel's messaging connection. A KeyVault keystore is
 * loaded through a SwiftMQKeystoreManager created with Tunnel. Its keys feed a KeyManagerFactory,
 * and trust checks go to a TrustManagerImpl given this factory. Failures in the first two steps
 * are logged and rethrown as unchecked ProviderException, while SSLContext failures are rethrown
 * as they are.
 */
package com.solbevo.vdi.ice.server;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.SslUtils.sslRole;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.swiftmq.ClientSSLSocketFactory;
import com.solbevo.vdi.messagesecurity.swiftmq.SwiftMQKeystoreManager;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultKeyStoreProvider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import lombok.SneakyThrows;

public class JMSTunnelSSLSocketFactory extends ClientSSLSocketFactory {
    
    static final Logger log = Logger.getLogger(JMSTunnelSSLSocketFactory.class);
    private static final long serialVersionUID = 1L;
    
    @Override
    @SneakyThrows
    protected SSLContext createSSLContext() {
        // Security.addProvider leaves an already installed provider of the same name in place, so
        // repeated calls add no duplicate.
        Security.addProvider(new KeyVaultKeyStoreProvider());
        KeyStore keyStore;
        try {
            keyStore = JCA.newKeyStore("KeyVault");
            // The keystore is loaded with the manager as its load parameter rather than with a
            // stream and password.
            keyStore.load(new SwiftMQKeystoreManager("Tunnel"));
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ex) {
            log.error("Failed to load KeyVault keystore: " + ex.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to load KeyVault keystore: " + ex.getMessage(), ex);
            }
            throw new ProviderException(ex);
        }
        KeyManagerFactory keyManagerFactory;
        try {
            keyManagerFactory = JCA.newKeyManagerFactory("KeyVault");
            // No password is passed to the factory.
            keyManagerFactory.init(keyStore, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
            log.error("Failed to build KeyVault keymanager factory: " + ex.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to build KeyVault keymanager factory: " + ex.getMessage(), ex);
            }
            throw new ProviderException(ex);
        }
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

        SSLContext ctx;
        try {
        	ctx = JCA.newSSLContext(SslUtils.getPreferredProtocol(sslRole.CLIENT));
            // The protocol comes from SslUtils.getPreferredProtocol for the client role; the null
            // SecureRandom lets the context use its default source of randomness.
            ctx.init(keyManagers, new TrustManager[] {new TrustManagerImpl(this)},null);
        } catch (Exception nsae) {
            log.error("Failed to initialise SSLContext, No Such Algorithm:" + nsae.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to initialise SSLContext, No Such Algorithm:" + nsae.getMessage(), nsae);
            }
            // @SneakyThrows lets any exception, checked or not, be rethrown unchanged.
            throw nsae;
        }

        return ctx;
    }
}
