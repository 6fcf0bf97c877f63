package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService (name = "InternalVimPortType", targetNamespace = "urn:internalvim25")

@XmlSeeAlso({
    // JAXB builds its binding context only from the types the method signatures and wrapper
    // classes reach, so listing ObjectFactory here also pulls in every type the factory can
    // create. That matters for subtypes that never appear in a signature but may arrive in a
    // response under an xsi:type attribute. If this entry is removed, those elements can no longer
    // be unmarshalled into their own classes, and the failure shows up only at runtime. The
    // trailing comma inside the array is legal Java and has no effect.
    ObjectFactory.class,
})

public interface InternalVimPortType {


    /**
     * Perform the low-level creation of a virtual machine as a task.
     * **/
    @WebMethod(operationName = "LowLevelCreateVm_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LowLevelCreateVm_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LowLevelCreateVmRequestType")
    @ResponseWrapper(localName = "LowLevelCreateVm_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LowLevelCreateVmTaskResponse")
    public ManagedObjectReference lowLevelCreateVmTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        VirtualMachineConfigSpec configSpec)
        throws RuntimeFaultFaultMsg
    ;

  
    /**
     * Deletes a particular configured virtual machine.
     * **/
    @WebMethod(operationName = "DeleteVm_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DeleteVm_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVmRequestType")
    @ResponseWrapper(localName = "DeleteVm_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVmTaskResponse")
    public ManagedObjectReference deleteVmTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "configInfo", targetNamespace = "urn:internalvim25")
        VirtualMachineConfigInfo configInfo)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Deletes a virtual machine except its disks.
     * @param _this 
     * @param vmPathName 
     * @exception InvalidDatastoreFaultMsg
     * @exception RuntimeFaultFaultMsg
     * @exception FileNotFoundFaultMsg
     * @exception VmConfigFaultFaultMsg
     * @exception TaskInProgressFaultMsg
     * @exception InvalidStateFaultMsg
     * 
     **/
    @WebMethod(operationName = "DeleteVmExceptDisks_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DeleteVmExceptDisks_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVmExceptDisksRequestType")
    @ResponseWrapper(localName = "DeleteVmExceptDisks_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVmExceptDisksTaskResponse")
    public ManagedObjectReference deleteVmExceptDisksTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmPathName", targetNamespace = "urn:internalvim25")
        String vmPathName)
        throws InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg, FileNotFoundFaultMsg, VmConfigFaultFaultMsg, TaskInProgressFaultMsg, InvalidStateFaultMsg
    ;

    /**
     * @param _this 
     * @param vmPathName 
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @exception RuntimeFaultFaultMsg
     * @exception InvalidStateFaultMsg
     * @exception InvalidDatastoreFaultMsg
     * @exception FileNotFoundFaultMsg
     * @exception VmConfigFaultFaultMsg
     **/
    @WebMethod(operationName = "RetrieveVmRecoveryInfo_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveVmRecoveryInfo_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveVmRecoveryInfoRequestType")
    @ResponseWrapper(localName = "RetrieveVmRecoveryInfo_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveVmRecoveryInfoTaskResponse")
    public ManagedObjectReference retrieveVmRecoveryInfoTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmPathName", targetNamespace = "urn:internalvim25")
        String vmPathName)
        throws RuntimeFaultFaultMsg, InvalidStateFaultMsg, InvalidDatastoreFaultMsg, FileNotFoundFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * @param _this 
     * @param vmPathName 
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @exception FileFaultFaultMsg
     * @exception RuntimeFaultFaultMsg
     * @exception InvalidStateFaultMsg
     * @exception FileNotFoundFaultMsg
     * @exception InvalidDatastoreFaultMsg
     * @exception VmConfigFaultFaultMsg
     **/
    @WebMethod(operationName = "RetrieveLastVmMigrationStatus_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveLastVmMigrationStatus_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveLastVmMigrationStatusRequestType")
    @ResponseWrapper(localName = "RetrieveLastVmMigrationStatus_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveLastVmMigrationStatusTaskResponse")
    public ManagedObjectReference retrieveLastVmMigrationStatusTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmPathName", targetNamespace = "urn:internalvim25")
        String vmPathName)
        throws FileFaultFaultMsg, RuntimeFaultFaultMsg, InvalidStateFaultMsg, FileNotFoundFaultMsg, InvalidDatastoreFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * @param _this 
     * @param configSpec 
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @exception VmConfigFaultFaultMsg
     * @exception FileFaultFaultMsg
     * @exception RuntimeFaultFaultMsg
     * @exception TaskInProgressFaultMsg
     * @exception ConcurrentAccessFaultMsg
     * @exception InvalidPowerStateFaultMsg
     * @exception InvalidStateFaultMsg
     **/
    @WebMethod(operationName = "LLPMReconfigVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LLPMReconfigVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LLPMReconfigVMRequestType")
    @ResponseWrapper(localName = "LLPMReconfigVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LLPMReconfigVMTaskResponse")
    public ManagedObjectReference llpmReconfigVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        VirtualMachineConfigSpec configSpec)
        throws VmConfigFaultFaultMsg, FileFaultFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, ConcurrentAccessFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg
    ;

    /**
     * Reloads the disks attached to a virtual machine.
     * 
     * @param _this 
     * @param vm 
     * @param target 
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @exception RuntimeFaultFaultMsg
     **/
    @WebMethod(operationName = "ReloadDisks_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReloadDisks_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReloadDisksRequestType")
    @ResponseWrapper(localName = "ReloadDisks_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReloadDisksTaskResponse")
    public ManagedObjectReference reloadDisksTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "target", targetNamespace = "urn:internalvim25")
        List<String> target)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this 
     * @param vm 
     * @param disks 
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @exception InvalidPowerStateFaultMsg
     * @exception RuntimeFaultFaultMsg
     * @exception TaskInProgressFaultMsg
     * @exception InvalidStateFaultMsg
     **/
    @WebMethod(operationName = "LowLevelConsolidateDisks_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LowLevelConsolidateDisks_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LowLevelConsolidateDisksRequestType")
    @ResponseWrapper(localName = "LowLevelConsolidateDisks_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LowLevelConsolidateDisksTaskResponse")
    public ManagedObjectReference lowLevelConsolidateDisksTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "disks", targetNamespace = "urn:internalvim25")
        List<VirtualDisk> disks)
        throws InvalidPowerStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, InvalidStateFaultMsg
    ;

    /**
     * @param _this 
     * @param vmPathName 
     * @param layoutSpec 
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @exception InvalidArgumentFaultMsg
     * @exception RuntimeFaultFaultMsg
     * @exception InvalidStateFaultMsg
     * @exception FileFaultFaultMsg
     **/
    @WebMethod(operationName = "RelayoutSnapshots_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RelayoutSnapshots_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RelayoutSnapshotsRequestType")
    @ResponseWrapper(localName = "RelayoutSnapshots_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RelayoutSnapshotsTaskResponse")
    public ManagedObjectReference relayoutSnapshotsTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmPathName", targetNamespace = "urn:internalvim25")
        String vmPathName,
        @WebParam(name = "layoutSpec", targetNamespace = "urn:internalvim25")
        List<HostLowLevelProvisioningManagerSnapshotLayoutSpec> layoutSpec)
        throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg, InvalidStateFaultMsg, FileFaultFaultMsg
    ;

    /**
     * Reserve files at the given paths.
     * 
     * @param _this 
     * @param spec 
     * @return
     *     returns java.util.List&lt;com.solbevo.vim25hic.HostLowLevelProvisioningManagerFileReserveResult&gt;
     * @exception FileAlreadyExistsFaultMsg
     * @exception CannotCreateFileFaultMsg
     * @exception RuntimeFaultFaultMsg
     * @exception CannotAccessFileFaultMsg
     * @exception NoDiskSpaceFaultMsg
     **/
    @WebMethod(operationName = "LowLevelReserveFiles", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LowLevelReserveFiles", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LowLevelReserveFilesRequestType")
    @ResponseWrapper(localName = "LowLevelReserveFilesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LowLevelReserveFilesResponse")
    public List<HostLowLevelProvisioningManagerFileReserveResult> lowLevelReserveFiles(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        List<HostLowLevelProvisioningManagerFileReserveSpec> spec)
        throws FileAlreadyExistsFaultMsg, CannotCreateFileFaultMsg, RuntimeFaultFaultMsg, CannotAccessFileFaultMsg, NoDiskSpaceFaultMsg
    ;

    /**
     * Delete files at the given paths.
     * 
     * @param _this 
     * @param spec 
     * @return
     *     returns java.util.List&lt;com.solbevo.vim25hic.HostLowLevelProvisioningManagerFileDeleteResult&gt;
     * @exception RuntimeFaultFaultMsg
     **/
    @WebMethod(operationName = "LowLevelDeleteFiles", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LowLevelDeleteFiles", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LowLevelDeleteFilesRequestType")
    @ResponseWrapper(localName = "LowLevelDeleteFilesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LowLevelDeleteFilesResponse")
    public List<HostLowLevelProvisioningManagerFileDeleteResult> lowLevelDeleteFiles(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        List<HostLowLevelProvisioningManagerFileDeleteSpec> spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Extract NVRAM content from a checkpoint file.
     * 
     * @param _this 
     * @param checkpointFile 
     * @param nvramFile 
     * @param encryptionBundle 
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @exception RuntimeFaultFaultMsg
     **/
    @WebMethod(operationName = "LowLevelExtractNvramContent_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LowLevelExtractNvramContent_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LowLevelExtractNvramContentRequestType")
    @ResponseWrapper(localName = "LowLevelExtractNvramContent_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LowLevelExtractNvramContentTaskResponse")
    public ManagedObjectReference lowLevelExtractNvramContentTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "checkpointFile", targetNamespace = "urn:internalvim25")
        String checkpointFile,
        @WebParam(name = "nvramFile", targetNamespace = "urn:internalvim25")
        String nvramFile,
        @WebParam(name = "encryptionBundle", targetNamespace = "urn:internalvim25")
        String encryptionBundle)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Set the service console memory reservation.
     * 
     * @param _this 
     * @param cfgBytes 
     * @exception RuntimeFaultFaultMsg
     **/
    @WebMethod(operationName = "ReconfigureServiceConsoleReservation", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReconfigureServiceConsoleReservation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureServiceConsoleReservationRequestType")
    @ResponseWrapper(localName = "ReconfigureServiceConsoleReservationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureServiceConsoleReservationResponse")
    public void reconfigureServiceConsoleReservation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cfgBytes", targetNamespace = "urn:internalvim25")
        long cfgBytes)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Set the reserved memory for a virtual machine.
     * 
     * @param _this 
     * @param spec 
     * @exception RuntimeFaultFaultMsg
     **/
    @WebMethod(operationName = "ReconfigureVirtualMachineReservation", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReconfigureVirtualMachineReservation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureVirtualMachineReservationRequestType")
    @ResponseWrapper(localName = "ReconfigureVirtualMachineReservationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureVirtualMachineReservationResponse")
    public void reconfigureVirtualMachineReservation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualMachineMemoryReservationSpec spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieve the message bus proxy info.
     * 
     * @param _this 
     * @return
     *     returns com.solbevo.vim25hic.MessageBusProxyInfo
     * @exception RuntimeFaultFaultMsg
     * @exception MessageBusProxyFaultFaultMsg
     **/
    @WebMethod(operationName = "RetrieveMessageBusProxyInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveMessageBusProxyInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveMessageBusProxyInfoRequestType")
    @ResponseWrapper(localName = "RetrieveMessageBusProxyInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveMessageBusProxyInfoResponse")
    public MessageBusProxyInfo retrieveMessageBusProxyInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg, MessageBusProxyFaultFaultMsg
    ;

    /**
     * Configure the message bus proxy.
     * 
     * @param _this 
     * @param configSpec 
     * @exception RuntimeFaultFaultMsg
     * @exception InvalidArgumentFaultMsg
     * @exception MessageBusProxyFaultFaultMsg
     **/
    @WebMethod(operationName = "ConfigureMessageBusProxy", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ConfigureMessageBusProxy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureMessageBusProxyRequestType")
    @ResponseWrapper(localName = "ConfigureMessageBusProxyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureMessageBusProxyResponse")
    public void configureMessageBusProxy(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        MessageBusProxyConfigSpec configSpec)
        throws RuntimeFaultFaultMsg, InvalidArgumentFaultMsg, MessageBusProxyFaultFaultMsg
    ;

    /**
     * Unconfigure the message bus proxy.
     * 
     * @param _this 
     * @exception RuntimeFaultFaultMsg
     * @exception MessageBusProxyFaultFaultMsg
     **/
    @WebMethod(operationName = "UnconfigureMessageBusProxy", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnconfigureMessageBusProxy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnconfigureMessageBusProxyRequestType")
    @ResponseWrapper(localName = "UnconfigureMessageBusProxyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnconfigureMessageBusProxyResponse")
    public void unconfigureMessageBusProxy(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg, MessageBusProxyFaultFaultMsg
    ;

    /**
     * Starts the message bus proxy.
     * 
     * @param _this 
     * @exception RuntimeFaultFaultMsg
     * @exception MessageBusProxyFaultFaultMsg
     **/
    @WebMethod(operationName = "StartMessageBusProxy", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "StartMessageBusProxy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartMessageBusProxyRequestType")
    @ResponseWrapper(localName = "StartMessageBusProxyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartMessageBusProxyResponse")
    public void startMessageBusProxy(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg, MessageBusProxyFaultFaultMsg
    ;

    /**
     * Stops the message bus proxy.
     * 
     * @param _this 
     * @exception RuntimeFaultFaultMsg
     * @exception MessageBusProxyFaultFaultMsg
     **/
    @WebMethod(operationName = "StopMessageBusProxy", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "StopMessageBusProxy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StopMessageBusProxyRequestType")
    @ResponseWrapper(localName = "StopMessageBusProxyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StopMessageBusProxyResponse")
    public void stopMessageBusProxy(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg, MessageBusProxyFaultFaultMsg
    ;

    /**
     * Reloads the message bus proxy.
     * 
     * @param _this 
     * @exception RuntimeFaultFaultMsg
     * @exception MessageBusProxyFaultFaultMsg
     **/
    @WebMethod(operationName = "ReloadMessageBusProxy", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReloadMessageBusProxy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReloadMessageBusProxyRequestType")
    @ResponseWrapper(localName = "ReloadMessageBusProxyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReloadMessageBusProxyResponse")
    public void reloadMessageBusProxy(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg, MessageBusProxyFaultFaultMsg
    ;

    /**
     * Update the host network configuration.
     * 
     * @param _this 
     * @param config 
     * @param changeMode 
     * @return
     *     returns com.solbevo.vim25hic.HostNetworkConfigResult
     * @exception NotFoundFaultMsg
     * @exception ResourceInUseFaultMsg
     * @exception AlreadyExistsFaultMsg
     * @exception HostConfigFaultFaultMsg
     * @exception RuntimeFaultFaultMsg
     **/
    @WebMethod(operationName = "UpdateNetworkConfig", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpdateNetworkConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateNetworkConfigRequestType")
    @ResponseWrapper(localName = "UpdateNetworkConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateNetworkConfigResponse")
    public HostNetworkConfigResult updateNetworkConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        HostNetworkConfig config,
        @WebParam(name = "changeMode", targetNamespace = "urn:internalvim25")
        String changeMode)
        throws NotFoundFaultMsg, ResourceInUseFaultMsg, AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Update DNS configuration of the host.
     * 
     * @param _this 
     * @param config 
     * @exception NotFoundFaultMsg
     * @exception RuntimeFaultFaultMsg
     * @exception HostConfigFaultFaultMsg
     **/
    @WebMethod(operationName = "UpdateDnsConfig", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateDnsConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDnsConfigRequestType")
    @ResponseWrapper(localName = "UpdateDnsConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDnsConfigResponse")
    public void updateDnsConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        HostDnsConfig config)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Update the IP route configuration of the host.
     * 
     * @param _this 
     * @param config 
     * @exception RuntimeFaultFaultMsg
     * @exception InvalidStateFaultMsg
     * @exception HostConfigFaultFaultMsg
     **/
    @WebMethod(operationName = "UpdateIpRouteConfig", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateIpRouteConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIpRouteConfigRequestType")
    @ResponseWrapper(localName = "UpdateIpRouteConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIpRouteConfigResponse")
    public void updateIpRouteConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        HostIpRouteConfig config)
        throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

}
