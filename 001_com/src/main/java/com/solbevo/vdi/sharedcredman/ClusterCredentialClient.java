package com.solbevo.vdi.sharedcredman;

import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * The sets widen in turn: current, then current plus pending, then those plus the latest expiry
 * certificate.
 */
public interface ClusterCredentialClient {

    /**
	 * Notify credentials changes.
	 *
	 * @param currentCerts - current certificates only
	 * @param currentAndPendingCerts - current and pending certificates
	 * @param currentPendingLatestCertificates - current, pending and latest expiry certificates
	 * @param friendlyName - certificate friendly name
	 * @param keyStoreName - key/keystore name
	 */
	public void notifyCredentials(Set<X509Certificate> currentCerts, Set<X509Certificate> currentAndPendingCerts, Set<X509Certificate> currentPendingLatestCertificates, String friendlyName, String keyStoreName);
}
