/*
 * Helpdesk operations, each bound to a fixed wire name that toString returns and fromString
 * matches.
 */
package com.solbevo.vdi.sessionclientapi;

public enum HelpdeskOperationCode {

   REMOTEASSISTANT("RemoteAssistant"), PERFORMANCE("Performance"), PROCESS_PERFORMANCE("ProcessMetrics"),
   APPLICATION_STATISTICS("ApplicationMetrics"), HISTORICAL_PERFORMANCE("HistoricalMetrics"),
   PROTOCOL_PERFORMANCE("ProtocolInfo"),VIEW_CLIENT_INFO("ClientInfo"), LOGON_TIME_INFO("LogonTimeInfo"),
   END_PROCESS("EndProcess"), S4B_PAIRING_MODE("S4BPairingMode"), END_APPLICATION("EndApplication"), WS1_ASSIST_AGENT_STATUS("WS1RemoteHelpStatus"), 
   WS1_ASSIST_AGENT_ID("WS1RemoteHelp"), BLAST_TELEMETRY("BlastTelemetry");
   
   private String name;

   HelpdeskOperationCode(final String name) {
      this.name = name;
   }

   @Override
   public String toString() {
      return name;
   }
   
   /**
    * Matches the wire name exactly and case-sensitively, not the constant name: "ProcessMetrics"
    * gives PROCESS_PERFORMANCE, while "PROCESS_PERFORMANCE" or null matches nothing and throws
    * UnsupportedOperationException.
    */
   public static HelpdeskOperationCode fromString(final String name) {
	   for (HelpdeskOperationCode opcode: HelpdeskOperationCode.values()) {
		   if (opcode.name.equals(name)) {
			   return opcode;
		   }
	   }
	   throw new UnsupportedOperationException("The helpdesk operation code " + name + " is not supported.");
   }
}
