package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Registers ObjectFactory with the JAXB context built for this port. JAXB then also knows the
    // types that are reachable only through the factory and not through these method signatures.
    // It needs them to marshal or unmarshal a subtype that arrives where a declared base type is
    // expected, as can happen with the LocalizedMethodFault entries returned by
    // queryFaultToleranceCompatibility. If this line is removed, such elements may fail to bind or
    // lose their subtype information.
    ObjectFactory.class
})
public interface InternalVimPortType {

    /**
     * @param ticketType
     * @param targetVM
     * @return
     *     returns com.solbevo.vim25hic.VirtualMachineTicket
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AcquireTicket", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AcquireTicket", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireTicketRequestType")
    @ResponseWrapper(localName = "AcquireTicketResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireTicketResponse")
    public VirtualMachineTicket acquireTicket(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "ticketType", targetNamespace = "urn:internalvim25")
        String ticketType)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param targetVM
     * @param width
     * @param height
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws ToolsUnavailableFaultMsg
     */
    @WebMethod(operationName = "SetScreenResolution", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetScreenResolution", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetScreenResolutionRequestType")
    @ResponseWrapper(localName = "SetScreenResolutionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetScreenResolutionResponse")
    public void setScreenResolution(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "width", targetNamespace = "urn:internalvim25")
        int width,
        @WebParam(name = "height", targetNamespace = "urn:internalvim25")
        int height)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, ToolsUnavailableFaultMsg
    ;

    /**
     * @param targetVM
     * @throws FileFaultFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "DefragmentAllDisks", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DefragmentAllDisks", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DefragmentAllDisksRequestType")
    @ResponseWrapper(localName = "DefragmentAllDisksResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DefragmentAllDisksResponse")
    public void defragmentAllDisks(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM)
        throws FileFaultFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * @param host
     * @param targetVM
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     */
    @WebMethod(operationName = "CreateSecondaryVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateSecondaryVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateSecondaryVMRequestType")
    @ResponseWrapper(localName = "CreateSecondaryVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateSecondaryVMTaskResponse")
    public ManagedObjectReference createSecondaryVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * @param spec
     * @param host
     * @param targetVM
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     */
    @WebMethod(operationName = "CreateSecondaryVMEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateSecondaryVMEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateSecondaryVMExRequestType")
    @ResponseWrapper(localName = "CreateSecondaryVMEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateSecondaryVMExTaskResponse")
    public ManagedObjectReference createSecondaryVMExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        FaultToleranceConfigSpec spec)
        throws FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * @param targetVM
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     */
    @WebMethod(operationName = "TurnOffFaultToleranceForVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "TurnOffFaultToleranceForVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TurnOffFaultToleranceForVMRequestType")
    @ResponseWrapper(localName = "TurnOffFaultToleranceForVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TurnOffFaultToleranceForVMTaskResponse")
    public ManagedObjectReference turnOffFaultToleranceForVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * @param vm
     * @param targetVM
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     */
    @WebMethod(operationName = "MakePrimaryVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MakePrimaryVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MakePrimaryVMRequestType")
    @ResponseWrapper(localName = "MakePrimaryVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MakePrimaryVMTaskResponse")
    public ManagedObjectReference makePrimaryVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * @param targetVM
     * @param vm
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     */
    @WebMethod(operationName = "TerminateFaultTolerantVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "TerminateFaultTolerantVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TerminateFaultTolerantVMRequestType")
    @ResponseWrapper(localName = "TerminateFaultTolerantVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TerminateFaultTolerantVMTaskResponse")
    public ManagedObjectReference terminateFaultTolerantVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * @param targetVM
     * @param vm
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     */
    @WebMethod(operationName = "DisableSecondaryVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DisableSecondaryVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableSecondaryVMRequestType")
    @ResponseWrapper(localName = "DisableSecondaryVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableSecondaryVMTaskResponse")
    public ManagedObjectReference disableSecondaryVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * @param host
     * @param targetVM
     * @param vm
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     */
    @WebMethod(operationName = "EnableSecondaryVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EnableSecondaryVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableSecondaryVMRequestType")
    @ResponseWrapper(localName = "EnableSecondaryVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableSecondaryVMTaskResponse")
    public ManagedObjectReference enableSecondaryVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * @param displays
     * @param targetVM
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws ToolsUnavailableFaultMsg
     */
    @WebMethod(operationName = "SetDisplayTopology", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetDisplayTopology", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetDisplayTopologyRequestType")
    @ResponseWrapper(localName = "SetDisplayTopologyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetDisplayTopologyResponse")
    public void setDisplayTopology(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "displays", targetNamespace = "urn:internalvim25")
        List<VirtualMachineDisplayTopology> displays)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, ToolsUnavailableFaultMsg
    ;

    /**
     * @param name
     * @param description
     * @param targetVM
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws HostIncompatibleForRecordReplayFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RecordReplayDisabledFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws SnapshotFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "StartRecording_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "StartRecording_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartRecordingRequestType")
    @ResponseWrapper(localName = "StartRecording_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartRecordingTaskResponse")
    public ManagedObjectReference startRecordingTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "description", targetNamespace = "urn:internalvim25")
        String description)
        throws FileFaultFaultMsg, HostIncompatibleForRecordReplayFaultMsg, InvalidNameFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, RecordReplayDisabledFaultMsg, RuntimeFaultFaultMsg, SnapshotFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * @param targetVM
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws SnapshotFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "StopRecording_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "StopRecording_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StopRecordingRequestType")
    @ResponseWrapper(localName = "StopRecording_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StopRecordingTaskResponse")
    public ManagedObjectReference stopRecordingTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM)
        throws FileFaultFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, SnapshotFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * @param targetVM
     * @param replaySnapshot
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws HostIncompatibleForRecordReplayFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RecordReplayDisabledFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws SnapshotFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "StartReplaying_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "StartReplaying_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartReplayingRequestType")
    @ResponseWrapper(localName = "StartReplaying_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartReplayingTaskResponse")
    public ManagedObjectReference startReplayingTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "replaySnapshot", targetNamespace = "urn:internalvim25")
        ManagedObjectReference replaySnapshot)
        throws FileFaultFaultMsg, HostIncompatibleForRecordReplayFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RecordReplayDisabledFaultMsg, RuntimeFaultFaultMsg, SnapshotFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * @param targetVM
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws SnapshotFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "StopReplaying_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "StopReplaying_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StopReplayingRequestType")
    @ResponseWrapper(localName = "StopReplaying_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StopReplayingTaskResponse")
    public ManagedObjectReference stopReplayingTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM)
        throws FileFaultFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, SnapshotFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * @param unlink
     * @param disks
     * @param targetVM
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidPowerStateFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "PromoteDisks_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PromoteDisks_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PromoteDisksRequestType")
    @ResponseWrapper(localName = "PromoteDisks_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PromoteDisksTaskResponse")
    public ManagedObjectReference promoteDisksTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "unlink", targetNamespace = "urn:internalvim25")
        boolean unlink,
        @WebParam(name = "disks", targetNamespace = "urn:internalvim25")
        List<VirtualDisk> disks)
        throws InvalidPowerStateFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * @param targetVM
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "CreateScreenshot_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateScreenshot_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateScreenshotRequestType")
    @ResponseWrapper(localName = "CreateScreenshot_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateScreenshotTaskResponse")
    public ManagedObjectReference createScreenshotTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM)
        throws FileFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * @param spec
     * @param targetVM
     * @return
     *     returns int
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "PutUsbScanCodes", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PutUsbScanCodes", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PutUsbScanCodesRequestType")
    @ResponseWrapper(localName = "PutUsbScanCodesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PutUsbScanCodesResponse")
    public int putUsbScanCodes(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        UsbScanCodeSpec spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param deviceKey
     * @param startOffset
     * @param changeId
     * @param snapshot
     * @param targetVM
     * @return
     *     returns com.solbevo.vim25hic.DiskChangeInfo
     * @throws FileFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryChangedDiskAreas", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryChangedDiskAreas", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryChangedDiskAreasRequestType")
    @ResponseWrapper(localName = "QueryChangedDiskAreasResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryChangedDiskAreasResponse")
    public DiskChangeInfo queryChangedDiskAreas(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "snapshot", targetNamespace = "urn:internalvim25")
        ManagedObjectReference snapshot,
        @WebParam(name = "deviceKey", targetNamespace = "urn:internalvim25")
        int deviceKey,
        @WebParam(name = "startOffset", targetNamespace = "urn:internalvim25")
        long startOffset,
        @WebParam(name = "changeId", targetNamespace = "urn:internalvim25")
        String changeId)
        throws FileFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param targetVM
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryUnownedFiles", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryUnownedFiles", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryUnownedFilesRequestType")
    @ResponseWrapper(localName = "QueryUnownedFilesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryUnownedFilesResponse")
    public List<String> queryUnownedFiles(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param targetVM
     * @param configurationPath
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws AlreadyExistsFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "reloadVirtualMachineFromPath_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "reloadVirtualMachineFromPath_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReloadVirtualMachineFromPathRequestType")
    @ResponseWrapper(localName = "reloadVirtualMachineFromPath_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReloadVirtualMachineFromPathTaskResponse")
    public ManagedObjectReference reloadVirtualMachineFromPathTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM,
        @WebParam(name = "configurationPath", targetNamespace = "urn:internalvim25")
        String configurationPath)
        throws AlreadyExistsFaultMsg, FileFaultFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * @param targetVM
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.LocalizedMethodFault>
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "QueryFaultToleranceCompatibility", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryFaultToleranceCompatibility", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFaultToleranceCompatibilityRequestType")
    @ResponseWrapper(localName = "QueryFaultToleranceCompatibilityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFaultToleranceCompatibilityResponse")
    public List<LocalizedMethodFault> queryFaultToleranceCompatibility(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference targetVM)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

}
