/*
 * Holds a logout session request with a 30-second timeout. The request reaches the base type
 * through a run-time checked cast via Object.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.LogoutSessionRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;

public class LogoutSessionTask extends DesktopRequestTask {
    
    public LogoutSessionTask(DesktopHandler handler, LogoutSessionRequest jmsRequest) {
        super(handler, (BrokerAgentRequest) (Object) jmsRequest);
        this.setTimeoutSec(LOGOUT_SESSION_TASK_TIMEOUT_SECS);
    }
    
}
