/*
 * Carries the agent's error code and, optionally, a protocol name and protocol error code, as a
 * NoServersAvailableException, so callers that catch that type also get these details. The
 * three-code constructor builds its message from the codes, while the others take the caller's
 * message or leave the protocol fields null.
 */
package com.solbevo.vdi.sessionclientapi;

import org.apache.commons.lang3.StringUtils;

/**
 * Exception carrying the agent and protocol error codes returned by an agent.
 */
public class AgentCodifiedException extends NoServersAvailableException {
   private final String agentErrorCode;
   private final String protocolId;
   private final String protocolErrorCode;

   public AgentCodifiedException(final String message, final String errorCode) {
      // Protocol fields stay null here, so both protocol getters return null.
      this(message, errorCode, null, null);
   }

   public AgentCodifiedException(final String message, final String errorCode,
                                 final String protocolId, final String protocolErrorCode) {
      super(message);
      this.agentErrorCode = errorCode;
      this.protocolId = protocolId;
      this.protocolErrorCode = protocolErrorCode;
   }

   public AgentCodifiedException(final String errorCode) {
      // Resolves to the three-code constructor with null protocol values, e.g.
      // "AGENT_ERR_DISABLED" gives the message "The agent returned an error response
      // [ERROR-CODE=AGENT_ERR_DISABLED]".
      this(errorCode, null, null);
   }

   /**
    * Null or blank protocol values are left out of the message, but a null error code is still
    * appended, as the text "null".
    */
   private static String buildMessage(final String errorCode, final String protocolId, final String protocolErrorCode) {
      final StringBuilder sb = new StringBuilder();
      sb.append("The agent returned an error response [ERROR-CODE=");
      sb.append(errorCode);
      if (StringUtils.isNotBlank(protocolId)) {
         sb.append(", PROTOCOL-NAME=");
         sb.append(protocolId);
      }
      if (StringUtils.isNotBlank(protocolErrorCode)) {
         sb.append(", PROTOCOL-ERROR-CODE=");
         sb.append(protocolErrorCode);
      }
      sb.append(']');
      return sb.toString();
   }

   public AgentCodifiedException(final String errorCode, final String protocolId, final String protocolErrorCode) {
      this(buildMessage(errorCode, protocolId, protocolErrorCode), errorCode, protocolId, protocolErrorCode);
   }

   public String getAgentErrorCode() {
      return agentErrorCode;
   }

   public String getProtocolId() {
      return protocolId;
   }

   public String getProtocolErrorCode() {
      return protocolErrorCode;
   }
}
