/*
 * Implements the broker's side of SAML sign-in across three paths: GET returns service-provider
 * metadata, GET on the authnrequest path starts a login, and POST on the sso path takes the
 * identity provider's answer. State passes between these calls through SamlCache. A one-time
 * handoff ID is exchanged for a session, which is stored again under the new AuthnRequest ID with
 * a random relay state. The POST looks that session up by InResponseTo and checks the echoed relay
 * state. A valid assertion then either marks an unlock session for a later client poll, or is
 * cached under a random artifact that the returned page hands to the web or native client.
 */
package com.solbevo.vdi.broker.servlets;

import com.solbevo.daas.cloneprep.common.util.Base64;
import com.solbevo.vdi.broker.filters.SamlTypeAIdentityResolver;
import com.solbevo.vdi.broker.util.PollState;
import com.solbevo.vdi.broker.util.SamlCache;
import com.solbevo.vdi.broker.util.SamlResponse;
import com.solbevo.vdi.broker.util.SamlSession;
import com.solbevo.vdi.broker.xml.ErrorCode;
import com.solbevo.vdi.common.saml.BrokerCredentialProvider;
import com.solbevo.vdi.common.saml.SamlException;
import com.solbevo.vdi.common.saml.SamlLdapConfiguration;
import com.solbevo.vdi.common.saml.SamlMode;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.auth.SamlAuthUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.xmlsec.signature.support.SignatureException;

/**
 * Servlet that implements the SSO login mechanism in Type A for SAML.
 */
@SuppressWarnings("serial")
public class SamlServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger( SamlServlet.class );
	
	/**
	 * One instance serves every request to this servlet, so this provider is shared across them;
	 * it is only passed on when the assertion is determined.
	 */
	private final BrokerCredentialProvider brokerCredentialProvider = new BrokerCredentialProvider();


	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
		String path = req.getServletPath();
		switch ( path ) {
		case "/SAML/metadata/sp.xml":
			String xml = null;
			try {
				xml = SamlUtil.getMetadataAsString( "UTF-8" );
			} catch ( SamlException e ) {
				logger.error( "Problem generating SAML metadata: " + e.getMessage() );
				if ( logger.isDebugEnabled() ) {
					logger.debug( "Problem generating SAML metadata: {}", e );
				}
			}
			if ( StringUtils.isBlank( xml ) ) {
				resp.sendError( HttpServletResponse.SC_NOT_FOUND );
				return;
			}
			resp.setContentType( "text/xml" );
			resp.setCharacterEncoding( "UTF-8" );
			PrintWriter out = resp.getWriter();
			out.print( xml );
			out.flush();
			break;
		case "/SAML/authnrequest":
			try {
				String handOffRequestId = req.getParameter("id");
				if ( handOffRequestId == null || handOffRequestId.isEmpty() ) {
					logger.error("HandOff ID not supplied");
					resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
					return;
				}

				// Removing rather than reading makes each handoff ID single-use; a replayed or
				// unknown ID gets 404.
				SamlSession samlSession = SamlCache.getInstance().removeHandoffSession(handOffRequestId);
				if ( samlSession == null ) {
					logger.error("Invalid handoff ID");
					resp.sendError( HttpServletResponse.SC_NOT_FOUND );
					return;
				}
				// A fresh random relay state per login is kept on the session so the POST can
				// check that the identity provider echoed the same value.
				String relayState = UUID.randomUUID().toString();
				AuthnRequest authnRequest = SamlUtil.getAuthNRequest(SamlMode.BROKERING);
				samlSession.setRelayState(relayState);
				// The session is keyed by the AuthnRequest ID because the identity provider's
				// response returns that ID as InResponseTo, which doPost uses to find it.
				SamlCache.getInstance().putRelayStateSession(authnRequest.getID(), samlSession);
				String xmlResponse = SamlUtil.getXmlFromSAMLObject(authnRequest);
				//Removes the xml header text from the XmlRequest
				xmlResponse = xmlResponse.replaceAll("\\<\\?xml(.+?)\\?\\>", "");
				SamlAuthUtil.prepareFormPOSTForSamlObject(xmlResponse, relayState, resp);
			} catch (Exception e) {				
				logger.error("Unexpected Error While Processing : {}", e.getMessage());
				logger.trace("Unexpected Error While Processing Saml AuthNRequest", e);
				resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			}
			break;
		// Any other path mapped to this servlet is refused with 403.
		default:
			logger.debug("Unexpected URL : {}", path);
			resp.sendError( HttpServletResponse.SC_FORBIDDEN );
		}
	}

	@Override
	protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
		String path = req.getServletPath();
		if ( ! ( path.equals( "/SAML/sso" ) ) ) {
			logger.debug("Unexpected URL : {}", path);
			resp.sendError( HttpServletResponse.SC_FORBIDDEN );
			return;
		}
		
		String relayStateParam = req.getParameter("RelayState");
		String samlResponseParam = req.getParameter("SAMLResponse");
		if ( StringUtils.isBlank( samlResponseParam ) )	{
			logger.error("SAMLResponse parameter is missing or empty in POST to {}", "/SAML/sso");
			resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
			return;
		}
		//Get the SAML configuration
		SamlLdapConfiguration samlConfig = SamlUtil.getSamlConfiguration();
		try {
			byte[] samlResponseData = Base64.decodeFromString(samlResponseParam);
			Response samlResponse = SamlUtil.convertByteArraytoResponse( samlResponseData );
			
			String inResponseTo = samlResponse.getInResponseTo();
			// Removal makes the session single-use: a second response with the same InResponseTo
			// finds nothing and gets 400.
			SamlSession session = SamlCache.getInstance().removeRelayStateSession(inResponseTo);
			if ( session == null ) {
				logger.error("Received the Saml Response for the invalid request ID");
				resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
				return;
			}
			
			// The relay state must equal the one stored when the AuthnRequest was built; a missing
			// parameter is rejected the same way as a mismatch.
			if ( relayStateParam == null || ! (relayStateParam.equals(session.getRelayState())) ) {
				logger.error("Cannot verify response context, possible SAML authentication attack");
				resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
				return;
			}
			
			//Determine the authentication Assertion
			Assertion assertion = SamlUtil.determineAssertion( null, 
					samlResponseData, 
					samlConfig.getAuthenticators(), 
					brokerCredentialProvider);
			// A response that parses but yields no assertion is treated as a client error, 400,
			// not a server fault.
			if ( assertion == null ) {
				//assertion is a required field in SAML response
				logger.error("could not determine the assertion");
				resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
				return;
			}
			String html;
			// In the unlock flow no artifact is issued; the session is only marked, and the unlock
			// itself is finished when the client next polls.
			if (session.isUnlockFlow()) {
				boolean successful = false;
				if (StringUtils.isNotBlank(session.getUnlockSessionId())
						&& StringUtils.isNotBlank(session.getUnlockTicketCipherStr())) {
					// Even when no identity resolves, the session is still marked
					// IdP-authenticated and the page reports success; the blank SID makes the
					// later poll reject the unlock.
					String idpSid = SamlTypeAIdentityResolver.resolveUpnFromAssertion(assertion, samlConfig);
					if (StringUtils.isNotBlank(idpSid)) {
						session.setIdpAuthenticatedUserSid(idpSid);
					} else {
						logger.warn("SAML unlock flow: could not resolve IDP assertion identity to SID; "
								+ "sessionId={}; unlock will be rejected on poll",
								Redact.renderID(session.getUnlockSessionId()));
					}
					session.setIdpAuthenticated(true);
					successful = true;
					logger.debug("SAML AuthnRequest IDP authentication succeeded for session {}; "
							+ "unlock will be completed on the next client poll",
							Redact.renderID(session.getUnlockSessionId()));
				} else {
					logger.error("SAML unlock flow: missing session ID or ticket in SamlSession");
					// Setting a failure poll state lets the polling client see INVALID_OR_EXPIRED
					// instead of waiting.
					session.setPollState(PollState.failure(ErrorCode.INVALID_OR_EXPIRED, "Invalid or expired authentication request"));
				}
				html = SamlAuthUtil.getUnlockCompletionPage(successful);
			} else {
				// The artifact is "__" followed by a random UUID; the assertion and the session's
				// binding identifier are cached under it for the client to redeem.
				String artifact = "__" + UUID.randomUUID().toString();
				SamlResponse samlResponseObj = new SamlResponse(assertion, session.getBindingIdentifier());
				SamlCache.getInstance().putArtifactResponse(artifact, samlResponseObj);
				String baseUrl = samlConfig.getBaseUrl();
				// A blank base URL throws after the artifact is already cached; the catch below
				// turns this into 500.
				if (StringUtils.isBlank(baseUrl)) {
					throw new SamlException("Broker base URL (pae-BaseURL) is not configured; "
							+ "cannot build client redirect after SAML authentication");
				}
				if (session.isWebClient()) {
					// For example, a base URL of B yields B/view-client/1.0/index.html?SAMLart=__
					// followed by the UUID.
					html = SamlAuthUtil.getClientLaunchForm(baseUrl + "/view-client/1.0/index.html?SAMLart=" + artifact);
				} else {
					// Native clients get only the authority (host and optional port) of the base
					// URL inside a custom-scheme link; an unparsable base URL raises
					// URISyntaxException, answered with 500.
					URI baseUri = new URI(baseUrl);
					html = SamlAuthUtil.getClientLaunchForm("vmware-view://"
							+ baseUri.getAuthority() + "/?useExisting=false&SAMLart=" + artifact);
				}
			}
			resp.setContentType( "text/html" );
			PrintWriter out = resp.getWriter();
			out.println(html);
		} catch ( SignatureException e ) {
			logger.error("Unable to validate the signature of the SAML response");
			resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
		} catch ( SamlException | URISyntaxException e ) {
			logger.error("Unable to process SamlResponse from the IDP : {}", e.getMessage());
			resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
		}
	}
}
