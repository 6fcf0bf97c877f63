/*
 * Builds the get-launch-items reply. It stores environment information in the HTTP session, checks
 * client restrictions, then fills servletRequestAttributes with the desktops, applications,
 * application sessions and shadow sessions that the request element names. The request and
 * DesktopsHandler are kept in fields for the private add methods, and itemsMissing starts true and
 * is cleared by each add that supplies content. Unauthenticated access gets only applications and
 * application sessions. When a helper returns null or false, processRequest2 returns at once and
 * keeps whatever result the helper or argument lookup left.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.ClientBlockedException;
import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.filters.LicenseConfiguration;
import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.xml.GetLaunchItemsTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calvero.pae.profile.model.PAEContext;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Processes get-launch-items requests from the clients and returns the requested desktops,
 * applications, application sessions and shadow sessions.
 */
public class ProcessorLaunchItems extends AbstractProcessor {

	/**
	 * Kept from processRequest2 so addApplications and addShadowSessions can reach it.
	 */
	private HttpServletRequest request;
	private DesktopsHandler desktopsHandler;
	/**
	 * Stays true until some section adds content, and is checked at the end to reject a request
	 * that yielded nothing.
	 */
	private boolean itemsMissing;

	@Override
	protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
		return new GetLaunchItemsTimingProfiler();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected final void processRequest2(final HttpServletRequest request) {
		this.request = request;
		// Reset at the start of each call, before any helper can clear it.
		itemsMissing = true;

		try {
			this.desktopsHandler = createDesktopsHandler(request);
			PAEContext ctx = PAEContext.fromRequest(request);
			Map<String, Object> envInfo = new HashMap<>();
			// A false return stops processing, and no further result is set here.
			if (!populateEnvironmentInfo(envInfo, request)) {
				return;
			}
			// getSession(true) creates a session if needed so ENVINFO can be stored. It is removed
			// again on the normal path at the end.
			HttpSession session = request.getSession(true);
			session.setAttribute("ENVINFO", envInfo);
			// A ClientBlockedException from this check is caught below as INVALID_VERSION and
			// halts further request processing.
			checkClientRestrictions(request, envInfo, ctx);

			boolean machineSelection = Utils.hasSessionFeature(session, "machineSelection");

			if (!ctx.isUnauthenticatedAccess()) {

				boolean preferenceBlob = Utils.hasSessionFeature(session, "preferenceBlob");
				boolean includeMachineSelectionData = machineSelection;
				boolean includePreferenceBlob = preferenceBlob;

				// Desktops
				Element desktopsElem = messageElement.element("desktops");
				// Desktops are returned only when a desktops element is present, and only after
				// its supported protocols are parsed and registered with DesktopsHandler.
				if (desktopsElem != null) {
					List<Map<String, Object>> clientDesktopProtocols = parseSupportedProtocols(request, desktopsElem);
					if (clientDesktopProtocols == null) {
						return;
					}
					DesktopsHandler.setClientSupportedDesktopProtos(request, clientDesktopProtocols);
					List<?> desktops = desktopsHandler.getDesktops(true, includePreferenceBlob);
					servletRequestAttributes.put("includeMachineSelectionData", includeMachineSelectionData);
					servletRequestAttributes.put("desktopsRequested", "true");
					servletRequestAttributes.put("desktops", desktops);
					CEIP.getUserDesktopCounts().incrementCount(desktops.size());
					itemsMissing = false;
				}

				// Applications
				if (!addApplications(preferenceBlob, machineSelection)) {
					return;
				}

				addApplicationSessions();
				ctx.getUserSID();
				addShadowSessions();
				// Runs after both desktops and applications may have been added, so it sees
				// whichever lists were stored.
				DesktopsHandler.mergeFriendlyNames((List) servletRequestAttributes.get("desktops"), (List) servletRequestAttributes.get("applications"));
			} else {
				// Unauthenticated access asks for applications without preference or
				// machine-selection data and never gets desktops or shadow sessions.
				if (!addApplications(false, false)) {
					return;
				}
				addApplicationSessions();
			}
			if (session != null) {
				session.removeAttribute("CLIENTMACHINEGROUPSIDS");
				session.removeAttribute("ENVINFO");
			}
			// For example, an authenticated request with no desktops, applications or
			// application-sessions element, and no shadow sessions found, ends as MISSING_CONTENT.
			if (itemsMissing) {
				String message;
				if (ctx.isUnauthenticatedAccess()) {
					message = "expect applications in get-launch-items";
				} else {
					message = "expect one of desktops, applications or application-sessions in get-launch-items";
				}
				result = new Result(ErrorCode.MISSING_CONTENT, message);
				return;
			}

			result = new Result();
		} catch (ClientBlockedException e) {
			result = new Result(ErrorCode.INVALID_VERSION, e.getMessage());
			requestProcessingHalted = true;
		} catch (Exception e) {
			logger.debug("failed retrieving launch items", e);
			result = new Result(ErrorCode.LAUNCH_ITEMS_ERROR, "failed retrieving launch items: " + e);
		}
	}

	@Override
	public final boolean isAuthRequired() {
		return true;
	}

	/**
	 * Returns true in every case. An absent application-sessions element leaves itemsMissing
	 * unchanged.
	 */
	private boolean addApplicationSessions() {
		Element applicationSessionsElem = messageElement.element("application-sessions");
		if (applicationSessionsElem == null) {
			return true;
		}
		List<?> applicationSessions = desktopsHandler.getRdsApplicationSessionMaps();
		servletRequestAttributes.put("applicationSessionsRequested", "true");
		servletRequestAttributes.put("applicationSessions", applicationSessions);
		CEIP.getUserApplicationSessionCounts().incrementCount(applicationSessions.size());
		itemsMissing = false;
		return true;
	}

	/**
	 * Adds the applications requested by the client.
	 * 
	 * @return false if the request was invalid, true otherwise.
	 */
	@SuppressWarnings("unchecked")
	private boolean addApplications(boolean includePreference, boolean machineSelection) throws Exception {
		Element applicationsElem = messageElement.element("applications");
		if (applicationsElem == null) {
			return true;
		}

		Element typesParentElem = applicationsElem.element("supported-types");
		// A missing supported-types element or an empty type list fails with MISSING_CONTENT.
		if (typesParentElem == null || typesParentElem.elements("type") == null || typesParentElem.elements("type").isEmpty()) {
			result = new Result(ErrorCode.MISSING_CONTENT, "expect one or more type in applications/supported-types");
			return false;
		}

		List<Map<String, Object>> clientAppProtocols = null;
		// Types are scanned in order, and the first remote type's protocols are used before the
		// loop stops. A type without a name ends the method at once, even if a later type is
		// remote. For example, types local then remote uses remote's protocols, while local alone
		// fails with "only remote type supported".
		for (Element typeElem : typesParentElem.elements("type")) {
			String type = getRequiredArgumentFrom(request, typeElem, "name");
			if (type == null) {
				return false;
			} else if ("remote".equals(type)) {
				clientAppProtocols = parseSupportedProtocols(request, typeElem);
				if (clientAppProtocols == null) {
					return false;
				}
				break;
			}
		}
		if (clientAppProtocols == null) {
			result = new Result(ErrorCode.MISSING_CONTENT, "only remote type supported");
			return false;
		}

		DesktopsHandler.setClientSupportedAppProtos(request, clientAppProtocols);
		List<?> applications = desktopsHandler.getApplications(includePreference);
		// This overwrites any includeMachineSelectionData value stored by the desktops section
		// with this method's argument.
		servletRequestAttributes.put("includeMachineSelectionData", machineSelection);
		servletRequestAttributes.put("applicationsRequested", "true");
		servletRequestAttributes.put("applications", applications);
		CEIP.getUserApplicationCounts().incrementCount(applications.size());
		itemsMissing = false;

		return true;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> parseSupportedProtocols(final HttpServletRequest request, final Element parentElem) throws Exception {
		// The exception is caught in processRequest2 as LAUNCH_ITEMS_ERROR.
		if (parentElem == null) {
			throw new Exception("missing parent for supported-protocols");
		}

		Element protocolsParentElem = parentElem.element("supported-protocols");
		if (protocolsParentElem == null || protocolsParentElem.elements("protocol") == null || protocolsParentElem.elements("protocol").isEmpty()) {
			result = new Result(ErrorCode.MISSING_CONTENT, "expect one or more protocol in " + parentElem.getName() + "/supported-protocols");
			return null;
		}

		// Each protocol becomes a map holding only its name. One protocol without a name discards
		// the whole list by returning null.
		List<Map<String, Object>> protocols = new ArrayList<>();
		for (Element protoElem : protocolsParentElem.elements("protocol")) {
			String protoName = getRequiredArgumentFrom(request, protoElem, "name");
			if (protoName == null) {
				return null;
			}
			Map<String, Object> proto = new HashMap<>();
			proto.put("name", protoName);
			protocols.add(proto);
		}
		return protocols;
	}

	@SuppressWarnings("unchecked")
	private boolean addShadowSessions() {
		// Shadow sessions are considered only when the request has shadow-session support and the
		// license enables collaboration. Otherwise the method returns true with nothing added.
		if (Utils.hasShadowSessionSupport(request) && LicenseConfiguration.getLicenseConfiguration().getLicenseData().getCollaborationEnabled()) {
			Element shadowSessionsElem = messageElement.element("shadow-sessions");
			if (shadowSessionsElem == null) {
				return true;
			}
			servletRequestAttributes.put("shadowSessionsRequested", "true");

			// An empty set is passed when no session-id is given. Blank entries are dropped and
			// duplicates collapse in the HashSet.
			Set<String> sessionIds = Collections.emptySet();
			Element requestedSessionsElem = shadowSessionsElem.element("requested-sessions");

			List<Element> sids;
			if (requestedSessionsElem != null && !(sids = requestedSessionsElem.elements("session-id")).isEmpty()) {
				sessionIds = new HashSet<>();
				for (Element sid : sids) {
					String text = sid.getTextTrim();
					if (StringUtils.isNotBlank(text)) {
						sessionIds.add(text);
					}
				}
			}
			try {
				// Only a non-empty list counts as content. An exception is logged and swallowed,
				// so shadow sessions never fail the request.
				List<?> shadowableSessions = desktopsHandler.getClientAdGroups(sessionIds);
				if (shadowableSessions != null && !shadowableSessions.isEmpty()) {
					servletRequestAttributes.put("shadowSessions", shadowableSessions);
					itemsMissing = false;
				}
			} catch (Exception ex) {
				logger.error("Error in getShadowSessionsForUser() " + ex.getMessage());
			}
		}
		return true;
	}

}
