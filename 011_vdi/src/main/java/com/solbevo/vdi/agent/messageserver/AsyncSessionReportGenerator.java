package com.solbevo.vdi.agent.messageserver;

/**
 * Implemented by the agent to report the state of its sessions asynchronously; called each time
 * the message bus link has (re)connected, so the brokers learn the current state.
 */
public interface AsyncSessionReportGenerator {
    /**
     * Sends the current session report.
     */
    void generateReport();
}
