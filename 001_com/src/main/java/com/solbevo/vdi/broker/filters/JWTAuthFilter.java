/*
 * Signs a user in from a JWT passed as a request parameter, as one auth filter in a chain.
 * authenticate decides from the session and request whether JWT auth applies, and lets a client
 * that advertises gssapi-v2 use Kerberos when GssapiAuthFilter prefers it. Otherwise it parses the
 * token, picks a handler through JWTHandlerFactory, and lets the handler build the PAEContext.
 * Each rejection sends an audit event and throws FatalAuthException, and success records in the
 * session the auth types and SSO credential family used.
 */
package com.solbevo.vdi.broker.filters;

import com.nimbusds.jose.JWSObject;
import com.solbevo.vdi.common.jwt.JwtLdapConfig;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.sso.service.impl.PrivateClaimValidationException;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.PrematureJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.text.ParseException;
import java.util.Set;

import lombok.SneakyThrows;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.NextGenWinAuthFilter;
import net.calvero.portal.filters.CalveroAuthFilter;

import org.apache.commons.lang3.BooleanUtils;

public class JWTAuthFilter extends CalveroAuthFilter {
	private static final EventLogger eventLogger = new EventLogger();
	private static final String disclaimerRequiredAttribute = DisclaimerAuthFilter.class.getName() + ".requireDisclaimer";

	@Override
	public String getAuthType() {
		return "jwt";
	}

	@Override
	@SneakyThrows
	public final void authenticate(HttpServletRequest httpServletRequest) {
		final HttpSession session = httpServletRequest.getSession(true);
		final Boolean authTypeRequested = this.isAuthTypeRequested(session, httpServletRequest);
		// A null answer means this filter has nothing to decide for this request, so it returns
		// without marking the session.
		if (authTypeRequested == null) {
			return;
		}
		final JwtLdapConfig jwtSettings = JwtLdapConfig.getInstance();
		// If jwt+auth not requested and jwtRequired
		if (!authTypeRequested) {
			// If the client did not request JWT but configuration requires it, the request fails
			// instead of passing on to other auth types.
			if (jwtSettings.isJwtAuthRequired()) {
				throw newFatalAuthException("Jwt required but client hasn't indicated it's available",
						"filters.auth.jwt.required", EventType.BROKER_USER_AUTHFAILED_JWT_ACCESS_REQUIRED);
			}
			this.markAuthTypeIgnored(session);
			return;
		}
		// Clear the require-disclaimer flag of DisclaimerAuthFilter
		session.setAttribute(disclaimerRequiredAttribute, Boolean.FALSE);
		final boolean supportsKerberos;
		final Set supportedAuthNames;
		if ((supportedAuthNames = (Set) session.getAttribute(CalveroAuthFilter.clientHasAuthNamesKey)) != null) {
			supportsKerberos = supportedAuthNames.contains("gssapi-v2");
		} else {
			supportsKerberos = false;
		}
		// Kerberos wins only when the client lists gssapi-v2 and GssapiAuthFilter.preferGssapi is
		// set; otherwise the JWT path runs even for a Kerberos-capable client.
		if (!supportsKerberos || !GssapiAuthFilter.preferGssapi) {
			// first check if we have jwt in request parameters
			final String compact = this.getHyphenatedParameter(httpServletRequest, this.getAuthType(), "token");
			// A missing or empty token parameter returns without error and leaves the session
			// unmarked.
			if (compact != null) {
				if (!compact.isEmpty()) {
					// A parse failure here is reported as FatalAuthException.
					final JWSObject deserialize;
					try {
						deserialize = JWSObject.parse(compact);
					} catch (ParseException ex) {
						throw newFatalAuthException(ex.getMessage(), "filters.auth.jwt.required",
								EventType.BROKER_USER_AUTHFAILED_JWT_ACCESS_DENIED);
					}
					final JWTBrokerHandler clientHandler = JWTHandlerFactory.createHandler(deserialize);
					if (clientHandler == null) {
						throw newFatalAuthException("Invalid subject present in JWT", "filters.auth.jwt.required",
								EventType.BROKER_USER_AUTHFAILED_JWT_ACCESS_DENIED);
					}
					// A handler that declines processing ends authentication here, with no context
					// initialized and no used type recorded.
					if (!clientHandler.shouldProcess()) {
						return;
					}
					try {
						// markAuthTypeUsed then reads the session's PAEContext to decide which
						// extra auth types to record.
						final PAEContext context = clientHandler.authenticate(compact, this, session, httpServletRequest);
						this.initializeContext(context, httpServletRequest);
						this.markAuthTypeUsed(session);
					} catch (ExpiredJwtException | UnsupportedJwtException | MalformedJwtException | SignatureException | IllegalArgumentException
							| ParseException | PrivateClaimValidationException | PrematureJwtException ex) {
						throw newFatalAuthException(ex.getMessage(), "filters.auth.jwt.required",
								EventType.BROKER_USER_AUTHFAILED_JWT_ACCESS_DENIED);
					}
				}
			}
		} else {
			this.markAuthTypeIgnored(session);
		}
	}

	@Override
	protected final boolean canContinueSession(HttpSession session, HttpServletRequest httpServletRequest) {
		final Boolean authTypeRequested = this.isAuthTypeRequested(session, httpServletRequest);
		// Only an explicit TRUE lets the session continue; null and FALSE both stop it.
		return authTypeRequested != null && authTypeRequested;
	}

	/**
	 * The audit event is sent when the exception is built, so each FatalAuthException thrown by
	 * this filter is also recorded as an event.
	 */
	private static FatalAuthException newFatalAuthException(String errMsg, String adfTag, EventType event) {
		eventLogger.createAndSend(event);
		return new FatalAuthException(errMsg, adfTag);
	}

	public static String initServerRdn() {
		return "filters.auth.jwt.required";
	}

	@Override
	protected final boolean isSsoContinuationRequired(HttpServletRequest httpServletRequest) {
		return true;
	}

	@Override
	protected final void markAuthTypeUsed(HttpSession session) {
		// When siteRedirected is true no auth types are added, but the SSO family is still set.
		// Otherwise jwt is added, plus cert-auth if a smart card PIN is present, or the
		// NextGenWinAuthFilter type if only a password is.
		final boolean siteRedirected = BooleanUtils.isTrue((Boolean) session.getAttribute("siteRedirected"));
		if (!siteRedirected) {
			final Set<String> usedAuthTypes = this.getUsedAuthTypes(session);
			usedAuthTypes.add(this.getAuthType());
			final PAEContext context = PAEContext.getContext(session);
			if (context.getEncSmartCardPIN() != null) {
				usedAuthTypes.add("cert-auth");
			} else if (context.getEncPassword() != null) {
				usedAuthTypes.add(NextGenWinAuthFilter.initServerRdn());
			}
		}
		this.setUsedSsoFamily(session);
	}

	@Override
	protected final void setUsedSsoFamily(HttpSession session) {
		// A smart card PIN selects CERTIFICATE, and any other case selects AD_PASSWORD, even when
		// no password is present.
		final PAEContext context = PAEContext.getContext(session);
		if (context.getEncSmartCardPIN() != null) {
			session.setAttribute(usedSsoFamilyKey, SsoCredentialFamily.CERTIFICATE);
		} else {
			session.setAttribute(usedSsoFamilyKey, SsoCredentialFamily.AD_PASSWORD);
		}
	}
}
