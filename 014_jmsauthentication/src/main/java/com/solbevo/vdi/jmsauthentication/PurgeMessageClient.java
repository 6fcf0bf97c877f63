/*
 * When the directory reports that a message client was deleted, hands every status key of that
 * client, one per MessageClientPrefix value, to the shared status file writer together with an
 * empty property set. After stop, later events change nothing.
 */
package com.solbevo.vdi.jmsauthentication;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.swiftmq.MessageClientPrefix;
import com.solbevo.vdi.servercommon.util.MessageClientFileProcessor;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Removes the status of a deleted message client from the message client status file when the
 * directory reports the deletion (category {@value #CATEGORY}, type "Delete").
 */
class PurgeMessageClient {

    private static final Logger log = Logger.getLogger(PurgeMessageClient.class);

    static final String CATEGORY = "MessageClient";

    private final JMSAuthenticationSwiftlet swiftlet;
    private final MessageClientFileProcessor statusFile =
            MessageClientFileProcessor.getInstance(MessageClientFileProcessor.InstanceType.WRITER);
    private volatile boolean stopped;

    PurgeMessageClient(JMSAuthenticationSwiftlet swiftlet) {
        this.swiftlet = swiftlet;
    }

    /**
     * Category and type are compared ignoring case; a null or empty id, or a stopped purger,
     * leaves the file untouched.
     */
    void checkAndPerformCleanup(String category, String operationType, String clientId) {
        if (stopped || !CATEGORY.equalsIgnoreCase(category) || !"Delete".equalsIgnoreCase(operationType)
                || clientId == null || clientId.isEmpty()) {
            return;
        }
        // For client c1 the keys include CONNECT_c1, DISCONNECT_c1 and MARKDELETE_c1, the names
        // ClientMonitor writes and reads.
        Set<String> keys = new HashSet<>();
        for (MessageClientPrefix prefix : MessageClientPrefix.values()) {
            keys.add(prefix.name() + "_" + clientId);
        }
        statusFile.writeProperties(new Properties(), keys);
        log.debug("Purged status of deleted message client {} for {}", clientId, swiftlet.getName());
    }

    void stop() {
        stopped = true;
    }
}
