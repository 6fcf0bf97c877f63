package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineState;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.PoolType;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.desktoptracker.TrackerState;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.loadbalancing.ILoadBalancingPolicy;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.ob.broker.SessionContextSource;
import com.solbevo.vdi.policylib.PolicyAttribute;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo;
import com.solbevo.vdi.sessionclientapi.ApplicationSession;
import com.solbevo.vdi.sessionclientapi.DesktopSession;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import lombok.SneakyThrows;
import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.TunnelManager;
import org.apache.commons.lang3.StringUtils;

public class DesktopsHandler {
   public static final String[] DEFAULT_PROTOCOL_ORDER = new String[]{"PCOIP", "RGS", "BLAST"};
   private static List preferredProtocols = Arrays.asList(new String[]{"PCOIP", "BLAST"});
   private static final String[] NAME_VALUE_PAIR_CLASSES = new String[]{"pae-NameValuePair"};
   private static final Logger log = Logger.getLogger(DesktopsHandler.class);
   private static Logger auditLog = Logger.getLogger("broker.Audit");
   private static final PolicyAttribute[] clientPolicyAttributes = new PolicyAttribute[]{PolicyAttribute.VDM_MMR_ALLOWED, PolicyAttribute.VDM_USB_ACCESS_ALLOWED, PolicyAttribute.VDM_HOST_CARD_ACCELERATION};
   protected SessionContextSource brokerContext;
   protected HttpServletRequest request;
   private Map attributeMap;
   private String cachedString = null;
   private static final String brokerAddress;
   protected boolean nestedModeClient;

   /**
    * Returns the tracker result only when it holds usable machines; every other outcome throws a
    * NoServersAvailableException subtype. The result's DN set may be changed in place before it is
    * returned.
    */
   private TrackerState launchDesktop(Map parameters, LaunchTimingProfiler profiler) {
      DesktopTracker tracker = DesktopTracker.getInstance();
      String serverGroupDn = (String)parameters.get("serverGroup");
      Boolean assignOnFirstLogon = (Boolean)parameters.get("assignOnFirstLogon");
      boolean launching = this.isLaunchAllowed(parameters);
      PoolInformation pool = tracker.getPoolInformation(serverGroupDn);
      TrackerState result = this.fetchTrackerState(serverGroupDn, true, profiler, launching, (ILoadBalancingPolicy)null);
      if (null != result.getMachineStates() && !result.getMachineStates().isEmpty()) {
         Set maintenanceGuests = new HashSet();
         Set blockedVersionGuests = new HashSet();
         Iterator guestDnIterator = result.getDNs().iterator();

         while(guestDnIterator.hasNext()) {
            String guestDn = (String)guestDnIterator.next();
            VmInformation guest = tracker.getVmInfoByDn(guestDn);
            if (null != guest) {
               if (guest.isBeingMaintained()) {
                  maintenanceGuests.add(guestDn);
                  // Maintenance guests are removed from the tracker result's own DN set, so the
                  // returned TrackerState no longer lists them. Blocked-version guests stay in the
                  // set. A DN with no VmInformation is kept and counts as neither maintenance nor
                  // blocked.
                  guestDnIterator.remove();
               } else if (guest.isBlockedAgentVersion(pool.isLinuxOnly())) {
                  blockedVersionGuests.add(guestDn);
               }
            }
         }

         // Empty after the removal loop means no guest outside maintenance is left to offer.
         if (result.getDNs().isEmpty()) {
            throw new NoServersAvailableException.DesktopInMaintenanceException(maintenanceGuests);
         }

         // Blocked guests are never removed, so they are a subset of the remaining DNs. Equal
         // sizes mean every remaining guest is blocked. For example, 3 remaining with 3 blocked
         // throws, but 3 remaining with 2 blocked returns the result. The message names one
         // blocked guest, picked by set iteration order.
         if (result.getDNs().size() == blockedVersionGuests.size()) {
            throw new NoServersAvailableException.BlockedAgentVersionException(PoolManager.GetPoolManager().agentRestrictionMessage, tracker.getVmInfoByDn((String)blockedVersionGuests.iterator().next()).getName());
         }

         return result;
      } else {
         this.brokerContext.getContext();
         String poolName = Util.nameFromDn(serverGroupDn);
         PoolType pType = getServerGroupPoolType(parameters);
         // For a persistent pool, existing assignments mean the user's machine is unavailable.
         // With no assignment, a launch fails unless both assign-on-first-logon and launching are
         // true, and only then does it fall through to the pool-empty error.
         if (pType.isPersistent()) {
            Set desktops = this.getAssignedDns(serverGroupDn);
            if (null != desktops && !desktops.isEmpty()) {
               log.warn("Pool control for desktop " + poolName + " reports machine assigned to " + this.getUserDomain() + "\\" + this.getUserName() + " is unavailable");
               throw new NoServersAvailableException.AssignedUnavailableException(desktops);
            }

            if (!assignOnFirstLogon || !launching) {
               log.warn("Pool control for desktop " + poolName + " reports no machine assigned to " + this.getUserDomain() + "\\" + this.getUserName());
               throw new NoServersAvailableException.NoMachineAssignedException();
            }
         }

         if (log.isDebugEnabled()) {
            // Stats are built only when the read lock was obtained, and the finally block releases
            // it on every path.
            if (pool != null && pool.lockForRead()) {
               try {
                  PoolInformation.PoolStats poolStats = pool.buildStats();
                  log.debug("Pool stats for " + serverGroupDn + " at failed launch: " + String.valueOf(poolStats.toMap()));
               } catch (Exception e) {
                  log.debug("Exception while printing info for " + serverGroupDn + " on failed launch", e);
               } finally {
                  pool.releaseReadLock();
               }
            } else {
               log.debug("Unable to retrieve pool info for " + serverGroupDn + " with read lock");
            }
         }

         log.warn("Pool control for desktop " + poolName + " has no more machines to satisfy requests for desktops, for user " + this.getUserDomain() + "\\" + this.getUserName());
         throw new NoServersAvailableException.PoolEmptyException();
      }
   }

   final Set getAssignedDns(String serverGroupDn) {
      String userSid = this.getUserSID();
      DesktopTracker tracker = DesktopTracker.getInstance();
      return tracker.getAssignedDnSetForPoolAndUser(serverGroupDn, userSid);
   }

   // requireMachine is not passed on: this lookup never requires a machine
   private TrackerState getPoolTrackerState(String serverGroupDn, boolean requireMachine, ILoadBalancingPolicy loadBalanceStrategy) {
      // Launching is always passed as true for this lookup.
      return this.fetchTrackerState(serverGroupDn, false, (TimingProfiler)null, true, loadBalanceStrategy);
   }

   /**
    * Results with a null DN set are returned without being logged.
    */
   private TrackerState fetchTrackerState(String serverGroupDn, boolean requireMachine, TimingProfiler profiler, boolean launching, ILoadBalancingPolicy loadBalanceStrategy) {
      DesktopTracker tracker = DesktopTracker.getInstance();
      String userSid = this.getUserSID();
      TrackerState result = tracker.getTrackerStateForPoolAndUser(serverGroupDn, userSid, requireMachine, profiler, launching, loadBalanceStrategy);
      if (null != result.getDNs()) {
         logTrackerResult(serverGroupDn, userSid, result.getDNs());
      }

      return result;
   }

   private static void logTrackerResult(String serverGroupDn, String userSid, Set guestDns) {
      if (log.isDebugEnabled()) {
         StringBuilder sb = new StringBuilder();
         sb.append("For user [");
         sb.append(userSid);
         sb.append("] and pool [");
         sb.append(serverGroupDn);
         sb.append("] DesktopTracker returned ");
         if (null == guestDns) {
            sb.append("null guest DNs");
            log.debug(sb);
         } else {
            sb.append(guestDns.size());
            sb.append(" guest DNs");
            log.debug(sb);
            // The trace message reuses the builder already logged at debug, so it repeats the
            // header and then lists one DN per line.
            if (log.isTraceEnabled()) {
               sb.append(':');

               for (String dn : (Set<String>)guestDns) {
                  sb.append('\n');
                  sb.append(" * ");
                  sb.append(dn);
               }

               log.trace(sb);
            }

         }
      }
   }

   private void refreshDesktopSession(String serverGroupDn, Map parameters, boolean getDetails) {
      this.populateDesktopSession(serverGroupDn, parameters, getDetails, false, (PoolLoadStatistics)null, (ILoadBalancingPolicy)null, this.getPoolTrackerState(serverGroupDn, false, (ILoadBalancingPolicy)null));
   }

   /**
    * Copies the chosen desktop session's fields into parameters. Keys are only ever added, never
    * cleared, so a key for a field that is null here keeps whatever value it already had. With no
    * machine states or no desktop sessions, parameters are left unchanged. Any exception is logged
    * and swallowed, which can leave parameters partly filled.
    */
   protected final void populateDesktopSession(String serverGroupDn, Map parameters, boolean getDetails, boolean preLaunchCheck, PoolLoadStatistics loadStats, ILoadBalancingPolicy loadBalanceStrategy, TrackerState trackerState) {
      DesktopTracker tracker = DesktopTracker.getInstance();
      PoolInformation pool = tracker.getPoolInformation(serverGroupDn);
      logPoolLoadStats(serverGroupDn, pool, loadStats, loadBalanceStrategy);
      if (null != trackerState.getMachineStates() && 0 != trackerState.getMachineStates().size()) {
         try {
            List sessions = new ArrayList();
            Iterator machineIterator = trackerState.getMachineStates().values().iterator();

            collectSessions:
            while(true) {
               while(true) {
                  if (!machineIterator.hasNext()) {
                     break collectSessions;
                  }

                  MachineState ms = (MachineState)machineIterator.next();
                  Collection vmSessions = ms.getSessions();
                  Map vmStatistics = ms.getStatistics();
                  if (vmSessions != null) {
                     Iterator sessionIterator = vmSessions.iterator();

                     while(sessionIterator.hasNext()) {
                        SessionInformation sessionInfo = (SessionInformation)sessionIterator.next();
                        if (null != sessionInfo) {
                           RemoteSession rs = sessionInfo.generateRemoteSession(vmStatistics, preLaunchCheck);
                           if (rs instanceof DesktopSession) {
                              sessions.add((DesktopSession)rs);
                           }
                        }
                     }
                  }
               }
            }

            if (sessions.size() > 0) {
               boolean locationRequired = getDetails;
               boolean ignoreLocation = false;
               // With several sessions and no details requested, a location match is demanded. The
               // first collected session is still used if none matches, because ignoreLocation is
               // set.
               if (sessions.size() > 1 && !getDetails) {
                  log.warn("User " + this.getUserName() + " [" + this.getUserSID() + "] has multiple (" + sessions.size() + ") desktop sessions in pool " + serverGroupDn + ". Desktop sessions: " + sessions);
                  ignoreLocation = true;
                  locationRequired = true;
               }

               RemoteSession selected = null;
               Iterator candidateIterator = sessions.iterator();

               while(candidateIterator.hasNext()) {
                  RemoteSession session = (RemoteSession)candidateIterator.next();
                  boolean use = false;
                  if (!locationRequired) {
                     use = true;
                  } else if (StringUtils.isNotBlank(session.getLocationId()) && session.getLocationId().equals(LocalizedMessageSource.getLocationId(this.request))) {
                     use = true;
                  }

                  // When several sessions qualify, the first one with a non-blank user DN wins.
                  // Otherwise the last qualifying one is kept. For example, matches [A(blank),
                  // B(dn), C(dn)] give B, and [A(blank), C(blank)] give C.
                  if (use) {
                     selected = session;
                     if (!StringUtils.isBlank(session.getUserDn())) {
                        break;
                     }

                     if (log.isDebugEnabled()) {
                        log.debug("non-View session: " + session + " for pool: " + serverGroupDn);
                     }
                  }
               }

               if (selected == null && ignoreLocation) {
                  log.warn("Could not find a session that matched location requirements.  Using the first session we found instead");
                  selected = (RemoteSession)sessions.get(0);
               }

               if (selected != null) {
                  if (selected.getState() != null) {
                     parameters.put("state", selected.getState().toLowerCase());
                  }

                  if (selected.getSessionId() != null) {
                     parameters.put("sessionId", selected.getSessionId());
                     // The session id is written under both keys.
                     parameters.put("SCASESSIONID", selected.getSessionId());
                  }

                  if (selected.getSessionGuid() != null) {
                     parameters.put("SESSIONGUID", selected.getSessionGuid());
                  }

                  if (selected.getStaticSessionGuid() != null) {
                     parameters.put("staticSessionGuid", selected.getStaticSessionGuid());
                  }

                  if (selected.getServerDn() != null) {
                     parameters.put("serverDn", selected.getServerDn());
                  }

                  if (selected.getStartTime() != null) {
                     parameters.put("startTime", selected.getStartTime());
                  }

                  if (selected.getStartTick() != null) {
                     parameters.put("startTick", selected.getStartTick());
                  }

                  if (selected.getLastConnectTick() != null) {
                     parameters.put("lastConnectTick", selected.getLastConnectTick());
                  }

                  if (selected.getLastDisconnectTick() != null) {
                     parameters.put("lastDisconnectTick", selected.getLastDisconnectTick());
                  }

                  if (selected.getMessageTimeDiff() != null) {
                     parameters.put("messageTimeDiff", selected.getMessageTimeDiff());
                  }

                  if (selected.getCapId() != null) {
                     parameters.put("CONNECTIONID", selected.getCapId());
                  }

                  if (selected.getSessionType() != null) {
                     parameters.put("SESSIONTYPE", selected.getSessionType().toString());
                  }

                  if (selected.getUserSid() != null) {
                     parameters.put("USERSID", selected.getUserSid());
                  }

                  // ENTRAAUTHENABLED is only ever set to "true"; no "false" value is written.
                  if (selected.isEntraAuthEnabled()) {
                     parameters.put("ENTRAAUTHENABLED", "true");
                     return;
                  }
                  return;
               }
            }
         } catch (Exception e) {
            String error = "Problem retrieving state for user " + this.getUserName() + " [" + this.getUserSID() + "] for pool " + serverGroupDn;
            log.error(error);
            log.debug(error, e);
         }

      }
   }

   protected final TrackerState getTrackerState(String serverGroupDn, ILoadBalancingPolicy loadBalanceStrategy) {
      return this.getPoolTrackerState(serverGroupDn, false, loadBalanceStrategy);
   }

   /**
    * Builds one map per application session. It returns an empty list when there are no machine
    * states, when there are no sessions and no pre-launch, or when any exception occurs.
    */
   protected final List buildAppSessionMaps(String serverGroupDn, Map parameters, boolean getDetails, boolean preLaunchSession, boolean preLaunchCheck, PoolLoadStatistics loadStats, ILoadBalancingPolicy loadBalanceStrategy, TrackerState trackerState) {
      if (null != trackerState.getMachineStates() && 0 != trackerState.getMachineStates().size()) {
         List protocolsSupportedByClient = (List)parameters.get("protocols");
         Boolean protocolMatch = (Boolean)parameters.get("protocolMatch");
         String serverGroupHash = (String)parameters.get("serverGroupHash");
         DesktopTracker tracker = DesktopTracker.getInstance();
         PoolInformation pool = tracker.getPoolInformation(serverGroupDn);
         logPoolLoadStats(serverGroupDn, pool, loadStats, loadBalanceStrategy);

         Object result;
         try {
            List appSessions = new ArrayList();
            Iterator machineIterator = trackerState.getMachineStates().values().iterator();

            collectSessions:
            while(true) {
               while(true) {
                  if (!machineIterator.hasNext()) {
                     break collectSessions;
                  }

                  MachineState ms = (MachineState)machineIterator.next();
                  Collection vmSessions = ms.getSessions();
                  Map vmStatistics = ms.getStatistics();
                  if (!vmSessions.isEmpty()) {
                     Iterator sessionIterator = vmSessions.iterator();

                     while(sessionIterator.hasNext()) {
                        SessionInformation sessionInfo = (SessionInformation)sessionIterator.next();
                        if (null != sessionInfo) {
                           RemoteSession rs = sessionInfo.generateRemoteSession(vmStatistics, preLaunchCheck);
                           if (rs instanceof ApplicationSession) {
                              appSessions.add((ApplicationSession)rs);
                           }
                        }
                     }
                  }
               }
            }

            boolean locationRequired = getDetails;
            boolean ignoreLocation = false;
            if (appSessions.size() > 1 && !getDetails) {
               log.warn("User " + this.getUserName() + " [" + this.getUserSID() + "] has multiple (" + appSessions.size() + ") app sessions in pool " + serverGroupDn + ". App sessions: " + appSessions);
               ignoreLocation = true;
               locationRequired = true;
            }

            String capId = this.getCapId();
            String locationId = LocalizedMessageSource.getLocationId(this.request);
            if (appSessions.isEmpty()) {
               if (!preLaunchSession) {
                  return Collections.emptyList();
               }

               // For a pre-launch with no existing session, one disconnected placeholder session
               // is built so the caller still gets a single entry. Its location and connection ids
               // come from this request so the filter below can match it. It has server "FAKE",
               // session id "0", and FAKESESSION set to true.
               Map fakeSessionSettings = new HashMap();
               fakeSessionSettings.put("STATE", "Disconnected");
               fakeSessionSettings.put("SESSIONTYPE", SessionType.APPLICATION.toString());
               fakeSessionSettings.put("USERDN", this.getUserDn());
               fakeSessionSettings.put("BROKERUSERSID", this.getUserSID());
               fakeSessionSettings.put("USERNAME", this.getUserName());
               fakeSessionSettings.put("DOMAINNAME", this.getUserDomain());
               fakeSessionSettings.put("SERVERDN", "FAKE");
               fakeSessionSettings.put("SERVERDNSNAME", "");
               fakeSessionSettings.put("SESSIONID", "0");
               fakeSessionSettings.put("CONNECTIONID", this.getCapId());
               fakeSessionSettings.put("LOCATIONID", LocalizedMessageSource.getLocationId(this.request));
               fakeSessionSettings.put("PROTOCOL", this.getDefaultProtocol(SessionType.APPLICATION));
               fakeSessionSettings.put("SERVERPOOLDN", serverGroupDn);
               fakeSessionSettings.put("REMOTABLECONTENT", Boolean.FALSE.toString());
               fakeSessionSettings.put("FAKESESSION", Boolean.TRUE.toString());
               RemoteSession fakeApp = FarmImp.getFarm((String)null).generateSession(fakeSessionSettings, fakeSessionSettings);
               if (log.isDebugEnabled()) {
                  log.debug("Generated fake session: " + fakeApp.getSessionId());
               }

               // The cast assumes the farm builds an ApplicationSession for SESSIONTYPE
               // APPLICATION. A ClassCastException would be caught below and give an empty list.
               appSessions.add((ApplicationSession)fakeApp);
            }

            List filteredSessions = new ArrayList();
            Iterator appSessionIterator = appSessions.iterator();

            // The outer loop runs exactly once and leaves through the break after the maps are
            // built.
            while(true) {
               while(appSessionIterator.hasNext()) {
                  ApplicationSession session = (ApplicationSession)appSessionIterator.next();
                  boolean use = false;
                  // Unauthenticated access and multi-session launches need both the location id
                  // and the connection id to match the request, ignoring case. Two nulls count as
                  // equal there. Other sessions follow the same location rule as desktop sessions.
                  if (!this.isUnauthenticatedAccess() && !session.isMultiSessionLaunch()) {
                     if (!locationRequired) {
                        use = true;
                     } else if (StringUtils.isNotBlank(session.getLocationId()) && session.getLocationId().equals(locationId)) {
                        use = true;
                     }
                  } else if (StringUtils.equalsIgnoreCase(session.getLocationId(), locationId) && StringUtils.equalsIgnoreCase(session.getCapId(), capId)) {
                     use = true;
                  }

                  // A session from a nested-mode client is dropped only when this client is not
                  // nested and the configuration disallows auto-reconnect of nested sessions.
                  if (use && (this.nestedModeClient || !session.isNestedModeClient() || !CommonConfiguration.getCommonConfiguration().isDisallowAutoReconnectNestedSession())) {
                     filteredSessions.add(session);
                  }
               }

               // Only authenticated users fall back. The fallback takes the whole unfiltered list,
               // including nested-mode sessions dropped by the check above. Unauthenticated
               // requests with no exact location and connection match get an empty list.
               if (filteredSessions.isEmpty() && ignoreLocation && !this.isUnauthenticatedAccess()) {
                  log.debug("Could not find any sessions that met the additional location requirements. Using sessions that met all other requirements.");
                  filteredSessions = appSessions;
               }

               List sessions = new ArrayList();
               Iterator filteredIterator = filteredSessions.iterator();

               while(filteredIterator.hasNext()) {
                  ApplicationSession session = (ApplicationSession)filteredIterator.next();
                  Map sessionMap = new HashMap();
                  sessions.add(sessionMap);
                  if (session.getState() != null) {
                     sessionMap.put("state", session.getState().toLowerCase());
                  }

                  if (session.getSessionId() != null) {
                     sessionMap.put("sessionId", session.getSessionId());
                  }

                  if (session.getStaticApplicationSessionId() != null) {
                     sessionMap.put("staticApplicationSessionId", session.getStaticApplicationSessionId());
                  }

                  if (session.getStaticSessionGuid() != null) {
                     sessionMap.put("staticSessionGuid", session.getStaticSessionGuid());
                  }

                  sessionMap.put("remotableAssets", Boolean.toString(session.hasRemotableContent()));
                  // These request-level values are copied unchanged into every session map.
                  sessionMap.put("protocolMatch", protocolMatch);
                  sessionMap.put("protocols", protocolsSupportedByClient);
                  sessionMap.put("serverGroupHash", serverGroupHash);
                  sessionMap.put("preLaunchSession", preLaunchSession);
                  sessionMap.put("appHistory", session.getAppHistory());
                  sessionMap.put("serverGroup", serverGroupDn);
                  sessionMap.put("serverProtocol", session.getServerProtocol());
                  sessionMap.put("multiSession", session.isMultiSessionLaunch());
                  sessionMap.put("isolatedSession", session.isIsolatedSessionLaunch());
                  sessionMap.put("nestedModeClient", session.isNestedModeClient());
               }

               result = sessions;
               break;
            }
         } catch (Exception e) {
            String error = "Problem retrieving state for user " + this.getUserName() + " [" + this.getUserSID() + "] for pool " + serverGroupDn;
            log.error(error);
            log.debug(error, e);
            return Collections.emptyList();
         }

         return (List)result;
      } else {
         return Collections.emptyList();
      }
   }

   /**
    * Fills loadStats in place, and only when both a strategy and a stats object are given.
    */
   private static void logPoolLoadStats(String serverGroupDn, PoolInformation pool, PoolLoadStatistics loadStats, ILoadBalancingPolicy loadBalanceStrategy) {
      if (null != loadBalanceStrategy && null != loadStats) {
         loadStats.setPoolDn(serverGroupDn);
         loadStats.setLoadIndex(loadBalanceStrategy.getPoolLoadIndex(pool));
         log.trace("Pool load stats: {}", new Object[]{loadStats.toString()});
      }

   }

   final BasicAttributes toAttributes(List nameValuePairs) {
      BasicAttributes results = new BasicAttributes();
      results.put(toNameValueAttribute(nameValuePairs));
      return results;
   }

   /**
    * Writes each pair as one "name=value" string in a multi-valued attribute. An empty list gives
    * an attribute with no values. Parsing splits at the first '=', so a name containing '=' does
    * not round-trip. For example, name "x=y" with value "z" reads back as name "x" with value
    * "y=z".
    */
   private static BasicAttribute toNameValueAttribute(List nameValuePairs) {
      BasicAttribute nvp = new BasicAttribute("pae-NameValuePair");
      Iterator pairIterator = nameValuePairs.iterator();

      while(pairIterator.hasNext()) {
         NameValuePair pair = (NameValuePair)pairIterator.next();
         nvp.add(pair.getName() + "=" + pair.getValue());
      }

      return nvp;
   }

   static BasicAttributes blobAttributes(String blob) {
      BasicAttributes attrs = new BasicAttributes();
      attrs.put(new BasicAttribute("pae-Blob", blob));
      return attrs;
   }

   /**
    * Returns null when attrs or the name/value attribute is absent, and an empty list when the
    * attribute has no usable entries. NamingException from reading a value is rethrown unchecked.
    */
   @SneakyThrows
   static List parseNameValuePairs(Attributes attrs) {
      List nameValuePairs = null;
      if (attrs != null) {
         Attribute attrNvp = attrs.get("pae-NameValuePair");
         if (attrNvp != null) {
            nameValuePairs = new LinkedList();

            for(int i = 0; i < attrNvp.size(); ++i) {
               String entry = (String)attrNvp.get(i);
               int nvSeparator = entry.indexOf(61);
               // Entries with no '=' or an empty name are skipped; an empty value after '=' is
               // kept.
               if (nvSeparator > 0) {
                  nameValuePairs.add(new NameValuePair(entry.substring(0, nvSeparator), entry.substring(nvSeparator + 1)));
               }
            }
         }
      }

      if (nameValuePairs == null) {
         return null;
      } else {
         return nameValuePairs;
      }
   }

   public final void checkAdAccount() {
      // The account check runs unless the configuration sets this flag to false.
      boolean check = getCommonConfigBoolean("cs-launchaccountcheck", true);
      if (check) {
         if (log.isTraceEnabled()) {
            log.trace("Starting launch check of AD account");
         }

         this.brokerContext.getContext().checkAccount();
         if (log.isTraceEnabled()) {
            log.trace("Finished launch check of AD account, OK");
         }

      }
   }

   public Set getUsersSIDs() {
      return this.brokerContext.getContext().getUsersSIDs();
   }

   public String getServerIdentity() {
      return this.brokerContext.getContext().getServerIdentity();
   }

   public String getEncPassword() {
      return this.brokerContext.getContext().getEncPassword();
   }

   private boolean isCloudSession() {
      return this.brokerContext.getContext().isCloudSession();
   }

   /**
    * The first non-null connection id is cached for this handler's lifetime. A missing attribute
    * is not cached and is looked up again on each call.
    */
   public String getCapId() {
      if (this.cachedString == null) {
         Object capId = this.getSessionAttribute("capID");
         this.cachedString = capId != null ? capId.toString() : null;
      }

      return this.cachedString;
   }

   /**
    * Lookup order is the gateway selected for the context, then the tunnel's gateway id. A blank
    * or "unknown" id, or an IndexOutOfBoundsException while selecting, falls through to the
    * tunnel.
    */
   public String getSecurityGatewayId() {
      String gateway = null;
      PAEContext ctx = this.brokerContext != null ? this.brokerContext.getContext() : null;
      if (ctx != null) {
         try {
            GatewayInfo.Gateway selectedGateway = this.selectGateway(ctx);
            // When the selected gateway is this broker's own address and suppression is on (the
            // default), no gateway is used if there is no tunnel or the tunnel is a co-manager.
            if (brokerAddress != null && brokerAddress.equals(selectedGateway.getAddr()) && CommonConfiguration.getCommonConfiguration().getBoolNvp("cs-SuppressLocalGateway", true)) {
               log.trace("Gateway is this server - check co-manager status");

               try {
                  TunnelManager tunnel = (TunnelManager)this.getSessionAttribute("net.calvero.TunnelManager");
                  if (tunnel == null || tunnel.isCoManager()) {
                     log.debug("Not gatewaying");
                     return null;
                  }
               } catch (IllegalStateException e) {
                  // Without a session, processing continues with the selected gateway's id.
                  log.error("Unexpected exception - no session!");
               }
            }

            gateway = selectedGateway.getId();
            if (!StringUtils.isBlank(gateway) && !"unknown".equals(gateway)) {
               log.debug("Security Gateway ID set from broker session: {}", new Object[]{gateway});
               return gateway;
            }
         } catch (IndexOutOfBoundsException e) {
         }
      }

      log.debug("No gateway name on session - trying tunnel object");

      try {
         TunnelManager tunnel = (TunnelManager)this.getSessionAttribute("net.calvero.TunnelManager");
         if (tunnel != null) {
            // The tunnel's gateway id is returned as is, even if it is null.
            gateway = tunnel.getGatewayId();
            log.debug("Security Gateway ID set from tunnel session: {}", new Object[]{gateway});
            return gateway;
         }
      } catch (IllegalStateException e) {
         log.error("Unexpected exception - no session!");
      }

      log.warn("Cannot get gateway name");
      return null;
   }

   public boolean isUnauthenticatedAccess() {
      // This is false when there is no broker context or no context in it.
      PAEContext ctx = this.brokerContext != null ? this.brokerContext.getContext() : null;
      if (ctx != null) {
         return ctx.isUnauthenticatedAccess();
      } else {
         return false;
      }
   }

   public String getHybridLogonModeString() {
      PAEContext ctx = this.brokerContext != null ? this.brokerContext.getContext() : null;
      // "disabled" is returned when no context is available.
      return ctx != null ? ctx.getHybridLogonModeString() : "disabled";
   }

   public final boolean isAllowedForRequest(Map parameters) {
      return this.brokerContext.isAllowed(this.request, parameters);
   }
}
