/*
 * Adds the caller's client IP addresses and user identity to events, either as instance attributes
 * taken from a PAEContext or an HTTP request, or as fields of a new session event. The context
 * route and both request routes pass through addRequestAttributes, which reads the gateway path
 * list.
 */
package com.solbevo.vdi.broker.events.loggers;

import com.solbevo.vdi.commonutils.Truncate;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.calvero.pae.profile.model.PAEContext;

public class SessionEventLogger extends EventLogger {

    private static Logger logger = Logger.getLogger(SessionEventLogger.class.getName());

    public final void logSessionContext(PAEContext ctx) {
        List requestPath = ctx.getRequestPath();
        // Joined with a backslash, so domain CORP and user alice give CORP\alice.
        String userDisplay = String.join("\\", ctx.getDomain(), ctx.getUser());
        String userSID = ctx.getUserSID();
        addRequestAttributes(requestPath, userDisplay, userSID);
    }

    public final void logRequestSession(HttpServletRequest req) {
        String user = (String) req.getAttribute("username");
        logRequestUser(req, user);
    }

    /**
     * The gateway path comes from the request attribute euc.gateway.path, and no SID is added on
     * this route.
     */
    public final void logRequestUser(HttpServletRequest req, String user) {
        List gwPath = (List) req.getAttribute("euc.gateway.path");
        addRequestAttributes(gwPath, user, null);
    }

    /**
     * The first path entry becomes the forwarded client address and the next-to-last becomes the
     * client address: with hops [a, b, c] these are a and b, and with one hop both are a. A null
     * or empty path adds no addresses, and a null user or SID is skipped.
     */
    private void addRequestAttributes(List gwPath, String userDisplay, String userSID) {
        int count = gwPath != null ? gwPath.size() : 0;
        if (count > 0) {
            addInstanceAttribute(EventAttribute.PROP_FORWARDED_CLIENT_IP_ADDRESS, gwPath.get(0));
            if (count > 1) {
                addInstanceAttribute(EventAttribute.PROP_CLIENT_IP_ADDRESS, gwPath.get(count - 2));
            } else {
                addInstanceAttribute(EventAttribute.PROP_CLIENT_IP_ADDRESS, gwPath.get(0));
            }
        }
        if (userDisplay != null) {
            addInstanceAttribute(EventAttribute.PROP_USER_DISPLAY, Truncate.truncateUserName(userDisplay));
        }
        if (userSID != null) {
            addInstanceAttribute(EventAttribute.PROP_USER_SID, userSID);
        }
    }

    /**
     * If either gateway hop lookup throws IndexOutOfBoundsException, the puts after it, DSPECID
     * and CLOUDSESSIONID included, are skipped and a warning is logged. The event is still
     * returned with its user fields.
     */
    public final Event createSessionEvent(EventType et, PAEContext ctx) {
        Event event = setupEvent(et, null);
        event.put(EventAttribute.PROP_USER_SID, ctx.getUserSID());
        event.put(EventAttribute.PROP_USER_DISPLAY, String.join("\\", ctx.getDomain(), ctx.getUser()));
        try {
            event.put(EventAttribute.PROP_CLIENT_IP_ADDRESS, ctx.getGatewayHop(-1).getPeerAddr());
            event.put(EventAttribute.PROP_FORWARDED_CLIENT_IP_ADDRESS, ctx.getGatewayHop(0).getPeerAddr());
            if (ctx.getDspecId() != null) {
                event.put("DSPECID", ctx.getDspecId());
            }
            if (ctx.getCloudSessionId() != null) {
                event.put("CLOUDSESSIONID", ctx.getCloudSessionId());
            }
        } catch (IndexOutOfBoundsException ex) {
            logger.warn("Cannot get gateway info to log the IP address");
        }
        return event;
    }

    /**
     * Same as createSessionEvent: an event of the type with the user and client of the context.
     */
    public final Event createEvent(EventType et, PAEContext ctx) {
        return createSessionEvent(et, ctx);
    }
}
