/*
 * Reads a session recorder Notify element into an event: its name, an optional desktop id and the
 * initialized flag.
 */
package com.solbevo.vdi.agent.standalone.sessionRecorder;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

/**
 * A notification of the session recorder, e.g. SessionRecorderInitialized with its status.
 */
public class SessionRecorderIPCEvent extends DesktopEventTask {
    private static Logger log = Logger.getLogger(SessionRecorderIPCEvent.class);
    private String eventType;
    private boolean initStatus = false;

    public SessionRecorderIPCEvent(Element xml) {
        try {
            eventType = XmlUtils.getElementAttribute(xml, "name");
            String desktopId = XmlUtils.getElementAttribute(xml, "desktopid");
            if (desktopId != null) {
                // The desktop id is set only when the attribute is present; otherwise the event
                // keeps the id that the superclass's no-argument constructor gave it.
                setDesktopId(XmlUtils.getElementLongAttribute(xml, "desktopid"));
            }
            // parseBoolean yields false for a missing attribute or for any text other than true,
            // ignoring case.
            initStatus = Boolean.parseBoolean(XmlUtils.getElementAttribute(xml, "initialized"));
        } catch (XmlUtils.XmlUtilsException e) {
            // A parse failure is only logged. Fields read before it keep their values, and
            // initStatus stays false.
            log.error("Failed to parse session recorder event: " + Utils.printExceptionStack(e));
        }
    }

    public String getEventType() {
        return eventType;
    }

    public boolean getInitStatus() {
        return initStatus;
    }
}
