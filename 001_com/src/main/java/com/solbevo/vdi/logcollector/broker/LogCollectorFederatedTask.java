/*
 * Polls the AD LDS log collector entries on each loop pass, grouped by task action, and moves each
 * one forward by choosing a participant and writing the new owner, action and state back to the
 * entry. A pass first drops tracker ids that have no matching entry. It then handles RESET,
 * purge-eligible REQUEST, finished ABORT or PURGE, PURGE, ABORT and finally new or stale REQUEST
 * entries, with every step adding ids to one shared removal list that is deleted in a single
 * batch. After a polling wait the tracker is synced from a fresh listing and the count of passes
 * without participants is updated.
 */
package com.solbevo.vdi.logcollector.broker;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.logcollector.LogCollectorADLDSHelper;
import com.solbevo.vdi.logcollector.LogCollectorEntity;
import com.solbevo.vdi.logcollector.LogCollectorTrackerHelper;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums;
import com.solbevo.vdi.logcollector.core.task.LogCollectorConfigAttributes;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public class LogCollectorFederatedTask extends SimpleLooperFederatedTask {

  private static final Logger logger = Logger.getLogger(LogCollectorFederatedTask.class);

  private static final LogCollectorTrackerHelper trackerHelper = LogCollectorTrackerHelper.getInstance();
  /**
   * Number of consecutive passes with no participants after which a warning is logged; the counter
   * below is then reset, so with 20 the warning repeats every 20 empty passes.
   */
  private static int noParticipantWarningThreshold = 20;
  private int noParticipantLoopCount = 0;

  public static void registerAndStart() {
    registerAndStart(new LogCollectorFederatedTask());
  }

  @Override
  protected void looperContents() {

    // The configured frequency is in minutes; for example 5 becomes 5 * 60 * 1000 = 300000 ms,
    // used for the wait after both a normal and a failed pass.
    int pollingIntervalMs = LogCollectorConfigAttributes.getInstance().getLDAPPollingFreq() * 60 * 1000;

    LogCollectorADLDSHelper logCollectorADLDSHelper = new LogCollectorADLDSHelper();
    try {
      Map<LogCollectorEnums.LogCollectorTaskAction, List<LogCollectorEntity>> input = logCollectorADLDSHelper.listByTaskAction(LogCollectorADLDSHelper.TIMESTAMP_COMPARATOR, Boolean.FALSE);
      List<String> listToRemove = new ArrayList<>();
      List<String> trackeredObjectIds = trackerHelper.getLogCollectorTaskInfoTracker().getTrackerObjectIds();
      // Every object id present in any action group is struck from the tracker id list, so only
      // tracker entries with no AD LDS entry are left to be removed on the next lines.
      Optional.ofNullable(input.values()).ifPresent(c -> c.stream().forEach(x -> x.stream().forEach(o -> trackeredObjectIds.remove(o.getObjectId()))));
      logger.trace("Removing lingering tracker object reference {}", trackeredObjectIds);
      trackerHelper.removeTaskInfoTrackerObject(trackeredObjectIds);
      // Only RESET entries no one has started yet are handled here. An ObjectNotFound for one
      // entity is swallowed so the rest of the group is still processed, and the later steps
      // follow the same pattern.
      Optional.ofNullable(input.get(LogCollectorEnums.LogCollectorTaskAction.RESET)).ifPresent(
              x -> x.stream().filter(LogCollectorEntity::isNewTask).forEach(
                      y -> {
                        try {
                          abortOrResetEntity(y, listToRemove);
                        } catch (ObjectNotFound ignored) {
                        }
                      })
      );

      // REQUEST entries in a terminal state whose reference time is older than the purge timeout
      // are purged; purgeEntity either assigns a PURGE owner or queues the id for deletion.
      Optional.ofNullable(input.get(LogCollectorEnums.LogCollectorTaskAction.REQUEST)).ifPresent(
              x -> x.stream().filter(this::isPurgeEligible).forEach(
                      task -> {
                        try {
                          purgeEntity(task, listToRemove);
                        } catch (ObjectNotFound ignored) {
                        }
                      }
              )
      );

      // The filter only checks that an ABORT or PURGE group exists; once it passes, entries of
      // every group are walked, queuing finished abort or purge tasks for deletion and sending
      // error-state ones back through RESET.
      Optional.ofNullable(input)
              .filter(s -> s.containsKey(LogCollectorEnums.LogCollectorTaskAction.ABORT) || s.containsKey(LogCollectorEnums.LogCollectorTaskAction.PURGE))
              .ifPresent(s -> s.values().forEach(
                      m -> m.forEach(
                              task -> {
                                if (task.isAbortComplete() || task.isPurgeComplete()) {
                                  logger.debug("{} --> task {} added for cleanup.", task.getTaskState(), task.getObjectId());
                                  listToRemove.add(task.getObjectId());
                                } else if (task.isInErrorState()) {
                                  try {
                                    task.prepareForTaskAction(LogCollectorEnums.LogCollectorTaskAction.RESET);
                                  } catch (ObjectNotFound ignored) {
                                  }
                                }
                              }
                      )
              ));

      // Only new entries or those whose collection completed are purged; other PURGE entries wait
      // for a later pass.
      Optional.ofNullable(input.get(LogCollectorEnums.LogCollectorTaskAction.PURGE)).ifPresent(entityList -> entityList.forEach(task -> {
        try {
          if (task.isNewTask() || LogCollectorEnums.LogCollectorTaskStateEnum.COLLECT_COMPLETE.equals(task.getTaskState())) {
            logger.trace("Before purge trigger {}", task);
            purgeEntity(task, listToRemove);
          }
        } catch (ObjectNotFound ignored) {
        }
      }));

      // Abort applies to tasks not yet started or still collecting; abortOrResetEntity deletes
      // those without an owner and reassigns the rest.
      Optional.ofNullable(input.get(LogCollectorEnums.LogCollectorTaskAction.ABORT)).ifPresent(
              x -> x.stream().filter(task -> task.isNewTask() || task.isInCollectState()).forEach(
                      y -> {
                        try {
                          abortOrResetEntity(y, listToRemove);
                        } catch (ObjectNotFound ignored) {
                        }
                      })
      );

      Optional.ofNullable(input.get(LogCollectorEnums.LogCollectorTaskAction.REQUEST)).ifPresent(
              x -> x.forEach(
                      task -> {
                        try {
                          // A new task with no bundle path yet is dispatched; otherwise a
                          // collecting or aborting task that outlived half its timeout, and that
                          // the broker has not picked up, is switched to RESET.
                          if (task.isNewTask() && task.getRelativeBundlePath() == null) {
                            logger.trace(" entering to send New request: {}", task);
                            sendNewRequest(task);
                          } else if (isStaleTask(task)) {
                            task.prepareForTaskAction(LogCollectorEnums.LogCollectorTaskAction.RESET);
                          }
                        } catch (ObjectNotFound ignored) {
                        }
                      }
              )
      );

      // Deletion runs once, after all steps, so ids queued by any step above are removed together.
      trackerHelper.deleteTaskInfo(listToRemove, true);

      // Trace-only block that counts REQUEST entries whose collection is complete and logs
      // participant details.
      if (logger.isTraceEnabled()) {
        AtomicInteger counter = new AtomicInteger();
        Optional.ofNullable(input.get(LogCollectorEnums.LogCollectorTaskAction.REQUEST))
                .ifPresent(x -> x.stream().filter(LogCollectorEntity::isCollectComplete)
                        .forEach(y -> {
                                  counter.addAndGet(1);
                                  logger.trace("Collect completed entity: {}", y);
                                }
                        )
                );
        logger.trace("Total log collector completed tasks {}", counter.get());
        trackerHelper.logParticipantsInfo();
      }
      looperWait(pollingIntervalMs);
      // Built from a new listing taken after the wait, mapping each object id to its current
      // action for the tracker sync.
      HashMap<String, LogCollectorEnums.LogCollectorTaskAction> latestTaskInfoMap = new HashMap<>();
      Optional.ofNullable(logCollectorADLDSHelper.list()).ifPresent(s -> s.forEach(m -> latestTaskInfoMap.put(m.getObjectId(), m.getTaskAction())));
      logCollectorADLDSHelper.syncTrackerToADLDS(latestTaskInfoMap);
      // Any pass with at least one participant resets the count; reaching the threshold logs a
      // warning and restarts counting from zero.
      if (trackerHelper.getParticipantIds().isEmpty()) {
        ++this.noParticipantLoopCount;
        if (LogCollectorFederatedTask.noParticipantWarningThreshold == this.noParticipantLoopCount) {
          logger.warn("No log collector participants available for longer time. Requires admin attention.");
          this.noParticipantLoopCount = 0;
        }
      } else {
        this.noParticipantLoopCount = 0;
      }

    } catch (Exception ex) {
      logger.error("Error occurred while processing log collection requests from AD LDS. Reason: {}", ex.getMessage());
      logger.debug("Error occurred while processing log collection requests from AD LDS: ", ex);
      // A failed pass still waits one polling interval, matching the pause of a successful one.
      looperWait(pollingIntervalMs);
    }
  }

  /**
   * Only entries in a terminal state can be purged. The reference time is the end time, else the
   * start time, else the creation time, where -1 marks an unset time. The timeout doubles for new
   * tasks: with a 60-minute purge time, a finished task qualifies 3,600,000 ms after its reference
   * time and a new one after 7,200,000 ms.
   */
  private boolean isPurgeEligible(LogCollectorEntity active) {

    boolean purgeEligible = false;
    long performanceTime = -1;
    int purgeTimeOutMs = (LogCollectorConfigAttributes.getInstance().getPurgeTimeInMins()) * 60 * 1000;
    LogCollectorEnums.LogCollectorTaskStateEnum state = active.getTaskState();
    if(active.isNewTask()) {
      purgeTimeOutMs = purgeTimeOutMs * 2;
    }
    logger.trace("{} millisecs taken as purge timeout. current task state: {}", purgeTimeOutMs, state);

    if (this.isTerminalState(state)) {
      long endTime = active.getEndTimeInMillis();
      long startTime = active.getStartTimeInMillis();
      long creationTime = active.getCreationTimeInMillis();
      if (endTime != -1) {
        performanceTime = endTime;
        logger.trace("End time taken for checking purge eligibility {} : {}", active.getObjectId(), performanceTime);
      } else if (startTime != -1) {
        performanceTime = startTime;
        logger.trace("Start time taken for checking purge eligibility {} : {}", active.getObjectId(), performanceTime);
      } else {
        performanceTime = creationTime;
        logger.trace("Creation time taken for checking purge eligibility {} : {}", active.getObjectId(), performanceTime);
      }
      long currentTimeInMs = System.currentTimeMillis();

      logger.trace(" Difference in time: {}", currentTimeInMs - performanceTime);
      purgeEligible = (currentTimeInMs - performanceTime) >= purgeTimeOutMs;
    }
    if(purgeEligible) {
      logger.debug("{} has become eligible for purge task", active);
    }
    return purgeEligible;
  }

  /**
   * A task can be stale only while collecting or aborting, measured from its start time or, if
   * that is unset, its creation time. Elapsed whole minutes are compared with half the timeout
   * under integer division: with a 45-minute dump timeout the limit is 22, so 22.9 minutes elapsed
   * already counts. A task the broker has picked up is never reported stale.
   */
  private boolean isStaleTask(LogCollectorEntity task) {
    boolean isStale = false;
    long performanceTime = -1;
    long logcollectorTimeoutDefault = LogCollectorConfigAttributes.getInstance().getLogCollectorTimeOutDefaultInMins();
    long logcollectorTimeoutDefaultDump = LogCollectorConfigAttributes.getInstance().getLogCollectorTimeOutWithDumpsInMins();
    // A task is considered stale after half of its collection timeout has elapsed
    long stateTransitionDuration = ((task.hasDumpsEnabledFilter()) ? logcollectorTimeoutDefaultDump : logcollectorTimeoutDefault) / 2;

    if (task.isInCollectState() || task.isInAbortState()) {
      Long startTime = task.getStartTimeInMillis();
      if (startTime != -1) {
        performanceTime = startTime;
        logger.trace("Start time taken for checking staleness eligibility {} : {}", task.getObjectId(), performanceTime);
      } else {
        performanceTime = task.getCreationTimeInMillis();
        logger.trace("Creation time taken for checking staleness eligibility {} : {}", task.getObjectId(), performanceTime);
      }
      isStale = Math.floor((System.currentTimeMillis() - performanceTime) / (60 * 1000L)) >= stateTransitionDuration;
    }
    isStale = isStale && !trackerHelper.hasBrokerPickedUpTask(task.getObjectId());
    if (isStale) {
      logger.trace("task {} is identified as stale", task.getObjectId());
    }
    return isStale;
  }

  /**
   * ERROR, IDLE, COLLECT_COMPLETE and COLLECT_TIMED_OUT count as terminal; every other state
   * returns false.
   */
  private boolean isTerminalState(LogCollectorEnums.LogCollectorTaskStateEnum state) {

    boolean isTerminal = false;
    switch (state) {
      case ERROR:
      case IDLE:
      case COLLECT_COMPLETE:
      case COLLECT_TIMED_OUT:
        isTerminal = true;
        break;
      default:
        break;
    }
    return isTerminal;
  }

  /**
   * Waits 30 seconds first and skips recovery if that wait reports the task was quiesced or
   * cancelled. Then every AD LDS entry is loaded into the tracker; a failure is logged rather than
   * thrown, and a further 10-second wait follows in both cases.
   */
  @Override
  protected void looperStartup() {

    if (!looperWait(30000)) {
      logger.debug("Ending task before allocating any job because it has either been quiesced or cancelled.");
      return;
    }

    try {
      LogCollectorADLDSHelper helper = new LogCollectorADLDSHelper();
      List<LogCollectorEntity> activeLogRequests = helper.list();
      activeLogRequests.stream().forEach(task -> trackerHelper.updateTrackerFromADLDSObj(task, false));
    } catch (Exception e) {
      logger.error("Failed to recover log collector entries from AD LDS to tracker objects. {}", e.getMessage());
      logger.debug("Failed to recover log collector entries from AD LDS to tracker objects.", e);
    }
    looperWait(10000);
  }

  @Override
  protected void looperTeardown() {
  }

  /**
   * Entries whose tracker object is gone, or that are idle requests with no owner, are queued for
   * deletion when a list is given. Otherwise an existing task owner is kept; without one, an owner
   * is sought only if a sticky download owner is set.
   */
  private void purgeEntity(LogCollectorEntity active, List<String> missingEntries) {
    String objectId = active.getObjectId();
    boolean isObjectMissing = !trackerHelper.taskTrackerObjExists(objectId);
    boolean isObjectRequestExpired = active.isIdleRequestWithNoOwner();

    if (isObjectMissing || isObjectRequestExpired) {
      logger.trace("Adding the stale AD LDS entry {}; isMissing: {}; isExpired: {} for removal.", active, isObjectMissing, isObjectRequestExpired);
      if (missingEntries != null) {
        missingEntries.add(active.getObjectId());
      }
    } else {
      String componentIdentifier = active.getComponentIdentifier();
      LogCollectorEnums.LogComponentType componentType = active.getComponentType();
      String taskOwner = active.getTaskOwner();
      String candidate = active.getStickyDownloadOwner();
      String owner = null;

      // For a CS task the sticky owner itself must be able to take the task; for other tasks the
      // sticky value only enables the search, and the first participant able to own the component
      // type is chosen.
      if (taskOwner == null && candidate != null) {
        if (active.isCS()) {
          if (trackerHelper.canBecomeTaskOwner(candidate, componentType)) {
            owner = candidate;
          }
        } else {
          Iterator participantIterator = trackerHelper.getParticipantIds().iterator();

          while (participantIterator.hasNext()) {
            String participant = (String) participantIterator.next();
            if (trackerHelper.canBecomeTaskOwner(participant, componentType)) {
              owner = participant;
              break;
            }
          }
        }
      }

      if (taskOwner != null) {
        owner = taskOwner;
      }

      // With no owner the entry is left unchanged and retried on the next pass.
      if (owner == null) {
        logger.warn("Purge operation on component {} is on hold as owner is not yet assigned. Will retry in next looper.", componentIdentifier, taskOwner);
      } else {
        this.assignTask(owner, LogCollectorEnums.LogCollectorTaskAction.PURGE, active);
      }
    }
  }

  /**
   * A task nobody owns is deleted instead of aborted or reset. With a sticky owner, a CS task goes
   * to it only if it equals the component identifier, and an agent task always goes to it. Otherwise
   * the current owner receives the task. The task keeps its own action.
   */
  private void abortOrResetEntity(LogCollectorEntity task, List<String> missingEntries) {
    String componentIdentifier = task.getComponentIdentifier();
    String taskOwner = task.getTaskOwner();
    String candidate = task.getStickyDownloadOwner();
    String owner = null;
    if (taskOwner == null) {
      logger.info("Deleting the AD LDS entry as it is user initiated Abort/Reset for the task which no one has picked up yet. Entity: {}", task);
      if (missingEntries != null) {
        missingEntries.add(task.getObjectId());
      }
      return;
    }
    if (candidate != null) {
      if (task.isCS() && candidate.equals(componentIdentifier)) {
        owner = candidate;
      } else if (task.isAgent()) {
        owner = candidate;
      } else {
        owner = taskOwner;
      }
    } else {
      owner = taskOwner;
    }
    // The task keeps its current action; toTaskState turns ABORT into the ABORT state and RESET
    // into the PURGE state.
    assignTask(owner, task.getTaskAction(), task);
  }

  /**
   * A set sticky owner is the only candidate: if it cannot own the task there is no fallback and
   * the request waits. Without a sticky owner, the current owner is used if eligible, else the
   * first eligible participant in participant-id order.
   */
  private void sendNewRequest(LogCollectorEntity task) {

    String taskOwner = task.getTaskOwner();
    String sticky = task.getStickyDownloadOwner();
    LogCollectorEnums.LogComponentType componentType = task.getComponentType();
    String sendTo = null;
    if (sticky != null) {
      if (trackerHelper.canBecomeTaskOwner(sticky, componentType)) {
        sendTo = sticky;
      }
    } else if (taskOwner != null && trackerHelper.canBecomeTaskOwner(taskOwner, componentType)) {
      sendTo = taskOwner;
    } else {
      for (String s : trackerHelper.getParticipantIds()) {
        if (trackerHelper.canBecomeTaskOwner(s, componentType)) {
          sendTo = s;
          break;
        }
      }
    }
    if (sendTo == null) {
      logger.warn("No task owner assigned for log collector task {}. Will wait for next looper.", task.getObjectId());
    } else {
      assignTask(sendTo, LogCollectorEnums.LogCollectorTaskAction.REQUEST, task);
    }
  }

  /**
   * The owner is marked BUSY in the participant list before the entity gets its owner, action and
   * derived state, and write persists all three to the entry.
   */
  private void assignTask(String taskOwner, LogCollectorEnums.LogCollectorTaskAction action, LogCollectorEntity task) {

    logger.trace("Assigning {} a task for {}, mark as unavailable for further tasks in participants list", taskOwner, task.getObjectId());
    Map<LogCollectorEnums.LogParticipatorTrackerAttr, LogCollectorEnums.LogParticipantState> participantInfoToUpdate = new HashMap<>();
    participantInfoToUpdate.put(LogCollectorEnums.LogParticipatorTrackerAttr.AVAILABILITY, LogCollectorEnums.LogParticipantState.BUSY);
    trackerHelper.participatorsListUpdate(participantInfoToUpdate, taskOwner);
    task.setTaskOwner(taskOwner);
    task.setTaskAction(action);
    task.setTaskState(toTaskState(action));
    task.write();
  }

  /**
   * RESET and PURGE share the PURGE state; REQUEST and any other action map to COLLECT.
   */
  private LogCollectorEnums.LogCollectorTaskStateEnum toTaskState(LogCollectorEnums.LogCollectorTaskAction taskAction) {
    switch (taskAction) {
      case ABORT:
        return LogCollectorEnums.LogCollectorTaskStateEnum.ABORT;
      case RESET:
      case PURGE:
        return LogCollectorEnums.LogCollectorTaskStateEnum.PURGE;
      case REQUEST:
      default:
        return LogCollectorEnums.LogCollectorTaskStateEnum.COLLECT;
    }
  }

}
