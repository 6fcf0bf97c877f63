package com.solbevo.vdi.provider.api.auth;

import com.solbevo.vdi.provider.api.model.FieldValue;

import java.util.List;

/**
 * Interface defining the contract for providing authentication schemes. This interface provides a method
 * for retrieving the supported authentication schemes.
 */
public interface AuthSchemeProvider {

	/**
	 * Get supported authentication schemes based on the provided auth type field.
	 *
	 * @param authTypeFieldValue the authentication type field value containing the selected authentication method
	 * @return the list of supported authentication schemes for the selected authentication method
	 */
	List<AuthScheme> getSupportedAuthSchemes(FieldValue authTypeFieldValue);

}
