package com.solbevo.vdi.sessionclientapi;

/**
 * DesktopSession is a client abstraction for a single desktop session on an agent.
 */
public interface DesktopSession extends RemoteSession {

    /**
     * Reboot the desktop
     *
     * @throws SessionNotActiveException if session is not active
     */
    void rebootSession() throws SessionNotActiveException;
}
