/*
 * Cleans up REST state when the container destroys an HTTP session, whether through logout,
 * timeout or a session refresh. A REST session with auth data first produces a user logoff event
 * carrying the user's display name and SID, then is closed; one without auth data is only closed,
 * and a session with no REST session is left alone.
 */
package com.solbevo.vdi.vlsi.rest.authentication;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.reflect.impl.SessionRestImpl;

import jakarta.servlet.annotation.WebListener;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

@WebListener
public class RestSessionListener implements HttpSessionListener {
    private static final Logger log = Logger.getLogger(RestSessionListener.class);
    /**
     * One event logger shared by every destroyed session.
     */
    private static final EventLogger events = new EventLogger();

    public void sessionCreated(HttpSessionEvent se) {
    }

    public void sessionDestroyed(HttpSessionEvent se) {
        SessionRestImpl restSession = (SessionRestImpl) se.getSession().getAttribute("RestSession");
        if (restSession != null) {
            if (restSession.getAuthData() != null) {
                log.debug("Close session for user " + restSession.getUser());
                Event event = events.create(EventType.VLSI_USERLOGOFF_REST);
                event.put(EventAttribute.PROP_USER_DISPLAY, restSession.getUserDisplayName());
                event.put(EventAttribute.PROP_USER_SID, restSession.getUserSid());
                events.send(event);
            }
            // Closed whether or not an event was sent, so unauthenticated REST sessions are
            // released too.
            restSession.closeSession();
        }
    }
}
