package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.filters.FilterUtils;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.GatewayType;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.LogoutHandler;

import org.dom4j.Element;

/**
 * Handles client logout
 */
public class ProcessorLogout extends AbstractProcessor implements XmlForeverProcessor, XmlMessageProcessor {

	private static final Logger logger = Logger.getLogger(ProcessorLogout.class);
	private static final EventLogger eventLogger = new EventLogger();

	@Override
	protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
		return null;
	}

	@Override
	protected final void processRequest2(final HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			logger.debug("No session to invalidate");
		} else {
			// The public id is taken and redacted before invalidation, so it can still appear in
			// the log lines afterwards.
			String sessionId = FilterUtils.getOrCreatePublicId(session);
			sessionId = Redact.renderID(sessionId);
			// if the client has sent us a reason element, and that reason is "GATEWAY_CLIENT_INACTIVE"
			// then we send an event naming the user the upstream gateway found inactive
			Element elem = messageElement.element("reason-code");
			if (elem != null && "GATEWAY_CLIENT_INACTIVE".equals(elem.getTextTrim())) {
				PAEContext ctx = PAEContext.fromSession(session);
				String user = String.join("\\", ctx.getDomain(), ctx.getUser());
				logger.info("Upstream gateway determined user '{}' is inactive", user);

				String gatewayName = null;
				try {
					// A failed lookup only drops the gateway name from the event; the event is
					// still sent.
					gatewayName = ctx.getGatewayInfo(-1, GatewayType.UAG.name()).getId();
				} catch (Exception e) {
					logger.warn("Cannot determine gateway name for forced logout");
					logger.trace("Failed to retrieve gateway name", e);
				}
				Event ev = eventLogger.create(EventType.BROKER_GATEWAY_CLIENT_INACTIVE);
				ev.put(EventAttribute.PROP_USER_DISPLAY, user);
				// Only set the gateway display name when it is known.
				if (gatewayName != null) {
					ev.put(EventAttribute.PROP_GATEWAY_DISPLAY_NAME, gatewayName);
				}

				eventLogger.send(ev);
			}
			// An IllegalStateException from marking or invalidating skips the remaining steps,
			// including the cookie update, but the reply is still success.
			try {
				LogoutHandler.markManualLogout(session);
				session.invalidate();
				Utils.setSessionCookieMaxAge(request, 0);
				logger.debug("Invalidated session on logout, session={}", sessionId);
			} catch (IllegalStateException e) {
				logger.debug("Session already invalidated on logout, session={}", sessionId);
			}
		}
		result = new Result();
	}

	@Override
	public final boolean isAuthRequired() {
		return true;
	}

	@Override
	public boolean isBrokerSessionInvalidated() {
		return true;
	}
}
