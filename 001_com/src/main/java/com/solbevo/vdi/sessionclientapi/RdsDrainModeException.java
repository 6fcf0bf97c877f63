package com.solbevo.vdi.sessionclientapi;

/**
 * RdsDrainModeException is thrown for RDS host pools when launching an application session fails because the RDS host is in drain mode.
 */
public class RdsDrainModeException extends AgentCodifiedException
{

   /**
    * Every instance carries the drain-mode agent code.
    */
   private static final String RDS_DRAIN_MODE_CODE = AgentResponseCodes.AgentErrorCode.AGENT_ERR_RDS_DRAIN_MODE.toString();

   public RdsDrainModeException(String message) {
      // The protocol id and protocol error code are always empty strings, so the agent code alone
      // identifies the cause.
      super(message, RDS_DRAIN_MODE_CODE, "", "");
   }
}
