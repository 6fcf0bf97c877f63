/*
 * Reads one upgrade task's record from a TrackerObject into typed fields, and writes the scalar
 * fields back out as an attribute map for the tracker. The constructor parses enums, times,
 * numeric settings with defaults, and six per-state lists of machine or RDS server DNs. For the
 * skipped, failed and cancelled lists, each stored entry may carry a status after a colon; it is
 * split into a DN-to-status map whose keys then form the plain list. The other methods expose
 * these values, merge the six lists, rebuild colon-joined strings from a status map, and count
 * failed statuses against the two error-code sets. Only the constructor assigns fields; no method
 * changes them afterward.
 */
package com.solbevo.vdi.agentautoupgrade;

import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AAUAgentType;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AAUMachineState;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AAUOperation;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AAUTaskState;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AAUTaskTrackerAttr;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AgentAutoUpgradeTaskTrackerEntity {

   private String id;
   private String installerPackageId;
   private AAUTaskState state;
   private AAUOperation operation;
   private Long startTime;
   private Long endTime;
   private String machineType;
   private int failureThreshold;
   private int batchSize;
   private String agentBuild;
   private Long completionTime;
   private Long batchStartTime;
   private String taskName;
   private AAUAgentType agentType;
   /**
    * Stays false unless the stored attribute is the text "true", ignoring case; an absent
    * attribute also gives false.
    */
   private boolean isTelemetryCollected;
   /**
    * The not-started, in-progress and succeeded lists hold the stored strings unchanged, or an
    * empty list when the attribute is absent. The skipped, failed and cancelled lists are the key
    * sets of the matching Data maps, so any ":status" suffix is already removed.
    */
   private List<String> notStartedMachineOrRdsServerDns;
   private List<String> inProgressMachineOrRdsServerDns;
   private List<String> skippedMachineOrRdsServerDns;
   private List<String> succeededMachineOrRdsServerDns;
   private List<String> failedMachineOrRdsServerDns;
   private List<String> cancelledMachineOrRdsServerDns;
   /**
    * Maps each DN to the text after its first colon, or to "" when the stored entry had none.
    */
   private Map<String, Object> failedMachineOrRdsServerDnsData;
   private Map<String, Object> skippedMachineOrRdsServerDnsData;
   private Map<String, Object> cancelledMachineOrRdsServerDnsData;
   private String agentsVersionPreUpgrade;
   private String machineSubType;

   // Agent upgrade download phase error codes
   public static final Set<String> AGENT_UPGRADE_DOWNLOAD_ERROR_CODES = Set.of(
        "CDSCLIENT_SUCCESS",
        "CDSCLIENT_PEM_FILE_FAILED",
        "CDSCLIENT_CREATE_CLIENT_FAILED",
        "CDSCLIENT_INIT_FAILED",
        "CDSCLIENT_DOWNLOAD_PENDING",
        "CDSCLIENT_QUEUE_DOWNLOAD_FAILED",
        "CDSCLIENT_DOWNLOAD_FAILED",
        "CDSCLIENT_VERIFY_FAILED",
        "CDSCLIENT_HTTP_CERTIFICATE_ERROR",
        "CDSCLIENT_WRONG_SIZE_ERROR",
        "CDSCLIENT_WRONG_CHECKSUM_ERROR",
        "CDSCLIENT_TRANSFER_INVALID_URI_ERROR"
    );

   // Agent upgrade install phase error codes
   public static final Set<String> AGENT_UPGRADE_INSTALL_ERROR_CODES = Set.of(
        "ERROR_SUCCESS_REBOOT_REQUIRED",
        "ERROR_SUCCESS",
        "ERROR_SUCCESS_REBOOT_INITIATED",
        "ERROR_INSTALL_FAILURE",
        "ERROR_INSTALL_ALREADY_RUNNING"
   );

   /**
    * Used by the constructor when the FAILURE_THRESHOLD attribute is absent.
    */
   public static final int DEFAULT_FAILURE_THRESHOLD = 10;

   /**
    * Used by the constructor when the BATCH_SIZE attribute is absent.
    */
   public static final int DEFAULT_BATCH_SIZE = 20;

   private AgentAutoUpgradeTaskTrackerEntity() { }

   /**
    * The task state and operation attributes must be present and hold exact enum constant names.
    * Enum.valueOf throws NullPointerException for a null name and IllegalArgumentException for an
    * unknown one, so construction fails in either case.
    */
   public AgentAutoUpgradeTaskTrackerEntity(TrackerObject trackerObject) {
      this.id = trackerObject.getId();
      this.installerPackageId =
         trackerObject.getString(AAUTaskTrackerAttr.AGENT_INSTALLER_PACKAGE_ID.toString());
      this.state =
         AAUTaskState.valueOf(trackerObject.getString(AAUTaskTrackerAttr.AAU_TASK_STATE.toString()));
      this.operation =
         AAUOperation.valueOf(trackerObject.getString(AAUTaskTrackerAttr.AAU_OPERATION.toString()));
      this.startTime = trackerObject.getLong(AAUTaskTrackerAttr.START_TIME.toString());
      this.endTime = trackerObject.getLong(AAUTaskTrackerAttr.END_TIME.toString());
      this.completionTime = trackerObject.getLong(AAUTaskTrackerAttr.COMPLETION_TIME.toString());
      this.batchStartTime = trackerObject.getLong(AAUTaskTrackerAttr.BATCH_START_TIME.toString());
      List<String> notStartedMachineOrServerDns =
         trackerObject.getStringList(AAUMachineState.NOT_STARTED.toString());
      List<String> inProgressMachineOrServerDns =
         trackerObject.getStringList(AAUMachineState.IN_PROGRESS.toString());
      List<String> skippedMachineOrServerDns =
         trackerObject.getStringList(AAUMachineState.SKIPPED.toString());
      List<String> succeededMachineOrServerDns =
         trackerObject.getStringList(AAUMachineState.SUCCEEDED.toString());
      List<String> failedMachineOrServerDns =
         trackerObject.getStringList(AAUMachineState.FAILED.toString());
      List<String> cancelledMachineOrServerDns =
         trackerObject.getStringList(AAUMachineState.CANCELLED.toString());

      this.notStartedMachineOrRdsServerDns =
         notStartedMachineOrServerDns == null ? Collections.emptyList() : notStartedMachineOrServerDns;
      this.inProgressMachineOrRdsServerDns =
         inProgressMachineOrServerDns == null ? Collections.emptyList() : inProgressMachineOrServerDns;
      // The map has to be built before the list, because the list is copied from the map's keys.
      // Its order is therefore the map's iteration order, not the stored order.
      this.skippedMachineOrRdsServerDnsData =
         getMapFromMachineOrRdsServerDns(skippedMachineOrServerDns);
      // Example: stored ["vm1:ERROR_INSTALL_FAILURE", "vm2"] gives the map
      // {vm1=ERROR_INSTALL_FAILURE, vm2=""} and a list holding vm1 and vm2.
      this.skippedMachineOrRdsServerDns = new ArrayList<>(skippedMachineOrRdsServerDnsData.keySet());
      this.succeededMachineOrRdsServerDns =
         succeededMachineOrServerDns == null ? Collections.emptyList() : succeededMachineOrServerDns;
      this.failedMachineOrRdsServerDnsData =
         getMapFromMachineOrRdsServerDns(failedMachineOrServerDns);
      this.failedMachineOrRdsServerDns = new ArrayList<>(failedMachineOrRdsServerDnsData.keySet());
      this.cancelledMachineOrRdsServerDnsData =
         getMapFromMachineOrRdsServerDns(cancelledMachineOrServerDns);
      this.cancelledMachineOrRdsServerDns =
                 new ArrayList<>(cancelledMachineOrRdsServerDnsData.keySet());

      this.machineType = trackerObject.getString(AAUTaskTrackerAttr.AAU_MACHINE_TYPE.toString());
      String batchSize = trackerObject.getString(AAUTaskTrackerAttr.BATCH_SIZE.toString());
      // Integer.parseInt throws NumberFormatException on non-numeric text; only an absent
      // attribute falls back to the default of 20.
      this.batchSize = (batchSize != null) ? Integer.parseInt(batchSize) : DEFAULT_BATCH_SIZE;
      String failureThreshold =
         trackerObject.getString(AAUTaskTrackerAttr.FAILURE_THRESHOLD.toString());
      this.failureThreshold =
              (failureThreshold != null) ? Integer.parseInt(failureThreshold) : DEFAULT_FAILURE_THRESHOLD;
      this.agentBuild = trackerObject.getString(AAUTaskTrackerAttr.AGENT_BUILD.toString());
      String agentType = trackerObject.getString(AAUTaskTrackerAttr.AGENT_TYPE.toString());
      this.agentType = AAUAgentType.getValueOf(agentType);
      this.isTelemetryCollected =
              Boolean.parseBoolean(trackerObject.getString(AAUTaskTrackerAttr.TELEMETRY_COLLECTED.toString()));
      this.taskName = trackerObject.getString(AAUTaskTrackerAttr.TASK_NAME.toString());
      this.agentsVersionPreUpgrade =
         trackerObject.getString(AAUTaskTrackerAttr.AGENT_VERSION_PRE_UPGRADE.toString());
      this.machineSubType = trackerObject.getString(AAUTaskTrackerAttr.MACHINE_SUB_TYPE.toString());
   }

   /**
    * Converts a list of machine or RDS server DNS strings to a map of DNS to their associated error
    * statuses. Each string in the input list is expected to be in the format "DNS:Status". If no
    * status is present, the status defaults to an empty string.
    *
    * @param machineOrServerDns the list of machine or RDS server DNS strings, each possibly
    *                           containing a status separated by a colon
    * @return a map where each key is a DNS string and the corresponding value is an optional status
    * string
    */
   private static Map<String, Object> getMapFromMachineOrRdsServerDns(List<String> machineOrServerDns) {
      // split(":") cuts at every colon, but only the first two pieces are used, so "a:b:c" maps a
      // to b. A trailing colon yields no second piece, because split drops trailing empty strings:
      // "vm1:" maps vm1 to "". When a DN repeats, the merge function keeps its first status. A
      // null list gives an empty immutable map.
      return machineOrServerDns != null ? machineOrServerDns.stream()
                                                   .map(pair -> pair.split(":"))
                                                   .collect(Collectors.toMap(arr -> arr[0], arr -> arr.length > 1 ?
                                                      arr[1] :
                                                      "", (existing, replacement) -> existing))
                                           : Map.of();
   }

   public String getId() {return id;}

   public String getInstallerPackageId() {
      return installerPackageId;
   }

   public AAUTaskState getState() {
      return state;
   }

   public AAUOperation getOperation() {
      return operation;
   }

   public Long getStartTime() {
      return startTime;
   }

   public Long getEndTime() {
      return endTime;
   }

   public AAUAgentType getAgentType() {
      return agentType;
   }

   public List<String> getNotStartedMachineOrRdsServerDns() {
      return notStartedMachineOrRdsServerDns;
   }

   public List<String> getInProgressMachineOrRdsServerDns() {
      return inProgressMachineOrRdsServerDns;
   }

   public List<String> getSkippedMachineOrRdsServerDns() {
      return skippedMachineOrRdsServerDns;
   }

   public List<String> getSucceededMachineOrRdsServerDns() {
      return succeededMachineOrRdsServerDns;
   }

   public List<String> getFailedMachineOrRdsServerDns() {
      return failedMachineOrRdsServerDns;
   }

   public List<String> getCancelledMachineOrRdsServerDns() {
      return cancelledMachineOrRdsServerDns;
   }

   public Map<String, Object> getFailedMachineOrRdsServerDnsData() {
      return failedMachineOrRdsServerDnsData;
   }

   public Map<String, Object> getSkippedMachineOrRdsServerDnsData() {
      return skippedMachineOrRdsServerDnsData;
   }

   public Map<String, Object> getCancelledMachineOrRdsServerDnsData() {
      return cancelledMachineOrRdsServerDnsData;
   }

   public String getMachineType() {
      return machineType;
   }

   public int getFailureThreshold() {
      return failureThreshold;
   }

   public int getBatchSize() {
      return batchSize;
   }

   public String getAgentBuild() {
      return agentBuild;
   }

   public Long getCompletionTime() {
      return completionTime;
   }

   public Long getBatchStartTime() {
      // Falls back to the task start time when no batch start time was stored, so the first batch
      // is measured from the task start.
      return (batchStartTime == null) ? startTime : batchStartTime;
   }

   public String getTaskName() {
      return taskName;
   }

   public String getAgentsVersionPreUpgrade() {
      return agentsVersionPreUpgrade;
   }

    public boolean isTelemetryCollected() {
        return isTelemetryCollected;
    }

    public String getMachineSubType() {
        return machineSubType;
    }

   /**
    * Holds the scalar settings with their Java types: enums, Integer, Boolean, Long. The id, the
    * machine type, the completion and batch start times and the machine lists are not included.
    * When AgentAutoUpgradeTrackerHelper.updateTaskTracker writes this map, it casts START_TIME and
    * END_TIME to Long and stores every other value through String.valueOf. A null value would
    * therefore become the text "null".
    */
   public Map<AAUTaskTrackerAttr, Object> toTaskTrackerMap() {
      Map<AAUTaskTrackerAttr, Object> taskTrackerUpdaterMap =
         new EnumMap<>(AAUTaskTrackerAttr.class);
      taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.AGENT_INSTALLER_PACKAGE_ID, installerPackageId);
      taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.START_TIME, startTime);
      taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.END_TIME, endTime);
      taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.AAU_OPERATION, operation);
      taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.AAU_TASK_STATE, state);
      taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.FAILURE_THRESHOLD, failureThreshold);
      taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.BATCH_SIZE, batchSize);
      taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.AGENT_BUILD, agentBuild);
      taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.TASK_NAME, taskName);
      // agentType must be non-null here, or this call throws NullPointerException.
      taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.AGENT_TYPE, agentType.getAgentType());
      taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.AGENT_VERSION_PRE_UPGRADE, agentsVersionPreUpgrade);
        taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.TELEMETRY_COLLECTED, isTelemetryCollected);
        taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.MACHINE_SUB_TYPE, machineSubType);

      return taskTrackerUpdaterMap;
   }

   /**
    * Collecting into a HashSet removes duplicates, so a DN listed under two states is returned
    * once. The set has no defined order.
    */
   public Set<String> getAllMachineOrRdsServerDns() {

      Set<String> machineOrRdsServerDns = new HashSet<>();
      machineOrRdsServerDns.addAll(notStartedMachineOrRdsServerDns);
      machineOrRdsServerDns.addAll(inProgressMachineOrRdsServerDns);
      machineOrRdsServerDns.addAll(skippedMachineOrRdsServerDns);
      machineOrRdsServerDns.addAll(succeededMachineOrRdsServerDns);
      machineOrRdsServerDns.addAll(failedMachineOrRdsServerDns);
      machineOrRdsServerDns.addAll(cancelledMachineOrRdsServerDns);
      return machineOrRdsServerDns;
   }

   /**
    * Converts a map of machine or RDS server identifiers and their associated status information
    * into a list of strings. Each string in the resulting list is formatted as "key:value" if the
    * status value is present; otherwise, only the key is included.
    *
    * @param machineOrRdsServerMap a map where each key is a machine or RDS server identifier and
    *                              the corresponding value is an optional status object
    * @return a list of strings representing each entry in the map, with the format "key:value" if
    * a value is present, or just "key" if no value is present
    */
   public static List<String> getMachineStateUpdaterListFromMap(Map<String, Object> machineOrRdsServerMap) {
      // A null map yields an empty list instead of throwing.
      if (machineOrRdsServerMap == null) {
         return Collections.emptyList();
      }
      return machineOrRdsServerMap.entrySet().stream().map(entry -> {
         String key = entry.getKey();
         Object value = entry.getValue();
         // A null or blank status yields just the key, which reverses the parsing in
         // getMapFromMachineOrRdsServerDns. For example, {vm1=ERROR_INSTALL_FAILURE, vm2=""}
         // becomes ["vm1:ERROR_INSTALL_FAILURE", "vm2"]. The result from toList() is unmodifiable.
         return (value != null && !value.toString().isBlank()) ? key + ":" + value : key;
      }).toList();
   }

   /**
    * Counts failed DNs whose stored status, uppercased, is one of the download-phase codes.
    */
   public int getFailedMachineOrRdsServerInDownload() {
      return getMachineUpgradeFailurePhaseCount(AGENT_UPGRADE_DOWNLOAD_ERROR_CODES);
   }

   /**
    * Counts failed DNs whose stored status, uppercased, is one of the install-phase codes.
    */
   public int getFailedMachineOrRdsServerInInstall() {
      return getMachineUpgradeFailurePhaseCount(AGENT_UPGRADE_INSTALL_ERROR_CODES);
   }

   /**
    * Calculates the count of machines that failed in the download or install phase based on the provided agent upgrade
    * phase error codes.
    *
    * @param agentUpgradePhaseErrorCodes A set of error codes indicating the agent upgrade phase.
    * @return The count of machines that failed in the specified agent upgrade phase.
    */
   private int getMachineUpgradeFailurePhaseCount(Set<String> agentUpgradePhaseErrorCodes) {
      // The String cast holds because the constructor fills this map only with String values.
      // Uppercasing lets "cdsclient_download_failed" match its code. A DN stored without a status
      // has "", so it falls in neither count, and neither does any status outside both sets. The
      // long count is narrowed to int.
      return (int) failedMachineOrRdsServerDnsData.values()
                                                  .stream()
                                                  .map(value -> ((String) value).toUpperCase())
                                                  .filter(agentUpgradePhaseErrorCodes::contains)
                                                  .count();
   }

}
