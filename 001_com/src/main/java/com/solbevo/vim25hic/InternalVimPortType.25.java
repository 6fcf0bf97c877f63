package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/*
 * Web operations of the InternalVimPortType interface for cloning, customizing, migrating,
 * relocating, forking, exporting and importing virtual machines, plus tools installer
 * handling and console connections.
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso(ObjectFactory.class)
public interface InternalVimPortType {


    /**
     * 
     * @param managedObject
     * @param spec
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws CustomizationFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CustomizeVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CustomizeVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CustomizeVMRequestType")
    @ResponseWrapper(localName = "CustomizeVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CustomizeVMTaskResponse")
    public ManagedObjectReference customizeVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        CustomizationSpec spec)
        throws CustomizationFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @param spec
     * @throws CustomizationFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckCustomizationSpec", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CheckCustomizationSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckCustomizationSpecRequestType")
    @ResponseWrapper(localName = "CheckCustomizationSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckCustomizationSpecResponse")
    public void checkCustomizationSpec(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        CustomizationSpec spec)
        throws CustomizationFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @param pool
     * @param host
     * @param priority
     * @param state
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws MigrationFaultFaultMsg
     * @throws TimedoutFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "MigrateVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MigrateVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MigrateVMRequestType")
    @ResponseWrapper(localName = "MigrateVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MigrateVMTaskResponse")
    public ManagedObjectReference migrateVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "priority", targetNamespace = "urn:internalvim25")
        VirtualMachineMovePriority priority,
        @WebParam(name = "state", targetNamespace = "urn:internalvim25")
        VirtualMachinePowerState state)
        throws FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, MigrationFaultFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @param spec
     * @param priority
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws MigrationFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TimedoutFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "RelocateVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RelocateVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RelocateVMRequestType")
    @ResponseWrapper(localName = "RelocateVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RelocateVMTaskResponse")
    public ManagedObjectReference relocateVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualMachineRelocateSpec spec,
        @WebParam(name = "priority", targetNamespace = "urn:internalvim25")
        VirtualMachineMovePriority priority)
        throws FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, MigrationFaultFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @param folder
     * @param name
     * @param spec
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws CustomizationFaultFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws MigrationFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "CloneVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CloneVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneVMRequestType")
    @ResponseWrapper(localName = "CloneVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneVMTaskResponse")
    public ManagedObjectReference cloneVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "folder", targetNamespace = "urn:internalvim25")
        ManagedObjectReference folder,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualMachineCloneSpec spec)
        throws CustomizationFaultFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, MigrationFaultFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @param folder
     * @param name
     * @param spec
     * @param clInfo
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws CustomizationFaultFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws MigrationFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws SolutionUserRequiredFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "CloneFromLibraryItem_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CloneFromLibraryItem_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneFromLibraryItemRequestType")
    @ResponseWrapper(localName = "CloneFromLibraryItem_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneFromLibraryItemTaskResponse")
    public ManagedObjectReference cloneFromLibraryItemTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "folder", targetNamespace = "urn:internalvim25")
        ManagedObjectReference folder,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualMachineCloneSpec spec,
        @WebParam(name = "clInfo", targetNamespace = "urn:internalvim25")
        VirtualMachineContentLibraryItemInfo clInfo)
        throws CustomizationFaultFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, MigrationFaultFaultMsg, RuntimeFaultFaultMsg, SolutionUserRequiredFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @param spec
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DisallowedMigrationDeviceAttachedFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "InstantClone_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "InstantClone_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstantCloneRequestType")
    @ResponseWrapper(localName = "InstantClone_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstantCloneTaskResponse")
    public ManagedObjectReference instantCloneTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualMachineInstantCloneSpec spec)
        throws DisallowedMigrationDeviceAttachedFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @param name
     * @param spec
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotSupportedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateForkChild_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateForkChild_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateForkChildRequestType")
    @ResponseWrapper(localName = "CreateForkChild_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateForkChildTaskResponse")
    public ManagedObjectReference createForkChildTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualMachineCreateChildSpec spec)
        throws NotSupportedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotSupportedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EnableForkParent_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EnableForkParent_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableForkParentRequestType")
    @ResponseWrapper(localName = "EnableForkParent_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableForkParentTaskResponse")
    public ManagedObjectReference enableForkParentTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws NotSupportedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotSupportedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DisableForkParent_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DisableForkParent_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableForkParentRequestType")
    @ResponseWrapper(localName = "DisableForkParent_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableForkParentTaskResponse")
    public ManagedObjectReference disableForkParentTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws NotSupportedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotSupportedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveForkChildren_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveForkChildren_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveForkChildrenRequestType")
    @ResponseWrapper(localName = "RetrieveForkChildren_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveForkChildrenTaskResponse")
    public ManagedObjectReference retrieveForkChildrenTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws NotSupportedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotSupportedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveForkParent_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveForkParent_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveForkParentRequestType")
    @ResponseWrapper(localName = "RetrieveForkParent_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveForkParentTaskResponse")
    public ManagedObjectReference retrieveForkParentTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws NotSupportedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "CreateImportLease", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateImportLease", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateImportLeaseRequestType")
    @ResponseWrapper(localName = "CreateImportLeaseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateImportLeaseResponse")
    public ManagedObjectReference createImportLease(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws FileFaultFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "ExportVm", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExportVm", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportVmRequestType")
    @ResponseWrapper(localName = "ExportVmResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportVmResponse")
    public ManagedObjectReference exportVm(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws FileFaultFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @throws FileFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "MarkAsTemplate", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MarkAsTemplate", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsTemplateRequestType")
    @ResponseWrapper(localName = "MarkAsTemplateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsTemplateResponse")
    public void markAsTemplate(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws FileFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @param pool
     * @param host
     * @throws FileFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "MarkAsVirtualMachine", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MarkAsVirtualMachine", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsVirtualMachineRequestType")
    @ResponseWrapper(localName = "MarkAsVirtualMachineResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsVirtualMachineResponse")
    public void markAsVirtualMachine(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @throws InvalidPowerStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "UnregisterVM", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnregisterVM", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterVMRequestType")
    @ResponseWrapper(localName = "UnregisterVMResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterVMResponse")
    public void unregisterVM(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws InvalidPowerStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ResetGuestInformation", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ResetGuestInformation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetGuestInformationRequestType")
    @ResponseWrapper(localName = "ResetGuestInformationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetGuestInformationResponse")
    public void resetGuestInformation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws VmToolsUpgradeFaultFaultMsg
     */
    @WebMethod(operationName = "MountToolsInstaller", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MountToolsInstaller", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MountToolsInstallerRequestType")
    @ResponseWrapper(localName = "MountToolsInstallerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MountToolsInstallerResponse")
    public void mountToolsInstaller(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg, VmToolsUpgradeFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "UnmountToolsInstaller", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnmountToolsInstaller", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountToolsInstallerRequestType")
    @ResponseWrapper(localName = "UnmountToolsInstallerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountToolsInstallerResponse")
    public void unmountToolsInstaller(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @param installerOptions
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws ToolsUnavailableFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws VmToolsUpgradeFaultFaultMsg
     */
    @WebMethod(operationName = "UpgradeTools_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpgradeTools_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeToolsRequestType")
    @ResponseWrapper(localName = "UpgradeTools_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeToolsTaskResponse")
    public ManagedObjectReference upgradeToolsTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "installerOptions", targetNamespace = "urn:internalvim25")
        String installerOptions)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, ToolsUnavailableFaultMsg, VmConfigFaultFaultMsg, VmToolsUpgradeFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.VirtualMachineMksTicket
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AcquireMksTicket", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AcquireMksTicket", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireMksTicketRequestType")
    @ResponseWrapper(localName = "AcquireMksTicketResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireMksTicketResponse")
    public VirtualMachineMksTicket acquireMksTicket(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.VirtualMachineConnection>
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TimedoutFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "QueryConnections", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryConnections", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConnectionsRequestType")
    @ResponseWrapper(localName = "QueryConnectionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConnectionsResponse")
    public List<VirtualMachineConnection> queryConnections(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @param listOfConnections
     * @return
     *     returns boolean
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DropConnections", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DropConnections", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DropConnectionsRequestType")
    @ResponseWrapper(localName = "DropConnectionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DropConnectionsResponse")
    public boolean dropConnections(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "listOfConnections", targetNamespace = "urn:internalvim25")
        List<VirtualMachineConnection> listOfConnections)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

}
