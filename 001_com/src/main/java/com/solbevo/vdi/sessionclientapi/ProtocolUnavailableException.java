package com.solbevo.vdi.sessionclientapi;

/**
 * ProtocolUnavailableException is thrown when failing to initialize requested protocol or
 * establishing a protocol connection error.
 */
public class ProtocolUnavailableException extends AgentCodifiedException
{

   /**
    * Every instance carries the protocol-failure agent code. The code is resolved once, when the
    * class loads.
    */
   private static final String PROTOCOL_AGENT_CODE = AgentResponseCodes.AgentErrorCode.AGENT_ERR_PROTOCOL_FAILURE.toString();
   private static final String PROTOCOL_UNAVAILABLE_MESSAGE = "The display protocol for this desktop is currently not available.";

   public ProtocolUnavailableException(String message, String protocolId, String protocolErrorCode) {
      super(message, PROTOCOL_AGENT_CODE, protocolId, protocolErrorCode);
   }

   /**
    * Utility wrapper around main constructor using common error message for consistency between consumers.
    *
    * @param protocolId Name of the protocol applicable to error.
    * @param protocolErrorCode Error-code based on the underlying protocol applicable to error.
    */
   public ProtocolUnavailableException(String protocolId, String protocolErrorCode) {
      // For example, protocolId "BLAST" and code "42" give "...currently not available.
      // [NAME=BLAST, ERROR-CODE=42]". Null arguments print as "null".
      this(PROTOCOL_UNAVAILABLE_MESSAGE + " [NAME=" + protocolId + ", ERROR-CODE=" + protocolErrorCode + "]", protocolId, protocolErrorCode);
   }

}
