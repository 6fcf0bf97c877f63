/*
 * Parses the desktop daemon's reply to a request into a desktop task that carries the request's id
 * and name. A malformed reply is not tolerated: the parse error is logged and rethrown as
 * IllegalArgumentException, so no partly filled object is returned.
 */
package com.solbevo.vdi.agent.standalone.desktopDaemon;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

/**
 * Reply of the desktop daemon to a request: id, name, desktopid and result attributes, and the
 * ErrorReason child on failure.
 */
public class DesktopDaemonIPCResponseEvent extends DesktopEventTask {
    private static Logger log = Logger.getLogger(DesktopDaemonIPCResponseEvent.class);
    private int responseId;
    private String name;
    private boolean result;
    private String errorReason;

    public DesktopDaemonIPCResponseEvent(Element xml) {
        try {
            responseId = XmlUtils.getElementIntegerAttribute(xml, "id");
            name = XmlUtils.getElementAttribute(xml, "name");
            // ExitServer replies concern the daemon itself, not a desktop, so they carry no
            // desktopid and the desktop id keeps its default.
            if (!"ExitServer".equalsIgnoreCase(name)) {
                setDesktopId(XmlUtils.getElementLongAttribute(xml, "desktopid"));
            }
            result = XmlUtils.getElementBooleanAttribute(xml, "result");
            // ErrorReason is read only for a failed result, so it stays null on success or when
            // the child element is absent.
            if (!result) {
                errorReason = XmlUtils.getTextValueOrNull(xml, "ErrorReason");
            }
        } catch (XmlUtils.XmlUtilsException e) {
            log.error(e.getMessage());
            // This escapes DesktopDaemonIPCHandler.onInvokeMsg, which catches only
            // XmlUtilsException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public int getResponseId() {
        return responseId;
    }

    public String getName() {
        return name;
    }

    public boolean getResult() {
        return result;
    }

    public String getReason() {
        return errorReason;
    }
}
