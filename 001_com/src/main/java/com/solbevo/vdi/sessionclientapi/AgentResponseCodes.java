/*
 * Maps code names received as strings onto three enums of agent errors, agent warnings and
 * protocol errors. Each lookup starts from a fallback constant and replaces it only when the text
 * is non-empty and exactly matches a constant name. Unrecognized text is logged at trace level, so
 * callers never get null or an exception.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.logger.Logger;

public class AgentResponseCodes {
   private static Logger log = Logger.getLogger(AgentResponseCodes.class);

   /**
    * Constant names must match the received text exactly, since lookups use Enum.valueOf; renaming
    * a constant changes which strings are recognized.
    */
   public enum AgentErrorCode {
      AGENT_ERR_OK,
      AGENT_ERR_FAILURE,
      AGENT_ERR_INVALID_PARAMETER,
      AGENT_ERR_DISABLED,
      AGENT_ERR_SSO_REQUIRED,
      AGENT_ERR_INVALID_IP,
      AGENT_ERR_MAXSESSIONS,
      AGENT_ERR_CUSTOMIZING,
      AGENT_ERR_NEED_REBOOT,
      AGENT_ERR_PROTOCOL_FAILURE,
      AGENT_ERR_LOGOFF_IN_PROGRESS,
      AGENT_ERR_STARTUP_IN_PROGRESS,
      AGENT_ERR_DOMAIN_FAILURE,
      AGENT_ERR_PROTOCOL_FAMILY_MISMATCH,
      AGENT_ERR_REQUEST_OVERLAP,
      AGENT_ERR_LB_REJECT,
      AGENT_ERR_COLLABORATION_DISALLOWED,
      AGENT_ERR_RDS_DRAIN_MODE,
      AGENT_ERR_WAIT_FOR_HYBRID_JOIN
   }

   public enum AgentWarningCode {
      AGENT_WARN_UNKNOWN,
      AGENT_WARN_DOMAIN_SERVER_DOWN,
      AGENT_WARN_DOMAIN_NO_TRUST,
      AGENT_WARN_DOMAIN_UNKNOWN_ERR
   }

   public enum ProtocolErrorCode {
      PROTOCOL_ERR_OK,
      PROTOCOL_ERR_FAILURE,
      PROTOCOL_ERR_NOT_SUPPORTED,
      PROTOCOL_ERR_DISABLED,
      PROTOCOL_ERR_NOT_INITIALIZED,
      PROTOCOL_ERR_BUSY,
      PROTOCOL_ERR_NOPORT,
      PROTOCOL_ERR_PORT_NOT_LISTENING,
      PROTOCOL_ERR_PORT_FIREWALL_BLOCKED,
      PROTOCOL_ERR_PROVIDER_FAILURE,
      PROTOCOL_ERR_NO_LICENSE
   }

   /**
    * Null, empty or unknown names give AGENT_ERR_FAILURE. For example, "AGENT_ERR_DISABLED" maps
    * to that constant, but "agent_err_disabled" or " AGENT_ERR_DISABLED" fall back, because
    * matching is case-sensitive and nothing is trimmed.
    */
   public static AgentErrorCode getAgentErrorCode(final String name) {
      AgentErrorCode code = AgentErrorCode.AGENT_ERR_FAILURE;
      if ((name != null) && (name.length() > 0)) {
         try {
            code = AgentErrorCode.valueOf(name);
         } catch (final IllegalArgumentException e) {
            // The guard skips building the log string when trace logging is off.
            if (log.isTraceEnabled()) {
               log.trace("Unrecognized code, using " + code + ": " + name);
            }
         }
      }
      return code;
   }

   /**
    * Falls back to AGENT_WARN_UNKNOWN in the same way, for null, empty or unrecognized names.
    */
   public static AgentWarningCode getAgentWarningCode(final String name) {
      AgentWarningCode code = AgentWarningCode.AGENT_WARN_UNKNOWN;
      if ((name != null) && (name.length() > 0)) {
         try {
            code = AgentWarningCode.valueOf(name);
         } catch (final IllegalArgumentException e) {
            if (log.isTraceEnabled()) {
               log.trace("Unrecognized code, using " + code + ": " + name);
            }
         }
      }
      return code;
   }

   /**
    * Falls back to PROTOCOL_ERR_FAILURE rather than PROTOCOL_ERR_OK, so a missing or unreadable
    * code counts as a failure.
    */
   public static ProtocolErrorCode getProtocolErrorCode(final String name) {
      ProtocolErrorCode code = ProtocolErrorCode.PROTOCOL_ERR_FAILURE;
      if ((name != null) && (name.length() > 0)) {
         try {
            code = ProtocolErrorCode.valueOf(name);
         } catch (final IllegalArgumentException e) {
            if (log.isTraceEnabled()) {
               log.trace("Unrecognized code, using " + code + ": " + name);
            }
         }
      }
      return code;
   }
}
