package com.solbevo.vdi.adamwrapper.objects;

import java.util.List;

/**
 * A terminal server (a PM running terminal services) with the sessions it hosts, for the
 * terminal server lists of the admin views.
 */
public class WTSSession {

    private final PM pm;
    private final List<Session> sessions;
    private final String poolId;

    /**
     * A null pool gives a null pool id.
     */
    public WTSSession(PM pm, List<Session> sessions, DesktopPool pool) {
        this.pm = pm;
        this.sessions = sessions;
        this.poolId = pool != null ? pool.getId() : null;
    }

    public PM getPM() {
        return pm;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public String getIPAddress() {
        return pm.getIpHostNumber();
    }

    public String getPoolID() {
        return poolId;
    }
}
