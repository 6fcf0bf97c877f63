package com.solbevo.vdi.agent.common;

/**
 * Kinds of desktop-control notification. LB_EFFECTIVE_LOAD reports a change in this machine's load
 * rather than a session change.
 */
public enum DesktopControlNotificationType {
  /** Machine has a new client session. */
  CONNECTED,
  /** Client session has disconnected from the machine. */
  DISCONNECTED,
  /** Machine's session has ended. */
  SESSION_ENDED,
  /** Machine's session has expired. */
  SESSION_EXPIRED,
  /** Pending session is created on this machine for a targeted user. */
  SESSION_PENDING,
  /** Shutdown signal. */
  SHUTDOWN,
  /** Machine has started up. */
  STARTUP,
  /** We changed our load */
  LB_EFFECTIVE_LOAD,
}
