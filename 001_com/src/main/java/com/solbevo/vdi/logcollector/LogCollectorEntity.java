/*
 * Holds one log collector task: its action, state, owner, component, bundle path, filter and
 * times, read from an AD LDS entry by fromAttributes and written back through
 * LogCollectorADLDSHelper.update. Only the action, state, owner, bundle path and start and end
 * times are written. The sticky owner, component, filter and creation time have no setters and are
 * never written. Negative times mean unset and are removed from the entry on write. The boolean
 * checks combine action and state to tell where a task stands, such as new, ready to run or
 * complete.
 */
package com.solbevo.vdi.logcollector;

import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskAction;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskStateEnum;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogComponentType;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.directory.Attributes;

/**
 * One log collector task as AD LDS holds it (an entry under ou=LogCollector,ou=Properties named by
 * its object id). Setters change the entity only; write stores the owner, action, state, bundle
 * path and times.
 */
public class LogCollectorEntity {

    public static final String OBJECT_CLASS = "pae-LogCollectorTask";
    public static final String ATTR_ACTION = "pae-LCAction";
    public static final String ATTR_STATE = "pae-LCState";
    public static final String ATTR_OWNER = "pae-LCOwner";
    public static final String ATTR_STICKY_OWNER = "pae-LCStickyOwner";
    public static final String ATTR_COMPONENT_TYPE = "pae-LCComponentType";
    public static final String ATTR_COMPONENT_ID = "pae-LCComponentId";
    public static final String ATTR_BUNDLE_PATH = "pae-LCBundlePath";
    public static final String ATTR_FILTER = "pae-LCFilter";
    public static final String ATTR_CREATION_TIME = "pae-LCCreationTime";
    public static final String ATTR_START_TIME = "pae-LCStartTime";
    public static final String ATTR_END_TIME = "pae-LCEndTime";

    /**
     * Attribute ids that LogCollectorADLDSHelper asks for in its search and lookup. An attribute
     * that fromAttributes reads but that is missing here would not be returned, so it would always
     * take its default.
     */
    static final String[] ATTRIBUTES = {ATTR_ACTION, ATTR_STATE, ATTR_OWNER, ATTR_STICKY_OWNER,
        ATTR_COMPONENT_TYPE, ATTR_COMPONENT_ID, ATTR_BUNDLE_PATH, ATTR_FILTER, ATTR_CREATION_TIME,
        ATTR_START_TIME, ATTR_END_TIME};

    /**
     * hasDumpsEnabledFilter looks for this as a case-insensitive substring of the filter.
     */
    private static final String DUMPS_FILTER = "dumps";

    /**
     * Name of the entry under the log collector container; it is fixed for the object's life and
     * is also the key of the task's tracker object.
     */
    private final String objectId;
    private LogCollectorTaskAction taskAction;
    private LogCollectorTaskStateEnum taskState;
    private String taskOwner;
    private String stickyDownloadOwner;
    private LogComponentType componentType;
    private String componentIdentifier;
    private String relativeBundlePath;
    private String filter;
    /**
     * TIMESTAMP_COMPARATOR orders tasks oldest first by this value.
     */
    private long creationTimeInMillis;
    /**
     * -1 means not set; toAttributeValues turns any negative start or end time into a removal.
     */
    private long startTimeInMillis;
    private long endTimeInMillis;

    /**
     * A new task starts as an unowned REQUEST in state IDLE, created now, with no start or end
     * time.
     */
    public LogCollectorEntity(String objectId) {
        this.objectId = objectId;
        this.taskAction = LogCollectorTaskAction.REQUEST;
        this.taskState = LogCollectorTaskStateEnum.IDLE;
        this.creationTimeInMillis = System.currentTimeMillis();
        this.startTimeInMillis = -1;
        this.endTimeInMillis = -1;
    }

    /**
     * Reads an entry. A missing state counts as IDLE, a missing action as REQUEST and a missing
     * time as -1.
     */
    public static LogCollectorEntity fromAttributes(String objectId, Attributes attrs) {
        // The constructor's defaults are replaced field by field below, including the creation
        // time it set, so an entry without pae-LCCreationTime gets -1 rather than the current
        // time.
        LogCollectorEntity e = new LogCollectorEntity(objectId);
        // valueOrNull trims and upper-cases the stored text, so " request " reads as REQUEST; text
        // that names no constant gives null, and the default below is used instead.
        LogCollectorTaskAction action = LogCollectorEnums.valueOrNull(LogCollectorTaskAction.class,
                Util.parseStringAttr(attrs, ATTR_ACTION, null));
        e.taskAction = action == null ? LogCollectorTaskAction.REQUEST : action;
        LogCollectorTaskStateEnum state = LogCollectorEnums.valueOrNull(LogCollectorTaskStateEnum.class,
                Util.parseStringAttr(attrs, ATTR_STATE, null));
        e.taskState = state == null ? LogCollectorTaskStateEnum.IDLE : state;
        e.taskOwner = Util.parseStringAttr(attrs, ATTR_OWNER, null);
        e.stickyDownloadOwner = Util.parseStringAttr(attrs, ATTR_STICKY_OWNER, null);
        // Unlike action and state, an unknown or missing component type stays null, and then isCS
        // and isAgent both return false.
        e.componentType = LogCollectorEnums.valueOrNull(LogComponentType.class,
                Util.parseStringAttr(attrs, ATTR_COMPONENT_TYPE, null));
        e.componentIdentifier = Util.parseStringAttr(attrs, ATTR_COMPONENT_ID, null);
        e.relativeBundlePath = Util.parseStringAttr(attrs, ATTR_BUNDLE_PATH, null);
        e.filter = Util.parseStringAttr(attrs, ATTR_FILTER, null);
        e.creationTimeInMillis = Util.parseLongAttr(attrs, ATTR_CREATION_TIME, -1L);
        e.startTimeInMillis = Util.parseLongAttr(attrs, ATTR_START_TIME, -1L);
        e.endTimeInMillis = Util.parseLongAttr(attrs, ATTR_END_TIME, -1L);
        return e;
    }

    /**
     * The values write stores; null removes the attribute.
     */
    Map<String, String> toAttributeValues() {
        // LinkedHashMap keeps insertion order, which is the order update applies the changes:
        // action, state, owner, bundle path, start time, end time.
        Map<String, String> values = new LinkedHashMap<>();
        values.put(ATTR_ACTION, taskAction == null ? null : taskAction.name());
        values.put(ATTR_STATE, taskState == null ? null : taskState.name());
        values.put(ATTR_OWNER, taskOwner);
        values.put(ATTR_BUNDLE_PATH, relativeBundlePath);
        // Example: a start time of 5000 is stored as "5000", while -1 maps to null and makes
        // update remove the attribute.
        values.put(ATTR_START_TIME, startTimeInMillis < 0 ? null : String.valueOf(startTimeInMillis));
        values.put(ATTR_END_TIME, endTimeInMillis < 0 ? null : String.valueOf(endTimeInMillis));
        return values;
    }

    /**
     * @throws ObjectNotFound when the entry is no longer in AD LDS
     */
    public void write() {
        // Each write uses a new helper, and update borrows and releases its own context, so no
        // connection stays open between writes.
        new LogCollectorADLDSHelper().update(this);
    }

    /**
     * Sets the action and stores it.
     *
     * @throws ObjectNotFound when the entry is no longer in AD LDS
     */
    public void prepareForTaskAction(LogCollectorTaskAction action) {
        // The action is set before the write, so if write throws ObjectNotFound the entity still
        // holds the new action.
        setTaskAction(action);
        write();
    }

    public String getObjectId() {
        return objectId;
    }

    public LogCollectorTaskAction getTaskAction() {
        return taskAction;
    }

    public void setTaskAction(LogCollectorTaskAction taskAction) {
        this.taskAction = taskAction;
    }

    public LogCollectorTaskStateEnum getTaskState() {
        return taskState;
    }

    public void setTaskState(LogCollectorTaskStateEnum taskState) {
        this.taskState = taskState;
    }

    public String getTaskOwner() {
        return taskOwner;
    }

    public void setTaskOwner(String taskOwner) {
        this.taskOwner = taskOwner;
    }

    public String getStickyDownloadOwner() {
        return stickyDownloadOwner;
    }

    public LogComponentType getComponentType() {
        return componentType;
    }

    public String getComponentIdentifier() {
        return componentIdentifier;
    }

    public String getRelativeBundlePath() {
        return relativeBundlePath;
    }

    public void setRelativeBundlePath(String relativeBundlePath) {
        this.relativeBundlePath = relativeBundlePath;
    }

    public long getCreationTimeInMillis() {
        return creationTimeInMillis;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public void setStartTimeInMillis(long startTimeInMillis) {
        this.startTimeInMillis = startTimeInMillis;
    }

    public long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public void setEndTimeInMillis(long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    /**
     * Depends only on the state: an IDLE task counts as new whatever its action is.
     */
    public boolean isNewTask() {
        return taskState == LogCollectorTaskStateEnum.IDLE;
    }

    public boolean isIdleRequestWithNoOwner() {
        // True only for an untouched request: action REQUEST, state IDLE and no owner yet.
        return taskAction == LogCollectorTaskAction.REQUEST && isNewTask() && taskOwner == null;
    }

    /**
     * True when the task has been assigned and waits for its owner to carry it out.
     */
    public boolean isReadyToRun() {
        // Each action must meet its matching state; for example, ABORT with state COLLECT is not
        // ready, nor is REQUEST with ABORT. A RESET action never qualifies.
        return (taskAction == LogCollectorTaskAction.REQUEST && taskState == LogCollectorTaskStateEnum.COLLECT)
                || (taskAction == LogCollectorTaskAction.ABORT && taskState == LogCollectorTaskStateEnum.ABORT)
                || (taskAction == LogCollectorTaskAction.PURGE && taskState == LogCollectorTaskStateEnum.PURGE);
    }

    public boolean isResetTask() {
        return taskAction == LogCollectorTaskAction.RESET;
    }

    public boolean isInCollectState() {
        return taskState == LogCollectorTaskStateEnum.COLLECT;
    }

    public boolean isInAbortState() {
        return taskState == LogCollectorTaskStateEnum.ABORT;
    }

    public boolean isCollectComplete() {
        return taskState == LogCollectorTaskStateEnum.COLLECT_COMPLETE;
    }

    public boolean isAbortComplete() {
        return taskState == LogCollectorTaskStateEnum.ABORT_COMPLETE;
    }

    public boolean isPurgeComplete() {
        return taskState == LogCollectorTaskStateEnum.PURGE_COMPLETE;
    }

    public boolean isInErrorState() {
        return taskState == LogCollectorTaskStateEnum.ERROR;
    }

    /**
     * True when the filter asks for crash dumps too, which makes collection slower.
     */
    public boolean hasDumpsEnabledFilter() {
        // Substring match after lower-casing, so a filter of "Logs,DUMPS" counts as asking for
        // dumps; a null filter does not.
        return filter != null && filter.toLowerCase().contains(DUMPS_FILTER);
    }

    public boolean isCS() {
        // False for a null component type, and so is isAgent.
        return componentType == LogComponentType.CS;
    }

    public boolean isAgent() {
        return componentType == LogComponentType.AGENT;
    }

    @Override
    public String toString() {
        // Leaves out the bundle path, filter and times.
        return "LogCollectorEntity[" + objectId + ", action=" + taskAction + ", state=" + taskState + ", owner="
                + taskOwner + ", component=" + componentType + ":" + componentIdentifier + "]";
    }
}
