package com.solbevo.vdi.agentautoupgrade;

/**
 * Version and build of one agent installer, e.g. version "8.12.0" and build "123456"; either may
 * be null when a machine reports none.
 */
public class AgentAutoUpgradeInstallerTrackerEntity {

    private final String version;
    private final String build;

    public AgentAutoUpgradeInstallerTrackerEntity(String version, String build) {
        this.version = version;
        this.build = build;
    }

    public String getVersion() {
        return version;
    }

    public String getBuild() {
        return build;
    }

    @Override
    public String toString() {
        return version + "-" + build;
    }
}
