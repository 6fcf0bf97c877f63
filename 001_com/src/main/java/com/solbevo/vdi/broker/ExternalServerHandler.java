/*
 * Holds an in-memory map of external server entries, loaded from the directory store on first use
 * and kept current by reconfigure notifications. Signing certificates are pushed to the entries
 * whose type is "ExternalDeployment". Certificates reach pushSigningCertificates either from
 * cluster credential notifications or from the periodic task. For each deployment it logs in over
 * REST, pushes the certificates with the cluster GUID, stores the returned encryption certificate
 * on the entry, writes the entry back and logs out. Failures are logged at debug level and not
 * rethrown.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.adamwrapper.adam.AdamExternalServerManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.ExternalServer;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.cs.client.CSRestClient;
import com.solbevo.vdi.cs.client.model.RestClientContext;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.sharedcredman.ClusterCredentialClient;

import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Tracks external server configuration in ADAM. Handles broker notifications
 * for changes to external servers, and pushes the CS-JWT pubkey certificates
 * to external deployments.
 */
public class ExternalServerHandler implements ClusterCredentialClient, IReconfigureNotification {
	private static final Logger logger = Logger.getLogger(ExternalServerHandler.class);
	private Map<String, ExternalServer> serversById;

	private static ExternalServerHandler instance = null;

	/**
	 * Created lazily under the class lock. The caller that arrives first pays for the directory
	 * load and the registration.
	 */
	public static synchronized ExternalServerHandler getInstance() {
		if (instance == null) {
			instance = new ExternalServerHandler();
		}
		return instance;
	}

	private ExternalServerHandler() {
		serversById = new ConcurrentHashMap<>();
		AdamExternalServerManager esm = AdamExternalServerManager.getInstance();
		try (VDIContext ctx = VDIContext.getDefaultContext()) {
			for (ExternalServer server : esm.getAll(ctx)) {
				serversById.put(server.getId(), server);
			}
		} catch (ADAMServerException e) {
			logger.debug("Error loading External Servers from ADAM", e);
		}
		// The handler implements IReconfigureNotification, and its onReconfigure keeps serversById
		// in step with directory changes.
		TomcatWorkItem.AddClient(this);
	}

	public List<ExternalServer> getExternalDeployments() {
		// Returns a snapshot, and toList makes it unmodifiable.
		return serversById.values().stream().filter(getExternalDeploymentPredicate()).toList();
	}

	@Override
	public void onReconfigure(String catagory, PropertyBag propertyBag) {
		String target = propertyBag.get("Category", "");

		// Notifications for any other category are ignored.
		if (!"ExternalServers".equalsIgnoreCase(target)) {
			return;
		}

		String targetDn = Util.normaliseDN(propertyBag.get("Target", ""));
		if (StringUtils.isBlank(targetDn)) {
			return;
		}
			
		AdamExternalServerManager esm = AdamExternalServerManager.getInstance();
		try (VDIContext ctx = VDIContext.getDefaultContext()) {
			String type = propertyBag.get("Type", "");
			// The map key for an update is the common name taken from the target DN.
			String serverId = LDAPObjectStoreFactories.getCommonName(targetDn);
		
			// "Delete", in any case, removes the entry. Any other type, blank included, re-reads
			// the entry by DN and replaces it.
			if(type.equalsIgnoreCase("Delete")) {
				this.serversById.remove(serverId);
			} else {
				this.serversById.put(serverId, esm.getByDN(ctx, targetDn));
			}
		} catch (ADAMServerException e) {
			// The cached entry for this server stays as it was.
			logger.debug("Error retrieving External Server with DN: {}", targetDn);
		}
	}

	public final boolean hasExternalDeployments() {
		return serversById.values().stream().anyMatch(getExternalDeploymentPredicate());
	}

	private static Predicate<ExternalServer> getExternalDeploymentPredicate() {
		return server -> "ExternalDeployment".equals(server.getType());
	}

	/**
	 * Listener for the cluster credentials. When the cluster has signing
	 * certificates to share, they are pushed to the external deployments.
	 */
	@Override
	public void notifyCredentials(Set<X509Certificate> pcmek, Set<X509Certificate> pcsek, Set<X509Certificate> pcsjwtkeys, String group,
			String instance) {
		try {
			// Only the JWT key set is pushed. A null or empty set sends nothing.
			if( pcsjwtkeys != null && !pcsjwtkeys.isEmpty()) {
				Set<X509Certificate> certs = pcsjwtkeys;
				Set<String> base64Certs = new HashSet<>();
				for (X509Certificate x509Certificate : certs) {
					// Each certificate becomes a base64 PEM string; the HashSet drops any
					// duplicates.
					base64Certs.add(Utility.convertX509CertificateToBase64Pem(x509Certificate));
				}
				pushSigningCertificates(base64Certs);
			}
		} catch (Exception e) {
			logger.debug("Error pushing signing keys to external deployments", e);
		}
	}

	public final void pushSigningCertificates(Set<String> certs) {
		// The try sits outside the loop, so an exception for one deployment skips every deployment
		// after it until the next push.
		try (VDIContext ctx = VDIContext.getDefaultContext()) {
			CSRestClient csClient = CSRestClient.getInstance();
			for (ExternalServer server : getExternalDeployments()) {
				logger.debug("Pushing certificates to external deployment: {}", server.getPodUrl());
				RestClientContext restClientContext = csClient.createRestClientContext(server.getPodUrl(), server.getUsername(),
						server.getPasswordCipherString(), server.getDomain());
				csClient.login(restClientContext);
				try {
					String encryptionCert = csClient.pushSigningCert(restClientContext,
							DesktopTracker.getInstance().getClusterGuid(), certs);
					// The returned encryption certificate is stored on the cached entry and then
					// persisted through the same context.
					server.setEncryptionPublicKey(encryptionCert);

					AdamExternalServerManager esm = AdamExternalServerManager.getInstance();
					esm.update(ctx, server);
				} finally {
					// Logout runs even when the push or the update fails; a failed login never
					// reaches it.
					csClient.logout(restClientContext);
				}
			}
		} catch (Exception e) {
			logger.debug("Error pushing signing keys to external deployments", e);
		}
	}
}
