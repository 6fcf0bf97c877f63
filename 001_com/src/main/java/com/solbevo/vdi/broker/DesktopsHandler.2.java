package com.solbevo.vdi.broker;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.broker.filters.LicenseConfiguration;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.PoolType;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.loadbalancing.ILoadBalancingPolicy;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.ob.broker.SessionContextSource;
import com.solbevo.vdi.policylib.PolicyAttribute;
import com.solbevo.vdi.policylib.PolicyLink;
import com.solbevo.vdi.policylib.PolicyLinkItemType;
import com.solbevo.vdi.policylib.PolicyUtil;
import com.solbevo.vdi.policylib.vdm.VDMPolicy;
import com.solbevo.vdi.policylib.vdm.VDMPolicyManager;
import com.solbevo.vdi.sessionclientapi.Farm;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException;
import com.solbevo.vdi.sessionclientapi.SessionFactory;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.sso.service.JwtHandler;

import jakarta.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.MessageBundle;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class DesktopsHandler {
   public static final String[] SUPPORTED_PROTOCOLS = new String[]{"PCOIP", "RGS", "BLAST"};
   private static List preferredProtocols = Arrays.asList("PCOIP", "BLAST");
   private static final Logger log = Logger.getLogger(DesktopsHandler.class);
   private static Logger auditLog = Logger.getLogger("broker.Audit");
   private static final SessionEventLogger sessionEventLogger = new SessionEventLogger();
   /**
    * The only policy attributes passed on to clients.
    */
   private static final PolicyAttribute[] clientPolicyAttributes = new PolicyAttribute[]{PolicyAttribute.VDM_MMR_ALLOWED, PolicyAttribute.VDM_USB_ACCESS_ALLOWED, PolicyAttribute.VDM_HOST_CARD_ACCELERATION};
   protected SessionContextSource brokerContext;
   protected HttpServletRequest request;
   private List applications;
   /**
    * Pool DN to pool attribute map, created on first use.
    */
   private Map attributeMap;
   private boolean clientSupportsRdsProtocols = true;
   private long cacheTimestamp = -1L;
   private static final JwtHandler jwtHandler;
   protected boolean nestedModeClient;

   /**
    * Returns one session map per server group, built from the first app seen in that group.
    * Prelaunch is on for a group only when client addressing supports it and some app in the group
    * enables it.
    */
   public List getRdsApplicationSessionMaps() {
      this.getApplications(false);
      List sessionMaps = new LinkedList();
      List addedServerGroups = new ArrayList();
      List serverGroupsPreLaunchEnabled = new ArrayList();
      ClientAddressing addressing;
      if ((addressing = this.clientAddressing(getDefaultProtocol(SessionType.APPLICATION), this.getPreferDNS())).isPreLaunchSupported()) {
         Iterator iterator = this.applications.iterator();

         while(iterator.hasNext()) {
            Map app = (Map)iterator.next();
            if ((Boolean)app.get("preLaunchEnabled")) {
               String serverGroup = (String)app.get("serverGroup");
               if (!serverGroupsPreLaunchEnabled.contains(serverGroup)) {
                  serverGroupsPreLaunchEnabled.add(serverGroup);
               }
            }
         }
      }

      Iterator appIterator = this.applications.iterator();

      while(appIterator.hasNext()) {
         Map app = (Map)appIterator.next();
         String serverGroup = (String)app.get("serverGroup");
         if (!addedServerGroups.contains(serverGroup)) {
            boolean prelaunchEnabled = serverGroupsPreLaunchEnabled.contains(serverGroup);
            sessionMaps.addAll(this.buildAppSessionMaps(serverGroup, app, false, prelaunchEnabled, false, null, null, getPoolTrackerState(serverGroup, false, (ILoadBalancingPolicy)null)));
            addedServerGroups.add(serverGroup);
         }
      }

      return sessionMaps;
   }

   /**
    * Reports whether the name-value pairs for a level differ from those stored in the session, and
    * stores the new list when they do. A null list returns false and stores nothing. A null level
    * name uses key "nvps.global"; "Pool1" uses "nvps.pool1".
    */
   final boolean hasNvpsChanged(String levelName, List nvps) {
      String attributeName;
      if (nvps == null) {
         return false;
      } else {
         boolean changed = false;
         String lowerCaseName = levelName != null ? levelName.toLowerCase() : "global";
         attributeName = "nvps." + lowerCaseName;
         List previousNvps = (List)this.getSessionAttribute(attributeName);
         // A missing previous list or a different size counts as changed without comparing
         // elements.
         if (previousNvps != null && previousNvps.size() == nvps.size()) {
            Comparator comparator = NvpComparator.getInstance();
            // Both lists are sorted in place so the comparison ignores order. This reorders the
            // caller's list and the stored one.
            Collections.sort(nvps, comparator);
            Collections.sort(previousNvps, comparator);

            for(int i = 0; i < nvps.size(); ++i) {
               if (!((NameValuePair)nvps.get(i)).isSameAs((NameValuePair)previousNvps.get(i))) {
                  changed = true;
                  break;
               }
            }
         } else {
            changed = true;
         }

         if (changed) {
            this.setSessionAttribute(attributeName, (Object)nvps);
         } else if (log.isTraceEnabled()) {
            log.trace("NVPs for [" + lowerCaseName + "] haven't changed: " + nvps);
         }

         return changed;
      }
   }

   /**
    * True only for VC-managed or CPE-provisioned pools whose user machines are all under
    * maintenance. A null or empty machine set gives false.
    */
   final boolean allMachinesInMaintenance(PoolInformation pi) {
      if (!pi.getPoolType().isVcManaged() && !pi.getPoolType().isCpeProvisioned()) {
         return false;
      } else {
         Set machines = pi.getMachinesForUser(this.getUserSID(), false, true);
         if (machines != null && !machines.isEmpty()) {
            Iterator iterator = machines.iterator();

            while(iterator.hasNext()) {
               MachineInformation vm = (MachineInformation)iterator.next();
               // Non-VM entries are skipped and do not affect the result.
               if (!(vm instanceof VmInformation)) {
                  log.warn(vm.getItemDn() + " is not a VM");
                  continue;
               }

               VmInformation vmInformation;
               if ((vmInformation = (VmInformation)vm) == null || !vmInformation.isBeingMaintained()) {
                  return false;
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }

   private static PoolType getServerGroupPoolType(Map app) {
      return (PoolType)app.get("serverGroupPoolType");
   }

   protected static boolean isCloudManaged(Map app) {
      return Boolean.TRUE.equals(app.get("cloudManaged"));
   }

   protected static boolean isCloudBrokered(Map app) {
      return Boolean.TRUE.equals(app.get("cloudBrokered"));
   }

   final void addProtocolInfo(Map launchMap, SessionType sessionType) {
      List protocols = this.computeProtocols(launchMap, sessionType);
      launchMap.put("protocolMatch", !protocols.isEmpty());
      launchMap.put("protocols", protocols);
   }

   /**
    * Builds the protocol entries offered for one launch map. Each entry has "name", and
    * "isDefault" = "true" on the default. Example: levels [RDP, PCOIP], default PCOIP, client
    * supports [BLAST, RDP]. After retainAll only [RDP] is left, RDP becomes the default, and the
    * result is [{name=RDP, isDefault=true}].
    */
   private List computeProtocols(Map app, SessionType sessionType) {
      List protocols = new ArrayList();
      String defaultProtocol = (String)app.get("serverProtocolDefault");
      List protocolLevels = (List)app.get("serverProtocolLevel");
      Boolean allowOverride;
      boolean overrideAllowed = (allowOverride = (Boolean)app.get("serverProtocolAllowOverride")) != null && allowOverride;
      // The default is forced into the level list so later filtering sees it. When the map already
      // holds a level list, add and removeAll change that same list inside the map.
      if (defaultProtocol == null) {
         defaultProtocol = getDefaultProtocol(sessionType);
         protocolLevels = new ArrayList(Arrays.asList(defaultProtocol));
      } else if (protocolLevels == null) {
         if (log.isDebugEnabled()) {
            log.debug("Application " + app.get("name") + " contains a protocol mismatch, only the default of " + defaultProtocol + " is specified (no protocol levels)");
         }

         protocolLevels = new ArrayList(Arrays.asList(defaultProtocol));
      } else if (!protocolLevels.contains(defaultProtocol)) {
         if (log.isDebugEnabled()) {
            log.debug("Application " + app.get("name") + " contains a protocol mismatch, the default of " + defaultProtocol + " is expected to be present within " + protocolLevels);
         }

         protocolLevels.add(0, defaultProtocol);
      }

      label81: {
         // RDS hosts and farms lose PCOIP and BLAST when the client reported it cannot use them on
         // RDS.
         if (isFarmOrRdsPool(app) && !this.clientSupportsRdsProtocols) {
            if (protocolLevels.removeAll(preferredProtocols) && log.isTraceEnabled()) {
               log.trace("Reduced available protocols to " + protocolLevels + " since client does not support " + preferredProtocols + " on RDS");
            }
         } else {
            boolean linuxOnlyPool = Boolean.TRUE.equals(app.get("linuxOnlyPool"));
            boolean gridEnabledPool = Boolean.TRUE.equals(app.get("gridEnabled"));
            if (isLinuxBlastOnly(linuxOnlyPool)) {
               protocolLevels = new ArrayList(Arrays.asList("BLAST"));
               defaultProtocol = "BLAST";
               if (log.isTraceEnabled()) {
                  log.trace("Converted available protocols to BLAST since this is a Linux pool");
               }
               // Linux Blast-only pools skip the PCOIP and RDP filters below but still go through
               // the client intersection.
               break label81;
            }

            if (this.isPcoipPsgRequired("PCOIP")) {
               if (protocolLevels.removeAll(Arrays.asList("PCOIP")) && log.isTraceEnabled()) {
                  log.trace("Reduced available protocols to " + protocolLevels + " since configuration does not allow PCOIP");
               }
            } else if (gridEnabledPool && protocolLevels.removeAll(Arrays.asList("RDP")) && log.isTraceEnabled()) {
               log.trace("Reduced available protocols to " + protocolLevels + " since configuration does not allow RDP");
            }
         }
      }

      // Only protocols the client supports survive. With no client list this is just the session
      // type's default.
      protocolLevels.retainAll(this.getClientProtocols(sessionType));
      if (protocolLevels.size() > 0) {
         // Fallback order when the default was filtered out is BLAST, then PCOIP, then RDP. If
         // none of these remain, no entry is marked default, and the result is empty unless
         // override is allowed or the pool is CPE RDS.
         if (!protocolLevels.contains(defaultProtocol)) {
            if (protocolLevels.contains("BLAST")) {
               defaultProtocol = "BLAST";
            } else if (protocolLevels.contains("PCOIP")) {
               defaultProtocol = "PCOIP";
            } else if (protocolLevels.contains("RDP")) {
               defaultProtocol = "RDP";
            }
         }

         PoolType poolType = (PoolType)app.get("serverGroupPoolType");
         Iterator iterator = protocolLevels.iterator();

         while(iterator.hasNext()) {
            String protocol = (String)iterator.next();
            boolean isDefault = protocol.equals(defaultProtocol);
            // Without override, only the default is offered, except on CPE RDS pools, which always
            // list every surviving protocol.
            if (overrideAllowed || isDefault || isCpeRdsPool(poolType)) {
               Map protocolMap = new HashMap();
               protocolMap.put("name", protocol);
               if (isDefault) {
                  protocolMap.put("isDefault", "true");
               }

               protocols.add(protocolMap);
            }
         }
      } else if (log.isDebugEnabled()) {
         log.debug("No common protocol available to launch application " + app.get("name"));
      }

      return protocols;
   }

   /**
    * The requested protocol must appear among the computed entries, otherwise
    * NoMatchingProtocolsException is thrown. With Entra ID SSO, only BLAST may be launched. The
    * result always has exactly one element.
    */
   private List pickLaunchProtocol(Map launchMap, SessionType sessionType, boolean entraSsoEnabled) {
      String requestedProtocol = this.getRequestedProtocol(launchMap, sessionType);
      List protocols = this.computeProtocols(launchMap, sessionType);
      boolean found = false;
      Iterator iterator = protocols.iterator();

      while(iterator.hasNext()) {
         Map protocolMap;
         // containsValue matches the protocol under any key of the entry, not only "name".
         if ((protocolMap = (Map)iterator.next()).containsValue(requestedProtocol)) {
            found = true;
            break;
         }
      }

      if (!found) {
         log.error("Unable to support protocol selection for " + launchMap.get("name") + " and requested protocol " + requestedProtocol);
         throw new NoServersAvailableException.NoMatchingProtocolsException();
      } else if (entraSsoEnabled && !"BLAST".equals(requestedProtocol)) {
         log.error("Entra ID SSO unable to support protocol selection for {} and requested protocol {}", new Object[]{launchMap.get("name"), requestedProtocol});
         throw new NoServersAvailableException.EntraSsoOnlySupportedWithBlastException();
      } else {
         List launchProtocols = new ArrayList(1);
         launchProtocols.add(requestedProtocol);
         if (log.isTraceEnabled()) {
            Map pickProtoMap = new HashMap();
            pickProtoMap.put("appDN", launchMap.get("appDN"));
            pickProtoMap.put("serverProtocolLevel", launchMap.get("serverProtocolLevel"));
            pickProtoMap.put("serverProtocolDefault", launchMap.get("serverProtocolDefault"));
            pickProtoMap.put("serverProtocolAllowOverride", launchMap.get("serverProtocolAllowOverride"));
            pickProtoMap.put("requestProtocol", requestedProtocol);
            pickProtoMap.put("clientSupportedOrDefaultDesktopProtos", this.getClientProtocols(SessionType.DESKTOP));
            pickProtoMap.put("clientSupportedOrDefaultAppProtos", this.getClientProtocols(SessionType.APPLICATION));
            pickProtoMap.put("pickedProtocols", launchProtocols);
            log.trace("Picking protocols for launch: " + pickProtoMap);
         }

         return launchProtocols;
      }
   }

   /**
    * Falls back to a one-element list of the session type default when the client sent no protocol
    * list or no named entries.
    */
   protected final List getClientProtocols(SessionType sessionType) {
      List clientProtocols;
      if (sessionType == SessionType.APPLICATION) {
         clientProtocols = this.getClientProtocolNames("clientSupportedAppProtos");
      } else {
         clientProtocols = this.getClientProtocolNames("clientSupportedDesktopProtos");
      }

      if (clientProtocols == null) {
         if (log.isTraceEnabled()) {
            log.trace("Client has not specified any protocol support, using defaults.");
         }

         clientProtocols = Arrays.asList(getDefaultProtocol(sessionType));
      }

      return clientProtocols;
   }

   /**
    * Returns null rather than an empty list, so a list whose entries all lack "name" counts as
    * "not specified".
    */
   private List getClientProtocolNames(String sessionAttrName) {
      List clientProtos;
      if ((clientProtos = (List)this.getSessionAttribute(sessionAttrName)) == null) {
         return null;
      } else {
         List protoNames = new ArrayList(clientProtos.size());
         Iterator iterator = clientProtos.iterator();

         String name;
         while(iterator.hasNext()) {
            Map protocolMap;
            if ((name = (String)(protocolMap = (Map)iterator.next()).get("name")) != null) {
               protoNames.add(name);
            }
         }

         if (protoNames.isEmpty()) {
            return null;
         } else {
            return protoNames;
         }
      }
   }

   private boolean isFarmOrRdsPool(Map app) {
      PoolType spt;
      if ((spt = getServerGroupPoolType(app)) != null && (spt.isFarm() || isCpeRdsPool(spt))) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isCpeRdsPool(PoolType spt) {
      if (spt != null && spt.isCpeRDSProvisioned()) {
         return true;
      } else {
         return false;
      }
   }

   private boolean isLinuxBlastOnly(boolean linuxOnlyPool) {
      if (linuxOnlyPool && getCommonConfigBoolean("cs-linuxblastonly", true)) {
         return true;
      } else {
         return false;
      }
   }

   private String getClientRequestProtocol() {
      Map requestedProtocol = null;
      String name = null;
      if ((requestedProtocol = (Map)this.request.getAttribute("clientRequestProtocol")) != null) {
         name = (String)requestedProtocol.get("name");
      }

      return name;
   }

   public String getReverseConnection() {
      Map requestedProtocol;
      if ((requestedProtocol = (Map)this.request.getAttribute("clientRequestProtocol")) != null) {
         return (String)requestedProtocol.get("reverseConnection");
      } else {
         return null;
      }
   }

   /**
    * Resolution order is the protocol named on this request, then the client's only advertised
    * protocol, then the pool default from the launch map, then the session type default. The
    * result is never null.
    */
   protected final String getRequestedProtocol(Map launchMap, SessionType sessionType) {
      String proto = this.getClientRequestProtocol();
      if (proto == null) {
         List cProtocols;
         if ((cProtocols = this.getClientProtocols(sessionType)).size() == 1) {
            proto = (String)cProtocols.get(0);
         } else if (launchMap != null) {
            proto = (String)launchMap.get("serverProtocolDefault");
         }
      }

      if (proto == null) {
         proto = getDefaultProtocol(sessionType);
      }

      return proto;
   }

   /**
    * Applications always default to BLAST. Desktops use BLAST in cloud sessions and RDP otherwise.
    */
   protected final String getDefaultProtocol(SessionType sessionType) {
      if (sessionType == SessionType.APPLICATION) {
         return "BLAST";
      } else {
         return this.brokerContext.getPaeContext().isCloudSession() ? "BLAST" : "RDP";
      }
   }

   /**
    * Merges pool attributes into the app map. Returns false on a blank pool DN or when tracker or
    * pool attributes are missing; a failed lookup is not cached, so a later call retries.
    */
   private boolean loadPoolInfo(Map app) {
      String poolDn;
      if (StringUtils.isBlank(poolDn = (String)app.get("serverGroup"))) {
         log.error("Missing pool DN for " + app.get("appDN"));
         return false;
      } else {
         Map poolMap;
         if (this.attributeMap == null) {
            this.attributeMap = new HashMap();
         }

         // Pool attributes are cached per pool DN for this handler. inMaintenanceMode is computed
         // for this handler's user.
         if ((poolMap = (Map)this.attributeMap.get(poolDn)) == null) {
            PoolInformation pi = DesktopTracker.getInstance().getPoolInformation(poolDn);
            poolMap = this.brokerContext.getPoolAttributes(poolDn);
            if (pi == null || poolMap == null) {
               return false;
            }

            this.attributeMap.put(poolDn, poolMap);
            poolMap.put("serverGroupTypeString", getPoolTypeString(pi.getPoolType()));
            poolMap.put("serverGroupPoolType", pi.getPoolType());
            poolMap.put("serverGroupHash", getServerGroupHash(poolDn));
            poolMap.put("gridEnabled", pi.isGRIDEnabled());
            poolMap.put("linuxOnlyPool", pi.isLinuxOnly());
            poolMap.put("inMaintenanceMode", this.allMachinesInMaintenance(pi));
            boolean licIsCollabEnabled = LicenseConfiguration.getLicenseConfiguration().getLicenseData().getCollaborationEnabled();
            // Collaboration needs both the pool setting and the license.
            poolMap.put("collaborationEnabled", pi.isCollaborationEnabled() && licIsCollabEnabled);
            poolMap.put("applicationRemotingEnabled", pi.isApplicationRemotingEnabled());
            poolMap.put("supportedSessionType", pi.getSupportedSessionType());
            poolMap.put("cloudManaged", pi.isCloudManaged());
            poolMap.put("idleSessionTimeOut", pi.getSessionTimeOut());
            poolMap.put("entraSSOEnabled", pi.isEntraSsoEnabled());
         }

         // The app's own flag always counts. The pool's multiSessionAllowed adds to it only for
         // pool types that do not support multiple sessions.
         boolean multiSessionAllowed = org.apache.commons.lang3.BooleanUtils.isTrue((Boolean)app.get("multiSessionAllowed"));
         PoolType serverGroupPoolType;
         if (!(serverGroupPoolType = (PoolType)poolMap.get("serverGroupPoolType")).areMultipleSessionsSupported()) {
            multiSessionAllowed = multiSessionAllowed || org.apache.commons.lang3.BooleanUtils.isTrue((Boolean)poolMap.get("multiSessionAllowed"));
         }

         app.putAll(poolMap);
         this.onLaunchMapReady(app);
         // Written after putAll and the hook so the pool's copied value and any hook change are
         // overwritten.
         app.put("multiSessionAllowed", multiSessionAllowed);
         // horizonDelegateEnabled is kept only for desktop launches with the delegate enabled in
         // common config.
         if (!(SessionFactory.launchMapToSessionType(app) == SessionType.DESKTOP && CommonConfigCache.getInstance().isHorizonDelegateEnabled())) {
            app.remove("horizonDelegateEnabled");
         }

         return true;
      }
   }

   protected final String resolveThinAppUrl(String url, String assetKey) {
      MessageBundle messages = LocalizedMessageSource.getBundle(this.request, "thinapp");
      return messages.getMessage(url, new String[]{assetKey
   });
   }

   /**
    * Hook called after pool attributes are merged, before multiSessionAllowed and
    * horizonDelegateEnabled are finalised. Does nothing here.
    */
   public void onLaunchMapReady(Map launchMap) {
   }

   /**
    * MD5 of the pool DN as 32 lowercase hex characters. Null in gives null out.
    */
   static String getServerGroupHash(String poolDn) {
      if (poolDn == null) {
         log.debug("getServerGroupHash called with null poolDn");
         return null;
      } else {
         return DigestUtils.md5Hex(poolDn);
      }
   }

   /**
    * Defaults deny MMR, USB and host card acceleration. Only USB and MMR are then read from the
    * default policy, so host card acceleration stays Deny. On failure the defaults remain and an
    * "error" key is added.
    */
   private static PolicyResult getAppPolicyInfo() {
      Map map;
      (map = new HashMap(3)).put(PolicyAttribute.VDM_MMR_ALLOWED.getXmlApiName(), Boolean.FALSE);
      map.put(PolicyAttribute.VDM_USB_ACCESS_ALLOWED.getXmlApiName(), Boolean.FALSE);
      map.put(PolicyAttribute.VDM_HOST_CARD_ACCELERATION.getXmlApiName(), VDMPolicy.HostCardAcceleration.Deny.ordinal());
      VDIContext context = null;

      try {
         context = VDIContextFactory.defaultVDIContextUnchecked();
         VDMPolicyManager manager = new VDMPolicyManager(context);
         VDMPolicy appPolicy = (VDMPolicy)manager.getDefaultPolicy();
         map.put(PolicyAttribute.VDM_USB_ACCESS_ALLOWED.getXmlApiName(), appPolicy.getAllowUSBAccess());
         map.put(PolicyAttribute.VDM_MMR_ALLOWED.getXmlApiName(), appPolicy.getAllowMMR());
      } catch (Exception e) {
         log.error("Problem getting application policy: " + e.getMessage());
         if (log.isDebugEnabled()) {
            log.debug("Problem getting application policy", e);
         }

         map.put("error", e.getLocalizedMessage());
      } finally {
         VDIContext.release(context);
      }

      return new PolicyResult(map);
   }

   /**
    * On failure the map holds only "error", so toPolicyInfo then yields no policies.
    */
   private static PolicyResult getDesktopPolicy(String desktopCn, String userSid) {
      Map map = new HashMap();
      VDIContext context = null;

      try {
         context = VDIContextFactory.defaultVDIContextUnchecked();
         PolicyLink link = PolicyUtil.makeDoubleLink(PolicyLinkItemType.USER, userSid, PolicyLinkItemType.DESKTOP, desktopCn);
         VDMPolicyManager manager = new VDMPolicyManager(context);
         VDMPolicy policy = (VDMPolicy)manager.getEffectivePolicy(link, null).getPolicy();
         map.putAll(policy.toMap());
      } catch (Exception e) {
         log.error("Problem getting desktop policy for userSID " + userSid + ", desktopCN " + desktopCn + ": " + e.getMessage());
         if (log.isDebugEnabled()) {
            log.debug("Problem getting desktop policy for userSID " + userSid + ", desktopCN " + desktopCn, e);
         }

         map.put("error", e.getLocalizedMessage());
      } finally {
         VDIContext.release(context);
      }

      return new PolicyResult(map);
   }

   private static Farm.PolicyInfo getDesktopPolicyInfo(String desktopCn, String userSid) {
      PolicyResult policy = getDesktopPolicy(desktopCn, userSid);
      return toPolicyInfo(policy);
   }

   private static Farm.PolicyInfo getAppStartSessionPolicies() {
      PolicyResult policy = getAppPolicyInfo();
      return toPolicyInfo(policy);
   }

   /**
    * Copies only the client policy attributes, as strings, and omits those with null values.
    */
   private static Farm.PolicyInfo toPolicyInfo(PolicyResult policy) {
      Map policies = new HashMap();
      Map policyResult = policy.getPolicies();
      PolicyAttribute[] attributes = clientPolicyAttributes;
      int count = attributes.length;

      for(int index = 0; index < count; ++index) {
         PolicyAttribute attribute;
         String key = (attribute = attributes[index]).getXmlApiName();
         Object value;
         if ((value = policyResult.get(key)) != null) {
            policies.put(key, value.toString());
         }
      }

      return new Farm.PolicyInfo(policies);
   }

   /**
    * Returns a server DN only for VC-managed or CPE-provisioned pools that allow user reset. The
    * desktop session is refreshed at most once: first when an SSO request is pending, otherwise
    * after the cheaper lookups fail.
    */
   private String getAssignedServerDn(Map app, boolean pendingSSORequest) {
      boolean multiSessionAllowed = false;
      if (app.get("multiSessionAllowed") != null && (Boolean)app.get("multiSessionAllowed")) {
         multiSessionAllowed = true;
      }

      String serverGroup = (String)app.get("serverGroup");
      PoolType spt = getServerGroupPoolType(app);
      if (pendingSSORequest) {
         this.refreshDesktopSession(serverGroup, app, multiSessionAllowed);
      }

      Boolean isReset;
      if ((isReset = (Boolean)app.get("userResetAllowed")) && (spt.isVcManaged() || spt.isCpeProvisioned())) {
         if (app.get("serverDn") != null) {
            return (String)app.get("serverDn");
         } else {
            if (spt.isPersistent()) {
               Set assignedDns = DesktopTracker.getInstance().getAssignedDnSetForPoolAndUser(serverGroup, this.getUserSID());
               // Shortcut only when the user has exactly one assigned machine. With zero or
               // several, it falls through to the refresh.
               if (assignedDns != null && assignedDns.size() == 1) {
                  return (String)assignedDns.iterator().next();
               }
            }

            if (!pendingSSORequest) {
               this.refreshDesktopSession(serverGroup, app, multiSessionAllowed);
               if (app.get("serverDn") != null) {
                  return (String)app.get("serverDn");
               }
            }

            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * On-request variants share the name of their base type. Types not listed map to null.
    */
   private static String getPoolTypeString(PoolType patype) {
      switch (patype) {
         case FREE_TYPE:
            return "free";
         case STICKY_TYPE:
         case ONREQUEST_STICKY_TYPE:
            return "sticky";
         case AUTO_TYPE:
         case ONREQUEST_AUTO_TYPE:
            return "auto";
         case STICKY_LC_TYPE:
         case ONREQUEST_STICKY_LC_TYPE:
            return "sticky-lc";
         case AUTO_LC_TYPE:
         case ONREQUEST_AUTO_LC_TYPE:
            return "auto-lc";
         case SINGLE_FREE_TYPE:
            return "single-free";
         case FREE_UNMANAGED_TYPE:
            return "free-unmanaged";
         case SINGLE_FREE_UNMANAGED_TYPE:
            return "single-free-unmanaged";
         case STICKY_FREE_UNMANAGED_TYPE:
            return "sticky-free-unmanaged";
         case STICKY_FREE_TYPE:
            return "sticky-free";
         case FREE_UNMANAGED_WTS_TYPE:
            return "free-unmanaged-wts";
         default:
            return null;
      }
   }

   public String getUserDn() {
      PAEContext paeContext;
      return (paeContext = this.brokerContext.getPaeContext()).getUserDN();
   }
}
