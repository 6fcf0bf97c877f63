package com.solbevo.vdi.broker.messagesecurity;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.swiftmq.MQCertificateRefreshManager;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;

import java.util.HashMap;
import java.util.Set;

/**
 * Asks agents to replace their message bus (JMS) certificates ("CycleJmsCertificate"): one
 * machine when named, else every message client of the cluster.
 */
public class BrokerMQCertificateRefresher implements MQCertificateRefreshManager.CertificateRefresher {

    private static final Logger logger = Logger.getLogger(BrokerMQCertificateRefresher.class);
    static final int TIMEOUT_MS = 30000;

    /**
     * @param serverDn     the machine to refresh; null for all message clients
     * @param serverPoolDn the machine's pool; may be null
     */
    @Override
    public void refreshMachineCertificate(String serverDn, String serverPoolDn) {
        if (serverDn == null) {
            logger.debug("Asking all message clients to cycle their JMS certificates");
            new SDMessageManager((Set<String>) null, TIMEOUT_MS, serverPoolDn)
                    .sendReconfigureToMessageClients(SDMessageManager.CYCLE_JMS_CERTIFICATE, new HashMap<>());
        } else {
            logger.debug("Asking {} to cycle its JMS certificate", serverDn);
            new SDMessageManager(serverDn, TIMEOUT_MS, serverPoolDn).sendMessage(SDMessageManager.CYCLE_JMS_CERTIFICATE);
        }
    }
}
