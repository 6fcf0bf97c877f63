package com.solbevo.vdi.provider.api.auth;

import java.util.Arrays;

/**
 * Enum representing different authentication types used for provider-level authentication.
 * These types are used to specify the authentication method required for accessing the provider's API.
 */
public enum AuthType {

	/** Authentication using username and password. */
	USERNAME_PASSWORD(1),

	/** Authentication using an IAM role. */
	IAM_ROLE(2),

	/** Authentication using API token. */
	API_TOKEN(3),

	/** Authentication using OAuth 2.0 bearer token. */
	OAUTH2_BEARER_TOKEN(4),

	/** Authentication using a service account key file. */
	SERVICE_ACCOUNT_KEY_FILE(5);

	/** Unique code representing the authentication type. */
	private final int code;

	/**
	 * Constructor for AuthType with a specific code.
	 *
	 * @param code the unique code for the authentication type
	 */
	AuthType(int code) {
		// The code is stored separately from the ordinal, so reordering the constants does not
		// change the code each one maps to.
		this.code = code;
	}

	/**
	 * Retrieves the code of the authentication type.
	 *
	 * @return the code of the authentication type
	 */
	public int getCode() {
		return this.code;
	}

	/**
	 * Returns the AuthType corresponding to the specified code.
	 *
	 * @param code the unique code for the authentication type
	 * @return the corresponding AuthType
	 * @throws IllegalArgumentException if no AuthType matches the specified code
	 */
	public static AuthType fromCode(int code) {
		// This scans every constant linearly. Codes must stay unique: if two constants shared a
		// code, the first one declared would always win. An unknown code, such as 0 or 6, throws.
		return Arrays.stream(AuthType.values())
				.filter(t -> t.code == code)
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown AuthType code: " + code));
	}
}
