package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.xml.Result$AgentResponse;
import com.solbevo.vdi.sessionclientapi.AgentResponseCodes$AgentErrorCode;

/**
 * Thrown when the DHA is unable to perform the logoff as there is a previous logoff in progress.
 */
public class LinkedModeException$AgentErrLogoffInProgressException extends LinkedModeException {
   public LinkedModeException$AgentErrLogoffInProgressException() {
      super("launch.agent.logoffinprogress.error.message");
      // Attaches the agent error code name as the agent response, alongside the localized message
      // key.
      this.agentResponse = new Result$AgentResponse(AgentResponseCodes$AgentErrorCode.AGENT_ERR_LOGOFF_IN_PROGRESS.name(), null, null);
   }
}
