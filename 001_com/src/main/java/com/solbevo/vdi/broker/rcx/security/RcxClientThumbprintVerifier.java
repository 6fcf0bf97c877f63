/*
 * Decides whether an RCX client may complete the TLS handshake. It takes the first certificate in
 * the chain and derives an identity from its canonical subject. The certificate is accepted only
 * if hashing it with the algorithm of one of that identity's cached thumbprints gives an equal
 * thumbprint. No CA path is built; the certificate itself must be listed for the identity in
 * RcxClientManager's cache. Server-side checks are refused outright.
 */
package com.solbevo.vdi.broker.rcx.security;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.collections.CollectionUtils;

/**
 * Secure the RCX listener using full client/server certificate authentication with certificate thumbprint verification.
 */
public class RcxClientThumbprintVerifier implements X509TrustManager {

  private static Logger logger = Logger.getLogger(RcxClientThumbprintVerifier.class);
  /**
   * Shared zero-length array, so no issuer list is advertised to clients.
   */
  private final X509Certificate[] emptyIssuers = new X509Certificate[0];

  @Override
  public void checkClientTrusted(X509Certificate[] certChain, String authType)
      throws CertificateException {
    X509Certificate clientCert;
    // A null or empty chain throws IllegalArgumentException from the else branch, not
    // CertificateException.
    if (certChain != null && certChain.length != 0) {
      clientCert = certChain[0];
      final String subjectName = clientCert.getSubjectX500Principal()
          .getName(X500Principal.CANONICAL);
      logger.debug("Received certificate with subject: {}", subjectName);
      // Strips a leading "cn=" from the lowercased canonical name; for example, "cn=agent-01"
      // gives "agent-01", while "cn=a,o=x" gives "a,o=x", and the whole remainder is the lookup
      // key.
      final String identityClaim =
          subjectName == null ? null :
              (subjectName.toLowerCase().startsWith("cn=") ? subjectName.toLowerCase()
                  .substring(3) : subjectName.toLowerCase());
      try {
        List thumbprints = RcxClientManager.getInstance().
            getThumbprints(identityClaim);
        if (CollectionUtils.isEmpty(thumbprints)) {
          logger.error("Certificate identity verification failed. Presented identity: {}",
              identityClaim);
          throw new CertificateException("Unexpected identity type: " + identityClaim);
        }

        boolean found = false;

        for (Iterator thumbprintsIter = thumbprints.iterator();
            thumbprintsIter.hasNext(); ) {
          Thumbprint thumbprint = (Thumbprint) thumbprintsIter.next();
          // Each stored thumbprint is matched using its own algorithm, so one identity's list can
          // mix hash types.
          Thumbprint received = SslUtils.generateThumbprint(clientCert, thumbprint.getAlgorithm());

          if (thumbprint.equals(received)) {
            found = true;
            break;
          }
        }

        if (!found) {
          logger.error(
              "Certificate thumbprint verification failed, no matching thumbprint. Presented identity: {}",
              identityClaim);
          throw new CertificateException("Unexpected certificate: " + identityClaim);
        }

        RcxClientThumbprintVerifier.logger
            .trace("Certificate thumbprint verification succeeded for: {}", identityClaim);
      } catch (Exception e) {
        logger.error("General error occurred: {}", e.getMessage());
        throw new CertificateException("General error occurred: " + e.getMessage(), e);
      }
    } else {
      logger.error("checkClientTrusted called with empty certificate chain");
      throw new IllegalArgumentException("Missing certificate chain");
    }
  }

  /**
   * Only client authentication is supported; any server-trust call fails.
   */
  public void checkServerTrusted(X509Certificate[] certs, String authType) {
    throw new UnsupportedOperationException(
        "checkServerTrusted(X509Certificate[], String)");
  }

  public X509Certificate[] getAcceptedIssuers() {
    return this.emptyIssuers;
  }
}
