/*
 * Keeps log collection state in two named cluster trackers: one object per task, keyed by the
 * task's object id, and one per participant server. Task objects mirror the action, state and
 * owner of the AD LDS entry, plus the server that picked the task up. Participant objects hold the
 * availability, the component types collected and the time of the last update. Every write stages
 * changes on an updater and ends in push, which logs tracker failures instead of throwing, so
 * callers never see them. One eagerly built instance holds both tracker handles.
 */
package com.solbevo.vdi.logcollector;

import com.solbevo.vdi.logcollector.constants.LogCollectorEnums;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskAction;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskTrackerAttr;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogComponentType;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogParticipantState;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogParticipatorTrackerAttr;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.RemoveException;
import com.solbevo.vdi.tracker.TrackerException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The cluster-wide view of log collection, in two trackers: one object per task (its action,
 * state, owner, and which server has picked it up) and one per participant, a connection server
 * taking tasks (its availability and the component types it collects).
 */
public final class LogCollectorTrackerHelper {

    private static final Logger logger = Logger.getLogger(LogCollectorTrackerHelper.class);

    public static final String TASK_INFO_TRACKER_NAME = "LogCollectorTaskInfo";

    public static final String PARTICIPANTS_TRACKER_NAME = "LogCollectorParticipants";

    /**
     * Built when the class loads, which is also when both trackers are fetched from
     * TrackerManager; getInstance just returns it.
     */
    private static final LogCollectorTrackerHelper INSTANCE = new LogCollectorTrackerHelper();

    private final TrackerInstance taskInfoTracker =
            TrackerManager.getInstance().getTrackerInstance(TASK_INFO_TRACKER_NAME);

    private final TrackerInstance participantsTracker =
            TrackerManager.getInstance().getTrackerInstance(PARTICIPANTS_TRACKER_NAME);

    private LogCollectorTrackerHelper() {
    }

    public static LogCollectorTrackerHelper getInstance() {
        return INSTANCE;
    }

    public TrackerInstance getLogCollectorTaskInfoTracker() {
        return taskInfoTracker;
    }

    public boolean taskTrackerObjExists(String taskId) {
        return taskInfoTracker.getTrackerObject(taskId) != null;
    }

    /**
     * Records the task as AD LDS holds it; with pickedUp, this server as the one carrying it out.
     */
    public void updateTrackerFromADLDSObj(LogCollectorEntity task, boolean pickedUp) {
        // Action and state must be non-null because name() is called on them; the owner may be
        // null.
        TrackerObject object = getOrCreate(taskInfoTracker, task.getObjectId());
        TrackerObject.Updater updater = object.getUpdater();
        updater.setString(LogCollectorTaskTrackerAttr.ACTION.name(), task.getTaskAction().name());
        updater.setString(LogCollectorTaskTrackerAttr.STATE.name(), task.getTaskState().name());
        updater.setString(LogCollectorTaskTrackerAttr.OWNER.name(), task.getTaskOwner());
        // This class sets PICKED_UP_BY only here and never clears it, so once it is set,
        // hasBrokerPickedUpTask stays true until the object is removed.
        if (pickedUp) {
            updater.setString(LogCollectorTaskTrackerAttr.PICKED_UP_BY.name(), task.getTaskOwner());
        }
        push(updater, task.getObjectId());
    }

    void updateTaskAction(String taskId, LogCollectorTaskAction action) {
        TrackerObject object = taskInfoTracker.getTrackerObject(taskId);
        // Untracked tasks are skipped, and an unchanged action is not pushed. Example: if the
        // tracked ACTION is ABORT and action is ABORT, nothing is written; if action is PURGE, the
        // attribute is updated.
        if (object != null && !action.name().equals(object.getString(LogCollectorTaskTrackerAttr.ACTION.name()))) {
            TrackerObject.Updater updater = object.getUpdater();
            updater.setString(LogCollectorTaskTrackerAttr.ACTION.name(), action.name());
            push(updater, taskId);
        }
    }

    /**
     * True when some server has started carrying out the task.
     */
    public boolean hasBrokerPickedUpTask(String taskId) {
        TrackerObject object = taskInfoTracker.getTrackerObject(taskId);
        return object != null && object.getString(LogCollectorTaskTrackerAttr.PICKED_UP_BY.name()) != null;
    }

    /**
     * Drops the task objects; ids not tracked are skipped.
     */
    public void removeTaskInfoTrackerObject(List<String> taskIds) {
        for (String id : taskIds) {
            // Ids the tracker does not hold are skipped. If an object is removed between the check
            // and the call, the RemoveException is only logged.
            if (taskInfoTracker.getTrackerObject(id) == null) {
                continue;
            }
            try {
                taskInfoTracker.removeTrackerObject(id);
            } catch (RemoveException e) {
                logger.trace("Task {} already removed from tracker", id);
            }
        }
    }

    /**
     * Drops the task objects and, with deleteFromADLDS, the AD LDS entries too. An id may appear
     * more than once.
     */
    public void deleteTaskInfo(List<String> taskIds, boolean deleteFromADLDS) {
        // Duplicates are dropped in first-seen order, so [a, b, a] becomes [a, b] and each id is
        // removed and deleted once.
        List<String> distinct = new ArrayList<>();
        for (String id : taskIds) {
            if (!distinct.contains(id)) {
                distinct.add(id);
            }
        }
        // Tracker objects go first. The AD LDS deletes follow even when some tracker removals
        // failed, since those failures are only logged.
        removeTaskInfoTrackerObject(distinct);
        if (deleteFromADLDS && !distinct.isEmpty()) {
            LogCollectorADLDSHelper helper = new LogCollectorADLDSHelper();
            for (String id : distinct) {
                try {
                    // delete treats an entry that is already gone as done and throws the unchecked
                    // DataLayerException on other failures; catching it per id lets the remaining
                    // ids still be deleted.
                    helper.delete(id);
                } catch (RuntimeException e) {
                    logger.error("Failed to delete log collector task {}: {}", id, e.getMessage());
                }
            }
        }
    }

    public List<String> getParticipantIds() {
        return participantsTracker.getTrackerObjectIds();
    }

    /**
     * Registers or updates a participant with the component types it collects.
     */
    public void registerParticipant(String participantId, List<String> componentTypes, LogParticipantState state) {
        // The participant is created on first registration, and later calls overwrite all three
        // attributes.
        TrackerObject object = getOrCreate(participantsTracker, participantId);
        TrackerObject.Updater updater = object.getUpdater();
        updater.setStringList(LogParticipatorTrackerAttr.COMPONENT_TYPES.name(), componentTypes);
        updater.setString(LogParticipatorTrackerAttr.AVAILABILITY.name(), state.name());
        // LAST_UPDATE records, in milliseconds since the epoch, when this server last wrote the
        // participant.
        updater.setLong(LogParticipatorTrackerAttr.LAST_UPDATE.name(), System.currentTimeMillis());
        push(updater, participantId);
    }

    public void removeParticipant(String participantId) {
        try {
            participantsTracker.removeTrackerObject(participantId);
        } catch (RemoveException e) {
            logger.trace("Participant {} not tracked", participantId);
        }
    }

    /**
     * True when the participant is available and collects logs of the component type.
     */
    public boolean canBecomeTaskOwner(String participantId, LogComponentType componentType) {
        // A null id or an unknown participant can never own a task.
        TrackerObject object = participantId == null ? null : participantsTracker.getTrackerObject(participantId);
        if (object == null) {
            return false;
        }
        // The availability must be exactly AVAILABLE; BUSY, UNAVAILABLE or a missing value refuse
        // the task.
        if (!LogParticipantState.AVAILABLE.name().equals(object.getString(LogParticipatorTrackerAttr.AVAILABILITY.name()))) {
            return false;
        }
        List<String> types = object.getStringList(LogParticipatorTrackerAttr.COMPONENT_TYPES.name());
        // Types are matched by enum name. Example: a participant listing ["CS"] can own a CS task
        // but not an AGENT one; a null type or a null list gives false.
        return componentType != null && types != null && types.contains(componentType.name());
    }

    public LogParticipantState getParticipantState(String participantId) {
        TrackerObject object = participantsTracker.getTrackerObject(participantId);
        // A stored availability that names no constant, or is missing, also gives null.
        return object == null ? null : LogCollectorEnums.valueOrNull(LogParticipantState.class,
                object.getString(LogParticipatorTrackerAttr.AVAILABILITY.name()));
    }

    /**
     * Sets the given participant attributes; a participant not tracked is skipped.
     */
    public void participatorsListUpdate(Map<LogParticipatorTrackerAttr, LogParticipantState> values, String participantId) {
        TrackerObject object = participantId == null ? null : participantsTracker.getTrackerObject(participantId);
        if (object == null) {
            logger.debug("Participant {} is not tracked", participantId);
            return;
        }
        TrackerObject.Updater updater = object.getUpdater();
        // Each given attribute is stored as the name of its state, so {AVAILABILITY: BUSY} writes
        // "BUSY"; attributes not in the map keep their values.
        values.forEach((attr, state) -> updater.setString(attr.name(), state.name()));
        // The time is refreshed on every call, even when the map is empty.
        updater.setLong(LogParticipatorTrackerAttr.LAST_UPDATE.name(), System.currentTimeMillis());
        push(updater, participantId);
    }

    public void logParticipantsInfo() {
        for (TrackerObject p : participantsTracker.getTrackerObjects()) {
            logger.trace("Log collector participant {}: {}", p.getId(),
                    p.getString(LogParticipatorTrackerAttr.AVAILABILITY.name()));
        }
    }

    /**
     * If another caller adds the same id between the lookup and the add, the AddException is only
     * logged and the object is read again, so both callers end up using the one object.
     */
    private static TrackerObject getOrCreate(TrackerInstance tracker, String id) {
        TrackerObject object = tracker.getTrackerObject(id);
        if (object == null) {
            try {
                tracker.addTrackerObject(new TrackerObject(id), false);
            } catch (AddException e) {
                logger.trace("Tracker object {} added meanwhile", id);
            }
            object = tracker.getTrackerObject(id);
        }
        return object;
    }

    /**
     * Sends the staged changes in one push. A TrackerException is logged and swallowed, so the
     * tracker may keep its old values while the caller goes on as if the update succeeded.
     */
    private static void push(TrackerObject.Updater updater, String id) {
        try {
            updater.pushUpdates();
        } catch (TrackerException e) {
            logger.error("Failed to update tracker object {}: {}", id, e.getMessage());
        }
    }
}
