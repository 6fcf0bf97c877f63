/*
 * Turns a broker disconnect request into a task that carries the session close reason the handler
 * should report. It also carries whether the request came over MQTT and the raw reason text. All
 * three are fixed in the constructor.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.DisconnectSessionRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCRequestFactory;
import com.solbevo.vdi.logger.Logger;

/**
 * DisconnectSessionTask is a general event for desktop receiving a session disconnect request.
 */
public class DisconnectSessionTask extends DesktopRequestTask {
    private static Logger log = Logger.getLogger(DisconnectSessionTask.class);
    /**
     * Compared ignoring case against the request's disconnect reason.
     */
    private static final String DISCONNECT_FOR_RECONNECT = "DISCONNECT_FOR_RECONNECT";

    // close session with a reason from broker.
    private final BlastIPCRequestFactory.VDPConnectionResult closeReason;
    // Flag to indicate whether the disconnect request originated from MQTT (true) or IPC
    // (false)
    private final boolean isMqttRequest;
    // Raw disconnect reason from the broker
    private final String originalDisconnectReason;

    public DisconnectSessionTask(DesktopHandler handler, DisconnectSessionRequest request) {
        super(handler, request);
        this.originalDisconnectReason = request.disconnectReason;
        this.isMqttRequest = request.isMqttRequest;

        // Only this exact text, in any case, selects the reconnect result. For example
        // "disconnect_for_reconnect" maps to SERVER_DISCONNECTED_RECONNECT, while "IDLE_TIMEOUT",
        // an empty string or null all fall to the ADMIN_MANUAL branch.
        String reason = request.disconnectReason;
        if (reason != null && reason.equalsIgnoreCase(DISCONNECT_FOR_RECONNECT)) {
            this.closeReason =
                    BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_RECONNECT;
            log.debug("DisconnectSessionTask created with RECONNECT closeReason");
        } else {
            // Every reason other than the reconnect marker, including null, is reported as an
            // administrator's manual disconnect. The branches below differ only in what they log.
            this.closeReason =
                    BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_ADMIN_MANUAL;
            if (reason == null) {
                log.debug(
                        "DisconnectSessionTask created with null disconnectReason, defaulting to ADMIN_MANUAL (closeReason=12)");
            } else {
                log.debug("DisconnectSessionTask created with disconnectReason=" + reason
                        + ", mapped to ADMIN_MANUAL (closeReason=12)");
            }
        }
    }

    public BlastIPCRequestFactory.VDPConnectionResult getCloseReason() {
        return closeReason;
    }

    public boolean isMqttRequest() {
        return isMqttRequest;
    }

    /**
     * Returns the broker's text unchanged, which may be null, so callers can see what was sent
     * even when it was mapped to ADMIN_MANUAL.
     */
    public String getOriginalDisconnectReason() {
        return originalDisconnectReason;
    }

}
