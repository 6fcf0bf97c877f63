/*
 * Handles requests to unlock a remote session, along one of three paths. A poll request carries an
 * auth-tracking-id and is checked against a SamlSession held in the SamlCache singleton. The
 * unlock runs only after the IdP has authenticated the user. When SP-initiated SAML applies and
 * the request context lists "saml" as an auth type, a first request caches a SamlSession and
 * returns the IdP login URL and polling attributes. Otherwise the user SID comes from resolved
 * SAML artifact attributes and DesktopsHandler is asked to unlock. Every path reports its outcome
 * through the inherited result field.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.util.PollState;
import com.solbevo.vdi.broker.util.SamlCache;
import com.solbevo.vdi.broker.util.SamlResponse;
import com.solbevo.vdi.broker.util.SamlSession;
import com.solbevo.vdi.broker.xml.exceptions.ParseParamsException;
import com.solbevo.vdi.common.saml.SamlException;
import com.solbevo.vdi.common.saml.SamlLdapConfiguration;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.commonutils.Thumbprint.Algorithm;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.servercommon.commonobjects.UserAgentSupport;
import com.solbevo.vdi.servercommon.commonobjects.UserAgentSupport.UserAgentInfo;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;

import net.calvero.pae.profile.model.PAEContext;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.opensaml.xmlsec.signature.support.SignatureException;

public class ProcessorUnlockSessions extends AbstractProcessor {

	private static final Logger log = Logger.getLogger(ProcessorUnlockSessions.class);

	@Override
	protected final void processRequest2(HttpServletRequest request) {

		try {
			// Preset failure: every early return and every caught exception below leaves this
			// result in place, and only the success paths replace it.
			result = new Result(ErrorCode.AUTHENTICATION_FAILED, "Internal error");

			SamlLdapConfiguration conf = SamlUtil.getSamlConfiguration();
			// SP-initiated SAML applies only when the other SSO mode is off, SAML auth is required
			// and an SSO URL for SP-initiated auth is configured.
			boolean spInitiatedSaml = !conf.isWorkspaceOneEnabled() && conf.isSamlAuthRequired()
					&& conf.getSsoUrlForSPInitiatedSamlAuth() != null;

			// A poll is recognised by an auth-tracking-id in the reauthentication params, and
			// handleSpInitiatedPolling sets the result by itself. A non-SAML setup never reaches
			// it, even with that parameter present.
			if (spInitiatedSaml && hasAuthTrackingId(request)) {
				handleSpInitiatedPolling(request);
				requestProcessingHalted = true;
				return;
			}

			// Feature flag cs-samlunlockenabled. When disabled with SP-initiated SAML,
			// fall through to the normal unlock path below rather than initiating a
			// remote SAML unlock flow.
			boolean samlUnlockEnabled =
				CommonConfiguration.getCommonConfiguration().getBoolNvp("cs-samlunlockenabled", true);
			// This branch only logs; the flag takes effect again in the condition that guards the
			// SAML start path.
			if (spInitiatedSaml && !samlUnlockEnabled) {
				log.debug("SP-initiated SAML unlock flow is disabled via NVP {}; falling through to normal unlock", "cs-samlunlockenabled");
			}

			// Extract all session pairs
			Element sessionsElem = getRequiredChildElement(request, messageElement, "sessions");
			// The sessions block and its session children are optional here. A missing block or
			// list leads to an empty list, which then fails the emptiness check below.
			List<Element> sessionElems = sessionsElem != null
					? getRequiredChildElements(request, sessionsElem, "session")
					: null;
			List<UnlockSessionRef> sessions = sessionElems != null
					? sessionElems
					.stream().map(elem -> {
						Element launchId = elem.element("launch-id");
						Element sessionId = getRequiredChildElement(request, elem, "session-id");
						Element ticketId = getRequiredChildElement(request, elem, "ticket");

						if (sessionId != null && StringUtils.isNotBlank(sessionId.getText()) && ticketId != null
								&& StringUtils.isNotBlank(ticketId.getText())) {
							if(launchId != null && StringUtils.isNotBlank(launchId.getText())) {
								return new UnlockSessionRef(launchId.getText(),sessionId.getText(), ticketId.getText());
							}else {
								return new UnlockSessionRef(sessionId.getText(), ticketId.getText());
							}
						}
						return null;
					})
					.filter(pair -> pair != null)
					.toList()
					: new ArrayList<>();

			// The ParseParamsException is caught at the bottom and only logged, so the client gets
			// the preset AUTHENTICATION_FAILED result.
			if (sessions.isEmpty()) {
				throw new ParseParamsException("Invalid xml api request reason: sessionId/ticketId is missing");
			}

			log.debug("processing request : dounlocksession");
			// Stays null unless the first pair carried a launch-id. It is then passed to
			// isEntraSsoEnabled.
			String launchId = null;

			// Only the first session pair is processed
			UnlockSessionRef pair = sessions.iterator().hasNext() ? sessions.iterator().next() : null;
			// session guid is already plain
			String sessionGuid = pair.getSessionId();

			// ticket is encrypted => unseal it
			final String ticket;
			// The ticket is unsealed with the SESS key and the DestroyableString is closed when
			// the block ends. The string from getCipherString is what later goes into the TICKET
			// parameter or into the cached SamlSession.
			try (DestroyableString unsealed = Utils.unsealFromClient(request, pair.getTicket(), SecurityManagerUtil.SESS)) {
				ticket = unsealed.getCipherString();
				launchId = pair.getLaunchId();
				log.trace("Received from client, launchId: {}, sessionGuid: {}, ticket: {}",
						(launchId != null) ? launchId : "", Redact.renderID(sessionGuid), Redact.renderID(ticket));
			}

			// this is the flow when we need to do a remote SAML unlock
			PAEContext paeContext = PAEContext.fromRequest(request);
			// A missing context or missing auth types count as "not SAML" and send the request
			// down the direct path.
			Set<String> reqAuthTypes = paeContext != null ? paeContext.getAuthTypes() : null;
			boolean isAuthTypeSaml = reqAuthTypes != null && reqAuthTypes.contains("saml");
			// The SAML start path needs all three conditions. authRequestId goes into the authn
			// request URL that the client opens, and authTrackingId is handed back for polling.
			// The cache entry is stored under both ids.
			if (spInitiatedSaml && samlUnlockEnabled && isAuthTypeSaml) {
				String authRequestId = UUID.randomUUID().toString();
				String authTrackingId = UUID.randomUUID().toString();

				// Both values come from SamlCache and reach the client only through the request
				// attributes set below.
				long authTimeoutMs = SamlCache.getInstance().getAuthTimeoutMs();
				long pollIntervalMs = SamlCache.getInstance().getPollIntervalMs();

				UserAgentInfo uai = UserAgentSupport.getUserAgentInfo(request.getHeader("user-agent"), Boolean.FALSE);

				String clientKey = LocalizedMessageSource.getClientKey(request);
				String serverName = request.getLocalAddr();
				// The SHA-384 hash is taken over the client key followed directly by the local
				// address, with no separator.
				String hash = SamlUtil.getHash(clientKey + serverName, Algorithm.SHA_384.digest);
				SamlSession session = new SamlSession(clientKey, serverName, hash, uai.isWebClient());
				// The session id and unsealed ticket stored here are what handleSpInitiatedPolling
				// compares and what unlockSamlSession sends to DesktopsHandler.
				session.setUnlockFlow(true);
				session.setUnlockSessionId(sessionGuid);
				session.setUnlockTicketCipherStr(ticket);
				if (log.isTraceEnabled()) {
					log.trace("Storing SAML session into cache against authRequestId={}, authTrackingId={}, sessionId={}",
						Redact.renderID(authRequestId), Redact.renderID(authTrackingId), Redact.renderID(sessionGuid));
				}
				SamlCache.getInstance().putUnlockSession(authRequestId, authTrackingId, session);

				// The context is read again, and an empty one is created and stored when the
				// request has none, so later stages of this request find a context.
				paeContext = PAEContext.fromRequest(request);
				if (paeContext == null) {
					paeContext = new PAEContext("");
					paeContext.storeInRequest(request);
				}

				// The URL is the configured base URL followed by "/SAML/authnrequest?id=" and the
				// new authRequestId. It is returned under the attribute name serverHostname.
				String authNRequestUrl =
						String.format("%s%s?id=%s", conf.getBaseUrl(), "/SAML/authnrequest", authRequestId);
				request.setAttribute("authTrackingId", authTrackingId);
				request.setAttribute("serverHostname", authNRequestUrl);
				request.setAttribute("authTimeoutMs", authTimeoutMs);
				request.setAttribute("pollIntervalMs", pollIntervalMs);

				// No unlock happens on this request; it only happens later, during polling, once
				// the IdP has authenticated the user.
				result = new Result("SAML re-auth required");
				requestProcessingHalted = true;
				return;
			}

			paeContext = PAEContext.fromRequest(request);
			// For a locally cached artifact only SUBJECT_NAME is filled, so the SID, login
			// identifier and OID lookups below return null.
			Map<String, String> attrMap = resolveSamlAttributes(request);
			String upn = attrMap.get("SUBJECT_NAME");
			String idpNTDomainSID = attrMap.get("OnpremSID");
			// Starts as the IdP value. It is replaced by the configured cs-ntdomain-sid only when
			// the login identifier is blank, and the domain SID and login identifier are
			// overridden together.
			String entraNTDomainSID = idpNTDomainSID;
			String entraLoginIdentifier = attrMap.get("LoginIdentifier");
			String entraUserOid = attrMap.get("idpObjectId");

			// Entra attributes the IdP did not supply are taken from the configuration.
			if (StringUtils.isBlank(entraLoginIdentifier) || StringUtils.isBlank(entraUserOid)) {
				CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
				if (StringUtils.isBlank(entraLoginIdentifier)) {
					entraNTDomainSID = commonConfig.getStringNvp("cs-ntdomain-sid");
					entraLoginIdentifier = commonConfig.getStringNvp("cs-login-identifier");
				}
				if (StringUtils.isBlank(entraUserOid)) {
					entraUserOid = commonConfig.getStringNvp("cs-user-oid");
				}
				// The warning fires if any of the three values is non-blank after the overrides,
				// including an IdP-supplied domain SID that was kept.
				if(StringUtils.isNotBlank(entraNTDomainSID) || StringUtils.isNotBlank(entraLoginIdentifier) || StringUtils.isNotBlank(entraUserOid)) {
					log.warn("SAML Entra SSO attributes overriden, ntDomainSID: {}, loginIdentifier: {}, userOid: {}",
							entraNTDomainSID, entraLoginIdentifier, entraUserOid);
				}
			}

			String userSid = null;
			// A valid NT domain SID from the IdP is used directly. Otherwise the UPN is resolved
			// to a SID. In that case the identity attributes go into the context only when the
			// looked-up SID equals entraNTDomainSID, ignoring case, and that value may be the
			// configured one.
			if (Utility.isNtDomainSid(idpNTDomainSID)) {
				// The IdP supplied an Entra NT domain SID; skip AD lookup.
				userSid = idpNTDomainSID;
				if (StringUtils.isNotBlank(entraLoginIdentifier)) {
					paeContext.setEntraLoginId(entraLoginIdentifier);
				}
				if (StringUtils.isNotBlank(entraUserOid)) {
					paeContext.setEntraUserOid(entraUserOid);
				}
			} else if (upn != null) {
				Set<String> upns = Collections.singleton(upn);
				userSid = WinAuthUtils.getUserContextFromUpn(upns, null, null, true).getSid();
				if (userSid == null) {
					log.debug("Unable to fetch the user sid from upn");
				} else if (Utility.isNtDomainSid(entraNTDomainSID) && userSid.equalsIgnoreCase(entraNTDomainSID)) {
					if (StringUtils.isNotBlank(entraLoginIdentifier)) {
						paeContext.setEntraLoginId(entraLoginIdentifier);
					}
					if (StringUtils.isNotBlank(entraUserOid)) {
						paeContext.setEntraUserOid(entraUserOid);
					}
				}
			}else {
				log.debug("Unable to fetch the upn from saml");
			}

			// Without a SID nothing is unlocked, and the preset AUTHENTICATION_FAILED result is
			// returned.
			if (userSid == null) {
				return;
			}

			DesktopsHandler dh = createDesktopsHandler(request);
			Map<String, String> unlockSessionParams = new HashMap<>();
			unlockSessionParams.put("USERSID", userSid);
			unlockSessionParams.put("SESSIONID", sessionGuid);
			unlockSessionParams.put("TICKET", ticket);

			// Entra SSO unlock needs client support, broker support for the launch
			// and Entra identity attributes in the context, all at once.
			boolean entraSsoEnabled = dh.isEntraSsoEnabled(launchId);
			boolean hasEntraIdentity = paeContext.isEntraAuthAvailable();
			// The three checks are independent, and any one being false keeps the unlock to the
			// three base parameters USERSID, SESSIONID and TICKET.
			boolean canUseEntraSso = dh.getClientSupportsEntraAuth() && entraSsoEnabled && hasEntraIdentity;

			log.debug("Entra unlock SSO is {}abled (client={}, broker={}, WS1={})",
					(canUseEntraSso) ? "en" : "dis", dh.getClientSupportsEntraAuth(), entraSsoEnabled, hasEntraIdentity);

			// ENTRAUSEROID is sent only together with CANUSEENTRASSO, which is the only value
			// written for that flag.
			if (canUseEntraSso) {
				unlockSessionParams.put("ENTRAUSEROID", entraUserOid);
				unlockSessionParams.put("CANUSEENTRASSO", "true");
			}

			// The context is unlocked before the dispatch, in the same way as in
			// unlockSamlSession.
			if (paeContext.isLocked()) {
				paeContext.unlock();
			}

			// A false return maps to UNLOCK_SESSION_ERROR, while a true return yields the default
			// success Result.
			if (!dh.canUnlockSessions(unlockSessionParams)) {
				result = new Result(ErrorCode.UNLOCK_SESSION_ERROR, "Unlock session failed");
				return;
			}
			result = new Result();

		} catch (SamlException | SignatureException e) {
			log.error("Error while processing the saml assertion : {}", e);
		} catch (WinAuthException e) {
			log.error("Failed retrive the user sid : {}", e);
		} catch (ParseParamsException e) {
			log.error("The client passed invalid arguments to the server : {}", e);
		} catch (Exception e) {
			log.error("Internal error : {}", e);
		}
	}

	/**
	 * Any parse failure, such as a missing reauthentication element or empty params, means "not a
	 * poll". The request then continues down the normal unlock path.
	 */
	private boolean hasAuthTrackingId(HttpServletRequest request) {
		try {
			Map<String, String> params = parseReauthParams(request);
			return params.containsKey("auth-tracking-id");
		} catch (ParseParamsException e) {
			return false;
		}
	}

	/**
	 * Checks the poll against the cached unlock entry and runs the unlock at most once per entry.
	 * The cache entry is removed after that unlock. Every exception becomes INVALID_OR_EXPIRED, so
	 * the client never sees an internal error from here.
	 */
	private void handleSpInitiatedPolling(HttpServletRequest request) {
		try {
			Map<String, String> params = parseReauthParams(request);
			String authTrackingId = params.get("auth-tracking-id");

			// The session ID lives in the <sessions> block rather than in the
			// reauthentication params; it is needed to validate the unlock cache entry.
			String sessionId = extractSessionId(request);

			if (StringUtils.isBlank(sessionId)) {
				log.warn("SAML unlock poll: missing SESSION_ID for tracking ID {}",
					Redact.renderID(authTrackingId));
				result = new Result(ErrorCode.SESSION_MISMATCH, "Session ID is missing from the unlock poll request");
				return;
			}

			log.debug("SAML unlock poll: local lookup for tracking ID {}", Redact.renderID(authTrackingId));
			// The lookup uses only the tracking id. A null entry means nothing is stored under it,
			// for example because an earlier poll already completed the unlock and removed it.
			SamlSession session = SamlCache.getInstance().getUnlockSession(authTrackingId);
			if (session == null) {
				result = new Result(ErrorCode.INVALID_OR_EXPIRED, "Invalid or expired authentication request");
				return;
			}

			String expectedSessionId = session.getUnlockSessionId();
			// The session id is checked only when the cached entry holds one. The poll must then
			// name the same session, compared case-sensitively.
			if (expectedSessionId != null && !sessionId.equals(expectedSessionId)) {
				log.warn("SAML unlock poll: SESSION_ID mismatch for tracking ID {}",
					Redact.renderID(authTrackingId));
				result = new Result(ErrorCode.SESSION_MISMATCH, "Session ID does not match authentication context");
				return;
			}

			// A null PollState means no unlock has been attempted yet for this entry.
			PollState pollState = session.getPollState();

			if (pollState == null) {
				// The unlock runs only once the IdP has authenticated the user and tryClaim
				// returns true. The entry is then removed, so a later poll with the same tracking
				// id finds nothing and gets INVALID_OR_EXPIRED.
				if (session.isIdpAuthenticated() && session.tryClaim()) {
					log.trace("User authenticated, initiating unlock process for SAML session. sessionId={}", Redact.renderID(sessionId));
					pollState = unlockSamlSession(request, session, sessionId);
					session.setPollState(pollState);

					log.trace("Removing unlock session from SamlCache for authTrackingId={}",
						Redact.renderID(authTrackingId));
					SamlCache.getInstance().removeUnlockSession(authTrackingId);
				} else {
					log.trace("User authentication with IDP in progress for SAML session: {}",
						Redact.renderID(sessionId));
					// result code 3: authentication still pending
					result = new Result(3, null, null, null);
					return;
				}
			} else
			{
				// The PollState is already set, so the entry is removed and the stored state is
				// reported below.
				log.trace("Error occurred while authenticating user for SAML session: {}",
				Redact.renderID(sessionId));
				log.trace("Removing unlock session from SamlCache for authTrackingId={}",
					Redact.renderID(authTrackingId));
				SamlCache.getInstance().removeUnlockSession(authTrackingId);
			}

			// OK maps to success and ERROR carries the stored code and message. Any other status
			// is reported as pending code 3, the same code used while the IdP login is in
			// progress.
			switch (pollState.getStatus()) {
				case OK :
					result = new Result();
					break;
				case ERROR :
					result = new Result(pollState.getErrorCode(), pollState.getErrorMessage());
					break;
				default :
					result = new Result(3, null, null, null);
					break;
			}

		} catch (ParseParamsException e) {
			log.error("Failed to parse polling request params", e);
			result = new Result(ErrorCode.INVALID_OR_EXPIRED, "Invalid or expired authentication request");
		} catch (IllegalArgumentException e) {
			log.error("SAML unlock poll: unable to interpret remote unlock response (possible version skew): {}",
				e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("SAML unlock poll: exception interpreting remote unlock response", e);
			}
			result = new Result(ErrorCode.INVALID_OR_EXPIRED, "Invalid or expired authentication request");
		} catch (Exception e) {
			log.error("SAML unlock poll: unexpected error handling polling request: {}", e.getMessage(), e);
			if (log.isDebugEnabled()) {
				log.debug("SAML unlock poll: unexpected error handling polling request: {}", e.getMessage(), e);
			}
			result = new Result(ErrorCode.INVALID_OR_EXPIRED, "Invalid or expired authentication request");
		}
	}

	/**
	 * Unlocks the session whose sealed ticket was cached at the start of the flow. The user SID
	 * comes from the poll request's context and must match the SID the IdP authenticated. Each
	 * check and each exception returns an error PollState instead of throwing.
	 */
	private PollState unlockSamlSession(HttpServletRequest request, SamlSession session, String sessionId) {
		try {
			String unlockSessionId = sessionId;
			String unlockTicket = session.getUnlockTicketCipherStr();

			if (StringUtils.isBlank(unlockSessionId) || StringUtils.isBlank(unlockTicket)) {
				log.error("SAML unlock: missing session ID or ticket");
				return PollState.error(ErrorCode.INVALID_OR_EXPIRED, "Invalid or expired authentication request");
			}

			PAEContext paeContext = PAEContext.fromRequest(request);
			// The owner SID is taken from the current request's context, not from the cached
			// session.
			String userSid = (paeContext != null) ? paeContext.getUserSID() : null;
			if (StringUtils.isBlank(userSid)) {
				log.error("SAML unlock: no user SID available in context for session {}",
					Redact.renderID(sessionId));
				return PollState.error(ErrorCode.INVALID_OR_EXPIRED, "Invalid or expired authentication request");
			}

			// Bind the unlock to the session owner's identity: the IDP-resolved SID must
			// match the user SID of the context. The comparison is case-insensitive.
			String idpResolvedSid = session.getIdpAuthenticatedUserSid();
			if (StringUtils.isBlank(idpResolvedSid)) {
				log.warn("SAML unlock: IDP-authenticated SID is unavailable for session {}; rejecting unlock",
					Redact.renderID(sessionId));
				return PollState.error(ErrorCode.SESSION_MISMATCH, "Authenticated user does not match authentication context");
			}
			// For example, an IdP SID written in lower case still matches the same SID written in
			// upper case. Any other difference is rejected.
			if (!idpResolvedSid.equalsIgnoreCase(userSid)) {
				log.warn("SAML unlock: IDP-resolved SID does not match the session owner for session {} (idp sid={}, owner sid={}); rejecting unlock",
					Redact.renderID(sessionId), Redact.renderID(idpResolvedSid), Redact.renderID(userSid));
				return PollState.error(ErrorCode.SESSION_MISMATCH, "Authenticated user does not match session owner");
			}
			log.debug("SAML unlock: IDP-resolved SID matches the session owner for session {}",
				Redact.renderID(sessionId));

			// The context is unlocked before dispatching, in the same way as on the direct path.
			if (paeContext.isLocked()) {
				paeContext.unlock();
			}

			Map<String, String> unlockSessionParams = new HashMap<>();
			unlockSessionParams.put("USERSID", userSid);
			unlockSessionParams.put("SESSIONID", unlockSessionId);
			unlockSessionParams.put("TICKET", unlockTicket);

			DesktopsHandler dh = createDesktopsHandler(request);
			log.debug("SAML unlock: dispatching unlock to DesktopsHandler for session {} with owner SID {}",
				Redact.renderID(sessionId), Redact.renderID(userSid));
			boolean unlockSuccess = dh.canUnlockSessions(unlockSessionParams);
			log.debug("SAML unlock: DesktopsHandler dispatch completed for session {} with result={} ",
				Redact.renderID(sessionId), unlockSuccess);

			// A false return is reported as INVALID_OR_EXPIRED here, not as the
			// UNLOCK_SESSION_ERROR that the direct path uses.
			if (unlockSuccess) {
				log.trace("SAML unlock: session {} unlocked successfully", Redact.renderID(sessionId));
				return PollState.ok();
			} else {
				log.warn("SAML unlock: assertion was valid but session {} could not be unlocked",
					Redact.renderID(sessionId));
				return PollState.error(ErrorCode.INVALID_OR_EXPIRED, "Invalid or expired authentication request");
			}

		} catch (Exception e) {
			log.error("SAML unlock: error while unlocking session {}: {}", Redact.renderID(sessionId), e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("SAML unlock: exception while unlocking session {}",
					Redact.renderID(sessionId), e);
			}
			return PollState.error(ErrorCode.INVALID_OR_EXPIRED, "Invalid or expired authentication request");
		}
	}

	/**
	 * Extracts the session GUID from the inner {@code <sessions>} block of a
	 * polling request. Returns {@code null} when the block is missing or
	 * malformed; the caller decides how to handle that case.
	 */
	private String extractSessionId(HttpServletRequest request)
	{
		try {
			Element sessionsEl = getRequiredChildElement(request, messageElement, "sessions");
			if (sessionsEl == null) {
				throw new ParseParamsException("sessions not found");
			}
			List<Element> sessionElems = getRequiredChildElements(request, sessionsEl, "session");
			if (sessionElems == null || sessionElems.isEmpty()) {
				throw new ParseParamsException("session list is empty");
			}
			// Only the first session element is read, matching the direct path, which handles only
			// the first pair. Blank text is returned as is and rejected by the caller.
			Element sessionIdEl = getRequiredChildElement(request, sessionElems.get(0), "session-id");
			if (sessionIdEl == null) {
				throw new ParseParamsException("No session-id found in sessions list");
			}
			return sessionIdEl.getText();
		} catch (ParseParamsException e) {
			log.debug("Could not parse session-id from polling request: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Reads the artifact from the reauthentication params. A "__" prefix selects a response cached
	 * locally. Otherwise the four attributes are resolved through Utils.resolveArtifactAttributes.
	 * ParseParamsException passes through unchanged, and every other failure is wrapped in
	 * SamlException.
	 */
	@SneakyThrows
	private Map<String, String> resolveSamlAttributes(HttpServletRequest request)
			throws ParseParamsException, SamlException, SignatureException
	{
		try {
			Map<String, String> samlAttb = new HashMap<>();
			Map<String, String> args = parseReauthParams(request);

			String artifactId = SamlUtil.getArtifactId(args.get("artifact"));
			if(artifactId == null) {
				throw new SamlException("Invalid artifactId");
			}

			if (artifactId.startsWith("__")) {
				// The cached response is removed as it is read, so a second request with the same
				// artifact gets "not found or expired".
				SamlResponse resp = SamlCache.getInstance().removeArtifactResponse(artifactId);
				if (resp == null) {
					throw new SamlException("Local SAML artifact not found or expired");
				}
				String subject = SamlUtil.getSubjectName(resp.getAssertion());
				samlAttb.put("SUBJECT_NAME", subject);
			} else {
				PAEContext paeContext = PAEContext.fromRequest(request);
				// The four keys name the attributes to fetch, and each is mapped to Boolean.FALSE.
				Map<String, Object> fetchTypes = new HashMap<>();
				fetchTypes.put("SUBJECT_NAME", Boolean.FALSE);
				fetchTypes.put("OnpremSID", Boolean.FALSE);
				fetchTypes.put("LoginIdentifier", Boolean.FALSE);
				fetchTypes.put("idpObjectId", Boolean.FALSE);
				samlAttb = Utils.resolveArtifactAttributes(artifactId, paeContext, fetchTypes);
			}

			return samlAttb;
		} catch (ParseParamsException e) {
			throw e;
		} catch (Exception e) {
			throw new SamlException("Failed to get the upn from saml : ", e);
		}
	}

	/**
	 * Parses the parameters required for reauthentication.
	 *
	 * @param request The HTTP request.
	 * @return A map of reauthentication parameters.
	 * @throws ParseParamsException If there are missing or incorrect parameters in the request.
	 */
	private Map<String, String> parseReauthParams(HttpServletRequest request) throws ParseParamsException
	{
		// The expected path is message/reauthentication/screen/params, with screen optional: when
		// it is absent, params is looked up directly under reauthentication.
		Element reauthentication = getRequiredChildElement(request, messageElement, "reauthentication");

		if (reauthentication == null) {
			throw new ParseParamsException("Invalid xml api request: no reauthentication element found");
		}

		Element screenOrReauth = getRequiredChildElement(request, reauthentication, "screen");
		if (screenOrReauth == null) {
			screenOrReauth = reauthentication;
		}

		final Element paramsElem = getRequiredChildElement(request, screenOrReauth, "params");

		if (paramsElem == null) {
			throw new ParseParamsException("Invalid xml api request: no params element found in reauthentication/screen");
		}

		Map<String, String> params = ProcessorSubmitAuthentication.parseParams(paramsElem);
		// Empty params are rejected here, so hasAuthTrackingId returns false for them instead of
		// failing.
		if (params.isEmpty()) {
			throw new ParseParamsException("Invalid xml api request: params element is empty");
		}

		return params;
	}

	@Override
	public final boolean isAuthRequired() {
		return true;
	}

	@Override
	protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
		return null;
	}

	/**
	 * One session the client asks to unlock: its session id, the sealed ticket and, when given,
	 * the launch id.
	 */
	private static final class UnlockSessionRef {
		/**
		 * Null when the request's launch-id was absent or blank.
		 */
		private final String launchId;
		private final String sessionId;
		private final String ticket;

		UnlockSessionRef(String sessionId, String ticket) {
			this(null, sessionId, ticket);
		}

		UnlockSessionRef(String launchId, String sessionId, String ticket) {
			this.launchId = launchId;
			this.sessionId = sessionId;
			this.ticket = ticket;
		}

		String getLaunchId() {
			return launchId;
		}

		String getSessionId() {
			return sessionId;
		}

		String getTicket() {
			return ticket;
		}
	}
}
