/*
 * Carries the session recorder service over IPC. Incoming XML is sorted by its root element name
 * into notify, request or response events and passed to the registered agent callback, together
 * with connect and disconnect. Outgoing replies and notifications share an envelope carrying an
 * id, a name and an optional desktop id. They are serialized as UTF-8 and sent to client id 0
 * under this handler's name. A static flag, set from outside and cleared on disconnect, gates the
 * session notifications.
 */
package com.solbevo.vdi.agent.standalone.sessionRecorder;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.solbevo.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * IPC handler of the session recorder. Its "Notify", "Request" and "Response" messages become
 * events for the agent; the static methods answer its requests and tell it about sessions. Until
 * the recorder reported itself initialized, session notifications are not sent.
 */
public class SessionRecorderIPCHandler extends IpcMsgHandler {
    private static Logger log = Logger.getLogger(SessionRecorderIPCHandler.class);
    public static final String HANDLER_NAME = "SessionRecorder";
    /**
     * Static and volatile because it is shared by every instance and by the static senders, which
     * may run on other threads.
     */
    private static volatile boolean recorderInitialized = false;

    /**
     * May be null; every callback checks it first, so a handler without an agent drops events and
     * connection changes.
     */
    protected SessionRecorderIPCHandlerAgent agent;

    /**
     * Receives the recorder's events and its connection state.
     */
    public interface SessionRecorderIPCHandlerAgent {
        void handleSessionRecorderIPCEvent(DesktopEventTask event);
        void handleSessionRecorderLost();
        void handleSessionRecorderConnected();
    }

    public SessionRecorderIPCHandler(SessionRecorderIPCHandlerAgent agent) {
        super(HANDLER_NAME);
        this.agent = agent;
    }

    public static void setSessionRecorderInitStatus(boolean initialized) {
        recorderInitialized = initialized;
    }

    public static boolean isSessionRecorderInitialized() {
        return recorderInitialized;
    }

    @Override
    public void onConnect(long clientId) {
        if (agent != null) {
            agent.handleSessionRecorderConnected();
        }
    }

    @Override
    public void onDisconnect(long clientId) {
        // Cleared before the agent is told, so session notifications stay off until
        // setSessionRecorderInitStatus(true) is called again after a reconnect.
        recorderInitialized = false;
        if (agent != null) {
            agent.handleSessionRecorderLost();
        }
    }

    @Override
    public void onTimeout(long clientId) {
        log.error("Session recorder timeout.");
    }

    @Override
    public void onInvokeMsg(byte[] msg, int msgLen, long clientId) {
        String xml = new String(msg, 0, msgLen, StandardCharsets.UTF_8);
        try {
            Element root = XmlUtils.getRootElementFromXmlString(xml);
            // Root names are compared ignoring case, so Notify, notify and NOTIFY are all
            // accepted.
            String type = XmlUtils.getElementName(root);
            DesktopEventTask event;
            if (type.equalsIgnoreCase("Notify")) {
                event = new SessionRecorderIPCEvent(root);
            } else if (type.equalsIgnoreCase("Request")) {
                event = new SessionRecorderIPCRequestEvent(root);
            } else if (type.equalsIgnoreCase("Response")) {
                event = new SessionRecorderIPCResponseEvent(root);
            } else {
                log.error("Unknown session recorder message type " + type);
                // An unknown root name is logged and never reaches the agent.
                return;
            }
            if (agent != null) {
                agent.handleSessionRecorderIPCEvent(event);
            }
        } catch (XmlUtils.XmlUtilsException e) {
            log.error("Failed to parse session recorder message: " + Utils.printExceptionStack(e));
        }
    }

    /**
     * Builds the shared envelope. A negative desktopId, such as the -1 the senders pass, leaves
     * out the desktopid attribute. Example: message("Request", 5, "ExitRecorder", -1) yields a
     * Request element that has only id 5 and name ExitRecorder.
     */
    private static Element message(String root, long id, String name, long desktopId) {
        Element e = DocumentHelper.createElement(root);
        e.addAttribute("id", String.valueOf(id));
        e.addAttribute("name", name);
        if (desktopId >= 0) {
            e.addAttribute("desktopid", String.valueOf(desktopId));
        }
        return e;
    }

    private static void send(Element root) {
        byte[] data = XmlUtils.toString(root).getBytes(StandardCharsets.UTF_8);
        // Every outgoing message uses client id 0, unlike the rdeSvc handler, which addresses each
        // desktop by its own id.
        IpcChannelUtils.invokeMsg(data, data.length, 0, HANDLER_NAME);
    }

    /**
     * Adds the outcome as the text true or false in the result attribute.
     */
    private static Element response(long id, String name, long desktopId, boolean result) {
        Element e = message("Response", id, name, desktopId);
        e.addAttribute("result", String.valueOf(result));
        return e;
    }

    public static void sendPrepareSessionRecordingResponse(long id, long desktopId, String vauth, int tcpPort) {
        Element e = response(id, "PrepareRecordingSession", desktopId, true);
        e.addAttribute("vauth", vauth);
        e.addAttribute("tcpPort", String.valueOf(tcpPort));
        send(e);
    }

    public static void sendGetSessionInfoResponse(long id, long desktopId, String vauth, String connectionType,
            String sessionInfo) {
        Element e = response(id, "GetSessionInfo", desktopId, true);
        e.addAttribute("vauth", vauth);
        e.addAttribute("connectiontype", connectionType);
        // A null session info becomes empty text, so the SessionInfo child is always present.
        e.addElement("SessionInfo").setText(sessionInfo == null ? "" : sessionInfo);
        send(e);
    }

    public static void sendSessionRecorderMessageBoxResponse(long id, long desktopId) {
        send(response(id, "SessionRecorderMessageBox", desktopId, true));
    }

    public static void sendErrorResponse(long id, String name, long errorCode) {
        // Error responses carry no desktop id and a false result, with the code as the text of an
        // ErrorCode child.
        Element e = response(id, name, -1, false);
        e.addElement("ErrorCode").setText(String.valueOf(errorCode));
        send(e);
    }

    public static void SendGetSessionListResponse(long id, List<String> sessionList) {
        Element e = response(id, "GetSessionList", -1, true);
        Element list = e.addElement("SessionList");
        // A null list still produces an empty SessionList element.
        if (sessionList != null) {
            for (String s : sessionList) {
                list.addElement("Session").setText(s);
            }
        }
        send(e);
    }

    public static void SendGetProductVersionResponse(long id, String version, String build) {
        Element e = response(id, "GetProductVersion", -1, true);
        e.addElement("Version").setText(version == null ? "" : version);
        e.addElement("Build").setText(build == null ? "" : build);
        send(e);
    }

    public static void sendSessionCreatedNotify(long id, long desktopId, long connectionId, String vauth,
            String sessionInfo, String connectionType) {
        sendSessionNotify("SessionCreated", id, desktopId, connectionId, vauth, sessionInfo, connectionType);
    }

    public static void sendSessionDeletedNotify(long id, long desktopId, long connectionId, String vauth,
            String sessionInfo, String connectionType) {
        sendSessionNotify("SessionDeleted", id, desktopId, connectionId, vauth, sessionInfo, connectionType);
    }

    private static void sendSessionNotify(String name, long id, long desktopId, long connectionId, String vauth,
            String sessionInfo, String connectionType) {
        // A notification skipped here is not kept for later; it is lost, with only a debug log.
        if (!recorderInitialized) {
            log.debug("Session recorder is not initialized, skip " + name);
            return;
        }
        Element e = message("Notify", id, name, desktopId);
        e.addAttribute("connectionid", String.valueOf(connectionId));
        e.addAttribute("vauth", vauth);
        e.addAttribute("connectiontype", connectionType);
        e.addElement("SessionInfo").setText(sessionInfo == null ? "" : sessionInfo);
        send(e);
    }

    /**
     * Carries no desktop id and is the only sender that builds a Request rather than a Response or
     * Notify.
     */
    public static void sendExitRecorderRequest(long id) {
        send(message("Request", id, "ExitRecorder", -1));
    }
}
