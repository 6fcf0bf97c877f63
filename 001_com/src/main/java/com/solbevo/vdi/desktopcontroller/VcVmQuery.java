/*
 * Mutable record of one VM's query results, filled through public fields; agent status values are
 * keyed by the toString form of the attribute.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.desktoptracker.VmInformation;

import java.util.HashMap;
import java.util.Map;

public class VcVmQuery {
	public VmInformation vmInfo;
	public String vmPath;
	public String moid;
	public String powerState;
	public long lastBootTime;
	public CachedVirtualMachine.Status overallStatus;
	public String machineIdFiltered;
	/**
	 * -1 marks results that were never updated.
	 */
	public long lastUpdated = -1;
	public Map<String, String> agentStatusValues;
	
	public void addAgentStatusValue(VmInformation.AgentAttribute attr, String value) {
		agentStatusValues.put(attr.toString(), value);
	}
	
	public VcVmQuery(VmInformation vmInfo, String moid) {
		agentStatusValues = new HashMap<String, String>();
		this.vmInfo = vmInfo;
		// vmPath is copied from vmInfo, which must not be null, while moid comes from the
		// argument.
		this.vmPath = vmInfo.getVmPath();
		this.moid = moid;
	}
}
