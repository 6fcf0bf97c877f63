/*
 * Decides whether to trust a server by checking its first certificate's validity dates and then
 * comparing that certificate's thumbprint, computed with the chosen algorithm, against a
 * thumbprint supplied at construction. Any failure surfaces as an exception; checking client
 * certificates is not supported.
 */
package com.solbevo.horizon.sg.xpe.lib.config;

import com.solbevo.horizon.sg.xpe.lib.exceptions.CertificateThumbprintMismatchException;
import com.solbevo.horizon.sg.xpe.lib.utils.SslUtil;

import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Custom implementation for certificate thumbprint matching. Overrides both
 * checkServerTrusted and checkClientTrusted.
 */
@Slf4j
public class TrustManager implements X509TrustManager {

  private static final String SHA_1 = "SHA-1";
  /**
   * Client feeds thumbprint
   */
  private String providedThumbprint;

  /**
   * Algorithm used to calculate provided thumbprint (default: SHA 1)
   */
  private String providedThumbprintAlgorithm;

  /**
   * Constructor, sets the thumbprint
   *
   * @param providedThumbprint          provided thumbprint
   * @param providedThumbprintAlgorithm thumbprint algorithm
   */
  public TrustManager(String providedThumbprint, String providedThumbprintAlgorithm) {
    this.providedThumbprint = providedThumbprint;
    // A null or empty algorithm falls back to SHA-1; SslConfig passes SHA-256.
    if (ObjectUtils.isNotEmpty(providedThumbprintAlgorithm)) {
      this.providedThumbprintAlgorithm = providedThumbprintAlgorithm;
    } else {
      // Set default algorithm here.
      this.providedThumbprintAlgorithm = SHA_1;
    }

  }

  @Override
  public void checkClientTrusted(final X509Certificate[] x509Certificates, final String s) {
    throw new UnsupportedOperationException("checkClientTrusted(X509Certificate[], String)");
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] x509Certificates, final String s)
      throws CertificateExpiredException {
    // Only the first certificate of the chain is examined; the rest of the chain is ignored.
    X509Certificate serverCert = x509Certificates[0];
    String serverCertThumbprint;
    try {
      serverCert.checkValidity();
      serverCertThumbprint = SslUtil.getThumbprintFromCertificate(serverCert,
          this.providedThumbprintAlgorithm);
    } catch (final CertificateExpiredException expiredException) {
      // Expiry is rethrown as a fresh exception, while other failures, including a not-yet-valid
      // certificate, become a RuntimeException carrying the cause's message.
      throw new CertificateExpiredException("Expired Certificate");
    } catch (Exception e) {
      log.error("Error while comparing thumbprints.");
      throw new RuntimeException("Error while comparing thumbprints. - " + e.getMessage());
    }

    // The comparison ignores case, so "ab12" matches "AB12"; a null or empty expected thumbprint
    // never matches and falls through to the mismatch exception.
    if (!ObjectUtils.isEmpty(providedThumbprint) && serverCertThumbprint
        .equalsIgnoreCase(providedThumbprint)) {
      return;
    }
    throw new CertificateThumbprintMismatchException("Certificate thumbprint mismatch");

  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // No issuers are advertised.
    return new X509Certificate[0];
  }

}
