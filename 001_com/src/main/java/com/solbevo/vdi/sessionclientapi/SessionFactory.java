/*
 * Creates session objects by SessionType and works out a launch's type from the objectClass values
 * in its launch map.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.ldapcontextpool.RemoteApplicationUtil;

import java.util.List;
import java.util.Map;

public class SessionFactory
{
    /**
     * DESKTOP builds DesktopSessionImp and APPLICATION builds ApplicationSessionImp; any other
     * value throws IllegalArgumentException, and a null type throws NullPointerException from the
     * switch.
     */
    static ModifiableSession newModifiableInstance(FarmImp theCreatingFarm, SessionType sessionType, ClientLaunchTimer clientLaunchTimer)
    {
        switch (sessionType)
        {
        case DESKTOP:
            return new DesktopSessionImp(theCreatingFarm, clientLaunchTimer);
        case APPLICATION:
            return new ApplicationSessionImp(theCreatingFarm, clientLaunchTimer);
        }
        throw new IllegalArgumentException("Invalid session type requested");
    }

    static ModifiableSession newModifiableInstance(FarmImp theCreatingFarm, SessionType sessionType)
    {
        // Passes a null ClientLaunchTimer.
        return newModifiableInstance(theCreatingFarm, sessionType, null);
    }

    public static RemoteSession newInstance(FarmImp theCreatingFarm, SessionType sessionType)
    {
        return newModifiableInstance(theCreatingFarm, sessionType);
    }

    /**
     * Defaults to DESKTOP when objectClass is absent or none of its entries is an application
     * class; the first application class found decides. A non-list value fails the cast with
     * ClassCastException.
     */
    public static SessionType launchMapToSessionType(Map<String, ?> appMap)
    {
        // the launch data map needs to be queried for the "objectClass"
        // attribute.
        @SuppressWarnings("unchecked")
        List<String> objectClasses = (List<String>) appMap.get("objectClass");
        SessionType sessionType = SessionType.DESKTOP;
        if (null != objectClasses)
        {
            for (String oc : objectClasses)
            {
                if (RemoteApplicationUtil.isApplicationClass(oc))
                {
                    sessionType = SessionType.APPLICATION;
                    break;
                }
            }
        }
        return sessionType;
    }
}
