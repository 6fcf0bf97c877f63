package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

public enum SessionType
{
    DESKTOP,
    APPLICATION;

    private static final Logger logger = Logger.getLogger(SessionType.class);
    /**
     * Converts a given string to a session type, given that the string has the same text as one of the valid enum values.
     * Returns SessionType.DESKTOP if sessionTypeString is blank. Throws IllegalArgumentException if the string is not
     * valid.
     *
     * @param sessionTypeString valid values are DESKTOP and APPLICATION.
     * @return the SessionType that corresponds to the sessionTypeString. Returns DESKTOP by default.
     * @throws IllegalArgumentException if the string is not valid.
     */
    public static SessionType stringToSessionType(String sessionTypeString)
    {
        // A null or blank input yields DESKTOP. valueOf is case-sensitive, so "desktop" is logged
        // and the same exception is rethrown.
        SessionType sessionType = SessionType.DESKTOP;
        if (StringUtils.isNotBlank(sessionTypeString))
        {
            try
            {
                sessionType = SessionType.valueOf(sessionTypeString);
            }
            catch (IllegalArgumentException e)
            {
                logger.warn("Unexpected value for session type: " + sessionTypeString);
                throw e;
            }
        }
        return sessionType;
    }
}
