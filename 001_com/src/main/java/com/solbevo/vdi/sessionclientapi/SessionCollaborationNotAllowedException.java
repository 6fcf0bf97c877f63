/*
 * Checked exception whose message names the user SID and the session ID refused for collaboration.
 */
package com.solbevo.vdi.sessionclientapi;

public class SessionCollaborationNotAllowedException extends Exception {
 
    public SessionCollaborationNotAllowedException (String userSid, String originalSessionID) {
        super(userSid + " is not allowed for session collaboration for this session " + originalSessionID);
    }
}
