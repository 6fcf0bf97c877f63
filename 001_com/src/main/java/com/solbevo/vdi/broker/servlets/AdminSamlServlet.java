package com.solbevo.vdi.broker.servlets;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.SamlTypeAIdentityResolver;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.saml.AdminCredentialProvider;
import com.solbevo.vdi.common.saml.AdminSamlCache;
import com.solbevo.vdi.common.saml.AdminSamlCache.AdminSamlSession;
import com.solbevo.vdi.common.saml.AdminSamlConfiguration;
import com.solbevo.vdi.common.saml.AdminSamlIdentity;
import com.solbevo.vdi.common.saml.AdminSamlIdentity.AdminSamlIdentityException;
import com.solbevo.vdi.common.saml.SamlAuthenticator;
import com.solbevo.vdi.common.saml.SamlException;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.xmlsec.signature.support.SignatureException;

/**
 * Console SAML SSO endpoints
 * 
 * Path: /auth/saml
 * Methods:
 * - GET /auth/saml/metadata — Exports the VDI service provider metadata XML
 * - POST /auth/saml/login — Initiates admin SAML SSO (generates AuthNRequest, auto-submit form to IDP)
 * - POST /auth/saml/sso — Receives SAML Response (handles AuthNResponse), redirects to SPA with artifact
 * 
 */
@SuppressWarnings("serial")
public class AdminSamlServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger(AdminSamlServlet.class);
	/**
	 * Evaluated once, when the class loads. A broker GUID that changes later is not picked up. It
	 * is used only when the shared admin entity id is blank.
	 */
	private static final String adminEntityIdFallback = "ADMIN-" + CommonConfiguration.getCommonConfiguration().getBrokerGUID();
	private static final String utf8CharsetName = StandardCharsets.UTF_8.name();
	
	public AdminSamlServlet() {
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Matching uses the servlet path exactly. Any other path gets 403, not 404, for both GET
		// and POST.
		String path = request.getServletPath();
		if("/auth/saml/metadata".equals(path))
			getSamlMetadata(response);
		else {
			logger.debug("Unexpected URL: {}", path);
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getServletPath();

		switch(path) {
			case "/auth/saml/login":
				beginSamlSsoAuthentication(request, response);
				break;
			case "/auth/saml/sso":
				completeSamlSsoAuthentication(request, response);
				break;
			default:
				logger.debug("Unexpected URL: {}", path);
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/*
	 * Provide service provider metadata in XML format
	 * to the identity provider
	 */
	private void getSamlMetadata(HttpServletResponse response) throws IOException {
		try {
			String metadataXml = SamlUtil.getAdminMetadataAsString(utf8CharsetName, getAdminEntityId());
			if (StringUtils.isBlank(metadataXml)) {
				logger.error("Unable to generate Admin SAML metadata");
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			response.setContentType("text/xml");
			response.setCharacterEncoding(utf8CharsetName);
			PrintWriter out = response.getWriter();
			out.print(metadataXml);
			out.flush();
		} catch (SamlException e) {
			logger.error("Problem generating Admin SAML metadata: {}", e.getMessage());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			logger.error("Error processing Admin SAML metadata request: {}", e.getMessage());
			logger.debug("Error processing Admin SAML metadata request", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Given a request with a browser_id request parameter to 
	 * identify the authenticating browser, generate a SAML
	 * AuthNRequest XML and return it in an html page with a 
	 * redirect in a <code>SAMLRequest</code> request parameter.
	 *
	 * @param request the http servlet request
	 * @param response the http servlet response
	 */
	private void beginSamlSsoAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException {

		try {
			AdminSamlConfiguration config = AdminSamlConfiguration.getInstance();
			SamlAuthenticator authenticator = config.getAuthenticator();
			// Both the enabled flag and a non-null authenticator are required before an
			// AuthnRequest is issued.
			if(!config.isAdminSamlEnabled() || authenticator == null) {
				logger.error("Admin SAML authentication is not enabled");
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Admin SAML authentication is not enabled");
				return;
			}
			// Validate required browser_id parameter
			String browserId = request.getParameter("browser_id");
			// browser_id is combined with the client address to form the binding id stored with
			// the session. A blank value is rejected before anything is cached.
			if (StringUtils.isBlank(browserId)) {
				logger.error("browser_id is required for Admin SAML login");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "browser_id is required");
				return;
			}

			String idpURL = config.getIdpSsoUrl();
			if (StringUtils.isBlank(idpURL)) {
				logger.error("Admin SAML IDP SSO URL could not be resolved");
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Admin SAML configuration is incomplete");
				return;
			}

			// Generate relayState for CSRF protection
			String relayState = UUID.randomUUID().toString();

			// Build AuthnRequest using admin-specific logic
			AuthnRequest authnRequest = SamlUtil.buildAdminAuthnRequest(getAdminEntityId());

			// Store session data for SSO completion
			String bindingId = SamlUtil.getAdminSamlBindingId(browserId, request.getRemoteAddr());
			String userAgent = request.getHeader("User-Agent");
			// The session is keyed by the AuthnRequest ID because the IdP returns that ID as
			// InResponseTo. It must be stored before the page is written, or a fast IdP reply
			// finds no session.
			AdminSamlCache.getInstance().putSession(
				authnRequest.getID(),
				bindingId,
				relayState,
				userAgent
			);

			// Encode the AuthnRequest and generate the redirect HTML
			String authnRequestAsString = SamlUtil.getXmlFromSAMLObject(authnRequest);
			// Standard Base64 of the UTF-8 XML, as the POST binding carries it. This is the same
			// alphabet the basic decoder expects on the return leg.
			final String encodedBytes = Base64.getEncoder().encodeToString(authnRequestAsString.getBytes(StandardCharsets.UTF_8));

			// Every value is HTML-escaped because it lands inside an attribute. The form posts
			// itself on load, with a button fallback when scripts are off.
			String responsePage = """
				<!DOCTYPE html>
				<html>
				<head>
				    <meta charset="UTF-8">
				    <title>Admin SAML Login</title>
				</head>
				<body onload="document.getElementById('samlForm').submit()">
				    <noscript>
				        <p><strong>Note:</strong> JavaScript is required. Please click the button below to continue.</p>
				    </noscript>
				    <form id="samlForm" action="%s" method="post">
				        <input type="hidden" name="SAMLRequest" value="%s" />
				        <input type="hidden" name="RelayState" value="%s" />
				        <noscript>
				            <input type="submit" value="Continue"/>
				        </noscript>
				    </form>
				</body>
				</html>
				""".formatted(
					StringEscapeUtils.escapeHtml4(idpURL),
					StringEscapeUtils.escapeHtml4(encodedBytes),
					StringEscapeUtils.escapeHtml4(relayState)
				);

			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().println(responsePage);

			logger.debug("Admin SAML AuthNRequest generated");

		} catch (AdminSamlIdentityException e) {
			logger.error("Admin SAML identity error: {}", e.getMessage());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Admin SAML configuration is incomplete");
		} catch (IllegalStateException e) {
			// Any IllegalStateException raised in the try maps to 503, not only one from the
			// cache.
			logger.trace("Admin SAML cache is unavailable: {}", e.getMessage());
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		} catch (Exception e) {
			logger.error("Error processing Admin SAML login: {}", e.getMessage());
			logger.trace("Error processing Admin SAML login", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Complete the SAML SSO flow by processing the SAML Response from the IdP.
	 *
	 * <p>This method:</p>
	 * <ul>
	 *   <li>Validates and decodes the SAMLResponse POST parameter</li>
	 *   <li>Looks up the authentication session from cache using inResponseTo</li>
	 *   <li>Validates the RelayState matches the stored value (CSRF protection)</li>
	 *   <li>Parses the SAML Response and validates the signature/assertion</li>
	 *   <li>Extracts the NameID (UPN) from the assertion</li>
	 *   <li>Generates an authentication artifact and stores it in cache</li>
	 *   <li>Redirects to the admin SPA with the artifact as a query parameter</li>
	 * </ul>
	 *
	 * @param request The HTTP servlet request containing the SAML response
	 * @param response The HTTP servlet response for the redirect
	 */
	private void completeSamlSsoAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Read the RelayState and SAMLResponse parameters
		String relayState = request.getParameter("RelayState");
		final String SAMLResponseParameter = request.getParameter("SAMLResponse");
		// Checked before the configuration, so a missing parameter yields 400 even when admin SAML
		// is not set up.
		if (StringUtils.isBlank(SAMLResponseParameter)) {
			logger.error("SAMLResponse parameter is missing or empty in POST to {}", "/auth/saml/sso");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		try {
			AdminSamlConfiguration config = AdminSamlConfiguration.getInstance();
			if (!config.hasAuthenticator()) {
				logger.error("Admin SAML authenticator is not configured");
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Admin SAML configuration is incomplete");
				return;
			}

			// Decode the Base64-encoded SAMLResponse
			final byte[] samlResponseBytes;
			try {
				// The basic decoder rejects characters outside the standard alphabet, including
				// line breaks. Such input ends in 400 here.
				samlResponseBytes = Base64.getDecoder().decode(SAMLResponseParameter);
			} catch (IllegalArgumentException e) {
				logger.error("Invalid Base64-encoded SAMLResponse");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid SAMLResponse");
				return;
			}

			// Parse SAML Response and look up session info
			Response samlResponse = SamlUtil.convertByteArraytoResponse(samlResponseBytes);
			if (samlResponse == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid SAML Response");
				return;
			}

			String inResponseTo = samlResponse.getInResponseTo();
			if (StringUtils.isBlank(inResponseTo)) {
				logger.debug("Missing InResponseTo in SAML Response");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid SAML Response");
				return;
			}

			// Look up and remove the session from cache (one-time use for replay protection)
			AdminSamlSession session = AdminSamlCache.getInstance().removeSession(inResponseTo);
			if (session == null) {
				logger.error("No matching session for inResponseTo: {}", inResponseTo);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or expired authentication request");
				return;
			}

			// Validate RelayState matches the stored value
			if (!StringUtils.equals(relayState, session.relayState())) {
				logger.error("RelayState mismatch: possible SAML authentication attack");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot verify response context");
				return;
			}

			// Build the SSO identity for the credential provider
			AdminSamlIdentity identity = AdminSamlIdentity.buildForSso(getAdminEntityId());
			AdminCredentialProvider criteriaGenerator = new AdminCredentialProvider(identity);

			// Validate the SAML Response and extract the assertion
			SamlAuthenticator authenticator = config.getAuthenticator();
			// Validation runs against the single configured authenticator. A null result, rather
			// than an exception, means no usable assertion.
			Assertion thisAssertion = SamlUtil.determineAssertion(null, samlResponseBytes, List.of(authenticator), criteriaGenerator);
			if(thisAssertion == null) {
				logger.error("Could not determine assertion from SAML Response");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid SAML Response");
				return;
			}

			// Get the NameID (subject) from the assertion
			String upn = thisAssertion.getSubject() != null && thisAssertion.getSubject().getNameID() != null ?
				thisAssertion.getSubject().getNameID().getValue() : null;

			if (StringUtils.isBlank(upn)) {
				logger.error("NameID is blank in SAML assertion");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid SAML assertion: missing NameID");
				return;
			}

			// Resolve NameID to UPN if needed
			if (!AdminUtils.isAUpn(upn)) {
				upn = SamlTypeAIdentityResolver.resolveUpn(thisAssertion.getSubject(), authenticator.getLdapUrls());
				if (StringUtils.isBlank(upn)) {
					logger.error("Unable to resolve admin SAML NameID to UPN");
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid SAML assertion: unable to resolve user");
					return;
				}
			}

			logger.debug("Admin SAML assertion validated");

			// Generate an authentication artifact and store it for the frontend
			String artifact = UUID.randomUUID().toString();
			AdminSamlCache.getInstance().putArtifact(artifact, upn, session.bindingId(), session.userAgent());

			// Redirect to the admin SPA with the artifact as a query parameter
			String redirectUrl = String.format("/admin/#/login?artifact=%s", artifact);
			response.sendRedirect(redirectUrl);

			// Only the part before '?' is logged, so the artifact is never written to the log.
			logger.debug("Admin SAML SSO: redirecting to {}", redirectUrl.split("[?]")[0]);

		} catch (SignatureException e) {
			// A bad signature is treated as a client error (400). Other SAML processing failures
			// are 500.
			logger.error("Unable to validate the signature of the SAML response");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid SAML Response signature");
		} catch (SamlException e) {
			logger.error("Unable to process Admin SAML Response: {}", e.getMessage());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IllegalStateException e) {
			logger.trace("Admin SAML cache is unavailable: {}", e.getMessage());
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		} catch (Exception e) {
			logger.error("Error processing Admin SAML SSO: {}", e.getMessage());
			logger.trace("Error processing Admin SAML SSO", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Read on every call, so a change to the shared entity id applies without a restart.
	 */
	private static String getAdminEntityId() {
		String adminSharedEntityId = CommonConfiguration.getCommonConfiguration().getAdminSharedEntityId();
		return StringUtils.isNotBlank(adminSharedEntityId) ? adminSharedEntityId : adminEntityIdFallback;
	}
}
