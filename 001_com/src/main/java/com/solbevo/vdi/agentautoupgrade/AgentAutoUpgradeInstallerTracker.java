package com.solbevo.vdi.agentautoupgrade;

import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide cache of agent installer data, loaded from LDAP at startup and reloaded on
 * AgentInstallers reconfigure notifications.
 */
public class AgentAutoUpgradeInstallerTracker implements IReconfigureNotification {
    private static final Logger log = Logger.getLogger(AgentAutoUpgradeInstallerTracker.class);
    public static final int LDAP_NOTIFICATION_PRIORITY = 1010;
    private static final AgentAutoUpgradeInstallerTracker theInstance = new AgentAutoUpgradeInstallerTracker();
    private static volatile Map<String, AgentAutoUpgradeInstallerTrackerEntity> versionInfo = new ConcurrentHashMap<>();
    private static AgentAutoUpgradeInstallerTrackerHelper helper;

    private AgentAutoUpgradeInstallerTracker() {
    }

    public static AgentAutoUpgradeInstallerTracker getInstance() {
        return theInstance;
    }

    /**
     * Must run before isNewerVersionAvailable, since that is the only place helper is set. The
     * tracker registers for notifications before the first fetch, so a failed fetch is logged and
     * the cache can still be reloaded on a later notification.
     */
    static public void initialize() {

        helper = AgentAutoUpgradeInstallerTrackerHelper.getInstance();

        try {
            TomcatWorkItem.AddClient(theInstance, LDAP_NOTIFICATION_PRIORITY);

            helper.fetchAgentInstallerAttributesFromLdap(versionInfo);

        } catch (Exception e) {
            log.debug("Failed to initialize AgentAutoUpgradeInstallerTracker instance", e);
        }
    }

    public static boolean isNewerVersionAvailable(MachineInformation mInfo, String agentType) {
        return helper.isNewerVersionAvailable(versionInfo, mInfo, agentType);
    }

    @Override
    public void onReconfigure(String eventName, PropertyBag parameters) {
        final String category = parameters.get("Category", "");
        // A missing Category defaults to "", which is ignored.
        if (StringUtils.equals(category, "AgentInstallers")) {
            log.debug("Received onReconfigure for AgentInstallerTracker");
            try {
                // A new map is filled and then swapped in, so readers never see it empty or
                // partial, and the previous data stays if the fetch fails.
                Map<String, AgentAutoUpgradeInstallerTrackerEntity> fresh = new ConcurrentHashMap<>();
                helper.fetchAgentInstallerAttributesFromLdap(fresh);
                versionInfo = fresh;
            } catch (Exception e) {
                log.debug("Failed onReconfigure", e);
            }
        }
    }

}
