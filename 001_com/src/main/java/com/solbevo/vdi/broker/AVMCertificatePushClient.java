/*
 * Receives cluster credential notifications through a shared singleton and, when the key set is
 * non-empty, hands it to a daemon thread that pushes the certificates to App Volumes Managers.
 * That thread reads the App Volumes Manager entries from LDAP, one level under their container. It
 * converts the certificates to base64 PEM strings once, then builds a DTO for each entry and sends
 * it the same list. A failed push to one manager is logged and the loop moves on to the next
 * manager, and the LDAP context is closed once the search ends.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.appvolumesmanager.AppVolumesManagerClient;
import com.solbevo.vdi.servercommon.appvolumesmanager.AppVolumesManagerDTO;
import com.solbevo.vdi.sharedcredman.ClusterCredentialClient;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class AVMCertificatePushClient implements ClusterCredentialClient {
	Logger logger = Logger.getLogger(AVMCertificatePushClient.class);

	private static AVMCertificatePushClient instance = new AVMCertificatePushClient();

	private AVMCertificatePushClient() {
	}

	public static AVMCertificatePushClient getInstance() {
		return instance;
	}

	@Override
	public void notifyCredentials(Set credentials, Set keys, Set tlsConnectionConfigurations, String clusterName,
			String userName) {

		logger.debug("starting thread to push cluster certificate to AVM");
		// A null or empty key set starts no thread, and the credentials and TLS configuration sets
		// are never read here.
		if (keys != null && !keys.isEmpty()) {

			AVMCertificatePublisher avmCertificatePublisher = new AVMCertificatePublisher(this,
					"AVMCertificatePublisher", keys, clusterName);

			// The LDAP search and network pushes run on their own daemon thread, so the notifying
			// caller is not held up and the thread does not delay JVM shutdown.
			avmCertificatePublisher.start();

		}
	}

	/**
	 * Pushes the cluster X509 certificates to every App Volumes Manager
	 * 
	 */
	final void pushCertificatesToAvms(Set certificates, String clusterName) {

		// check AVM exists
		// Get all AVM from LDAP

		DirContext ctx = null;
		try {
			// Without a context there is nothing to search, so a failure here is logged and the
			// push is abandoned.
			ctx = LdapContextManager.getInstance().getLdapContext();
		} catch (Exception e) {
			logger.error("Error while getting ldap conext", e);
			return;
		}

		NamingEnumeration<SearchResult> result = null;
		List<String> clusterCertBase64StringList = null;
		try {
			String filter = "(objectClass=pae-AppVolumesManager)";
			String[] returnedAtts = new String[] { "cn", "pae-AdDomainUsername", "pae-ADPassword", "pae-PortNumber",
					"pae-URL" };
			SearchControls searchControls = new SearchControls();

			searchControls.setReturningAttributes(returnedAtts);
			searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			result = ctx.search("ou=AppVolumesManager,ou=properties", filter, searchControls);
			// Certificates are encoded only if at least one manager entry was found, and only once
			// for all managers.
			if (hasMoreResults(result)) {

				try {
					// Every element of the set must be an X509Certificate; any other type throws
					// ClassCastException in the loop below, which the outer catch logs as a lookup
					// failure.
					List<X509Certificate> clusterCerts = new ArrayList<>(certificates);
					// convert each cert to a base64 PEM string
					List<String> clusterCertBase64String = new ArrayList<>();
					for (X509Certificate x509Certificate : clusterCerts) {
						String certString = Utility.convertX509CertificateToBase64Pem(x509Certificate);
						clusterCertBase64String.add(certString);
					}
					clusterCertBase64StringList = clusterCertBase64String;

				} catch (CertificateEncodingException e) {
					logger.error("Error in converting cluster X509cert to base64String");
					return;
				}
			}
			while (hasMoreResults(result)) {

				SearchResult sr = result.next();
				Attributes attrs = sr.getAttributes();

				attrs.get("cn");
				// If the username, password or URL attribute is absent, attrs.get returns null and
				// this throws outside the per-manager catch, which stops the remaining managers.
				String avmUsername = attrs.get("pae-AdDomainUsername").get().toString();
				String avmPassword = attrs.get("pae-ADPassword").get().toString();
				// 443 is passed to Util.parseIntAttr as the default port.
				int avmPort = Util.parseIntAttr(attrs, "pae-PortNumber", 443);
				String avmUrl = attrs.get("pae-URL").get().toString();

				// create DTO
				AppVolumesManagerDTO avmdto = new AppVolumesManagerDTO(avmPort, avmUrl,
						DestroyableString.fromCipherString(avmPassword, true), avmUsername);
				AppVolumesManagerClient avmClient = AppVolumesManagerClient.getInstance();
				// Each push has its own catch so one failing manager does not stop the others, and
				// the exception detail is logged only at debug level.
				try {

					avmClient.pushClusterCertifcatesToAvm(avmdto, clusterCertBase64StringList, clusterName);
				} catch (Exception e) {
					logger.error("Failed to push certicate to AVM: {}", new Object[] { avmUrl });
					logger.debug("Failed to push certicate to AVM: {}", new Object[] { avmUrl, e });
				}

			}
		} catch (Exception e) {

			logger.error("Failed to get App Volumes Manager instances", e);
			return;
		} finally {
			// This runs on every path after the context was obtained, including the early return
			// when encoding fails.
			Util.closeContext(ctx, false);
		}

	}

	/**
	 * A null enumeration counts as having no results.
	 */
	private static boolean hasMoreResults(NamingEnumeration result) {
		if (result != null && result.hasMoreElements()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pushes the cluster certificates to the App Volumes Managers off the notifying thread.
	 */
	private static final class AVMCertificatePublisher extends Thread {
		private final AVMCertificatePushClient client;
		private final Set certificates;
		private final String clusterName;

		AVMCertificatePublisher(AVMCertificatePushClient client, String name, Set certificates, String clusterName) {
			super(name);
			// Marking the thread as a daemon before it starts lets the JVM exit while a push is
			// still running.
			setDaemon(true);
			this.client = client;
			this.certificates = certificates;
			this.clusterName = clusterName;
		}

		@Override
		public void run() {
			client.pushCertificatesToAvms(certificates, clusterName);
		}
	}
}
