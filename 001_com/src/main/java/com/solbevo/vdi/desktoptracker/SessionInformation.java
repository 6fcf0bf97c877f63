package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.SessionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * One session on a machine as the tracker knows it: the data of the latest session event or agent
 * report for it, and what the tracker adds (when it started, when it was last disconnected, the
 * machine's protocols and agent version).
 */
public class SessionInformation {

   private static final Logger log = Logger.getLogger(SessionInformation.class);

   private SessionEventData data;
   private long startTime = 0L;
   private Long lastDisconnectTimeInMs = null;
   private long idleDuration = 0L;
   private List<Map<String, String>> serverPort = Collections.emptyList();
   private String agentVersion;
   private boolean entraAuthEnabled;
   private String machineName;
   private String folderDN;
   private String clientType;

   public SessionInformation(SessionEventData data) {
      setSessionEventData(data);
   }

   /**
    * @return the text trimmed, null for null or blank text
    */
   public static String normaliseString(String value) {
      if (value == null) {
         return null;
      }
      String trimmed = value.trim();
      return trimmed.isEmpty() ? null : trimmed;
   }

   /**
    * Builds the sessions of an agent's report, keyed by static session guid where the session has
    * one, else by session guid. A session the report describes badly is logged and left out.
    *
    * @param sessionList the report's sessions, each a map of the agent's session attributes
    * @param statistics the report's machine statistics; "IDLEDURATION" values of sessions come from
    *           their own maps
    */
   public static Map<String, SessionInformation> buildSessionInformationMap(List sessionList, Map statistics) {
      Map<String, SessionInformation> result = new LinkedHashMap<>();
      if (sessionList == null) {
         return result;
      }
      for (Object o : sessionList) {
         if (!(o instanceof Map)) {
            continue;
         }
         @SuppressWarnings("unchecked")
         Map<String, Object> session = (Map<String, Object>) o;
         try {
            SessionInformation info = new SessionInformation(SessionEventData.buildSessionEventData(session));
            info.idleDuration = NumberUtils.toLong((String) session.get("IDLEDURATION"), 0L);
            Long disconnected = NumberUtils.createLong((String) session.get("DISCONNECTTIME"));
            if (disconnected != null) {
               info.lastDisconnectTimeInMs = disconnected;
            }
            info.startTime = NumberUtils.toLong((String) session.get("STARTTIME"), 0L);
            info.clientType = (String) session.get("CLIENTTYPE");
            String key = info.getStaticSessionGuid() != null ? info.getStaticSessionGuid() : info.getSessionGuid();
            result.put(key, info);
         } catch (RuntimeException e) {
            log.warn("Ignoring session in agent report: " + e.getMessage());
         }
      }
      return result;
   }

   /**
    * Takes the data of a newer event for this session. Entering the disconnected state stamps the
    * disconnect time; leaving it clears it.
    */
   public void setSessionEventData(SessionEventData data) {
      SessionEventData.SessionState before = this.data == null ? null : this.data.state;
      this.data = data;
      if (data.state == SessionEventData.SessionState.TYPE_DISCONNECT) {
         if (before != SessionEventData.SessionState.TYPE_DISCONNECT || lastDisconnectTimeInMs == null) {
            lastDisconnectTimeInMs = System.currentTimeMillis();
         }
      } else {
         lastDisconnectTimeInMs = null;
      }
   }

   public SessionEventData.SessionState getState() {
      return data.state;
   }

   public boolean isInState(SessionEventData.SessionState state) {
      return data.state == state;
   }

   /**
    * @return true for a connected or disconnected session, i.e. one that holds the machine
    */
   public boolean isConnectedOrDisconnected() {
      return data.state == SessionEventData.SessionState.TYPE_CONNECT
            || data.state == SessionEventData.SessionState.TYPE_DISCONNECT;
   }

   /**
    * Stamps the start time with now.
    */
   public void addStartTime() {
      startTime = System.currentTimeMillis();
   }

   /** @return when the session started, in epoch milliseconds; 0 until it has */
   public long getStartTime() {
      return startTime;
   }

   /** @return when the session was disconnected, null while it is not */
   public Long getLastDisconnectTimeInMs() {
      return lastDisconnectTimeInMs;
   }

   /** @return how long the connected user has been idle, as the agent reported it */
   public long getIdleDuration() {
      return idleDuration;
   }

   public String getSessionGuid() {
      return data.sessionGuid;
   }

   public String getStaticSessionGuid() {
      return data.staticSessionGuid;
   }

   /** @return the Windows session id */
   public String getSessionId() {
      return data.sessionId;
   }

   /**
    * @return the id by which session collaboration and the admin name the session: the static
    *         session guid, else the session guid
    */
   public String getScaSessionId() {
      return data.staticSessionGuid != null ? data.staticSessionGuid : data.sessionGuid;
   }

   /**
    * @throws IllegalArgumentException when the session has no connection id
    */
   public String getConnectionId() {
      if (data.connectionId == null) {
         throw new IllegalArgumentException("Session " + Redact.renderID(data.sessionGuid) + " has no connection id");
      }
      return data.connectionId;
   }

   public String getUserDn() {
      return data.userDn;
   }

   public String getUserName() {
      return data.userName;
   }

   public String getDomainName() {
      return data.domainName;
   }

   public String getUserSID() {
      return data.userSid;
   }

   public void setUserSID(String userSid) {
      data.userSid = userSid;
   }

   public String getBrokerUserSID() {
      return data.brokerUserSid;
   }

   /** @return the SID of the session in the machine, i.e. of the user logged in there */
   public String getSessionSID() {
      return data.userSid;
   }

   public List<String> getGroupSIDs() {
      if (data.groupSidsString == null || data.groupSidsString.isEmpty()) {
         return Collections.emptyList();
      }
      return Arrays.asList(data.groupSidsString.split(";"));
   }

   public SessionType getSessionType() {
      return data.sessionType;
   }

   public String getProtocol() {
      return data.protocol;
   }

   public boolean isUnauthenticatedAccess() {
      return data.unauthenticatedAccess;
   }

   public void setServerPort(List<Map<String, String>> serverPort) {
      this.serverPort = serverPort == null ? Collections.emptyList() : serverPort;
   }

   public void setAgentVersion(String agentVersion) {
      this.agentVersion = agentVersion;
   }

   public void setEntraAuthEnabled(boolean entraAuthEnabled) {
      this.entraAuthEnabled = entraAuthEnabled;
   }

   public void setMachineName(String machineName) {
      this.machineName = machineName;
   }

   public void setFolderDN(String folderDN) {
      this.folderDN = folderDN;
   }

   /**
    * @return the session in the form the agent reports sessions in, with what the tracker added
    */
   public Map<String, Object> toMap() {
      Map<String, Object> map = new HashMap<>();
      map.put("SESSIONGUID", data.sessionGuid);
      map.put("STATICSESSIONGUID", data.staticSessionGuid);
      map.put("SESSIONID", data.sessionId);
      map.put("STATE", data.state == null ? null : data.state.toString());
      map.put("USERNAME", data.userName);
      map.put("DOMAINNAME", data.domainName);
      map.put("USERDN", data.userDn);
      map.put("USERSID", data.userSid);
      map.put("BROKERUSERSID", data.brokerUserSid);
      map.put("PROTOCOL", data.protocol);
      map.put("CLIENTNAME", data.clientName);
      map.put("CLIENTADDRESS", data.clientAddress);
      map.put("CONNECTIONID", data.connectionId);
      map.put("SESSIONTYPE", data.sessionType == null ? null : data.sessionType.toString());
      map.put("SERVERDN", data.serverDn);
      map.put("SERVERPOOLDN", data.serverPoolDn);
      map.put("UNAUTHENTICATEDACCESS", Boolean.toString(data.unauthenticatedAccess));
      map.put("STARTTIME", Long.toString(startTime));
      map.put("IDLEDURATION", Long.toString(idleDuration));
      map.put("PROTOCOLS", new ArrayList<>(serverPort));
      map.put("AGENTVERSION", agentVersion);
      map.put("ENTRAAUTHENABLED", Boolean.toString(entraAuthEnabled));
      map.put("MACHINENAME", machineName);
      map.put("FOLDERDN", folderDN);
      return map;
   }

   /**
    * @return the session as an XML element for the tracker's state dump
    */
   public Element toSessionElement() {
      Element e = DocumentHelper.createElement("Session");
      e.addAttribute("sessionGuid", Redact.renderID(data.sessionGuid));
      e.addAttribute("state", data.state == null ? "" : data.state.toString());
      e.addAttribute("user", String.valueOf(data.userName));
      e.addAttribute("protocol", String.valueOf(data.protocol));
      e.addAttribute("startTime", Long.toString(startTime));
      return e;
   }

   @Override
   public String toString() {
      return "SessionInformation[" + data + "]";
   }

   public String getClientName() {
      return data.clientName;
   }

   public String getBrokeringEndpointId() {
      return data.brokeringEndpointId;
   }

   public String getServerPoolDn() {
      return data.serverPoolDn;
   }

   public String getAppIdHistory() {
      return data.appIdHistory;
   }

   public String getShadowSessionId() {
      return data.shadowSessionId;
   }

   public List<String> getShadowSessionAllowedUserSIDs() {
      return data.shadowSessionAllowedUserSids;
   }

   public String getSessionOwnerFullName() {
      return data.sessionOwnerFullName;
   }

   public boolean isEntraAuthEnabled() {
      return entraAuthEnabled;
   }

   /** @return the kind of client connected, as the agent reported it (e.g. windows, mac, linux) */
   public String getClientType() {
      return clientType;
   }

   public void setClientType(String clientType) {
      this.clientType = clientType;
   }

   /**
    * @return true when the session is kept without limit of time: its connection is one the
    *         tracker holds for a forever session
    */
   public boolean isForeverSession() {
      return data.connectionId != null && DesktopTracker.getInstance().isConnectIdUsedForForeverSession(data.connectionId);
   }

   /**
    * The session as the session client API knows it, for the broker to reconnect, disconnect or
    * log it off; without the machine's statistics (the protocol ports fall back to the defaults).
    */
   public RemoteSession generateRemoteSession() {
      return generateRemoteSession(null, false);
   }

   public RemoteSession generateRemoteSession(Map statistics) {
      return generateRemoteSession(statistics, false);
   }

   /**
    * @param statistics the machine's statistics as the agent reported them (its PROTOCOLS give the
    *           session's port); may be null
    * @param preLaunchCheck true when a launch looks for pre-launched sessions: only then is a
    *           session the broker pre-launched given
    * @return the session, or null when it is neither connected nor disconnected, or pre-launched
    *         and no pre-launch check asks for it
    */
   public RemoteSession generateRemoteSession(Map statistics, boolean preLaunchCheck) {
      if (data.preLaunch && !preLaunchCheck) {
         return null;
      }
      if (!isConnectedOrDisconnected()) {
         return null;
      }
      Map<String, Object> details = toMap();
      details.put("STATE", data.state == SessionEventData.SessionState.TYPE_CONNECT ? "Connected" : "Disconnected");
      details.put("LOCATIONID", data.locationId);
      details.put("APPIDHISTORY", data.appIdHistory);
      details.put("REMOTABLECONTENT", Boolean.toString(data.remotableContent));
      details.put("FOREVERSESSION", isForeverSession());
      if (data.serverAddress != null) {
         details.put("SERVERDNSNAME", data.serverAddress.getDnsName());
         details.put("DYNAMICIPADDRESS", data.serverAddress.getIpv4Address());
         details.put("DYNAMICIP6ADDRESS", data.serverAddress.getIpv6Address());
      }
      return FarmImp.getFarm(null).generateSession(details, statistics);
   }
}
