package com.solbevo.vdi.jmsauthentication;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.swiftmq.MessageClientPrefix;
import com.solbevo.vdi.servercommon.util.MessageClientFileProcessor;

import java.util.Properties;

/**
 * Records when message clients log in to and out of this router, in the message client status
 * file ("CONNECT_client" and "DISCONNECT_client" keys), and refuses clients marked for deletion.
 */
class ClientMonitor {

    private static final Logger log = Logger.getLogger(ClientMonitor.class);

    private final MessageClientFileProcessor statusFile =
            MessageClientFileProcessor.getInstance(MessageClientFileProcessor.InstanceType.WRITER);
    private volatile boolean stopped;

    /**
     * Records a login (connected true) or logout of the user.
     *
     * @throws InvalidUserException if a client marked for deletion logs in
     * @throws IllegalStateException if the monitor has been stopped
     */
    void updateLastDisconnectTime(String routerName, String userName, boolean connected) throws InvalidUserException {
        if (stopped) {
            throw new IllegalStateException("Client monitor stopped");
        }
        if (userName == null || "anonymous".equalsIgnoreCase(userName)) {
            return;
        }
        String clientId;
        try {
            clientId = new Identity(userName).getName();
        } catch (MessageSecurityException e) {
            log.debug("Not tracking user {}: {}", userName, e.getMessage());
            return;
        }
        if (connected && statusFile.propertyExists(MessageClientPrefix.MARKDELETE.name() + "_" + clientId)) {
            throw new InvalidUserException("Message client " + clientId + " is marked for deletion");
        }
        MessageClientPrefix prefix = connected ? MessageClientPrefix.CONNECT : MessageClientPrefix.DISCONNECT;
        Properties update = new Properties();
        update.setProperty(prefix.name() + "_" + clientId, String.valueOf(System.currentTimeMillis()));
        statusFile.writeProperties(update, null);
        log.trace("Recorded {} of {} on {}", prefix, clientId, routerName);
    }

    void stop() {
        stopped = true;
    }
}
