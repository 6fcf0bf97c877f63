package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.commonobjects.RemoteApplication;

import java.util.List;

/**
 * ApplicationSession is a client abstraction for a session on an RDS host in which remote
 * applications run.
 */
public interface ApplicationSession extends RemoteSession {

    /**
     * Starts the application in this existing session.
     *
     * @throws SessionNotActiveException if the session is not active
     * @throws OperationFailedException if the host did not start the application
     */
    void startProcess() throws SessionNotActiveException, OperationFailedException;

    RemoteApplication getApplication();

    /**
     * @return the id the host gave the application's session, or null before one is known
     */
    String getStaticApplicationSessionId();

    /**
     * @return ids of the applications that have run in this session, oldest first
     */
    List<String> getAppHistory();

    boolean hasRemotableContent();

    boolean isMaximized();
}
