package com.solbevo.vdi.agentautoupgrade;

import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AAUMachineState;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AAUTaskTrackerAttr;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.RemoveException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.UpdateException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Singleton over the tracker named AAU_TRACKER, holding one tracker object per task ID.
 */
public final class AgentAutoUpgradeTrackerHelper {

   private static final Logger
      log =
      Logger.getLogger(AgentAutoUpgradeTrackerHelper.class);
   /**
    * Upper bound on attempts in every retry loop here. Attempts run back to back with no delay.
    * Once they are used up, the method returns without throwing.
    */
   private static final int MAX_RETRIES_TRACKER = 10;
   public static final String AAU_TRACKER_NAME = "AAU_TRACKER";

   private static final TrackerManager manager = TrackerManager.getInstance();
   private static final TrackerInstance taskInfoTracker =
      manager.getTrackerInstance(AAU_TRACKER_NAME);

   private static final AgentAutoUpgradeTrackerHelper INSTANCE =
      new AgentAutoUpgradeTrackerHelper();

   private AgentAutoUpgradeTrackerHelper() {
      // Intentionally blank
   }

   public static AgentAutoUpgradeTrackerHelper getInstance() {
      return INSTANCE;
   }

   /**
    * Checks if a tracker object with the specified ID exists in the tracker.
    * @param trackerObjectId the ID of the tracker object to check for existence
    * @return true if the tracker object exists, false otherwise
    */
   public boolean taskTrackerObjExists(String trackerObjectId) {
      return (taskInfoTracker.getTrackerObject(trackerObjectId) != null);
   }

   /**
    * Retrieves the task entity associated with the specified task ID.
    * @param taskId the ID of the task to retrieve
    * @return the task entity if it exists, or null if no task is found with the given ID
    */
   public AgentAutoUpgradeTaskTrackerEntity getTaskTrackerEntity(String taskId) {

      TrackerObject trackerObject = taskInfoTracker.getTrackerObject(taskId);
      return trackerObject == null ? null : new AgentAutoUpgradeTaskTrackerEntity(trackerObject);
   }


   /**
    * Updates or creates a tracker object for the specified task ID in the task information tracker.
    * @param taskId               the ID of the task to update in the tracker
    * @param taskTrackerUpdaterMap a map containing AAUTaskTrackerAttr attributes and their updated
    *                              values
    * @param machineStateUpdaterMap a map containing AAUMachineState states and lists of corresponding
    *                              machines to update
    */
   public void updateTaskTracker(String taskId,
                                        Map<AAUTaskTrackerAttr, Object> taskTrackerUpdaterMap,
                                        Map<AAUMachineState, Object> machineStateUpdaterMap) {
      // Creates the tracker object first when the task ID is not yet tracked.
      TrackerObject trackerObject = createAndGetTrackerObject(taskId);
      if (trackerObject == null) {
         log.debug("Skipping updates for agent upgrade task {} as its tracker object was not added",
                   taskId);
         return;
      }

      //get updater from tracker object
      TrackerObject.Updater updater = trackerObject.getUpdater();

      if (taskTrackerUpdaterMap != null && !taskTrackerUpdaterMap.isEmpty()) {
         taskTrackerUpdaterMap.forEach((aauTaskTrackerAttr, updatedObject) -> {
             switch (aauTaskTrackerAttr) {
                 // Time attributes must be passed as Long, or the cast throws ClassCastException.
                 // Everything else is stored as text via String.valueOf, which is why the entity
                 // parses numbers, booleans and enums back from strings. Enum values read back
                 // with valueOf only if their toString is the constant name.
                 case START_TIME, END_TIME, COMPLETION_TIME, BATCH_START_TIME ->
                         updater.setLong(aauTaskTrackerAttr.toString(), (Long) updatedObject);
                 default -> updater.setString(aauTaskTrackerAttr.toString(),
                         String.valueOf(updatedObject));
             }
         });
      }

      if (machineStateUpdaterMap != null && !machineStateUpdaterMap.isEmpty()) {
         // Values must be List<String>; the unchecked cast does not fail until used. Use
         // getMachineStateUpdaterListFromMap to build "DN:status" lists.
         machineStateUpdaterMap
            .forEach((aauMachineState, updatedObject) -> updater.setStringList(aauMachineState.toString(),
                                                                               (List<String>) updatedObject));
      }

      // All attribute and list changes go out in a single push.
      pushUpdates(taskId, updater);
   }

   /**
    * Creates or retrieves a tracker object for the specified task ID. This method checks if a
    * tracker object with the given task ID exists in the tracker. If it exists, it returns the
    * existing tracker object. If not, it creates a new tracker object, attempting to add it with
    * retries in case of a failure. If the error is permanent, it logs the failure.
    *
    * @param taskId the ID of the task for which the tracker object is created or retrieved
    * @return the tracker object associated with the specified task ID, or null if it could not
    *         be added
    */
   private TrackerObject createAndGetTrackerObject(String taskId) {

      TrackerObject trackerObject;

      List<String> trackerObjectIds = taskInfoTracker.getTrackerObjectIds();

      if (!trackerObjectIds.isEmpty() && trackerObjectIds.contains(taskId)) {
         trackerObject = taskInfoTracker.getTrackerObject(taskId);
      } else {
         trackerObject = new TrackerObject(taskId);
         int retryCount = 0;
         while (retryCount < MAX_RETRIES_TRACKER) {
            try {
                // If every attempt fails, null is returned instead of the never-added object.
                taskInfoTracker.addTrackerObject(trackerObject,false);
               break;
            } catch (AddException e) {
               log.debug("Failed to add agent upgrade task tracker object {}", taskId, e);
               if (e.isPermanent()) {
                  log.debug(
                     "Failed to add the agent upgrade task tracker object for {} as the error is permanent",
                     taskId);
                  // Another thread may have added it meanwhile; null if none is held.
                  return taskInfoTracker.getTrackerObject(taskId);
               } else {
                  retryCount++;
                  log.debug("Retrying adding agent upgrade task tracker object {}", taskId);
               }
            }
         }
         if (retryCount >= MAX_RETRIES_TRACKER) {
            return null;
         }

      }

      return trackerObject;
   }

   private void pushUpdates(String taskId, TrackerObject.Updater updater) {
      int retryCount = 0;
      while (retryCount < MAX_RETRIES_TRACKER) {
         try {
            updater.pushUpdates();
            break;
         } catch (UpdateException e) {
            log.debug("Failed to update the tracker object config for agent upgrade task tracker {}",
                      taskId,
                      e);
            if (e.isPermanent()) {
               log.debug(
                  "Failed to push updates to the agent upgrade task tracker object for {} as the error is permanent",
                  taskId);
               break;
            } else {
               retryCount++;
               log.debug("Retrying updating agent upgrade task tracker object {}", taskId);
            }
         }
      }
   }

   /**
    * Checks if a machine, identified by its DN, is part of an existing upgrade task within a specified time frame.
    * @param machineDn the distinguished name (DN) of the machine to check
    * @param startTime the start time of the time frame
    * @param endTime the end time of the time frame
    * @return true if the machine is part of an existing upgrade task within the time frame, false otherwise
    */
   public boolean isMachinePartOfExistingUpgrade(String machineDn, Long startTime, Long endTime) {
      // Only not-started and in-progress entries count. Overlap is inclusive at both ends: a task
      // spanning 100–200 matches a query of 200–300. A task with a null start or end time throws
      // on unboxing.
      return getAllTasks().values()
                          .stream()
                          .filter(task -> task.getNotStartedMachineOrRdsServerDns()
                                              .contains(machineDn) || task.getInProgressMachineOrRdsServerDns()
                                                                          .contains(machineDn))
                          .anyMatch(task -> startTime <= task.getEndTime() && endTime >= task.getStartTime());
   }

   /**
    * Determines if a given machine is part of an ongoing upgrade process.
    * @param machineDn The DN of the machine to check.
    * @return true if the machine is part of a pending or in-progress upgrade, false otherwise.
    */
   public boolean isMachinePartOfExistingUpgrade(String machineDn) {
      // Unlike the overload, this ignores time and checks every task.
      return getNotStartedMachines().contains(machineDn) || getInProgressMachines().contains(machineDn);
   }

   /**
    * Retrieves a list of machine DNs which have not started yet across all tracked tasks.
    * @return a List<String> of node identifiers representing machines that have not started the operation.
    */
   public List<String> getNotStartedMachines() {
      // A DN queued in several tasks appears once per task.
      return getAllTasks().values()
                          .stream()
                          .map(AgentAutoUpgradeTaskTrackerEntity::getNotStartedMachineOrRdsServerDns)
                          .filter(Objects::nonNull)
                          .flatMap(Collection::stream)
                          .collect(Collectors.toList());
   }

   /**
    * Retrieves a list of machine DNs in progress across all tracked tasks.
    * @return a List<String> of node identifiers representing machines that are in progress.
    */
   public List<String> getInProgressMachines() {
      return getAllTasks().values()
                          .stream()
                          .map(AgentAutoUpgradeTaskTrackerEntity::getInProgressMachineOrRdsServerDns)
                          .filter(Objects::nonNull)
                          .flatMap(Collection::stream)
                          .collect(Collectors.toList());
   }

   public Map<String, AgentAutoUpgradeTaskTrackerEntity> getAllTasks() {
      // Reads and parses every tracker object on each call. One object with an unparsable state
      // makes the whole call throw.
      return taskInfoTracker.getTrackerObjects()
                            .stream()
                            .collect(Collectors.toMap(TrackerObject::getId,
                                                      AgentAutoUpgradeTaskTrackerEntity::new));
   }

   /**
    * Removes a tracker object associated with the specified task ID from the tracker. This method
    * attempts to remove the tracker object with retry logic in case of failure. If the error is
    * permanent, it logs the issue and stops further attempts.
    *
    * @param taskId the ID of the task whose tracker object is to be removed
    */
   public void removeTaskFromTrackerObject(String taskId) {
      // Transient failures are retried; a permanent failure stops at once.
      int retryCount = 0;
      while (retryCount < MAX_RETRIES_TRACKER) {
         try {
            taskInfoTracker.removeTrackerObject(taskId);
            break;
         } catch (RemoveException e) {
            log.debug(
               "Failed to remove the tracker object config for agent upgrade task tracker {}",
               taskId, e);
            if (e.isPermanent()) {
               log.debug(
                  "Failed to remove the tracker object for {} as the error is permanent",
                  taskId, MAX_RETRIES_TRACKER);
               break;
            } else {
               retryCount++;
               log.debug("Retrying to remove the tracker object for {}", taskId);
            }
         }

      }
   }

}
