package com.solbevo.vdi.agent.standalone.desktopDaemon;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.solbevo.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * IPC handler of the desktop daemon, the root process that prepares, runs and destroys the X
 * desktops. Its "Notify" messages (DesktopReady, DesktopDestroyed) and "Response" messages become
 * events for the agent; the static methods send it requests. Every request is a "Request" root
 * with id, name and desktopid attributes, like the Blast server's.
 */
public class DesktopDaemonIPCHandler extends IpcMsgHandler {
    private static Logger log = Logger.getLogger(DesktopDaemonIPCHandler.class);
    public static final String HANDLER_NAME = "DesktopDaemon";

    protected DesktopDaemonIPCHandlerAgent agent;

    /**
     * Receives the daemon's events and its connection state.
     */
    public interface DesktopDaemonIPCHandlerAgent {
        void handleIPCEvent(DesktopEventTask event);
        void handleDesktopDaemonLost();
        void handleDesktopDaemonConnected();
    }

    public DesktopDaemonIPCHandler(DesktopDaemonIPCHandlerAgent agent) {
        super(HANDLER_NAME);
        this.agent = agent;
    }

    @Override
    public void onConnect(long clientId) {
        log.info("Desktop daemon has connected.");
        if (agent != null) {
            agent.handleDesktopDaemonConnected();
        }
    }

    @Override
    public void onInvokeMsg(byte[] msg, int msgLen, long clientId) {
        String xml = new String(msg, 0, msgLen, StandardCharsets.UTF_8);
        try {
            Element root = XmlUtils.getRootElementFromXmlString(xml);
            String type = XmlUtils.getElementName(root);
            DesktopEventTask event;
            if (type.equalsIgnoreCase("Response")) {
                event = new DesktopDaemonIPCResponseEvent(root);
            } else if (type.equalsIgnoreCase("Notify")) {
                event = new DesktopDaemonIPCEvent(root);
            } else {
                log.error("Unknown desktop daemon message type " + type);
                return;
            }
            if (agent != null) {
                agent.handleIPCEvent(event);
            }
        } catch (XmlUtils.XmlUtilsException e) {
            log.error("Failed to parse desktop daemon message: " + Utils.printExceptionStack(e));
        }
    }

    @Override
    public void onDisconnect(long clientId) {
        log.info("Desktop daemon has been lost.");
        if (agent != null) {
            agent.handleDesktopDaemonLost();
        }
    }

    @Override
    public void onTimeout(long clientId) {
        log.error("Desktop daemon timeout.");
    }

    private static Element request(long reqId, String name, long desktopId) {
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("id", String.valueOf(reqId));
        root.addAttribute("name", name);
        root.addAttribute("desktopid", String.valueOf(desktopId));
        return root;
    }

    private static void send(Element root) {
        byte[] data = XmlUtils.toString(root).getBytes(StandardCharsets.UTF_8);
        IpcChannelUtils.invokeMsg(data, data.length, 0, HANDLER_NAME);
    }

    /**
     * Gives the daemon what it needs to log the user on to a desktop: the user, the credential
     * and its type ("password", "smartcard", "truesso" or "unsupport"). A desktop that does not
     * exist yet is prepared first.
     */
    public static void sendSsoInfo(long reqId, Long desktopId, String userName, String credential, String type,
            Map<String, String> desktopInfo) {
        Element root = request(reqId, "SsoInfo", desktopId);
        Element body = root.addElement("SsoInfo");
        body.addAttribute("type", type);
        if (userName != null) {
            body.addElement("UserName").setText(userName);
        }
        if (credential != null) {
            body.addElement("Credential").setText(credential);
        }
        addMap(body, "DesktopInfo", desktopInfo);
        send(root);
    }

    /**
     * Starts a process in the desktop's user session (or as the daemon for desktop id -1). With
     * monitor the daemon restarts the process when it dies, until it is stopped.
     */
    public static void sendStartProcessRequest(long reqId, long desktopId, long connectionId, String name,
            String path, List<String> params, Map<String, String> envs, boolean monitor) {
        Element root = request(reqId, "StartProcess", desktopId);
        Element body = root.addElement("StartProcess");
        body.addAttribute("connectionid", String.valueOf(connectionId));
        body.addAttribute("monitor", String.valueOf(monitor));
        body.addElement("ProcessName").setText(name);
        body.addElement("ProcessPath").setText(path == null ? "" : path);
        if (params != null) {
            Element p = body.addElement("ProcessParams");
            for (String param : params) {
                p.addElement("param").setText(param);
            }
        }
        addMap(body, "ProcessEnvs", envs);
        send(root);
    }

    public static void sendStopProcessRequest(long reqId, long desktopId, long connectionId, String name, String path) {
        Element root = request(reqId, "StopProcess", desktopId);
        Element body = root.addElement("StopProcess");
        body.addAttribute("connectionid", String.valueOf(connectionId));
        body.addElement("ProcessName").setText(name);
        body.addElement("ProcessPath").setText(path == null ? "" : path);
        send(root);
    }

    public static void sendDestroyDesktopRequest(long reqId, long desktopId) {
        send(request(reqId, "DestroyDesktop", desktopId));
    }

    public static void sendExitServerRequest(long reqId) {
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("id", String.valueOf(reqId));
        root.addAttribute("name", "ExitServer");
        send(root);
    }

    private static void addMap(Element parent, String name, Map<String, String> values) {
        if (values == null) {
            return;
        }
        Element e = parent.addElement(name);
        for (Map.Entry<String, String> v : values.entrySet()) {
            e.addElement("Entry").addAttribute("name", v.getKey()).setText(v.getValue() == null ? "" : v.getValue());
        }
    }
}
