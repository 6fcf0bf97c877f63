package com.solbevo.vdi.provider.api.auth;

import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;

import java.util.List;
import java.util.Objects;

/**
 * Represents an authentication scheme with details about the authentication type and parameters.
 */
public final class AuthScheme {

	/** Authentication type (e.g., USERNAME_PASSWORD, IAM_ROLE). */
	private final AuthType authType;

	/**
	 * List of authentication parameters including it's value application should provide to complete
	 * the authentication.
	 */
	private final List<ApiRequestParameterDefinition> authParams;

	/**
	 * Constructs a new AuthScheme instance.
	 *
	 * @param authType the authentication type; must not be null
	 * @param authParams the list of authentication parameters; must not be null
	 * @throws NullPointerException if authType or authParams is null
	 */
	public AuthScheme(AuthType authType, List<ApiRequestParameterDefinition> authParams) {
	    // A null authType fails here with the given message, before any work is done on the
	    // parameter list.
	    this.authType = Objects.requireNonNull(authType, "authType must not be null");
	    // List.copyOf also rejects null elements and keeps its own list, so later changes to the
	    // caller's list do not reach this scheme.
	    this.authParams = List.copyOf(Objects.requireNonNull(authParams, "authParams must not be null"));
  }

	/**
	 * Gets the authentication type.
	 *
	 * @return the authentication type
	 */
	public AuthType getAuthType() {
		return authType;
	}

	/**
	 * Gets the list of authentication parameters.
	 *
	 * @return the list of authentication parameters
	 */
	public List<ApiRequestParameterDefinition> getAuthParams() {
		// Callers get an unmodifiable list. Adding to it or removing from it throws instead of
		// altering this scheme.
		return List.copyOf(authParams);
	}
}
