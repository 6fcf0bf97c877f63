/*
 * Names which metadata field was absent, as carried by MissingSamlMetadataException.
 */
package com.solbevo.vdi.common.saml;

public enum MetadataFieldType {
	ENTITY_ID,
	SIGNING_KEY,
	ENCRYPTION_KEY,
	ARTIFACT_RESOLUTION_SERVICE;


}
