/*
 * Configures the shared certificate machinery for RCX: it names the container and the pending
 * container, uses SHA-384 thumbprints, and supplies the self-signed RSA key length and an initial
 * validity of 14 from its own defaults.
 */
package com.solbevo.vdi.broker.rcx.security;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.ssl.CommonCertificateManager;

/**
 * Implements the folder structure etc. for RCX certificates.
 */
public class RcxCertificateManager extends CommonCertificateManager {

  /**
   * RCX SSL certificate container name.
   */
  private static final String containerName = "RcxEndpoint";
  /**
   * Pending-RCX SSL certificate container name.
   */
  private static final String pendingContainerName = "PendingRcxEndpoint";

  private static Thumbprint.Algorithm thumbprintAlgorithm = Thumbprint.Algorithm.SHA_384;
  public static final int defaultKeyLengthBits =
      SslUtils.getSelfSignedCertRsaKeyLengthBits();
  /**
   * Created eagerly during class initialisation. It is declared after thumbprintAlgorithm and
   * defaultKeyLengthBits because the constructor reads them; if it were declared earlier, it would
   * see null and 0.
   */
  private static RcxCertificateManager instance = new RcxCertificateManager();

  public static RcxCertificateManager getInstance() {
    return RcxCertificateManager.instance;
  }

  public RcxCertificateManager() {
    // The 14 equals the fallback the generation thread uses for rcx-ssl-cert-validity-days, so an
    // unconfigured server keeps this value.
    super(RcxCertificateManager.thumbprintAlgorithm, "Solbevo Horizon Certificates",
        RcxCertificateManager.defaultKeyLengthBits, 14,
        RcxCertificateManager.containerName,
        RcxCertificateManager.pendingContainerName);
  }

}
