package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.logger.Logger;

import java.util.List;

/**
 * Entry to the monitors of the pod's components: its connection brokers (known from their
 * server entries in LDAP) and its vCenter Servers (known from the VCHealth tracker).
 */
public class ViewMonitor {

    private static final Logger log = Logger.getLogger(ViewMonitor.class);

    private static final ViewMonitor instance = new ViewMonitor();

    private ViewMonitor() {
    }

    public static ViewMonitor getViewMonitor() {
        return instance;
    }

    /**
     * @return the names of the pod's connection brokers; empty when LDAP cannot be read
     */
    public List<String> getCBMonitorIdentities() {
        return CBMonitor.getAllCBMonitorIdentities();
    }

    /**
     * @return the monitor of the named broker, or null for a name that is no broker of the pod
     *         (compared ignoring case)
     */
    public CBMonitor getCBMonitor(String brokerName) {
        if (brokerName == null) {
            return null;
        }
        for (String name : getCBMonitorIdentities()) {
            if (name.equalsIgnoreCase(brokerName)) {
                return new CBMonitor(name);
            }
        }
        log.debug("No broker " + brokerName + " in the pod");
        return null;
    }

    /**
     * @return the names of the vCenter Servers whose health is recorded
     */
    public List<String> getVCMonitorIdentities() {
        return VCMonitor.getTracker().getTrackerObjectIds();
    }

    /**
     * @return the monitor of the named vCenter, or null when no health of it is recorded
     */
    public VCMonitor getVCMonitor(String vcName) {
        if (vcName == null || VCMonitor.getTracker().getTrackerObject(vcName) == null) {
            return null;
        }
        return new VCMonitor(vcName);
    }
}
