/*
 * Describes one virtual machine operation as a value object and carries it from request to result.
 * Most static factories check their required inputs and throw ProviderException when the check
 * fails. They then fill only the fields that operation reads, set the operation type and a
 * timeout, and either create an HVOperationContext from a request id or reuse one they are given.
 * getScript hands the whole spec to the script builder chosen by the type, and the three message
 * methods format text from the same fields. When the operation ends, complete or returnError
 * report through the shared context, while setNextOperation and getNextOperation chain a follow-up
 * spec onto that same context. compareVmInfo and its helpers check CPU, memory, placement and
 * networks between two specs, such as the bare ones built by the testing factories.
 */
package com.solbevo.vdi.provider.hyperv.common;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.OperationOutcome;
import com.solbevo.vdi.provider.hyperv.scripts.HVCloneScripts;
import com.solbevo.vdi.provider.hyperv.scripts.HVDeleteScripts;
import com.solbevo.vdi.provider.hyperv.scripts.HVPowerScripts;
import com.solbevo.vdi.provider.hyperv.scripts.HVSnapshotScripts;
import com.solbevo.vdi.provider.hyperv.scripts.HVVmInfoScripts;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class HVOperationSpecs {
    private static final Logger log = Logger.getLogger(HVOperationSpecs.class);

    /**
     * Only prepareForConvertVMToTemplate sets this; every other factory leaves it null.
     */
    private String goldenTemplateId;
    /**
     * Holds a template id as well as a VM id: the template clone factories, the testing template
     * lookup and prepareForDeleteTemplate all store their id here, so scripts and messages read it
     * from this one field. getNextOperation may overwrite it with the previous operation's
     * targetId.
     */
    private String sourceVmId;
    /**
     * Optional in every factory that takes it; String.format prints a null here as the text null
     * in the messages.
     */
    private String sourceVmName;
    /**
     * Name of the VM or template the operation creates; getDisplayName prefers it for operation
     * types that create a new instance.
     */
    private String targetCloneName;
    /**
     * Used only by the convert-with-server-and-path factory, together with libraryServerName.
     */
    private String templatePath;
    private String libraryServerName;
    /**
     * Placement for the host-and-path clone factories, template to VM and VM to VM alike; both
     * fields stay null for every other operation.
     */
    private String targetHostName;
    private String targetPath;
    /**
     * Filled by the CSV clone factory and by getVmInfoResponseForTesting; compareVmInfo only
     * compares it when both sides have a value.
     */
    private String targetClusterId;
    private String targetStorageId;
    /**
     * CPU count and memory in MB; compareVmInfo dereferences it on both specs without a check, so
     * a comparison needs it set on each.
     */
    private HVHardwareSpec hardwareSpec;
    /**
     * Network adapters to assign, or the expected adapters in a testing spec; compareNetworkLists
     * matches entries by PID rather than by position in the list.
     */
    private List<HVNetworkInfo> networkSpecs;
    /**
     * Shared, not owned: the context-taking factories and setNextOperation point several specs at
     * the same context, so a result reported by any of them goes to the same handle.
     */
    private HVOperationContext operationContext;
    /**
     * Drives every switch below; a null value makes getScript, the three message methods and
     * getDisplayName throw NullPointerException, while getOperationName alone tolerates it.
     */
    private HVOperationType operationType;
    /**
     * snapshotName is filled only for snapshot creation, snapshotId only for revert and for
     * deleting one snapshot.
     */
    private String snapshotName;
    private String snapshotId;

    /**
     * Set by each request and context factory from an HVConstants value chosen per operation kind;
     * the two ResponseForTesting factories leave it at the int default of 0.
     */
    private int timeoutInMiliSecs;
    /**
     * Starts at HVConstants.DELETE_OLD_NETWORKS for every spec; prepareForAssignNetworkToVM
     * assigns that same constant again, and nothing else in this class changes it.
     */
    private Boolean deleteOldNetworks = HVConstants.DELETE_OLD_NETWORKS;
    /**
     * Stays null until setJobIds is called.
     */
    private List<String> jobIds;
    /**
     * Id of the resource the operation produced or acted on, set only through setTargetId;
     * complete reports it on success, and getNextOperation can pass it on as the next spec's
     * sourceVmId.
     */
    private String targetId;

    // Operation chained after this one; it takes over this operation's context
    // and, for some operation types, this operation's target id as its source VM id
    private HVOperationSpecs nextOperation;

    /**
     * Only SUCCEEDED takes the success path in complete; QUEUED, RUNNING and FAILED are all
     * reported as errors, so complete is meant for a final status only.
     */
    public enum JobStatus {
        QUEUED, RUNNING, SUCCEEDED, FAILED
    }

    /**
     * Package-private, so code outside this package gets instances only from the static factories.
     */
    HVOperationSpecs() {
    }

    /**
     * On success the result is targetId, which is still null if setTargetId was never called; on
     * any other status a null message is replaced by the generic text 'Operation failed'.
     */
    public void complete(JobStatus status, String message) {
        if (status == JobStatus.SUCCEEDED) {
            operationContext.returnSuccess(targetId);
        } else {
            operationContext.returnError(message != null ? message : "Operation failed");
        }
    }

    /**
     * Same success path as the two-argument form. On failure the message is wrapped in a
     * ProviderException, and vmId is attached only when non-empty, so an empty id falls back to
     * the context call without an id.
     */
    public void complete(JobStatus status, String message, String vmId) {
        if (status == JobStatus.SUCCEEDED) {
            operationContext.returnSuccess(targetId);
        } else {
            ProviderException exception = new ProviderException(message != null ? message : "Operation failed");
            if (!HVCommon.isStringEmpty(vmId)) {
                operationContext.returnError(exception, vmId);
            } else {
                operationContext.returnError(exception);
            }
        }
    }

    /**
     * Shortcut with no message, so any non-success status is reported as 'Operation failed'.
     */
    public void complete(JobStatus status) {
        complete(status, null);
    }

    /**
     * The context's handle type cannot carry the caller's outcome type, so the cast goes through
     * the raw OperationHandle and lets the caller pick T; a wrong choice only fails later, where
     * the outcome is used as that type.
     */
    @SuppressWarnings("unchecked")
    public <T extends OperationOutcome> OperationHandle<T> getHandle() {
        return (OperationHandle<T>) (OperationHandle) operationContext.getHandle();
    }

    /**
     * Passes straight through to the shared context; unlike complete, the caller builds the
     * exception itself.
     */
    public void returnError(ProviderException exception) {
        operationContext.returnError(exception);
    }

    /**
     * The targetId parameter shadows the field and is only forwarded; the field keeps its value.
     */
    public void returnError(ProviderException exception, String targetId) {
        operationContext.returnError(exception, targetId);
    }

    /**
     * No operationContext is created, so complete, returnError and getHandle cannot be used on
     * this spec.
     */
    public static HVOperationSpecs prepareForGetVmInfoForTesting(String sourceVmId) {
        // Takes no request id and checks only for an empty id; getScript maps this type to the
        // testing VM-info script, and the timeout is HVConstants.wait1mins.
        if (HVCommon.isStringEmpty(sourceVmId))
            throw new ProviderException("sourceVmId is required for prepareForGetVminfoForTesting");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceVmId;
        specs.operationType = HVOperationType.GET_VMINFO_FOR_TESTING;
        specs.timeoutInMiliSecs = HVConstants.wait1mins;
        return specs;
    }

    /**
     * Stores the template id in sourceVmId so the shared lookup fields work for templates; like
     * the VM variant it creates no context, so the spec is only good for building its script and
     * reading fields.
     */
    public static HVOperationSpecs prepareForGetTemplateInfoForTesting(String sourceTemplateId) {
        if (HVCommon.isStringEmpty(sourceTemplateId))
            throw new ProviderException("sourceTemplateId is required for prepareForGetVminfoForTesting");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceTemplateId;
        specs.operationType = HVOperationType.GET_TEMPLATEINFO_FOR_TESTING;
        specs.timeoutInMiliSecs = HVConstants.wait1mins;
        return specs;
    }

    /**
     * sourceVmName is not checked and may be null, in which case the info messages print null for
     * the name.
     */
    public static HVOperationSpecs prepareForGetVmInfoById(String requestId, String sourceVmId, String sourceVmName) {
        if (!HVCommon.requireNonNull(requestId, sourceVmId))
            throw new ProviderException("Invalid input for prepareForGetVmInfoById");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceVmId;
        specs.sourceVmName = sourceVmName;
        specs.operationType = HVOperationType.GET_VMINFO_BY_ID;

        // A fresh context is created from the request id and this type, so this spec starts its
        // own reporting chain rather than joining another one.
        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);
        specs.timeoutInMiliSecs = HVConstants.wait1mins;
        return specs;
    }

    /**
     * All six arguments are required.
     */
    public static HVOperationSpecs prepareForCloneTemplateToVM(String requestId, String sourceVmId, String targetVMName,
            String targetHostName, String targetPath, HVHardwareSpec hardwareSpec) {
        // A failed check throws before any spec is built, so a caller never receives a half-filled
        // spec.
        if (!HVCommon.requireNonNull(requestId, sourceVmId, targetVMName, targetHostName, targetPath, hardwareSpec))
            throw new ProviderException("Invalid input for prepareForCloneTemplateToVM");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceVmId;
        specs.targetCloneName = targetVMName;
        specs.targetHostName = targetHostName;
        specs.targetPath = targetPath;
        specs.hardwareSpec = hardwareSpec;

        specs.operationType = HVOperationType.CLONE_TEMPLATE_TO_VM;

        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);

        specs.timeoutInMiliSecs = HVConstants.TIMEOUT_CLONE_OPERATION;
        return specs;
    }

    /**
     * hardwareSpec is left out of the check and may be null here, unlike the host-and-path clone;
     * cluster and storage ids take the place of the host and path fields, which stay null.
     */
    public static HVOperationSpecs prepareForCloneTemplateToVMStorageCSV(String requestId, String sourceTemplateId,
            String targetCloneName, String targetClusterId, String targetStorageId, HVHardwareSpec hardwareSpec) {
        if (!HVCommon.requireNonNull(requestId, sourceTemplateId, targetCloneName, targetClusterId, targetStorageId))
            throw new ProviderException("Invalid input for prepareForCloneTemplateToVMStorageCSV.");
        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceTemplateId;
        specs.targetCloneName = targetCloneName;
        specs.targetClusterId = targetClusterId;
        specs.targetStorageId = targetStorageId;
        specs.hardwareSpec = hardwareSpec;

        specs.operationType = HVOperationType.CLONE_TEMPLATE_TO_VM_STORAGE_CSV;
        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);

        specs.timeoutInMiliSecs = HVConstants.TIMEOUT_CLONE_OPERATION;
        return specs;
    }

    /**
     * Needs a storage id but no cluster, so targetClusterId stays null; the SMB success, error and
     * operation texts never print it.
     */
    public static HVOperationSpecs prepareForCloneTemplateToVMStorageSMB(String requestId, String sourceTemplateId,
            String targetCloneName, String targetStorageId, HVHardwareSpec hardwareSpec) {
        if (!HVCommon.requireNonNull(requestId, sourceTemplateId, targetCloneName, targetStorageId))
            throw new ProviderException("Invalid input for prepareForCloneTemplateToVMStorageSMB.");
        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceTemplateId;
        specs.targetCloneName = targetCloneName;
        specs.targetStorageId = targetStorageId;
        specs.hardwareSpec = hardwareSpec;

        specs.operationType = HVOperationType.CLONE_TEMPLATE_TO_VM_STORAGE_SMB;
        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);

        specs.timeoutInMiliSecs = HVConstants.TIMEOUT_CLONE_OPERATION;
        return specs;
    }


    /**
     * All six inputs are required, hardwareSpec included; the library server name and template
     * path are used only by this operation type.
     */
    public static HVOperationSpecs prepareForConvertVMToTemplateWithServerAndPath(String requestId,
            String sourceVmId, String targetCloneName, String templatePath, String libraryServerName,
            HVHardwareSpec hardwareSpec) {
        if (!HVCommon.requireNonNull(requestId, sourceVmId, targetCloneName, templatePath, libraryServerName, hardwareSpec))
            throw new ProviderException("Invalid input for prepareForConvertVMToTemplateWithServerAndPath.");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceVmId;
        specs.targetCloneName = targetCloneName;
        specs.templatePath = templatePath;
        specs.libraryServerName = libraryServerName;
        specs.hardwareSpec = hardwareSpec;

        specs.operationType = HVOperationType.CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH;
        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);

        // Conversions get HVConstants.wait60mins rather than the clone timeout used by the clone
        // factories.
        specs.timeoutInMiliSecs = HVConstants.wait60mins;
        return specs;
    }
    /**
     * The only factory that sets goldenTemplateId. The target template name goes into
     * targetCloneName, and no hardware spec, path or server is set, which is the case the messages
     * label as auto library placement.
     */
    public static HVOperationSpecs prepareForConvertVMToTemplate(String requestId, String goldenTemplateId,
            String sourceItVmId, String targetTemplateName) throws ProviderException {
        if (!HVCommon.requireNonNull(requestId, goldenTemplateId, sourceItVmId, targetTemplateName))
            throw new ProviderException("Invalid input for prepareForConvertVMToTemplate");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.goldenTemplateId = goldenTemplateId;
        specs.sourceVmId = sourceItVmId;
        specs.targetCloneName = targetTemplateName;

        specs.operationType = HVOperationType.CONVERT_VM_TO_TEMPLATE;
        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);

        specs.timeoutInMiliSecs = HVConstants.wait60mins;

        return specs;
    }

    /**
     * Same inputs, checks and fields as prepareForCloneTemplateToVM; only the operation type
     * differs, and that selects the VM-to-VM script and messages.
     */
    public static HVOperationSpecs prepareForCloneVMToVM(String requestId, String sourceVmId, String targetVmName,
            String targetHostName, String targetPath, HVHardwareSpec hardwareSpec) {
        if (!HVCommon.requireNonNull(requestId, sourceVmId, targetVmName, targetHostName, targetPath, hardwareSpec))
            throw new ProviderException("Invalid input for prepareForCloneVMToVM");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceVmId;
        specs.targetCloneName = targetVmName;
        specs.targetHostName = targetHostName;
        specs.targetPath = targetPath;
        specs.hardwareSpec = hardwareSpec;

        specs.operationType = HVOperationType.CLONE_VM_TO_VM;
        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);

        specs.timeoutInMiliSecs = HVConstants.TIMEOUT_CLONE_OPERATION;

        return specs;
    }

    /**
     * Takes no host, path or hardware spec; only the request id, source id and target name are
     * checked, and sourceVmName may be null.
     */
    public static HVOperationSpecs prepareForCloneVMToVMInSamePath(String requestId, String sourceVmName,
            String sourceVmId, String targetVmName) {
        if (!HVCommon.requireNonNull(requestId, sourceVmId, targetVmName))
            throw new ProviderException("Invalid input for prepareForCloneVMToVMInSamePath");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmName = sourceVmName;
        specs.sourceVmId = sourceVmId;
        specs.targetCloneName = targetVmName;
        specs.operationType = HVOperationType.CLONE_VM_TO_VM_IN_SAME_PATH;
        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);

        specs.timeoutInMiliSecs = HVConstants.TIMEOUT_CLONE_OPERATION;

        return specs;
    }

    // Create output specs for deleting VM by ID
    public static HVOperationSpecs prepareForDeleteVMById(String requestId, String sourceVmName, String sourceVmId) {
        // Only the request id and VM id are checked; the name feeds the messages and
        // getDisplayName's fallback order.
        if (!HVCommon.requireNonNull(requestId, sourceVmId))
            throw new ProviderException("Invalid input for prepareForDeleteVMById");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmName = sourceVmName;
        specs.sourceVmId = sourceVmId;
        specs.operationType = HVOperationType.DELETE_VM_BY_ID;
        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);
        specs.timeoutInMiliSecs = HVConstants.TIMEOUT_DELETE_OPERATION;

        return specs;
    }

    /**
     * Create output specs for deleting a template by ID
     * 
     * @param requestId  The request identifier
     * @param templateName The name of the template to delete (optional)
     * @param templateId The ID of the template to delete
     * @return HVOperationSpecs configured for deleting the template
     */
    public static HVOperationSpecs prepareForDeleteTemplate(String requestId, String templateName, String templateId) {
        if (!HVCommon.requireNonNull(requestId, templateId)) {
            throw new ProviderException("Invalid input for deleting template: requestId and templateId are required");
        }

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmName = templateName; // Store template name in sourceVmName for consistency
        specs.sourceVmId = templateId;     // Store template ID in sourceVmId for consistency
        specs.operationType = HVOperationType.DELETE_TEMPLATE;
        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);
        // Uses the same TIMEOUT_DELETE_OPERATION as VM deletion.
        specs.timeoutInMiliSecs = HVConstants.TIMEOUT_DELETE_OPERATION;

        return specs;
    }

    // Create output specs for assigning network config to VM
    public static HVOperationSpecs prepareForAssignNetworkToVM(HVOperationContext context, String sourceVmName,
            String sourceVmId, List<HVNetworkInfo> networkSpecs) {
        // Joins an existing context instead of creating one, so this spec reports to the request
        // that owns it. Only context and networkSpecs are checked, and sourceVmId may be null
        // until getNextOperation fills it from a previous step's targetId.
        if (HVCommon.requireNonNull(context, networkSpecs)) {
            log.info("Preparing ASSIGN_NETWORK_CONFIG for VM {} (ID: {}), Networks: {}", sourceVmName, sourceVmId,
                    networkSpecs);
            HVOperationSpecs specs = new HVOperationSpecs();
            specs.sourceVmName = sourceVmName;
            specs.sourceVmId = sourceVmId;
            specs.networkSpecs = networkSpecs;
            specs.operationType = HVOperationType.ASSIGN_NETWORK_CONFIG;
            specs.operationContext = context;
            specs.timeoutInMiliSecs = HVConstants.TIMEOUT_NETWORK_ASSIGNMENT;
            specs.deleteOldNetworks = HVConstants.DELETE_OLD_NETWORKS ;
            return specs;
        }
        throw new ProviderException("Invalid input for assigning network config.");
    }

    public static HVOperationSpecs prepareForResetMacInVm(HVOperationContext context, String sourceVmName) {
        // Only the context is checked. No sourceVmId is set here, so it stays null unless
        // getNextOperation copies a previous step's targetId into it.
        if (HVCommon.requireNonNull(context)) {
            log.info("Preparing RESET_MAC_IN_VM for VM {}", sourceVmName);
            HVOperationSpecs specs = new HVOperationSpecs();
            specs.sourceVmName = sourceVmName;
            specs.operationType = HVOperationType.RESET_MAC_IN_VM;
            specs.operationContext = context;
            specs.timeoutInMiliSecs = HVConstants.TIMEOUT_NETWORK_ASSIGNMENT;
            return specs;
        }
        throw new ProviderException("Invalid input for resetting MAC in VM.");
    }

    public static HVOperationSpecs prepareForCreateSnapshotById(String requestId, String sourceVmName,
            String sourceVmId, String snapshotName) {
        // snapshotName is required here while snapshotId stays null; the revert and delete-one
        // factories do the reverse.
        if (!HVCommon.requireNonNull(requestId, sourceVmId, snapshotName))
            throw new ProviderException("Invalid input for prepareForCreateSnapshotById");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceVmId;
        specs.sourceVmName = sourceVmName;
        specs.snapshotName = snapshotName;
        specs.operationType = HVOperationType.CREATE_SNAPSHOT_BY_ID;

        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);

        specs.timeoutInMiliSecs = HVConstants.TIMEOUT_SNAPSHOT_OPERATION;
        return specs;
    }

    public static HVOperationSpecs prepareForRevertToSnapshotById(String requestId, String sourceVmName,
            String sourceVmId, String snapshotId) {
        // Reverts by snapshot id, so snapshotName is left null and the revert messages print only
        // the two ids.
        if (!HVCommon.requireNonNull(requestId, sourceVmId, snapshotId))
            throw new ProviderException("Invalid input for prepareForRevertToSnapshotById");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceVmId;
        specs.sourceVmName = sourceVmName;
        specs.snapshotId = snapshotId;
        specs.operationType = HVOperationType.REVERT_TO_SNAPSHOT_BY_ID;

        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);

        specs.timeoutInMiliSecs = HVConstants.TIMEOUT_SNAPSHOT_OPERATION;
        return specs;
    }

    public static HVOperationSpecs prepareForGetAllSnapshotsByVmId(HVOperationContext context, String sourceVmName,
            String sourceVmId) {
        // Context-based like the network factories, so the snapshot listing reports into an
        // existing request instead of opening a new one.
        if (!HVCommon.requireNonNull(context, sourceVmId))
            throw new ProviderException("Source VM ID cannot be null for getting snapshots");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.operationContext = context;
        specs.sourceVmId = sourceVmId;
        specs.sourceVmName = sourceVmName;
        specs.operationType = HVOperationType.GET_ALL_SNAPSHOTS_BY_ID;
        specs.timeoutInMiliSecs = HVConstants.TIMEOUT_SNAPSHOT_OPERATION;

        return specs;
    }

    public static HVOperationSpecs prepareForDeleteOneSnapshotById(HVOperationContext context, String sourceVmName,
            String sourceVmId, String snapshotId) {
        // Context, VM id and snapshot id are all checked; the context is shared as in the other
        // context-based factories.
        if (!HVCommon.requireNonNull(context, sourceVmId, snapshotId))
            throw new ProviderException("Invalid input for prepareForDeleteOneSnapshotById");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceVmId;
        specs.sourceVmName = sourceVmName;
        specs.snapshotId = snapshotId;
        specs.operationType = HVOperationType.DELETE_ONE_SNAPSHOT_BY_ID;

        specs.operationContext = context;

        specs.timeoutInMiliSecs = HVConstants.TIMEOUT_SNAPSHOT_OPERATION;
        return specs;
    }

    /**
     * operationType is taken as given and not checked. Only the five power types have a script in
     * getScript; any other type yields an empty script.
     */
    public static HVOperationSpecs prepareForPowerOperationById(String requestId, String sourceVmName,
            String sourceVmId, HVOperationType operationType) {
        // The caller's type is stored unchanged and also passed to HVOperationContext.create, and
        // all power variants share POWER_OPERATION_TIMEOUT.
        if (!HVCommon.requireNonNull(requestId, sourceVmId))
            throw new ProviderException("Invalid input for prepareForPowerOperationById");

        HVOperationSpecs specs = new HVOperationSpecs();
        specs.sourceVmId = sourceVmId;
        specs.sourceVmName = sourceVmName;
        specs.operationType = operationType;

        specs.operationContext = HVOperationContext.create(requestId, specs.operationType);

        specs.timeoutInMiliSecs = HVConstants.POWER_OPERATION_TIMEOUT;
        return specs;
    }

    /**
     * Builds an expected-values spec for compareVmInfo with no context, timeout or ids, only
     * hardware, placement and networks. Its type GET_VMINFO_RESPONSE_FOR_TESTING has no case in
     * getScript or the message switches, so those fall to their default results.
     */
    public static HVOperationSpecs getVmInfoResponseForTesting(int cpu, int ramMB, String clusterId,
            String storageId, List<HVNetworkInfo> networks) {
        HVOperationSpecs specs = new HVOperationSpecs();
        specs.hardwareSpec = new HVHardwareSpec(cpu, ramMB);
        specs.targetClusterId = clusterId;
        specs.targetStorageId = storageId;
        specs.networkSpecs = networks;
        specs.operationType = HVOperationType.GET_VMINFO_RESPONSE_FOR_TESTING;
        return specs;
    }

    /**
     * Same as getVmInfoResponseForTesting but without cluster or storage, and it reuses the VM
     * response type; compareVmInfo then has no placement values on this side.
     */
    public static HVOperationSpecs getTemplateInfoResponseForTesting(int cpu, int ramMB, List<HVNetworkInfo> networks ) {
        HVOperationSpecs specs = new HVOperationSpecs();
    
        specs.hardwareSpec = new HVHardwareSpec(cpu, ramMB);
        specs.networkSpecs = networks;
        specs.operationType = HVOperationType.GET_VMINFO_RESPONSE_FOR_TESTING;
        return specs;
    }

    // Non-static methods for validation and accessors

    public boolean hasNetworkSettings() {
        // True when HVCommon.isListEmpty does not report the network list as empty, so at least
        // one adapter is carried.
        return !HVCommon.isListEmpty(getNetworkSpecs());
    }

    /**
     * Stores the caller's list reference as is, with no copy, so later changes by the caller show
     * up here.
     */
    public void setJobIds(List<String> jobIds) {
        this.jobIds = jobIds;
    }

    /**
     * Reports whether setJobIds stored a list that HVCommon.isListEmpty does not treat as empty.
     */
    public boolean hasValidJobIds() {
        return !HVCommon.isListEmpty(jobIds);
    }

    /**
     * Record the produced id before calling complete or getNextOperation, since both read this
     * field.
     */
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * Checks the raw field; getNextOperation can still return null when a target id is needed but
     * missing.
     */
    public boolean hasNextOperation() {
        return nextOperation != null;
    }

    /**
     * When the current type's copyTargetIdToNextOperation is true, the next spec's sourceVmId is
     * overwritten with this spec's targetId before it is returned. Example: with that flag set and
     * targetId 'vm-7', the returned spec's sourceVmId becomes 'vm-7'. Call hasNextOperation first,
     * because with the flag set and a targetId present, nextOperation is dereferenced.
     */
    public HVOperationSpecs getNextOperation() {
        if (operationType.copyTargetIdToNextOperation()) {
            // Without a targetId there is nothing to copy, so null is returned and the stored next
            // spec is not handed out.
            if (HVCommon.isStringEmpty(getTargetId())) {
                log.warn("Operation " + operationType + " is null or empty.");
                return null;
            }

            nextOperation.sourceVmId = getTargetId();
        }

        return nextOperation;
    }

    /**
     * The next spec's own context is replaced by this one's, so every step in a chain reports to
     * the same handle; a null argument only logs and keeps any next spec stored before.
     */
    public void setNextOperation(HVOperationSpecs nextOperation) {
        if (nextOperation != null) {
            nextOperation.operationContext = this.operationContext;
            this.nextOperation = nextOperation;
        } else {
            log.warn("nextOperation in null");
        }
    }

    /**
     * Package-private; unlike the switches below, it tolerates a null operationType.
     */
    String getOperationName() {
        return operationType != null ? operationType.getDisplayName() : "Unknown Operation";
    }

        /**
         * Get the appropriate script based on operation type
         * @return The PowerShell script to be executed
         */
        public String getScript() {
            // Each case hands the whole spec to its builder, which reads whatever fields it needs.
            // A null operationType makes the switch throw NullPointerException; a type with no
            // case, such as GET_VMINFO_RESPONSE_FOR_TESTING, logs an error and yields an empty
            // script.
            switch (operationType) {
                case CLONE_TEMPLATE_TO_VM:
                    return HVCloneScripts.getCloneTemplateToVmScript(this);
    
                case CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH:
                    return HVCloneScripts.getConvertVmToTemplateWithServerAndPathScript(this);
                case CONVERT_VM_TO_TEMPLATE:
                    return HVCloneScripts.getConvertVmToTemplateScript(this);
                
    
                case CLONE_TEMPLATE_TO_VM_STORAGE_CSV:
                    return HVCloneScripts.getCloneTemplateToVmStorageCSVScript( this);
    
     
                case CLONE_TEMPLATE_TO_VM_STORAGE_SMB:
                    return HVCloneScripts.getCloneTemplateToVmStorageSMBScript( this);
                case CLONE_VM_TO_VM:
                    return HVCloneScripts.getCloneVmToVmScript(this);
                case CLONE_VM_TO_VM_IN_SAME_PATH:
                    return HVCloneScripts.getCloneVmToVmInSamePathScript(this);
                case DELETE_VM_BY_ID:
                    return HVDeleteScripts.getDeleteVmByIdScript(this);
                case DELETE_TEMPLATE:
                    return HVDeleteScripts.getDeleteTemplateByIdScript(this);
                case ASSIGN_NETWORK_CONFIG:
                    return HVCloneScripts.getAssignNetworkToVmScript(this);
                case RESET_MAC_IN_VM:
                    return HVCloneScripts.getResetMacInVmScript(this);
                case CREATE_SNAPSHOT_BY_ID:
                    return HVSnapshotScripts.getCreateSnapshotByVmIdScript(this);
                case REVERT_TO_SNAPSHOT_BY_ID:
                    return HVSnapshotScripts.getRevertToSnapshotByIdScript(this);
                case POWER_ON_BY_ID:
                    return HVPowerScripts.getPowerOnVmByIdScript(this);
                case SOFT_SHUTDOWN_BY_ID:
                    return HVPowerScripts.getSoftShutDownVmByIdScript(this);
                case FORCE_SHUTDOWN_BY_ID:
                    return HVPowerScripts.getForceShutDownVmByIdScript(this);
                case SOFT_REBOOT_BY_ID:
                    return HVPowerScripts.getSoftRebootVmByIdScript(this);
                case HARD_REBOOT_BY_ID:
                    return HVPowerScripts.getHardRebootVmByIdScript(this);
                case GET_VMINFO_BY_ID:
                    return HVVmInfoScripts.getVmInfoByIdScript(this);
                case GET_ALL_SNAPSHOTS_BY_ID:
                    return HVSnapshotScripts.getSnapshotsFromVmId(this);
                case DELETE_ONE_SNAPSHOT_BY_ID:
                    return HVSnapshotScripts.getDeleteOneSnapshotByIdScript(this);
                // The two testing lookups have scripts here but no case in the three message
                // switches, which fall back to their 'Unknown operation' text for them.
                case GET_VMINFO_FOR_TESTING:
                    return HVVmInfoScripts.getVminfoForTestingByIdScript(this);
                case GET_TEMPLATEINFO_FOR_TESTING:
                    return HVVmInfoScripts.getTemplateInfoForTestingByIdScript(this);
                default:
                    // Log and return empty script for unimplemented operations
                    log.error("Unknown operation type for script formatting: " + operationType);
                    return "";
            }
        }
    
    
        /**
         * Text for a finished operation, built only from this spec's fields; for the clone and
         * convert types other than the same-path clone, the wording is identical to
         * getOperation's.
         */
        public String getSuccessMessage() {
            switch (operationType) {
                case CLONE_TEMPLATE_TO_VM:
                    return String.format("Cloning Template %s to VM %s", this.sourceVmId, this.targetCloneName);
                case CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH:
                    return String.format("Converting VM %s to Template %s", this.sourceVmId, this.targetCloneName);
                case CONVERT_VM_TO_TEMPLATE:
                    return String.format("Converting VM %s to Template %s (auto library placement)", this.sourceVmId, this.targetCloneName);
                case CLONE_TEMPLATE_TO_VM_STORAGE_CSV:
                    return String.format("Cloning Template %s to VM %s in cluster %s and storage %s",
                    this.sourceVmId, this.targetCloneName, this.targetClusterId, this.targetStorageId );
      
                case CLONE_TEMPLATE_TO_VM_STORAGE_SMB:
                    return String.format("Cloning Template %s to VM %s in SMB share", this.sourceVmId, this.targetCloneName);
                case CLONE_VM_TO_VM:
                    return String.format("Cloning VM %s to VM %s", this.sourceVmId, this.targetCloneName);
                case CLONE_VM_TO_VM_IN_SAME_PATH:
                    return String.format("Cloning VM %s to VM %s in the same path", this.sourceVmId, this.targetCloneName);
                case DELETE_VM_BY_ID:
                    return String.format("Successfully deleted VM with id: %s", this.sourceVmId);
                case DELETE_TEMPLATE:
                    return String.format("Successfully deleted Template with name: %s and id: %s", 
                        this.sourceVmName, this.sourceVmId);
                case ASSIGN_NETWORK_CONFIG:
                    return String.format("Successfully assigned network config to VM %s (ID: %s)", this.sourceVmName, this.sourceVmId);
                case RESET_MAC_IN_VM:
                    return String.format("Successfully reset MAC address for VM %s (ID: %s)", this.sourceVmName, this.sourceVmId);
                case CREATE_SNAPSHOT_BY_ID:
                    return String.format("Successfully created snapshot '%s' for VM (ID: %s)", this.snapshotName, this.sourceVmId);
                case REVERT_TO_SNAPSHOT_BY_ID:
                    return String.format("Successfully reverted VM (ID: %s) to snapshot (ID: %s)", this.sourceVmId, this.snapshotId);
                case POWER_ON_BY_ID:
                    return String.format("Successfully powered on VM with id: %s", this.sourceVmId);
                case SOFT_SHUTDOWN_BY_ID:
                    return String.format("Successfully soft shutdown VM with id: %s", this.sourceVmId);
                case FORCE_SHUTDOWN_BY_ID:
                    return String.format("Successfully force shutdown VM with id: %s", this.sourceVmId);
                case SOFT_REBOOT_BY_ID:
                    return String.format("Successfully soft rebooted VM with id: %s", this.sourceVmId);
                case HARD_REBOOT_BY_ID:
                    return String.format("Successfully hard rebooted VM with id: %s", this.sourceVmId);
                case GET_VMINFO_BY_ID:
                    return String.format("Successfully retrieved info for VM with id: %s and name : %s", this.sourceVmId, this.sourceVmName);
                case GET_ALL_SNAPSHOTS_BY_ID:
                    return String.format("Successfully retrieved all snapshots for VM (ID: %s)", this.sourceVmId);
                case DELETE_ONE_SNAPSHOT_BY_ID:
                    return String.format("Successfully deleted snapshot (ID: %s) for VM (ID: %s)", this.snapshotId, this.sourceVmId);
                // Reached by GET_VMINFO_FOR_TESTING, GET_TEMPLATEINFO_FOR_TESTING and
                // GET_VMINFO_RESPONSE_FOR_TESTING, which have no case here; the error is logged
                // and the type name is returned so callers still get text.
                default:
                    // If we reach here, it means the operation type is unknown or not handled.
                    log.error("Unknown operation type for success message formatting: " + operationType);
                    return "Unknown operation: " + operationType;
            }
        }

        /**
         * Covers the same types as getSuccessMessage and getOperation, with failure wording; a
         * type added to one switch but not the others falls to the default text there.
         */
        public String getErrorMessage() {
            switch (operationType) {
            case CLONE_TEMPLATE_TO_VM:
                return String.format("Failed to clone Template %s to VM %s", this.sourceVmId, this.targetCloneName);
            case CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH:
                return String.format("Failed to convert VM %s to Template %s", this.sourceVmId, this.targetCloneName);
            case CONVERT_VM_TO_TEMPLATE:
                return String.format("Failed to convert VM %s to Template %s (auto library placement)", this.sourceVmId, this.targetCloneName);
            case CLONE_TEMPLATE_TO_VM_STORAGE_CSV:
                return String.format("Failed to clone Template %s to VM %s in cluster %s in storage %s", this.sourceVmId,
                        this.targetCloneName, this.targetClusterId, this.targetStorageId);
            case CLONE_TEMPLATE_TO_VM_STORAGE_SMB:
                return String.format("Failed to clone Template %s to VM %s in SMB share", this.sourceVmId,
                        this.targetCloneName);
            case CLONE_VM_TO_VM:
                return String.format("Failed to clone VM %s to VM %s", this.sourceVmId, this.targetCloneName);
            case CLONE_VM_TO_VM_IN_SAME_PATH:
                return String.format("Failed to clone VM %s to VM %s in the same path", this.sourceVmId, this.targetCloneName);
            case DELETE_VM_BY_ID:
                return String.format("Failed to delete VM with id: %s", this.sourceVmId);
            case DELETE_TEMPLATE:
                return String.format("Failed to delete Template with name: %s and id: %s", 
                    this.sourceVmName, this.sourceVmId);
            case ASSIGN_NETWORK_CONFIG:
                return String.format("Failed to assign network config to VM: %s (ID: %s)", this.sourceVmName, this.sourceVmId);
            case RESET_MAC_IN_VM:
                return String.format("Failed to reset MAC address for VM: %s (ID: %s)", this.sourceVmName, this.sourceVmId);
            case CREATE_SNAPSHOT_BY_ID:
                return String.format("Failed to create snapshot '%s' for VM (ID: %s)", this.snapshotName, this.sourceVmId);
            case REVERT_TO_SNAPSHOT_BY_ID:
                return String.format("Failed to revert VM (ID: %s) to snapshot (ID: %s)", this.sourceVmId, this.snapshotId);
            case POWER_ON_BY_ID:
                return String.format("Failed to power on VM with id: %s", this.sourceVmId);
            case SOFT_SHUTDOWN_BY_ID:
                return String.format("Failed to soft shutdown VM with id: %s", this.sourceVmId);
            case FORCE_SHUTDOWN_BY_ID:
                return String.format("Failed to force shutdown VM with id: %s", this.sourceVmId);
            case SOFT_REBOOT_BY_ID:
                return String.format("Failed to soft reboot VM with id: %s", this.sourceVmId);
            case HARD_REBOOT_BY_ID:
                return String.format("Failed to hard reboot VM with id: %s", this.sourceVmId);
            case GET_VMINFO_BY_ID:
                return String.format("Failed to retrieve info for VM with id: %s and name : %s", this.sourceVmId, this.sourceVmName);
            case GET_ALL_SNAPSHOTS_BY_ID:
                return String.format("Failed to retrieve all snapshots for VM (ID: %s)", this.sourceVmId);
            case DELETE_ONE_SNAPSHOT_BY_ID:
                return String.format("Failed to delete snapshot (ID: %s) for VM (ID: %s)", this.snapshotId, this.sourceVmId);
            default:
                // If we reach here, it means the operation type is unknown or not handled.
                log.error("Unknown operation type for error message formatting: " + operationType);
                return "Unknown operation: " + operationType;
        }
    }

    /**
     * Present-tense description of the operation; among the cases only ASSIGN_NETWORK_CONFIG
     * includes the network list, printed through its toString.
     */
    public String getOperation() {
        switch (operationType) {
            case CLONE_TEMPLATE_TO_VM:
                return String.format("Cloning Template %s to VM %s", this.sourceVmId, this.targetCloneName);
            case CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH:
                return String.format("Converting VM %s to Template %s", this.sourceVmId, this.targetCloneName);
            case CONVERT_VM_TO_TEMPLATE:
                return String.format("Converting VM %s to Template %s (auto library placement)", this.sourceVmId, this.targetCloneName);
            case CLONE_TEMPLATE_TO_VM_STORAGE_CSV:
                return String.format("Cloning Template %s to VM %s in cluster %s and storage %s",
                        this.sourceVmId, this.targetCloneName, this.targetClusterId, this.targetStorageId);
            case CLONE_TEMPLATE_TO_VM_STORAGE_SMB:
                return String.format("Cloning Template %s to VM %s in SMB share", this.sourceVmId,
                        this.targetCloneName);
            case CLONE_VM_TO_VM:
                return String.format("Cloning VM %s to VM %s", this.sourceVmId, this.targetCloneName);
            // Worded the same as CLONE_VM_TO_VM here, so only the success and error texts tell the
            // two apart.
            case CLONE_VM_TO_VM_IN_SAME_PATH:
                return String.format("Cloning VM %s to VM %s", this.sourceVmId, this.targetCloneName);
            case DELETE_VM_BY_ID:
                return String.format("Deleting VM (ID: %s)", this.sourceVmId);
            case DELETE_TEMPLATE:
                return String.format("Deleting Template %s (ID: %s)", this.sourceVmName, this.sourceVmId);
            case ASSIGN_NETWORK_CONFIG:
                return String.format("Assigning network config to VM %s (ID: %s), Networks: %s", this.sourceVmName, this.sourceVmId, this.networkSpecs);
            case RESET_MAC_IN_VM:
                return String.format("Resetting MAC address for VM %s (ID: %s)", this.sourceVmName, this.sourceVmId);
            case CREATE_SNAPSHOT_BY_ID:
                return String.format("Creating snapshot '%s' for VM (ID: %s)", this.snapshotName, this.sourceVmId);
            case REVERT_TO_SNAPSHOT_BY_ID:
                return String.format("Reverting VM (ID: %s) to snapshot (ID: %s)", this.sourceVmId, this.snapshotId);
            case POWER_ON_BY_ID:
                return String.format("Powering on VM (ID: %s)", this.sourceVmId);
            case SOFT_SHUTDOWN_BY_ID:
                return String.format("Soft shutdown VM (ID: %s)", this.sourceVmId);
            case FORCE_SHUTDOWN_BY_ID:
                return String.format("Force shutdown VM (ID: %s)", this.sourceVmId);
            case SOFT_REBOOT_BY_ID:
                return String.format("Soft reboot VM (ID: %s)", this.sourceVmId);
            case HARD_REBOOT_BY_ID:
                return String.format("Hard reboot VM (ID: %s)", this.sourceVmId);
            case GET_VMINFO_BY_ID:
                return String.format("Getting info for VM with id: %s and name : %s", this.sourceVmId,
                        this.sourceVmName);
            case GET_ALL_SNAPSHOTS_BY_ID:
                return String.format("Getting all snapshots for VM (ID: %s)", this.sourceVmId);
            case DELETE_ONE_SNAPSHOT_BY_ID:
                return String.format("Deleting snapshot (ID: %s) for VM (ID: %s)", this.snapshotId, this.sourceVmId);
            default:
                // If we reach here, it means the operation type is unknown or not handled.
                log.error("Unknown operation type for operation message formatting: " + operationType);
                return "Unknown operation: " + operationType;
        }
    }

    public String getDisplayName() {
        // If the operation type is one that creates a new instance, return the target
        // clone name, falling back to the target id.
        // Otherwise, return the source VM name, falling back to the source VM id.
        if (operationType.doesCreatesNewInstance()) {
            if (!HVCommon.isStringEmpty(targetCloneName))
                return targetCloneName;
            if (!HVCommon.isStringEmpty(targetId))
                return targetId;

            // Both candidates empty gives null; for example, a clone built with a blank name whose
            // id was not yet given through setTargetId ends here.
            return null;
        } else {
            if (!HVCommon.isStringEmpty(sourceVmName))
                return sourceVmName;
            if (!HVCommon.isStringEmpty(sourceVmId))
                return sourceVmId;

            // Same null result for existing-instance operations, for example RESET_MAC_IN_VM built
            // with a null name and not yet given a sourceVmId by chaining.
            return null;
        }
    }

    /**
     * Compare source VM info with destination VM info
     * 
     * @param target             The operation specs of the destination VM
     * @param compareMacAddress  Whether include MAC address comparison. Used for
     *                           cloning operation.
     * @param testCaseInfo       Additional information about the test case for
     *                           context in logs
     * @return true if VM info matches, false otherwise
     */
    public boolean compareVmInfo(HVOperationSpecs target, boolean compareMacAddress, String testCaseInfo) {
        // This spec is the source or expected side, and target is the observed side. Every check
        // runs even after a mismatch, so each difference is logged, and the result is false if any
        // check failed. The log prefix is empty when testCaseInfo is empty; 'clone-1' gives
        // '[clone-1] '.
        String context = !HVCommon.isStringEmpty(testCaseInfo) ? "[" + testCaseInfo + "] " : "";
        boolean isSame = true;

        // Compare CPU count
        int srcCpu = this.getHardwareSpec().getNoofCPUs();
        // Both specs must carry a hardwareSpec, since it is dereferenced here without a check.
        int dstCpu = target.getHardwareSpec().getNoofCPUs();
        if (srcCpu != dstCpu) {
            log.error("{}CPU count mismatch - src: {}, dst: {}", context, srcCpu, dstCpu);
            isSame = false;
        }

        // Compare memory size
        int srcRam = this.getHardwareSpec().getMemoryInMB();
        // Memory compares exact MB values, so 4096 against 4095 already counts as a mismatch.
        int dstRam = target.getHardwareSpec().getMemoryInMB();
        if (srcRam != dstRam) {
            log.error("{}Memory size mismatch - src: {} MB, dst: {} MB", context, srcRam, dstRam);
            isSame = false;
        }

        // Compare cluster ID
        String srcClusterId = this.getTargetClusterId();
        String dstClusterId = target.getTargetClusterId();
        // Placement only counts as a mismatch when both sides have a value: src 'c1' against an
        // empty dst passes, while 'c1' against 'c2' fails. This lets a spec without a cluster,
        // such as the template response, still be compared.
        if (!HVCommon.isStringEmpty(srcClusterId) && !HVCommon.isStringEmpty(dstClusterId)
                && !srcClusterId.equals(dstClusterId)) {
            log.error("{}Cluster ID mismatch - src: {}, dst: {}", context, srcClusterId, dstClusterId);
            isSame = false;
        }

        // Compare storage ID
        String srcStorageId = this.getTargetStorageId();
        String dstStorageId = target.getTargetStorageId();
        // Same both-present rule as the cluster id above.
        if (!HVCommon.isStringEmpty(srcStorageId) && !HVCommon.isStringEmpty(dstStorageId)
                && !srcStorageId.equals(dstStorageId)) {
            log.error("{}Storage ID mismatch - src: {}, dst: {}", context, srcStorageId, dstStorageId);
            isSame = false;
        }

        // The network comparison runs whatever the hardware checks found, and it gets the raw
        // testCaseInfo, which compareNetworks and compareNetworkLists wrap in brackets themselves.
        if ( compareNetworks(target, compareMacAddress, testCaseInfo)) {
            log.info("{}VM info with network configuration matches between source and target.", context);
        } else {
            log.error("{}VM info matches but network configuration does not match between source and target.", context);
            isSame = false;
        }

        return isSame;
    }

    /**
     * Compare source VM info with destination VM info (without test case context)
     * 
     * @param target             The VM information of the destination VM
     * @param compareMacAddress  Whether include MAC address comparison. Used for cloning
     *                           operation.
     * @return true if VM info matches, false otherwise
     */
    public boolean compareVmInfo(HVOperationSpecs target, boolean compareMacAddress) {
        return compareVmInfo(target, compareMacAddress, null);
    }

    /**
     * Compare network configurations between source and destination
     * 
     * @param dstInfo            The operation specs of the destination VM
     * @param compareMacAddress  Whether to compare MAC addresses
     * @param context            Additional information about the test case for
     *                           context in logs
     * @return true if network configs match, false otherwise
     */
    private boolean compareNetworks(HVOperationSpecs dstInfo, boolean compareMacAddress, String context) {
        // Settles the empty cases here, because compareNetworkLists dereferences both lists; only
        // lists that both count as non-empty get that far.
        List<HVNetworkInfo> srcNetworks = this.getNetworkSpecs();
        List<HVNetworkInfo> dstNetworks = dstInfo.getNetworkSpecs();

        // Handle case where both have no networks
        if (HVCommon.isListEmpty(srcNetworks) && HVCommon.isListEmpty(dstNetworks)) {
            log.info("{}Both source and destination have no networks configured.",
                    !HVCommon.isStringEmpty(context) ? "[" + context + "] " : "");
            return true;
        }

        // Handle case where one has networks but the other doesn't
        if (HVCommon.isListEmpty(srcNetworks) || HVCommon.isListEmpty(dstNetworks)) {
            log.error("{}Network configuration mismatch - one resource has networks, the other doesn't",
                    !HVCommon.isStringEmpty(context) ? "[" + context + "] " : "");
            return false;
        }

        // Compare network lists
        return compareNetworkLists(dstNetworks, compareMacAddress, context);

    }

    /**
     * Compare network configurations between source and destination
     * 
     * @param dstInfo            The operation specs of the destination VM
     * @param compareMacAddress  Whether to compare MAC addresses
     * @return true if network configs match, false otherwise
     */
    private boolean compareNetworks(HVOperationSpecs dstInfo, boolean compareMacAddress) {
        // Same comparison without a log prefix.
        return compareNetworks(dstInfo, compareMacAddress, null);
    }

    /**
     * Compare lists of network configurations between source and destination
     * 
     * @param dstNetworks     The list of network info from the destination to
     *                        compare with
     * @param compareMac      Whether to compare MAC addresses
     * @param testCaseInfo    Additional information about the test case for
     *                        context in logs
     * @return true if network lists match, false otherwise
     */
    public boolean compareNetworkLists(List<HVNetworkInfo> dstNetworks, boolean compareMac, String testCaseInfo) {
        // Callable directly, so it relies on the caller for non-null lists: this spec's
        // networkSpecs and dstNetworks are both dereferenced. Adapters are matched by PID, not by
        // their order in the lists.
        String context = !HVCommon.isStringEmpty(testCaseInfo) ? "[" + testCaseInfo + "] " : "";
        List<HVNetworkInfo> srcNetworks = getNetworkSpecs();

        log.info("{}Source networks: {}", context, srcNetworks);
        log.info("{}Target networks: {}", context, dstNetworks);

        // Compare network list size
        if (srcNetworks.size() != dstNetworks.size()) {
            // Counts are checked first: two source adapters against three target adapters returns
            // false before any PID lookup, while equal counts with different PIDs are caught in
            // the loop.
            log.error("{}Network size mismatch - src: {}, dst: {}", context, srcNetworks.size(), dstNetworks.size());
            return false;
        }

        // Create PID -> MAC address map for destination networks
        Map<String, String> dstPidMacMap = dstNetworks.stream()
                .filter(net -> !HVCommon.isStringEmpty(net.getPid()))
                .collect(Collectors.toMap(HVNetworkInfo::getPid, 
                        net -> net.getMacAddress() != null ? net.getMacAddress() : ""));
        
        // The destination map built above is keyed by PID, skips entries with empty PIDs, and
        // stores a null MAC as an empty string. Collectors.toMap throws IllegalStateException if
        // two destination entries share a PID.
        boolean match = true;
    
        // Compare each network config
        for ( HVNetworkInfo srcNetwork : srcNetworks) {
            // Each source entry is checked on its own; an entry without a PID is skipped and does
            // not count against the result, so only adapters that carry a PID decide the match.
            String srcPid = srcNetwork.getPid();
            
            if (HVCommon.isStringEmpty(srcPid)) {
                log.warn("{}Source network has empty PID, skipping", context);
                continue;
            }
            
            // Check if PID exists in destination
            if (!dstPidMacMap.containsKey(srcPid)) {
                // A missing PID marks the lists as different, but the loop goes on so every
                // missing adapter gets logged.
                log.error("{}Source network PID '{}' not found in destination networks", context, srcPid);
                match = false;
                continue;
            }
            
            // Compare MAC addresses directly if compareMac is true and source MAC is not empty
            if (compareMac ) {
                // MAC checks need both compareMac and a non-empty source MAC; a source adapter
                // without a MAC only has to exist by PID.
                if ( !HVCommon.isStringEmpty(srcNetwork.getMacAddress()) ) {
                    // Skip comparison if source MAC is all zeros (unassigned)
                    long macValue = Long.parseLong(srcNetwork.getMacAddress().replaceAll("[:\\-]", ""), 16);
                    // The colons and hyphens are stripped and the rest is parsed as hexadecimal,
                    // so '0A-1B-2C-3D-4E-5F' becomes 0x0A1B2C3D4E5F. Any other character makes
                    // Long.parseLong throw NumberFormatException.
                    if (macValue == 0L) {
                        log.debug("{}Skipping MAC comparison for network PID '{}': source MAC is zero (unassigned)", context, srcPid);
                        continue;
                    }
                    
                    // The map turned a null destination MAC into an empty string, so dstMac is
                    // never null here.
                    String dstMac = dstPidMacMap.get(srcPid);
                    // An empty destination MAC is not a mismatch: the source value is only
                    // compared when the target reports one.
                    if (!HVCommon.isStringEmpty(dstMac)) {
                        // Compare MAC addresses removing any : or - separators
                        if (!compareMacAddresses(srcNetwork.getMacAddress(), dstMac)) {
                            // Example: src '0A-1B-2C-3D-4E-5F' and dst '0a:1b:2c:3d:4e:5f'
                            // normalize to the same twelve hex digits and compare equal ignoring
                            // case, so no error is logged.
                            log.error("{}MAC address mismatch for network PID '{}': src MAC='{}', dst MAC='{}'", 
                                context, srcPid, srcNetwork.getMacAddress(), dstMac);
                            match = false;
                        }
                    }
                } 
                
               
            }
        }
        
        // True only if no PID was missing and no MAC differed; skipped entries leave it unchanged.
        return match;
    }

    /**
     * Compare lists of network configurations between source and destination (without test case context)
     * 
     * @param dstNetworks    The list of network info from the destination to compare with
     * @param compareMac     Whether to compare MAC addresses
     * @return true if network lists match, false otherwise
     */
    public boolean compareNetworkLists(List<HVNetworkInfo> dstNetworks, boolean compareMac) {
        // Same check with no log prefix.
        return compareNetworkLists(dstNetworks, compareMac, null);
    }
    
    
    /**
     * Compare two MAC addresses after removing any separators (:, -)
     * 
     * @param mac1 First MAC address string
     * @param mac2 Second MAC address string
     * @return true if MAC addresses match, false otherwise
     */
    private static boolean compareMacAddresses(String mac1, String mac2) {
        // From compareNetworkLists both arguments are already non-empty. For other callers, two
        // nulls count as equal and a single null as different, through the reference comparison.
        if (mac1 == null || mac2 == null) {
            return mac1 == mac2;
        }
        
        // Remove separators from both MAC addresses
        String normalizedMac1 = mac1.replaceAll("[:-]", "");
        // Only colons and hyphens are removed; other separators such as dots stay in, so otherwise
        // equal addresses written with dots compare as different.
        String normalizedMac2 = mac2.replaceAll("[:-]", "");
        
        // Compare ignoring case
        return normalizedMac1.equalsIgnoreCase(normalizedMac2);
    }
}
