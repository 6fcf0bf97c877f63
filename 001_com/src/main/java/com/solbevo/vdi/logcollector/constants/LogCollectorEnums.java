package com.solbevo.vdi.logcollector.constants;

/**
 * Values of log collector tasks and participants, stored by name in AD LDS and the trackers.
 */
public final class LogCollectorEnums {

    private LogCollectorEnums() {
    }

    /**
     * What the administrator asked for: collect a bundle, stop a collection, delete a bundle, or
     * start over.
     */
    public enum LogCollectorTaskAction {
        REQUEST, ABORT, PURGE, RESET
    }

    /**
     * Where a task stands. IDLE is a new task nobody has taken; COLLECT, ABORT and PURGE are
     * assigned to an owner that has yet to finish them.
     */
    public enum LogCollectorTaskStateEnum {
        IDLE, COLLECT, COLLECT_COMPLETE, COLLECT_TIMED_OUT, ABORT, ABORT_COMPLETE, PURGE, PURGE_COMPLETE, ERROR
    }

    /**
     * The component whose logs are collected: a connection server, or an agent machine.
     */
    public enum LogComponentType {
        CS, AGENT
    }

    /**
     * Attributes of a participant (a connection server taking log collector tasks) in the
     * participants tracker.
     */
    public enum LogParticipatorTrackerAttr {
        AVAILABILITY, COMPONENT_TYPES, LAST_UPDATE
    }

    public enum LogParticipantState {
        AVAILABLE, BUSY, UNAVAILABLE
    }

    /**
     * Attributes of a task in the task information tracker.
     */
    public enum LogCollectorTaskTrackerAttr {
        ACTION, STATE, OWNER, PICKED_UP_BY
    }

    /**
     * @return the constant of the name, or null when name is null or names none
     */
    public static <E extends Enum<E>> E valueOrNull(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
