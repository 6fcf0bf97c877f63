/*
 * Chooses a JWTBrokerHandler for a parsed but not yet verified token from its header and its sub
 * claim. Each call builds a new handler, and the result is null when neither matches a known type.
 */
package com.solbevo.vdi.broker.filters;

import com.nimbusds.jose.JWSObject;
import com.solbevo.vdi.sso.service.impl.CSJwtConfig;
import com.solbevo.vdi.sso.service.impl.CommonJwtUtil;

import java.util.Map;

/**
 * Creates a handler for JWT based on the claims available in the header/payload
 */
public class JWTHandlerFactory {
	/**
	 * Read once when the class loads and shared by every handler created here.
	 */
	private static final String computerName = CommonJwtUtil.getComputerName();

    //Utility class, hence a private constructor
    private JWTHandlerFactory() {
    }

	public static JWTBrokerHandler createHandler(final JWSObject token) {
		// A zip header of DEF selects the DSpec handler before the payload is read as JSON;
		// otherwise the sub claim decides.
		if ("DEF".equals(token.getHeader().toJSONObject().get("zip"))) {
			return new DSpecJWTHandler(computerName, null);
		} else {
			final Map<String, Object> jsonObject = token.getPayload().toJSONObject();
			String type = (String) jsonObject.get("sub");
			if ("siteRedirection".equals(type)) {
				return new SiteRedirectionJWTHandler();
			}
			if ("portal".equals(type)) {
				return new DSpecJWTHandler(computerName, null);
			} else if ("ConnectionServerAuthToken".equals(type)) {
				return new ExternalCSJWTAuthHandler(computerName, CSJwtConfig.getCommonJwtConfig());
			} else {
				return null;
			}
		}
	}
}
