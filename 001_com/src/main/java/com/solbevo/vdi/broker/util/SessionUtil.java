/*
 * Finds the current user's sessions on the farms behind their application pools and, when linked
 * mode is on, behind their global entitlements, then sends a disconnect to each session the
 * caller's matcher accepts. Farm identifiers come from "pae-Servers" values collected into a set,
 * so each farm is queried once. The desktop tracker supplies per-machine session lists for each
 * farm and user. Sessions are gathered first and disconnected afterwards, and any failure, checked
 * or not, propagates from disconnectSessions undeclared through sneakyThrow.
 */
package com.solbevo.vdi.broker.util;

import com.solbevo.vdi.broker.LinkedModeUtils;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineState;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.desktoptracker.TrackerState;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementManager;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.ob.broker.LocalizedMessageSourceFactory;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.RemoteSession.SessionDisconnectReason;
import com.solbevo.vdi.sessionclientapi.SessionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

import net.calvero.pae.profile.model.PAEContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to disconnect sessions for given entitlements.
 */
public class SessionUtil {
   /**
    * Limits the searches below to returning only the pae-Servers attribute.
    */
   private static final String[] serversAttributeNames = new String[]{"pae-Servers"};
   private static final Logger logger = Logger.getLogger(SessionUtil.class);

   /**
    * The Interface SessionMatcher.
    */
   public interface SessionMatcher {
      /**
       * Matches a session object to see if it should be disconnected. Implementations should return
       * true if it should be disconnected.
       *
       * @param remoteSession the RemoteSession object
       * @return true if the remoteSession should be disconnected
       */
      boolean matches(RemoteSession remoteSession);
   }

   /**
    * Disconnects sessions with the given entitlement, reason and matcher. Only disconnects those
    * sessions for which the provided matcher returns true.
    *
    * @param context                       context
    * @param disconnectReason              reason
    * @param sessionMatcher                matcher
    * @param deactivateOutsideEntitlements also consider global entitlements that are not
    *                                      applications
    * @return the number of sessions a disconnect was sent to
    */
   public static int disconnectSessions(PAEContext context, SessionDisconnectReason disconnectReason,
                                        SessionMatcher sessionMatcher, boolean deactivateOutsideEntitlements) {
      try {
         LocalizedMessageSource localizedMessageSource = LocalizedMessageSourceFactory.getInstance();
         Set<String> fingerPrints = new HashSet<>();
         // Each pae-ThinWinApp object's pae-Servers value is cast to String and taken whole as one
         // farm identifier.
         Map<String, Attributes> pools = localizedMessageSource.findByObjectClass(context, "pae-ThinWinApp", serversAttributeNames);

         for (Attributes attributes : pools.values()) {
            Attribute serverAttr = attributes.get("pae-Servers");
            if (serverAttr != null) {
               String servers = (String) serverAttr.get();
               if (servers != null) {
                  // Only null is skipped here, while the linked-mode branch also skips empty
                  // values.
                  fingerPrints.add(servers);
               }
            }
         }

         // Add farms for the global entitlements
         if (LinkedModeUtils.getInstance().isLMVEnabled()) {
            String[] searchAttributes = serversAttributeNames;
            String searchFilter = "(objectClass=pae-ThinWinApp)";
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setReturningAttributes(searchAttributes);
            // Subtree search under ou=Applications; the result is looked up below by the DNs in
            // each entitlement's local desktops.
            Map<String, Attributes> applications = localizedMessageSource.search(context, "ou=Applications", searchFilter, searchControls);

            GlobalEntitlementManager globalEntitlementManager = new GlobalEntitlementManager();
            // Entitlements are fetched for all of the user's SIDs, while the tracker lookup below
            // uses the single getUserSID.
            List<GlobalEntitlement> globalEntitlements = globalEntitlementManager.getGlobalEntitlementsForUser(new ArrayList<>(context.getUsersSIDs()));
            Set<String> farms = new HashSet<>();
            for (GlobalEntitlement globalEntitlement : globalEntitlements) {
               // Only applications, unless other entitlement types are included
               if (!deactivateOutsideEntitlements && globalEntitlement.getEntitlementType() != SessionType.APPLICATION) {
                  continue;
               }
               List<String> localDesktops = globalEntitlement.getLocalDesktops();
               for (String dn : localDesktops) {
                  // A DN absent from the search result contributes no farm.
                  Attributes resultSet = applications.get(dn);
                  if (resultSet != null) {
                     Attribute serverAttr = resultSet.get("pae-Servers");
                     if (serverAttr != null) {
                        String servers = (String) serverAttr.get();
                        if (!StringUtils.isEmpty(servers)) {
                           farms.add(servers);
                        }
                     }
                  }
               }
            }
            fingerPrints.addAll(farms);
         }

         DesktopTracker tracker = DesktopTracker.getInstance();
         List<RemoteSession> sessionsToDisconnect = new LinkedList<>();
         for (String fingerPrint : fingerPrints) {
            // Queried once per farm for the context's user SID; a null machine-state map means
            // that farm adds no sessions.
            TrackerState trackerState = tracker.getTrackerStateForPoolAndUser(fingerPrint, context.getUserSID(), false);
            if (trackerState.getMachineStates() != null) {
               for (MachineState machineState : trackerState.getMachineStates().values()) {
                  for (SessionInformation si : machineState.getSessions()) {
                     if (si != null) {
                        // Null sessions and sessions that yield no RemoteSession are skipped
                        // silently; sessions the matcher rejects are logged at debug with the CAP
                        // ID redacted.
                        RemoteSession rs = si.generateRemoteSession(machineState.getStatistics());
                        if (rs != null) {
                           if (sessionMatcher.matches(rs)) {
                              sessionsToDisconnect.add(rs);
                           } else {
                              if (logger.isDebugEnabled()) {
                                 logger.debug("Not disconnecting session: {} with CAP ID: {}",
                                         new Object[]{rs.getSessionId(), Redact.renderID(rs.getCapId())});
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         // Disconnects start only after every farm has been scanned, so a failure while scanning
         // sends none.
         int sessionsWereDisconnected = 0;
         for (RemoteSession sessionToDisconnect : sessionsToDisconnect) {
            // A session with a blank user SID is given the context's user SID before it is
            // disconnected.
            if (StringUtils.isBlank(sessionToDisconnect.getUserSid())) {
               // The session has no user SID, so assign the context's user to it.
               FarmImp.getFarm(null).setUserSid(sessionToDisconnect, context.getUserSID());
            }
            // Forever sessions can match but are neither disconnected nor counted; for example,
            // three matches with one forever session return 2.
            if (!sessionToDisconnect.isForeverSession()) {
               sessionToDisconnect.disconnectSession(disconnectReason);
               sessionsWereDisconnected++;
               logger.debug("Sent session disconnect for session: {}", new Object[]{sessionToDisconnect.getSessionId()});
            }
         }
         return sessionsWereDisconnected;
      } catch (Throwable thrown) {
         // Any Throwable is rethrown unchanged; the declared return type only lets this line be
         // written as a throw.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions (such as NamingException) without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so no throws clause is demanded.
      // Erasure makes the cast a no-op at runtime, so the original exception type escapes.
      throw (T) thrown;
   }
}
