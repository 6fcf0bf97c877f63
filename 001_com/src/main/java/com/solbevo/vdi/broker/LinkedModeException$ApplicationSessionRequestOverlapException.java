package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.xml.Result$AgentResponse;
import com.solbevo.vdi.sessionclientapi.AgentResponseCodes$AgentErrorCode;

/**
 * Thrown when the user tries to launch an application, but a session or session request with the same session key
 * is already in progress with the DHA.
 */
public class LinkedModeException$ApplicationSessionRequestOverlapException extends LinkedModeException {
   public LinkedModeException$ApplicationSessionRequestOverlapException() {
      super("launch.agent.request.overlap.error.message");
      // Shares its message key and agent error code with DesktopSessionRequestOverlapException.
      // Only the type tells application and desktop overlaps apart.
      this.agentResponse = new Result$AgentResponse(AgentResponseCodes$AgentErrorCode.AGENT_ERR_REQUEST_OVERLAP.name(), null, null);
   }
}
