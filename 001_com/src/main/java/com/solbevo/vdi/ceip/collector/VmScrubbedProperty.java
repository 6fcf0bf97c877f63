/*
 * Turns a VmInformation into a map of telemetry properties, returning null for a null VM. Most
 * values pass through ScrubUtil.addProp with a per-field scrubber. Three settings are parsed out
 * of the VM's current config string, and version and build are combined into one agent version
 * entry. NIC-to-network-label pairs become a list of small maps with both names hashed. An
 * exception from getSviCloneId is logged and skipped, so the rest of the map is still built.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scrubbed property logic for Virtual Machine
 */
public class VmScrubbedProperty implements IScrubbedProperty<VmInformation> {
	private static final Logger logger = Logger.getLogger(VmScrubbedProperty.class);

    private void logError(String msg, Throwable e) {
    	// the full stack trace is only logged at debug level
    	logger.error(msg + e);
    	if (logger.isDebugEnabled()) {
    		logger.debug(msg, e);
    	}
    }
    
    /**
     * Parses the current config string into a map and copies three vdi.broker settings under
     * shorter names. A key absent from the config reaches addProp as null.
     */
    private void addConfigProps(Map<String, Object> props, VmInformation vm) {
        String configStr = vm.getCurrentConfig();
        Map<String, Object> config = ScrubUtil.parseAttributeValue(configStr);
        
        ScrubUtil.addProp(props, config.get("vdi.broker.useSysprep"), "useSysprep", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, config.get("vdi.broker.disconnecttimeout"), "disconnecttimeout", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, config.get("vdi.broker.agentIdentity"), "agentIdentity", ScrubUtil.getNullScrubber());
    }
    
    private void addAgentVersion(Map<String, Object> props, VmInformation vm) {
        String agentVersion = vm.getAgentVersion("AGENTVERSION");
        String agentBuildNumber = vm.getAgentBuild("AGENTBUILDNUM");
        
        // The agentVersion entry is added only when both parts exist. Version 2.3 with build 100
        // gives "2.3-100"; if either part is null, the key is left out.
        if (agentVersion != null && agentBuildNumber != null) {
            StringBuilder fullBuildNumSB = new StringBuilder();
            fullBuildNumSB.append(agentVersion);
            fullBuildNumSB.append("-");
            fullBuildNumSB.append(agentBuildNumber);
            
            ScrubUtil.addProp(props, fullBuildNumSB.toString(), "agentVersion", ScrubUtil.getNullScrubber());
        }
    }
    
    @Override
    public Map<String, Object> getProps(VmInformation vm) {
        if (vm == null) {
            // Unlike the VC collector, this returns null rather than an empty map, so callers must
            // check for null.
            return null;
        }
        
        Map<String, Object> props = new HashMap<>();

        ScrubUtil.addProp(props, vm.isDirtyForNewSessions(), "isDirtyForNewSessions", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.getMoid(), "moid", ScrubUtil.getNullScrubber());
        
        addConfigProps(props, vm);
        
        ScrubUtil.addProp(props, vm.getExtraConfig(), "extraConfig", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.getPreProvisionedDataDiskDn(), "preProvisionedDataDiskDn", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.getState(), "state", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.getCustomizationStartedTS(), "customizationStartedTS", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.getPoweredOnForCustomizationTS(), "poweredOnForCustomizationTS", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.isPoweredOn(), "isPoweredOn", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.isSuspended(), "isSuspended", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.isInTransition(), "isInTransition", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.isConfigured(), "isConfigured", ScrubUtil.getNullScrubber());

        try { // guard against exceptions from getSviCloneId
            // Only this getter is guarded. If it throws, VmSviCloneId is left out and the
            // properties after it are still added.
            ScrubUtil.addProp(props, vm.getSviCloneId(), "VmSviCloneId", ScrubUtil.getNullScrubber());
        } catch (Exception e) {
            logError("Call to getSviCloneId threw an exception", e);
        }
        ScrubUtil.addProp(props, vm.isMissing(), "missing", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.getSchedulingPriority(), "schedulingPriority", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.getCbrcStatus(), "cbrcStatus", ScrubUtil.getNullScrubber());
        // The cached disk list is the only value in this map passed through the path scrubber.
        ScrubUtil.addProp(props, vm.getCbrcCachedDisks(), "cbrcCachedDisks", ScrubUtil.getPathScrubber());
        ScrubUtil.addProp(props, vm.getCbrcCacheRefreshLastTime(), "cbrcCacheRefreshLastTime", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.getCbrcTimeOfError(), "cbrcTimeOfError", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.getCbrcTimeOfIncompleteConfigAttempt(), "cbrcTimeOfIncompleteConfigAttempt", ScrubUtil.getNullScrubber());

        addAgentVersion(props, vm);

        ScrubUtil.addProp(props, vm.getVpEnabled(), "virtualProfileEnabled", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.getLastSpaceReclamationAmount(), "seSparseLastSpaceReclamationAmount", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vm.getLastSpaceReclamationTime(), "seSparseLastSpaceReclamationTime", ScrubUtil.getNullScrubber());
        
        // Each NIC entry becomes its own map, with the NIC name and network label both hashed.
        Map<String, String> networkLabelsByNicMap = vm.getNetworkLabelsByNic();
        List<Map<String, Object>> networkLabelsByNic = new ArrayList<>();
        if (networkLabelsByNicMap != null) {
        	for (Map.Entry<String, String> entry : networkLabelsByNicMap.entrySet()) {
        		Map<String, Object> map = new HashMap<>();
	            ScrubUtil.addProp(map, entry.getKey(), "nicName", ScrubUtil.getHashScrubber());
	            ScrubUtil.addProp(map, entry.getValue(), "networkLabelName", ScrubUtil.getHashScrubber());
	            networkLabelsByNic.add(map);
	        }
        }
        // Put directly rather than through addProp, so the key is always present, holding an empty
        // list when the VM reports no NIC labels.
        props.put("autoAssignedNetworkLabels", networkLabelsByNic);

        return props;
    }
    
}
