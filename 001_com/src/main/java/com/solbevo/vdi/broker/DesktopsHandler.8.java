package com.solbevo.vdi.broker;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.LicenseConfiguration;
import com.solbevo.vdi.broker.filters.ServerConfiguration;
import com.solbevo.vdi.broker.util.SessionUtil;
import com.solbevo.vdi.commonobjects.AgentAddress;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.SessionContextSource;
import com.solbevo.vdi.policylib.PolicyAttribute;
import com.solbevo.vdi.sessionclientapi.AgentResponseCodes;
import com.solbevo.vdi.sessionclientapi.ApplicationSession;
import com.solbevo.vdi.sessionclientapi.Farm;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;
import com.solbevo.vdi.sessionclientapi.ProtocolUnavailableException;
import com.solbevo.vdi.sessionclientapi.RdsLicenseInfo;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.sessionclientapi.TunnelManager;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import net.calvero.pae.profile.model.PAEContext;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class DesktopsHandler {

   public static final String[] SUPPORTED_PROTOCOLS = { "PCOIP", "RGS", "BLAST" };

   private static List vmwareDisplayProtocols = Arrays.asList(new String[] { "PCOIP", "BLAST" });

   private static final String[] NAME_VALUE_PAIR_CLASSES = { "pae-NameValuePair" };

   private static final Logger log = Logger.getLogger(DesktopsHandler.class);
   private static final SessionEventLogger sessionEventLogger = new SessionEventLogger();
   private static final PolicyAttribute[] clientPolicyAttributes = { PolicyAttribute.VDM_MMR_ALLOWED,
         PolicyAttribute.VDM_USB_ACCESS_ALLOWED, PolicyAttribute.VDM_HOST_CARD_ACCELERATION };

   protected SessionContextSource brokerContext;
   protected HttpServletRequest request;
   private Map attributeMap;
   private boolean clientSupportsRdsProtocols = true;
   private RdsLicenseInfo rdsLicenseInfo = null;

   private boolean dualMode;

   private int defaultTimeout = 358;

   private long cacheTimestamp = -1L;

   private static final String brokerAddress;

   protected boolean nestedModeClient;

   private boolean clientSupportsEntraAuth;

   public Map launchApplication(String sessionId, Map params, boolean isNewConnection, boolean isPreLaunch,
         LaunchTimingProfiler timingProfiler) {

      RemoteSession rds = getSessionById(sessionId, false);
      String serverPoolDn = rds.getServerPoolDn();
      String serverDn = rds.getServerDn();

      // Raise session event - attempt to launch application
      Event beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_APPLICATION_SESSION_REQUEST,
            brokerContext.getPaeContext());
      beginEvent.put(EventAttribute.PROP_POOL_ID, Util.nameFromDn(serverPoolDn));
      beginEvent.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
      beginEvent.put(EventAttribute.PROP_PRE_LAUNCH_SESSION, isPreLaunch);
      sessionEventLogger.send(beginEvent);

      // The request event above is sent before this check, so rejected attempts are still logged.
      // A session of any other type is reported the same way as a missing one.
      verifySessionOwner(sessionId, rds);

      if (!(rds instanceof ApplicationSession)) {
         throw new NoSuchSessionException();
      }

      Map dynAttrs = new HashMap();
      dynAttrs.put("serverGroup", serverPoolDn);
      // The serverDn key is left out entirely rather than set to null.
      if (serverDn != null) {
         dynAttrs.put("serverDn", serverDn);
      }
      dynAttrs.put("preLaunchSession", isPreLaunch);
      dynAttrs.put("nestedModeClient", nestedModeClient);
      dynAttrs.put("serverSessionId", rds.getServerSessionId());
      List objectClasses = new LinkedList();
      objectClasses.add("pae-RDSApplication");
      dynAttrs.put("objectClass", objectClasses);

      LaunchId launchId = new LaunchId(LaunchId.Type.POOL, serverPoolDn);
      Map properties = launchSession(launchId, dynAttrs, params, null, false, timingProfiler);

      // Other sessions are disconnected only on a new connection, after the launch, so the filter
      // can use the launch's newConnectionNeeded value, which may be null.
      if (isNewConnection) {
         // Disconnect any old sessions for the same app.
         Boolean newConnectionNeeded = (Boolean) properties.get("newConnectionNeeded");
         ReconnectFilter filter = new ReconnectFilter(newConnectionNeeded, sessionId);
         SessionUtil.disconnectSessions(brokerContext.getPaeContext(),
               RemoteSession.SessionDisconnectReason.DISCONNECT_GENERIC, filter, false);
      }

      return properties;
   }

   /**
    * Stores the client's supported desktop protocols in the current sesssion.
    *
    * @param request
    *           the servlet's request
    * @param desktopProtos
    *           A list of desktop protocols
    */
   public static void setClientSupportedDesktopProtos(HttpServletRequest request, List desktopProtos) {
      // An existing session is required, and any earlier list stored under this name is replaced.
      HttpSession session = getRequestSession(request);
      session.setAttribute("clientSupportedDesktopProtos", desktopProtos);
   }

   /**
    * Stores the client's supported app protocols in the current session.
    *
    * @param request
    *           the servlet's request
    * @param appProtos
    *           A list of app protocols
    */
   public static void setClientSupportedAppProtos(HttpServletRequest request, List appProtos) {
      HttpSession session = getRequestSession(request);
      session.setAttribute("clientSupportedAppProtos", appProtos);
   }

   /**
    * Ask the PAEContext to reset itself.
    */
   public final void resetContext() {
      PAEContext paeContext = brokerContext.getPaeContext();
      paeContext.reset();
   }

   public final void recordUserActivity(long intervalSeconds) {
      long currentTime = System.currentTimeMillis();
      long lastActivityTime = currentTime - intervalSeconds;

      PAEContext paeContext = brokerContext.getPaeContext();
      paeContext.setLastUserActivityTime(lastActivityTime);
   }

   /**
    * Inputs client support per protocol into desktopsHandler
    */
   public void setClientSupportsVmwareProtocolsOnRds(boolean clientSupportsRdsProtocols) {
      this.clientSupportsRdsProtocols = clientSupportsRdsProtocols;
   }

   private static boolean getCommonConfigBoolean(String name, boolean defaultValue) {
      return CommonConfiguration.getCommonConfiguration().getBoolNvp(name, defaultValue);
   }

   /**
    * Set the RDS session license info
    *
    * @param rdsLicenseInfo
    *           the server session's license information
    */
   public void setRdsLicenseInfo(RdsLicenseInfo rdsLicenseInfo) {
      this.rdsLicenseInfo = rdsLicenseInfo;
   }

   public RdsLicenseInfo getRdsLicenseInfo() {
      return rdsLicenseInfo;
   }

   /**
    * Each credential is put even when the context returns null. UPNS is added only for a non-null
    * set, copied into a new list.
    */
   public static void putPaeCredentials(Map launchParams, PAEContext paeContext) {
      launchParams.put("USERPASSWORD", paeContext.getEncPassword());
      launchParams.put("WHFB_SESSION_PIN", paeContext.getWhfbSessionPin());
      launchParams.put("SMARTCARDPIN", paeContext.getEncSmartCardPIN());
      launchParams.put("SMARTCARDHINTUPN", paeContext.getSmartCardHintUpn());
      launchParams.put("SMARTCARDREADER", paeContext.getSmartCardReader());
      launchParams.put("LOGINUPN", paeContext.getLoginUpn());
      launchParams.put("ENTRAUSEROID", paeContext.getEntraUserOid());
      Set upns = paeContext.getUpns();
      if (upns != null) {
         launchParams.put("UPNS", new ArrayList(upns));
      }
   }

   @SneakyThrows
   public Map startShadowSession(final String shadowSessionId) {

      PAEContext paeContext = brokerContext.getPaeContext();
      // Log shadow session
      Event beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_SHADOW_SESSION_REQUEST,
            brokerContext.getPaeContext());
      beginEvent.put(EventAttribute.PROP_USER_DISPLAY, paeContext.getUser());

      sessionEventLogger.send(beginEvent);

      // The licence check runs after the request event, so unlicensed attempts are still logged,
      // and before any session lookup.
      if (!LicenseConfiguration.getLicenseConfiguration().getLicenseData().getCollaborationEnabled()) {
         throw new UnlicensedLaunchException();
      }

      DesktopTracker tracker = DesktopTracker.getInstance();

      List<SessionInformation> desktopTrackerSessions = tracker.getCurrentSessionsList();
      String brokerUserSID = paeContext.getUserSID();

      SessionInformation sessionInfo = null;

      // The first session whose shadow id matches and whose allowed list contains the caller's SID
      // wins. A session with an empty allowed list never matches. A null or empty tracker list
      // leaves sessionInfo null.
      if (desktopTrackerSessions != null && !desktopTrackerSessions.isEmpty()) {
         for (SessionInformation regularSession : desktopTrackerSessions) {
            List<String> allowedSIDs = regularSession.getShadowSessionAllowedUserSIDs();
            if (StringUtils.equals(shadowSessionId, regularSession.getShadowSessionId()) && !allowedSIDs.isEmpty()
                  && allowedSIDs.contains(brokerUserSID)) {
               sessionInfo = regularSession;
               if (log.isDebugEnabled()) {
                  log.debug("Found shadow session for user: " + brokerUserSID);
               }
               break;
            }
         }
         if (sessionInfo == null && log.isDebugEnabled()) {
            log.debug("No shadow session found for user: " + brokerUserSID);
         }
      }

      if (sessionInfo == null) {
         // raise event for failed shadow session request
         beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_SHADOW_SESSION_REQUEST_FAILED,
               brokerContext.getPaeContext());
         beginEvent.put(EventAttribute.PROP_USER_DISPLAY, paeContext.getUser());

         sessionEventLogger.send(beginEvent);

         log.error("StartShadowSession error: No existing session found for given shadow session ID  "
               + shadowSessionId);

         throw new NoSuchSessionException();
      }

      Map attributes = new HashMap();
      attributes.put("BROKERUSERSID", paeContext.getUserSID());
      attributes.put("DOMAINNAME", paeContext.getDomain());
      attributes.put("USERDN", paeContext.getUserDN());
      attributes.put("USERNAME", paeContext.getUser());
      attributes.put("SESSIONGUID", sessionInfo.getSessionGuid());
      attributes.put("PROTOCOL", sessionInfo.getProtocol());
      attributes.put("REVERSE-CONNECTION", getReverseConnection());

      RemoteSession rds = getSessionById(sessionInfo.getScaSessionId(), true);

      Map result = null;
      // On failure a failed-request event is sent and the same exception is rethrown.
      // @SneakyThrows lets checked exceptions pass without being declared.
      try {
         result = rds.startShadowSession(attributes);
      } catch (final Exception e) {
         // raise an event for a failed shadow session request due to an exception
         beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_SHADOW_SESSION_REQUEST_FAILED,
               brokerContext.getPaeContext());
         beginEvent.put(EventAttribute.PROP_USER_DISPLAY, paeContext.getUser());
         sessionEventLogger.send(beginEvent);

         throw e;
      }

      String sharedUserSID = sessionInfo.getUserSID();
      String serverPoolDn = rds.getServerPoolDn();
      String poolName = Util.nameFromDn(serverPoolDn);
      // get the policy info to check if usb access is allowed.
      Farm.PolicyInfo policyInfo = getDesktopPolicyInfo(poolName, sharedUserSID);
      Map policies = policyInfo.getPolicies();

      Map results = new HashMap();
      results.put("shadowSessionId", result.get("SERVERPOOLDN"));
      results.put("serverDn", result.get("SERVERDN"));
      // USB is enabled only when both the agent result and the desktop policy are the string
      // "true". parseBoolean gives false for null or any other text.
      boolean shadowSessionEnableUsb = Boolean.parseBoolean((String) result.get("ALLOWUSB"));
      results.put("enableUsb", Boolean.parseBoolean(
            (String) policies.get(PolicyAttribute.VDM_USB_ACCESS_ALLOWED.getXmlApiName()))
            && shadowSessionEnableUsb);

      List availableProtocols = (List) result.get("PROTOCOLS");
      // A missing or empty protocol list is treated as failure even though the agent call
      // returned. Otherwise only the first entry's NAME is used.
      if (availableProtocols == null || availableProtocols.isEmpty()) {
         // raise an event for a failed shadow session request

         beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_SHADOW_SESSION_REQUEST_FAILED,
               brokerContext.getPaeContext());
         beginEvent.put(EventAttribute.PROP_USER_DISPLAY, paeContext.getUser());
         sessionEventLogger.send(beginEvent);

         log.debug("StartShadowSession succeeded, but is missing a protocol block.");
         throw new ProtocolUnavailableException("BLAST",
               AgentResponseCodes.ProtocolErrorCode.PROTOCOL_ERR_FAILURE.toString());
      }

      results.put("shadowSessionProtocol", ((Map) availableProtocols.get(0)).get("NAME"));

      AddressPair addressPair = new AddressPair(rds.getServerAddress(), rds.getProtocolServerAddress());

      applyAddressOverrides(rds.getServerDn(), addressPair);

      // With no protocol address, the server address is used for both, so later format selection
      // has something to pick from.
      if (addressPair.getProtocolAddress().isEmpty()) {
         // copy any server address to the protocol server address
         AgentAddress addr = addressPair.getServerAddress();
         addressPair.setAddresses(addr, addr);
      }

      applyLaunchSettings(results, addressPair, rds);

      boolean isPreferDNS = getPreferDNS();
      String serverProtocol = rds.getServerProtocol();
      // selectFormat tries the primary format and then the secondary one. It can yield null, and
      // configureShadowSessionAddress rejects that case.
      AddressFormatOptions addressFormat = gatewayAddressing(isPreferDNS);
      String gatewayAddress = addressPair.getServerAddress().selectFormat(addressFormat.primaryFormat(),
            addressFormat.secondaryFormat());
      String protocolAddress = addressPair.getProtocolAddress().selectFormat(addressFormat.primaryFormat(),
            addressFormat.secondaryFormat());

      String serverDns = addressPair.getServerAddress().getDnsName();
      String serverId = Util.nameFromDn(rds.getServerDn());
      String protocolServerDns = addressPair.getProtocolAddress().getDnsName();
      String hostname = protocolServerDns;
      String token = rds.getProtocolServerToken();
      configureShadowSessionAddress(isPreferDNS, serverProtocol, gatewayAddress, protocolAddress,
            rds.getServerPort(), token, hostname, serverId, serverDns, addressPair,
            addressFormat, results);
      // raise an event for a successful shadow session request
      beginEvent = sessionEventLogger.createSessionEvent(EventType.BROKER_SHADOW_SESSION_REQUEST_SUCCEEDED,
            brokerContext.getPaeContext());
      beginEvent.put(EventAttribute.PROP_USER_DISPLAY, paeContext.getUser());
      sessionEventLogger.send(beginEvent);

      return results;
   }

   /**
    * Check that the requesting client passes the Connection Server Restrictions
    * settings
    */
   private boolean isClientAllowedByRestrictions(Map clientData, Map appSelectMap, boolean desktopSession) {
      Boolean clientRestOn = (Boolean) appSelectMap.get("clientRestrictions");
      // The result is true only when client restrictions are switched on and the client's groups
      // pass. A missing or false flag returns false.
      if (!BooleanUtils.isTrue(clientRestOn)) {
         return false;
      }
      Set machineGroupSIDS = null;
      // A failed group lookup is logged at debug level only. The group check below then still
      // runs, with whatever set was assigned before the failure.
      try {
         machineGroupSIDS = Utils.computeClientMachineGroupSids(clientData);
         machineGroupSIDS = addNoAssociatedGroupsIfEmpty(clientData, machineGroupSIDS);
      } catch (Exception ex) {
         log.debug("AD query error: Unable to find AD groups which client machine is part of");
      }
      boolean clientAllowed = Utils.isAllowedForClientGroups(appSelectMap, machineGroupSIDS, true);

      if (!clientAllowed) {
         return false;
      }
      return true;
   }

   /**
    * Tells if the pcoip protocol requires a PSG for its gateway in the dual mode.
    * When the PSG is defined, it will be chosen for the gateway.
    * On the contrary, the fallback option, when the PSG is not defined, is to use the Gateway
    * to handle the PCOIP gateway traffic.
    *
    * @param protocol
    *           the connection protocol
    *
    * @return true if the protocol is PCoIP and a PSG is defined
    */
   private boolean isPcoipPsgRequired(String protocol) {
      // A PSG is required only for PCOIP in dual mode, and only when the bypass setting is off.
      if (protocol.equals("PCOIP")) {
         if (!dualMode) {
            return false;
         } else {
            // Based on the bypass setting, choose between either the PSG or the Gateway's
            // tunnel redirection
            return !ServerConfiguration.getServerConfiguration().getBypassPSG();
         }
      }

      return false;
   }

   protected HttpSession getSession() {
      // getSession(false) never creates a session, so callers need one that already exists.
      HttpSession session = request.getSession(false);
      if (session == null) {
         throw new IllegalStateException("No session on this request");
      }
      return session;
   }

   protected final Object getSessionAttribute(String name) {
      return getSession().getAttribute(name);
   }

   private void setSessionAttribute(String name, Object value) {
      getSession().setAttribute(name, value);
   }

   /**
    * The request is checked for null before the session lookup, so the two failures raise
    * different exceptions.
    */
   private static HttpSession getRequestSession(HttpServletRequest request) {
      if (request == null) {
         throw new IllegalArgumentException("Request parameter not given");
      }
      HttpSession session = request.getSession(false);
      if (session == null) {
         throw new IllegalStateException("No session on given request");
      }
      return session;
   }

   public List getClientAdGroups(Set supportedDesktopProtos) {
      return Utils.getShadowSessionsForUser(request, getUserSID());
   }

   @SneakyThrows
   public final void configureShadowSessionAddress(final boolean isPreferDNS, String protocol, String gatewayAddress,
         String protocolAddress, int protocolPort, String token, String protocolServerDns, String serverId,
         String serverDns, final AddressPair addressPair, final AddressFormatOptions addressOptions,
         Map resultsMap) {
      final ClientAddressing clientAddressing = clientAddressing(protocol, isPreferDNS);

      boolean useProtocolRedirect = false;
      boolean desktopAvailable = isDesktopAvailable(protocol);
      boolean isNormalSession = isTunneled();
      // A lite session is one that is not tunneled but still has a desktop available for this
      // protocol. If a session is neither normal nor lite, the protocol is never redirected.
      boolean isLiteSession = !isNormalSession && desktopAvailable;

      if (isNormalSession || isLiteSession) {
         boolean keyProtocolTunnelRedirected = isNormalSession;
         boolean keyProtocolCoManageRedirected = false;

         // In a tunneled session, any protocol listed in SUPPORTED_PROTOCOLS is not
         // tunnel-redirected. Only other protocols go through the tunnel. For example, "BLAST" on
         // a tunneled session leaves this false, while a protocol outside the list keeps it true.
         if (keyProtocolTunnelRedirected) {
            for (String supportedProtocol : DesktopsHandler.SUPPORTED_PROTOCOLS) {
               if (supportedProtocol.equals(protocol)) {
                  keyProtocolTunnelRedirected = false;
                  break;
               }
            }
         }
         // Co-management applies whenever the protocol is not tunnel-redirected but a desktop is
         // available for it. If neither flag ends up true, the direct branch below is used, even
         // for a tunneled session.
         if (!keyProtocolTunnelRedirected && desktopAvailable) {
            keyProtocolCoManageRedirected = true;
         }

         if (log.isTraceEnabled()) {
            log.trace("protocol = " + protocol + ", normal session = " + isNormalSession + ", lite session = "
                  + isLiteSession + ", tunnel display protocol = " + keyProtocolTunnelRedirected
                  + ", co-manage display protocol = " + keyProtocolCoManageRedirected);
         }

         if (keyProtocolTunnelRedirected || keyProtocolCoManageRedirected) {

            // Both the protocol address and the gateway address must have produced a value in the
            // requested format before any port is raised.
            if ((protocolAddress == null) || (gatewayAddress == null)) {
               throw new IncompatibleAddressingException(
                     "Incompatible gateway addressing features: " + addressOptions, serverId, serverDns);
            }

            useProtocolRedirect = true;
            log.debug("Handling protocol " + protocol
                  + (keyProtocolTunnelRedirected ? " via tunnel" : " via comanager"));

            // This is the host name the client used to reach this server, and it is passed as the
            // client-facing address of the tunnel.
            String clientAddress = request.getServerName();

            String agentAddress = protocolAddress;
            int agentPort = protocolPort;
            String tunnelId = brokerContext.getPaeContext().getServerIdentity();

            // raiseTunnelPort fills portReply; its fields are read only after the call succeeds.
            TunnelManager.PortReply portReply = new TunnelManager.PortReply();
            try {
               // locally raise a tunnel port
               TunnelManager.raiseTunnelPort(getCapId(), protocol, token, protocolAddress, protocolPort,
                     protocolServerDns, clientAddress, clientAddressing.tunnelFormat(), null, false,
                     portReply, tunnelId, null);
            } catch (TunnelManager.TunnelManagerException tme) {
               tme.setServerId(serverId);
               tme.setServerName(serverDns);

               // A co-management failure for a protocol the tunnel supports is reported as
               // CoManagerRequiredException. The server id and name are swapped for this broker's
               // identity and the host name the client used, since the port could not be raised
               // here.
               if (keyProtocolCoManageRedirected && tme.isProtocolSupported()) {
                  log.error("No co-management availability for protocol " + protocol + ": " + tme.getMessage());

                  // replace server id and server name in the message
                  tme.setServerId(tunnelId);
                  tme.setServerName(clientAddress);
                  throw new CoManagerRequiredException(tme, protocol);
               }

               if (log.isDebugEnabled()) {
                  log.debug("Cannot raise local port for key protocol " + protocol + ": " + tme);
               }

               throw tme;
            } catch (Exception e) {
               if (log.isDebugEnabled()) {
                  log.debug("Cannot raise local port for key protocol " + protocol, e);
               }
               throw e;
            }

            // The reply overrides only what it supplies. A client port of zero or less keeps the
            // agent port, for example reply 0 with protocol port 4172 gives 4172. A null host
            // falls back to the addressing default, and a null token keeps the existing token.
            int clientPort = portReply.getClientPort() > 0 ? portReply.getClientPort()
                  : protocolPort;
            String clientHost = portReply.getClientHost() != null ? portReply.getClientHost()
                  : clientAddressing.defaultClientHost();
            token = portReply.getClientToken() != null ? portReply.getClientToken() : token;

            if (log.isDebugEnabled()) {
               StringBuilder buffer = new StringBuilder();
               buffer.append("Local port ").append(NetworkAddressUtil.buildSocketAddressString(clientHost, clientPort));
               buffer.append(" raised for key protocol port ")
                     .append(NetworkAddressUtil.buildSocketAddressString(agentAddress, agentPort));
               log.debug(buffer.toString());
            }

            // From here on the results point at the local tunnel endpoint rather than the agent.
            protocolAddress = clientHost;
            protocolPort = clientPort;
         }
      }

      // On the direct path, protocolAddress is selected again from the pair using the client
      // addressing formats. This replaces the gateway-format value passed in. The narrowed gateway
      // address is only checked for a result and logged.
      if (!useProtocolRedirect) {

         String narrowedGatewayAddress = addressPair.getServerAddress().selectFormat(
               clientAddressing.primaryFormat(), clientAddressing.secondaryFormat());

         protocolAddress = addressPair.getProtocolAddress().selectFormat(
               clientAddressing.primaryFormat(), clientAddressing.secondaryFormat());

         if ((protocolAddress == null) || (narrowedGatewayAddress == null)) {
            throw new IncompatibleAddressingException(
                  "Incompatible client addressing features: " + clientAddressing, serverId,
                  serverDns);
         }

         if (log.isDebugEnabled()) {
            log.debug("Bypassing gateway for protocol: " + protocol + ". Using server address: "
                  + narrowedGatewayAddress + ". Using protocol address: "
                  + NetworkAddressUtil.buildSocketAddressString(protocolAddress, protocolPort));
         }

      }
      resultsMap.put("shadowSessionAddress", protocolAddress);
      resultsMap.put("shadowSessionPort", protocolPort);

      // Encrypt token for transport if possible.
      if (!isLMVBrokeringSession() &&
            StringUtils.isNotEmpty(token) &&
            Utils.hasSharedServerSecretKey(request) &&
            Utils.isEncryptTokenEnabled(request)) {
         try (DestroyableString sealedToken = Utils.sealForTransport(request, token)) {
            token = sealedToken.getCipherString();
         }
      }
      resultsMap.put("shadowSessionToken", token);
   }

   private static boolean matchesSession(String entraUserOid, String shadowUserSid, String shadowSessionId, Map s) {
      if (shadowSessionId.equals((String) s.get("SESSIONGUID"))) {
         String existingUserSid = (String) s.get("USERSID");
         // match on generated or domain SID
         if (shadowUserSid.equals(existingUserSid)) {
            return true;
         }
         // Match on Entra domain SID by converting the ENTRAUSEROID from the spec
         if (Utility.isNtDomainSid(shadowUserSid) && Utility.isEntraIdSid(existingUserSid) &&
               StringUtils.isNotBlank(entraUserOid)) {
            String entraDomainSid = Utility.entraOidToSid(entraUserOid);
            if (existingUserSid.equals(entraDomainSid)) {
               return true;
            }
         }
      }
      return false;
   }

   public boolean hasProtocolRedirect() {
      return StringUtils.isNotEmpty(getProtocolRedirectUrl());
   }

   public boolean hasProtocolRedirectUrl() {
      return StringUtils.isNotEmpty(getProtocolRedirectUrl());
   }

   public String getProtocolRedirectUrl() {
      return CommonConfiguration.getCommonConfiguration().getStringNvp("cs-protocolRedirectUrl");
   }

   public int getProtocolRedirectTtl() {
      // This falls back to 5 when the setting is absent.
      return CommonConfiguration.getCommonConfiguration().getIntNvp("cs-protocolRedirectTtl", 5);
   }

   public String getLocalClusterName() {
      return CommonConfiguration.getCommonConfiguration().getBrokerClusterName();
   }

   public String getLocalBrokerName() {
      return ServerConfiguration.getServerConfiguration().getLocalComputerName();
   }

   /**
    * When the client machine's domain, FQDN and name are all known but no groups were found,
    * the 'NO_ASSOCIATED_GROUPS' value is put into the groups set so that it is not empty.
    *
    * @param clientData
    *           the client data instance
    * @param groups
    *           the set of AD groups
    * @return the modified groups set, if necessary
    */
   protected static Set addNoAssociatedGroupsIfEmpty(Map clientData, Set groups) {
      // Only when domain, FQDN and name are all non-blank does a null or empty group set become a
      // new set holding just the marker. Otherwise the given set, including null, is returned as
      // it stands.
      if (StringUtils.isNotBlank((CharSequence) clientData.get("Machine_Domain")) &&
            StringUtils.isNotBlank((CharSequence) clientData.get("Machine_FQDN")) &&
            StringUtils.isNotBlank((CharSequence) clientData.get("Machine_Name"))) {
         if (groups == null || groups.isEmpty()) {
            groups = new HashSet();
            groups.add("NO_ASSOCIATED_GROUPS");
         }
      }
      return groups;
   }

   public boolean getClientSupportsEntraAuth() {
      return clientSupportsEntraAuth;
   }

   public String getEntraLoginId() {
      PAEContext paeContext = brokerContext.getPaeContext();
      return paeContext.getEntraLoginId();
   }

   public String getEntraUserOid() {
      PAEContext paeContext = brokerContext.getPaeContext();
      return paeContext.getEntraUserOid();
   }
}
