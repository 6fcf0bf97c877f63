/*
 * Authenticates requests that carry a signed JWT as a bearer token, with no login form.
 * authenticate takes the token from the Authorization header and parses it as a JWS. A handler
 * chosen from the token builds the user context, which is bound to the request and session. It
 * then records "stateless", plus one credential-derived auth type, in the session. Parse and
 * validation failures are each sent as an event and rethrown as a FatalAuthException. A request
 * with no usable token is marked as ignored, so other filters can handle it.
 */
package com.solbevo.vdi.broker.filters;

import com.nimbusds.jose.JWSObject;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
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
import net.calvero.portal.filters.CalveroAuthFilter.SsoCredentialFamily;

public class StatelessAuthFilter extends CalveroAuthFilter {
   private static final EventLogger eventLogger = new EventLogger();
   /**
    * "Bearer " is seven characters long, so "Bearer abc.def.ghi" gives "abc.def.ghi".
    */
   private static int bearerPrefixLength = "Bearer ".length();

    public StatelessAuthFilter() {
    }

    @Override
    public String getAuthType() {
        return "stateless";
    }

    @Override
    @SneakyThrows
    public final void authenticate(HttpServletRequest req) {
        // The session is created up front because every branch below that returns normally may
        // mark auth types on it.
        HttpSession session = req.getSession(true);
        String jwtToken = null;
        String authHeader = req.getHeader("Authorization");
        // The prefix match is case-sensitive, so "bearer abc" leaves the token null and the
        // request is marked ignored.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            jwtToken = authHeader.substring(bearerPrefixLength);
        }

        // A header of exactly "Bearer " yields an empty token, which also falls through to the
        // ignored branch.
        if (jwtToken != null && !jwtToken.isEmpty()) {
            // The attribute is set before parsing, so it stays on the request even when parsing or
            // validation fails.
            req.setAttribute("stateless", true);
            // Parsing sits outside the try below, so a ParseException here is caught on its own and
            // reported as an auth failure.
            JWSObject jwsObj;
            try {
                jwsObj = JWSObject.parse(jwtToken);
            } catch (ParseException e) {
                throw createAuthFailure(e.getMessage(), "filters.auth.jwt.required", EventType.BROKER_USER_AUTHFAILED_JWT_ACCESS_DENIED);
            }
            JWTBrokerHandler jwtHandler = JWTHandlerFactory.createHandler(jwsObj);
            if (jwtHandler == null) {
                throw createAuthFailure("Invalid subject present in JWT", "filters.auth.jwt.required", EventType.BROKER_USER_AUTHFAILED_JWT_ACCESS_DENIED);
            } else {
                // When the handler declines, the method returns without a context and without
                // marking the auth type used or ignored.
                if (!jwtHandler.shouldProcess()) {
                    return;
                }

                try {
                    // Order matters: the context is initialized before markAuthTypeUsed, which
                    // reads it back from the session through PAEContext.fromSession.
                    PAEContext context = jwtHandler.authenticate(jwtToken, this, session, req);
                    initializeContext(context, req);
                    markAuthTypeUsed(session);
                } catch (ExpiredJwtException | UnsupportedJwtException | MalformedJwtException | SignatureException | IllegalArgumentException | ParseException | PrivateClaimValidationException | PrematureJwtException e) {
                    // Every listed JWT library or claim failure becomes the same resource key and
                    // event type. Any other exception escapes unchanged, since @SneakyThrows lets
                    // checked exceptions pass without being declared.
                    throw createAuthFailure(e.getMessage(), "filters.auth.jwt.required", EventType.BROKER_USER_AUTHFAILED_JWT_ACCESS_DENIED);
                }

            }
        } else {
            this.markAuthTypeIgnored(session);
        }
    }

    @Override
    protected final boolean canContinueSession(HttpSession session, HttpServletRequest req) {
        // isAuthTypeRequested may return null, which is treated the same as false.
        Boolean used = this.isAuthTypeRequested(session, req);
        return used != null && used;
    }

    // Records the failure as an event and builds the exception for the caller to throw.
    private static FatalAuthException createAuthFailure(String msg, String normalFailureResKey, EventType eventType) {
        Event eventLog = eventLogger.create(eventType);
        eventLog.put(EventAttribute.PROP_FAILURE_REASON, msg);
        eventLogger.send(eventLog);
        return new FatalAuthException(msg, normalFailureResKey);
    }

    @Override
    protected final boolean isSsoContinuationRequired(HttpServletRequest req) {
        return true;
    }

    @Override
    protected final void markAuthTypeUsed(HttpSession session) {
        // A smart-card PIN takes precedence. When both an encrypted PIN and an encrypted password
        // are present, only "cert-auth" is added beside "stateless".
        Set<String> usedAuthTypes = this.getUsedAuthTypes(session);
        usedAuthTypes.add(this.getAuthType());
        PAEContext context = PAEContext.fromSession(session);
        if (context.getEncSmartCardPIN() != null) {
            usedAuthTypes.add("cert-auth");
        } else if (context.getEncPassword() != null) {
            // The auth type recorded for a password credential is whatever
            // NextGenWinAuthFilter.initServerRdn() returns.
            usedAuthTypes.add(NextGenWinAuthFilter.initServerRdn());
        }

        // The SSO family is set last, following the same PIN-first precedence as the auth types
        // above.
        this.setUsedSsoFamily(session);
    }

    @Override
    protected final void setUsedSsoFamily(HttpSession session) {
        PAEContext context = PAEContext.fromSession(session);
        // With no PIN the family is AD_PASSWORD, even when no encrypted password exists either.
        if (context.getEncSmartCardPIN() == null) {
            session.setAttribute(this.usedSsoFamilyKey, SsoCredentialFamily.AD_PASSWORD);
        } else {
            session.setAttribute(this.usedSsoFamilyKey, SsoCredentialFamily.CERTIFICATE);
        }

    }
}
