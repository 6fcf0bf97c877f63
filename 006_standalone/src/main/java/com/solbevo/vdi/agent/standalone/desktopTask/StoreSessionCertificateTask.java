/*
 * Holds a request to store a session certificate as a desktop task, with the default timeout and a
 * run-time checked cast to the base request type.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.StoreSessionCertificateRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;

public class StoreSessionCertificateTask extends DesktopRequestTask {
    public StoreSessionCertificateTask(DesktopHandler handler, StoreSessionCertificateRequest request) {
        super(handler, (BrokerAgentRequest) (Object) request);
    }
}
