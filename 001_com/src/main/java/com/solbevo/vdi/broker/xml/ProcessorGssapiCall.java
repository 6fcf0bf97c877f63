/*
 * Serves a GSSAPI call from an authenticated client, and only when the request carries a GSSAPI
 * session value from GssapiAuthFilter. It reads the request's params into a map and builds a
 * GssapiHandler for the requested type. The transportCredentials action passes a password, smart
 * card PIN or session PIN to the handler. When the handler reports completion, the returned secret
 * is stored encrypted in the PAEContext, the context is saved and the client context is closed.
 * Any other action goes to handleRequest unless reverse authentication is skipped. Every path sets
 * result, and on success the handler's data is passed on as the data request attribute.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.filters.GssapiAuthFilter;
import com.solbevo.vdi.common.winauth.GssapiException;
import com.solbevo.vdi.common.winauth.GssapiHandler;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.calvero.pae.profile.model.PAEContext;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Handles the client's gssapi-call request, either transporting credentials or passing a GSSAPI
 * request to the handler for the requested type.
 */
public class ProcessorGssapiCall extends AbstractProcessor {

	private static final Logger logger = Logger.getLogger(ProcessorGssapiCall.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void processRequest2(final HttpServletRequest request) {
		// A blank session value stops the call before any parameter is read.
		String session = GssapiAuthFilter.getGssapiSession(request);
		if (StringUtils.isBlank(session)) {
			result = new Result(ErrorCode.GSSAPI_ERROR, "Not a GSSAPI session");
			return;
		}

		// A missing params element is reported as MISSING_CONTENT, not as GSSAPI_ERROR.
		Element params = getRequiredChildElement(request, messageElement, "params");
		if (params == null) {
			result = new Result(ErrorCode.MISSING_CONTENT, "Missing parameters for GSSAPI call");
			return;
		}

		// Every argument below is read from this flat map, and a key that is absent reads as null.
		Map<String, String> args = ProcessorSubmitAuthentication.parseParams(params);

		String type = args.get("type");
		GssapiHandler handler;
		try {
			// When create throws for the given type, the reply names the type that was asked for.
			handler = GssapiHandler.create(type);
		} catch (GssapiException e) {
			result = new Result(ErrorCode.GSSAPI_ERROR, "Unsupported type: " + type);
			return;
		}

		String action = args.get("action");
		String clientContextId = args.get("clientContextId");
		if (logger.isTraceEnabled()) {
			logger.trace("clientContextId {}", Redact.renderID(clientContextId));
		}

		// These are checked only after the handler is built, so an unsupported type is reported
		// ahead of a missing action or clientContextId.
		if (StringUtils.isBlank(action) || StringUtils.isBlank(clientContextId)) {
			result = new Result(ErrorCode.GSSAPI_ERROR, "Missing parameter");
			return;
		}

		GssapiHandler.Response r = null;

		if ("transportCredentials".equals(action)) {
			HttpSession httpSession = request.getSession(false);
			// BooleanUtils.isFalse is true only for Boolean.FALSE, so a missing attribute lets the
			// transport go on. Only an explicit false skips it, and it returns success with no
			// data attribute.
			Boolean isGssapiProvideSsoCredentialsSet = (Boolean) httpSession.getAttribute("gssapiProvideSsoCredentials");
			if (BooleanUtils.isFalse(isGssapiProvideSsoCredentialsSet)) {
				logger.trace("gssapiProvideSsoCredentials value is set to false, broker uses cert sso for launching the desktop hence not processing the gss-api request further");
				result = new Result();
				return;
			}
			String logonType = args.get("logonType");
			if ("wsAuth_LogonUnknown".equals(logonType)) { // if client cannot determine which type of logon, don't proceed
				result = new Result(ErrorCode.GSSAPI_ERROR, "Client reports unknown logonType");
				return;
			}
			if (StringUtils.isBlank(logonType)) {
				result = new Result(ErrorCode.GSSAPI_ERROR, "Missing parameter logonType");
				return;
			}

			// Each accepted logonType reads its secret from one parameter: wsAuth_LogonPassword
			// from password, wsAuth_LogonSmartcard from pin, wsAuth_LogonWhfbCertificate from
			// whfb-session-pin. Any other value is rejected.
			String secret;
			if ("wsAuth_LogonPassword".equals(logonType)) {
				secret = args.get("password");
				if (StringUtils.isBlank(secret)) {
					result = new Result(ErrorCode.GSSAPI_ERROR, "Missing parameter password");
					return;
				}
			} else if ("wsAuth_LogonSmartcard".equals(logonType)) {
				secret = args.get("pin");
				if (StringUtils.isBlank(secret)) {
					result = new Result(ErrorCode.GSSAPI_ERROR, "Missing parameter pin");
					return;
				}
			} else if ("wsAuth_LogonWhfbCertificate".equals(logonType)) { 
				secret = args.get("whfb-session-pin");
				if (StringUtils.isBlank(secret)) {
					result = new Result(ErrorCode.GSSAPI_ERROR, "Missing parameter whfb session pin");
					return;
				}
			} else {
				result = new Result(ErrorCode.GSSAPI_ERROR, "Invalid logonType: " + logonType);
				return;
			}

			// The optional upn is read now but applied only if the handler reports completion.
			String upn = args.get("upn");

			// The handler gets the secret together with the logonType, and its response may hand a
			// password or PIN back.
			r = handler.handleEncryptedCredentials(clientContextId, logonType, secret);

			// If handling the credentials is complete, we'll want to close our clientContext
			// as well as update our users context.
			if (r.isComplete()) {
				PAEContext ctx = PAEContext.fromRequest(request);
				// Update the PAE Context with the new SecurityContext information
				if (logger.isDebugEnabled()) {
					logger.debug("Adding credentials from GSSAPI to context for: " + ctx.getDomain() + "\\" + ctx.getUser());
				}
				ctx.setGSSAPIClientCredContext(clientContextId);
				// At most one secret is stored, and a returned password takes precedence.
				// Otherwise a PIN is stored as the smart card PIN, which also marks the user
				// certificate-authenticated, or as the session PIN, depending on logonType. Each
				// is encrypted under SecurityManagerUtil.SESS.
				if (r.getPassword() != null) {
					ctx.setEncPassword(SecurityManagerUtil.encryptText(r.getPassword(), SecurityManagerUtil.SESS));
				} else if (r.getPin() != null && "wsAuth_LogonSmartcard".equals(logonType)) {
					ctx.setEncSmartCardPIN(SecurityManagerUtil.encryptText(r.getPin(), SecurityManagerUtil.SESS));
					ctx.setCertAuthenticated(true);
				} else if (r.getPin() != null && "wsAuth_LogonWhfbCertificate".equals(logonType)) {
					ctx.setWhfbSessionPin(SecurityManagerUtil.encryptText(r.getPin(), SecurityManagerUtil.SESS));
				}
				if (upn != null) { // upn is optional
					if (logger.isDebugEnabled()) {
						logger.debug("Adding upn: " + upn + " to user context for: " + ctx.getDomain() + "\\" + ctx.getUser());
					}
					// A new one-element set holding only this upn is passed to the context.
					Set<String> upns = new HashSet<>();
					upns.add(upn);
					ctx.setUpns(upns);
				}
				// Saving follows every setter above, and the client context is closed only after
				// the save.
				ctx.save(request);
				if (logger.isTraceEnabled()) {
					logger.trace("closing the clientContextId {} as do-gssapi call is completed : ", Redact.renderID(clientContextId));
				}
				handler.closeContext(clientContextId);
			}

		} else {
			String data = args.get("data");
			String reverse = args.get("reverse");
			String errMsg = args.get("errorMessage");
			String servicePrin = args.get("servicePrincipalName");
			HttpSession httpSession = request.getSession(false);
			// A missing attribute counts as false for both session flags.
			boolean gssApiV2Supported = (Boolean.TRUE == httpSession.getAttribute("gssAPIv2Supported"));
			boolean reverseFlag = Boolean.parseBoolean(reverse);
			boolean allowLegacy = (Boolean.TRUE == httpSession.getAttribute("allowLegacyClient"));
			// Reverse authentication is skipped when reverse is true and the client either
			// supports GSSAPI v2 or legacy clients are not allowed. For example, reverse=true, v2
			// unsupported and allowLegacy=true gives false, so the request is forwarded. When it
			// is skipped, r stays null and the call ends as a GSSAPI failure below.
			boolean isSkipMutual = reverseFlag && (gssApiV2Supported || !allowLegacy);
			if (isSkipMutual) {
				logger.debug("Won't do reverse authentication for {} client", gssApiV2Supported ? "new" : "legacy");
			} else {
				r = handler.handleRequest(action, clientContextId, session, data, errMsg, servicePrin, null, reverseFlag, type, gssApiV2Supported);
			}
		}

		// A null r and an error response both give GSSAPI_ERROR. Only a real response adds its
		// code and message to the text.
		if (r == null || r.isError()) {
			String description = "Failure during GSSAPI login";
			String error = "GSSAPI failure";
			if (r != null) {
				description += ": " + r.getErrorMessage();
				error += " - " + r.getErrorCode() + " " + r.getErrorMessage();
			}
			logger.warn(description);
			result = new Result(ErrorCode.GSSAPI_ERROR, error);
			return;
		}

		// Success includes an incomplete transportCredentials step; the handler's data goes out
		// either way.
		result = new Result();
		servletRequestAttributes.put("data", r.getData());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isAuthRequired() {
		return true;
	}

}
