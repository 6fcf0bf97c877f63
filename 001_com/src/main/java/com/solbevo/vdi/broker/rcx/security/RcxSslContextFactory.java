/*
 * Builds the server SSLContext for the RCX listener. The singleton constructor installs the
 * KeyVault provider, loads the keystore described by RcxKeystoreManager, and keeps the resulting
 * key managers. Each getServerSslContext call pairs those key managers with a new
 * thumbprint-verifying trust manager.
 */
package com.solbevo.vdi.broker.rcx.security;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultKeyStoreProvider;

import java.io.IOException;
import java.security.KeyManagementException;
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
import javax.net.ssl.X509TrustManager;

/**
 * This class creates SSLContext objects.
 */
public class RcxSslContextFactory {

  private static final Logger logger = Logger.getLogger(RcxSslContextFactory.class);
  private static RcxSslContextFactory instance;
  /**
   * Created once per factory and reused for every context built afterwards.
   */
  private final KeyManager[] keyManagers;

  public static synchronized RcxSslContextFactory getInstance() {
    if (RcxSslContextFactory.instance == null) {
      RcxSslContextFactory.instance = new RcxSslContextFactory();
    }
    return RcxSslContextFactory.instance;
  }

  /**
   * A failure here propagates out of getInstance as a ProviderException and leaves instance null,
   * so the next call tries again.
   */
  private RcxSslContextFactory() {
    // Install the provider
    Security.addProvider(new KeyVaultKeyStoreProvider());

    KeyStore ks;
    try {
      ks = JCA.newKeyStore("KeyVault");
      // RcxKeystoreManager supplies the container and entry names that select the certificate.
      ks.load(new RcxKeystoreManager());
    } catch (final KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
      RcxSslContextFactory.logger
          .error("Failed to load KeyVault keystore: " + e.getMessage());
      RcxSslContextFactory.logger.debug(e, e);
      throw new ProviderException(e);
    }

    KeyManagerFactory kmf;
    try {
      // Initialize the KeyVault keymanager factory without a password.
      kmf = JCA.newKeyManagerFactory("KeyVault");
      // A null password is passed because no password protects the KeyVault keys.
      kmf.init(ks, null);
    } catch (final KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
      RcxSslContextFactory.logger
          .error("Failed to build KeyVault keymanager factory: " + e.getMessage());
      if (RcxSslContextFactory.logger.isDebugEnabled()) {
        RcxSslContextFactory.logger.debug(e, e);
      }
      throw new ProviderException(e);
    }

    this.keyManagers = kmf.getKeyManagers();
  }

  public SSLContext getServerSslContext() {
    SSLContext serverContext = null;

    // A new verifier per context; it holds no state, and all data comes from RcxClientManager.
    final X509TrustManager rcxThumbprintVerifier = new RcxClientThumbprintVerifier();

    try {
      final SSLContext context =
          JCA.newSSLContext(SslUtils.getPreferredProtocol(SslUtils.sslRole.SERVER));
      final TrustManager[] trustArray = {rcxThumbprintVerifier};
      // A null SecureRandom makes the JSSE use its default source of randomness.
      context.init(this.keyManagers, trustArray, null);
      serverContext = context;
    } catch (final KeyManagementException | NoSuchAlgorithmException e) {
      RcxSslContextFactory.logger
          .error("Unexpected error while building server SSLContext: " + e.getMessage());
      RcxSslContextFactory.logger.debug(e, e);
    }

    // Null when the protocol is unavailable or initialisation fails, so callers must check the
    // result.
    return serverContext;
  }
}
