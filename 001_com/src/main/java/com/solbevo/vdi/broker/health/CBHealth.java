/*
 * Gathers this broker's identity, version, session counts, resource usage, cluster quorum state
 * and directory partition status, and writes them into the broker's own entry in the BrokerHealth
 * tracker. runHealthUpdateLoop calls getBrokerHealth once a minute. getBrokerHealth fills a
 * tracker updater, pushes it with up to ten tries, and adds the entry afterwards if it did not
 * exist yet. The helpers answer through LDAP, local message-handler services and the registry.
 * Static state shared across calls holds the cached host identity, a counter that spaces out the
 * OS and tools checks, and the install date read once when the class loads.
 */
package com.solbevo.vdi.broker.health;

import static com.sun.jna.platform.win32.WinReg.HKEY_LOCAL_MACHINE;

import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.adamwrapper.objects.LDAPInstanceReplicationInfo;
import com.solbevo.vdi.adamwrapper.utilities.ReplicationStatusCollector;
import com.solbevo.vdi.broker.LinkedModeUtils;
import com.solbevo.vdi.broker.UnrecognizedXMLApiRequestCounter;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.common.admin.AdminSessionInfo;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.crl.CrlPrefetchServiceStatus;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.Version;
import com.solbevo.vdi.coreadmin.monitor.CBMonitor.NodeHealthReason;
import com.solbevo.vdi.coreadmin.monitor.CBMonitor.TrackerAttributes;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.DesktopTracker.ProtocolSessionData;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil.CommonConfigUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.onramp.MessageHandlerException;
import com.solbevo.vdi.sessionclientapi.SessionCounters;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.TrackerException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.sun.jna.platform.win32.Advapi32Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsagent.properties.WSProperties;

/**
 * Every member is static, so the cached identity and the tools-check counter are shared by all
 * callers in the process.
 */
public class CBHealth {
   private static Logger logger = Logger.getLogger(CBHealth.class);
   private static LdapContextManager ldapContextManager = LdapContextManager.getInstance();
   private static DesktopTracker desktopTracker = DesktopTracker.getInstance();
   private static final TrackerManager trackerManager = TrackerManager.getInstance();
   /**
    * Holds one object per broker, keyed by the upper-cased computer name that getBrokerHealth
    * sets.
    */
   private static final TrackerInstance brokerHealthTracker = trackerManager.getTrackerInstance("BrokerHealth");
   private static final WSProperties wsProperties = new WSProperties("", false);
   /**
    * Runs 0 through 9, advancing once per update attempt; the OS and tools values are refreshed
    * only when it is 0.
    */
   private static int toolsCheckCycle = 0;
   /**
    * Stays null until the first getBrokerHealth call, which also uses it as the signal to resolve
    * the IP and DNS name.
    */
   private static String computerName = null;
   /**
    * These keep "unknown" when their lookup throws, and the lookup is made only on the first call,
    * so a failed lookup is not retried later.
    */
   private static String ipAddress = "unknown";
   private static String dnsName = "unknown";
   /**
    * Final and assigned only by the static initializer at the end of the class; null when the
    * registry scan finds no install date.
    */
   private static final String productInstallDate;

   /**
    * Reads pae-ClusterName from the Common global properties entry and returns "unknown" when the
    * entry or attribute is missing or when any exception occurs, which is only logged at debug
    * level.
    */
   private static String getClusterName() {
      String clusterName = "unknown";
      LdapContext ldap = null;
      String clusterInfoDn = "CN=Common,OU=Global,OU=Properties";

      try {
         ldap = ldapContextManager.getLdapContext();
         Attributes attrs = ldap.getAttributes(clusterInfoDn, new String[]{"cn", "pae-ClusterName"});
         Attribute clusterNameAttr = attrs.get("pae-ClusterName");
         if (clusterNameAttr != null) {
            clusterName = (String)clusterNameAttr.get();
         }
      } catch (NameNotFoundException e) {
         logger.debug("Could not find cluster information in ADAM", e);
      } catch (Exception e) {
         logger.debug("Could not access cluster information in ADAM", e);
      } finally {
         // Hands the context to Util.closeContext on every path, including after a failed read.
         Util.closeContext(ldap, true);
      }

      return clusterName;
   }

   /**
    * Does no registry access itself; it returns the value captured once at class load.
    */
   public static String getProductInstallDateFromRegistry() {
      return productInstallDate;
   }

   public static void getBrokerHealth() {
      // The computer name is upper-cased so it matches the tracker key and the name check in the
      // session filter below.
      if (computerName == null) {
         computerName = HealthUtil.getComputerName().toUpperCase();

         try {
            ipAddress = NetworkAddressUtil.getIPAddress();
         } catch (Exception e) {
            logger.debug("Could not obtain IP address for broker to report via health");
         }

         try {
            dnsName = WinAuthUtils.getLocalComputerName();
         } catch (Exception e) {
            logger.debug("Could not obtain DNS name for broker to report via health");
         }
      }

      boolean createAttempt = false;
      // A missing entry is built locally and filled first; it is added to the tracker only after
      // the update loop, so it already carries data when it is added.
      TrackerObject trackerObject = brokerHealthTracker.getTrackerObject(computerName);
      if (trackerObject == null) {
         trackerObject = new TrackerObject(computerName);
         createAttempt = true;
         if (logger.isDebugEnabled()) {
            logger.debug("Adding new tracker object for " + computerName + " in BrokerHealth tracker");
         }
      }

      TrackerException ex = null;

      TrackerObject.Updater trackerObjectUpdater;
      // Up to ten attempts; each attempt rebuilds the whole updater from fresh readings, and a
      // successful push breaks out with ex cleared.
      for(int i = 0; i < 10; ++i) {
         trackerObjectUpdater = trackerObject.getUpdater();
         // Stamps the attempt time in milliseconds, so a reader can see how stale the entry is.
         trackerObjectUpdater.setLong("HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis());
         trackerObjectUpdater.setString(TrackerAttributes.ATTR_BROKER_VERSION.toString(), Version.getVersion());
         trackerObjectUpdater.setString(TrackerAttributes.ATTR_BROKER_BUILD.toString(), Version.getBuild());
         trackerObjectUpdater.setString(TrackerAttributes.ATTR_BROKER_IP.toString(), ipAddress);
         trackerObjectUpdater.setString(TrackerAttributes.ATTR_BROKER_DNS.toString(), dnsName);
         trackerObjectUpdater.setString(TrackerAttributes.ATTR_BROKER_NETBIOSNAME.toString(), computerName);
         trackerObjectUpdater.setString(TrackerAttributes.ATTR_BROKER_CLUSTERID.toString(), getClusterName());
         ProtocolSessionData data = desktopTracker.getProtocolSessionData();
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_RDP_NUM_SESSIONS.toString(), data.gatewayedRDPSessions.size());
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_PSG_NUM_SESSIONS.toString(), data.gatewayedPCOIPSessions.size());
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BSG_NUM_SESSIONS.toString(), data.gatewayedBLASTSessions.size());
         // The agent-side totals add gatewayed and non-gatewayed sessions; for example 3 gatewayed
         // plus 4 direct RDP sessions reports 7, while the gateway attribute above reports 3.
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_AGENT_RDP_NUM_SESSIONS.toString(), data.nonGatewayedRDPSessions.size() + data.gatewayedRDPSessions.size());
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_AGENT_PCOIP_NUM_SESSIONS.toString(), data.nonGatewayedPCOIPSessions.size() + data.gatewayedPCOIPSessions.size());
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_AGENT_BLAST_NUM_SESSIONS.toString(), data.nonGatewayedBLASTSessions.size() + data.gatewayedBLASTSessions.size());
         Map<String, AdminSessionInfo> sessionMap = AdminUtils.getSessionInformation();
         List<AdminSessionInfo> sessionInfoList = new ArrayList();
         Iterator sessionIterator = sessionMap.values().iterator();

         // Count only the sessions handled by this broker
         while(sessionIterator.hasNext()) {
            AdminSessionInfo sessionInfo = (AdminSessionInfo)sessionIterator.next();
            // Only the server name of each session's first entry is checked, and the comparison
            // ignores case because computerName was upper-cased.
            if (sessionInfo.getSessionEntries().get(0).getServerName().equalsIgnoreCase(computerName)) {
               sessionInfoList.add(sessionInfo);
            }
         }

         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_UNRECOGNIZED_XML_API_REQUEST.toString(), UnrecognizedXMLApiRequestCounter.get());
         // The broker session count is the number of sessions kept by the filter above, not the
         // size of the whole session map.
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_NUM_SESSIONS.toString(), sessionInfoList.size());
         SessionCounters counters = desktopTracker.getSessionCounters();
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_NUM_SESSION_HIGH.toString(), counters.getNumSessionsHigh());
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_NUM_SVI_SESSIONS.toString(), counters.getNumSviSessions());
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_NUM_SVI_SESSIONS_HIGH.toString(), counters.getNumSviSessionsHigh());
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_HACONTROL_SUPPORT.toString(), ADAMCommonConfigManager.HAControlSupport.SUPPORTED.getValue());

         try {
            PropertyBag req = new PropertyBag();
            PropertyBag res = new PropertyBag();
            // The perfmon service returns each metric as a string in res under the keys read
            // below.
            MessageHandler.SendMsg("perfmon", "collectCpuAndMem", req, res);
            // Each value goes through Integer.parseInt, so an empty or non-numeric string throws
            // NumberFormatException; the catch below then skips this metric and every metric after
            // it for this attempt.
            Integer cpuUsage = res.get("CPU", "") == null ? null : Integer.parseInt(res.get("CPU", ""));
            trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_CPU_USAGE_PERCENTAGE.toString(), cpuUsage);
            Integer memoryUsage = res.get("MEM", "") == null ? null : Integer.parseInt(res.get("MEM", ""));
            trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_MEOMRY_USAGE_PERCENTAGE.toString(), memoryUsage);
            Integer totalMemory = res.get("TOTAL_MEMORY", "") == null ? null : Integer.parseInt(res.get("TOTAL_MEMORY", ""));
            trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_TOTAL_MEMORY.toString(), totalMemory);
            Integer freeMemory = res.get("FREE_MEMORY", "") == null ? null : Integer.parseInt(res.get("FREE_MEMORY", ""));
            trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_FREE_MEMORY.toString(), freeMemory);
            Integer procQueLen = res.get("PROCESSOR_QUEUE_LENGTH", "") == null ? null : Integer.parseInt(res.get("PROCESSOR_QUEUE_LENGTH", ""));
            trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_PROCESSOR_QUEUE_LENGTH.toString(), procQueLen);
            Integer inPages = res.get("PAGES_INPUT_PER_SEC", "") == null ? null : Integer.parseInt(res.get("PAGES_INPUT_PER_SEC", ""));
            trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_PAGES_INPUT_PER_SEC.toString(), inPages);
            Integer outPages = res.get("PAGES_OUTPUT_PER_SEC", "") == null ? null : Integer.parseInt(res.get("PAGES_OUTPUT_PER_SEC", ""));
            trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_PAGES_OUTPUT_PER_SEC.toString(), outPages);
            Integer diskIops = res.get("DISK_IOPS", "") == null ? null : Integer.parseInt(res.get("DISK_IOPS", ""));
            trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_DISK_IOPS.toString(), diskIops);
            Integer diskQueueLen = res.get("CURRENT_DISK_QUEUE_LENGTH", "") == null ? null : Integer.parseInt(res.get("CURRENT_DISK_QUEUE_LENGTH", ""));
            trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_DISK_QUEUE_LENGTH.toString(), diskQueueLen);
            Integer avgDiskRead = res.get("AVG_DISK_SEC_PER_READ", "") == null ? null : Integer.parseInt(res.get("AVG_DISK_SEC_PER_READ", ""));
            trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_AVG_DISK_SEC_PER_READ.toString(), avgDiskRead);
            Integer avgDiskSecPerWrite = res.get("AVG_DISK_SEC_PER_WRITE", "") == null ? null : Integer.parseInt(res.get("AVG_DISK_SEC_PER_WRITE", ""));
            trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_AVG_DISK_SEC_PER_WRITE.toString(), avgDiskSecPerWrite);
         } catch (Exception e) {
            logger.debug("Error occurred during setting broker resources data", e);
         }

         trackerObjectUpdater.setString(TrackerAttributes.ATTR_CRL_SERVICE_STATUS.toString(), CrlPrefetchServiceStatus.getCrlServiceStatus().name());
         boolean isServerOnline = TrackerManager.State.ONLINE == trackerManager.getCurrentState();
         // When the tracker is not ONLINE the server count is 0 and the cluster check below is
         // skipped, leaving the node marked as unable to form a cluster.
         int numVdmServers = isServerOnline ? PoolManager.GetPoolManager().getVdmServersForAgent().size() : 0;
         int currentClusterMemberCount = trackerManager.getAllNodeNames().size();
         boolean splitBrainCheckEnabled = CommonConfiguration.getCommonConfiguration().getBoolNvp("cs-splitBrainCheckEnabled", true);
         boolean clusterWorkingProperly = false;
         if (isServerOnline) {
            // A cluster of more than two servers needs a majority of its members to be reachable
            int minimumRequiredForExistingCluster = numVdmServers / 2 + 1;
            // For example, with 5 known servers the minimum is 5/2+1 = 3, so 2 reachable members
            // fails the check; with 2 or fewer servers, or with cs-splitBrainCheckEnabled false,
            // any online node passes.
            if (numVdmServers <= 2 || !splitBrainCheckEnabled || currentClusterMemberCount >= minimumRequiredForExistingCluster) {
               clusterWorkingProperly = true;
            }
         }

         // A healthy node writes a null reason, which replaces any CANNOT_FORM_CLUSTER value left
         // by an earlier update.
         trackerObjectUpdater.setString(TrackerAttributes.ATTR_NODE_HEALTH_REASON.name(), clusterWorkingProperly ? null : NodeHealthReason.CANNOT_FORM_CLUSTER.name());
         // Boolean.FALSE asks about the local LDAP instance; the global instance is checked below
         // only when linked mode is enabled.
         if (isSchemaMaster(Boolean.FALSE)) {
            trackerObjectUpdater.setString(TrackerAttributes.ATTR_LOCAL_SCHEMA_MASTER.toString(), "true");
         } else {
            trackerObjectUpdater.setString(TrackerAttributes.ATTR_LOCAL_SCHEMA_MASTER.toString(), "false");
         }

         // With linked mode off the global schema-master attribute is not written at all, so any
         // earlier value in the entry is left in place.
         boolean isLmvEnabled = LinkedModeUtils.getInstance().isLMVEnabled();
         if (isLmvEnabled) {
            if (isSchemaMaster(Boolean.TRUE)) {
               trackerObjectUpdater.setString(TrackerAttributes.ATTR_GLOBAL_SCHEMA_MASTER.toString(), "true");
            } else {
               trackerObjectUpdater.setString(TrackerAttributes.ATTR_GLOBAL_SCHEMA_MASTER.toString(), "false");
            }
         }

         // Bit mask describing the state of the application partitions; bit 0 is always set
         int partitionMigrationData = 0;
         PropertyBag req = new PropertyBag();
         PropertyBag res = new PropertyBag();
         // The reply carries the created, present, in-use and in-sync flags and the partition
         // names that the builders below read.
         MessageHandler.SendMsg("AdamPartitionManager", "reviseApplicationPartitionsStatus", req, res);
         partitionMigrationData |= 1;
         // New global partition bits are 5 created, 13 in use, 6 replication green and 7 in sync;
         // for example created, in use, not green and in sync gives 32 + 8192 + 0 + 128 = 8352.
         partitionMigrationData |= buildPartitionFlags(res, "NewGlobalPartitionCreated", "newGlobalPartitionName", "NewGlobalPartitionInUse", "NewGlobalPartitionInSync", 22389, 5, 13, 6, 7);
         // New local partition bits are 8 created, 12 in use, 9 replication green and 10 in sync,
         // checked on port 389.
         partitionMigrationData |= buildPartitionFlags(res, "NewLocalPartitionCreated", "newLocalPartitionName", "NewLocalPartitionInUse", "NewLocalPartitionInSync", 389, 8, 12, 9, 10);
         // Old partitions have no created or in-use bits; old local uses bit 3 for replication and
         // bit 1 for sync, old global uses bits 4 and 2. With only the old local partition
         // present, green and in sync, the total is 1 + 8 + 2 = 11.
         partitionMigrationData |= buildOldPartitionFlags(res, "OldLocalPartitionPresent", "OldLocalPartitionName", "OldLocalPartitionInSync", 389, 3, 1);
         partitionMigrationData |= buildOldPartitionFlags(res, "OldGlobalPartitionPresent", "OldGlobalPartitionName", "OldGlobalPartitionInSync", 22389, 4, 2);
         // Bit 11 is set only when the old global partition is present and the pod's pae-Wait flag
         // is 1.
         if (res.getBool("OldGlobalPartitionPresent", false)) {
            partitionMigrationData |= (isEntitlementUpdateSyncInCurrentPod() ? 1 : 0) << 11;
         }

         logger.trace("Setting partition migration data to : {}", new Object[]{partitionMigrationData});
         trackerObjectUpdater.setInteger(TrackerAttributes.ATTR_BROKER_PARTITION_MIGRATION_DATA.toString(), partitionMigrationData);
         trackerObjectUpdater.setString(TrackerAttributes.ATTR_BROKER_INSTALL_DATE.toString(), getProductInstallDateFromRegistry());
         String productName;
         // OS version and tools status are only refreshed every tenth update
         if (toolsCheckCycle == 0) {
            productName = wsProperties.getPropertyEx("HKLM\\Software\\Microsoft\\Windows NT\\CurrentVersion", "ProductName", (String)null);
            trackerObjectUpdater.setString(TrackerAttributes.ATTR_BROKER_OS_VERSION.toString(), productName);

            try {
               // The tools status is looked up only when a tools InstallPath exists in the
               // registry; otherwise the status attribute is written as null.
               productName = wsProperties.getPropertyEx("HKLM\\SOFTWARE\\VMware, Inc.\\VMware Tools", "InstallPath", (String)null);
               if (productName != null && !productName.isEmpty()) {
                  PropertyBag pbInput = new PropertyBag();
                  pbInput.set("SERVICE_NAME", "VMTools");
                  PropertyBag pbOutput = new PropertyBag();
                  int cmdRetCode = MessageHandler.SendMsg("ws_admin", "getServiceStatus", pbInput, pbOutput);
                  // A non-zero return code is turned into an exception so the catch below logs it,
                  // and the tools status is not updated on that cycle.
                  if (cmdRetCode != 0) {
                     throw new MessageHandlerException(String.format("command execution error: %s", pbOutput.formatError(cmdRetCode)));
                  }

                  String vmToolStatus = pbOutput.get("SERVICE_STATUS", "");
                  trackerObjectUpdater.setString(TrackerAttributes.ATTR_BROKER_TOOLS_STATUS.toString(), vmToolStatus);
               } else {
                  logger.debug("VMware Tools is not installed");
                  trackerObjectUpdater.setString(TrackerAttributes.ATTR_BROKER_TOOLS_STATUS.toString(), (String)null);
               }
            } catch (Exception e) {
               logger.error("Error occurred during setting tools resources data {}", new Object[]{e.getMessage()});
            }
         }

         // The counter wraps from 10 back to 0, so the OS and tools checks run on every tenth
         // attempt, failed attempts included.
         ++toolsCheckCycle;
         if (toolsCheckCycle == 10) {
            toolsCheckCycle = 0;
         }

         try {
            // Sets ex to null before breaking, so the error report after the loop only runs when
            // the last attempt failed.
            trackerObject.pushUpdates(trackerObjectUpdater);
            ex = null;
            break;
         } catch (TrackerException e) {
            logger.debug("Failed to update tracker for " + computerName + ", attempt number=" + i);
            ex = e;
            // A permanent failure stops retrying at once and leaves ex set for the error log
            // below.
            if (e.isPermanent()) {
               break;
            }

            // count returns false only when interrupted, which also ends the retries.
            if (!count(i)) {
               break;
            }
         }
      }

      // This is reached with ex set after a permanent failure, an interrupt, or ten failed
      // attempts.
      if (ex != null) {
         logger.debug("Failed to perform update on tracker BrokerHealth for " + computerName, ex);
         logger.error("Failed to perform update on health tracker for connection broker entry " + computerName);
      }

      // Runs even when every push failed, so a new entry may be added carrying only what the
      // updater left in the local object.
      if (createAttempt) {
         AddException addExcp = null;

         for(int i = 0; i < 10; ++i) {
            try {
               if (logger.isDebugEnabled()) {
                  logger.debug("Adding tracker object " + computerName);
               }

               // The second argument is passed as false; retries follow the same permanent-failure
               // and backoff rules as the update loop.
               brokerHealthTracker.addTrackerObject(trackerObject, false);
               addExcp = null;
               break;
            } catch (AddException e) {
               logger.debug("Information for broker " + computerName + " could not be created in tracker BrokerHealth");
               addExcp = e;
               if (e.isPermanent()) {
                  break;
               }

               if (!count(i)) {
                  break;
               }
            }
         }

         if (addExcp != null) {
            logger.debug("Information for broker " + computerName + " could not be created in tracker BrokerHealth", addExcp);
            logger.error("Information for broker " + computerName + " could not be created in tracker");
         }
      }

   }

   /**
    * Sleeps retryCount * 10 ms.
    *
    * @return false when interrupted, with the interrupt flag restored
    */
   private static boolean count(int retryCount) {
      try {
         // The delay grows with each try: 0, 10, 20 ms and so on, so ten failed attempts wait 450
         // ms in total.
         Thread.sleep((long)(retryCount * 10));
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return false;
      }
      return true;
   }

   /**
    * Never returns; it calls getBrokerHealth every 60 seconds and only logs exceptions, so one
    * failed update does not end the loop.
    */
   public static void runHealthUpdateLoop() {
      while(true) {
         if (logger.isTraceEnabled()) {
            logger.trace("Updating domain health information");
         }

         try {
            getBrokerHealth();
         } catch (Exception e) {
            logger.debug("Failed to update broker health", e);
         }

         // An interrupted sleep is logged and the loop goes on, so an interrupt does not stop the
         // health updates.
         try {
            Thread.sleep(60000L);
         } catch (Exception e) {
            logger.debug("Sleep interrupted during domainHealthUpdate()", e);
         }
      }
   }

   private static boolean isSchemaMaster(Boolean isLmvLdapRequested) {
      String localDnsName = getDnsNameForLdapType(isLmvLdapRequested);
      // An empty local DNS name counts as not master, so two failed lookups that both return empty
      // strings do not report a match.
      return !localDnsName.isEmpty() && localDnsName.equals(getSchemaMasterName(isLmvLdapRequested));
   }

   /**
    * Asks the ws_admin service for the DNS name of this node's local or global LDAP instance; a
    * non-zero return code is only logged.
    */
   private static String getDnsNameForLdapType(Boolean isLmvLdapRequested) {
      PropertyBag outParamLdapInfo = new PropertyBag();
      PropertyBag ldapParamsToMatch = new PropertyBag();
      ldapParamsToMatch.add("LdapType", isLmvLdapRequested ? "GlobalLdap" : "LocalLdap");
      int rc = MessageHandler.SendMsg("ws_admin", "getNodeInfoOfLocalInstance", ldapParamsToMatch, outParamLdapInfo);
      if (rc != 0) {
         logger.debug("Error while getting Local LDAP instance DNS name.");
      }

      // Returns an empty string when the reply has no DnsName, including after a failed call.
      return outParamLdapInfo.get("DnsName", "");
   }

   /**
    * Sends the same LdapType choice to ws_admin and returns the reported schema master, or an
    * empty string when the reply has none.
    */
   private static String getSchemaMasterName(Boolean global) {
      PropertyBag res = new PropertyBag();
      PropertyBag req = new PropertyBag();
      req.add("LdapType", global ? "GlobalLdap" : "LocalLdap");
      int rc = MessageHandler.SendMsg("ws_admin", "getSchemaMasterFromLocalNode", req, res);
      if (rc != 0) {
         logger.debug("Error while getting schema master name.");
      }

      String schemaMaster = res.get("SchemaMaster", "");
      return schemaMaster;
   }

   /**
    * Returns 0 when the partition was not created; otherwise it sets the created bit and the
    * in-use, replication and sync bits from the reply, each shifted to the bit position given by
    * the caller.
    */
   private static int buildPartitionFlags(PropertyBag res, String createdKey, String nameKey, String inUseKey, String syncKey, int port, int createdBit, int inUseBit, int replicationBit, int syncBit) {
      if (!res.getBool(createdKey, false)) {
         return 0;
      } else {
         String partitionName = res.get(nameKey, "");
         boolean inUse = res.getBool(inUseKey, false);
         boolean inSync = res.getBool(syncKey, false);
         int partitionFlags = 0;
         partitionFlags |= 1 << createdBit;
         partitionFlags |= (inUse ? 1 : 0) << inUseBit;
         partitionFlags |= (isReplicationGreen(partitionName, port) ? 1 : 0) << replicationBit;
         partitionFlags |= (inSync ? 1 : 0) << syncBit;
         return partitionFlags;
      }
   }

   /**
    * Same pattern for partitions left from before a migration, with only replication and sync
    * bits, and 0 when the partition is absent.
    */
   private static int buildOldPartitionFlags(PropertyBag res, String presentKey, String nameKey, String syncKey, int port, int replicationBit, int syncBit) {
      if (!res.getBool(presentKey, false)) {
         return 0;
      } else {
         String partitionName = res.get(nameKey, "");
         boolean inSync = res.getBool(syncKey, false);
         int partitionFlags = 0;
         partitionFlags |= (isReplicationGreen(partitionName, port) ? 1 : 0) << replicationBit;
         partitionFlags |= (inSync ? 1 : 0) << syncBit;
         return partitionFlags;
      }
   }

   private static boolean isReplicationGreen(String partitionName, int port) {
      LDAPInstanceReplicationInfo replicationInfo = ReplicationStatusCollector.getInstance().getReplicationStatusForInstanceWithPartition(computerName, port, partitionName);
      // Only a GREEN status for this computer's instance on the given port and partition counts; a
      // null result counts as not green.
      return replicationInfo != null && "GREEN".equals(replicationInfo.getStatus().name());
   }

   /**
    * Returns true only when a pod entry matching the local pod GUID has pae-Wait equal to 1; a
    * missing GUID, an LDAP access failure, a null result or no such entry all return false.
    */
   public static boolean isEntitlementUpdateSyncInCurrentPod() {
      String podGUID = CommonConfigUtil.getLocalPodId();
      if (podGUID == null) {
         logger.debug("Local pod GUID not available (CPA may not be configured)");
         return false;
      } else {
         List<Attributes> list;
         try {
            LdapUtil ldapUtil = new LdapUtil();
            list = ldapUtil.searchOneLevelFromGlobalLdap("OU=Pod,OU=Properties", LdapUtil.constructAttributeValueFilterString("cn", podGUID));
         } catch (LdapAccessException e) {
            logger.debug("Failed to access global LDAP to check pod wait state", e);
            return false;
         }

         if (list != null) {
            Iterator podIterator = list.iterator();

            while(podIterator.hasNext()) {
               Attributes attributes = (Attributes)podIterator.next();
               int wait = LdapUtil.getIntAttr(attributes, "pae-Wait", 0);
               if (wait == 1) {
                  logger.debug("Pod {} local entitlement sync is not complete", new Object[]{podGUID});
                  return true;
               }
            }
         }

         logger.debug("Pod {} local entitlement sync is complete", new Object[]{podGUID});
         return false;
      }
   }

   static {
      // Runs once at class load: scans the Uninstall subkeys under HKEY_LOCAL_MACHINE for the
      // connection server's DisplayName and keeps its InstallDate.
      String regInstallDate = null;
      if (Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall")) {
         String[] keys = Advapi32Util.registryGetKeys(HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
         String[] keyArray = keys;
         int keyCount = keys.length;

         for(int index = 0; index < keyCount; ++index) {
            String key = keyArray[index];
            String completeKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall" + "\\" + key;
            if (Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE, completeKey, "DisplayName")) {
               String displayName = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, completeKey, "DisplayName");
               // The display name must match exactly, case included; subkeys without a DisplayName
               // value are skipped.
               if (displayName.equals("Solbevo Horizon Connection Server")) {
                  if (Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE, completeKey, "InstallDate")) {
                     regInstallDate = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, completeKey, "InstallDate");
                  }
                  // The scan stops at the first matching product even when it has no InstallDate,
                  // so the date stays null in that case.
                  break;
               }
            }
         }

         if (regInstallDate != null) {
            logger.trace("Found installdate: {}", new Object[]{regInstallDate});
         } else {
            logger.trace("InstallDate not found in the registry.");
            regInstallDate = null;
         }
      } else {
         logger.error("Registry path does not exist for product install date.");
      }

      // Assigned once on every path, as the final field requires; it is null when the Uninstall
      // key is missing or no date was found.
      productInstallDate = regInstallDate;
   }
}
