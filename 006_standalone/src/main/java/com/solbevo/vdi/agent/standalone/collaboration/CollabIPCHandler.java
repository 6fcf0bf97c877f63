/*
 * Bridges the collaboration UI in each desktop and the agent over IPC, keyed by the IPC client id,
 * which is the desktop id. Incoming UTF-8 XML is parsed into a CollabIPCEvent and handed to the
 * desktop manager, and send() serialises a reply element and pushes it to the same client id under
 * this handler's name. Connect and disconnect are only logged.
 */
package com.solbevo.vdi.agent.standalone.collaboration;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.DesktopManager;
import com.solbevo.vdi.agent.standalone.StandaloneAgent;
import com.solbevo.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.solbevo.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;

import org.dom4j.Element;

/**
 * IPC handler of the collaboration UI that runs in each desktop; its client id is the desktop
 * id. Requests of the UI go to that desktop as CollabIPCEvents; send() answers the UI.
 */
public class CollabIPCHandler extends IpcMsgHandler {
    private static Logger log = Logger.getLogger(CollabIPCHandler.class);
    /**
     * The UI must present this service tag in its client info, and send() also uses it to address
     * outgoing messages.
     */
    public static final String HANDLER_NAME = "SessionCollaboration";

    public CollabIPCHandler() {
        super(HANDLER_NAME);
    }

    @Override
    public void onInvokeMsg(byte[] msg, int msgLen, long clientId) {
        // Decodes only the first msgLen bytes, because the buffer can be longer than the message.
        String xml = new String(msg, 0, msgLen, StandardCharsets.UTF_8);
        try {
            Element root = XmlUtils.getRootElementFromXmlString(xml);
            CollabIPCEvent event = new CollabIPCEvent(root, clientId);
            DesktopManager manager = StandaloneAgent.getDesktopManager();
            // A message without a name attribute, or one that arrives before the agent has a
            // desktop manager, is dropped without a log entry.
            if (manager != null && event.getEventType() != null) {
                manager.handleIPCEvent(event);
            }
        } catch (XmlUtils.XmlUtilsException e) {
            log.error(Utils.logFormat(clientId, "Failed to parse collaboration UI message: " + e.getMessage()));
        }
    }

    @Override
    public void onConnect(long clientId) {
        log.debug(Utils.logFormat(clientId, "Collaboration UI has connected"));
    }

    @Override
    public void onDisconnect(long clientId) {
        log.debug(Utils.logFormat(clientId, "Collaboration UI has disconnected"));
    }

    /**
     * The desktopId doubles as the IPC client id, so the message reaches the UI running in that
     * desktop.
     */
    public static void send(long desktopId, Element message) {
        byte[] data = XmlUtils.toString(message).getBytes(StandardCharsets.UTF_8);
        IpcChannelUtils.invokeMsg(data, data.length, desktopId, HANDLER_NAME);
    }
}
