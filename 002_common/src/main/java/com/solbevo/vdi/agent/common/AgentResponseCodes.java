/*
 * Converts code names received as strings into three enums: agent errors, agent warnings and
 * protocol errors. Each lookup works the same way. A null, empty or unknown name falls back to a
 * default constant rather than throwing: the two error lookups return their FAILURE value and the
 * warning lookup returns AGENT_WARN_UNKNOWN.
 */
package com.solbevo.vdi.agent.common;

import com.solbevo.vdi.logger.Logger;

/**
 * Utility class to translate error codes from names to internal enumerated values (protocol
 * independent)
 *
 *
 */
public class AgentResponseCodes {
  /**
   * Used only for trace messages when a name is not recognised.
   */
  private static Logger log = Logger.getLogger(AgentResponseCodes.class);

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
    AGENT_ERR_MAX_STARTSESSIONS,
  }

  public enum AgentWarningCode {
    AGENT_WARN_UNKNOWN, // Warning from unrecognized source
    AGENT_WARN_DOMAIN_SERVER_DOWN, // Unable to contact a configured domain controller
    AGENT_WARN_DOMAIN_NO_TRUST, // Domain trust broken with a configured domain
    AGENT_WARN_DOMAIN_UNKNOWN_ERR, // Unknown error with a configured domain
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
    PROTOCOL_ERR_NO_LICENSE,
  }

  /**
   * Matching is by exact constant name through valueOf, so case matters: "AGENT_ERR_MAXSESSIONS"
   * maps to that constant, while "agent_err_maxsessions" or "MAXSESSIONS" return
   * AGENT_ERR_FAILURE.
   */
  public static AgentErrorCode getAgentErrorCode(String code) {
    AgentErrorCode retVal = AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE;
    // Null or empty input skips the lookup and returns the default without logging.
    if (code != null && code.length() > 0) {
      try {
        // valueOf throws IllegalArgumentException for a name with no matching constant; that is
        // caught and the default is kept.
        retVal = AgentErrorCode.valueOf(code);
      } catch (IllegalArgumentException e) {
        if (log.isTraceEnabled()) {
          log.trace("Unrecognized code, using " + retVal + ": " + code);
        }
      }
    }
    return retVal;
  }

  /**
   * Unrecognised names map to AGENT_WARN_UNKNOWN, the same constant that marks warnings from an
   * unrecognised source.
   */
  public static AgentWarningCode getAgentWarningCode(String code) {
    AgentWarningCode retVal = AgentResponseCodes.AgentWarningCode.AGENT_WARN_UNKNOWN;
    if (code != null && code.length() > 0) {
      try {
        retVal = AgentWarningCode.valueOf(code);
      } catch (IllegalArgumentException e) {
        if (log.isTraceEnabled()) {
          log.trace("Unrecognized code, using " + retVal + ": " + code);
        }
      }
    }
    return retVal;
  }

  /**
   * Same fallback rules as getAgentErrorCode, with PROTOCOL_ERR_FAILURE as the default. Input is
   * not trimmed, so "PROTOCOL_ERR_BUSY " with a trailing space also falls back.
   */
  public static ProtocolErrorCode getProtocolErrorCode(String code) {
    ProtocolErrorCode retVal = AgentResponseCodes.ProtocolErrorCode.PROTOCOL_ERR_FAILURE;
    if (code != null && code.length() > 0) {
      try {
        retVal = ProtocolErrorCode.valueOf(code);
      } catch (IllegalArgumentException e) {
        if (log.isTraceEnabled()) {
          log.trace("Unrecognized code, using " + retVal + ": " + code);
        }
      }
    }
    return retVal;
  }
}
