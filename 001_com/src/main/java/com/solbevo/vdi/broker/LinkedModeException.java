/*
 * Carries a linked-mode brokering failure in one of two forms: a message id that is turned into
 * localized text later, or a ready Result whose user message is shown as is. Nested subclasses fix
 * the message id for each known failure. Some also attach an agent response code, which callers
 * read through getAgentResponse. RemoteDesktopUnavailable is the only subclass built from a
 * Result.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.xml.Result;
import com.solbevo.vdi.broker.xml.Result;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;

import jakarta.servlet.http.HttpServletRequest;
import net.calvero.portal.MessageBundle;
import com.solbevo.vdi.sessionclientapi.AgentResponseCodes;

/**
 * Thrown when there is an error running a linked mode operation related to
 * brokering.
 */
public class LinkedModeException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * Set only by the id constructor; the Result constructor leaves it null.
    */
   private final String msgId;

   /**
    * Set only by the Result constructor; when it is non-null it decides the user-facing message.
    */
   private final Result result;

   /**
    * Protected and mutable so that subclass constructors can fill it after calling super; it stays
    * null in subclasses that don't set it.
    */
   protected Result.AgentResponse agentResponse = null;

   public LinkedModeException(String msgId) {
      this.msgId = msgId;
      this.result = null;
   }

   public LinkedModeException(Result theResult) {
      this.msgId = null;
      this.result = theResult;
   }

   public String getMsgId() {
      return msgId;
   }

   public Result getResult() {
      return result;
   }

   /**
    * A Result takes precedence over the message id. Otherwise the id is prefixed with "thinapp."
    * and looked up in the request's "thinapp" bundle, with "Unknown error" as the fallback; for
    * example, AssignedDesktopDisabledException looks up
    * "thinapp.lmv.launch.assigned.desktop.disabled".
    */
   public final String getUserFacingMessage(HttpServletRequest request) {
      if (result != null) {
         return result.getUserMessage();
      }
      MessageBundle bundle = LocalizedMessageSource.forRequest(request, "thinapp");
      return bundle.getMessage("thinapp." + getMsgId(), "Unknown error");
   }

   public Result.AgentResponse getAgentResponse() {
      return agentResponse;
   }

    /**
     * Thrown when the DHA is unable to perform the logoff as there is a previous logoff in progress.
     */
    public static class AgentErrLogoffInProgressException extends LinkedModeException {
       public AgentErrLogoffInProgressException() {
          super("launch.agent.logoffinprogress.error.message");
          // The agent response holds only the error code's enum name; its other two arguments are
          // null.
          this.agentResponse = new Result.AgentResponse(AgentResponseCodes.AgentErrorCode.AGENT_ERR_LOGOFF_IN_PROGRESS.name(), null, null);
       }
    }

    /**
     * Thrown when the user tries to launch an application, but a session or session request with the same session key
     * is already in progress with the DHA.
     */
    public static class ApplicationSessionRequestOverlapException extends LinkedModeException {
       public ApplicationSessionRequestOverlapException() {
          super("launch.agent.request.overlap.error.message");
          this.agentResponse = new Result.AgentResponse(AgentResponseCodes.AgentErrorCode.AGENT_ERR_REQUEST_OVERLAP.name(), null, null);
       }
    }

    /**
     * Thrown if the target desktop assigned to the user is marked as unavailable for assignment.
     */
    public static class AssignedDesktopDisabledException extends LinkedModeException {
       public AssignedDesktopDisabledException() {
          super("lmv.launch.assigned.desktop.disabled");
       }
    }

    /**
     * Uses the same message id and agent error code as ApplicationSessionRequestOverlapException,
     * so callers can tell a desktop overlap from an application overlap only by the exception
     * type.
     */
    public static class DesktopSessionRequestOverlapException extends LinkedModeException {
       public DesktopSessionRequestOverlapException() {
          super("launch.agent.request.overlap.error.message");
          this.agentResponse = new Result.AgentResponse(AgentResponseCodes.AgentErrorCode.AGENT_ERR_REQUEST_OVERLAP.name(), null, null);
       }
    }

    public static class HomeSitePolicyException extends LinkedModeException {
       public HomeSitePolicyException() {
          super("lmv.launch.home.site.policy.error.message");
       }
    }

    public static class LaunchSessionRequestTimeOutException extends LinkedModeException {
       public LaunchSessionRequestTimeOutException() {
          super("launch.session.timeout.error.message");
       }
    }

    public static class MultipleAssignmentsException extends LinkedModeException {
       public MultipleAssignmentsException() {
          super("lmv.launch.multiple.assignments.error.message");
       }
    }

    public static class MultipleSessionsException extends LinkedModeException {
       public MultipleSessionsException() {
          super("lmv.launch.multiple.sessions.error.message");
       }
    }

    public static class NoServersAvailableException extends LinkedModeException {
       public NoServersAvailableException() {
          super("lmv.launch.no.desktops.available");
       }
    }

    public static class RemoteDesktopLaunchFailedException extends LinkedModeException {
       public RemoteDesktopLaunchFailedException() {
          super("lmv.launch.remote.failed.error.message");
       }
    }

    public static class RemoteDesktopUnavailable extends LinkedModeException {
       /**
        * Unlike the other subclasses it has no message id, so getUserFacingMessage returns the
        * Result's user message.
        */
       public RemoteDesktopUnavailable(Result theResult) {
          super(theResult);
       }
    }

    public static class SessionNotAvailableException extends LinkedModeException {
       public SessionNotAvailableException() {
          super("lmv.launch.session.not.available.error.message");
       }
    }
}
