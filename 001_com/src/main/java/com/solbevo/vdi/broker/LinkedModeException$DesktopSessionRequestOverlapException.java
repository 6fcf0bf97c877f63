package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.xml.Result$AgentResponse;
import com.solbevo.vdi.sessionclientapi.AgentResponseCodes$AgentErrorCode;

/**
 * Desktop counterpart of ApplicationSessionRequestOverlapException, with the same message key and
 * AGENT_ERR_REQUEST_OVERLAP code.
 */
public class LinkedModeException$DesktopSessionRequestOverlapException extends LinkedModeException {
   public LinkedModeException$DesktopSessionRequestOverlapException() {
      super("launch.agent.request.overlap.error.message");
      this.agentResponse = new Result$AgentResponse(AgentResponseCodes$AgentErrorCode.AGENT_ERR_REQUEST_OVERLAP.name(), null, null);
   }
}
