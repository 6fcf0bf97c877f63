/*
 * Reads a session recorder Response element into an event that carries its name, an optional
 * desktop id and the result.
 */
package com.solbevo.vdi.agent.standalone.sessionRecorder;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

/**
 * The recorder's answer to a notification or request of the agent.
 */
public class SessionRecorderIPCResponseEvent extends DesktopEventTask {
    private static Logger log = Logger.getLogger(SessionRecorderIPCResponseEvent.class);
    private String name;
    private boolean result;

    public SessionRecorderIPCResponseEvent(Element xml) {
        try {
            name = XmlUtils.getElementAttribute(xml, "name");
            if (XmlUtils.getElementAttribute(xml, "desktopid") != null) {
                setDesktopId(XmlUtils.getElementLongAttribute(xml, "desktopid"));
            }
            // A missing result attribute counts as success. result is false only when the
            // attribute parses as false, or when a parse error ends the constructor before this
            // assignment.
            result = XmlUtils.getElementAttribute(xml, "result") == null
                    || XmlUtils.getElementBooleanAttribute(xml, "result");
        } catch (XmlUtils.XmlUtilsException e) {
            // Only the message is logged, without the stack; fields not yet read stay null or
            // false.
            log.error(e.getMessage());
        }
    }

    public String getName() {
        return name;
    }

    public boolean getResult() {
        return result;
    }
}
