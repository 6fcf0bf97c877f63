/*
 * Groups the enums shared by the agent auto-upgrade code: task and per-machine states, the
 * attribute keys used in tracker update maps, task operations, machine and agent types, error
 * reasons and upgrade results.
 */
package com.solbevo.vdi.agentautoupgrade;

import java.util.Arrays;

public final class AgentAutoUpgradeEnums {
    /**
     * Throws so the holder class is never instantiated, even through reflection; only its nested
     * enums are used.
     */
    private AgentAutoUpgradeEnums() {
        throw new IllegalStateException("Constants class");
    }

    public enum AAUTaskState {
        NOT_STARTED, IN_PROGRESS, COMPLETED
    }

    public enum AAUMachineState {
        NOT_STARTED, IN_PROGRESS, FAILED, SUCCEEDED, SKIPPED, CANCELLED
    }

    /**
     * Keys of the update maps handed to the tracker helper; the scheduler fills several of them
     * when it creates a tracker entry or records completion.
     */
    public enum AAUTaskTrackerAttr {
        START_TIME, END_TIME, AGENT_INSTALLER_PACKAGE_ID, AAU_TASK_STATE, AAU_OPERATION, AAU_MACHINE_TYPE, BATCH_SIZE,
        FAILURE_THRESHOLD, AGENT_BUILD, COMPLETION_TIME, BATCH_START_TIME, AGENT_TYPE, TASK_NAME,
        AGENT_VERSION_PRE_UPGRADE, TELEMETRY_COLLECTED, MACHINE_SUB_TYPE;
    }

    public enum AgentUpgradeState {
        READY, DOWNLOAD, WAIT, DONE, UPDATING
    }

    public enum AAUOperation {
        SCHEDULED, CANCELLED
    }

    public enum AAUMachineType {
        MACHINE, RDS_SERVER
    }

    public enum AAUAgentType {
        // AgentType to be used as `AAUAgentType`
        APP_VOLUME("App-Volumes-Agent"),
        DEEM("Solbevo-Telemetry-Agent"),
        DEM_AGENT("DEM-Agent"),
        HORIZON_AGENT("Horizon-Enterprise-Agent");

        private final String agentType;

        AAUAgentType(String agentType) {
            this.agentType = agentType;
        }

        public String getAgentType() {
            return agentType;
        }

        /**
         * Matches the display string case-insensitively, so "dem-agent" yields DEM_AGENT; any
         * value that matches nothing, including null, falls back to HORIZON_AGENT instead of
         * failing.
         */
        public static AAUAgentType getValueOf(String agentType) {
            return Arrays.stream(AAUAgentType.values())
                    .filter(name -> name.getAgentType().equalsIgnoreCase(agentType)).findFirst()
                    .orElse(HORIZON_AGENT);
        }
    }

    public enum ErrorType {
        TASK_TIME_PERIOD_EXPIRED, FAILURE_THRESHOLD_REACHED, ADMIN_CANCELLED_TASK, AGENT_LOGGED_IN_USERS,
        MACHINE_NOT_FOUND
    }

    public enum AgentUpgradeResult {
        OK, ERROR, FAILURE, PREFLIGHTCHECK_FAILURE
    }

    public enum CertType {
        THUMBPRINT, CERT_SYSTEM_CA
    }
}
