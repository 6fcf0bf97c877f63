package com.solbevo.vdi.sessionclientapi;

/**
 * The Session Mode indicates the mode of the session, whether it's a new session or an old session that will be reused;
 */
public enum SessionMode {
    /**
     * The Isolated Session mode indicates that the client wants to launch a new, fresh session.
     */
    ISOLATED_SESSION,
    /**
     * The Multi Session mode indicates that the client wants to use a session that already exists (multi-session).
     */
    MULTI_SESSION; 
}
