package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ssl.CertMatchingTrustManager;
import com.solbevo.vdi.ssl.InvalidCertificateException;
import com.solbevo.vdi.ssl.ThumbprintManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * CapacityProviderTrustManager - validates server certificates for a Capacity Provider.
 * The certificate chain is validated first.  If the chain is valid, any stored thumbprint
 * for the endpoint is deleted.  If the chain is invalid and thumbprint matching is enabled,
 * the end-entity certificate is still accepted when its thumbprint matches the thumbprint
 * override or the trusted thumbprint stored in the {@link ThumbprintManager}.
 *
 * To 'accept' a certificate, use setThumbprintOverride.
 */
public class CapacityProviderTrustManager extends CertMatchingTrustManager {

	private static final Logger log = Logger.getLogger(CapacityProviderTrustManager.class);

	private final ThumbprintManager tpManager;
	// if we have a thumbprintOverride, we prefer it over anything in the thumbPrintManager
	private Thumbprint thumbprintOverride;

	private final String hostname;
	private final int port;
	private final String display;

	/**
	 * A certificate couldn't be validated and its thumbprint didn't match the expected
	 * thumbprint.
	 */
	public final class MismatchedThumbprintException extends CertificateException {

		/**
		 * Constructs a MismatchedThumbprintException.
		 *
		 * @param message
		 *            the detail message.  can be retrieved using getMessage()
		 * @param cause
		 *            the cause of the exception
		 */
		private MismatchedThumbprintException(String message, InvalidCertificateException cause) {
			super(message, cause);
		}

		/**
		 * Constructs a MismatchedThumbprintException with the specified cause.
		 *
		 * @param cause
		 *            the cause of the exception
		 */
		private MismatchedThumbprintException(InvalidCertificateException cause) {
			super(cause);
		}

		/** {@inheritDoc} */
		@Override
		public InvalidCertificateException getCause() {
			return (InvalidCertificateException) super.getCause();
		}
	}

	/**
	 * We failed to validate a certificate and there was no thumbprint to validate against.
	 */
	public final class NoTrustedThumbprintException extends CertificateException {

		/**
		 * Constructs a NoTrustedThumbprintException.
		 *
		 * @param message
		 *            the detail message.  can be retrieved using getMessage()
		 * @param cause
		 *            the cause of the exception
		 */
		private NoTrustedThumbprintException(String message, InvalidCertificateException cause) {
			super(message, cause);
		}

		/**
		 * Constructs a NoTrustedThumbprintException with the specified cause.
		 *
		 * @param cause
		 *            the cause of the exception
		 */
		private NoTrustedThumbprintException(InvalidCertificateException cause) {
			super(cause);
		}

		/** {@inheritDoc} */
		@Override
		public InvalidCertificateException getCause() {
			return (InvalidCertificateException) super.getCause();
		}
	}

	/**
	 * Constructs a CapacityProviderTrustManager.
	 *
	 * @param hostname
	 *            the host name of the capacity provider to connect to
	 * @param port
	 *            the port we want to connect to
	 */
	public CapacityProviderTrustManager(String hostname, int port) {
		// The parent gets the same default ThumbprintManager that is kept here for
		// stored-thumbprint lookups.
		super(ThumbprintManager.getDefault());
		this.tpManager = ThumbprintManager.getDefault();

		this.hostname = hostname;
		this.port = port;
		display = NetworkAddressUtil.buildSocketAddressString(hostname, port);
	}

	/**
	 * Clears the thumbprint override.  After calling this, an invalid certificate chain
	 * can only be accepted through the thumbprint stored in the {@link ThumbprintManager}.
	 */
	public void clearThumbprintOverride() {
		setThumbprintOverride(null);
	}

	/**
	 * Sets the thumbprint to match against.  If this is set, it always takes precedence over the
	 * {@link ThumbprintManager} thumbprint.
	 *
	 * @param thumbprint
	 *      the thumbprint for the endpoint in the cert chain.
	 *      can be null to disable the override.
	 */
	public void setThumbprintOverride(Thumbprint thumbprint) {
		// Takes effect on the next checkServerTrusted call.
		thumbprintOverride = thumbprint;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0) {
			// this shouldn't happen, but log a message if we run into it
			log.error("checkServerTrusted called with empty certificate chain, hostName=" + hostname);
			throw new CertificateException("missing cert chain");
		}

		// TLS sends the server's own certificate first, so only chain[0] is thumbprinted.
		X509Certificate endEntityCert = chain[0];
		if (log.isTraceEnabled()) {
			log.trace("checkServerTrusted for {}, cert subject: {}", display, endEntityCert.getSubjectX500Principal());
		}

		try {
			validateCertificateChain(chain, authType, hostname);
			// the chain is valid, so delete any thumbprint that might have existed
			if (tpManager != null && !tpManager.isThumbprintMatchingDisabled()) {
				tpManager.deleteThumbprint(hostname, port);
			}
		} catch (InvalidCertificateException ice) {
			// this is the only exception that we want to try the thumbprint manager with
			if (tpManager == null || tpManager.isThumbprintMatchingDisabled()) {
				log.debug("invalid certificate (and thumbprint matching is disabled) for {}: {}", display, ice.getMessage());
				throw ice;
			}

			// prefer the thumbprint override over the stored trusted thumbprint
			Thumbprint expectedTP = thumbprintOverride;
			if (expectedTP == null) {
				expectedTP = tpManager.getTrustedThumbprint(hostname, port);
			}

			if (expectedTP == null) {
				log.debug("invalid certificate (and no trusted thumbprint) for {}: {}", display, ice.getMessage());
				// Separate exception types let callers tell "no thumbprint known" apart from
				// "thumbprint differs". The validation failure is kept as the typed cause.
				throw new NoTrustedThumbprintException(ice);
			}

			// calculate the thumbprint that we received and compare
			Thumbprint receivedTP = SslUtils.generateThumbprint(endEntityCert, expectedTP.getAlgorithm());

			if (expectedTP.equals(receivedTP)) {
				// Returning normally accepts the certificate despite the failed chain validation.
				log.debug("invalid certificate (as expected) for {}: {}", display, ice.getMessage());
			} else {
				log.debug("invalid certificate (doesn't match trusted thumbprint) for {}: {}", display, ice.getMessage());
				throw new MismatchedThumbprintException(ice);
			}
		}
	}
}
