/*
 * Decides, for linked-mode brokering, whether a user's global entitlements can be served from this
 * broker. hasBrokerableEntitlement fetches the entitlements that match the user's groups and runs
 * canBrokerEntitlement on each until one passes. That check rejects disabled entitlements. It then
 * compares the entitlement's assigned pods with the current pod or with a site's pods, depending
 * on the placement scope, and reads home sites through a HomeSiteManager built from the topology
 * manager. Last, it applies the tag policy against this server's broker tags. Both managers must
 * be set, through the two-argument constructor or the setters, before either check runs.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.filters.ServerConfiguration;
import com.solbevo.vdi.linkedmode.HomeSiteManager;
import com.solbevo.vdi.linkedmode.HomeSiteManager;
import com.solbevo.vdi.linkedmode.data.EntitledGEsDisabledException;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementManager;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.logger.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Auth utils for broker operations when linked mode is enabled.
 */
public class LinkedModeAuthUtils {
   private static final Logger logger = Logger.getLogger(LinkedModeAuthUtils.class);

   private TopologyManager topologyManager;
   private GlobalEntitlementManager globalEntitlementManager;
   private HomeSiteManager homeSiteManager;

   /**
    * Leaves all three managers null, so both setters must be called before any check; otherwise
    * the first manager call throws a NullPointerException.
    */
   LinkedModeAuthUtils() {
   }

   LinkedModeAuthUtils(final TopologyManager topologyManager, final GlobalEntitlementManager globalEntitlementManager) {
      this.topologyManager = topologyManager;
      this.globalEntitlementManager = globalEntitlementManager;
      this.homeSiteManager = new HomeSiteManager(this.topologyManager);
   }

   /**
    * Also rebuilds the home-site manager, so home-site lookups use the same topology manager as
    * the pod checks.
    */
   void setTopologyManager(final TopologyManager topologyManager) {
      this.topologyManager = topologyManager;
      this.homeSiteManager = new HomeSiteManager(this.topologyManager);
   }

   void setGlobalEntitlementManager(GlobalEntitlementManager globalEntitlementManager) {
      this.globalEntitlementManager = globalEntitlementManager;
   }

   //Checks if at least one of the global entitlements that the caller is entitled to can be brokered
   public final boolean hasBrokerableEntitlement(String name, final Set groups) {
      // Returns false only when no entitlement matches the groups. If some match but none passes
      // canBrokerEntitlement, it throws EntitledGEsDisabledException instead.
      List<GlobalEntitlement> globalEntitlements = globalEntitlementManager.getGlobalEntitlementsForUser(groups);
      if (globalEntitlements.isEmpty()) {
         logger.info("User is not entitled to any global entitlements");
         return false;
      }
      boolean canBrokerEntitlement = false;
      for (GlobalEntitlement globalEntitlement : globalEntitlements) {
         // Each check gets its own copy of groups, so whatever the home-site reading does to the
         // set can't reach the next entitlement or the caller. The loop stops at the first
         // entitlement that passes.
         if ((canBrokerEntitlement = canBrokerEntitlement(globalEntitlement, name, new HashSet(groups))) == true) {
            break;
         }
      }
      if (!canBrokerEntitlement) {
         StringBuilder stringBuilder = new StringBuilder("All global entitlements to which the user is entitled are either out of scope or disabled or without any associated pools. GE List [");
         for (GlobalEntitlement globalEntitlement : globalEntitlements) {
            stringBuilder.append(globalEntitlement.getFriendlyName()).append(",");
         }
         // Every name is followed by a comma, and the regex turns the last one into the closing
         // bracket: entitlements A and B give "GE List [A,B," and then "GE List [A,B]". The list
         // is never empty here, because that case returned earlier.
         String message = stringBuilder.toString().replaceAll(",$", "]");
         logger.info(message);
         throw new EntitledGEsDisabledException();
      }
      return true;
   }

   final boolean canBrokerEntitlement(final GlobalEntitlement globalEntitlement, final String username,
           final Set groups) {
      // Disabled entitlements are rejected before any topology or LDAP read.
      if (globalEntitlement.isDisabled()) {
         if (logger.isDebugEnabled()) {
            logger.debug("LMV: Can't broker disabled GE: " + globalEntitlement.getFriendlyName());
         }
         return false;
      }
      try {
         Pod currentPod = topologyManager.getCurrentPod();
         boolean canBrokerEntitlement = false;
         // An entitlement with no assigned pods skips every scope branch and is refused below.
         Collection assignedPodIds = globalEntitlementManager.getAssignedDesktopPodIds(globalEntitlement);
         if (!assignedPodIds.isEmpty()) {
            if (globalEntitlement.getPlacement() == GlobalEntitlement.Scope.LOCAL) {
               // LOCAL scope passes only if this broker's own pod is one of the assigned pods.
               if (assignedPodIds.contains(currentPod.getId())) {
                  canBrokerEntitlement = true;
               }
            } else if (globalEntitlement.getPlacement() == GlobalEntitlement.Scope.SITE) {
               // SITE scope passes if any pod of the chosen site is in the assigned set. For
               // example, home sites [S2, S1] with pods assigned only in S1 fail, because only S2
               // is checked.
               String userSite = null;
               if (globalEntitlement.isFromHome()) {
                  List userHomeSites = homeSiteManager.readHomeSites(globalEntitlement, username, groups, null);
                  //Checking for just the first home site
                  if (!userHomeSites.isEmpty()) {
                     userSite = (String) userHomeSites.get(0);
                  }
               }
               //Either the home site wasn't found or not on a from home entitlement so use
               //the user's current site.
               if (userSite == null) {
                  userSite = currentPod.getSiteId();
               }
               List<Pod> podsInSite = topologyManager.getPodsForSite(userSite);
               for (Pod podInSite : podsInSite) {
                  if (assignedPodIds.contains(podInSite.getId())) {
                     canBrokerEntitlement = true;
                     break;
                  }
               }
            } else if (globalEntitlement.getPlacement() == GlobalEntitlement.Scope.ANY) {
               if (globalEntitlement.isFromHome()) {
                  boolean restrictedToUsersHomeSite = false;
                  //Also check for cluster home site restriction
                  List userHomeSites = homeSiteManager.readHomeSites(globalEntitlement, username, groups, null);
                  // ANY scope passes outright unless three things hold: the entitlement is
                  // from-home, the user has a home site, and the global home-site restriction is
                  // on. Only then must an assigned pod lie in the first home site.
                  if (!userHomeSites.isEmpty() && LinkedModeDataUtil.GlobalPropertiesUtil.isRestrictedToHomeSites()) {
                     restrictedToUsersHomeSite = true;
                  }
                  if (restrictedToUsersHomeSite) {
                     String userSite = null;
                     userSite = (String) userHomeSites.get(0);
                     List<Pod> podsInSite = topologyManager.getPodsForSite(userSite);
                     for (Pod podInSite : podsInSite) {
                        if (assignedPodIds.contains(podInSite.getId())) {
                           canBrokerEntitlement = true;
                           break;
                        }
                     }
                  } else {
                     canBrokerEntitlement = true;
                  }
               } else {
                  canBrokerEntitlement = true;
               }
            }
         }
         // Also reached when no pods are assigned, whatever the scope, and for any other placement
         // value.
         // the global LDAP readers above may throw this without declaring it
         if (false) {
            throw (LdapAccessException) null;
         }
         if (!canBrokerEntitlement) {
            logger.info("LMV: Can't broker GE " + globalEntitlement.getFriendlyName()
                    + " as it doesn't have any pool assignments in scope " + globalEntitlement.getPlacement());
            return false;
         }
      } catch (HomeSiteManager.InvalidHomePolicyException e) {
         logger.info("LMV: Can't broker GE " + globalEntitlement.getFriendlyName()
                 + " as its home site policy isn't configured correctly: " + globalEntitlement.getPlacement());
         return false;
      } catch (LdapAccessException e) {
         logger.info("LMV: Can't broker GE " + globalEntitlement.getFriendlyName() + " as unable to read data from global LDAP");
         return false;
      }

      // The tag check runs only after the pod checks pass, against the tags configured for this
      // broker.
      Set brokerTags = ServerConfiguration.getServerConfiguration().getBrokerTags();
      if (!globalEntitlementManager.isTagPolicyMetForGE(globalEntitlement, brokerTags)) {
         logger.info("LMV: Can't broker GE " + globalEntitlement.getFriendlyName() + " as it is restricted by tag policy");
         return false;
      }
      return true;
   }
}
