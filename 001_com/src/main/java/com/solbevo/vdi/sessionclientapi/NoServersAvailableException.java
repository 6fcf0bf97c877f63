package com.solbevo.vdi.sessionclientapi;

import java.util.Set;

/**
 * Thrown when there are no Horizon session hosts available to host the requested session.  However, there is no error.
 */
public class NoServersAvailableException extends Exception {

   /**
    * Changing this value makes instances serialized under the old value fail to deserialize.
    */
   private static final long serialVersionUID = 6518992202117865779L;

   /**
    * Suffix appended to user messages asking the user to contact the administrator.
    */
   public static final String CONTACT_ADMIN_MESSAGE = " Please contact your system administrator.";

   /**
    * Unlike CONTACT_ADMIN_MESSAGE this has no leading space, so a caller joining it to other text
    * must add the separator.
    */
   public static final String TRY_LATER = "Please try again later.";

   /**
    * All these message strings are compile-time constants, so classes that use them inline the
    * text; changing one means recompiling those classes.
    */
   public static final String DEFAULT_MESSAGE = "This desktop is currently not available. Please try connecting to " +
         "this desktop again later, or contact your system administrator.";

   /**
    * E_SID_NOSERVERS_IN_MAINTENANCE : There are no desktop sources available to service the session request because
    * all the desktop sources are in maintenance.
    */
   public static final String IN_MAINTENANCE_MESSAGE = "This desktop is being maintained. Please try again later.";

   /**
    * E_SID_NOSERVERS_POOL_EMPTY : There are no desktop sources available to service the session request because there
    * are no desktop sources configured for this pool at this time.
    */
   public static final String POOL_EMPTY_MESSAGE = "This desktop currently has no desktop sources available. Please " +
         "try again later.";

   /**
    * E_SID_NOSERVERS_ASSIGNED_UNAVAIL : There are no desktop sources available to service the session request because
    * the pre-designated host is not available for Horizon View session allocation.
    */
   public static final String ASSIGNED_UNAVAILABLE_MESSAGE = "The assigned desktop source for this desktop is not " +
         "currently available. Please try again later.";

   /**
    * E_SID_NOSERVERS_ASSIGNED_BUSY : There are no desktop sources available to service the session request because
    * the pre-designated host is currently busy servicing another login for the same Horizon user.
    */
   public static final String ASSIGNED_BUSY_MESSAGE = "The assigned desktop source for this desktop is currently " +
         "being used by other user. Please try again later.";

   /**
    * E_SID_NOSERVERS_OVERLOADED : There are no desktop sources available to service the session request because all
    * of the desktop sources in the pool has reached their capacity.
    */
   public static final String SERVERS_OVERLOADED_MESSAGE = "All available desktop sources for this desktop are " +
         "currently busy. Please try again later.";

   /**
    * E_SID_NOSERVERS_NOTRESPONDING : There are no desktop sources available to service the session request because
    * there are desktop sources in the pool, but the Horizon Agent and/or Horizon Composer on these desktop sources
    * are not responding.
    */
   public static final String SERVERS_NOT_RESPONDING_MESSAGE = "The desktop sources for this desktop are not " +
         "responding. Please try again later.";

   /**
    * E_SID_NOSERVERS_NO_MATCHING_PROTOCOLS : There were protocol requirements specified in the session request, but a
    * search yielded nothing to work with.
    */
   public static final String NO_MATCHING_PROTOCOLS_MESSAGE = "This desktop does not support the requested display " +
         "protocol." + CONTACT_ADMIN_MESSAGE;

   /**
    * E_SID_NOSERVERS_NO_MACHINE_ASSIGNED : The session request specified an alternate user name for desktop
    * allocation, and no desktop source was assigned for that alternate user.
    */
   public static final String NO_MACHINE_ASSIGNED_MESSAGE = "No desktop source assigned for this user."
         + CONTACT_ADMIN_MESSAGE;

   /**
    * E_SID_NOSERVERS_NO_MACHINE_SUPPORTS_UNAUTHENTICATED_ACCESS : There are no desktop sources available to service
    * the session request because there are no desktop sources in this pool that support unauthenticated access.
    */
   public static final String NO_MACHINE_SUPPORTS_UNAUTHENTICATED_ACCESS_MESSAGE = "No desktop supports " +
         "unauthenticated access." + CONTACT_ADMIN_MESSAGE;

   /**
    * E_SID_NOSERVERS_NO_MACHINE_SUPPORTS_HYBRID_LOGON : There are no desktop sources available to service
    * the session request because there are no desktop source in this pool that support unauthenticated access
    * with hybrid logon.
    */
   public static final String NO_MACHINE_SUPPORTS_HYBRID_LOGON_MESSAGE = "No desktop supports unauthenticated " +
         "access with hybrid logon." + CONTACT_ADMIN_MESSAGE;

   /**
    * E_SID_NOSERVERS_NO_MACHINE_SUPPORTS_MULTI_SESSION_LAUNCH : There are no desktop sources available to service
    * the request because there are no farm-based desktop sources in this pool that support multi-session launch.
    */
   public static final String NO_MACHINE_SUPPORTS_MULTI_SESSION_LAUNCH_MESSAGE = "No desktop supports multi-session " +
         "launch." + CONTACT_ADMIN_MESSAGE;

   /**
    * E_SID_NOSERVERS_NO_MACHINE_SUPPORTS_APPLICATION_REMOTING : There are no desktop sources available to service
    * the request because there are no farm-based desktop sources in this pool that support application launch.
    */
   public static final String NO_MACHINE_SUPPORTS_APPLICATION_REMOTING_MESSAGE = "No desktop supports application " +
         "remoting." + CONTACT_ADMIN_MESSAGE;

   /**
    * E_SID_NOSERVERS_NO_MACHINE_SUPPORTS_ISOLATED_SESSION_LAUNCH : There are no desktop sources available to service
    * the request because there are no desktop sources in this pool that support isolation.
    */
   public static final String NO_MACHINE_SUPPORTS_ISOLATED_SESSION_LAUNCH_MESSAGE = "No desktop supports " +
         "isolated-session launch." + CONTACT_ADMIN_MESSAGE;

   /**
    * E_SID_NOSERVERS_NO_MACHINE_SUPPORTS_ENTRA_ID_AUTH : There are no desktop sources available to service
    * the session request because there are no desktop sources in this pool that support Entra ID authentication.
    */
   public static final String NO_MACHINE_SUPPORTS_ENTRA_ID_AUTH_MESSAGE = "No desktop supports Entra ID authentication."
         + CONTACT_ADMIN_MESSAGE;

   /**
    * E_SID_SUBMSG_NO_NEW_SESSION_REQUIRED : Prewarm is not required since there is already an existing session
    * on this machine.
    */
   public static final String PREWARM_NOT_REQUIRED_MESSAGE = "Prewarm is not required since there is already an " +
         "existing session.";

   /**
    * E_SID_PREWARM_NOT_SUPPORTED: Prewarm is only supported for pools in authenticated access mode.
    */
   public static final String PREWARM_NOT_SUPPORTED_MESSAGE = "Prewarm is not supported for unauthenticated users " +
         "and multi-session mode.";

   /**
    * E_SID_NOSERVERS_AGENT_BLOCKED : There are no desktop sources available to service the request because the desktop source's agent version is not matching the requested version
    */
   public static final String BLOCKED_AGENT_VERSION_MESSAGE = "The connection to the remote computer was unsuccessful"
         + " because the remote computer's Horizon Agent software " + "version did not match the requested version. If"
         + " the issue persists, please contact your system administrator.";

   /**
    * E_SID_NOSERVERS_ENTRA_SSO_ONLY_SUPPORTED_FOR_BLAST : Entra ID SSO is supported only for BLAST protocol.
    */
   public static final String ENTRA_ID_SSO_ONLY_SUPPORTED_FOR_BLAST_MESSAGE = "Entra ID SSO is only supported for the " +
         "BLAST protocol";

   /**
    * The text is used exactly as given. In the subclasses below, the String constructors likewise
    * replace the fixed default message entirely.
    */
   public NoServersAvailableException(String message) {
      super(message);
   }

   /**
    * The no-argument form always yields DEFAULT_MESSAGE, so a bare throw still carries user-facing
    * text rather than a null message.
    */
   public NoServersAvailableException() {
      super(DEFAULT_MESSAGE);
   }

   /**
    * The set of desktops is filled only by the Set constructor. The other two constructors leave
    * it null.
    */
   public static class DesktopInMaintenanceException extends NoServersAvailableException {
      /**
       * List of desktops in maintenance.
       */
      Set<String> desktopsInMaintenance;

      public DesktopInMaintenanceException(String message) {
         super(message);
      }

      /**
       * The set is stored by reference, not copied, so later changes made by the caller show
       * through the getter. A null set is accepted as is.
       */
      public DesktopInMaintenanceException(Set<String> desktops) {
         super(IN_MAINTENANCE_MESSAGE);
         this.desktopsInMaintenance = desktops;
      }

      /**
       * Returns null unless this was built with the Set constructor.
       */
      public Set<String> getDesktopsInMaintenance() {
         return this.desktopsInMaintenance;
      }


      public DesktopInMaintenanceException() {
         super(IN_MAINTENANCE_MESSAGE);
      }
   }

   public static class PoolEmptyException extends NoServersAvailableException {
      public PoolEmptyException(String message) {
         super(message);
      }

      public PoolEmptyException() {
         super(POOL_EMPTY_MESSAGE);
      }
   }

   /**
    * As with DesktopInMaintenanceException, only the Set constructor fills the assigned set.
    * Instances built from a message, or with no arguments, return null from getAssigned.
    */
   public static class AssignedUnavailableException extends NoServersAvailableException {
      private Set<String> assigned;

      public AssignedUnavailableException(String message) {
         super(message);
      }

      public AssignedUnavailableException() {
         super(ASSIGNED_UNAVAILABLE_MESSAGE);
      }

      /**
       * The set is kept by reference, and the message is always the fixed unavailable text.
       */
      public AssignedUnavailableException(Set<String> assigned) {
         super(ASSIGNED_UNAVAILABLE_MESSAGE);
         this.assigned = assigned;
      }

      public Set<String> getAssigned() {
         return assigned;
      }
   }

   /**
    * The only constructor takes the set, so the message is always ASSIGNED_BUSY_MESSAGE and cannot
    * be customised.
    */
   public static class AssignedBusyException extends NoServersAvailableException {
      private Set<String> assigned;

      /**
       * The set is kept by reference and may be null if the caller passes null.
       */
      public AssignedBusyException(Set<String> assigned) {
         super(ASSIGNED_BUSY_MESSAGE);
         this.assigned = assigned;
      }

      public Set<String> getAssigned() {
         return assigned;
      }
   }

   public static class ServersOverloadedException extends NoServersAvailableException {
      public ServersOverloadedException(String message) {
         super(message);
      }

      public ServersOverloadedException() {
         super(SERVERS_OVERLOADED_MESSAGE);
      }
   }

   /**
    * Only the fixed not-responding message is possible; there is no custom-text constructor.
    */
   public static class ServersNotRespondingException extends NoServersAvailableException {
      public ServersNotRespondingException() {
         super(SERVERS_NOT_RESPONDING_MESSAGE);
      }
   }

   public static class NoMatchingProtocolsException extends NoServersAvailableException {
      public NoMatchingProtocolsException(String message) {
         super(message);
      }

      public NoMatchingProtocolsException() {
         super(NO_MATCHING_PROTOCOLS_MESSAGE);
      }
   }

   public static class NoMachineAssignedException extends NoServersAvailableException {
      public NoMachineAssignedException(String message) {
         super(message);
      }

      public NoMachineAssignedException() {
         super(NO_MACHINE_ASSIGNED_MESSAGE);
      }
   }

   public static class NoMachineSupportsUnauthenticatedAccessException extends NoServersAvailableException {
      public NoMachineSupportsUnauthenticatedAccessException(String message) {
         super(message);
      }

      public NoMachineSupportsUnauthenticatedAccessException() {
         super(NO_MACHINE_SUPPORTS_UNAUTHENTICATED_ACCESS_MESSAGE);
      }
   }

   public static class NoMachineSupportsHybridLogonException extends NoServersAvailableException {
      public NoMachineSupportsHybridLogonException(String message) {
         super(message);
      }

      public NoMachineSupportsHybridLogonException() {
         super(NO_MACHINE_SUPPORTS_HYBRID_LOGON_MESSAGE);
      }
   }

   public static class NoMachineSupportsMultiSessionLaunchException extends NoServersAvailableException {
      public NoMachineSupportsMultiSessionLaunchException(String message) {
         super(message);
      }

      public NoMachineSupportsMultiSessionLaunchException() {
         super(NO_MACHINE_SUPPORTS_MULTI_SESSION_LAUNCH_MESSAGE);
      }
   }

   public static class NoMachineSupportsApplicationRemotingException extends NoServersAvailableException {
      public NoMachineSupportsApplicationRemotingException(String message) {
         super(message);
      }

      public NoMachineSupportsApplicationRemotingException() {
         super(NO_MACHINE_SUPPORTS_APPLICATION_REMOTING_MESSAGE);
      }
   }

   /**
    * Only the fixed isolated-session message is possible; there is no custom-text constructor.
    */
   public static class NoMachineSupportsIsolatedSessionLaunchException extends NoServersAvailableException {
      public NoMachineSupportsIsolatedSessionLaunchException() {
         super(NO_MACHINE_SUPPORTS_ISOLATED_SESSION_LAUNCH_MESSAGE);
      }
   }

   public static class NoMachineSupportsEntraIdAuthException extends NoServersAvailableException {
      public NoMachineSupportsEntraIdAuthException(String message) {
         super(message);
      }

      public NoMachineSupportsEntraIdAuthException() {
         super(NO_MACHINE_SUPPORTS_ENTRA_ID_AUTH_MESSAGE);
      }
   }

   /**
    * The message is a literal here, not a shared constant, so it cannot be referenced or compared
    * through a field of this class.
    */
   public static class IncompatibleSessionRequestException extends NoServersAvailableException {
      public IncompatibleSessionRequestException() {
         super("Incompatible session already exists for the user in the pool. Please logoff the previous session.");
      }
   }

   /**
    * The fixed text ends with the contact-admin suffix. CONTACT_ADMIN_MESSAGE supplies the leading
    * space after the period.
    */
   public static class UnsupportedSessionRequestException extends NoServersAvailableException {
      public UnsupportedSessionRequestException() {
         super("The requested session type is not supported on this pool." + CONTACT_ADMIN_MESSAGE);
      }
   }

   public static class PrewarmNotRequiredException extends NoServersAvailableException {
      public PrewarmNotRequiredException(String message) {
         super(message);
      }

      public PrewarmNotRequiredException() {
         super(PREWARM_NOT_REQUIRED_MESSAGE);
      }
   }

   public static class PrewarmNotSupportedException extends NoServersAvailableException {
      public PrewarmNotSupportedException(String message) {
         super(message);
      }

      public PrewarmNotSupportedException() {
         super(PREWARM_NOT_SUPPORTED_MESSAGE);
      }
   }

   /**
    * The message is whatever the timer's toString() returns. A null timer throws
    * NullPointerException before this exception is created.
    */
   public static class LaunchSessionRequestTimeoutException extends NoServersAvailableException {
      public LaunchSessionRequestTimeoutException(ClientLaunchTimer clientLaunchTimer) {
         super(clientLaunchTimer.toString());
      }
   }

   /**
    * machineName is filled only by the two-argument constructor or the setter. The no-argument
    * form leaves it null until setMachineName is called.
    */
   public static class BlockedAgentVersionException extends NoServersAvailableException {
      private String machineName;

      public BlockedAgentVersionException(String message, String machineName) {
         super(message);
         this.machineName = machineName;
      }

      public BlockedAgentVersionException() {
         super(BLOCKED_AGENT_VERSION_MESSAGE);
      }

      public String getMachineName() {
         return machineName;
      }

      /**
       * This field stays mutable after construction, unlike the fields of the other subclasses
       * here.
       */
      public void setMachineName(String machineName) {
         this.machineName = machineName;
      }
   }

   public static class EntraSsoOnlySupportedWithBlastException extends NoServersAvailableException {
      public EntraSsoOnlySupportedWithBlastException(String message) {
         super(message);
      }

      public EntraSsoOnlySupportedWithBlastException() {
         super(ENTRA_ID_SSO_ONLY_SUPPORTED_FOR_BLAST_MESSAGE);
      }
   }
}
