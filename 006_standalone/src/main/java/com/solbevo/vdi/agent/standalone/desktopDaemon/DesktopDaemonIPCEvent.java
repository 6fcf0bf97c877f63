package com.solbevo.vdi.agent.standalone.desktopDaemon;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Event of the desktop daemon. DesktopReady carries the X display and its authority file, the
 * IPC token of the desktop's processes, whether it is the console desktop (then with the logged
 * on user) and whether it is an XDMCP one. DesktopDestroyed carries only the desktop id.
 */
public class DesktopDaemonIPCEvent extends DesktopEventTask {
    private static Logger log = Logger.getLogger(DesktopDaemonIPCEvent.class);
    private String eventType;
    private String xdisplay;
    private String xauth;
    private String token;
    private String userName;
    private String userDomain;
    private boolean consoleDesktop = false;
    private boolean xdmcp = false;

    /**
     * An event made by the agent itself, e.g. DesktopDestroyed when the daemon is lost.
     */
    public DesktopDaemonIPCEvent(String eventType, long desktopId, String xdisplay, String xauth) {
        super(desktopId);
        this.eventType = eventType;
        this.xdisplay = xdisplay;
        this.xauth = xauth;
    }

    /**
     * A parse failure is logged; fields read before it keep their values.
     */
    public DesktopDaemonIPCEvent(Element xml) {
        try {
            eventType = XmlUtils.getElementAttribute(xml, "name");
            setDesktopId(XmlUtils.getElementLongAttribute(xml, "desktopid"));
            if (StringUtils.equalsIgnoreCase(eventType, "DesktopReady")) {
                xdisplay = XmlUtils.getTextValueOrNull(xml, "Display");
                xauth = XmlUtils.getTextValueOrNull(xml, "XAuthority");
                token = XmlUtils.getTextValueOrNull(xml, "Token");
                consoleDesktop = Boolean.parseBoolean(XmlUtils.getTextValueOrNull(xml, "ConsoleDesktop"));
                xdmcp = Boolean.parseBoolean(XmlUtils.getTextValueOrNull(xml, "Xdmcp"));
                userName = XmlUtils.getTextValueOrNull(xml, "UserName");
                userDomain = XmlUtils.getTextValueOrNull(xml, "UserDomain");
            }
        } catch (XmlUtils.XmlUtilsException e) {
            log.error("Failed to parse desktop daemon event: " + Utils.printExceptionStack(e));
        }
    }

    public String getEventType() {
        return eventType;
    }

    public String getXDisplay() {
        return xdisplay;
    }

    public String getXAuth() {
        return xauth;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public boolean isConsoleDesktop() {
        return consoleDesktop;
    }

    public boolean isXdmcp() {
        return xdmcp;
    }
}
