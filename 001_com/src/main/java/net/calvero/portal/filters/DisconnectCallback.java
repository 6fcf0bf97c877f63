package net.calvero.portal.filters;

import com.solbevo.vdi.broker.util.SessionUtil;
import com.solbevo.vdi.sessionclientapi.RemoteSession;

/**
 * Picks, when a portal session ends, the protocol sessions of its client connection: those whose
 * cap ID equals the logout handler's, compared without case. The cap ID is read at match time, as
 * the handler's may change while the session lives.
 */
class DisconnectCallback implements SessionUtil.SessionMatcher {

    private final LogoutHandler handler;

    DisconnectCallback(final LogoutHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean matches(final RemoteSession remoteSession) {
        final String capId = this.handler.capId;
        return capId != null && capId.equalsIgnoreCase(remoteSession.getCapId());
    }
}
