/*
 * Daily timer job that resets the desktop tracker's daily session counter and sends four broker
 * events with the counts that reset returns: desktops, application users, CCU and NU.
 */
package com.solbevo.vdi.broker.events.loggers.maxsessiontracking;

import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.SessionCountersImpl.DailySessionCount;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventType;

import java.util.TimerTask;

public class MaxSessionTimerTask extends TimerTask {

    private final SessionEventLogger eventLogger;

    public MaxSessionTimerTask() {
        eventLogger = new SessionEventLogger();
    }

    @Override
    public void run() {
        DesktopTracker dTracker = DesktopTracker.getInstance();
        // The reset comes first, so the events carry the values it returned, and sessions that
        // start while the events are sent fall into the new period.
        DailySessionCount dailyMaxCount = dTracker.resetDailySessionCounter();

        // Each count gets its own event. The desktop and app events use the UserCount key, and the
        // other two use CCUCount and NUCount.
        Event dailySessionEvent = eventLogger.create(EventType.BROKER_DAILY_MAX_DESKTOP_SESSIONS);
        dailySessionEvent.put("UserCount", Integer.valueOf(dailyMaxCount.desktops));
        eventLogger.send(dailySessionEvent);

        Event dailyAppEvent = eventLogger.create(EventType.BROKER_DAILY_MAX_APP_USERS);
        dailyAppEvent.put("UserCount", Integer.valueOf(dailyMaxCount.applications));
        eventLogger.send(dailyAppEvent);

        Event dailyCCUEvent = eventLogger.create(EventType.BROKER_DAILY_MAX_CCU_USERS);
        dailyCCUEvent.put("CCUCount", Integer.valueOf(dailyMaxCount.ccu));
        eventLogger.send(dailyCCUEvent);

        Event dailyNUEvent = eventLogger.create(EventType.BROKER_DAILY_MAX_NU_USERS);
        dailyNUEvent.put("NUCount", Integer.valueOf(dailyMaxCount.nu));
        eventLogger.send(dailyNUEvent);
    }
}
