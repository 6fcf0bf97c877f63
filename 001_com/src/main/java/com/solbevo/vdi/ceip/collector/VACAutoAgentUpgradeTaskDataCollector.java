/*
 * Reports each finished agent auto-upgrade task once as a VAC record. sample reads every task from
 * the tracker helper and, for each task that is COMPLETED and not yet marked as collected, builds
 * a record keyed by the hashed task id. It fills the record with counts and versions and adds it
 * to the returned list. It then writes TELEMETRY_COLLECTED=true back to that task, so later
 * samples skip it.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeTaskTrackerEntity;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeTrackerHelper;
import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.ceip.RecordFactory;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class VACAutoAgentUpgradeTaskDataCollector implements ICollector {

	/**
	 * Shared helper through which tasks are read and their telemetry flag is written back.
	 */
	private static final AgentAutoUpgradeTrackerHelper trackerHelper = AgentAutoUpgradeTrackerHelper
			.getInstance();
	public static final String HZN_AAU_TASK_TABLE = "hzn_aau_task";

	@Override
	public Frequency getFrequency() {
		return Frequency.LOW;
	}

	@Override
	public IRecordList sample() {
		IRecordList rl = RecordFactory.getInstance().getRecordList();
		Map<String, AgentAutoUpgradeTaskTrackerEntity> allTaskTrackerdetails = trackerHelper
				.getAllTasks();

		Collection<AgentAutoUpgradeTaskTrackerEntity> aauTaskTrackerValues = allTaskTrackerdetails.values();
		// Built once and reused for every task update, since the attribute written is the same
		// each time.
		EnumMap<AgentAutoUpgradeEnums.AAUTaskTrackerAttr, Object> taskAttributeMap = new EnumMap<>(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.class);
		taskAttributeMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.TELEMETRY_COLLECTED, true);
		for (AgentAutoUpgradeTaskTrackerEntity task : aauTaskTrackerValues) {
			if (task.getState() == AgentAutoUpgradeEnums.AAUTaskState.COMPLETED && !task.isTelemetryCollected()) {
				IRecord record = RecordFactory.getInstance().getVacRecord(HZN_AAU_TASK_TABLE, (String) ScrubUtil.getHashScrubber().scrub(task.getId()));
				Map<String, Object> body = record.getBody();
				body.put("agent_type", task.getAgentType());
				body.put("agent_version_upgrade_from", task.getAgentsVersionPreUpgrade());
				body.put("agent_version_upgrade_to", task.getAgentBuild());
				// The cancelled, failed, skipped and success entries store list sizes, while the
				// download and install failure entries store the values exactly as the task
				// returns them.
				body.put("cancelled_agents", task.getCancelledMachineOrRdsServerDnsData().size());
				body.put("failed_agents_download", task.getFailedMachineOrRdsServerInDownload());
				body.put("failed_agents_install", task.getFailedMachineOrRdsServerInInstall());
				body.put("failed_agents", task.getFailedMachineOrRdsServerDnsData().size());
				body.put("machine_type", task.getMachineType());
				body.put("scheduled_upgrade_time", task.getStartTime());
				body.put("skipped_agents", task.getSkippedMachineOrRdsServerDnsData().size());
				body.put("success_agents", task.getSucceededMachineOrRdsServerDns().size());
				// The record joins the list before the task is flagged; the update below is what
				// keeps the next sample from reporting the task again.
				rl.add(record);

				// Left empty, so the update changes only the task-level flag and no per-machine
				// state.
				EnumMap<AgentAutoUpgradeEnums.AAUMachineState, Object> machineAttributesMap = new EnumMap<>(AgentAutoUpgradeEnums.AAUMachineState.class);
				trackerHelper.updateTaskTracker(task.getId(), taskAttributeMap, machineAttributesMap);
			}
		}
		return rl;
	}

}
