/*
 * Keeps a regularly refreshed snapshot of replication health for each LDAP instance in the local
 * pod, keyed by instance name. startLDAPReplicationStatusUpdate registers for reconfigure
 * notifications and schedules StatusUpdateTask at a fixed rate. The period comes from the common
 * configuration and is clamped to 10–1440 minutes. Each run builds a fresh map through
 * ReplicationStatusUtils and swaps it in under lock, which readers also take. When the common
 * global properties change, onReconfigure rereads the period and restarts the schedule if it
 * differs.
 */
package com.solbevo.vdi.adamwrapper.utilities;

import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.adamwrapper.adam.ADAMConnectionBrokerManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.adamwrapper.objects.LDAPInstanceReplicationInfo;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/** This class is responsible for executing the repadmin command and update replication status of
 * all the instance at a regular interval.
 */
public class ReplicationStatusCollector implements IReconfigureNotification {

   private static final Logger log = Logger.getLogger(ReplicationStatusCollector.class);

   /**
    * Created eagerly, and the constructor is private, so getInstance is the only way to reach it.
    */
   private static ReplicationStatusCollector instance = new ReplicationStatusCollector();

   /**
    * Guards active, the map reference, the period and scheduledFuture; start, stop, restart, the
    * reconfigure check and the map swap all synchronize on it.
    */
   private final Object lock = new Object();

   /**
    * True between start and stop; it also mirrors whether this object is registered as a
    * TomcatWorkItem client.
    */
   private boolean active = false;
   /**
    * Replaced whole by each refresh rather than changed in place, so a reader under lock sees one
    * complete snapshot; it stays empty until the first run finishes.
    */
   private Map<String, LDAPInstanceReplicationInfo> replicationStatusByInstanceId = new HashMap<>();
   /**
    * Period the current schedule was built with; onReconfigure compares a freshly read value
    * against it to decide on a restart.
    */
   private int replicationStatusDataExpiry = DEFAULT_REPLICATION_DATA_EXPIRY_IN_MINUTES;

   /**
    * A single thread, so refresh runs never overlap; at a fixed rate a late run pushes the next
    * one back rather than running them together.
    */
   private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
   /**
    * Handle of the active schedule, cleared to null on stop.
    */
   private ScheduledFuture<?>       scheduledFuture;

   /**
    * Bounds for clamping the configured period, e.g. 5 becomes 10 and 2000 becomes 1440.
    */
   private static final int MIN_REPLICATION_DATA_EXPIRY_IN_MINUTES= 10;
   private static final int MAX_REPLICATION_DATA_EXPIRY_IN_MINUTES= 1440 ;
   private static final int DEFAULT_REPLICATION_DATA_EXPIRY_IN_MINUTES= 15;
   private static final String COMMON_CONFIGURATION_ID = "COMMON";

   /**
    * DN that a reconfigure event's normalized Target must match to trigger a period check.
    */
   private static String getDnCommonGlobalProperties() {
      return LdapPartitionUtil.getInstance().getCommonGlobalDNWithDcInLowercase(false);
   }

   private ReplicationStatusCollector() {}

   /**
    * Runnable given to the scheduler; if run ever throws, the executor suppresses all later runs
    * of this schedule.
    */
   private class StatusUpdateTask implements Runnable {

      @Override
      public void run() {
         updateReplicationStatusOfAllInstances();
      }

   }

   private boolean isActive() {
      return active;
   }

   /**
    * Registration follows the flag, so reconfigure events arrive only while the service is active;
    * callers hold lock.
    */
   private void setActive(boolean active) {
      this.active = active;
      if (active) {
         TomcatWorkItem.AddClient( this );
      } else {
         TomcatWorkItem.RemoveClient( this );
      }
   }

   /**
    * Returns early when no instances are listed, leaving the previous snapshot in place instead of
    * publishing an empty map.
    */
   private void updateReplicationStatusOfAllInstances() {
      List<String> allLDAPInstances = ADAMConnectionBrokerManager.Factory.getInstance().getAllBrokersNamesInLocalPod();
      String localPartitionDN = LdapPartitionUtil.getInstance().getApplicationPartition();

      if (allLDAPInstances == null || allLDAPInstances.size() == 0) {
         log.error("Unable to get the list of LDAP instances");
         return;
      }

      //If error happened to fetch any instance, still we need to calculate the replication status of
      //other instances. So Its better to create a new list and replace the old one , rather than merging the data with old list.
      Map<String, LDAPInstanceReplicationInfo> updatedReplicationStatusByInstanceId = new HashMap<>();

      // A lone instance has no replication partners, so a default info object is stored without
      // running repadmin.
      if (allLDAPInstances.size() == 1) {

         String instanceName = allLDAPInstances.get(0);
         updatedReplicationStatusByInstanceId.put(instanceName, new LDAPInstanceReplicationInfo(instanceName));
      } else {

         for (String ldapInstance : allLDAPInstances) {

            // Port 389 is fixed here, and each call can block for up to one minute waiting on
            // repadmin.
            LDAPInstanceReplicationInfo updatedInfo = getReplicationStatusForInstanceByRunningCommand(ldapInstance,
               389, localPartitionDN);
            updatedReplicationStatusByInstanceId.put(ldapInstance, updatedInfo);
         }
      }

      // Only the reference swap is locked; the slow commands above run outside it, so
      // getReplicationStatusForInstance is not held up by a refresh.
      synchronized (lock) {
         replicationStatusByInstanceId = updatedReplicationStatusByInstanceId;
      }
   }

   /**
    * Bypasses the cache and runs repadmin right away on the caller's thread, using the given port
    * and partition.
    */
   public LDAPInstanceReplicationInfo getReplicationStatusForInstanceWithPartition(String instanceName, int port,
      String applicationPartitionDn) {
      return getReplicationStatusForInstanceByRunningCommand(instanceName, port, applicationPartitionDn);
   }

   /**
    * Reads the cached snapshot; it yields null for a null name, an unknown instance, or any name
    * before the first refresh completes.
    */
   public LDAPInstanceReplicationInfo getReplicationStatusForInstance(String instanceName) {

      if (instanceName == null) {
         return null;
      }

      synchronized (lock) {
         return replicationStatusByInstanceId.get(instanceName);
      }
   }

   /**
    * The broker list is fetched again so ReplicationStatusUtils can return early when there is one
    * instance. The filter keeps naming contexts equal to the partition DN (ignoring case) or
    * containing CN=Configuration or CN=Schema (case-sensitive).
    */
   private LDAPInstanceReplicationInfo getReplicationStatusForInstanceByRunningCommand(String instanceName, int port,
      String applicationPartitionDn) {

      List<String> allLDAPInstances = ADAMConnectionBrokerManager.Factory.getInstance().getAllBrokersNamesInLocalPod();

      Predicate<String> partitionFilter = namingContext -> namingContext.equalsIgnoreCase(applicationPartitionDn)
         || namingContext.contains("CN=Configuration") || namingContext.contains("CN=Schema");

      return ReplicationStatusUtils.fetchReplicationStatus(instanceName, port, partitionFilter, applicationPartitionDn,
         allLDAPInstances);
   }

   /**
    * The initial delay is 0, so the first refresh starts at once on the scheduler thread; a call
    * while already active only logs.
    */
   public void startLDAPReplicationStatusUpdate() {

      synchronized (lock) {
         if (!isActive()) {
            setActive(true);
            replicationStatusDataExpiry = getReplicationStatusDataExpiryInMins();
            scheduledFuture = scheduler.scheduleAtFixedRate(new StatusUpdateTask(), 0, replicationStatusDataExpiry,
               TimeUnit.MINUTES);
            log.trace(String.format("Scheduling a ReplicationStatusUpdateTask to run for every %s minutes",
               Integer.toString(replicationStatusDataExpiry)));
         } else {
            log.info("isActive = true , Service is already running");
         }
      }
   }

   /**
    * cancel(true) interrupts a refresh that is in progress; the task is not run again after the
    * flag is cleared.
    */
   public void stopLDAPReplicationStatusUpdate() {

      synchronized (lock) {

         if (isActive()) {
            log.info("Stopping the update service");
            setActive(false);
            if(scheduledFuture != null){
               scheduledFuture.cancel(true);
               scheduledFuture = null;
            }

         } else {
            log.info("isActive = false , Service is already stopped");

         }
      }

   }

   /**
    * Monitors are reentrant, so the nested stop and start take lock again without deadlock; start
    * rereads the period from configuration.
    */
   private void restartLDAPReplicationStatusUpdate() {
      synchronized (lock) {
         if (isActive()) {
            log.info("Restarting the replication update task");
            stopLDAPReplicationStatusUpdate();
            startLDAPReplicationStatusUpdate();
         } else {
            log.info("isActive = false , Service is stopped, so not restarting it.");
         }

      }
   }

   public static ReplicationStatusCollector getInstance() {
      return instance;
   }

   @Override
   public void onReconfigure(String eventName, PropertyBag parameters) {

      // Only "Properties" events whose Target normalizes to the common global DN lead to a check;
      // other events return at once.
      String category = parameters.get("Category", "");
      // We are just interested in common configuration changes here.
      if (!"Properties".equalsIgnoreCase(category)) {
         return;
      }

      String targetDn = Util.normaliseDN(parameters.get("Target", ""));
      if (targetDn.equalsIgnoreCase(getDnCommonGlobalProperties())) {

         // The configuration read and any restart run on a new thread, so the notification caller
         // is not held up by them.
         final Thread thread = new Thread("ReplicationStatusDataExpiryChangeCheckProcess") {

            @Override
            public void run() {
               // Read outside lock; only the comparison and restart happen under it.
               int newReplicationStatusDataExpiry = getReplicationStatusDataExpiryInMins();
               synchronized (lock) {
                  if (newReplicationStatusDataExpiry != replicationStatusDataExpiry) {
                     log.trace("The expiry duration changed, restarting the update service");
                     restartLDAPReplicationStatusUpdate();
                  }
               }
            }
         };
         thread.start();
      }
   }

   /**
    * Falls back to 15 when ADAMServerException is thrown, then clamps: 0 gives 10, 20 stays 20,
    * and 3000 gives 1440.
    */
   private int getReplicationStatusDataExpiryInMins() {

      int timeOut = DEFAULT_REPLICATION_DATA_EXPIRY_IN_MINUTES;
      try (VDIContext context = VDIContext.getDefaultContext()) {
         final CommonConfiguration common = ADAMCommonConfigManager.Factory.getInstance()
            .getById(context, COMMON_CONFIGURATION_ID);
         timeOut = common.getReplicationStatusDataExpiryInMins();

      } catch (ADAMServerException e) {
         log.error("Error while reading common/pae-ReplicationStatusDataExpiryInMins");
         log.debug("Error while reading common/pae-ReplicationStatusDataExpiryInMins: ", e);
      }

      if (timeOut > MAX_REPLICATION_DATA_EXPIRY_IN_MINUTES) {
         log.info(String.format(
            "pae-ReplicationStatusDataExpiryInMins value is greater than supported value %s , so treating the value as %s",
            MAX_REPLICATION_DATA_EXPIRY_IN_MINUTES, MAX_REPLICATION_DATA_EXPIRY_IN_MINUTES));
         return MAX_REPLICATION_DATA_EXPIRY_IN_MINUTES;
      } else if (timeOut < MIN_REPLICATION_DATA_EXPIRY_IN_MINUTES) {
         log.info(String.format(
            "pae-ReplicationStatusDataExpiryInMins value is less than supported value %s , so treating the value as %s",
            MIN_REPLICATION_DATA_EXPIRY_IN_MINUTES, MIN_REPLICATION_DATA_EXPIRY_IN_MINUTES));
         return MIN_REPLICATION_DATA_EXPIRY_IN_MINUTES;
      }
      return timeOut;
   }
}
