package com.solbevo.vdi.common.saml;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml.saml2.metadata.ArtifactResolutionService;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.Credential;

/*
 * Wrapper for a metadata cache for an instance of SamlAuthenticator,
 * to make it easy for metadata signing and encryption freshness.
 */
public class SamlAuthenticatorMetadata {

	private final String metadataURL; // metadata URL

	private String idpHandOffUrl;

	// these values will always be loaded from a metadata source
	private String entityId;
	private List<ArtifactResolutionService> artifactResolutionEndpoints;
	// caches of the raw public keys
	private List<PublicKey> signingKeys;
	private PublicKey encryptionKey;

	private Date validUntil = null; // null means no validUntil specified/known.
	// raw XML text
	private String rawXml = null;

	/**
	 * Not set by the constructor. It stays null until setIdpHandOffUrl is called.
	 */
	public String getIdpHandOffUrl() {
		return idpHandOffUrl;
	}

	public void setIdpHandOffUrl(String idpHandOffUrl) {
		this.idpHandOffUrl = idpHandOffUrl;
	}

	/**
	 * Constructor.
	 *
	 * @param metadataURL URL of metadata that this cache stores information about.
	 */
	public SamlAuthenticatorMetadata(String metadataURL) {
		entityId = null;
		// Starts as a mutable list so that addArtifactResolutionEndpoint can append to it. The
		// getter returns this live list, not a copy.
		artifactResolutionEndpoints = new ArrayList<>();
		signingKeys = null;
		encryptionKey = null;

		this.metadataURL = metadataURL;
	}

	/**
	 * Detect whether the metadata information cached here has expired
	 *
	 * @return true if expired, false if not
	 */
	public boolean hasExpired() {
		// Metadata with no validUntil always counts as expired. The check is strictly after, so at
		// the exact validUntil instant the metadata is not yet expired.
		return null == validUntil || (new Date()).after(validUntil);
	}

	/**
	 * Get the Entity ID
	 *
	 * @return the Entity ID
	 */
	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	/**
	 * Get the list of Artifact Resolution Services for resolving artifacts.
	 *
	 * @return list of ArtifactResolutionService objects, which provide the artifact index and location URI.
	 */
	public List<ArtifactResolutionService> getArtifactResolutionEndpoints() {
		return artifactResolutionEndpoints;
	}

	public void setArtifactResolutionEndpoints(List<ArtifactResolutionService> artifactResolutionEndpoints) {
		this.artifactResolutionEndpoints = artifactResolutionEndpoints;
	}

	public ArtifactResolutionService getArtifactResolutionEndpoint(int index) {
		for (ArtifactResolutionService ars : artifactResolutionEndpoints) {
			// Entries with a null index are skipped. If indexes repeat, the first match wins, and
			// a missing index throws rather than returning null.
			if (null != ars.getIndex() && index == ars.getIndex()) {
				return ars;
			}
		}
		throw new IndexOutOfBoundsException(
				"ArtifactResolutionService endpoint with index " + index + " does not exist");
	}

	public void addArtifactResolutionEndpoint(ArtifactResolutionService ars) {
		artifactResolutionEndpoints.add(ars);
	}

	public List<Credential> getSigningCredentials() {
		// Builds a new BasicCredential for each key on every call, in the same order as the
		// signing keys.
		return getSigningKeys().stream().map(k -> new BasicCredential(k)).collect(Collectors.toList());
	}

	public Credential getEncryptionCredential() {
		return new BasicCredential(getEncryptionKey());
	}

	public List<PublicKey> getSigningKeys() {
		return signingKeys;
	}

	public void setSigningKeys(List<PublicKey> signingKeys) {
		this.signingKeys = signingKeys;
	}

	public PublicKey getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(PublicKey encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	/**
	 * Get the raw XML stored in this metadata cache
	 *
	 * @return the raw metadata XML as a string object
	 */
	public String getRawXml() {
		return rawXml;
	}

	public void setRawXml(String rawXml) {
		this.rawXml = rawXml;
	}

	/**
	 * Find out until what time this metadata should be considered valid (not necessarily the time until it is valid)
	 *
	 * @return a Date specifying the final validity date & time. null if not known or not specified
	 */
	public Date getValidUntil() {
		return validUntil;
	}

	/**
	 * Set the time at which the metadata should be considered invalid
	 *
	 * @param validUntil
	 *            the date and time at which the metadata should be considered invalid
	 */
	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	/**
	 * Get the URL of the metadata this cache stores information about
	 *
	 * @return metadataUrl
	 */
	public String getMetadataURL() {
		return metadataURL;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the entity ID counts. A null or empty ID contributes 0, giving 31, and the result
		// otherwise equals 31 + entityId.hashCode().
		result = prime * result + ((StringUtils.isEmpty(entityId)) ? 0 : entityId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || (getClass() != obj.getClass())) {
			return false;
		}
		SamlAuthenticatorMetadata other = (SamlAuthenticatorMetadata) obj;
		// Equality depends only on the entity ID; URL, keys and expiry are ignored. Two different
		// instances with null IDs are never equal. entityId has a setter, so changing it while the
		// object sits in a hash-based collection leaves it in the wrong bucket.
		if (entityId != null && entityId.equals(other.entityId)) {
			return true;
		}
		return false;
	}
}
