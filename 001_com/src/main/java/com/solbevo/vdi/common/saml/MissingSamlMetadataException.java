package com.solbevo.vdi.common.saml;

/**
 * An exception indicating that metadata our IdP is supposed to provide is missing. For example: if
 * we get back metadata with no signing key,
 */
public class MissingSamlMetadataException extends SamlException {

	/**
	 * A fixed serial version keeps serialized instances readable while the class shape stays the
	 * same.
	 */
	private static final long serialVersionUID = -7570823248391004205L;
	/**
	 * Both fields are set only in the constructors and may be null, because nothing here checks
	 * them.
	 */
	private final MetadataFieldType missingField;
	private final String metadataUrl;

	/**
	 * Construct a new exception
	 *
	 * @param message description of the missing field
	 * @param missingField what was missing
	 * @param metadataUrl the URL from which it was loaded
	 */
	public MissingSamlMetadataException(String message, MetadataFieldType missingField, String metadataUrl) {
		super(message);
		this.missingField = missingField;
		this.metadataUrl = metadataUrl;
	}

	/**
	 * Construct a new exception
	 *
	 * @param message description of the missing field
	 * @param missingField what was missing
	 * @param metadataUrl the URL from which it was loaded
	 * @param cause another exception which caused this exception, or null if no underlying exception resulted.
	 */
	public MissingSamlMetadataException(String message, MetadataFieldType missingField, String metadataUrl, Throwable cause) {
		// The cause may be null, and getCause then returns null.
		super(message, cause);
		this.missingField = missingField;
		this.metadataUrl = metadataUrl;
	}

	/**
	 * Get the URL being loaded when the error took place
	 *
	 * @return metadataUrl
	 */
	public String getMetadataUrl() {
		return metadataUrl;
	}

	/**
	 * Get the metadata object which was found to be missing
	 *
	 * @return field which was missing
	 */
	public MetadataFieldType getMissingField() {
		return missingField;
	}
}
