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


    /**
     * Query the fault tolerance compatibility issues for this VM.
     *
     * @param forLegacyFt Whether to check against a legacy FT enabled host.
     * @return Array of {@link LocalizedMethodFault}
     * @throws VmConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "QueryFaultToleranceCompatibilityEx", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFaultToleranceCompatibilityExRequestType")
    @WebMethod(operationName = "QueryFaultToleranceCompatibilityEx", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "QueryFaultToleranceCompatibilityExResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFaultToleranceCompatibilityExResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<LocalizedMethodFault> queryFaultToleranceCompatibilityEx(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "forLegacyFt", targetNamespace = "urn:internalvim25")
            Boolean forLegacyFt
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Invoke FSR on this virtual machine.
     * @return The task managed object reference.
     * @throws VmConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "InvokeFSR_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InvokeFSRRequestType")
    @WebMethod(operationName = "InvokeFSR_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "InvokeFSR_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InvokeFSRTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference invokeFSRTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Terminate the virtual machine
     *
     * @throws TaskInProgressFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "TerminateVM", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TerminateVMRequestType")
    @WebMethod(operationName = "TerminateVM", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "TerminateVMResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TerminateVMResponse")
    public void terminateVM(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * Returns whether the virtual machine is capable of native snapshots.
     *
     * @return returns true if virtual machine is capable of native snapshots.
     * @throws VmConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "IsNativeSnapshotCapable", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsNativeSnapshotCapableRequestType")
    @WebMethod(operationName = "IsNativeSnapshotCapable", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "IsNativeSnapshotCapableResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsNativeSnapshotCapableResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public boolean isNativeSnapshotCapable(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Configure the path prefix for a quorum FT VM.
     *
     * @param filePathPrefix Path prefix for the files of the quorum FT VM
     * @return The Task created to track the progress of reconfigure
     * @throws VmConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "ConfigureQuorumFilePathPrefix_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureQuorumFilePathPrefixRequestType")
    @WebMethod(operationName = "ConfigureQuorumFilePathPrefix_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ConfigureQuorumFilePathPrefix_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureQuorumFilePathPrefixTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference configureQuorumFilePathPrefixTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "filePathPrefix", targetNamespace = "urn:internalvim25")
            String filePathPrefix
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Inject OVF environment for the virtual machine.
     *
     * @param privateOvfEnv Private OVF environment
     * @param publicOvfEnv Public OVF environment
     * @throws VmConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "InjectOvfEnvironment", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InjectOvfEnvironmentRequestType")
    @WebMethod(operationName = "InjectOvfEnvironment", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "InjectOvfEnvironmentResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InjectOvfEnvironmentResponse")
    public void injectOvfEnvironment(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "privateOvfEnv", targetNamespace = "urn:internalvim25")
            String privateOvfEnv,
            @WebParam(name = "publicOvfEnv", targetNamespace = "urn:internalvim25")
            String publicOvfEnv
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Wipe a disk of the virtual machine.
     * @return The Task created to track the progress of wiping.
     * @throws WipeDiskFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "WipeDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.WipeDiskRequestType")
    @WebMethod(operationName = "WipeDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "WipeDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.WipeDiskTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference wipeDiskTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws RuntimeFaultFaultMsg, WipeDiskFaultFaultMsg
    ;

    /**
     * Shrinks one or more disks of virtual machine.
     *
     * @param diskIds Which disks to shrink.
     * @return The Task created to track the progress of shrink.
     * @throws ShrinkDiskFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws DeviceNotFoundFaultMsg
     */
    @RequestWrapper(localName = "ShrinkDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ShrinkDiskRequestType")
    @WebMethod(operationName = "ShrinkDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ShrinkDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ShrinkDiskTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference shrinkDiskTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "diskIds", targetNamespace = "urn:internalvim25")
            List<Integer> diskIds
    )
            throws DeviceNotFoundFaultMsg, RuntimeFaultFaultMsg, ShrinkDiskFaultFaultMsg
    ;

    /**
     * Sends a non-maskable interrupt (NMI) to the virtual machine.
     *
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "SendNMI", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendNMIRequestType")
    @WebMethod(operationName = "SendNMI", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "SendNMIResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendNMIResponse")
    public void sendNMI(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Reload the virtual machine.
     *
     * @return {@link ManagedObjectReference}
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "ReloadEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReloadExRequestType")
    @WebMethod(operationName = "ReloadEx_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ReloadEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReloadExTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference reloadExTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Attaches an existing virtual disk to the VM.
     *
     * @param diskId - identifies the disk
     * @param datastore - The managed object reference of the datastore containing the virtual disk
     * @param controllerKey - the controller key of the virtual controller to which to attach disk.
     * @param unitNumber - the unit number at which the disk should be attached.
     * @return The Task created to track the progress of attaching.
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws MissingControllerFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidControllerFaultMsg
     * @throws NotFoundFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws DeviceUnsupportedForVmVersionFaultMsg
     */
    @RequestWrapper(localName = "AttachDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AttachDiskRequestType")
    @WebMethod(operationName = "AttachDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "AttachDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AttachDiskTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference attachDiskTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "diskId", targetNamespace = "urn:internalvim25")
            ID diskId,
            @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
            ManagedObjectReference datastore,
            @WebParam(name = "controllerKey", targetNamespace = "urn:internalvim25")
            Integer controllerKey,
            @WebParam(name = "unitNumber", targetNamespace = "urn:internalvim25")
            Integer unitNumber
    )
            throws DeviceUnsupportedForVmVersionFaultMsg, FileFaultFaultMsg, InvalidControllerFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, MissingControllerFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Detaches an attached disk from the VM.
     *
     * @param diskId - identifies the disk
     * @return The Task created to track the progress of detaching.
     * @throws RuntimeFaultFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @RequestWrapper(localName = "DetachDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DetachDiskRequestType")
    @WebMethod(operationName = "DetachDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "DetachDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DetachDiskTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference detachDiskTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "diskId", targetNamespace = "urn:internalvim25")
            ID diskId
    )
            throws FileFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Apply an EVC mode to this VM.
     *
     * @param mask The feature masks to apply
     * @param completeMasks Whether the masks are complete
     * @return The Task to monitor
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @RequestWrapper(localName = "ApplyEvcModeVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyEvcModeVMRequestType")
    @WebMethod(operationName = "ApplyEvcModeVM_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ApplyEvcModeVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyEvcModeVMTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference applyEvcModeVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "mask", targetNamespace = "urn:internalvim25")
            List<HostFeatureMask> mask,
            @WebParam(name = "completeMasks", targetNamespace = "urn:internalvim25")
            Boolean completeMasks
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Crypto unlock the VM.
     *
     * @return The Task to monitor
     * @throws RuntimeFaultFaultMsg
     * @throws NotSupportedFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @RequestWrapper(localName = "CryptoUnlock_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CryptoUnlockRequestType")
    @WebMethod(operationName = "CryptoUnlock_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "CryptoUnlock_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CryptoUnlockTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference cryptoUnlockTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this
    )
            throws InvalidStateFaultMsg, NotSupportedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Checks out a VM for modification by a SolutionUser.
     *
     * @param spec See {@link VirtualMachineCheckoutSpec}
     * @return The Task to monitor
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws SolutionUserRequiredFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @RequestWrapper(localName = "Checkout_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckoutRequestType")
    @WebMethod(operationName = "Checkout_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "Checkout_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckoutTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference checkoutTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            VirtualMachineCheckoutSpec spec
    )
            throws InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, SolutionUserRequiredFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * Checks in a checked out VM.
     *
     * @param spec See {@link VirtualMachineCheckinSpec}
     * @return The Task to monitor
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws SolutionUserRequiredFaultMsg
     */
    @RequestWrapper(localName = "Checkin_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckinRequestType")
    @WebMethod(operationName = "Checkin_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "Checkin_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckinTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference checkinTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            VirtualMachineCheckinSpec spec
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, SolutionUserRequiredFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * Revert a VM.
     *
     * @param spec See {@link VirtualMachineRevertSpec}
     * @return The Task to monitor
     * @throws SolutionUserRequiredFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @RequestWrapper(localName = "Revert_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RevertRequestType")
    @WebMethod(operationName = "Revert_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "Revert_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RevertTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference revertTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            VirtualMachineRevertSpec spec
    )
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, SolutionUserRequiredFaultMsg
    ;

    /**
     * Mark a vm or template as library item
     *
     * @param pool The pool to place the item in.
     * @param host The host where the image is registered.
     * @param info See {@link VirtualMachineContentLibraryItemInfo}.
     * @param snapshotName The name of the snapshot
     * @param snapshotDescription The snapshot description
     * @return The Task to monitor
     * @throws FileFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws SolutionUserRequiredFaultMsg
     */
    @RequestWrapper(localName = "MarkAsLibraryItem_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsLibraryItemRequestType")
    @WebMethod(operationName = "MarkAsLibraryItem_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "MarkAsLibraryItem_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsLibraryItemTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference markAsLibraryItemTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
            ManagedObjectReference pool,
            @WebParam(name = "host", targetNamespace = "urn:internalvim25")
            ManagedObjectReference host,
            @WebParam(name = "info", targetNamespace = "urn:internalvim25")
            VirtualMachineContentLibraryItemInfo info,
            @WebParam(name = "snapshotName", targetNamespace = "urn:internalvim25")
            String snapshotName,
            @WebParam(name = "snapshotDescription", targetNamespace = "urn:internalvim25")
            String snapshotDescription
    )
            throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, SolutionUserRequiredFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Remove a library item
     *
     * @param pool The pool associated with the image.
     * @param host The host where the image is registered.
     * @return The Task to monitor
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws SolutionUserRequiredFaultMsg
     */
    @RequestWrapper(localName = "RemoveLibraryItem_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveLibraryItemRequestType")
    @WebMethod(operationName = "RemoveLibraryItem_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "RemoveLibraryItem_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveLibraryItemTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference removeLibraryItemTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
            ManagedObjectReference pool,
            @WebParam(name = "host", targetNamespace = "urn:internalvim25")
            ManagedObjectReference host
    )
            throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, SolutionUserRequiredFaultMsg
    ;

    /**
     * Perform a clone and mark the result as a library item.
     *
     * @param folder The folder of the clone
     * @param name The name of the clone
     * @param spec See {@link VirtualMachineCloneSpec}
     * @param itemInfo See {@link VirtualMachineContentLibraryItemInfo}.
     * @param snapshotName The name of the snapshot.
     * @param snapshotDescription The snapshot description.
     * @return The Task to monitor
     * @throws FileFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws MigrationFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws CustomizationFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws SolutionUserRequiredFaultMsg
     */
    @RequestWrapper(localName = "CloneVmAsLibraryItem_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneVmAsLibraryItemRequestType")
    @WebMethod(operationName = "CloneVmAsLibraryItem_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "CloneVmAsLibraryItem_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneVmAsLibraryItemTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference cloneVmAsLibraryItemTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "folder", targetNamespace = "urn:internalvim25")
            ManagedObjectReference folder,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25")
            String name,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            VirtualMachineCloneSpec spec,
            @WebParam(name = "itemInfo", targetNamespace = "urn:internalvim25")
            VirtualMachineContentLibraryItemInfo itemInfo,
            @WebParam(name = "snapshotName", targetNamespace = "urn:internalvim25")
            String snapshotName,
            @WebParam(name = "snapshotDescription", targetNamespace = "urn:internalvim25")
            String snapshotDescription
    )
            throws CustomizationFaultFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, MigrationFaultFaultMsg, RuntimeFaultFaultMsg, SolutionUserRequiredFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Set the VM's hints for assignable hardware devices.
     *
     * @param hint Set of hints for assignable hardware devices.
     * @throws TimedoutFaultMsg
     * @throws InvalidArgumentFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws NotSupportedFaultMsg
     */
    @RequestWrapper(localName = "SetAhDeviceHints", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetAhDeviceHintsRequestType")
    @WebMethod(operationName = "SetAhDeviceHints", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "SetAhDeviceHintsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetAhDeviceHintsResponse")
    public void setAhDeviceHints(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "hint", targetNamespace = "urn:internalvim25")
            List<VirtualMachineAssignableHardwareDeviceHint> hint
    )
            throws InvalidArgumentFaultMsg, InvalidStateFaultMsg, NotSupportedFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, TimedoutFaultMsg
    ;

    /**
     * Do a vSAN upgrade preflight check.
     *
     * @param cluster The cluster managed object reference
     * @param downgradeFormat Whether to downgrade the storage format
     * @return the result from the preflight check operation
     * @throws RuntimeFaultFaultMsg
     * @throws VsanFaultFaultMsg
     */
    @RequestWrapper(localName = "PerformVsanUpgradePreflightCheck", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerformVsanUpgradePreflightCheckRequestType")
    @WebMethod(operationName = "PerformVsanUpgradePreflightCheck", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "PerformVsanUpgradePreflightCheckResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerformVsanUpgradePreflightCheckResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public VsanUpgradeSystemPreflightCheckResult performVsanUpgradePreflightCheck(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
            ManagedObjectReference cluster,
            @WebParam(name = "downgradeFormat", targetNamespace = "urn:internalvim25")
            Boolean downgradeFormat
    )
            throws RuntimeFaultFaultMsg, VsanFaultFaultMsg
    ;

}
