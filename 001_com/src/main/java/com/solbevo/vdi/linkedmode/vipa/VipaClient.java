/*
 * Sends VIPA requests to remote pods or endpoints as Natter messages and reads each outcome back
 * from a VipaReply object. Each operation either adds one new request to the reply or uses
 * requests the caller already queued on it, then calls makeNatterRequest. That method collects
 * every queued request into one Aggregation, waits up to a timeout, lets the reply process the
 * responses, then clears the reply's requests and cancels the aggregation. Callers then read
 * results off the reply: an "OK" status, launch info or a result map. The asynchronous path keeps
 * its future, correlation id, reply and aggregation in fields, and aggregationCompleted later
 * answers the future.
 */
package com.solbevo.vdi.linkedmode.vipa;

import com.solbevo.vdi.linkedmode.ILinkedModeUtils;
import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.LinkedModeLaunchContext;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.vipa.messages.AbstractLaunchVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.AbstractLaunchVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.DisconnectSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.DisconnectSessionVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.GetPodHealthVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.GetShadowSessionsVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.GetUserInfoVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.HelpdeskOperationVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.HelpdeskOperationVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.KillSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.KillSessionVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.LaunchApplicationVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.LaunchDesktopVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.LaunchShadowSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.LaunchShadowSessionVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.LockSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.LockSessionVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.PingEndpointVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.QuerySessionsVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.ResetSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.ResetSessionVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.SendMessageVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SendMessageVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.SetUserSettingsBlobVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SetUserSettingsVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.TimingProfilerVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.TimingProfilerVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.UnlockSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.UnlockSessionVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.UpdateClusterVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.UpdateClusterVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaReplyStatus;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.WorkSpaceOneLaunchCheckVipaReply;
import com.solbevo.vdi.lmv.natter.aggregation.Aggregation;
import com.solbevo.vdi.lmv.natter.natter.NatterMessage;
import com.solbevo.vdi.lmv.natter.natter.NatterServer;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.SessionType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * General purpose VIPA client, calls out to the appropriate application/desktop pool
 * to perform various work, such as launch, query, disconnect, etc.
 *
 */
public class VipaClient implements Aggregation.AggregationCompletedCallback {
   private static final Logger logger =
         Logger.getLogger(VipaClient.class);
   /**
    * These four fields are set by makeAsyncNatterRequest and read by aggregationCompleted; the
    * synchronous path never uses them. A second async call before the first completes overwrites
    * all four.
    */
   private NatterServer.NatterResponseFuture responseFuture;
   private String correlationId;
   private Aggregation asyncAggregation;
   private VipaReply asyncReply;
   /**
    * Used only by updateClusterVipaRequest, to list the pods that get one request each.
    */
   private TopologyManager topologyManager = new TopologyManager();

   public VipaClient() {
   }

   /**
    * The caller must already have added the requests to the reply; nothing is returned, and the
    * results stay on the reply for the caller to read.
    */
   public void getUserInfo(final GetUserInfoVipaReply reply) {
      if (reply.getCrumbs().isEnabled()) {
         reply.getCrumbs().add("Making remote getUserInfo request to "
               + reply.getRequests().size() + " targets");
      }
      // Uses the reply's own outstanding-request check, so a reply that reports none makes no
      // remote call at all.
      if (reply.hasOutstandingRequests()) {
         makeNatterRequest(reply);
      }
   }

   /*
    * Launch calls the appropriate application/desktop pool at the target,
    * sending either a desktop or app launch request.
    */
   public Map<String, Object> launch(final String resourceId,
                                     final VipaRequest.Target resourceType,
                                     final LinkedModeLaunchContext launchContext,
                                     final GlobalEntitlement.Scope scope)
         throws LdapAccessException, VipaException {

      // The reply comes from the launch context rather than from a parameter, so the caller reads
      // any further state from that same context object.
      final AbstractLaunchVipaReply reply = launchContext.getReply();
      final SessionType launchType = launchContext.getType();

      if (reply.getCrumbs().isEnabled()) {
         reply.getCrumbs().add(
               "Launch: Making remote " + launchType.toString() + " request to "
                     + resourceType.toString() + " " + resourceId);
      }

      // Any SessionType other than DESKTOP is sent as an application launch.
      AbstractLaunchVipaRequest launchReqest = null;
      // send either a desktop launch or application launch request as appropriate
      if (launchContext.getType() == SessionType.DESKTOP) {
         launchReqest = new LaunchDesktopVipaRequest(launchContext, scope, resourceType, resourceId);
      } else {
         launchReqest = new LaunchApplicationVipaRequest(launchContext, scope, resourceType, resourceId);
      }

      // Unlike the query methods, launch sends right after adding its single request and does not
      // check hasOutstandingRequests first.
      reply.addRequest(launchReqest);
      makeNatterRequest(reply);
      // A null launch info means failure and is returned to the caller as null rather than raised
      // as an exception.
      final Map launchInfo = reply.getLaunchInfo();

      if (reply.getCrumbs().isEnabled()) {
         // Only null counts as failure in this crumb, so an empty map is logged as a successful
         // launch; launchShadowSession, by contrast, also treats an empty map as failure.
         if (null == launchInfo) {
            reply.getCrumbs().add(
                  "Launch: Unable to launch " + launchType.toString()
                        + " on remote " + resourceType.toString() + " "
                        + resourceId);
         } else {
            reply.getCrumbs().add(
                  "Launch: " + launchType.toString()
                        + " successfully launched on remote "
                        + resourceType.toString() + " " + resourceId);
         }
      }

      return launchInfo;
   }

   public void querySessions(final QuerySessionsVipaReply reply) {
      if (reply.getCrumbs().isEnabled()) {
         reply.getCrumbs().add("Making remote querySessions request to "
               + reply.getRequests().size() + " targets");
      }

      if (reply.hasOutstandingRequests()) {
         makeNatterRequest(reply);
      }
   }

   /**
    * Sends with no outstanding-request check; with an empty request list, makeNatterRequest
    * returns early and getEndpoints returns whatever the reply already held.
    */
   public Map<String, Long> pingEndpoint(final PingEndpointVipaReply reply) {
      if (reply.getCrumbs().isEnabled()) {
         reply.getCrumbs().add("Making remote pingEndpoint request to "
               + reply.getRequests().size() + " targets");
      }

      makeNatterRequest(reply);
      return reply.getEndpoints();
   }

   /**
    * Returns the reply's WSOne check result as is after the round trip; if the call timed out or
    * processing failed, the result is whatever processMessage left there.
    */
   public Map<String, Object> getAttributesFromArtifact(final WorkSpaceOneLaunchCheckVipaReply reply) {
      if (reply.getCrumbs().isEnabled()) {
         reply.getCrumbs().add("Making remote GetSamlAttributes request to "
               + reply.getRequests().size() + " targets");
      }
      makeNatterRequest(reply);
      return reply.getWSOneCheckResult();
   }

   /**
    * Same pattern as pingEndpoint: the crumb counts the queued targets, then the health map is
    * read from the reply.
    */
   public Map<String, GetPodHealthVipaReply.PodHealthInfo> getPodHealth(final GetPodHealthVipaReply reply) {
      if (reply.getCrumbs().isEnabled()) {
         reply.getCrumbs().add("Making remote getPodHealth request to "
               + reply.getRequests().size() + " targets");
      }
      makeNatterRequest(reply);
      return reply.getHealth();
   }

   /**
    * Builds a single KillSessionVipaRequest aimed at the POD named by identifyingId, passing the
    * crumbs flag so the remote side knows whether to record crumbs.
    */
   public boolean killSession(final LinkedModeAuthenticationContext ctxt,
                              final String sessionId,
                              final boolean activeOnly,
                              final String identifyingId,
                              final String identifyingSid,
                              final KillSessionVipaReply reply)
         throws LdapAccessException, VipaException {
      reply.addRequest(new KillSessionVipaRequest(ctxt, sessionId, activeOnly,
            identifyingSid, reply.getCrumbs().isEnabled(),
            VipaRequest.Target.POD, identifyingId));

      makeNatterRequest(reply);
      // The reply status is compared case-insensitively to "OK"; any other value, including null,
      // gives false.
      return "OK".equalsIgnoreCase(reply.getReplyStatus());
   }

   public boolean disconnectSessionBySessionId(final LinkedModeAuthenticationContext ctxt,
                                               final String sessionId,
                                               final String identifyingId,
                                               final String identifyingSid,
                                               final RemoteSession.SessionDisconnectReason reason,
                                               final DisconnectSessionVipaReply reply)
         throws LdapAccessException, VipaException {
      reply.addRequest(new DisconnectSessionVipaRequest(ctxt, sessionId,
            identifyingSid, reason, reply.getCrumbs().isEnabled(), VipaRequest.Target.POD,
            identifyingId));

      makeNatterRequest(reply);
      return "OK".equalsIgnoreCase(reply.getReplyStatus());
   }

   /**
    * Requests must already be queued on the reply by the caller; the return value is a session
    * count, not a success flag.
    */
   public int disconnectSessionsByCapId(final DisconnectSessionVipaReply reply)
         throws LdapAccessException, VipaException {
      if (reply.getCrumbs().isEnabled()) {
         reply.getCrumbs().add("Making remote disconnectSessionsByCapId request to "
               + reply.getRequests().size() + " targets");
      }

      if (reply.hasOutstandingRequests()) {
         makeNatterRequest(reply);
      }

      // With a status other than OK the count is reported as 0. If no request was sent, the status
      // is whatever the reply carried beforehand.
      if ("OK".equalsIgnoreCase(reply.getReplyStatus())) {
         return reply.getDisconnectedSessionsCount();
      } else {
         return 0;
      }
   }

   /**
    * The requested DesktopOperationType travels inside a ResetSessionVipaRequest, so one request
    * class carries every operation passed in here.
    */
   public boolean sessionOperation(final LinkedModeAuthenticationContext ctxt,
                                   final String instanceId,
                                   final String pod,
                                   final String sessionId,
                                   final String cachedPoolId,
                                   final DesktopOperationType op,
                                   final ResetSessionVipaReply reply)
         throws LdapAccessException, VipaException {
      reply.addRequest(new ResetSessionVipaRequest(ctxt, instanceId, sessionId,
            cachedPoolId, op, reply.getCrumbs().isEnabled(),
            VipaRequest.Target.POD, pod));

      makeNatterRequest(reply);
      return "OK".equalsIgnoreCase(reply.getReplyStatus());
   }

   /**
    * Declared to throw Exception, so callers must handle it broadly even though the shown body
    * throws nothing directly.
    */
   public boolean unlockSession(final LinkedModeAuthenticationContext ctxt,
                                final String pod,
                                final Map<String, Object> info,
                                final UnlockSessionVipaReply reply)
         throws Exception {
      reply.addRequest(new UnlockSessionVipaRequest(ctxt, info,
            reply.getCrumbs().isEnabled(),
            VipaRequest.Target.POD, pod));
      makeNatterRequest(reply);
      return "OK".equalsIgnoreCase(reply.getReplyStatus());
   }

   public boolean sendMessage(final String endpointId, final String identifyingId,
                              final String userSid, final String cmd,
                              final ILinkedModeUtils.IconType icon,
                              final SendMessageVipaReply reply)
         throws LdapAccessException, VipaException {
      reply.addRequest(new SendMessageVipaRequest(endpointId,
            userSid, cmd,
            icon, reply.getCrumbs().isEnabled(),
            VipaRequest.Target.POD, identifyingId));

      makeNatterRequest(reply);
      return "OK".equalsIgnoreCase(reply.getReplyStatus());
   }

   public void setUserSettings(final SetUserSettingsVipaReply reply) {
      if (reply.getCrumbs().isEnabled()) {
         reply.getCrumbs().add("Making remote setUserSettings request to "
               + reply.getRequests().size() + " targets");
      }
      if (reply.hasOutstandingRequests()) {
         makeNatterRequest(reply);
      }
   }

   public void setUserSettingsBlob(final SetUserSettingsBlobVipaReply reply) {
      if (reply.getCrumbs().isEnabled()) {
         reply.getCrumbs().add("Making remote setUserSettingsBlob request to "
               + reply.getRequests().size() + " targets");
      }
      if (reply.hasOutstandingRequests()) {
         makeNatterRequest(reply);
      }
   }

   /**
    * Unlike the other single-session operations, this one targets an ENDPOINT rather than a POD,
    * so identifyingId must be an endpoint id.
    */
   public boolean lockSession(final String sessionId, final String identifyingId,
                              final LockSessionVipaReply reply)
         throws LdapAccessException, VipaException {
      reply.addRequest(new LockSessionVipaRequest(sessionId,
            reply.getCrumbs().isEnabled(), VipaRequest.Target.ENDPOINT,
            identifyingId));

      makeNatterRequest(reply);
      return "OK".equalsIgnoreCase(reply.getReplyStatus());
   }

   /**
    * Maps the reply status to an outcome: NO_SESSION throws NoSuchSessionException; FAIL throws
    * VipaException with the status message, except for APPLICATION_STATISTICS; any other status
    * returns the result map.
    */
   public Map<String, Object> helpdeskOperation(final String instanceId,
                                                final String identifyingId,
                                                final String operationParameters,
                                                final HelpdeskOperationCode info,
                                                final HashMap<String, Object> input,
                                                final int timeout,
                                                final HelpdeskOperationVipaReply reply)
         throws LdapAccessException, VipaException, NoSuchSessionException {

      reply.addRequest(new HelpdeskOperationVipaRequest(instanceId, operationParameters, info, input,
            timeout, reply.getCrumbs().isEnabled(),
            VipaRequest.Target.POD, identifyingId));

      makeNatterRequest(reply);
      final VipaReplyStatus status = VipaReplyStatus.fromString(reply.getReplyStatus());

      if (status.equals(VipaReplyStatus.NO_SESSION)) {
         throw new NoSuchSessionException();
      }

      // For example, FAIL with APPLICATION_STATISTICS skips this throw and returns
      // reply.getResult(), so the caller gets whatever partial result the reply holds.
      if (status.equals(VipaReplyStatus.FAIL) && !(HelpdeskOperationCode.APPLICATION_STATISTICS.equals(info))) {
         throw new VipaException("Helpdesk operation failed: " + reply.getStatusMessage());
      }

      return reply.getResult();
   }

   /**
    * Creates its own reply instead of taking one from the caller, so only the boolean status
    * leaves the method and no crumbs are recorded.
    */
   public boolean sendTimingProfiler(final String sessionId, final String cmd,
                                     final String dvc, final Map<String, Object> args,
                                     final Map<String, Object> timingsMap) throws LdapAccessException, VipaException {
      final TimingProfilerVipaRequest req = new TimingProfilerVipaRequest(cmd, dvc, args, timingsMap, sessionId);
      final TimingProfilerVipaReply reply = new TimingProfilerVipaReply();
      reply.addRequest(req);

      makeNatterRequest(reply);
      return "OK".equalsIgnoreCase(reply.getReplyStatus());
   }

   /**
    * Uses the reply's own aggregation timeout; use the two-argument overload to override it.
    */
   public void makeNatterRequest(final VipaReply reply) {
      makeNatterRequest(reply, reply.getAggregationTimeout());
   }

   public void makeNatterRequest(final VipaReply reply, final long timeout) {
      // An empty list returns before processMessage, clearRequests and cancel, so the reply keeps
      // whatever state it already had.
      if (reply.getRequests().isEmpty()) {
         logger.debug("LMV: No further processing of message required");
         return;
      }

      logger.debug("LMV: Preparing synchronous message request");

      // One aggregation per call, keyed by the reply's message type; each queued request
      // contributes its Natter request to it.
      final Aggregation aggregation = new Aggregation(reply.getMessageType());

      for (final VipaRequest request : reply.getRequests()) {
         aggregation.addRequest(request.getNatterRequest());
      }

      // Starts as false so that an interrupt before await returns is handled the same way as a
      // timeout.
      boolean ok = false;

      try {
         aggregation.start();
         ok = aggregation.await(timeout);
      } catch (final InterruptedException e) {
         logger.warn("LMV: Interrupted while waiting for responses");
         // An interrupt keeps the thread's interrupt flag and goes on like a timeout. The reply is
         // processed with whatever responses arrived, its requests are cleared and the
         // aggregation is cancelled.
         Thread.currentThread().interrupt();
      }
      if (!ok) {
         logger.warn("Unable to complete remote request. Timeout exceeded. Some requests may be incomplete");
      }

      // Runs even after a timeout, so the reply processes whatever responses arrived. A
      // VipaException is only logged, so callers learn of failure only through the reply's status
      // and results.
      try {
         reply.processMessage();
      } catch (final VipaException e) {
         logger.error("Unable to process Vipa response: " + e.getMessage());
      }

      // Clearing the requests means a later makeNatterRequest on the same reply finds an empty
      // list and returns early instead of sending them again.
      reply.clearRequests();
      // Runs on every path past the empty check, including success, so the aggregation is never
      // left active after this method returns.
      aggregation.cancel();
   }

   /**
    * Does not wait: it registers this client as the completion callback and returns, and the
    * response is delivered later through aggregationCompleted. Unlike makeNatterRequest, it starts
    * the aggregation even when the reply has no requests.
    */
   public void makeAsyncNatterRequest(final VipaReply reply,
                                      final NatterServer.NatterResponseFuture responseFuture,
                                      final String correlationId) {
      logger.debug("LMV: Preparing async message request");
      if (reply.getCrumbs().isEnabled()) {
         reply.getCrumbs().add("Making remote async request to "
               + reply.getRequests().size() + " targets");
      }
      this.responseFuture = responseFuture;
      this.correlationId = correlationId;
      this.asyncReply = reply;
      // Replaces any earlier async aggregation held by this client; the earlier one is not
      // cancelled here.
      asyncAggregation = new Aggregation(reply.getMessageType());

      for (final VipaRequest request : reply.getRequests()) {
         asyncAggregation.addRequest(request.getNatterRequest());
      }

      // Passing this client as the callback is what leads to aggregationCompleted being invoked
      // with the timed-out flag.
      asyncAggregation.start(this, reply.getAggregationTimeout());
   }

   @Override
   public void aggregationCompleted(final boolean timedOut) {
      // The timeout flag only changes the log line; the reply is processed and answered either
      // way, with whatever responses arrived.
      if (timedOut) {
         logger.debug("LMV: Aggregation timed out");
      } else {
         logger.debug("LMV: Aggregation completed successfully");
      }

      try {
         // processMessage returns a reply, which is converted to a NatterMessage and tagged with
         // the stored correlation id under the header "cid" before the future is answered.
         final NatterMessage respNatterMsg = asyncReply.processMessage().toNatterMessage();
         respNatterMsg.getHeaders().put("cid", correlationId);
         responseFuture.respond(respNatterMsg);
      } catch (final VipaException e) {
         logger.error("Unable to process Vipa response: " + e.getMessage());
      }

      // Cancelled after responding, on both the success and the exception path.
      asyncAggregation.cancel();
   }

   /**
    * Same queued-requests pattern as getUserInfo: it sends only when the reply reports outstanding
    * requests, and the results stay on the reply.
    */
   public void getShadowSessions(final GetShadowSessionsVipaReply reply) {
      if (reply.getCrumbs().isEnabled()) {
         reply.getCrumbs().add("Making remote getShadowSessions request to "
               + reply.getRequests().size() + " targets");
      }
      if (reply.hasOutstandingRequests()) {
         makeNatterRequest(reply);
      }
   }

   /**
    * Adds one LaunchShadowSessionVipaRequest aimed at the POD launchPodId and always sends it.
    */
   public Map<String, Object> launchShadowSession(final LinkedModeAuthenticationContext ctxt,
                                                  final String launchPodId,
                                                  final String userSid,
                                                  final String sessionId,
                                                  final String privatePersonalId,
                                                  final List<Map<String, String>> endpointIpList,
                                                  final String protocolInfo,
                                                  final LaunchShadowSessionVipaReply reply,
                                                  final Set<String> sessionIds)
         throws Exception {
      reply.addRequest(new LaunchShadowSessionVipaRequest(ctxt, userSid,
            sessionId, privatePersonalId, endpointIpList, protocolInfo,
            reply.getCrumbs().isEnabled(),
            VipaRequest.Target.POD, launchPodId, sessionIds));

      makeNatterRequest(reply);
      final Map<String, Object> ls = reply.getLaunchInfo();
      // Success requires launch info that is both non-null and non-empty; anything else falls
      // through to an exception.
      if (ls != null && !ls.isEmpty()) {
         return ls;
      }
      // This check is case-sensitive, unlike the "OK" checks elsewhere. A FAIL status throws with
      // the remote status message; any other status logs an error and throws a generic message.
      if ("FAIL".equals(reply.getReplyStatus())) {
         throw new Exception(reply.getStatusMessage());
      }
      logger.error("LMV: Error launching shadowSession on remote pod");
      throw new Exception("Error launching shadowSession on remote pod");
   }

   public List<String> updateClusterVipaRequest(
         final UpdateClusterVipaRequest.Message message,
         final UpdateClusterVipaReply reply)
         throws LdapAccessException, VipaException {
      // Fans out one UpdateClusterVipaRequest to every pod the topology manager lists, all sent in
      // a single aggregation; for example, three pods give three requests.
      final List<Pod> podList = topologyManager.getAllPods();
      for (final Pod pod : podList) {
         reply.addRequest(new UpdateClusterVipaRequest(message,
               reply.getCrumbs().isEnabled(), VipaRequest.Target.POD, pod.getId()));
      }

      makeNatterRequest(reply);
      // With no pods, makeNatterRequest returns early, and the failed ids are whatever the reply
      // held before the call.
      return reply.getFailedPodIds();
   }
}
