/*
 * Picks or creates a remote session for a launch request, and turns agent-reported maps and
 * session id strings into session objects. One instance serves every caller; it is built once,
 * with defaults that an optional properties resource may override. A launch first collects the
 * user's existing sessions from the per-server session lists and either reuses one or filters and
 * ranks servers in the per-server statistics map to allocate a new one. It then configures and
 * starts the session. When the start fails, startChosenSession removes the failing server from
 * both maps and calls the launch again with a higher try count, until MAX_TRIES or the client
 * launch timer ends it. Other methods rebuild sessions from agent data or id strings and send kill
 * or lock-acknowledgement messages to a server.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.commonobjects.RemoteApplication;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.RemoteApplicationUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.sessionclientapi.launchcontext.SessionLaunchContext;
import com.solbevo.vdi.timingprofiler.TimingProfiler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The constructor is private and runs once for theFarm, so serverTimeout and useLegacyUserMatching
 * are read at class initialisation and are shared by every caller of getFarm.
 */
public class FarmImp implements Farm {

  /**
   * Retry ceiling for the recursive launch. The protocol, no-such-session and drain-mode handlers
   * in startChosenSession retry only while tries is below this value, and each retry adds one.
   */
  private static final int MAX_TRIES = 100;
  /**
   * One event logger for the class; createEvent builds events from it and every send in this class
   * goes through it.
   */
  private static final EventLogger events = new EventLogger();
  /**
   * Splits a full session id into nine groups, which getSessionById reads as domain, user name,
   * user DN, server session id, server DN, pool DN, protocol, numeric port and an optional type
   * after a last colon. Example: DOM\alice(cn=u1)/7@cn=m1.cn=p1:RDP:3389:DESKTOP gives server DN
   * cn=m1, pool DN cn=p1, protocol RDP, port 3389 and type DESKTOP.
   */
  private static final Pattern SESSION_ID_PATTERN = Pattern.compile("(.+)\\\\(.+)\\((.*)\\)/(.+)@(.+)\\.(.*):(.+):(\\d+)(?::([^:]+))?");
  /**
   * Matches the application session id form: user DN in parentheses, a slash, the static session
   * guid, @, server DN, a dot, pool DN and the literal APPLICATION. Example:
   * (cn=u1)/g1@cn=m1.cn=p1:APPLICATION gives user DN cn=u1, guid g1, server cn=m1 and pool cn=p1.
   */
  private static final Pattern APPLICATION_SESSION_ID_PATTERN = Pattern.compile("\\((.*)\\)/(.+)@(.+)\\.(.*):(APPLICATION)");
  private static final Logger logger = Logger.getLogger(FarmImp.class);  
  /**
   * Built during static initialisation. It is declared after logger, so the constructor's log
   * calls find logger already assigned; moved above logger, those calls would fail with a
   * NullPointerException.
   */
  private static final FarmImp theFarm = new FarmImp();  
  /**
   * Launch-map key naming one Windows session id. When it is non-empty, discovery accepts only the
   * session whose SESSIONID equals it, whatever that session's isolation flag.
   */
  public static final String SERVER_SESSION_ID = "serverSessionId";
  /**
   * Timeout given to every SDMessageManager built here; it stays 10000 unless the properties file
   * supplies another parseable integer.
   */
  private int serverTimeout = 10000;
  private float maxProcessorPercentage = 75.0f;
  private float maxCommittedBytesPercentage = 65.0f;
  /**
   * Chooses which rule isUsersSession applies; false unless the property reads true, ignoring
   * case.
   */
  private boolean useLegacyUserMatching = false;
  
  /**
   * Outcome of acceptingProtocols for one server. Every caller treats OK and NEGOTIATE alike as
   * usable. UNAVAILABLE means a target protocol is reported but not ready, NOTPRESENT that none is
   * reported, and NOACCEPT that the server or its input rules it out.
   */
  private static enum ProtocolAcceptType { NOACCEPT, NOTPRESENT, UNAVAILABLE, NEGOTIATE, OK };

  /**
   * Looked up first on the class path, then as a file relative to the working directory; if
   * neither exists, every default stays.
   */
  private static final String propertiesFile = "pae-session-api.properties";
  /**
   * Port used by determinePort and generateSession when no port can be read from the server's
   * protocol list.
   */
  private static final int DEFAULT_FALLBACK_PORT = 3389;
  /**
   * Launch-map key that holds the first retryable start failure. It is written once and stays in
   * appMap across recursive passes, so the final error reflects the first failure rather than the
   * last.
   */
  private static final String ORIGINAL_EXCEPTION = "originalException";
  /**
   * This key and the next are unboxed straight from the launch map, so each must hold a Boolean; a
   * missing value fails with a NullPointerException.
   */
  private static final String RETRY_ON_PROTOCOL_FAILURE = "retryOnProtocolFailure";
  private static final String APPLICATION_REMOTING_ENABLED = "applicationRemotingEnabled";
  /**
   * Server DN for which determinePort skips its error log when a session arrives without a
   * PROTOCOLS list.
   */
  public static final String FAKE_SESSION_SERVER_DN = "FAKE";
  public static final String SERVER_DN = "SERVERDN";
  public static final String STATE = "STATE";
  /**
   * Launch-map key for the isolated-session limit; a missing value, or one of 0 or less, makes the
   * app non-isolated.
   */
  private static final String MAX_ISOLATED_SESSIONS = "maxIsolatedSessions";
  
  /**
   * Seeds the Properties with the same values as the field initialisers, overlays the properties
   * file, then parses each value into its field. A value that fails to parse is swallowed and the
   * initialiser stands; for example serverTimeout=abc leaves serverTimeout at 10000.
   */
  private FarmImp() {
    
    Properties theProperties = new Properties();
    theProperties.setProperty("serverTimeout", "10000");
    theProperties.setProperty("maxProcessorPercentage", "75.00");
    theProperties.setProperty("maxCommittedBytesPercentage", "65.00");
    theProperties.setProperty("useLegacyUserMatching", "false");
    
    try {
              
      // getResourceAsStream returns null when the class path lacks the file, which triggers the
      // file-system fallback; a file missing there throws FileNotFoundException, caught below.
      InputStream in = this.getClass().getClassLoader().getResourceAsStream(propertiesFile);
      
      if (in == null) {
        in = new FileInputStream(propertiesFile);
      }
      
      // Try-with-resources closes whichever stream was opened, resource or file, even when load
      // throws.
      try (InputStream stream = in) {
        theProperties.load(stream);
      }
    } catch(FileNotFoundException E) {
      logger.trace("SessionClientApi Properties file "+propertiesFile+" not found - using defaults.");
    } catch(IOException E) {
      logger.trace("General IO error accessing SessionClientApi properties file "+propertiesFile);
    }
    
    // Each parse has its own empty catch, so one bad value does not stop the others from loading.
    try {
        serverTimeout = Integer.parseInt(theProperties.getProperty("serverTimeout"));
    } catch(Exception e) {
    }
    logger.debug("serverTimeout: " + serverTimeout);

    try {
        maxProcessorPercentage = Float.parseFloat(theProperties.getProperty("maxProcessorPercentage"));
    } catch(Exception e) {
    }
    logger.debug("maxProcessorPercentage: " + maxProcessorPercentage);

    try {
        maxCommittedBytesPercentage = Float.parseFloat(theProperties.getProperty("maxCommittedBytesPercentage"));
    } catch(Exception e) {
    }
    logger.debug("maxCommittedBytesPercentage: " + maxCommittedBytesPercentage);
    
    try {
        // Boolean.parseBoolean does not throw; any text other than true, ignoring case, including
        // a missing value, gives false.
        useLegacyUserMatching = Boolean.parseBoolean(theProperties.getProperty("useLegacyUserMatching"));
    } catch(Exception e) {
    }
    logger.debug("useLegacyUserMatching: " + useLegacyUserMatching);
    
  }
  
  /**
   * Read when building each SDMessageManager in killSessionsOnServer and sendLockAcknowledgement.
   */
  public int getServerTimeout() {
    return serverTimeout;
  }
  
  /**
   * Returns the single session farm; the farm name is ignored.
   *
   * @param theFarmName the farm name (unused)
   */  
  public static Farm getFarm(String theFarmName) {
    return theFarm;
  }

  /**
   * Public entry for a launch. It delegates with tries at 0 and possibleSessions null, so the
   * first pass discovers the user's sessions; anti-affinity is not overridden and there is no
   * preferred server stats or preferred existing session yet.
   */
  @Override
  public RemoteSession getSessionForApplication(User user, Map appMap, PolicyInfo policyInfo, Map envInfo, Map<String, List<String>> params, String capId, boolean matchAnyLocationForReconnect,
          boolean multiSession, Map<String, Object> activeSessions, Map<String, Object> statistics, Set<String> blockNewSessions, SessionLaunchContext launchContext, boolean loadBalancingEnabled, RdsLicenseInfo rdsLicenseInfo, boolean isPersistent, ClientLaunchTimer clientLaunchTimer)
          throws Exception {
    return getSessionForApplication(user, appMap, policyInfo,  envInfo, params, capId, matchAnyLocationForReconnect, multiSession, 0, activeSessions, statistics, blockNewSessions, launchContext, loadBalancingEnabled, null, false, null, null, rdsLicenseInfo, isPersistent, clientLaunchTimer);
  }
  
  /**
   * Recursive core of a launch. The first pass builds and ranks the user's existing sessions.
   * Later passes, called from startChosenSession after a failure, get that list back and skip
   * discovery, while activeSessions and statistics have lost the failing servers. Each pass reuses
   * a session or allocates a new one, configures it, and hands off to startChosenSession unless
   * the protocol is ULTRA.
   */
  private RemoteSession getSessionForApplication(User user, Map appMap, PolicyInfo policyInfo, Map envInfo, Map<String, List<String>> params, String capId, boolean matchAnyLocationForReconnect, boolean multiSession, int tries, Map<String, Object> activeSessions, Map<String, Object> statistics, Set<String> blockNewSessions, SessionLaunchContext launchContext, boolean loadBalancingEnabled, List<HashMap> possibleSessions, boolean overrideAntiAffinityRules, Map preferredServerStats, HashMap preferredExistingSession, RdsLicenseInfo rdsLicenseInfo, boolean isPersistent, ClientLaunchTimer clientLaunchTimer)
            throws Exception {
    
    // Checked on every pass, so a retry chain ends with a timeout exception once the client launch
    // timer has expired.
    if (clientLaunchTimer.isExpired()) {
      throw new NoServersAvailableException.LaunchSessionRequestTimeoutException(clientLaunchTimer);
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("getSessionForApplication, userDn: " + user.getDN() + ", appMap: " + appMap);
    }

    // poolDn and applicationDn feed only logging, events and session creation here; applicationDn
    // may be null, which nameForLogging allows for.
    String applicationDn = (String)appMap.get("appDN");
    String poolDn = (String)appMap.get("serverGroup");

    String launchRequestAppId = (String) appMap.get("name");

    String nameForLogging = "launch item " + (applicationDn!=null ? applicationDn + " " : "") + "from pool " + poolDn;
    
    // Optional context map, copied onto the session and into each event's DSPECID, POOLGUID and
    // CLOUDSESSIONID attributes.
    Map<String, String> v2SessionCtx = null;

    if(appMap.containsKey("V2SESSIONCTX")) {
      v2SessionCtx = (Map<String,String>) appMap.get("V2SESSIONCTX");
    }

    SessionType sessionType = SessionFactory.launchMapToSessionType(appMap);

    // True only when load balancing is enabled and at least one server reports a load index in the
    // valid range. It then drives session ranking, magnetic app matching, the preferred-server
    // bookkeeping and the load-based server choice.
    boolean loadBalancingPreferenceEnabled = isLbPreferenceSetForAny(loadBalancingEnabled, sessionType, statistics);
    
    // Unboxed directly, so the launch map must hold this Boolean.
    boolean applicationRemotingEnabled = (boolean) appMap.get(APPLICATION_REMOTING_ENABLED);

    Integer maxSession = (Integer) appMap.get(MAX_ISOLATED_SESSIONS);
    
    // Empty when absent, which the matching below treats as no specific Windows session requested.
    String windowsSessionId = (String) appMap.getOrDefault(SERVER_SESSION_ID, "");
    
    // An application is launched in isolated sessions when its max isolated sessions is greater than 0
    int maxIsolatedSessionForApp = maxSession == null ? 0 : maxSession;
    boolean isIsolatedApp = maxIsolatedSessionForApp > 0;

    // An empty list is filled in place, so the added RDP stays in appMap for recursive passes.
    // Index 0 of this list is later treated as the primary protocol in error reporting.
    List<String> targetServerProtocols = (List<String>) appMap.get("protocols");
    if(targetServerProtocols.isEmpty()) {
      logger.warn("Missing protocol selection, presuming RDP, for " + nameForLogging);
      targetServerProtocols.add("RDP");
    }

    if (activeSessions == null) {
      logger.warn("null activeSessions supplied in getSessionForApplication");
      // With an empty map, discovery finds no sessions and the launch goes down the new-session
      // path.
      activeSessions = Collections.emptyMap();
    }

    // Stays true unless a session on a server other than the named machine is in any state but
    // DISCONNECTED; it is read only when the user named a machine.
    boolean existingSessionsDisconnected = true;
    List<HashMap> otherPossibleSession = new ArrayList<>();
    // A requestedMachineName in the launch map confines reuse to that machine's sessions; see the
    // split below.
    boolean userSpecifiedMachine = (appMap.get("requestedMachineName") != null);
    // Only the first pass builds the candidate list; recursive passes receive it and go straight
    // to selection.
    if (possibleSessions == null) {
      possibleSessions = new ArrayList<>();

      // build a list of the possible sessions which match user, and sessionType
      for (Map.Entry<String,Object> serverEntry : activeSessions.entrySet()) {
        String serverName = serverEntry.getKey();
        List sessionList = (List) serverEntry.getValue();

        if (sessionList == null || sessionList.size() == 0)
          continue;
        for (int index = 0; index < sessionList.size(); index++) {
          HashMap sessionDetails = (HashMap) sessionList.get(index);
          // A candidate must belong to the user and have the requested type. A same-user session
          // of the other type aborts a persistent launch with application remoting enabled;
          // otherwise it is skipped.
          if (isUsersSession(user, sessionDetails)) {
            if (!isSessionType(sessionType, sessionDetails)) {
              if (isPersistent && applicationRemotingEnabled)
                //Incompatible session exists
                throw new NoServersAvailableException.IncompatibleSessionRequestException();
              continue;
            }
            // A missing ISOLATEDSESSION entry counts as not isolated.
            Boolean isIsolatedSession = BooleanUtils.isTrue((Boolean) sessionDetails.get("ISOLATEDSESSION")); 
            // With no Windows session id requested, a session qualifies when its isolation flag
            // equals the app's. With an id requested, only the session whose SESSIONID equals it
            // qualifies. Example: requesting id 5 selects the session with SESSIONID 5 even when
            // the app is isolated and that session is not.
            if ((isIsolatedApp == isIsolatedSession && windowsSessionId.isEmpty()) || windowsSessionId.equals(sessionDetails.get("SESSIONID"))) {
              // An unauthenticated user gets only a CONNECTED session on the same connection id,
              // compared ignoring case; sessions from other connections or in other states are
              // left out.
              if (!user.isUnauthenticatedAccess())
                  possibleSessions.add(sessionDetails); // making a list of the sessions available
              else {
                  //Check for unauthenticated access session to fetch correct session
                  String sessionCapId = (String) sessionDetails.get("CONNECTIONID");
                  String sessionState = (String) sessionDetails.get(STATE);
                  if (Strings.CI.equals(capId, sessionCapId) && Strings.CI.equals(sessionState, "CONNECTED"))
                      possibleSessions.add(sessionDetails);
              }
            }
          }
        }
      }

      if(logger.isDebugEnabled()) {
        logger.debug("Found " + possibleSessions.size() + " existing user sessions for userDn: " + user.getDN());
      }

      // When a machine was named, the first key in statistics is taken as its DN. Sessions on
      // other servers move from possibleSessions to otherPossibleSession, and any of them not
      // DISCONNECTED clears existingSessionsDisconnected.
      if (userSpecifiedMachine && !statistics.isEmpty()) {
        String serverDn = statistics.keySet().stream().findFirst().orElse(null);
        Iterator<HashMap> iterator = possibleSessions.iterator();
        while (iterator.hasNext()) {
          HashMap session = iterator.next();
          if (serverDn == null || !StringUtils.equalsIgnoreCase((String) session.get(SERVER_DN), serverDn)) {
            if (!StringUtils.equalsIgnoreCase((String) session.get(STATE), "DISCONNECTED")) {
              existingSessionsDisconnected = false;
            }
            otherPossibleSession.add(session);
            // Removing through the iterator keeps the deletion inside the loop from throwing
            // ConcurrentModificationException.
            iterator.remove();
          }
        }

        if(logger.isDebugEnabled()) {
          logger.debug("Found " + possibleSessions.size() + " existing user sessions for userDn: " + user.getDN() + " for specified machine.");
        }
      }

      // Ranking only matters with two or more candidates. The result lists sessions in ascending
      // load-index order of their servers and drops sessions on servers that accept none of the
      // target protocols. The sort works on its own server map, so statistics is not changed.
      if (loadBalancingPreferenceEnabled && possibleSessions.size() > 1) {
        // look for the best existing session
        possibleSessions = sortSessionsBasedOnLBPreference(possibleSessions, targetServerProtocols, user, applicationDn, poolDn, statistics, sessionType, true);
      }
      
      // The top-ranked session and its server's stats are kept for the anti-affinity fallback in
      // startChosenSession. They are captured now, before retries start removing servers from
      // statistics.
      if (loadBalancingPreferenceEnabled && !possibleSessions.isEmpty()) {
        // when a session is available, reserve it as the preferred option if overriding is needed for scheduling a new session
        preferredExistingSession = possibleSessions.get(0);
        String preferredServerDn = (String) preferredExistingSession.get(SERVER_DN);
        preferredServerStats = (Map) statistics.get(preferredServerDn);
        
        if (logger.isDebugEnabled()) {
          logger.debug("Preferred session selected on server: " + preferredServerDn + "  for userDn: " + user.getDN());
        }
      }

      // Stored once, on the first pass, in the launch context.
      launchContext.setPossibleSessions(possibleSessions);
    }

    boolean multiSessionForProving = false;
    // Handles a named machine that has no session of its own while the user has sessions
    // elsewhere. If all of those are DISCONNECTED, a new session is allowed and flagged for
    // proving multi-session; otherwise the launch is refused. Cross-location reconnect requests
    // skip this check.
    if (userSpecifiedMachine && !matchAnyLocationForReconnect && possibleSessions.size() == 0 && otherPossibleSession.size() != 0) {
      if (!existingSessionsDisconnected) {
        logger.error("New session cannot be launched using specified machine name as session exists on other machines in non disconnected state.");
        throw new MachineSelectionException.NonDisconnectedSessionExistsException(appMap.get("requestedMachineName").toString());
      }
      multiSessionForProving = true;
    }
    
    String requestedAppId = null;

    // requestedAppId stays null unless the load-balancing preference is on, and
    // checkAppIdHistoryMatch returns false for a blank id, so magnetic reuse below happens only
    // with that preference.
    if(loadBalancingPreferenceEnabled) {
      requestedAppId = (String) appMap.get("name");

      if(null != requestedAppId && logger.isDebugEnabled()) {
        logger.debug("Existing session app history checks for app: " + requestedAppId + " enabled for userDn: " + user.getDN());
      }
    }

    HashMap chosenSessionDetails = null; // Session details for the session selected to use
    // Counts other multi-session connections of this app; compared below with maxMultiSessions.
    int multiSessionCount = 0;
    // Counts compatible isolated sessions of this app that could not be reused because they are
    // not DISCONNECTED.
    int isolatedSessionCount = 0;

    // Search for a disconnected existing session which the user can re-use
    for (int index = 0; index < possibleSessions.size(); index++) {
      // Later matches overwrite chosenSessionDetails, so the last qualifying session in the list
      // wins unless a branch breaks; only the isolated-disconnected and magnetic branches stop the
      // scan. Example: a desktop launch outside the reconnect model with two sessions on other
      // connection ids ends with the second session chosen.
      HashMap sessionDetails = possibleSessions.get(index);
      String serverDn = (String) sessionDetails.get(SERVER_DN);
      String sessionCapId = (String) sessionDetails.getOrDefault("CONNECTIONID", "");
      String appIdHistory = (String) sessionDetails.get("APPIDHISTORY");
      boolean sessionMultiSession = (boolean) sessionDetails.getOrDefault("MULTISESSION", false);

      // Servers that earlier failed passes removed from activeSessions are skipped; this keeps a
      // retry away from the session that just failed.
      if((activeSessions.containsKey(serverDn))) {
        
        if (isIsolatedApp) {
          // Compatible means the request has no app id, the session has no history, or its history
          // is exactly this one app. Example: history A with request A is compatible, history A,B
          // is not. A compatible DISCONNECTED session is reused at once; others are only counted.
          if (isIsolatedSessionAppHistoryCompatible(launchRequestAppId, splitAppHistory(appIdHistory))) {
              String sessionState = (String) sessionDetails.get(STATE);
              if ("DISCONNECTED".equalsIgnoreCase(sessionState)) {
                logger.debug("Isolated session launch found disconnected session on serverDn: {}", serverDn);
                chosenSessionDetails = sessionDetails;
                // The reused isolated session counts as matching only when its connection id
                // equals this request's, ignoring case.
                if (Strings.CI.equals(sessionCapId, capId))
                  launchContext.setMatchingSession(sessionDetails);
                else
                  launchContext.setNonMatchingSession(sessionDetails);
                break;
              } else
                isolatedSessionCount++;
          }
        } else if (!matchAnyLocationForReconnect && checkAppIdHistoryMatch(requestedAppId, splitAppHistory(appIdHistory)) && !sessionMultiSession) {
          
          if (logger.isDebugEnabled()) {
            logger.debug("Magnetic session match app: " + requestedAppId + " for userDn: " + user.getDN());
          }
          // Magnetic reuse, outside cross-location reconnect: a non-multi-session session whose
          // history already holds the requested app is taken at once. Anti-affinity is overridden
          // so setApplication later clears the app's affinity rules.
          chosenSessionDetails = sessionDetails;
          launchContext.setMatchingSession(sessionDetails);
          overrideAntiAffinityRules = true; // magnetic session
          break;
        } else if (StringUtils.equalsIgnoreCase(sessionCapId, capId) && !matchAnyLocationForReconnect) {
          // Same connection id as this request: a desktop or a non-multi-session app session
          // becomes the matching session, but the scan goes on.
          if(sessionType == SessionType.DESKTOP || !sessionMultiSession) {
            chosenSessionDetails = sessionDetails;
            launchContext.setMatchingSession(sessionDetails);
          }
        } else if (matchAnyLocationForReconnect) { // Check new reconnect model and multi-session App launches

          String sessionLocationId = (String) sessionDetails.get("LOCATIONID");

          // A desktop takes a session on this connection id first, then one at the user's
          // location. A session that matches neither records its server as ignored unless this is
          // a multi-session launch.
          if (sessionType == SessionType.DESKTOP) {
            if (sessionCapId.equalsIgnoreCase(capId)) {
              chosenSessionDetails = sessionDetails;
              launchContext.setMatchingSession(sessionDetails);
            } else if (StringUtils.isNotBlank(sessionLocationId) && sessionLocationId.equals(user.getLocationId())) {
              chosenSessionDetails = sessionDetails;
              launchContext.setNonMatchingSession(sessionDetails);
            } else if (!multiSession) {
              launchContext.addIgnoredServerDn(serverDn); // For reconnect scenarios server details should be known to recreate the stateUpdate param
            }

          } else { // App
            // A multi-session app session is reused only on this connection id; otherwise, if it
            // already ran this app, it only adds to the multi-session count. A non-multi-session
            // app session is reused only when application remoting is enabled.
            if (sessionMultiSession) {
              if (sessionCapId.equalsIgnoreCase(capId)) {
                chosenSessionDetails = sessionDetails;
                launchContext.setMatchingSession(sessionDetails);
              } else if (checkAppIdHistoryMatch(launchRequestAppId, splitAppHistory(appIdHistory))) {
                // This is another multi-session connection for this app (excluding the current session) - just note its existence
                multiSessionCount++;
              }
            } else if (applicationRemotingEnabled) {
              //Multi-session not supported use existing session as a fallback option for reconnection
              chosenSessionDetails = sessionDetails;
              launchContext.setMatchingSession(sessionDetails);
            }
          }

        } else { // No cap id match for this session
          // Use this as the default existing session
          if (sessionType == SessionType.DESKTOP || !sessionMultiSession) {
            // Default when no connection id matched: any desktop session, or an app session that
            // is not multi-session.
            chosenSessionDetails = sessionDetails;
            launchContext.setNonMatchingSession(sessionDetails);
          }
        }
      }
    }

    // For app launches on a named machine in the reconnect model, multi-session connections of
    // this app on other machines also count toward the limit, except those on this connection id.
    if(userSpecifiedMachine && matchAnyLocationForReconnect && sessionType != SessionType.DESKTOP) {
      // Go through possible session on other machines
      for (HashMap sessionDetails : otherPossibleSession) {
        String sessionCapId = (String) sessionDetails.getOrDefault("CONNECTIONID", "");
        String appIdHistory = (String) sessionDetails.get("APPIDHISTORY");
        boolean sessionMultiSession = (boolean) sessionDetails.getOrDefault("MULTISESSION", false);
        if (sessionMultiSession) {
          if (!sessionCapId.equalsIgnoreCase(capId) && checkAppIdHistoryMatch(launchRequestAppId, splitAppHistory(appIdHistory))) {
            multiSessionCount++;
          }
        }
      }
    }
    
    // Check the maxmultisession limit with current app launches
    if (sessionType == SessionType.APPLICATION && matchAnyLocationForReconnect) {
        // The launch map must hold an Integer maxMultiSessions here. Example: with a limit of 2,
        // two other connections already counted refuse the launch, while one is allowed.
        int maxMultiSessionForApp = (Integer) appMap.get("maxMultiSessions");
        logger.debug("MultiSession count for application {} = {}", launchRequestAppId, multiSessionCount);
        if (multiSessionCount >= maxMultiSessionForApp) {
          throw new MultiSessionException.MaxMultiSessionLimitReachedException();
        }
    }
    
    // Example: limit 1 with one connected isolated session already open for the app refuses the
    // launch. Reusing a chosen disconnected session is never refused by the limit.
    if (isIsolatedApp && chosenSessionDetails == null && isolatedSessionCount >= maxIsolatedSessionForApp) {
        logger.error("Max limit of isolated sessions has been reached for application {}", launchRequestAppId);
        throw new IsolatedSessionException.MaxIsolatedSessionLimitReachedException();
    }

    // Prewarming is refused for multi-session, reconnect-model, pre-launch and unauthenticated
    // requests.
    if (isPreWarmRequest(appMap)) {
      Object multiSessionAllowed = appMap.get("multiSessionAllowed");
      Object preLaunchSession = appMap.get("preLaunchSession");

      if (Boolean.TRUE.equals(multiSessionAllowed) || matchAnyLocationForReconnect
          || Boolean.TRUE.equals(preLaunchSession) || user.isUnauthenticatedAccess()) {
        throw new NoServersAvailableException.PrewarmNotSupportedException();
      }
    }

    // Set only when a session is reused; configureChosenSession compares it with this request's
    // connection id to decide whether to disconnect the old connection.
    String disconnectCapId = null; // Which session the existing or newly allocated will be disconnected for

    ModifiableSession chosenSession;
    
    // No reusable session: choose a server and build a new session object for it.
    if(chosenSessionDetails == null) {
      // Find an appropriate session host machine (search for unused ones and do LoadBalancing)
      // or a free session on existing machine


      if (logger.isDebugEnabled()) {
        logger.debug("Creating new session for launch item " + applicationDn + " from pool " + poolDn + " for userDn: " + user.getDN());
      }

      // Before allocating a new session check if any servers need to be blocked
      if(!blockNewSessions.isEmpty()) {
        // Blocked servers leave both maps for the rest of the launch, recursive passes included;
        // the set is then emptied so the removal runs only once.
        launchContext.setBlockNewSessions(blockNewSessions);
          
        for (String dn : blockNewSessions) {
          activeSessions.remove(dn);
          statistics.remove(dn);
        }
        
        // With no server left, an assigned launch ends with AssignedBusyException. Otherwise the
        // call below passes allServersIgnored as true, so it sends a pool-overloaded event and
        // throws ServersOverloadedException.
        if(statistics.isEmpty()) {
          if(Boolean.TRUE.equals(appMap.get("allowMultipleAssignments"))) {
            throw new NoServersAvailableException.AssignedBusyException(blockNewSessions);
          }

          // Raise "All servers are busy event" and throw
          generateNoServersAvailableEventAndException(targetServerProtocols, user, applicationDn, poolDn, statistics, sessionType, null, false, false, false, targetServerProtocols.get(0), null, null, true, v2SessionCtx);
        }
        blockNewSessions = Collections.emptySet();
      }

      String chosenServerDn = null ;

      // When the cache holds load-balancing data for this pool, it chooses among the servers still
      // in statistics. Otherwise getServerForManagedSession filters statistics in place and
      // chooses, throwing when nothing fits.
      RdsLoadBalancingCache lbCache = RdsLoadBalancingCache.getInstance();
      // The incoming server random list should be filtered for lb servers only
      if (multiSession && loadBalancingPreferenceEnabled && lbCache.getLbInfoMap().containsKey(poolDn)) {
        chosenServerDn = lbCache.getServerForManagedSession(poolDn, matchAnyLocationForReconnect, user.isUnauthenticatedAccess(), user.isHybridLogonActive(), user.isEntraSsoUsable(), targetServerProtocols.get(0).toLowerCase(),
        statistics.keySet());
      } else {
        // Find specific based machine needed filtered based on statistics data
        chosenServerDn = getServerForManagedSession(targetServerProtocols, user, applicationDn, poolDn, capId, multiSession, statistics, launchContext, sessionType, loadBalancingPreferenceEnabled, matchAnyLocationForReconnect, v2SessionCtx, isIsolatedApp);
      }

      // When no existing session was preferred, the first server chosen for a new session becomes
      // the preferred server; recursive passes keep it because it is then non-null.
      if (loadBalancingPreferenceEnabled && preferredServerStats == null) {
        preferredServerStats = (Map) statistics.get(chosenServerDn);

        if (logger.isDebugEnabled()) {
          logger.debug("Preferred server selected: " + chosenServerDn + " for userDn: " + user.getDN());
        }
      }

      launchContext.setNewSession(); 

      chosenSession = newManagedSessionForServer(targetServerProtocols, user, capId, statistics, chosenServerDn, sessionType, clientLaunchTimer);

      if(logger.isDebugEnabled()) {
        logger.debug("allocateNewSession - identified server for launch item " + applicationDn + " from pool " + poolDn + " for userDn: " + user.getDN());
      }

      // A new session always needs a new connection; its prewarm flag comes from the launch map.
      chosenSession.setNewConnectionRequired(true);
      chosenSession.setPreWarm(isPreWarmRequest(appMap));
    } else {
      //Reuse the existing session if suitable for the new request
      
      if (logger.isDebugEnabled()) {
        logger.debug("Using existing session for launch item " + applicationDn + " from pool " + poolDn + "  for userDn: " + user.getDN());
      }
      // Reuse path: builds a session from the chosen entry's pool and server, then checks that
      // server's current statistics. With no statistics entry for the server, acceptingProtocols
      // returns NOACCEPT and the launch ends as overloaded.
      chosenSession = SessionFactory.newModifiableInstance(this, sessionType, clientLaunchTimer);

      chosenSession.setNewConnectionRequired(true);

      chosenSession.setServerPoolDn((String) chosenSessionDetails.get("SERVERPOOLDN"));
      chosenSession.setServerDn((String) chosenSessionDetails.get(SERVER_DN));

      Map serverStatistics = (Map) statistics.get(chosenSession.getServerDn());

      ProtocolAcceptType protocolCheck = acceptingProtocols(targetServerProtocols, serverStatistics);
      switch(protocolCheck) {
      case NEGOTIATE:
      case OK:
        chosenSession.setState((String) chosenSessionDetails.get(STATE));

        // A recorded logon user and domain win. Without both, the domain comes from chooseDomain
        // and the name from USERNAME; a blank name falls back to the user's own.
        String loggedinAsUser = (String) chosenSessionDetails.get("LOGGEDINASUSER");
        String loggedinAsDomain = (String) chosenSessionDetails.get("LOGGEDINASDOMAIN");
        if(StringUtils.isNotEmpty(loggedinAsUser) && StringUtils.isNotEmpty(loggedinAsDomain)) {
          if(logger.isDebugEnabled()) {
            logger.debug("Login information for User " + loggedinAsDomain + "\\" + loggedinAsUser + " obtained using previous login values");
          }
          chosenSession.setUserName(loggedinAsUser);
          chosenSession.setUserDomainName(loggedinAsDomain);
        } else {
          chooseDomain(user, chosenSession, serverStatistics);
          chosenSession.setUserName((String) chosenSessionDetails.get("USERNAME"));
        }

        if (StringUtils.isBlank(chosenSession.getUserName())) {
          chosenSession.setUserName(user.getUserName());
        }

        chosenSession.setServerSessionId((String) chosenSessionDetails.get("SESSIONID"));

        chosenSession.setSessionGuid((String) chosenSessionDetails.get("SESSIONGUID"));

        chosenSession.setStaticSessionGuid(((String) chosenSessionDetails.get("STATICSESSIONGUID")));

        // The reused session's own isolation flag replaces the app's setting from here on; a
        // missing flag means false.
        isIsolatedApp = (boolean) chosenSessionDetails.getOrDefault("ISOLATEDSESSION", false);
        chosenSession.setCapId(capId);
        // Connection id the existing session is attached to; used later to keep or move that
        // connection.
        disconnectCapId = (String) chosenSessionDetails.get("CONNECTIONID");
        
        // A prewarm request that finds a session to reuse ends here with
        // PrewarmNotRequiredException.
        if (isPreWarmRequest(appMap)) {
          throw new NoServersAvailableException.PrewarmNotRequiredException();
        }

        // Pick the protocol required from those currently configured on the machine
        setSessionProtocolAndListeners(chosenSession, targetServerProtocols, serverStatistics);
        
        setUsbVirtualChannelEnabled(chosenSession, serverStatistics);
        setEntraAuthEnabled(chosenSession, serverStatistics);
        break;
      case NOACCEPT:
      case NOTPRESENT:
      case UNAVAILABLE:
        // Error details are read for the first target protocol only, even when several were
        // requested.
        String protocol = targetServerProtocols.get(0);
        Map<String, String> details = getDetailsForProtocol(serverStatistics, protocol);
        String protocolErrorCode = (null != details ? details.get("ERROR-CODE") : null);

        // UNAVAILABLE maps to a machine-protocol-unavailable event and
        // ProtocolUnavailableException. NOTPRESENT maps to protocol-not-supported and
        // NoMatchingProtocolsException, and NOACCEPT to machine-not-ready and
        // ServersOverloadedException. These throws happen outside startChosenSession, so no other
        // server is tried.
        EventType eType;
        if(protocolCheck == ProtocolAcceptType.UNAVAILABLE) {
          eType = EventType.BROKER_MACHINE_PROTOCOL_UNAVAILABLE;
        } else if(protocolCheck == ProtocolAcceptType.NOTPRESENT) {
          eType = EventType.BROKER_MACHINE_PROTOCOL_NOT_SUPPORTED;
        } else if(protocolCheck == ProtocolAcceptType.NOACCEPT) {
          eType = EventType.BROKER_MACHINE_NOT_READY;
        } else {
          // Something unexpected happened
          if(sessionType == SessionType.APPLICATION) {
            eType = EventType.BROKER_APPLICATION_LAUNCH_FAILURE;
          } else {
            eType = EventType.BROKER_DESKTOP_LAUNCH_FAILURE;
          }
        }

        Event event = createEvent(eType, user, sessionType, applicationDn, chosenSession.getServerPoolDn(), chosenSession.getServerDn(), v2SessionCtx);
        event.put(EventAttribute.PROP_PROTOCOL_ID, targetServerProtocols.toString());
        event.put(EventAttribute.PROP_PROTOCOL_ERROR, protocolErrorCode);
        events.send(event);

        if(protocolCheck == ProtocolAcceptType.UNAVAILABLE) {
          throw new ProtocolUnavailableException(protocol, protocolErrorCode);
        } else if(protocolCheck == ProtocolAcceptType.NOTPRESENT) {
          throw new NoServersAvailableException.NoMatchingProtocolsException();
        } else if(protocolCheck == ProtocolAcceptType.NOACCEPT) {
          throw new NoServersAvailableException.ServersOverloadedException();
        }  else {
          throw new NoServersAvailableException();
        }
      }
    }

    // Passed to the session so the events startChosenSession sends can carry the same context.
    if (v2SessionCtx != null) {
      chosenSession.setV2SessionCtx(v2SessionCtx);
    }

    // Configure the session, then try to start a session or process 
    boolean haveApplication = configureChosenSession(user, appMap, policyInfo, envInfo, params, launchContext, applicationDn, targetServerProtocols, sessionType, chosenSessionDetails, chosenSession, disconnectCapId, overrideAntiAffinityRules, rdsLicenseInfo, multiSession, multiSessionForProving, isIsolatedApp);

    // ULTRA sessions are returned without being started, so startChosenSession and its retries are
    // bypassed.
    if ("ULTRA".equalsIgnoreCase(chosenSession.getServerProtocol())) {
        return chosenSession;
    }

    // haveApplication tells startChosenSession whether a kept connection should start an
    // application process.
    return startChosenSession(user, appMap, policyInfo, envInfo, params, capId, matchAnyLocationForReconnect, multiSession, tries, activeSessions, statistics, blockNewSessions, launchContext, loadBalancingEnabled, possibleSessions, applicationDn, nameForLogging, targetServerProtocols, sessionType,
            chosenSessionDetails, chosenSession, haveApplication, overrideAntiAffinityRules, preferredServerStats, preferredExistingSession, rdsLicenseInfo, isPersistent, clientLaunchTimer);
    }

  /**
   * Starts the configured session and turns start failures into retries. The failing server is
   * recorded in the launch context and removed from statistics and activeSessions, then
   * getSessionForApplication runs again with tries raised by one. Failures that cannot be retried
   * send an event and throw.
   */
  private RemoteSession startChosenSession(User user, Map appMap, PolicyInfo policyInfo, Map envInfo, Map<String, List<String>> params, String capId, boolean matchAnyLocationForReconnect, boolean multiSession, int tries, Map<String, Object> activeSessions,
        Map<String, Object> statistics, Set<String> blockNewSessions, SessionLaunchContext launchContext, boolean loadBalancingEnabled, List<HashMap> possibleSessions, String applicationDn,
        String nameForLogging, List<String> targetServerProtocols, SessionType sessionType, HashMap chosenSessionDetails, ModifiableSession chosenSession, boolean haveApplication, boolean overrideAntiAffinityRules, Map preferredServerStats, HashMap preferredExistingSession, RdsLicenseInfo rdsLicenseInfo, boolean isPersistent, ClientLaunchTimer clientLaunchTimer)
        throws ProtocolUnavailableException, AgentCodifiedException, NoServersAvailableException.ServersOverloadedException, NoServersAvailableException.ServersNotRespondingException, Exception, NoServersAvailableException, NoServersAvailableException.LaunchSessionRequestTimeoutException {
    try {
      
        
        // Ends the machine-selection timing and opens machine preparation, which is closed once
        // the start step returns; a thrown failure leaves machinePrepare without an end.
        TimingProfiler brokerLaunchTiming = launchContext.getTimingProfiler().addBreakdown("broker").addBreakdown("brokerLaunch");
        brokerLaunchTiming.addBreakdown("machineSelection").setEnd();
        
        TimingProfiler machinePrepare = brokerLaunchTiming.addBreakdown("machinePrepare");
        machinePrepare.setStart();
        // Read before starting, for the pre-launch exit check below.
        Boolean preLaunchSession = chosenSession.preLaunchSession();
        
        // Four outcomes. A new connection starts the session. A kept connection with an app starts
        // only the app process. A reused pre-launched session that this request does not
        // pre-launch is told to leave pre-launch. Otherwise nothing is sent.
        if (chosenSession.isNewConnectionRequired()) {
          chosenSession.startSession();
        } else if (haveApplication) {
          ((ApplicationSession) chosenSession).startProcess();
        } else if (chosenSessionDetails != null && Boolean.TRUE.equals(chosenSessionDetails.get("PRELAUNCH")) && !preLaunchSession) {
          //Ask session host to exit pre-launch session
          HashMap<String, Object> properties = new HashMap<>();
          properties.put("PRELAUNCH", Boolean.FALSE);
          chosenSession.configureSession(properties);
          logger.debug("Configure session to exit pre-launch");
        } else {
          logger.debug("No session or application to start - no action required");
        }
        
        machinePrepare.setEnd();
        brokerLaunchTiming.addBreakdown("postPrepare").setStart();

        return chosenSession;
    } catch (ApplicationAntiAffinityException e) {
        // StartSession failed due to anti-affinity: drop this server and try another one.
        // Once no servers are left, retry on the preferred existing session or preferred server
        // with anti-affinity overridden.

        launchContext.addServerConsidered(chosenSession.getServerDn(), "StartSession failure. Anti Affinity rule applied.");
        
        // The server leaves both maps so the next pass chooses another.
        statistics.remove(chosenSession.getServerDn());
        activeSessions.remove(chosenSession.getServerDn());
        // When no other server remains, the preferred existing session goes back into both maps,
        // or failing that the preferred server goes back into statistics. The pass then runs again
        // with anti-affinity overridden.
        if (statistics.isEmpty()) {
              
            if (preferredExistingSession != null) {
              // non preferred servers all tried and failed - retry on the preferred existing server
              if (logger.isDebugEnabled()) {
                  logger.debug("Overriding anti affinity for preferred existing session for userDn: " + user.getDN());
              }
              
              // possibleSessions still holds this session from the first pass; restoring its
              // server in activeSessions lets the selection loop reach it again.
              String serverDn = (String) preferredExistingSession.get(SERVER_DN);
              ArrayList sessionList = new ArrayList();
              sessionList.add(preferredExistingSession);
              activeSessions.put(serverDn, sessionList);
              statistics.put(serverDn, preferredServerStats);
              
              tries++;
              return getSessionForApplication(user, appMap, policyInfo, envInfo, params, capId, matchAnyLocationForReconnect, multiSession, tries, activeSessions, statistics, blockNewSessions, launchContext, loadBalancingEnabled, possibleSessions, true, preferredServerStats, preferredExistingSession, rdsLicenseInfo, isPersistent, clientLaunchTimer);
            } else if (preferredServerStats != null) {
              // non preferred servers all tried and failed - retry on the preferred server
              if (logger.isDebugEnabled()) {
                logger.debug("Overriding anti affinity for preferred server for userDn: " + user.getDN());
              }
              // The preferred stats must carry a SERVERDN entry to be restored under the right
              // key.
              String serverDn = (String) preferredServerStats.get(SERVER_DN);
              statistics.put(serverDn, preferredServerStats);

              tries++;
              return getSessionForApplication(user, appMap, policyInfo, envInfo, params, capId, matchAnyLocationForReconnect, multiSession, tries, activeSessions, statistics, blockNewSessions, launchContext, loadBalancingEnabled, possibleSessions, true, preferredServerStats, preferredExistingSession, rdsLicenseInfo, isPersistent, clientLaunchTimer);
            } else {
              // With neither preferred option, the pool is reported overloaded.
              EventType eType = EventType.BROKER_POOL_OVERLOADED;

              Event event = createEvent(eType, user, sessionType, applicationDn, chosenSession.getServerPoolDn(), null, chosenSession.getV2SessionCtx());
              events.send(event);
              throw new NoServersAvailableException.ServersOverloadedException();
            }
        }
        
        // Other servers remain, so try again with the same override setting.
        tries++;
        return getSessionForApplication(user, appMap, policyInfo, envInfo, params, capId, matchAnyLocationForReconnect, multiSession, tries, activeSessions, statistics, blockNewSessions, launchContext, loadBalancingEnabled, possibleSessions, overrideAntiAffinityRules, preferredServerStats, preferredExistingSession, rdsLicenseInfo, isPersistent, clientLaunchTimer);
    } catch (ProtocolUnavailableException | NoSuchSessionException e) {
        // Retry on another server if fallback is allowed or a new session was being allocated.
        // A ProtocolUnavailableException is only retried when retryOnProtocolFailure is set.
        // The first exception seen is kept in the app map and reported if the retries fail.
        boolean retryOnProtocolError = (boolean) appMap.get(RETRY_ON_PROTOCOL_FAILURE);
        
        // retryOnProtocolFailure is unboxed from the launch map and must be a Boolean. Without it,
        // a protocol failure is reported at once; a NoSuchSessionException always goes on to the
        // retry logic.
        if (e instanceof ProtocolUnavailableException && !retryOnProtocolError) {
          throw logAndReturnProtocolUnavailableException(user, sessionType, targetServerProtocols, applicationDn, nameForLogging, chosenSession, e); // this will always be the final action - throw it
        }
        
        // Only the first failure is stored, so the final report reflects it even when later
        // attempts fail differently.
        if (!appMap.containsKey(ORIGINAL_EXCEPTION)) {
          appMap.put(ORIGINAL_EXCEPTION, e);
        }

        Exception originalException = ((Exception) appMap.get(ORIGINAL_EXCEPTION));
        
        // Timer expiry is checked before the retry count, so a slow chain ends with a timeout
        // rather than another retry.
        if (clientLaunchTimer.isExpired()) {
          logger.trace("Retried launch session count on local: {}", tries);
          throw new NoServersAvailableException.LaunchSessionRequestTimeoutException(clientLaunchTimer);
        } else if (tries < MAX_TRIES) {
            String errorMessage = (e instanceof ProtocolUnavailableException) ? "StartSession failure. Protocol failure." : "StartSession failure. Possible session clash.";
            launchContext.addServerConsidered(chosenSession.getServerDn(), errorMessage);

            statistics.remove(chosenSession.getServerDn());
            activeSessions.remove(chosenSession.getServerDn());
            
            // Example: the only server with a session clashes and is removed, so none remains. An
            // original NoSuchSessionException then ends as overloaded, and an original protocol
            // failure as protocol unavailable.
            if (activeSessions.isEmpty()) {
                
              // Attempts to reconnect have uncovered the fact that all servers for all sessions are overloaded
              // For a protocol problem this means that ANY protocol was problematic for ALL servers, not just the one needed
              if (originalException instanceof NoSuchSessionException) {
                  EventType eType = EventType.BROKER_POOL_OVERLOADED;

                  Event event = createEvent(eType, user, sessionType, applicationDn, chosenSession.getServerPoolDn(), null, chosenSession.getV2SessionCtx());
                  events.send(event);
                  throw new NoServersAvailableException.ServersOverloadedException();
              } else {
                throw logAndReturnProtocolUnavailableException(user, sessionType, targetServerProtocols, applicationDn, nameForLogging, chosenSession, originalException); // this will always be the final action - so throw it
              }
            }
            
            // A retry happens when fallback is allowed or the failed session was new; reusing an
            // existing session without fallback ends here. allowFallback must be present as a
            // Boolean.
            boolean allowFallback = (boolean) appMap.get("allowFallback");
            
            if (allowFallback || chosenSessionDetails == null) {
              tries++;
              return getSessionForApplication(user, appMap, policyInfo, envInfo, params, capId, matchAnyLocationForReconnect, multiSession, tries, activeSessions, statistics, blockNewSessions, launchContext, loadBalancingEnabled, possibleSessions, overrideAntiAffinityRules, preferredServerStats, preferredExistingSession, rdsLicenseInfo, isPersistent, clientLaunchTimer);
            } else {
              if (originalException instanceof NoSuchSessionException) {
                //Existing session unavailable and fallback not allowed
                logger.error("Fallback to new session allocation is disabled when an existing session is present.");
                EventType type = EventType.BROKER_DESKTOP_LAUNCH_FAILURE;
                if (sessionType == SessionType.APPLICATION) {
                  type = EventType.BROKER_APPLICATION_LAUNCH_FAILURE;
                }
                Event event = createEvent(type, user, sessionType, applicationDn, chosenSession.getServerPoolDn(), null, chosenSession.getV2SessionCtx());
                event.put(EventAttribute.PROP_PROTOCOL_ID, targetServerProtocols.toString());
                events.send(event);
                throw new NoServersAvailableException.ServersNotRespondingException();
              } else {
                // A protocol error occurred whilst attempting to reconnect to an appropriate session
                throw logAndReturnProtocolUnavailableException(user, sessionType, targetServerProtocols, applicationDn, nameForLogging, chosenSession, originalException); // this will always be the final action - so throw it
              }
            }

        } else {
            // Retry budget used up: the kind of the first failure decides the final error.
            if (originalException instanceof NoSuchSessionException) {
                logger.error("Too many session clashes [" + tries + "] for app [" + appMap + "]");
                EventType type = EventType.BROKER_DESKTOP_LAUNCH_FAILURE;
                if (sessionType == SessionType.APPLICATION) {
                  type = EventType.BROKER_APPLICATION_LAUNCH_FAILURE;
                }
                Event event = createEvent(type, user, sessionType, applicationDn, chosenSession.getServerPoolDn(), null, chosenSession.getV2SessionCtx());
                event.put(EventAttribute.PROP_PROTOCOL_ID, targetServerProtocols.toString());
                events.send(event);
                throw new NoServersAvailableException();
            }  else {
              throw logAndReturnProtocolUnavailableException(user, sessionType, targetServerProtocols, applicationDn, nameForLogging, chosenSession, originalException); // this will always be the final action - so throw it
            }
        }
    } catch (RdsDrainModeException e) {
      // Drain mode on the chosen server: drop it and retry until the timer expires or MAX_TRIES is
      // reached, then report the pool as overloaded.
      String serverDn = chosenSession.getServerDn();
      launchContext.addServerConsidered(serverDn, "StartSession failure. RDS Drain mode enabled.");
      
      if (clientLaunchTimer.isExpired()) {
        logger.trace("Retried launch session count on local: {}", tries);
        throw new NoServersAvailableException.LaunchSessionRequestTimeoutException(clientLaunchTimer);
      } else if (tries < MAX_TRIES) {
        activeSessions.remove(serverDn);
        statistics.remove(serverDn);
        
        tries++;
        return getSessionForApplication(user, appMap, policyInfo, envInfo, params, capId, matchAnyLocationForReconnect, multiSession, tries, activeSessions, statistics, blockNewSessions, launchContext, loadBalancingEnabled, possibleSessions, overrideAntiAffinityRules, preferredServerStats, preferredExistingSession, rdsLicenseInfo,isPersistent, clientLaunchTimer);
      } else {
        EventType eType = EventType.BROKER_POOL_OVERLOADED;

        Event event = createEvent(eType, user, sessionType, applicationDn, chosenSession.getServerPoolDn(), null, chosenSession.getV2SessionCtx());
        events.send(event);
        logger.error("Cannot find free server to launch a new session for user {}", user.getUserName());
        throw new NoServersAvailableException.ServersOverloadedException();
      }
    } catch (AgentCodifiedException e) {
      // Agent-coded failures are not retried: an event carrying the agent error code is sent and
      // the exception is rethrown.
      EventType eType = EventType.BROKER_MACHINE_NOT_READY;

      Event event = createEvent(eType, user, sessionType, applicationDn, chosenSession.getServerPoolDn(), chosenSession.getServerDn(), chosenSession.getV2SessionCtx());
      event.put(EventAttribute.PROP_AGENT_ERROR, e.getAgentErrorCode());
      events.send(event);
      logger.error("User " + user.getDomainName() + "\\" + user.getUserName() + " could not be connected to a session for " + nameForLogging + ". Machine " + chosenSession.getServerDn() + " cannot accept connections: " + e.getAgentErrorCode());
      throw e;
    }
  }

  /**
   * Sends a pool-protocol-unavailable event and logs, then returns the given exception so the
   * caller can throw it and keep its original type.
   */
  private Exception logAndReturnProtocolUnavailableException(User user, SessionType sessionType, List<String> targetServerProtocols, String applicationDn, String nameForLogging, ModifiableSession chosenSession, Exception e) throws Exception {
    EventType eType = EventType.BROKER_POOL_PROTOCOL_UNAVAILABLE;
    Event event = createEvent(eType, user, sessionType, applicationDn, chosenSession.getServerPoolDn(), chosenSession.getServerDn(), chosenSession.getV2SessionCtx());
    event.put(EventAttribute.PROP_PROTOCOL_ID, targetServerProtocols.toString());
    events.send(event);

    logger.error("User " + user.getDomainName() + "\\" + user.getUserName() + " could not be connected to existing session for " + nameForLogging + ". Machine " + chosenSession.getServerDn() + " does not support protocols " + targetServerProtocols + ": The requested protocol is unavailable at this time");
    return e;
  }

  private boolean configureChosenSession(User user, Map appMap, PolicyInfo policyInfo, Map envInfo, Map<String, List<String>> params, SessionLaunchContext launchContext, String applicationDn, List<String> targetServerProtocols,
        SessionType sessionType, HashMap chosenSessionDetails, ModifiableSession chosenSession, String disconnectCapId, boolean overrideAntiAffinityRules, RdsLicenseInfo rdsLicenseInfo, boolean multiSession, boolean multiSessionForProving, boolean isIsolatedSession) throws SessionNotActiveException {
    // Runs first, before any event or disconnect. For a certificate-authenticated user it also
    // empties the User's own domain name, so the allocation event's user display and any recursive
    // pass see an empty domain.
    managedSessionPasswordProcessing(chosenSession, user);

    Event event = createEvent(EventType.BROKER_MACHINE_ALLOCATED, user, sessionType, applicationDn, chosenSession.getServerPoolDn(), chosenSession.getServerDn(), chosenSession.getV2SessionCtx());
    event.put(EventAttribute.PROP_PROTOCOL_ID, targetServerProtocols.toString());
    events.send(event);

    // Session has been allocated and we can now start it if applicable
    
    if ("CONNECTED".equalsIgnoreCase(chosenSession.getState())) {
        // Only a reused connected session reaches this block, because new sessions start in state
        // NOT CONNECTED. A connected app session already on this request's connection id needs no
        // new connection.
        if (SessionType.APPLICATION == sessionType && chosenSession.getCapId().equalsIgnoreCase(disconnectCapId)) {
            // Application session is already connected via the same broker
            chosenSession.setNewConnectionRequired(false);
            if (logger.isDebugEnabled()) {
              logger.debug("Session is already connected via this broker session");
            }
        }
        
        // Otherwise the old connection is disconnected under its own connection id and under the
        // owner's DN and SID from the session entry. The finally block restores the new id whether
        // or not disconnect throws, and the lines below replace DN and SID with the current
        // user's.
        if (chosenSession.isNewConnectionRequired()) {
            // Desktop session is connected via a different broker session id, so we need to disconnect the existing
            // connection with the old broker id in order to move the session

            // Disconnect it
            chosenSession.setUserDn(chosenSessionDetails != null ? (String) chosenSessionDetails.get("USERDN") : null);
            chosenSession.setUserSid(chosenSessionDetails != null ? (String) chosenSessionDetails.get("BROKERUSERSID") : null);
            String newCapId = chosenSession.getCapId();
            try {
                // ULTRA protocol session just needs to be removed
                if (!"ULTRA".equalsIgnoreCase(chosenSession.getServerProtocol())) {
                    chosenSession.setCapId(disconnectCapId);
                    launchContext.setDisconnectingSession();
                    chosenSession.disconnectSession(RemoteSession.SessionDisconnectReason.DISCONNECT_FOR_RECONNECT);
                }
            } finally {
                chosenSession.setCapId(newCapId); // Set the cap id we will be starting the session with
            }
        }
    }
    
    chosenSession.setUserDn(user.getDN()); 
    chosenSession.setLocationId(user.getLocationId()); 
    chosenSession.setUserSid(user.getUserSid());
    chosenSession.setSessionTimeToLive(user.getBrokerSessionTimeToLive());
    chosenSession.setBrokeringEndpointId(user.getBrokeringEndpointId());
    chosenSession.setSecurityGatewayId(user.getSecurityGatewayId());
    chosenSession.setCertSsoAuthenticatorSource(user.getCertSsoAuthenticatorSource());
    chosenSession.setSsoUsable(user.isSsoUsable());
    setSessionEnvInfo(chosenSession, envInfo);
    setSessionPolicyInfo(chosenSession, policyInfo);
    setSessionRdsLicenseInfo(chosenSession, rdsLicenseInfo);

    // Only Boolean values are applied for these launch-map flags; an absent flag or another type
    // leaves the session's default.
    Object preLaunchSession = appMap.get("preLaunchSession");
    if(preLaunchSession instanceof Boolean) {
      if (logger.isTraceEnabled()) {
        logger.trace("preLaunchSession: " + preLaunchSession);
      }
      chosenSession.setPreLaunchSession((Boolean) preLaunchSession);
    }

    Object nestedModeClient = appMap.get("nestedModeClient");
    if (nestedModeClient instanceof Boolean) {
      logger.trace("nestedModeClient: {}", nestedModeClient);
      chosenSession.setNestedModeClient((Boolean)nestedModeClient);
    }
    
    Object collaborationEnabled = appMap.get("collaborationEnabled");
    if(collaborationEnabled instanceof Boolean) {
      if (logger.isTraceEnabled()) {
        logger.trace("collaborationEnabled: " + collaborationEnabled);
      }
      chosenSession.setCollaborationEnabled((Boolean) collaborationEnabled);
    }

    // multiSessionAllowed applies only when the caller asked for multi-session; the proving flag
    // is set only on sessions that are not multi-session launches.
    Object multiSessionAllowed = appMap.get("multiSessionAllowed");
    if(multiSessionAllowed instanceof Boolean && multiSession) {
      logger.trace("multiSessionAllowed: {}", multiSessionAllowed);
      chosenSession.setMultiSessionLaunch((Boolean)multiSessionAllowed);
    }
    if(!chosenSession.isMultiSessionLaunch()) {
      chosenSession.setMultiSessionForProving(multiSessionForProving);
    }
    chosenSession.setIsolatedSessionLaunch(isIsolatedSession);
    chosenSession.setHtmlAccessEnabled(true);

    chosenSession.setHostPodId((String) appMap.get("hostPodId"));
    chosenSession.setReverseConnectionInfo((String) appMap.get("reverseConnection"));
    chosenSession.setAVMAppToken((String) appMap.get("avmAppToken"));
    chosenSession.setEntraSsoUsable(user.isEntraSsoUsable());
    chosenSession.setEntraUserOid(user.getEntraUserOid());

    // Associate the application to the session (if required) - could be the launched app or one of the 'preinstalled' apps 
    boolean haveApplication = false; // Whether there is an application to start
    // Only app sessions get an application and the request parameters; desktops return false.
    if (chosenSession instanceof ModifiableApplicationSession) {
        haveApplication = setApplication(appMap, (ModifiableApplicationSession) chosenSession, overrideAntiAffinityRules);
        ModifiableApplicationSession appSession = (ModifiableApplicationSession) chosenSession;
        appSession.setParams(params);
    }
    return haveApplication;
  }


  /**
   * Builds the app from the launch map and attaches it. With the override on, its affinity pattern
   * and count are cleared so anti-affinity no longer stops it. Returns false when the map yields
   * no app.
   */
  private boolean setApplication(Map<String, ?> appMap, ModifiableApplicationSession appSession, boolean overrideAntiAffinityRules) {
    RemoteApplication app = RemoteApplicationUtil.fromLaunchMap(appMap);
    if (null != app) {
      if (overrideAntiAffinityRules) {
        app.setAppAffinityPattern(null);
        app.setAppAffinityCount(null);
      }

      appSession.setApplication(app);
      Boolean maximized = (Boolean) appMap.get("maximized");
      if (null != maximized) {
        appSession.setMaximized(maximized);
      }
    }
    return (null != app);
  }

  // true if load balancing is enabled and any server reports a valid load index
  private boolean isLbPreferenceSetForAny(boolean loadBalancingEnabled, SessionType sessionType, Map<String, Object> statsResponse) {
    // Returns at the first server whose index passes the range check, so one qualifying server is
    // enough.
    if (!loadBalancingEnabled)
      return false;

    for (Map.Entry<String,Object> entry : statsResponse.entrySet()) {
      Map statisticsMap = (Map) entry.getValue();
      int loadIndex = determineLoadIndex(statisticsMap);
      if (loadIndex >= SDMessage.RDSH_LB_SETTINGS.MIN_LOAD_INDEX.getValue() && loadIndex <= SDMessage.RDSH_LB_SETTINGS.MAX_LOAD_INDEX.getValue()) {
        logger.debug("Load Index based server selection enabled");
        return true;
      }
    }
    return false;
  }

  private boolean isUsersSession(User user, Map sessionDetails) {
    // By default a non-blank USERDN is matched when its name part equals the user's SID, ignoring case. Name
    // and domain are compared only when USERDN is blank. Legacy matching accepts either name and
    // domain or an exact DN.
    if (!useLegacyUserMatching) {
      String userDn = (String) sessionDetails.get("USERDN");
      if (StringUtils.isNotBlank(userDn)) {
          return StringUtils.equalsIgnoreCase(Util.nameFromDn(userDn), user.getUserSid());
     } else { // Fall back to name matching
        // equalsIgnoreCase returns false for a missing USERNAME or DOMAINNAME, so such sessions do
        // not match here.
        return user.getUserName().equalsIgnoreCase((String) sessionDetails.get("USERNAME")) && user.getDomainName().equalsIgnoreCase((String) sessionDetails.get("DOMAINNAME"));
       }
    } else {
        return (user.getUserName().equalsIgnoreCase((String) sessionDetails.get("USERNAME")) && user.getDomainName().equalsIgnoreCase((String) sessionDetails.get("DOMAINNAME")))
            || user.getDN().equalsIgnoreCase((String) sessionDetails.get("USERDN"));
     }
  }

  // Checks whether the session type (App vs Desktop) is the same type that is desired, i.e sessionDetails represents a session of type sessionType
  private boolean isSessionType(SessionType sessionType, Map<String,? extends Object> sessionDetails) {
    SessionType typeFromMap = SessionType.stringToSessionType((String)sessionDetails.get("SESSIONTYPE"));
    return sessionType == typeFromMap;
  }
  
  /**
   * Returns a server for a new managed session (Desktop session or remote managed app session) based on session capacity or LB preference
   * This function may modify the server list in the launch context  
   */
  private String getServerForManagedSession(List<String> targetServerProtocols, User user, String applicationDn, String poolDn, String capId, boolean multiSession, Map<String, Object> statsResponse, SessionLaunchContext launchContext, SessionType sessionType, boolean loadBalancingPreferenceEnabled, boolean matchAnyLocationForReconnect, Map<String, String> v2SessionCtx, boolean isIsolatedMode) throws NoServersAvailableException, AgentCodifiedException, ProtocolUnavailableException { 
    
    // Narrows statsResponse in place, which is the caller's statistics map, so excluded servers
    // stay out for recursive passes too. The Entra and unauthenticated filters run first.
    // Multi-session launches then filter by session mode and choose by load index or capacity;
    // other launches drop non-remoting servers for apps and pick at random among single-session
    // machines.
    if (user.isEntraSsoUsable()) {
        filterServersForEntraAuth(statsResponse);
        logger.trace(
                "No of Servers which support Entra ID auth: {}",
                statsResponse.size());
    } else if (user.isUnauthenticatedAccess()) {
        if (user.isHybridLogonActive()) {
            filterServersForUnauthenticatedAccessHybridLogon(statsResponse);
            logger.trace("No of Servers which supports unauthenticated access with hybrid logon: {}", statsResponse.size());
        } else {
            filterServersForUnauthenticatedAccess(statsResponse);
            logger.trace("No of Servers which supports unauthenticated access: {}", statsResponse.size());
        }     
    }

    if (multiSession) {
        if (matchAnyLocationForReconnect) {
            filterServersForSessionLaunch(statsResponse, SessionMode.MULTI_SESSION);
            logger.trace("No of Servers which supports multi-session launch: {}", statsResponse.size());
        }
        
        if (isIsolatedMode) {
            filterServersForSessionLaunch(statsResponse, SessionMode.ISOLATED_SESSION);
            logger.trace("No of Servers which supports isolated-session launch: {}", statsResponse.size());
        }
        
        if(loadBalancingPreferenceEnabled) {
            return chooseServersBasedOnLBPreference(targetServerProtocols, user, applicationDn, poolDn, statsResponse, launchContext, sessionType, v2SessionCtx);
        } else {
          return chooseServerBasedOnSessionCapacity(targetServerProtocols, user, applicationDn, poolDn, statsResponse, launchContext, sessionType, v2SessionCtx);
        }
    } else if (sessionType == SessionType.APPLICATION) {
        filterServersForApplicationRemoting(statsResponse);
        logger.trace("Number of Servers which supports application remoting: {}", statsResponse.size());
    }

    return chooseServerFromSingleSessionMachines(targetServerProtocols, user, applicationDn, poolDn, statsResponse, launchContext, sessionType, v2SessionCtx);
  }
  
  /**
   * Removes servers lacking either unauthenticated access or hybrid logon, where a missing flag
   * counts as false, and throws when the filter empties a non-empty map. A null or empty map is
   * left as it is, without throwing.
   */
  private void filterServersForUnauthenticatedAccessHybridLogon(Map<String, Object> statsResponse) throws NoServersAvailableException.NoMachineSupportsHybridLogonException {
      Predicate<Map.Entry<String, Object>> unauthServerWithHybridLogonPredicate =
                      new Predicate<>() {
                        @Override
                        public boolean test(Map.Entry<String, Object> entry) {
                            Map statisticsMap = (Map) entry.getValue();
                            String unauthenticatedAccessStatus = (String) statisticsMap.getOrDefault("UNAUTHENTICATEDACCESSENABLED", "false");
                            if (!"true".equalsIgnoreCase(unauthenticatedAccessStatus)) {
                                logger.debug("{} does not support unauthenticated access, ignoring server",
                                                entry.getKey());
                                return true;
                            }
                            String hybridLogonStatus = (String) statisticsMap.getOrDefault("HYBRIDLOGONENABLED", "false");

                            if (!"true".equalsIgnoreCase(hybridLogonStatus)) {
                                logger.debug("{} does not support hybrid logon, ignoring server", entry.getKey());
                                return true;
                            }
                            return false;
                        }
                      };

      if (statsResponse != null && !statsResponse.isEmpty()) {
        statsResponse.entrySet().removeIf(unauthServerWithHybridLogonPredicate);
        if (statsResponse.isEmpty()) {
          throw new NoServersAvailableException.NoMachineSupportsHybridLogonException();
        }
      }
}
  
  /**
   * Same pattern with a single flag: servers without UNAUTHENTICATEDACCESSENABLED set to true,
   * ignoring case, are removed, and an emptied map throws.
   */
  private void filterServersForUnauthenticatedAccess(Map<String, Object> statsResponse) throws NoServersAvailableException.NoMachineSupportsUnauthenticatedAccessException {
      Predicate<Map.Entry<String, Object>> unauthenticatedServerPredicate =
              new Predicate<Map.Entry<String, Object>>() {
                @Override
                public boolean test(Map.Entry<String, Object> entry) {
                    Map statisticsMap = (Map) entry.getValue();
                    String unauthenticatedAccessStatus = (String) statisticsMap.getOrDefault("UNAUTHENTICATEDACCESSENABLED", "false");
                    if (!"true".equalsIgnoreCase(unauthenticatedAccessStatus)) {
                        if(logger.isDebugEnabled()) {
                            logger.debug(entry.getKey() + " does not support unauthenticated access, ignoring server");
                        }
                        return true;
                    }
                    return false;
                }
              };

      if (statsResponse != null && !statsResponse.isEmpty()) {
        statsResponse.entrySet().removeIf(unauthenticatedServerPredicate);
        if (statsResponse.isEmpty()) {
          throw new NoServersAvailableException.NoMachineSupportsUnauthenticatedAccessException();
        }
      }
    }

  /**
   * Maps a session mode to the statistics flag that filterServersForSessionLaunch reads; any other
   * mode throws IllegalArgumentException.
   */
  private String getSessionModeKey(SessionMode mode) {
    switch (mode) {
      case MULTI_SESSION:
        return "MULTISESSIONENABLED";
      case ISOLATED_SESSION:
        return "ISOLATEDSESSIONENABLED";
      default:
        throw new IllegalArgumentException("Unsupported session type");
    }
  }
  
  /**
   * Keeps only servers whose flag for the mode is true, ignoring case; the exception thrown for an
   * emptied map depends on the mode.
   */
  private void filterServersForSessionLaunch(Map<String, Object> statsResponse, SessionMode sessionMode)
      throws NoServersAvailableException.NoMachineSupportsMultiSessionLaunchException, NoServersAvailableException.NoMachineSupportsIsolatedSessionLaunchException {
    String sessionModeKey = getSessionModeKey(sessionMode);
    Predicate<Map.Entry<String, Object>> sessionServerPredicate =
            new Predicate<Map.Entry<String, Object>>() {
              @Override
              public boolean test(Map.Entry<String, Object> entry) {
                Map statisticsMap = (Map) entry.getValue();
                String sessionSupportStatus = (String) statisticsMap.getOrDefault(sessionModeKey, "false");
                if (!"true".equalsIgnoreCase(sessionSupportStatus)) {
                  logger.debug("Ignoring server {} because it does not support {} launch.", entry.getKey(), sessionMode);
                  return true;
                }
                return false;
              }
            };

    if (statsResponse != null && !statsResponse.isEmpty()) {
      statsResponse.entrySet().removeIf(sessionServerPredicate);
      if (statsResponse.isEmpty()) {
        if (sessionMode == SessionMode.MULTI_SESSION) {
          throw new NoServersAvailableException.NoMachineSupportsMultiSessionLaunchException();
        } else {
          throw new NoServersAvailableException.NoMachineSupportsIsolatedSessionLaunchException();
        }
      }
    }
  }

  /**
   * Keeps only servers reporting VDIAPPMODESUPPORTED as true, ignoring case; used for app launches
   * that are not multi-session.
   */
  private void filterServersForApplicationRemoting(Map<String, Object> statsResponse) throws NoServersAvailableException.NoMachineSupportsApplicationRemotingException {
      Predicate<Map.Entry<String, Object>> applicationRemotingServerPredicate =
                      new Predicate<>() {
                          @Override
                          public boolean test(Map.Entry<String, Object> entry) {
                              Map statisticsMap = (Map) entry.getValue();
                              String applicationRemotingSupportStatus = (String) statisticsMap.getOrDefault("VDIAPPMODESUPPORTED", "false");
                              if (!"true".equalsIgnoreCase(applicationRemotingSupportStatus)) {
                                logger.debug("{} does not support application remoting, ignoring server",
                                        entry.getKey());
                                return true;
                              }
                              return false;
                          }
                      };

      if (statsResponse != null && !statsResponse.isEmpty()) {
          statsResponse.entrySet().removeIf(applicationRemotingServerPredicate);
          if (statsResponse.isEmpty()) {
            throw new NoServersAvailableException.NoMachineSupportsApplicationRemotingException();
         }
      }
  }
  
  /**
   * Keeps only servers whose ENTRAAUTHENABLED string parses as true.
   */
  private void filterServersForEntraAuth(Map<String, Object> statsResponse) throws NoServersAvailableException.NoMachineSupportsEntraIdAuthException {
      Predicate<Map.Entry<String, Object>> predicate =
                      new Predicate<>() {
                          @Override
                          public boolean test(Map.Entry<String, Object> entry) {
                              Map statisticsMap = (Map) entry.getValue();
                              if (!isEntraAuthEnabled(statisticsMap)) {
                                  logger.debug("{} does not support Entra ID auth, ignoring server",
                                                  entry.getKey());
                                  return true;
                              }
                              return false;
                          }
                      };

      if (statsResponse != null && !statsResponse.isEmpty()) {
        statsResponse.entrySet().removeIf(predicate);
        if (statsResponse.isEmpty()) {
          throw new NoServersAvailableException.NoMachineSupportsEntraIdAuthException();
        }
      }
  }
                  
  // choose server based on LB preference 
  private String chooseServersBasedOnLBPreference(List<String> targetServerProtocols, User user, String applicationDn, String poolDn, Map<String, Object> statsResponse, SessionLaunchContext launchContext, SessionType sessionType, Map<String, String> v2SessionCtx) throws NoServersAvailableException, AgentCodifiedException, ProtocolUnavailableException {
    if (logger.isDebugEnabled()) {
      logger.debug("Selecting server based on load balance preference for userDn: " + user.getDN());
    }
    // Compared with the map after sorting: a non-empty map that the sort's protocol exclusions
    // emptied means every server was ignored.
    boolean serverResponsesAvailable = !statsResponse.isEmpty();
    List<String> sortedList = sortServersBasedOnLBPreference(targetServerProtocols, user, applicationDn, poolDn, statsResponse, sessionType);
    
    // indicates server-responses were not empty, but all servers were ignored
    boolean allServersIgnored = serverResponsesAvailable && statsResponse.isEmpty();

    // The call does not return normally. A map emptied by the sort gives
    // ServersOverloadedException, and a map empty from the start gives
    // ServersNotRespondingException.
    if(sortedList.isEmpty())
      generateNoServersAvailableEventAndException(targetServerProtocols, user, applicationDn, poolDn, statsResponse, sessionType, null, false, false, false, targetServerProtocols.get(0), null, null, allServersIgnored, v2SessionCtx);

    // The lowest-load server wins; the rest are recorded as considered.
    String chosenServerDn = sortedList.remove(0);
    launchContext.addServersConsidered(sortedList, "A server with a high load balance preference was available."); //add drill-down info

    return chosenServerDn;
  } 
  
  // choose server from the pool of machines based on session capacity 
  private String chooseServerBasedOnSessionCapacity(List<String> targetServerProtocols, User user, String applicationDn, String poolDn, Map<String, Object> statsResponse, SessionLaunchContext launchContext, SessionType sessionType, Map<String, String> v2SessionCtx) throws ProtocolUnavailableException, NoServersAvailableException.ServersNotRespondingException, NoServersAvailableException.NoMatchingProtocolsException, AgentCodifiedException, NoServersAvailableException.ServersOverloadedException {
    if(logger.isDebugEnabled()) {
      logger.debug("Selecting server based on session capacity for userDn: " + user.getDN());
    }

    String chosenServerDn = null;
    // Chooses the server with the most spare sessions. The TreeMap is keyed by capacity and keeps
    // only the first server seen for each value. Example: A with 3 spare and B and C with 5 each
    // gives whichever of B and C is iterated first, and the other is not recorded as considered.
    // The true argument below counts a server without a usable target protocol as zero capacity.
    TreeMap<Integer, String> sortedResponse = new TreeMap<Integer, String>(); // used for sorting the servers

    for (Map.Entry<String,Object> entry : statsResponse.entrySet()) {
      String serverDn = entry.getKey();
      try {

        Map statisticsMap = (Map) entry.getValue();
        // Calculate the number of (additional) sessions our server is able to support
        int sessionCapacity = determineSessionCapacity(targetServerProtocols, statisticsMap, true);
        if(sessionCapacity > 0) {
          if(!sortedResponse.containsKey(sessionCapacity)) {
             sortedResponse.put(sessionCapacity, serverDn);
          }
        }

      } catch (Exception e) {
        // A bad entry, such as a missing or non-numeric SESSIONCOUNT, excludes only that server.
        logger.error("Error processing response from: " +  serverDn);
        if (logger.isDebugEnabled()) {
          logger.debug("Error processing response from: " + serverDn, e);
        }
      }
    }

    if (!sortedResponse.isEmpty()) {
      // Last must be the biggest spare capacity available
      chosenServerDn = sortedResponse.get(sortedResponse.lastKey());

      sortedResponse.remove(sortedResponse.lastKey()); // Remove selected server from the drill down
      Collection<String> serverList = sortedResponse.values();  // Add the rest of the server DNs to the drill-down info
      launchContext.addServersConsidered(serverList, "A server with greater capacity was available."); //add drill-down info
    }

    // No server has spare capacity, so the call below throws.
    if (chosenServerDn == null) {
      generateNoServersAvailableEventAndException(targetServerProtocols, user, applicationDn, poolDn, statsResponse, sessionType, null, false, false, false, targetServerProtocols.get(0), null, null, false, v2SessionCtx);  // This will have generated an exception
    }

    return chosenServerDn;
  }

  // pick a server based on best match for single-sessions machines/machine-farms 
  private String chooseServerFromSingleSessionMachines(List<String> targetServerProtocols, User user, String applicationDn, String poolDn, Map<String, Object> statsResponse, SessionLaunchContext launchContext, SessionType sessionType, Map<String, String> v2SessionCtx) throws NoServersAvailableException, AgentCodifiedException, ProtocolUnavailableException {
    if(logger.isDebugEnabled()) {
      logger.debug("Selecting server from single session machines for userDn: " + user.getDN());
    }

    String chosenServerDn = null;
    String errorServerDn = null;

    boolean haveAgentErrorCode = false;
    boolean haveProtoMissingAgent = false;
    boolean haveProtoUnavailableAgent = false;
    
    String firstProtocol = targetServerProtocols.get(0);
    String firstAgentErrorCode = null; // set to the first one seen
    String firstProtocolErrorCode = null; // set to the first one seen

    // Pick servers in random order
    List<String> serverDNs = new ArrayList<>(statsResponse.keySet());

    Random rand = null;

    // Visits servers in random order, each at most once, and takes the first with spare capacity
    // and a usable protocol. Servers passed over record their reason in the launch context, and
    // the error details gathered along the way decide the failure reported when none fits.
    while(!serverDNs.isEmpty()) {

      // Randomly
      final int size = serverDNs.size();
      int index;
      // A single server needs no Random.
      if(size == 1) {
        index = 0;
      } else {
        if(rand == null) {
          rand = new Random();
        }
        index = rand.nextInt(size);
      }
      String serverDn = serverDNs.get(index);
      Map statisticsMap = (Map) statsResponse.get(serverDn);

      // Calculate the number of (additional) sessions our server is able to support
      int sessionCapacity = determineSessionCapacity(targetServerProtocols, statisticsMap, false);

      // Capacity was computed with checkAccepting false because the protocol check below records
      // each outcome separately.
      if (sessionCapacity > 0) {
        // Check if server accepts connections by validating its protocols
        ProtocolAcceptType accepting = acceptingProtocols(targetServerProtocols, statisticsMap);
        if (accepting == ProtocolAcceptType.OK || accepting == ProtocolAcceptType.NEGOTIATE) {
          chosenServerDn = serverDn; // Finally found a server from the random list that can connect
          break;
        } else if (accepting == ProtocolAcceptType.NOTPRESENT) {
          haveProtoMissingAgent = true;

          launchContext.addServerConsidered(serverDn, "Protocol not present.");
          errorServerDn = serverDn;
        } else if (accepting == ProtocolAcceptType.UNAVAILABLE) {
          haveProtoUnavailableAgent = true;

          // The error code comes from the first target protocol, and the first non-null code found
          // is the one kept for the report.
          Map<String, String> details = getDetailsForProtocol(statisticsMap, firstProtocol);
          String currentProtocolErrorCode = details !=null ? details.get("ERROR-CODE") : null;
          launchContext.addServerConsidered(serverDn, "Server has protocol error code of " + currentProtocolErrorCode + ", using in the case of launch failure.");

          if(firstProtocolErrorCode == null) {
            firstProtocolErrorCode = currentProtocolErrorCode;
          }
          errorServerDn = serverDn;
        } else if(accepting == ProtocolAcceptType.NOACCEPT) {
          String currentErrorCode = (String) statisticsMap.get("ERROR-CODE");
          launchContext.addServerConsidered(serverDn, "Server has error code of " + currentErrorCode + ".");

          // The first NOACCEPT server with a non-null ERROR-CODE fixes the reported agent error.
          // Until one is found, each NOACCEPT server updates errorServerDn, and later
          // protocol-error servers can still overwrite errorServerDn.
          if(!haveAgentErrorCode) {
            errorServerDn = serverDn;
            firstAgentErrorCode = currentErrorCode;
            if(firstAgentErrorCode != null) {
              haveAgentErrorCode = true;
            }
          }
        }
      } else {
          // In Use
          launchContext.addServerConsidered(serverDn, "Server in use");
      }

      // Every path except the break removes the visited server, so the loop ends after at most one
      // visit per server.
      serverDNs.remove(index);
    }

    if (chosenServerDn == null) {
      generateNoServersAvailableEventAndException(targetServerProtocols, user, applicationDn, poolDn, statsResponse, sessionType, errorServerDn, haveAgentErrorCode, haveProtoMissingAgent, haveProtoUnavailableAgent, firstProtocol, firstAgentErrorCode, firstProtocolErrorCode, false, v2SessionCtx);  // This will have generated an exception
    }

    return chosenServerDn;
  }

  // sorts servers based on load index and returns a list of sorted servers  
  private List<String> sortServersBasedOnLBPreference(List<String> targetServerProtocols, User user, String applicationDn, String poolDn, Map<String, Object> statsResponse, SessionType sessionType) throws NoServersAvailableException, AgentCodifiedException, ProtocolUnavailableException {
    // Groups servers into buckets by load index, then joins the buckets from MIN_LOAD_INDEX up to
    // MAX_LOAD_INDEX, shuffling each so servers with equal load come out in random order. Load
    // indexes are used directly as array positions, so every stored index must be below
    // BUCKET_SIZE. Servers with no usable target protocol are removed from statsResponse, and a
    // missing or invalid index goes to the LOW_LOAD_HIGH_LBPREF bucket.
    List<String>[] prefList = new List[SDMessage.RDSH_LB_SETTINGS.BUCKET_SIZE.getValue()];
    int serversIgnored = 0;
    List<String> serversToRemove = new ArrayList<>();

    // sort the servers based on their lb preference
    for (Map.Entry<String,Object> entry : statsResponse.entrySet()) {
      String serverDn = entry.getKey();

      Map statisticsMap = (Map) entry.getValue();

      // exclude servers from the list which do not support supplied protocols
      ProtocolAcceptType accepting = acceptingProtocols(targetServerProtocols, statisticsMap);

      logger.trace("Tested server {} for protocols {}: {}", serverDn, targetServerProtocols, accepting);

      if(accepting != ProtocolAcceptType.OK && accepting != ProtocolAcceptType.NEGOTIATE) {
        logger.debug("{} has no suitable protocols, excluding server", serverDn);
        serversIgnored++;
        serversToRemove.add(serverDn);
        continue;
      }

      int loadIndex = determineLoadIndex(statisticsMap);
      if (loadIndex == SDMessage.RDSH_LB_SETTINGS.DISABLE_INDEX.getValue()) { //if load index is invalid or missing, use the default value
        logger.trace("{} has not reported a load balance index, using default loadindex: {}", serverDn, SDMessage.RDSH_LB_SETTINGS.LOW_LOAD_HIGH_LBPREF.getValue());
        addToLBPrefList(prefList, SDMessage.RDSH_LB_SETTINGS.LOW_LOAD_HIGH_LBPREF.getValue(), serverDn);
        continue;
      }
      // adding to the list at position of loadIndex received from agent
      addToLBPrefList(prefList, loadIndex, serverDn);
    }
    
    logger.debug("total servers considered: {}, servers excluded: {}", statsResponse.size(), serversIgnored);
    
    // Removal waits until iteration over entrySet has finished, which avoids
    // ConcurrentModificationException.
    for (String serverDn : serversToRemove) {
      statsResponse.remove(serverDn);
    }
    // Finding the server with LoadIndex in ascending order in the sorted list
    List<String> result = new ArrayList<>();

    for(int i = SDMessage.RDSH_LB_SETTINGS.MIN_LOAD_INDEX.getValue(); i <= SDMessage.RDSH_LB_SETTINGS.MAX_LOAD_INDEX.getValue(); i++) {
      if (prefList[i] != null) {            
        Collections.shuffle(prefList[i]);
        result.addAll(prefList[i]);

        logger.trace("LOADINDEX bucket: {}, Servers list: {}", i, prefList[i]);
      }
    }
    logger.trace("Preference sorted list: {}", result);
    return result;
  }

  /**
   * Each bucket is created on first use, so untouched positions stay null and are skipped when
   * collecting.
   */
  private void addToLBPrefList(List<String>[] prefList, int loadIndex, String serverDn) {
    if (prefList[loadIndex] == null) {
      prefList[loadIndex] = new ArrayList<>();
    }
    prefList[loadIndex].add(serverDn);
  }

  /**
   * Ranks sessions by their servers' load order. Example: with sessions on S1 and S2 and S2 at the
   * lower index, S2's sessions come first, then S1's. Several sessions on one server keep their
   * original order. A server missing from statistics gets null stats, fails the protocol check and
   * loses its sessions.
   */
  private List<HashMap> sortSessionsBasedOnLBPreference(List<HashMap> possibleSessions, List<String> targetServerProtocols, User user, String applicationDn, String poolDn, Map<String, Object> statistics, SessionType sessionType, boolean overrideBlockedPreferenceServers) throws ProtocolUnavailableException, AgentCodifiedException, NoServersAvailableException{
    if(logger.isDebugEnabled()) {
      logger.debug("Sorting " + possibleSessions.size() + " existing user sessions by server LB preference for userDn: " + user.getDN());
    }

    Map<String, Object> possibleSessionServerStatistics = new HashMap<>();
    for (HashMap sessionDetails : possibleSessions) {
      String serverDn = (String) sessionDetails.get(SERVER_DN);
      possibleSessionServerStatistics.put(serverDn, statistics.get(serverDn));
    }

    List<String> sortedServerList = sortServersBasedOnLBPreference(targetServerProtocols, user, applicationDn, poolDn, possibleSessionServerStatistics, sessionType);

    List<HashMap> sortedSessions = new ArrayList<>();
    for (String serverDn : sortedServerList) {
      for (HashMap sessionDetails : possibleSessions) {
        String sessionServerDn = (String) sessionDetails.get(SERVER_DN);
        // Server DNs are compared ignoring case, so a session whose DN differs only in letter case
        // still lines up with its server.
        if (sessionServerDn.equalsIgnoreCase(serverDn)) {
          sortedSessions.add(sessionDetails);
        }
      }
    }
    return sortedSessions;
  }

  /**
   * Builds a new session for the chosen server from the user's details and that server's stats.
   * State NOT CONNECTED keeps configureChosenSession from attempting a disconnect.
   */
  private ModifiableSession newManagedSessionForServer(List<String> targetServerProtocols, User user, String capId, Map<String, Object> statsResponse, String chosenServerDn, SessionType sessionType, ClientLaunchTimer clientLaunchTimer) {        
    ModifiableSession chosenSession = SessionFactory.newModifiableInstance(this, sessionType, clientLaunchTimer);
    
    chosenSession.setUserName(user.getUserName());
    chosenSession.setUserDn(user.getDN());
    chosenSession.setLocationId(user.getLocationId());
    chosenSession.setUserSid(user.getUserSid());
    chosenSession.setServerSessionId("");
    chosenSession.setState("NOT CONNECTED");
    chosenSession.setServerDn(chosenServerDn);
    chosenSession.setCapId(capId);
    chosenSession.setCertSsoAuthenticatorSource(user.getCertSsoAuthenticatorSource());
    chosenSession.setSsoUsable(user.isSsoUsable());
    chosenSession.setUnauthenticatedAccess(user.isUnauthenticatedAccess());
    chosenSession.setHybridLogonModeString(user.getHybridLogonModeString());
    
    HashMap statisticsMap = (HashMap) statsResponse.get(chosenServerDn);

    setSessionProtocolAndListeners(chosenSession, targetServerProtocols, statisticsMap);
    
    setUsbVirtualChannelEnabled(chosenSession, statisticsMap);
    setEntraAuthEnabled(chosenSession, statisticsMap);

    // Find a user domain name that matches a domain on 1 of the servers to do SSO with.
    // User may be from parent domain, and do SSO with smart card with child domain server running on	
    chooseDomain(user, chosenSession, statisticsMap);

    chosenSession.setServerPoolDn((String) statisticsMap.get("SERVERPOOLDN"));
    
    return chosenSession;
  }

  // Raise "All servers are busy event"
  private void generateNoServersAvailableEventAndException(List<String> targetServerProtocols, User user, String applicationDn, String poolDn, Map<String, Object> statsResponse, SessionType sessionType, String errorServerDn, boolean haveAgentErrorCode, boolean haveProtoMissingAgent, boolean haveProtoUnavailableAgent, String firstProtocol, String firstAgentErrorCode, String firstProtocolErrorCode, boolean allServersIgnored, Map<String, String> v2SessionCtx) throws NoServersAvailableException.ServersNotRespondingException, ProtocolUnavailableException, NoServersAvailableException.NoMatchingProtocolsException, AgentCodifiedException, NoServersAvailableException.ServersOverloadedException {
    // Sends a failure event and always throws. Event and exception follow one order of precedence:
    // all servers ignored, no responses, protocol unavailable, protocol missing, agent error code,
    // then machines in use. Example: one server UNAVAILABLE and another NOACCEPT with an error
    // code gives ProtocolUnavailableException, because protocol problems rank above agent codes.
    EventType eType;
    
    if (allServersIgnored) {
      eType = EventType.BROKER_POOL_OVERLOADED;
    } else if (statsResponse == null || statsResponse.isEmpty()) { //Obtained no response
      eType = EventType.BROKER_POOL_NO_RESPONSES;
    } else if (haveProtoUnavailableAgent) {
      eType = EventType.BROKER_POOL_PROTOCOL_UNAVAILABLE;
    } else if (haveProtoMissingAgent) {
      eType = EventType.BROKER_POOL_PROTOCOL_NOT_SUPPORTED;
    } else if (haveAgentErrorCode) {
      eType = EventType.BROKER_POOL_OVERLOADED;
    } else {
      eType = EventType.BROKER_POOL_OVERLOADED;  // Machines in use
    }

    Event event = createEvent(eType, user, sessionType, applicationDn, poolDn, errorServerDn, v2SessionCtx);
    event.put(EventAttribute.PROP_PROTOCOL_ID, targetServerProtocols.toString());
    
    if (haveAgentErrorCode) {
      event.put(EventAttribute.PROP_AGENT_ERROR, firstAgentErrorCode);
    }
    // The protocol error attribute is always set, possibly to null, while the agent error is added
    // only when one was found.
    event.put(EventAttribute.PROP_PROTOCOL_ERROR, firstProtocolErrorCode);

    events.send(event);
    
    if(allServersIgnored) {
      throw new NoServersAvailableException.ServersOverloadedException();
    }
    
    if (statsResponse != null && !statsResponse.isEmpty()) { //Obtained non-null, non-empty map response
        if(haveProtoUnavailableAgent) {
          throw new ProtocolUnavailableException(firstProtocol, firstProtocolErrorCode);
        } else if(haveProtoMissingAgent) {
          throw new NoServersAvailableException.NoMatchingProtocolsException();
        } else if(haveAgentErrorCode) {
          throw new AgentCodifiedException(firstAgentErrorCode);
        } else {
          throw new NoServersAvailableException.ServersOverloadedException(); // Machines in use
        }
    } else {
        throw new NoServersAvailableException.ServersNotRespondingException();
    }
  }

  // extract load index from statistics map for the server stats response map
  private int determineLoadIndex(Map<String, Object> statisticsMap) {

      String serverDn = (String) statisticsMap.get("SERVERDN");
      // LOADINDEX must be an Integer when present; a missing value or one outside MIN_LOAD_INDEX
      // to MAX_LOAD_INDEX becomes DISABLE_INDEX.
      Integer loadIndex = (Integer) statisticsMap.get("LOADINDEX");

      // fall back to the disabled index when missing or out of range
      if(loadIndex == null || loadIndex < SDMessage.RDSH_LB_SETTINGS.MIN_LOAD_INDEX.getValue() || loadIndex > SDMessage.RDSH_LB_SETTINGS.MAX_LOAD_INDEX.getValue()) {
          loadIndex = SDMessage.RDSH_LB_SETTINGS.DISABLE_INDEX.getValue();
          logger.trace("Load balance index is invalid for serverDN: {}. Resetting to default", serverDn);
      }
      return loadIndex;
  }
  
  // Calculate the number of (additional) sessions our server is able to support
  private int determineSessionCapacity(List<String> targetServerProtocols, Map<String, Object> statisticsMap, boolean checkAccepting) {

    // A server without statistics has no capacity.
    if (statisticsMap == null) {
      logger.error("statistics map is null. Returning from determineSessionCapacity");
      return 0;
    }

    String serverDn = (String)statisticsMap.get("SERVERDN");

    int totalSessionCount = Integer.parseInt((String) statisticsMap.get("SESSIONCOUNT"));

    int serversMaxSessions = stringToInt((String)statisticsMap.get("MAXSESSIONS"), -1);

    if(logger.isTraceEnabled()) {
      logger.trace(serverDn + ", total session count: " + totalSessionCount + ", max sessions: " + serversMaxSessions);
    }

    if (serversMaxSessions == -1) {
      // No max sessions reported - assume a single session
      serversMaxSessions = 1;

      if (logger.isTraceEnabled()) {
        logger.trace(serverDn + ", no max sessions specified, using 1");
      }
    }
    // Spare capacity is MAXSESSIONS minus SESSIONCOUNT, with a missing or empty MAXSESSIONS
    // counted as 1. Example: 10 and 7 give 3; no maximum gives 1 with 0 sessions and 0 with 1
    // session. SESSIONCOUNT must be a numeric string, or parseInt throws.
    int sessionCapacity = serversMaxSessions - totalSessionCount;

    if(sessionCapacity < 1) {
      if (logger.isDebugEnabled()) {
        logger.debug("Max session count (" + serversMaxSessions + ") reached for server: " + serverDn + ", sessions: " + totalSessionCount);
      }
    }

    // With checkAccepting, a server that has room but no ready or negotiating target protocol
    // reports 0.
    if(checkAccepting) {
        if (sessionCapacity > 0) {
          // Check if server accepts connections by validating its protocols
          ProtocolAcceptType accepting = acceptingProtocols(targetServerProtocols, statisticsMap);

          if (logger.isTraceEnabled()) {
            logger.trace("Tested server " + serverDn + " for protocols " + targetServerProtocols + ": " + accepting);
          }

          if(accepting != ProtocolAcceptType.OK && accepting != ProtocolAcceptType.NEGOTIATE) {
            sessionCapacity = 0;
          }
        }
    }

    return sessionCapacity;
  }

  // Checks supplied servers statistics for if it reports that it accepts connections
  private ProtocolAcceptType acceptingProtocols(List<String> targetServerProtocols, Map<String, Object> statisticsMap) {
    // Null statistics or a null protocol list give NOACCEPT. With AGENTREADY present and true, the
    // first target protocol in request order whose status is ready or negotiate decides OK or
    // NEGOTIATE. Example: targets A then B, with A in error and B ready, give OK.
    if(statisticsMap == null) {
      logger.error("Null statisticsMap for acceptingProtocols.");
      return ProtocolAcceptType.NOACCEPT;
    }
    
    String serverDn = (String)statisticsMap.get("SERVERDN");
    if (targetServerProtocols == null) {
      logger.error("Null targetServerProtocols for acceptingProtocols: {}", serverDn);
      return ProtocolAcceptType.NOACCEPT;
    }
    String agentReady = (String) statisticsMap.get("AGENTREADY");

    if (agentReady != null) {
      // Boolean.valueOf accepts only true, ignoring case; any other text means the agent is not
      // ready.
      if(!Boolean.valueOf(agentReady)) {
        return ProtocolAcceptType.NOACCEPT;
      }

      if (logger.isTraceEnabled()) {
        logger.trace("For server=" + serverDn + ", AGENTREADY=" + agentReady);
      }
      // With AGENTREADY reported, the server is only suitable for the current launch
      // if one or more of its connection protocols is ready or negotiating.
      boolean foundProtocol = false;
      for (Object o : targetServerProtocols) {
        Map<String, String> protocolMap = getDetailsForProtocol(statisticsMap, (String) o);
        if (protocolMap == null) {
          continue;
        }

        if (!foundProtocol) {
          foundProtocol = true;          
        }
        String status = protocolMap.get("STATUS");
        if (logger.isTraceEnabled()) {
          String errorCode = protocolMap.get("ERROR-CODE");
          logger.trace("For server=" + serverDn + ", protocol=" + o + ", status=" + status + ", error-code=" + errorCode);
        }
        if ("ready".equals(status)) {
          return ProtocolAcceptType.OK;
        } else if("negotiate".equals(status)) {
          return ProtocolAcceptType.NEGOTIATE;
        }
      }

      return (foundProtocol ? ProtocolAcceptType.UNAVAILABLE : ProtocolAcceptType.NOTPRESENT);
    } else {
      // Without AGENTREADY, the ACCEPTINGCONNECTIONS attribute indicates whether the server is suitable for the current launch
      String accepting = (String) statisticsMap.get("ACCEPTINGCONNECTIONS");

      if (logger.isTraceEnabled()) {
        logger.trace("For server=" + serverDn + ", ACCEPTINGCONNECTIONS=" + accepting);
      }

      // Without AGENTREADY, a missing or true ACCEPTINGCONNECTIONS passes when any target protocol
      // is listed at all, whatever its status.
      if (accepting == null || Boolean.valueOf(accepting)) {
        // Go through our list server protocols to check the server has at least one matching
        for (Object o : targetServerProtocols) {
          Map<String, String> protocolMap = getDetailsForProtocol(statisticsMap, (String) o);
          if (protocolMap != null) {
            return ProtocolAcceptType.OK;
          }
        }
        return ProtocolAcceptType.NOTPRESENT;
      } else {
        return ProtocolAcceptType.NOACCEPT;
      }
    }
  }

  // Chooses a domain name matching the user's domain. If no match is found, the session's domain is left unchanged.
  private static void chooseDomain(User user, ModifiableSession chosenSession, Map statisticsMap) {
     // Entra SSO users keep their own domain. Otherwise the first server domain equal to the
     // user's, ignoring case, is set in the server's spelling. Example: user domain corp and
     // server domain CORP give CORP.
     if (user.isEntraSsoUsable()) {
        chosenSession.setUserDomainName(user.getDomainName());
        logger.debug("Choosing domain {} for Entra ID SSO", user.getDomainName());
        return;
      }
      boolean matched = false;
      List domains = (java.util.List) statisticsMap.get("DOMAINS");
      String userDomain = user.getDomainName();
      if (domains != null) {
        for (Object o : domains) {
          String domain = (String) o;
          if (StringUtils.equalsIgnoreCase(domain, userDomain)) {
              chosenSession.setUserDomainName(domain);
              matched = true;
              break;
          }
        }
      }
      if (!matched) { // User may try to launch the session on another domain
          if (logger.isDebugEnabled()) {
              logger.debug("User's domain not matched for SSO: "+user.getDomainName());
          }
      }
    }

  // Chooses a protocol type, given one of a list of protocol names
  private static boolean chooseProtocol(List<String> targetServerProtocols, ModifiableSession chosenSession, Map statisticsMap) {
    // The first target protocol the server lists wins, whatever its status; its name, port,
    // addresses and status go onto the session. When no target protocol is listed, it logs and
    // returns false.
    for (String targetProtocol : targetServerProtocols) {
      Map<String, String> protocolMap = getDetailsForProtocol(statisticsMap, targetProtocol);

      if(protocolMap != null) {
        chosenSession.setServerProtocol(protocolMap.get("NAME"));
        chosenSession.setServerPort(protocolMap.get("PORT"));
        chosenSession.setProtocolServerAddress(protocolMap.get("HOSTNAME"), protocolMap.get("HOST"), protocolMap.get("HOST6"));
        chosenSession.setServerProtocolStatus(protocolMap.get("STATUS"));
        return true;
      }
    }

    logger.error("No protocol match found between " + targetServerProtocols + " and " + statisticsMap.get("PROTOCOLS"));
    return false;
  }
  
  /**
   * Null or empty gives the default; other non-numeric text throws NumberFormatException.
   */
  private int stringToInt(String s, int defaultValue) {
    if (s == null || s.equals("")) {
      return defaultValue;
    } else {
      return Integer.parseInt(s);
    }
  }


  /**
   * Get the details of the framework thumbprints sent from the agent
   * to be used on the session.
   *
   * @param agentResponse the PAE Agent response
   * @return the thumbprint Map, or null if not found
   */
  static Map<String, String> getDetailsofThumbprint(Map agentResponse) {
    if (agentResponse == null) return null;

    // Get the thumbprints as a map
    Map<String, String> thumbprintMap = (Map<String, String>) agentResponse.get("FRAMEWORKTHUMBPRINTS");

    // Log missing
    if(thumbprintMap == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("no thumbprints map in the session: " + agentResponse);
      }
    }

    // All done
    return thumbprintMap;
  }

  /**
   * Get the details of a protocol sent from the agent as a subscription
   * to be used on the session.
   *
   * @param agentResponse the PAE Agent response
   * @param sessionProtocol the protocol of interest
   * @return the details Map, or null if not found
   */
  static Map<String, String> getDetailsForProtocol(Map agentResponse, String sessionProtocol) {
    // Names are compared case-sensitively and the first matching entry wins. Its entries are
    // copied into a new map with each value cast to String, so changes to the copy leave the agent
    // response alone.
    if (agentResponse == null || sessionProtocol == null) return null;

    // Obtain the list of protocols
    List protocols = (List) agentResponse.get("PROTOCOLS");

    if(protocols != null) {
      for (Object o : protocols) {
        Map protocol = (Map) o;
        if (sessionProtocol.equals(protocol.get("NAME"))) {
          Map<String, String> protocolMap = new HashMap();

          for (Iterator keyIt = protocol.keySet().iterator(); keyIt.hasNext(); ) {
            Object key = keyIt.next();
            protocolMap.put((String) key, (String) protocol.get(key));
          }

          return protocolMap;
        }
      }
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("protocolDetails found no PROTOCOLS in session: " + agentResponse);
      }
    }

    // Missing
    return null;
  }

  /**
   * Use the list of protocols to determine the port number for the RDS
   * session based on the protocol used.
   *
   * @param sessionDetails the incoming session details from agent.
   * @param protocols      the protocols part of the stats.
   * @return the port number (always returns a valid port)
   */
  private static int determinePort(Map sessionDetails, List protocols) {
    // Finds the PORT of the protocol entry whose NAME equals the session's PROTOCOL. Example:
    // PROTOCOL RDP and an RDP entry with port 3390 give 3390; no match or missing data gives
    // DEFAULT_FALLBACK_PORT. A port that is found but not numeric becomes 0 through
    // NumberUtils.toInt.
    String port = null;
    String sessionProtocol = (String) sessionDetails.get("PROTOCOL");
    String serverDn = (String) sessionDetails.get("SERVERDN");

    // Only bother to match if we have a session protocol
    if (StringUtils.isNotBlank(sessionProtocol)) {
      if (protocols != null) {
        for (Object o : protocols) {
          Map protocol = (Map) o;

          String name = (String) protocol.get("NAME");
          if (sessionProtocol.equals(name)) {
            port = (String) protocol.get("PORT");

            logger.trace("Using port: {} for {}", port, sessionProtocol);

            break;
          }
        }
      } else {
        if (!FAKE_SESSION_SERVER_DN.equals(serverDn)) {
          logger.error("Missing PROTOCOLS in session: serverDn={}, sessionId={}, userName={}", serverDn, sessionDetails.get("SESSIONID"), sessionDetails.get("USERNAME"));
        }
      }
    } else {
      logger.error("Missing PROTOCOL in session: serverDn={}, sessionId={}, userName={}", serverDn, sessionDetails.get("SESSIONID"), sessionDetails.get("USERNAME"));
    }

    // No Port - but have a session
    if (port == null) {
      if (logger.isDebugEnabled()) {
        StringBuilder sb = new StringBuilder();
        if (null != sessionProtocol) {
          sb.append("Port for ").append(sessionProtocol).append(" not found.");
        }
        sb.append("Defaulting to RDP, port ").append(DEFAULT_FALLBACK_PORT);
        logger.debug(sb.toString());
      }
      return DEFAULT_FALLBACK_PORT;
    }

    // Convert and return
    return NumberUtils.toInt(port);
  }
  
  /**
   * Extracts the list of listeners as a map from name to listener address
   * @param listenerList listeners in the form name:address
   * @return the listeners by name, empty if none
   */
  private static Map<String, String> listenersMap(List<String> listenerList) {
    // Each entry is split at its first colon only, so the address may itself contain colons:
    // name:host:443 maps name to host:443. An entry without a colon has no second part and is
    // skipped; a repeated name keeps the last address.
    Map<String, String> additionalListeners = new HashMap<>();
    if(listenerList == null) {
        return additionalListeners;
    }
    for(String listener: listenerList) {            
        try {
            String[] values = listener.split(":",2);
            additionalListeners.put(values[0], values[1]);
        } catch (Exception e) {
            //bad listener - ignore
            if (logger.isDebugEnabled()) {
              logger.debug("Ignoring unrecognised listener: " + listener);
            }
        }
    }
    return additionalListeners;  
  }

  /**
   * Exact, case-sensitive membership test; a blank app id or an empty history does not match.
   */
  private boolean checkAppIdHistoryMatch(String appId, List<String> appIdHistory) {
    if (StringUtils.isBlank(appId) || appIdHistory.isEmpty()) {
      return false;
    } else {
        for (String s : appIdHistory) {
          if (appId.equals(s)) {
            return true;
          }
        }
      return false;
    }
  }

  /**
   * A blank appId returns true before appId.equals is reached, so a null app id counts as
   * compatible.
   */
  private boolean isIsolatedSessionAppHistoryCompatible(String appId, List<String> appIdHistory) {
    return StringUtils.isBlank(appId) || appIdHistory.isEmpty() || (appIdHistory.size() == 1 && appId.equals(appIdHistory.get(0))); 
  }

  
  /**
   * Blank input gives an empty mutable list. Other input gives a fixed-size list of the
   * comma-separated ids; StringUtils.split drops empty tokens, so A,,B yields A and B.
   */
  public static List<String> splitAppHistory(String appIdHistory) {
    if (StringUtils.isBlank(appIdHistory)) {
      return new ArrayList<>();
    } else {
      return Arrays.asList(StringUtils.split(appIdHistory,','));
    }
  }


  /**
   * Tries the full id form first and takes its server DN group, then tries the application form;
   * returns null when neither matches. Example: (cn=u1)/g1@cn=m1.cn=p1:APPLICATION has no
   * backslash, so only the second pattern matches and cn=m1 is returned.
   */
  public static String getMachineDNFromSessionId(String sessionId) {
    Matcher matcher = SESSION_ID_PATTERN.matcher(sessionId);
    if (matcher.matches() && matcher.groupCount() > 5) {
      return matcher.group(5);
    }
    matcher = APPLICATION_SESSION_ID_PATTERN.matcher(sessionId);
    if (matcher.matches()){
      return matcher.group(3);
    }
    return null;
  }

  /**
   * Same two-pattern order; returns the name part of the user DN in upper case, or null.
   */
  public static String getUserSIDFromSessionId(String sessionId) {
    Matcher matcher = SESSION_ID_PATTERN.matcher(sessionId);
    if (matcher.matches() && matcher.groupCount() > 5) {
      return Util.nameFromDn(matcher.group(3)).toUpperCase();
    }
    matcher = APPLICATION_SESSION_ID_PATTERN.matcher(sessionId);
    if (matcher.matches()){
      return Util.nameFromDn(matcher.group(1)).toUpperCase();
    }
    return null;
  }

  /**
   * An agent is legacy unless its AGENT_CAPABILITIES list names HIERARCHICAL_TOPICS.
   */
  public static boolean checkLegacy(Message message) throws JMSException {
    String capabilitiesProperty = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(message, "AGENT_CAPABILITIES");
    return !checkCapability(capabilitiesProperty, "HIERARCHICAL_TOPICS");
  }

  public static boolean checkLegacy(String capabilitiesProperty) {
    return !checkCapability(capabilitiesProperty, "HIERARCHICAL_TOPICS");
  }

  /**
   * Capabilities are separated by semicolons and matched exactly. Example: A;HIERARCHICAL_TOPICS
   * contains the capability, while hierarchical_topics does not; null means no capabilities.
   */
  private static boolean checkCapability(String capabilitiesProperty, String capability) {
    if (capabilitiesProperty == null) {
      return false;
    }
    String[] capabilities = capabilitiesProperty.split(";");
    return ArrayUtils.contains(capabilities, capability);
  }
    
  /**
   * Uses the session map as its own statistics, so the port comes from a PROTOCOLS list inside the
   * session entry when one is there.
   */
  private RemoteSession generateSession(Map sessionDetails) {
    return generateSession(sessionDetails, sessionDetails);
  }
  
  @Override
  public ModifiableSession generateSession(SessionType sessionType) {
      return SessionFactory.newModifiableInstance(this, sessionType);
  }

  /**
   * Only the Connected and Disconnected states, ignoring case, produce a session; any other state
   * returns null. The session is filled from agent keys, and its port comes from serverStatistics'
   * protocol list or falls back to the default when no statistics are given.
   */
  @Override
  public RemoteSession generateSession(Map sessionDetails, Map serverStatistics) {
    String state = (String) sessionDetails.get(STATE);
    ModifiableSession theSession = null;

    if ("Disconnected".equalsIgnoreCase(state) || "Connected".equalsIgnoreCase(state)) {
      SessionType sessionType = SessionType.stringToSessionType((String) sessionDetails.get("SESSIONTYPE"));
      theSession = SessionFactory.newModifiableInstance(this, sessionType);     
      theSession.setUserDn((String) sessionDetails.get("USERDN")); 
      theSession.setUserSid((String) sessionDetails.get("BROKERUSERSID"));
      theSession.setUserName((String) sessionDetails.get("USERNAME"));
      theSession.setUserDomainName((String) sessionDetails.get("DOMAINNAME"));
      
      theSession.setServerDn((String) sessionDetails.get(SERVER_DN));

      Object dnsName = sessionDetails.get("SERVERDNSNAME");
      Object ipv4Address = sessionDetails.get("DYNAMICIPADDRESS");
      Object ipv6Address = sessionDetails.get("DYNAMICIP6ADDRESS");
      theSession.setServerAddress((String)dnsName, (String)ipv4Address, (String)ipv6Address);

      theSession.setServerSessionId((String) sessionDetails.get("SESSIONID"));

      theSession.setServerProtocol((String) sessionDetails.get("PROTOCOL"));
      theSession.setState(state);
      theSession.setCapId((String) sessionDetails.get("CONNECTIONID"));
      theSession.setLocationId((String) sessionDetails.get("LOCATIONID"));
      theSession.setSessionGuid((String) sessionDetails.get("SESSIONGUID"));

      theSession.setStaticSessionGuid((String) sessionDetails.get("STATICSESSIONGUID"));

      theSession.setStartTime((String) sessionDetails.get("STARTTIME"));
      theSession.setLastConnectTick((String) sessionDetails.get("LASTCONNECTTICK"));
      theSession.setLastDisconnectTick((String) sessionDetails.get("LASTDISCONNECTTICK"));
      theSession.setStartTick((String) sessionDetails.get("STARTTICK"));

      // Get the server pool dn from the agent
      String sessionsPoolDn = (String) sessionDetails.get("SERVERPOOLDN");

      // Save the pool dn in the vm info
      if (sessionsPoolDn != null && sessionsPoolDn.length() > 0) {
        Map<String, String> vmInfo = theSession.getVmInfo();

        if(null == vmInfo) {
          vmInfo = new HashMap<>();
          theSession.setVmInfo(vmInfo);
        }

        vmInfo.put("serverPoolDn", sessionsPoolDn);
      }

      // The pool DN field is set even when it is empty or null, unlike the vm info entry above.
      theSession.setServerPoolDn(sessionsPoolDn);
      

      // Obtain the port to determine the correct port for RDS (from the server's reported protocols)
      if(serverStatistics == null) {
        // No server stats - use default which should be correct for RDS expected defaults
        logger.error("No serverStatistics found. Fallback to default port {}", DEFAULT_FALLBACK_PORT);
        theSession.setServerPort(DEFAULT_FALLBACK_PORT);
      } else {
        int port = determinePort(sessionDetails, (List) serverStatistics.get("PROTOCOLS"));
        theSession.setServerPort(port);
      }
      
      // Set message time from server statistics
      if (serverStatistics != null) {
        theSession.setMessageTimeDiff((String) serverStatistics.get("MESSAGETIMEDIFF"));
      }
      
      if(theSession instanceof ModifiableApplicationSession) {
        ModifiableApplicationSession theAppSession = (ModifiableApplicationSession) theSession;

        // Set if a session contains remotable content in itself  - fallback to false if not found
        theAppSession.setRemotableContent(Boolean.parseBoolean((String) sessionDetails.get("REMOTABLECONTENT")));
        // FAKESESSION, like REMOTABLECONTENT, counts only as the text true; FOREVERSESSION below
        // must instead be a Boolean TRUE.
        theAppSession.setFakeSession(Boolean.parseBoolean((String) sessionDetails.get("FAKESESSION")));

        String appIdHistory = (String) sessionDetails.get("APPIDHISTORY");
        theAppSession.setAppHistory(splitAppHistory(appIdHistory));
      }

      // Set if the session is a forever session - false if not found
      theSession.setForeverSession(Boolean.TRUE.equals(sessionDetails.get("FOREVERSESSION")));

    }

    return theSession;
  }
  
  /**
   * Access a session by its identifier.
   *
   * @param sessionId the session identifier
   * @param capId the connection id to set on the session
   * @return the session associated to the identifier
   * @throws NoSuchSessionException 
   * @throws Exception 
   */
  @Override
  public RemoteSession getSessionById(String sessionId, String capId) throws NoSuchSessionException, Exception {
    // Same as the three-argument form, without a launch timer.
    return getSessionById(sessionId, capId, null);
  }
  
  /**
   * An id that does not fit the full pattern goes to the application-id parser, which throws
   * NoSuchSessionException when that form fails too.
   */
  @Override
  public RemoteSession getSessionById(String sessionId, String capId, ClientLaunchTimer clientLaunchTimer) throws NoSuchSessionException, Exception {

    if(logger.isDebugEnabled()) {
      logger.debug("getSessionById started for session " + sessionId);
    }
    
    Matcher matcher = SESSION_ID_PATTERN.matcher(sessionId);

    if (!matcher.matches() || matcher.groupCount() != 9) {     
      
      RemoteSession session = getSessionByApplicationSessionId(sessionId, capId);      

      return session;
    }

    boolean isFakeSession = false;

    String typeString = matcher.group(9);

    // Type FAKE marks a legacy one-time app launch: it becomes an APPLICATION session with an
    // empty server DN and the fake flag set.
    if(typeString !=null && typeString.equals("FAKE")) {
      isFakeSession = true;
      // This is legacy app which was sent over in a session object without a type
      typeString = SessionType.APPLICATION.toString();
    }
    SessionType sessionType = SessionType.stringToSessionType(typeString);
    
    ModifiableSession theSession = SessionFactory.newModifiableInstance(this, sessionType, clientLaunchTimer);
    theSession.setUserDomainName(matcher.group(1));
    theSession.setUserName(matcher.group(2));
    theSession.setUserDn(matcher.group(3));
    theSession.setServerSessionId(matcher.group(4));

    if(isFakeSession) {
      // This is a one time legacy launch application - no server dn 
      theSession.setServerDn("");
    } else {
      theSession.setServerDn(matcher.group(5));
    }    

    // An empty pool group leaves the pool DN unset.
    if(StringUtils.isNotBlank(matcher.group(6))) {
      theSession.setServerPoolDn(matcher.group(6));
    }   

    theSession.setServerProtocol(matcher.group(7));
    // The port is passed on as the matched digit string.
    theSession.setServerPort(matcher.group(8));
    theSession.setCapId(capId);
    theSession.setFakeSession(isFakeSession);
    

    if(logger.isDebugEnabled()) {
      logger.debug("getSessionById completed for session " + sessionId);
    }


    return theSession; 
  }
  
  @Override
  public void setUserSid(RemoteSession session, String sid) {
      // Only a modifiable session takes the SID; any other session is left unchanged.
      if(session instanceof ModifiableSession) {
          ((ModifiableSession)session).setUserSid(sid);
      }
  }
      
  /**
   * Calculates password, domain name and smartCardPin info required for a managed session object.
   * @param theSession session object being populated with necessary fields to be used by session api for backwards compatibility
   * @param user the user launching the session
   */
  private void managedSessionPasswordProcessing(ModifiableSession theSession, User user){
    
    // Entra SSO sessions carry no password and no smart-card domain. Certificate users send the
    // encrypted password as a fallback and move their domain into the smart-card domain, clearing
    // both the session's domain and the User's. Other users get the password when the session
    // domain equals theirs, ignoring case, or when they supplied a password; example: user corp
    // with session CORP sends it.
    if (user.isEntraSsoUsable()) {
      theSession.setUserPassword(null);
      theSession.setSmartCardDomain(null);
      logger.debug("Disabling password SSO for Entra Auth Session");
      return; 
    }
    
    String loginUpn = user.getLoginUpn();
    if (loginUpn != null) { // Cert Auth User supplying the UPN used for cert auth (used at reconnect)
      theSession.setLoginUpn(loginUpn);
    }
    theSession.setResolvedUpn(user.getResolvedUpn());
        
    if (user.getCertAuthenticated()) { // Cert Auth User
      theSession.setUserPassword(user.getEncPassword()); // fallback password
      
      // for cert auth the user's domain is passed as the smart card domain
      theSession.setUserDomainName("");
      theSession.setSmartCardDomain(user.getDomainName());
      theSession.setSmartCardPIN(user.getSmartCardPIN());
      theSession.setSmartCardReader(user.getSmartCardReader());
      theSession.setUpns(user.getUpns());
      theSession.setSmartCardHintUpn(user.getSmartCardHintUpn());
      // clear the user's domain
      user.setDomainName("");

      if(logger.isDebugEnabled() && StringUtils.isEmpty(user.getSmartCardPIN())) {
        logger.debug("Forcing non-SSO for Cert Auth Session");
      }

    } else { // SSO User
      String whfbSessionPin = user.getWhfbSessionPin();
      if (whfbSessionPin != null) {   // WHFB SSO User
        theSession.setWhfbSessionPin(whfbSessionPin);
      }	
      
      // We cannot let SSO work if the session's domain is different from the SSO user's domain
      if (!StringUtils.equalsIgnoreCase(theSession.getUserDomainName(),user.getDomainName())) {
          if (StringUtils.isEmpty(user.getEncPassword())) { // If password is supplied then send it
            // session domain is not the user's domain - no SSO
            theSession.setUserPassword(null);
            theSession.setSmartCardDomain(null);
            if(logger.isDebugEnabled()) {
              logger.debug("Not using SSO, user's domain: "+user.getDomainName()+", session's domain: "+theSession.getUserDomainName());
            }
            return;
          }          
      }
      
      // normal SSO user
      theSession.setUserPassword(user.getEncPassword());
      theSession.setSmartCardDomain(null);
      if(logger.isDebugEnabled()) {
          logger.debug("Have SSO credentials, user's domain: "+user.getDomainName()+", session's domain: "+theSession.getUserDomainName());
      }
    }
  }

  /**
   * Each attribute is added only when its source is non-null. The launch DN's name part becomes
   * the application or desktop id according to sessionType, and the machine DN's name part fills
   * both the machine name and the machine id.
   */
  private Event createEvent(EventType type, User user, SessionType sessionType, String launchDn, String poolDn, String machineDn, Map<String, String> v2SessionCtx) {
    Event event = events.create(type);

    if(launchDn != null) {
      String launchId = Util.nameFromDn(launchDn);
      switch(sessionType) {
        case APPLICATION:
          event.put(EventAttribute.PROP_APPLICATION_ID, launchId);
          break;
        case DESKTOP:
          event.put(EventAttribute.PROP_DESKTOP_ID, launchId);
          break;
        default:
          break;
      }
    }

    if(sessionType != null) {
      event.put(EventAttribute.PROP_AGENT_SESSION_TYPE, sessionType.toString());
    }

    if(poolDn != null) {
      event.put(EventAttribute.PROP_POOL_ID, Util.nameFromDn(poolDn));
    }

    if(machineDn != null) {
      event.put(EventAttribute.PROP_MACHINE_NAME, Util.nameFromDn(machineDn));
      event.put(EventAttribute.PROP_MACHINE_ID, Util.nameFromDn(machineDn));
    }

    if(user != null) {
      event.put(EventAttribute.PROP_USER_SID, user.getUserSid());
      event.put(EventAttribute.PROP_USER_DISPLAY, user.getDomainName() + "\\" + user.getUserName());
    }

    if (v2SessionCtx != null) {
      event.put("DSPECID", v2SessionCtx.get("DSPECID"));
      event.put("POOLGUID", v2SessionCtx.get("POOLGUID"));
      event.put("CLOUDSESSIONID", v2SessionCtx.get("CLOUDSESSIONID"));
    }

    return event;
  }

  /**
   * Sets the protocol fields from the first listed target protocol and replaces the additional
   * listeners from LISTENERS, with an empty map when that key is absent.
   */
  private static void setSessionProtocolAndListeners(RemoteSession chosenSession, List<String> targetServerProtocols, Map serverStatistics) {
    ModifiableSession session = (ModifiableSession)chosenSession;
    chooseProtocol(targetServerProtocols, session, serverStatistics);

    // Add any additional listeners
    session.setAdditionalListeners(listenersMap((List<String>)serverStatistics.get("LISTENERS")));    
  }

  private static void setUsbVirtualChannelEnabled(RemoteSession chosenSession, Map serverStatistics) {
    // Nothing changes when the key is missing; otherwise the value's text is parsed, so either a
    // Boolean or a true string enables it.
    Object enabled = serverStatistics.get("USBVIRTUALCHANNELENABLED");
    if(enabled != null) {
      ModifiableSession session = (ModifiableSession)chosenSession;
      session.setUsbVirtualChannelEnabled(Boolean.parseBoolean(enabled.toString()));
    }
  }
  
  /**
   * ENTRAAUTHENABLED is cast to String; an absent value means false.
   */
  private static boolean isEntraAuthEnabled(Map serverStatistics) {
    return Boolean.parseBoolean((String) serverStatistics.getOrDefault("ENTRAAUTHENABLED", "false"));
  }

  private static void setEntraAuthEnabled(RemoteSession chosenSession, Map serverStatistics) {
    ModifiableSession session = (ModifiableSession) chosenSession;
    session.setEntraAuthEnabled(isEntraAuthEnabled(serverStatistics));
  }
  
  private static void setSessionEnvInfo(RemoteSession chosenSession, Map<String, String> envInfo) {
      ((ModifiableSession) chosenSession).setEnvironmentInformation(envInfo);
  }

  private static void setSessionPolicyInfo(RemoteSession chosenSession, Farm.PolicyInfo policyInfo) {
      ((ModifiableSession) chosenSession).setPolicyInfo(policyInfo);
  }

  private static void setSessionRdsLicenseInfo(RemoteSession chosenSession, RdsLicenseInfo rdsLicenseInfo) {
    ((ModifiableSession) chosenSession).setRdsLicenseInfo(rdsLicenseInfo);
  }

  /**
   * See {@link com.solbevo.vdi.sessionclientapi.Farm#killSessionsOnServer(String, String)}
   */
  @Override
  public void killSessionsOnServer(String serverPoolDn, String serverDn) {
    
    // Normalises both DNs, then sends one KillSession message with ALLSESSIONS true to that
    // server, using serverTimeout.
    serverDn = Util.normaliseDN(serverDn);
    serverPoolDn = Util.normaliseDN(serverPoolDn);
    
    SDMessageManager manager = new SDMessageManager(serverDn, getServerTimeout(), serverPoolDn);
    
    HashMap<String,String> msgMap = new HashMap<String,String>();
    msgMap.put("ALLSESSIONS", "true");
    
    if(logger.isDebugEnabled()) {
      logger.debug("killSession (ALLSESSIONS) - sending LogoutSession message to: " + serverDn);
    }
    
    manager.sendMessage("KillSession",msgMap);
    
    if(logger.isDebugEnabled()) {
      logger.debug("killSession (ALLSESSIONS) on " + serverDn  + " completed");
    }
  }

  @Override
  public void sendLockAcknowledgement(String serverPoolDn, String serverDn, String userDn, String userSid, String lockId) {

    // Normalises the DNs and sends LockAcknowledged to the server, carrying the user DN, SID and
    // lock id.
    serverDn = Util.normaliseDN(serverDn);
    serverPoolDn = Util.normaliseDN(serverPoolDn);
    
    SDMessageManager manager = new SDMessageManager(serverDn, getServerTimeout(), serverPoolDn);
    
    HashMap<String,String> msgMap = new HashMap<String,String>();
    msgMap.put("USERDN", userDn);
    msgMap.put("USERSID", userSid);
    msgMap.put("LOCKID", lockId);
    
    if(logger.isDebugEnabled()) {
      logger.debug("LockAcknowledged - sending lock acknowledgement to: " + serverDn + " for lock id "+lockId);
    }
    
    manager.sendMessage("LockAcknowledged", msgMap);
    
    if(logger.isDebugEnabled()) {
      logger.debug("LockAcknowledged on " + serverDn  + " completed");
    }
  }

  /**
   * Rebuilds a minimal session from the application id form: user DN, static session guid, server
   * DN, pool DN when non-blank, and this connection id. An id that does not match throws
   * NoSuchSessionException.
   */
  public RemoteSession getSessionByApplicationSessionId(String sessionId, String capId) throws NoSuchSessionException, Exception {

    logger.debug("getSessionByApplicationSessionId started for session: {} ", sessionId);

    Matcher matcher = APPLICATION_SESSION_ID_PATTERN.matcher(sessionId);
    if (!matcher.matches() || matcher.groupCount() != 5) {
      throw new NoSuchSessionException();
    }

    SessionType sessionType = SessionType.stringToSessionType(matcher.group(5));
    ModifiableSession theSession = SessionFactory.newModifiableInstance(this, sessionType);
    
    theSession.setUserDn(matcher.group(1));
    theSession.setStaticSessionGuid(matcher.group(2));
    theSession.setServerDn(matcher.group(3));
    if(StringUtils.isNotBlank(matcher.group(4))) {
      theSession.setServerPoolDn(matcher.group(4));
    }
    theSession.setCapId(capId);

    logger.debug("getSessionByApplicationSessionId completed for session: {} ", sessionId);

    return theSession;
  }

  /**
   * Only a Boolean prewarm entry counts; an absent entry or another type means false.
   */
  private boolean isPreWarmRequest(Map appMap) {
    Object prewarmEnabled = appMap.get("prewarm");
    boolean prewarm = false;
    if (prewarmEnabled instanceof Boolean) {
      logger.trace("prewarmEnabled: {}", prewarmEnabled);
      prewarm = (Boolean) prewarmEnabled;
    }
    return prewarm;
  }
}
