/*
 * Desktop-type remote session: it reports DESKTOP as its type, never allows unauthenticated
 * access, and reboots by sending a Reboot message carrying its session ID and user DN.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;

/**
 * Desktop session implementation, internal to the api.
 */
class DesktopSessionImp extends RemoteSessionImp implements DesktopSession {

    private static final Logger log = Logger.getLogger(DesktopSessionImp.class);

    DesktopSessionImp(FarmImp theCreatingFarm, final ClientLaunchTimer clientLaunchTimer) {
        super(theCreatingFarm, clientLaunchTimer);
    }

    @Override
    public SessionType getSessionType() {
        return SessionType.DESKTOP;
    }

    @Override
    public void rebootSession() throws SessionNotActiveException {
        log.debug("reboot session started");
        // The manager is initialized before getManager is used to send; the reply map returned by
        // sendMessage is not read.
        initManager();

        HashMap<String, String> msgMap = new HashMap<String, String>();
        msgMap.put("SESSIONID", getServerSessionId());
        msgMap.put("USERDN", getUserDn());
        getManager().sendMessage("Reboot", msgMap);

        log.debug("reboot session completed");
    }

    @Override
    public final boolean isUnauthenticatedAccess() {
        return false;
    }
}
