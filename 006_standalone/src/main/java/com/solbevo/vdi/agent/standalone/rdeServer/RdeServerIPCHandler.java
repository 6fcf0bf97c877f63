/*
 * Serves the rdeSvc IPC service. Incoming payloads are decoded as UTF-8 XML, wrapped in an event
 * whose desktop id is the client id, and passed to the desktop manager. Connect, disconnect and
 * timeout are only logged. Outgoing state changes are built by one private helper as a Notify
 * element with a name and an optional value, and are sent over IPC to the client whose id is the
 * desktop id.
 */
package com.solbevo.vdi.agent.standalone.rdeServer;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.DesktopManager;
import com.solbevo.vdi.agent.standalone.StandaloneAgent;
import com.solbevo.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.solbevo.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * IPC handler of rdeSvc, the service that runs inside each desktop session; its client id is the
 * desktop id. Its queries and notifications go to that desktop; the static methods tell it the
 * desktop's logon and screen lock state and when DPI and watermark data are ready.
 */
public class RdeServerIPCHandler extends IpcMsgHandler {
    private static Logger log = Logger.getLogger(RdeServerIPCHandler.class);
    /**
     * Also the service tag that notify addresses its messages with, so it has to equal the tag
     * rdeSvc clients give when they connect.
     */
    public static final String HANDLER_NAME = "RdeServer";

    public RdeServerIPCHandler() {
        super(HANDLER_NAME);
    }

    @Override
    public void onInvokeMsg(byte[] msg, int msgLen, long clientId) {
        // Only the first msgLen bytes are decoded; the array may be longer than the payload.
        String xml = new String(msg, 0, msgLen, StandardCharsets.UTF_8);
        try {
            Element root = XmlUtils.getRootElementFromXmlString(xml);
            RdeServerIPCEvent event = new RdeServerIPCEvent(root, clientId);
            DesktopManager manager = StandaloneAgent.getDesktopManager();
            // The event is dropped without a log when no desktop manager exists yet or when the
            // name attribute came back null.
            if (manager != null && event.getEventType() != null) {
                manager.handleIPCEvent(event);
            }
        } catch (XmlUtils.XmlUtilsException e) {
            log.error(Utils.logFormat(clientId, "Failed to parse rdeServer message: " + e.getMessage()));
        }
    }

    @Override
    public void onConnect(long clientId) {
        log.debug(Utils.logFormat(clientId, "rdeServer has connected"));
    }

    @Override
    public void onDisconnect(long clientId) {
        log.debug(Utils.logFormat(clientId, "rdeServer has disconnected"));
    }

    @Override
    public void onTimeout(long clientId) {
        log.error(Utils.logFormat(clientId, "rdeServer timeout"));
    }

    private static void notify(long desktopId, String name, String value) {
        Element root = DocumentHelper.createElement("Notify");
        root.addAttribute("name", name);
        if (value != null) {
            root.addAttribute("value", value);
        }
        // Example: notifyRdeServerScreenLock(true, 7) sends desktop 7 a Notify element with name
        // SCREENLOCK and value true. DPISYNC and WATERMARKDATAREADY pass null, so their element
        // has no value attribute.
        byte[] data = XmlUtils.toString(root).getBytes(StandardCharsets.UTF_8);
        IpcChannelUtils.invokeMsg(data, data.length, desktopId, HANDLER_NAME);
    }

    public static void notifyRdeServerUserLogon(boolean logon, long desktopId) {
        notify(desktopId, "USERLOGON", String.valueOf(logon));
    }

    public static void notifyRdeServerScreenLock(boolean locked, long desktopId) {
        notify(desktopId, "SCREENLOCK", String.valueOf(locked));
    }

    public static void notifyRdeServerDpiSync(long desktopId) {
        notify(desktopId, "DPISYNC", null);
    }

    public static void notifyRdeServerWatermarkDataReady(long desktopId) {
        notify(desktopId, "WATERMARKDATAREADY", null);
    }
}
