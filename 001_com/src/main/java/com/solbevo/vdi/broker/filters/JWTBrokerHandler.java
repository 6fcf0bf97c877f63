package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.sso.service.JwtHandler;
import com.solbevo.vdi.sso.service.impl.PrivateClaimValidationException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.text.ParseException;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.CalveroAuthFilter;

/**
 * Allows to plug in various external JWT handlers. It is responsible for processing and authenticating
 * the given JWT token.
 */
public interface JWTBrokerHandler extends JwtHandler {

	/**
	 * False makes JWTAuthFilter return without authenticating or marking the auth type.
	 */
	boolean shouldProcess();

	PAEContext authenticate(String token, CalveroAuthFilter filter, HttpSession session, HttpServletRequest httpServletRequest)
			throws ParseException, PrivateClaimValidationException;
}
