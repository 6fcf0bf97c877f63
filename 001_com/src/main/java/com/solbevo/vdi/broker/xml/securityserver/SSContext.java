package com.solbevo.vdi.broker.xml.securityserver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Holds information about the state of the Security Server configuration in a user's session
 */
public class SSContext {
    /**
     * Key for attribute in HttpSession
     */
    private static final String sessionAttributeName = SSContext.class.getCanonicalName();

    /**
     * Name of the Security Server for this session; stays null until setSsName is called.
     */
    private String ssName;

    /**
     * Each new context starts as not retrieved, so the first check after it is stored reports that
     * the config is still outstanding.
     */
    private boolean configRetrieved = false;

    /**
     * Looks up <tt>SSContext</tt> stored in session, if it exists
     * @param request the current <tt>HttpServletRequest</tt>
     * @return <tt>SSContext</tt> if it was present in session; otherwise <tt>null</tt>
     */
    public static SSContext getFromSession(HttpServletRequest request) {
        // getSession(false) keeps a lookup from creating a session; with no session there is no
        // context and null is returned.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        } else {
            // Stored under the canonical class name; null if nothing was ever stored under that
            // key.
            return (SSContext) session.getAttribute(sessionAttributeName);
        }
    }

    /**
     * Returns the name of the Security Server configured for the session
     */
    public String getSsName() {
        return ssName;
    }

    /**
     * Sets the name of the Security Server configured for the session
     */
    public void setSsName(String ssName) {
        this.ssName = ssName;
    }

    /**
     * Returns whether the Security Server config has been retrieved yet
     */
    public boolean isConfigRetrieved() {
        return configRetrieved;
    }

    /**
     * Sets whether the Security Server config has been retrieved yet
     */
    public void setConfigRetrieved(boolean configRetrieved) {
        this.configRetrieved = configRetrieved;
    }
}
