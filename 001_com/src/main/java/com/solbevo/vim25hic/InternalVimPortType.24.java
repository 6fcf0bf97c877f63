package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface InternalVimPortType {

    // The uri and datacenter are passed through unchanged. includeDependents is a boxed Boolean,
    // so null is allowed, unlike the primitive flags in the snapshot calls. Every action string in
    // this interface carries the same value, and changing one alone makes that operation differ
    // from the rest.
    @WebMethod(operationName = "QueryObjectInfo_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryObjectInfo_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryObjectInfoRequestType")
    @ResponseWrapper(localName = "QueryObjectInfo_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryObjectInfoTaskResponse")
    public ManagedObjectReference queryObjectInfoTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "uri", targetNamespace = "urn:internalvim25")
            String uri,
            @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
            ManagedObjectReference datacenter,
            @WebParam(name = "includeDependents", targetNamespace = "urn:internalvim25")
            Boolean includeDependents
    )
            throws FileFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // No-argument query apart from _this. The names come back as a plain List<String> taken from
    // the returnval elements of the response wrapper.
    @WebMethod(operationName = "QueryObjectTypes", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryObjectTypes", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryObjectTypesRequestType")
    @ResponseWrapper(localName = "QueryObjectTypesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryObjectTypesResponse")
    public List<String> queryObjectTypes(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws RuntimeFaultFaultMsg
    ;

    // childDiskSpec is marshalled as a repeated element, one per list entry, so an empty list
    // sends the request with no specs at all. Only RuntimeFaultFaultMsg is declared, so a caller
    // has no other typed fault to catch here.
    @WebMethod(operationName = "CreateChildDisks_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateChildDisks_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateChildDisksRequestType")
    @ResponseWrapper(localName = "CreateChildDisks_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateChildDisksTaskResponse")
    public ManagedObjectReference createChildDisksTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "childDiskSpec", targetNamespace = "urn:internalvim25")
            List<VirtualDiskManagerChildDiskSpec> childDiskSpec
    )
            throws RuntimeFaultFaultMsg
    ;

    // Void operation with no @WebResult. The response wrapper carries no returnval, and success
    // shows only as the absence of a fault.
    @WebMethod(operationName = "RefreshStorageInfo", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshStorageInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshStorageInfoRequestType")
    @ResponseWrapper(localName = "RefreshStorageInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshStorageInfoResponse")
    public void refreshStorageInfo(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws RuntimeFaultFaultMsg
    ;

    // Same shape as refreshStorageInfo: nothing is returned, and the only typed failure is
    // RuntimeFaultFaultMsg.
    @WebMethod(operationName = "ReportFailoverCompleted", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReportFailoverCompleted", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReportFailoverCompletedRequestType")
    @ResponseWrapper(localName = "ReportFailoverCompletedResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReportFailoverCompletedResponse")
    public void reportFailoverCompleted(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws RuntimeFaultFaultMsg
    ;

    // Returns a ManagedObjectReference read from returnval rather than a task-named operation; the
    // operation name has no _Task suffix.
    @WebMethod(operationName = "RetrieveBackupAgent", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveBackupAgent", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveBackupAgentRequestType")
    @ResponseWrapper(localName = "RetrieveBackupAgentResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveBackupAgentResponse")
    public ManagedObjectReference retrieveBackupAgent(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws RuntimeFaultFaultMsg
    ;

    // memory and quiesce are primitive booleans, so both are always sent and cannot be left out,
    // in contrast to the boxed Boolean flags elsewhere. This variant and createSnapshotExTask
    // declare the same seven faults.
    @WebMethod(operationName = "CreateSnapshot_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateSnapshot_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateSnapshotRequestType")
    @ResponseWrapper(localName = "CreateSnapshot_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateSnapshotTaskResponse")
    public ManagedObjectReference createSnapshotTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25")
            String name,
            @WebParam(name = "description", targetNamespace = "urn:internalvim25")
            String description,
            @WebParam(name = "memory", targetNamespace = "urn:internalvim25")
            boolean memory,
            @WebParam(name = "quiesce", targetNamespace = "urn:internalvim25")
            boolean quiesce
    )
            throws FileFaultFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, SnapshotFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    // Takes the same arguments as createSnapshotTask except that the boolean quiesce is replaced
    // by a VirtualMachineGuestQuiesceSpec object. The wrapper className must stay the Ex request
    // type, or the two operations would share a wrapper.
    @WebMethod(operationName = "CreateSnapshotEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateSnapshotEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateSnapshotExRequestType")
    @ResponseWrapper(localName = "CreateSnapshotEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateSnapshotExTaskResponse")
    public ManagedObjectReference createSnapshotExTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25")
            String name,
            @WebParam(name = "description", targetNamespace = "urn:internalvim25")
            String description,
            @WebParam(name = "memory", targetNamespace = "urn:internalvim25")
            boolean memory,
            @WebParam(name = "quiesceSpec", targetNamespace = "urn:internalvim25")
            VirtualMachineGuestQuiesceSpec quiesceSpec
    )
            throws FileFaultFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, SnapshotFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    // host is a reference and suppressPowerOn is a boxed Boolean, so either can be null. This is
    // the only snapshot call here that declares NotFoundFaultMsg and
    // InsufficientResourcesFaultFaultMsg.
    @WebMethod(operationName = "RevertToCurrentSnapshot_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RevertToCurrentSnapshot_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RevertToCurrentSnapshotRequestType")
    @ResponseWrapper(localName = "RevertToCurrentSnapshot_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RevertToCurrentSnapshotTaskResponse")
    public ManagedObjectReference revertToCurrentSnapshotTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "host", targetNamespace = "urn:internalvim25")
            ManagedObjectReference host,
            @WebParam(name = "suppressPowerOn", targetNamespace = "urn:internalvim25")
            Boolean suppressPowerOn
    )
            throws InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, SnapshotFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    // consolidate is a boxed Boolean and can be null. The result is a ManagedObjectReference, as
    // with the other _Task operations.
    @WebMethod(operationName = "RemoveAllSnapshots_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RemoveAllSnapshots_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveAllSnapshotsRequestType")
    @ResponseWrapper(localName = "RemoveAllSnapshots_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveAllSnapshotsTaskResponse")
    public ManagedObjectReference removeAllSnapshotsTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "consolidate", targetNamespace = "urn:internalvim25")
            Boolean consolidate
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, SnapshotFaultFaultMsg, TaskInProgressFaultMsg
    ;

    // Takes only _this. Declares the same fault list as
    // estimateStorageForConsolidateSnapshotsTask.
    @WebMethod(operationName = "ConsolidateVMDisks_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ConsolidateVMDisks_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConsolidateVMDisksRequestType")
    @ResponseWrapper(localName = "ConsolidateVMDisks_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConsolidateVMDisksTaskResponse")
    public ManagedObjectReference consolidateVMDisksTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws FileFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    // Takes only _this and returns a ManagedObjectReference rather than a storage figure directly.
    @WebMethod(operationName = "EstimateStorageForConsolidateSnapshots_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EstimateStorageForConsolidateSnapshots_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EstimateStorageForConsolidateSnapshotsRequestType")
    @ResponseWrapper(localName = "EstimateStorageForConsolidateSnapshots_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EstimateStorageForConsolidateSnapshotsTaskResponse")
    public ManagedObjectReference estimateStorageForConsolidateSnapshotsTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws FileFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    // Declares the widest fault list in this interface, ten checked faults, so callers that catch
    // selectively must cover each of them or fall back to a common handler.
    @WebMethod(operationName = "ReconfigVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReconfigVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigVMRequestType")
    @ResponseWrapper(localName = "ReconfigVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigVMTaskResponse")
    public ManagedObjectReference reconfigVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            VirtualMachineConfigSpec spec
    )
            throws ConcurrentAccessFaultMsg, DuplicateNameFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    // version is a free-form String passed unchanged. AlreadyUpgradedFaultMsg and
    // NoDiskFoundFaultMsg are declared only on this operation.
    @WebMethod(operationName = "UpgradeVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpgradeVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeVMRequestType")
    @ResponseWrapper(localName = "UpgradeVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeVMTaskResponse")
    public ManagedObjectReference upgradeVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "version", targetNamespace = "urn:internalvim25")
            String version
    )
            throws AlreadyUpgradedFaultMsg, InvalidStateFaultMsg, NoDiskFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    // Returns a String from returnval directly. It is not a _Task operation, and only
    // InvalidStateFaultMsg and RuntimeFaultFaultMsg are declared.
    @WebMethod(operationName = "ExtractOvfEnvironment", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExtractOvfEnvironment", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtractOvfEnvironmentRequestType")
    @ResponseWrapper(localName = "ExtractOvfEnvironmentResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtractOvfEnvironmentResponse")
    public String extractOvfEnvironment(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    // host is a reference and can be null. Of the power operations, only power-on declares file,
    // resource and config faults.
    @WebMethod(operationName = "PowerOnVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PowerOnVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOnVMRequestType")
    @ResponseWrapper(localName = "PowerOnVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOnVMTaskResponse")
    public ManagedObjectReference powerOnVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "host", targetNamespace = "urn:internalvim25")
            ManagedObjectReference host
    )
            throws FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    // Takes only _this and declares only state, runtime and task-in-progress faults.
    @WebMethod(operationName = "PowerOffVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PowerOffVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOffVMRequestType")
    @ResponseWrapper(localName = "PowerOffVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOffVMTaskResponse")
    public ManagedObjectReference powerOffVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    // Takes only _this. Its signature and fault list match powerOffVMTask.
    @WebMethod(operationName = "SuspendVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "SuspendVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SuspendVMRequestType")
    @ResponseWrapper(localName = "SuspendVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SuspendVMTaskResponse")
    public ManagedObjectReference suspendVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    // Takes only _this. Its fault list matches the other suspend and reset calls.
    @WebMethod(operationName = "SuspendToMemoryVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "SuspendToMemoryVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SuspendToMemoryVMRequestType")
    @ResponseWrapper(localName = "SuspendToMemoryVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SuspendToMemoryVMTaskResponse")
    public ManagedObjectReference suspendToMemoryVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    // Takes only _this. Its fault list matches powerOffVMTask and suspendVMTask.
    @WebMethod(operationName = "ResetVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ResetVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetVMRequestType")
    @ResponseWrapper(localName = "ResetVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetVMTaskResponse")
    public ManagedObjectReference resetVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    // Void, unlike the _Task power calls, so no reference comes back to follow.
    // ToolsUnavailableFaultMsg is declared, which sets the guest calls apart from the power
    // operations above.
    @WebMethod(operationName = "ShutdownGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ShutdownGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ShutdownGuestRequestType")
    @ResponseWrapper(localName = "ShutdownGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ShutdownGuestResponse")
    public void shutdownGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, ToolsUnavailableFaultMsg
    ;

    // Same void shape and fault list as shutdownGuest.
    @WebMethod(operationName = "RebootGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RebootGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RebootGuestRequestType")
    @ResponseWrapper(localName = "RebootGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RebootGuestResponse")
    public void rebootGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, ToolsUnavailableFaultMsg
    ;

    // Same void shape and fault list as shutdownGuest and rebootGuest.
    @WebMethod(operationName = "StandbyGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "StandbyGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StandbyGuestRequestType")
    @ResponseWrapper(localName = "StandbyGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StandbyGuestResponse")
    public void standbyGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, ToolsUnavailableFaultMsg
    ;

    // questionId and answerChoice are sent as plain Strings with no check on this side. The call
    // is void, and ConcurrentAccessFaultMsg is the only typed failure besides
    // RuntimeFaultFaultMsg.
    @WebMethod(operationName = "AnswerVM", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AnswerVM", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AnswerVMRequestType")
    @ResponseWrapper(localName = "AnswerVMResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AnswerVMResponse")
    public void answerVM(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "questionId", targetNamespace = "urn:internalvim25")
            String questionId,
            @WebParam(name = "answerChoice", targetNamespace = "urn:internalvim25")
            String answerChoice
    )
            throws ConcurrentAccessFaultMsg, RuntimeFaultFaultMsg
    ;

}
