/*
 * Combines the common and gateway configuration objects behind one set of getters, each of which
 * forwards to one of them, and also holds an optional backup protection record. Every forwarding
 * getter dereferences common or gateway without a check, so both must be non-null before any
 * getter or toString is called, or a NullPointerException follows.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.List;

public class GlobalConfiguration {
    private CommonConfiguration common;
    private GatewayConfiguration gateway;
    private BackupProtectionInfo backupProtectionInfo;

    public GlobalConfiguration(CommonConfiguration common, GatewayConfiguration gateway) {
        // Passes null for the backup record, so getBackupProtectionInfo then returns null.
        this(common, gateway, null);
    }

    public GlobalConfiguration(CommonConfiguration common, GatewayConfiguration gateway, BackupProtectionInfo backupProtectionInfo) {
        this.common = common;
        this.gateway = gateway;
        this.backupProtectionInfo = backupProtectionInfo;
    }

    public String getMaxSessionTime() {
        return this.common.getMaxSessionTime();
    }

    public String getUserIdleTimeout() {
        return this.common.getUserIdleTimeout();
    }

    public String getSessionTimeout() {
        return this.common.getSessionTimeout();
    }

    public String getSessionTimeoutMaximum() {
        return this.common.getSessionTimeoutMaximum();
    }

    public boolean allowBypassTunnel() {
        return this.common.allowBypassTunnel();
    }

    public boolean allowMvdiBypassTunnel() {
        return this.common.allowMvdiBypassTunnel();
    }

    public boolean allowMvdiUseSSL() {
        return this.common.allowMvdiUseSSL();
    }

    public String getMvdiUpdateFrequency() {
        return this.common.getMvdiUpdateFrequency();
    }

    /**
     * Reads disableMvdiSSO, so true here means SSO is turned off.
     */
    public boolean getMvdiDisableSSO() {
        return this.common.disableMvdiSSO();
    }

    public boolean getMvdiLogoutSessionOnHostSuspend() {
        return this.common.getMvdiLogoutSessionOnHostSuspend();
    }

    public boolean getMvdiCIDValidationEnabled() {
        return this.common.getMvdiCIDValidationEnabled();
    }

    public boolean allowAutoReconnection() {
        return this.gateway.allowAutoReconnection();
    }

    public String getServerProtocol() {
        return this.gateway.getServerProtocol();
    }

    /**
     * Returns the same list the gateway object was built from, not a copy of it.
     */
    public List<String> getGatewaySettings() {
        return this.gateway.getGatewaySettings();
    }

    @Override
    public String toString() {
        // Joins four values with "~ " separators, calling into both common and gateway.
        StringBuilder sb = new StringBuilder();
        sb.append("MaxSessionTime:" + this.getMaxSessionTime() + "");
        sb.append("~ allowBypassTunnel:" + this.allowBypassTunnel() + "");
        sb.append("~ serverProtocol:" + this.getServerProtocol() + "");
        sb.append("~ rollingRefitDisabled:" + this.getRollingRefitDisabled() + "");
        return sb.toString();
    }

    public CommonConfiguration getCommon() {
        return this.common;
    }

    public GatewayConfiguration getGateway() {
        return this.gateway;
    }

    public String getPreLoginMessage() {
        return this.common.getPreLoginMessage();
    }

    public boolean isShowPreLoginMessage() {
        return this.common.isShowPreLoginMessage();
    }

    public String getMsgSecMode() {
        return this.common.getMsgSecMode();
    }

    public Boolean getAutoUpdate() {
        // Example: a polling value of 30 gives true, while 0 or any negative value gives false;
        // the boxed result is never null.
        return this.common.getWidgetPolling() > 0 ? true : false;
    }

    public BackupProtectionInfo getBackupProtectionInfo() {
        return this.backupProtectionInfo;
    }

    public boolean getRollingRefitDisabled() {
        return this.common.getRollingRefitDisabled();
    }

    public boolean isEnableServerInDesktopMode() {
        return this.common.isEnableServerInDesktopMode();
    }
}
