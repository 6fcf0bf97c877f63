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
    // Pulls ObjectFactory into the JAXB context that JAX-WS builds for this interface. Without it,
    // only the types reachable from the method signatures and wrapper classes would be registered.
    // Subtypes that appear in a payload only through xsi:type, or only through element factories
    // on ObjectFactory, would then fail to marshal or would be unmarshalled as their declared base
    // type, losing their extra fields. Keep this entry whenever types are added to the package,
    // since the signatures alone do not reach them.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param host
     * @param vm
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws DisallowedOperationOnFailoverHostFaultMsg
     * @throws NotSupportedFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws NotEnoughLicensesFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "PowerOnPaused_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PowerOnPaused_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOnPausedRequestType")
    @ResponseWrapper(localName = "PowerOnPaused_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOnPausedTaskResponse")
    public ManagedObjectReference powerOnPausedTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws DisallowedOperationOnFailoverHostFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, NotEnoughLicensesFaultMsg, NotSupportedFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param suppressPowerOn
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "RevertToSnapshot_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RevertToSnapshot_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RevertToSnapshotRequestType")
    @ResponseWrapper(localName = "RevertToSnapshot_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RevertToSnapshotTaskResponse")
    public ManagedObjectReference revertToSnapshotTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "suppressPowerOn", targetNamespace = "urn:internalvim25")
        Boolean suppressPowerOn)
        throws FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param removeChildren
     * @param consolidate
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "RemoveSnapshot_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RemoveSnapshot_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveSnapshotRequestType")
    @ResponseWrapper(localName = "RemoveSnapshot_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveSnapshotTaskResponse")
    public ManagedObjectReference removeSnapshotTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "removeChildren", targetNamespace = "urn:internalvim25")
        boolean removeChildren,
        @WebParam(name = "consolidate", targetNamespace = "urn:internalvim25")
        Boolean consolidate)
        throws RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param name
     * @param description
     * @param managedObject
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "RenameSnapshot", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RenameSnapshot", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameSnapshotRequestType")
    @ResponseWrapper(localName = "RenameSnapshotResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameSnapshotResponse")
    public void renameSnapshot(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "description", targetNamespace = "urn:internalvim25")
        String description)
        throws InvalidNameFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param overwrite
     * @param vmName
     * @param dsPath
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws FileFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidDatastoreFaultMsg
     */
    @WebMethod(operationName = "CreateLinkedClone_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateLinkedClone_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateLinkedCloneRequestType")
    @ResponseWrapper(localName = "CreateLinkedClone_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateLinkedCloneTaskResponse")
    public ManagedObjectReference createLinkedCloneTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vmName", targetNamespace = "urn:internalvim25")
        String vmName,
        @WebParam(name = "dsPath", targetNamespace = "urn:internalvim25")
        String dsPath,
        @WebParam(name = "overwrite", targetNamespace = "urn:internalvim25")
        boolean overwrite)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws FileFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "ExportSnapshot", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExportSnapshot", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportSnapshotRequestType")
    @ResponseWrapper(localName = "ExportSnapshotResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportSnapshotResponse")
    public ManagedObjectReference exportSnapshot(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject)
        throws FileFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param host
     * @param pool
     * @param vm
     * @param testType
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidArgumentFaultMsg
     * @throws DatacenterMismatchFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "CheckCompatibility_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckCompatibility_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckCompatibilityRequestType")
    @ResponseWrapper(localName = "CheckCompatibility_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckCompatibilityTaskResponse")
    public ManagedObjectReference checkCompatibilityTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool,
        @WebParam(name = "testType", targetNamespace = "urn:internalvim25")
        List<String> testType)
        throws DatacenterMismatchFaultMsg, InvalidArgumentFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param pool
     * @param vm
     * @param testType
     * @param spec
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidArgumentFaultMsg
     * @throws DatacenterMismatchFaultMsg
     */
    @WebMethod(operationName = "CheckVmConfig_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckVmConfig_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckVmConfigRequestType")
    @ResponseWrapper(localName = "CheckVmConfig_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckVmConfigTaskResponse")
    public ManagedObjectReference checkVmConfigTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualMachineConfigSpec spec,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool,
        @WebParam(name = "testType", targetNamespace = "urn:internalvim25")
        List<String> testType)
        throws DatacenterMismatchFaultMsg, InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param pool
     * @param vm
     * @param testType
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidArgumentFaultMsg
     * @throws DatacenterMismatchFaultMsg
     */
    @WebMethod(operationName = "CheckPowerOn_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckPowerOn_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckPowerOnRequestType")
    @ResponseWrapper(localName = "CheckPowerOn_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckPowerOnTaskResponse")
    public ManagedObjectReference checkPowerOnTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool,
        @WebParam(name = "testType", targetNamespace = "urn:internalvim25")
        List<String> testType)
        throws DatacenterMismatchFaultMsg, InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param vm
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVMotionCompatibilityEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVMotionCompatibilityEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVMotionCompatibilityExRequestType")
    @ResponseWrapper(localName = "QueryVMotionCompatibilityEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVMotionCompatibilityExTaskResponse")
    public ManagedObjectReference queryVMotionCompatibilityExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> vm,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param testType
     * @param host
     * @param vm
     * @param state
     * @param pool
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckMigrate_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckMigrate_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckMigrateRequestType")
    @ResponseWrapper(localName = "CheckMigrate_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckMigrateTaskResponse")
    public ManagedObjectReference checkMigrateTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool,
        @WebParam(name = "state", targetNamespace = "urn:internalvim25")
        VirtualMachinePowerState state,
        @WebParam(name = "testType", targetNamespace = "urn:internalvim25")
        List<String> testType)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param testType
     * @param vm
     * @param spec
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckRelocate_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckRelocate_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckRelocateRequestType")
    @ResponseWrapper(localName = "CheckRelocate_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckRelocateTaskResponse")
    public ManagedObjectReference checkRelocateTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualMachineRelocateSpec spec,
        @WebParam(name = "testType", targetNamespace = "urn:internalvim25")
        List<String> testType)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param testType
     * @param folder
     * @param spec
     * @param vm
     * @param name
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckClone_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckClone_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckCloneRequestType")
    @ResponseWrapper(localName = "CheckClone_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckCloneTaskResponse")
    public ManagedObjectReference checkCloneTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "folder", targetNamespace = "urn:internalvim25")
        ManagedObjectReference folder,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualMachineCloneSpec spec,
        @WebParam(name = "testType", targetNamespace = "urn:internalvim25")
        List<String> testType)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param testType
     * @param spec
     * @param vm
     * @param managedObject
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckInstantClone_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckInstantClone_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckInstantCloneRequestType")
    @ResponseWrapper(localName = "CheckInstantClone_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckInstantCloneTaskResponse")
    public ManagedObjectReference checkInstantCloneTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualMachineInstantCloneSpec spec,
        @WebParam(name = "testType", targetNamespace = "urn:internalvim25")
        List<String> testType)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param mapCert
     * @param username
     * @param auth
     * @param base64Cert
     * @param aliasInfo
     * @param managedObject
     * @param vm
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws GuestOperationsFaultFaultMsg
     */
    @WebMethod(operationName = "AddGuestAlias", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddGuestAlias", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddGuestAliasRequestType")
    @ResponseWrapper(localName = "AddGuestAliasResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddGuestAliasResponse")
    public void addGuestAlias(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
        GuestAuthentication auth,
        @WebParam(name = "username", targetNamespace = "urn:internalvim25")
        String username,
        @WebParam(name = "mapCert", targetNamespace = "urn:internalvim25")
        boolean mapCert,
        @WebParam(name = "base64Cert", targetNamespace = "urn:internalvim25")
        String base64Cert,
        @WebParam(name = "aliasInfo", targetNamespace = "urn:internalvim25")
        GuestAuthAliasInfo aliasInfo)
        throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param auth
     * @param username
     * @param subject
     * @param base64Cert
     * @param managedObject
     * @param vm
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws GuestOperationsFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveGuestAlias", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveGuestAlias", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveGuestAliasRequestType")
    @ResponseWrapper(localName = "RemoveGuestAliasResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveGuestAliasResponse")
    public void removeGuestAlias(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
        GuestAuthentication auth,
        @WebParam(name = "username", targetNamespace = "urn:internalvim25")
        String username,
        @WebParam(name = "base64Cert", targetNamespace = "urn:internalvim25")
        String base64Cert,
        @WebParam(name = "subject", targetNamespace = "urn:internalvim25")
        GuestAuthSubject subject)
        throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param auth
     * @param username
     * @param base64Cert
     * @param managedObject
     * @param vm
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws GuestOperationsFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveGuestAliasByCert", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveGuestAliasByCert", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveGuestAliasByCertRequestType")
    @ResponseWrapper(localName = "RemoveGuestAliasByCertResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveGuestAliasByCertResponse")
    public void removeGuestAliasByCert(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
        GuestAuthentication auth,
        @WebParam(name = "username", targetNamespace = "urn:internalvim25")
        String username,
        @WebParam(name = "base64Cert", targetNamespace = "urn:internalvim25")
        String base64Cert)
        throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param auth
     * @param username
     * @param managedObject
     * @param vm
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.GuestAliases>
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws GuestOperationsFaultFaultMsg
     */
    @WebMethod(operationName = "ListGuestAliases", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListGuestAliases", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListGuestAliasesRequestType")
    @ResponseWrapper(localName = "ListGuestAliasesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListGuestAliasesResponse")
    public List<GuestAliases> listGuestAliases(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
        GuestAuthentication auth,
        @WebParam(name = "username", targetNamespace = "urn:internalvim25")
        String username)
        throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param auth
     * @param managedObject
     * @param vm
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.GuestMappedAliases>
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws GuestOperationsFaultFaultMsg
     */
    @WebMethod(operationName = "ListGuestMappedAliases", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListGuestMappedAliases", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListGuestMappedAliasesRequestType")
    @ResponseWrapper(localName = "ListGuestMappedAliasesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListGuestMappedAliasesResponse")
    public List<GuestMappedAliases> listGuestMappedAliases(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObject,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
        GuestAuthentication auth)
        throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

}
