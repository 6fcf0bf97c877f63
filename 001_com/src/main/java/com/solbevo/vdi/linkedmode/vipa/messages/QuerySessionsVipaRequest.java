/*
 * Carries a querySessions request between pods: a scope, the caller's user SID, optional filters
 * and two mode flags. packVipaBody writes only the filters that are set, and unpackVipaBody reads
 * them back and rejects an unknown scope. On the receiving pod, processMessage validates the
 * request, runs either the normal or the monitoring query through the server utilities with the
 * pod's trusted request, and fills a QuerySessionsVipaReply. Depending on the flags, the reply
 * gets session lists, plain counts or per-pod counts.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QuerySessionsVipaRequest extends VipaRequest {

  private static final Logger logger = Logger.getLogger(QuerySessionsVipaRequest.class);

  public static final String MESSAGE_TYPE = "querySessions";
  
  public static final List<String> wantedFields = Arrays.asList("BROKERINGENDPOINTID", "BROKERUSERSID", "DOMAINNAME", "ENTITLEMENTID", "LASTCONNECTTICK", "LASTDISCONNECTTICK",
      "LOCATIONID", "MACHINENAME", "PODID", "PROTOCOL", "SCASESSIONID", "SECURITYGATEWAYID", "SERVERDNSNAME", "SESSIONTYPE", "SITEID", "STARTTIME", "STATE", "USERNAME",
      "USERSID", "STARTTICK", "UNAUTHENTICATEDACCESS", "CLIENTNAME", "CLIENTADDRESS", "GLOBALAPPLICATIONENTITLEMENTS", "AGENTVERSION", "CLIENTVERSION", "SECURITYGATEWAYIPADDRESS",
      "IDLEDURATION", "APPIDHISTORY");

  // well known field names
  private final String scopeKey = "scope";
  private final String userSidKey = "userSid";
  private final String queryGlobalEntitlementIdKey = "queryGlobalEntitlementId";
  private final String queryUserSidKey = "queryUserSid";
  private final String queryPodIdKey = "queryPodId";
  private final String queryBrokeringPodIdKey = "queryBrokeringPodId";
  private final String queryClientNameKey = "queryClientName";
  private final String querySessionIdKey = "querySessionId";
  private final String includeDetailsKey = "includeDetails";
  private final String includeMonitoringDetailsOnlyKey = "includeMonitoringDetailsOnly";


  private GlobalEntitlement.Scope scope;
  private String userSid;
  private String queryGlobalEntitlementId;
  private String queryUserSid;

  private String queryPodId;
  private String queryBrokeringPodId;
  private String queryClientName;
  private String querySessionId;
  /**
   * includeDetails asks for session lists instead of counts. includeMonitoringDetailsOnly asks for
   * per-pod counts and removes the userSid requirement.
   */
  private boolean includeDetails;
  private boolean includeMonitoringDetailsOnly;


  public QuerySessionsVipaRequest(GlobalEntitlement.Scope scope, String userSid, String queryGlobalEntitlementId, String queryUserSid,
      String queryPodId, String queryBrokeringPodId, String queryClientName, String querySessionId,
      boolean includeDetails, boolean breadcrumbTrail, VipaRequest.Target target, String id, boolean includeMonitoringDetailsOnly) {
    super(MESSAGE_TYPE, breadcrumbTrail, target, id);
    this.scope = scope;
    this.userSid = userSid;
    this.queryGlobalEntitlementId = queryGlobalEntitlementId;
    this.queryUserSid = queryUserSid;
    this.queryPodId = queryPodId;
    this.queryBrokeringPodId = queryBrokeringPodId;
    this.querySessionId = querySessionId;
    this.queryClientName = queryClientName;
    this.includeDetails = includeDetails;
    this.includeMonitoringDetailsOnly = includeMonitoringDetailsOnly;
  }

  public QuerySessionsVipaRequest() throws VipaException {
    super(MESSAGE_TYPE);
  }

  @Override
  protected Map<String, Object> packVipaBody() {
    Map<String, Object> fields = super.packVipaBody();
    // scope must be non-null here. Its enum name is what unpackVipaBody turns back into the enum
    // with valueOf.
    fields.put(scopeKey, scope.toString());
    // Null filters are left out, so on the receiving side fields.get returns null for them again.
    if (null != userSid) {
      fields.put(userSidKey, userSid);
    }
    if (null != queryGlobalEntitlementId) {
      fields.put(queryGlobalEntitlementIdKey, queryGlobalEntitlementId);
    }
    if (null != queryUserSid) {
      fields.put(queryUserSidKey, queryUserSid);
    }
    if (null != queryPodId) {
      fields.put(queryPodIdKey, queryPodId);
    }
    if (null != queryBrokeringPodId) {
      fields.put(queryBrokeringPodIdKey, queryBrokeringPodId);
    }
    if (null != queryClientName) {
      fields.put(queryClientNameKey, queryClientName);
    }
    if (null != querySessionId) {
      fields.put(querySessionIdKey, querySessionId);
    }

    // Both flags are always written, unlike the optional filters.
    fields.put(includeDetailsKey, includeDetails);
    fields.put(includeMonitoringDetailsOnlyKey, includeMonitoringDetailsOnly);
    return fields;
  }

  @Override
  protected void unpackVipaBody(Map<String, Object> fields) throws VipaException {
    super.unpackVipaBody(fields);
    try {
      // An unknown scope name makes valueOf throw, and that is reported as a VipaException.
      this.scope = GlobalEntitlement.Scope.valueOf((String) fields.get(scopeKey));
    } catch (IllegalArgumentException e) {
      logger.error("LMV: Invalid scope for querySessions");
      throw new VipaException("Invalid scope for querySessions");
    }
    this.userSid = (String) fields.get(userSidKey);
    this.queryGlobalEntitlementId = (String) fields.get(queryGlobalEntitlementIdKey);
    this.queryUserSid = (String) fields.get(queryUserSidKey);
    this.queryPodId = (String) fields.get(queryPodIdKey);
    this.queryBrokeringPodId = (String) fields.get(queryBrokeringPodIdKey);
    this.queryClientName = (String) fields.get(queryClientNameKey);
    this.querySessionId = (String) fields.get(querySessionIdKey);
    // includeDetails must be present, while the monitoring flag is read only when present and
    // otherwise stays false.
    this.includeDetails = (Boolean) fields.get(includeDetailsKey);
    if (fields.get(includeMonitoringDetailsOnlyKey) != null) {
      this.includeMonitoringDetailsOnly = (Boolean) fields.get(includeMonitoringDetailsOnlyKey);
    }
  }

  @Override
  public VipaReply processMessage(IVipaServer vipaServer) throws VipaException {
    QuerySessionsVipaReply reply = new QuerySessionsVipaReply(isBreadcrumbTrail());
    // Outside monitoring mode the caller's userSid is required.
    if (!this.includeMonitoringDetailsOnly && StringUtils.isBlank(userSid)) {
      return reply.markAsFailed("userSid missing");
    }

    // a detailed query needs at least one search criterion
    if (includeDetails && StringUtils.isBlank(querySessionId)
        && (StringUtils.isBlank(queryUserSid)) && (StringUtils.isBlank(queryPodId))
        && (StringUtils.isBlank(queryBrokeringPodId)) && (StringUtils.isBlank(queryClientName))) {
      return reply.markAsFailed("Invalid session query search criteria");
    }

    try {
      // The query runs with the pod's trusted request, not with credentials from the message.
      VipaHttpServletRequest trustedRequest = vipaServer.getTrustedRequest();
      Map<String, ?> result = null;
      Map sessionsOfEntitlements;
      // query sessions or session counts matching the criteria
      if (!includeMonitoringDetailsOnly) {
        sessionsOfEntitlements = vipaServer.getServerUtils().querySessions(
            trustedRequest, userSid, scope, queryGlobalEntitlementId, queryUserSid,
            queryPodId, queryBrokeringPodId, queryClientName, querySessionId, includeDetails, reply);
      } else { // collect only session counts for monitoring
        sessionsOfEntitlements = vipaServer.getServerUtils().querySessionsForMonitoring(
            trustedRequest, scope, reply);
      }
      // If both flags are set, includeDetails wins and the sessions are returned.
      if (includeDetails) {
        reply.addSessions(sessionsOfEntitlements);
      } else if (includeMonitoringDetailsOnly) {
        reply.addBrokeringPodToSessionCountMap(sessionsOfEntitlements);
        // also report the pod's total session count across its entitlements
        String podId = (String) sessionsOfEntitlements.keySet().iterator().next();
        int sessionCount =0;
        Map entitlementsSessionCountMap = (Map) sessionsOfEntitlements.get(podId);
        for (Object entitlmentId : entitlementsSessionCountMap.keySet()) {
          // Every count must be an Integer for this cast to succeed.
          sessionCount+=((Integer) entitlementsSessionCountMap.get(entitlmentId)).intValue();
        }
        Map<String, Integer> localSessionCountMap = new HashMap<String, Integer>();
        localSessionCountMap.put(podId, sessionCount);
        reply.addSessionCounts(localSessionCountMap);
      } else {
        // The cast is unchecked, so the values are taken to be Integer counts.
        reply.addSessionCounts((Map<String, Integer>) sessionsOfEntitlements);
      }
      reply.setReplyStatus("OK");
      return reply;
    } catch (Exception e) {
      // Any exception is caught and returned as a failed reply with its message, not rethrown.
      logger.error("LMV: Error processing querySessions VIPA message");
      if (logger.isDebugEnabled()) {
        logger.debug("LMV: Error processing querySessions VIPA message: " + e);
      }

      return reply.markAsFailed(e.getMessage());
    }
  }

  @Override
  protected long getRequestTimeout() {
    // This value is what QuerySessionsVipaReply adds one second to for its aggregation timeout.
    return LinkedModeDataUtil.GlobalPropertiesUtil.getQuerySessionsRequestTimeout();
  }

  @Override
  protected long getSubRequestTimeout() {
    return LinkedModeDataUtil.GlobalPropertiesUtil.getQuerySessionsSubRequestTimeout();
  }

  @Override
  public String toString() {
    // The client name and the monitoring flag are not printed.
    return "QuerySessionsVipaRequest [scope=" + scope + ", userSid=" + userSid + ", queryEntitlementId=" + queryGlobalEntitlementId + ", queryUserSid="
        + queryUserSid + ", queryPodId=" + queryPodId + ", queryBrokeringPodId=" + queryBrokeringPodId + ", querySessionId=" + querySessionId + ", includeDetails="
        + includeDetails + "]";
  }
}
