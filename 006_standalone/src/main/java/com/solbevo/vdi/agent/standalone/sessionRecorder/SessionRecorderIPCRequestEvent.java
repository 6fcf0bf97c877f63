/*
 * Reads a session recorder Request element into an event. It holds the name, the request id, an
 * optional desktop id, the vauth attribute, and the Icon and Text child values that message box
 * requests use. The getters supply defaults when the icon or text is missing.
 */
package com.solbevo.vdi.agent.standalone.sessionRecorder;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

/**
 * A request of the session recorder: GetSessionList, GetProductVersion, PrepareRecordingSession,
 * GetSessionInfo, TerminateRecordingSession (with the vauth to revoke) or
 * SessionRecorderMessageBox (with icon and text).
 */
public class SessionRecorderIPCRequestEvent extends DesktopEventTask {
    private static Logger log = Logger.getLogger(SessionRecorderIPCRequestEvent.class);
    private String eventType;
    private long requestId;
    private String vauth;
    private String messageBoxIcon;
    private String messageBoxText;

    public SessionRecorderIPCRequestEvent(Element xml) {
        try {
            eventType = XmlUtils.getElementAttribute(xml, "name");
            if (XmlUtils.getElementAttribute(xml, "id") != null) {
                // Parsed only when the attribute is present; otherwise requestId stays 0.
                requestId = XmlUtils.getElementLongAttribute(xml, "id");
            }
            if (XmlUtils.getElementAttribute(xml, "desktopid") != null) {
                // Set only when present; otherwise the desktop id from the superclass's
                // no-argument constructor stays.
                setDesktopId(XmlUtils.getElementLongAttribute(xml, "desktopid"));
            }
            vauth = XmlUtils.getElementAttribute(xml, "vauth");
            // Read for every request type; requests without Icon or Text children leave these
            // fields null.
            messageBoxIcon = XmlUtils.getTextValueOrNull(xml, "Icon");
            messageBoxText = XmlUtils.getTextValueOrNull(xml, "Text");
        } catch (XmlUtils.XmlUtilsException e) {
            // A parse error in id or desktopid is logged and stops the constructor, so vauth, icon
            // and text stay null and the getters fall back to their defaults.
            log.error("Failed to parse session recorder request: " + Utils.printExceptionStack(e));
        }
    }

    public String getEventType() {
        return eventType;
    }

    public long getRequestId() {
        return requestId;
    }

    public String getVauth() {
        return vauth;
    }

    /** The icon kind, e.g. "info", "warning" or "error"; "info" when none was given. */
    public String getMessageBoxIcon() {
        return messageBoxIcon == null ? "info" : messageBoxIcon;
    }

    public String getMessageBoxText() {
        // A missing Text child reads as an empty string, never null.
        return messageBoxText == null ? "" : messageBoxText;
    }
}
