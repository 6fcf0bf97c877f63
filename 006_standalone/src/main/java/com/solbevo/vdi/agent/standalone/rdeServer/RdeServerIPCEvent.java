package com.solbevo.vdi.agent.standalone.rdeServer;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;

import org.dom4j.Element;

/**
 * A message of rdeSvc: QUERYUSERLOGON, QUERYSCREENLOCK, or REMOTE_CONTENT_CHANGED with whether the
 * session now shows nothing (its "empty" attribute).
 */
public class RdeServerIPCEvent extends DesktopEventTask {
    private final String eventType;
    private final boolean isEmpty;

    public RdeServerIPCEvent(Element xml, long desktopId) {
        super(desktopId);
        eventType = XmlUtils.getElementAttribute(xml, "name");
        isEmpty = Boolean.parseBoolean(XmlUtils.getElementAttribute(xml, "empty"));
    }

    public String getEventType() {
        return eventType;
    }

    public boolean getIsEmpty() {
        return isEmpty;
    }
}
