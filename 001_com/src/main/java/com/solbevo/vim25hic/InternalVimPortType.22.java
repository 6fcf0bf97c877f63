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
    // Listing ObjectFactory makes JAXB bind every type that factory can create, not only the types
    // named in the method signatures below. A response element whose subtype appears in no method
    // signature is resolved only through this list, so removing it lets such data fail to
    // unmarshal. Because the whole factory is bound here, a type added to the service needs a
    // matching factory entry, not a change to this interface.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Sets whether a cluster is managed by a VDC.
     * @param cluster
     * @param status
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "SetManagedByVDC", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetManagedByVDC", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetManagedByVDCRequestType")
    @ResponseWrapper(localName = "SetManagedByVDCResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetManagedByVDCResponse")
    public void setManagedByVDC(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        ManagedObjectReference cluster,
        @WebParam(name = "status", targetNamespace = "urn:internalvim25")
        boolean status)
        throws InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Get the list of all the Virtual Resource Pool ids
     *
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "GetAllVRPIds", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetAllVRPIds", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetAllVRPIdsRequestType")
    @ResponseWrapper(localName = "GetAllVRPIdsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetAllVRPIdsResponse")
    public List<String> getAllVRPIds(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Get the current resourceConfigSpec of a ResourcePool
     *
     * @param resourcePool
     * @return
     *     returns com.solbevo.vim25hic.ResourceConfigSpec
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(operationName = "GetRPSettings", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetRPSettings", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetRPSettingsRequestType")
    @ResponseWrapper(localName = "GetRPSettingsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetRPSettingsResponse")
    public ResourceConfigSpec getRPSettings(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "resourcePool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference resourcePool)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Get the settings of the Virtual Resource Pool
     *
     * @param vrpId
     * @return
     *     returns com.solbevo.vim25hic.VirtualResourcePoolSpec
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "GetVRPSettings", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetVRPSettings", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVRPSettingsRequestType")
    @ResponseWrapper(localName = "GetVRPSettingsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVRPSettingsResponse")
    public VirtualResourcePoolSpec getVRPSettings(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vrpId", targetNamespace = "urn:internalvim25")
        String vrpId)
        throws InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Get the usage of the Virtual Resource Pool
     *
     * @param vrpId
     * @return
     *     returns com.solbevo.vim25hic.VirtualResourcePoolUsage
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "GetVRPUsage", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetVRPUsage", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVRPUsageRequestType")
    @ResponseWrapper(localName = "GetVRPUsageResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVRPUsageResponse")
    public VirtualResourcePoolUsage getVRPUsage(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vrpId", targetNamespace = "urn:internalvim25")
        String vrpId)
        throws InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

     /**
      * Get the id of the virtual resource pool that contains the given VM
      *
      * @param vm
      * @return
      *     returns java.lang.String
      * @throws RuntimeFaultFaultMsg
      * @throws NotFoundFaultMsg
      * @throws InvalidStateFaultMsg
      */
    @WebMethod(operationName = "GetVRPofVM", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetVRPofVM", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVRPofVMRequestType")
    @ResponseWrapper(localName = "GetVRPofVMResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVRPofVMResponse")
    public String getVRPofVM(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Get child Resource Pool for given VRP on given hub.
     *
     * @param vrpId
     * @param hub
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "GetChildRPforHub", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetChildRPforHub", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetChildRPforHubRequestType")
    @ResponseWrapper(localName = "GetChildRPforHubResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetChildRPforHubResponse")
    public ManagedObjectReference getChildRPforHub(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vrpId", targetNamespace = "urn:internalvim25")
        String vrpId,
        @WebParam(name = "hub", targetNamespace = "urn:internalvim25")
        ManagedObjectReference hub)
        throws InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * update provider states
     *
     * @param spec
     * @param isFullSync
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateVasaProviderState", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateVasaProviderState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVasaProviderStateRequestType")
    @ResponseWrapper(localName = "UpdateVasaProviderStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVasaProviderStateResponse")
    public void updateVasaProviderState(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        List<VasaProviderContainerSpec> spec,
        @WebParam(name = "isFullSync", targetNamespace = "urn:internalvim25")
        Boolean isFullSync)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *  create new vVol datastore
     *
     * @param spec
     * @param host
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws DuplicateNameFaultMsg
     */
    @WebMethod(operationName = "createVvolDatastoreOnHosts_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "createVvolDatastoreOnHosts_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVvolDatastoreOnHostsRequestType")
    @ResponseWrapper(localName = "createVvolDatastoreOnHosts_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVvolDatastoreOnHostsTaskResponse")
    public ManagedObjectReference createVvolDatastoreOnHostsTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostDatastoreSystemVvolDatastoreSpec spec,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> host)
        throws DuplicateNameFaultMsg, InvalidNameFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * remove VVol datastore
     *
     * @param ds
     * @param host
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidDatastoreFaultMsg
     */
    @WebMethod(operationName = "RemoveVVolDatastore_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RemoveVVolDatastore_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveVVolDatastoreRequestType")
    @ResponseWrapper(localName = "RemoveVVolDatastore_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveVVolDatastoreTaskResponse")
    public ManagedObjectReference removeVVolDatastoreTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "ds", targetNamespace = "urn:internalvim25")
        ManagedObjectReference ds,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> host)
        throws InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * update the vasa provider client context
     *
     * @param spec
     *     VasaClientContextSpec
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidArgumentFaultMsg
     */
    @WebMethod(operationName = "UpdateVasaClientContext", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateVasaClientContext", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVasaClientContextRequestType")
    @ResponseWrapper(localName = "UpdateVasaClientContextResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVasaClientContextResponse")
    public void updateVasaClientContext(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VasaClientContextSpec spec)
        throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Modify a vApp's settings.
     *
     * @param spec
     * @throws DuplicateNameFaultMsg
     * @throws FileFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws ConcurrentAccessFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidNameFaultMsg
     */
    @WebMethod(operationName = "UpdateVAppConfig", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateVAppConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVAppConfigRequestType")
    @ResponseWrapper(localName = "UpdateVAppConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVAppConfigResponse")
    public void updateVAppConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VAppConfigSpec spec)
        throws ConcurrentAccessFaultMsg, DuplicateNameFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Add or remove linked children of this vApp.
     *
     * @param removeSet
     * @param addChangeSet
     * @throws ConcurrentAccessFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateLinkedChildren", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateLinkedChildren", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLinkedChildrenRequestType")
    @ResponseWrapper(localName = "UpdateLinkedChildrenResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLinkedChildrenResponse")
    public void updateLinkedChildren(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "addChangeSet", targetNamespace = "urn:internalvim25")
        List<VirtualAppLinkInfo> addChangeSet,
        @WebParam(name = "removeSet", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> removeSet)
        throws ConcurrentAccessFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Clones this vApp.
     *
     * @param spec
     * @param target
     * @param name
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws MigrationFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "CloneVApp_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CloneVApp_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneVAppRequestType")
    @ResponseWrapper(localName = "CloneVApp_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneVAppTaskResponse")
    public ManagedObjectReference cloneVAppTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "target", targetNamespace = "urn:internalvim25")
        ManagedObjectReference target,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VAppCloneSpec spec)
        throws FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, MigrationFaultFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Export this vApp.
     *
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "ExportVApp", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExportVApp", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportVAppRequestType")
    @ResponseWrapper(localName = "ExportVAppResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportVAppResponse")
    public ManagedObjectReference exportVApp(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws FileFaultFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * Power on this vApp.
     *
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VAppConfigFaultFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "PowerOnVApp_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PowerOnVApp_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOnVAppRequestType")
    @ResponseWrapper(localName = "PowerOnVApp_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOnVAppTaskResponse")
    public ManagedObjectReference powerOnVAppTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VAppConfigFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Power off this vApp.
     *
     * @param force
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VAppConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "PowerOffVApp_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PowerOffVApp_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOffVAppRequestType")
    @ResponseWrapper(localName = "PowerOffVApp_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOffVAppTaskResponse")
    public ManagedObjectReference powerOffVAppTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        boolean force)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VAppConfigFaultFaultMsg
    ;

    /**
     * Suspend this vApp.
     *
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VAppConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "SuspendVApp_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "SuspendVApp_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SuspendVAppRequestType")
    @ResponseWrapper(localName = "SuspendVApp_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SuspendVAppTaskResponse")
    public ManagedObjectReference suspendVAppTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VAppConfigFaultFaultMsg
    ;

    /**
     * Unregister this vApp.
     *
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws ConcurrentAccessFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "unregisterVApp_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "unregisterVApp_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterVAppRequestType")
    @ResponseWrapper(localName = "unregisterVApp_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterVAppTaskResponse")
    public ManagedObjectReference unregisterVAppTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws ConcurrentAccessFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Create a new virtual disk.
     *
     * @param spec
     * @param datacenter
     * @param name
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateVirtualDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateVirtualDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVirtualDiskRequestType")
    @ResponseWrapper(localName = "CreateVirtualDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVirtualDiskTaskResponse")
    public ManagedObjectReference createVirtualDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualDiskSpec spec)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Delete a virtual disk.
     *
     * @param datacenter
     * @param name
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DeleteVirtualDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DeleteVirtualDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVirtualDiskRequestType")
    @ResponseWrapper(localName = "DeleteVirtualDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVirtualDiskTaskResponse")
    public ManagedObjectReference deleteVirtualDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Query virtual disk information.
     *
     * @param datacenter
     * @param name
     * @param includeParents
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVirtualDiskInfo_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVirtualDiskInfo_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVirtualDiskInfoRequestType")
    @ResponseWrapper(localName = "QueryVirtualDiskInfo_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVirtualDiskInfoTaskResponse")
    public ManagedObjectReference queryVirtualDiskInfoTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "includeParents", targetNamespace = "urn:internalvim25")
        boolean includeParents)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

}
