package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The port type name and the namespace "urn:internalvim25" have to match the service description.
 * Every request wrapper, response wrapper and parameter below repeats the same namespace. If one
 * of them drifts, its elements no longer match on the wire and that operation fails to marshal or
 * unmarshal.
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Listing ObjectFactory puts every type it can create into the binding context. This lets
    // request, response and fault types that no method signature names directly still be mapped
    // when a message arrives.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Update the user-specified displayname of the lun
     * 
     * @param scsiLunUuid
     * @param displayName
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws InvalidNameFaultMsg
     */
    @WebMethod(operationName = "UpdateScsiLunDisplayName", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateScsiLunDisplayName", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateScsiLunDisplayNameRequestType")
    @ResponseWrapper(localName = "UpdateScsiLunDisplayNameResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateScsiLunDisplayNameResponse")
    public void updateScsiLunDisplayName(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "lunUuid", targetNamespace = "urn:internalvim25")
        String scsiLunUuid,
        @WebParam(name = "displayName", targetNamespace = "urn:internalvim25")
        String displayName)
        throws DuplicateNameFaultMsg, HostConfigFaultFaultMsg, InvalidNameFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // The Java parameter is called scsiLunUuid, but the element sent is "lunUuid". The Java name
    // can be renamed freely. Changing the @WebParam name changes the request the server receives.
    // The same holds for the other LUN operations.
    @WebMethod(operationName = "DetachScsiLun", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DetachScsiLun", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DetachScsiLunRequestType")
    @ResponseWrapper(localName = "DetachScsiLunResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DetachScsiLunResponse")
    public void detachScsiLun(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "lunUuid", targetNamespace = "urn:internalvim25")
        String scsiLunUuid)
        throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    // Batch form of detachScsiLun. It takes a list of LUN UUIDs and returns a reference to a task
    // instead of completing in the call. It declares only HostConfigFaultFaultMsg and
    // RuntimeFaultFaultMsg, so callers cannot catch NotFoundFaultMsg, InvalidStateFaultMsg or
    // ResourceInUseFaultMsg here the way they can with the single-LUN form. The outcome has to be
    // read from the returned task.
    @WebMethod(operationName = "DetachScsiLunEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DetachScsiLunEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DetachScsiLunExRequestType")
    @ResponseWrapper(localName = "DetachScsiLunEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DetachScsiLunExTaskResponse")
    public ManagedObjectReference detachScsiLunExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "lunUuid", targetNamespace = "urn:internalvim25")
        List<String> scsiLunUuid)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // Unlike the attach and detach operations, this one identifies the LUN by canonical name
    // ("lunCanonicalName"), not by UUID. Passing a UUID here sends the wrong kind of identifier.
    @WebMethod(operationName = "DeleteScsiLunState", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeleteScsiLunState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteScsiLunStateRequestType")
    @ResponseWrapper(localName = "DeleteScsiLunStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteScsiLunStateResponse")
    public void deleteScsiLunState(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "lunCanonicalName", targetNamespace = "urn:internalvim25")
        String scsiLunCanonicalName)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // Single-LUN attach that completes in the call. It declares InvalidStateFaultMsg and
    // NotFoundFaultMsg, which the Ex_Task form does not.
    @WebMethod(operationName = "AttachScsiLun", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AttachScsiLun", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AttachScsiLunRequestType")
    @ResponseWrapper(localName = "AttachScsiLunResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AttachScsiLunResponse")
    public void attachScsiLun(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "lunUuid", targetNamespace = "urn:internalvim25")
        String scsiLunUuid)
        throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // Batch form of attachScsiLun, with the same task-based contract as detachScsiLunExTask. Only
    // two fault types are declared, and per-LUN results arrive through the returned task. The
    // operation name ends in "_Task", while the wrapper classes drop the underscore. Each
    // className must name an existing class exactly.
    @WebMethod(operationName = "AttachScsiLunEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AttachScsiLunEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AttachScsiLunExRequestType")
    @ResponseWrapper(localName = "AttachScsiLunEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AttachScsiLunExTaskResponse")
    public ManagedObjectReference attachScsiLunExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "lunUuid", targetNamespace = "urn:internalvim25")
        List<String> scsiLunUuid)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Refresh the storage system state on the host.
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RefreshStorageSystem", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshStorageSystem", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshStorageSystemRequestType")
    @ResponseWrapper(localName = "RefreshStorageSystemResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshStorageSystemResponse")
    public void refreshStorageSystem(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Discover FCoE HBAs
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws FcoeFaultPnicHasNoPortSetFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "DiscoverFcoeHbas", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DiscoverFcoeHbas", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DiscoverFcoeHbasRequestType")
    @ResponseWrapper(localName = "DiscoverFcoeHbasResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DiscoverFcoeHbasResponse")
    public void discoverFcoeHbas(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "fcoeSpec", targetNamespace = "urn:internalvim25")
        FcoeConfigFcoeSpecification fcoeSpec)
        throws FcoeFaultPnicHasNoPortSetFaultMsg, HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Mark or unmark an HBA for removal.
     * 
     * @param _this
     * @param hbaName
     * @param remove
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "MarkForRemoval", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MarkForRemoval", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkForRemovalRequestType")
    @ResponseWrapper(localName = "MarkForRemovalResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkForRemovalResponse")
    public void markForRemoval(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "hbaName", targetNamespace = "urn:internalvim25")
        String hbaName,
        @WebParam(name = "remove", targetNamespace = "urn:internalvim25")
        boolean remove)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // This is the only VFFS operation that returns a value in the call: the created
    // HostVffsVolume, read from the "returnval" element. AlreadyExistsFaultMsg is declared here
    // and nowhere else in this interface.
    @WebMethod(operationName = "FormatVffs", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FormatVffs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FormatVffsRequestType")
    @ResponseWrapper(localName = "FormatVffsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FormatVffsResponse")
    public HostVffsVolume formatVffs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "createSpec", targetNamespace = "urn:internalvim25")
        HostVffsSpec createSpec)
        throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    // Identifies the volume by path (vffsPath) and the device to add by devicePath. The partition
    // layout comes from spec. The mount, unmount and state-deletion calls take a UUID instead of a
    // path.
    @WebMethod(operationName = "ExtendVffs", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ExtendVffs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtendVffsRequestType")
    @ResponseWrapper(localName = "ExtendVffsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtendVffsResponse")
    public void extendVffs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vffsPath", targetNamespace = "urn:internalvim25")
        String vffsPath,
        @WebParam(name = "devicePath", targetNamespace = "urn:internalvim25")
        String devicePath,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostDiskPartitionSpec spec)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    // Takes the volume path, not its UUID. ResourceInUseFaultMsg is declared, so callers should
    // expect the call to be refused while the volume is in use.
    @WebMethod(operationName = "DestroyVffs", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DestroyVffs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyVffsRequestType")
    @ResponseWrapper(localName = "DestroyVffsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyVffsResponse")
    public void destroyVffs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vffsPath", targetNamespace = "urn:internalvim25")
        String vffsPath)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    // Identifies the volume by vffsUuid. InvalidStateFaultMsg is declared alongside the lookup and
    // in-use faults.
    @WebMethod(operationName = "MountVffsVolume", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MountVffsVolume", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MountVffsVolumeRequestType")
    @ResponseWrapper(localName = "MountVffsVolumeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MountVffsVolumeResponse")
    public void mountVffsVolume(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vffsUuid", targetNamespace = "urn:internalvim25")
        String vffsUuid)
        throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    // Takes the same vffsUuid and declares the same faults as mountVffsVolume.
    @WebMethod(operationName = "UnmountVffsVolume", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnmountVffsVolume", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountVffsVolumeRequestType")
    @ResponseWrapper(localName = "UnmountVffsVolumeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountVffsVolumeResponse")
    public void unmountVffsVolume(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vffsUuid", targetNamespace = "urn:internalvim25")
        String vffsUuid)
        throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    // Keyed by vffsUuid like mount and unmount. It declares only HostConfigFaultFaultMsg and
    // RuntimeFaultFaultMsg, so no not-found or in-use fault can surface from this call.
    @WebMethod(operationName = "DeleteVffsVolumeState", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeleteVffsVolumeState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVffsVolumeStateRequestType")
    @ResponseWrapper(localName = "DeleteVffsVolumeStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVffsVolumeStateResponse")
    public void deleteVffsVolumeState(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vffsUuid", targetNamespace = "urn:internalvim25")
        String vffsUuid)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // Takes no argument besides _this and returns nothing. Callers must query afterwards to see
    // its effect.
    @WebMethod(operationName = "RescanVffs", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RescanVffs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RescanVffsRequestType")
    @ResponseWrapper(localName = "RescanVffsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RescanVffsResponse")
    public void rescanVffs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // Returns the HostScsiDisk entries reported for the given vffsPath. NotFoundFaultMsg is
    // declared for the lookup.
    @WebMethod(operationName = "QueryAvailableSsds", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryAvailableSsds", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailableSsdsRequestType")
    @ResponseWrapper(localName = "QueryAvailableSsdsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailableSsdsResponse")
    public List<HostScsiDisk> queryAvailableSsds(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vffsPath", targetNamespace = "urn:internalvim25")
        String vffsPath)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // Sets the user name and password together in one request. Both travel as plain string
    // elements of the request body.
    @WebMethod(operationName = "SetNFSUser", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetNFSUser", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetNFSUserRequestType")
    @ResponseWrapper(localName = "SetNFSUserResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetNFSUserResponse")
    public void setNFSUser(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "user", targetNamespace = "urn:internalvim25")
        String user,
        @WebParam(name = "password", targetNamespace = "urn:internalvim25")
        String password)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // Sends only the password; the user is the one already set on the host. Unlike setNFSUser, it
    // declares NotFoundFaultMsg.
    @WebMethod(operationName = "ChangeNFSUserPassword", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ChangeNFSUserPassword", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeNFSUserPasswordRequestType")
    @ResponseWrapper(localName = "ChangeNFSUserPasswordResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeNFSUserPasswordResponse")
    public void changeNFSUserPassword(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "password", targetNamespace = "urn:internalvim25")
        String password)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // Returns the NFS user information as a HostNasVolumeUserInfo read from "returnval". The
    // declared faults are the same as for setNFSUser.
    @WebMethod(operationName = "QueryNFSUser", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryNFSUser", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryNFSUserRequestType")
    @ResponseWrapper(localName = "QueryNFSUserResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryNFSUserResponse")
    public HostNasVolumeUserInfo queryNFSUser(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // Takes no argument besides _this and declares the same faults as setNFSUser.
    @WebMethod(operationName = "ClearNFSUser", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ClearNFSUser", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearNFSUserRequestType")
    @ResponseWrapper(localName = "ClearNFSUserResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearNFSUserResponse")
    public void clearNFSUser(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * This method will turn disk locator led on
     * 
     * @param scsiDiskUuids
     * @param _this
     * @return returns ManagedObjectReference to the Task
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "TurnDiskLocatorLedOn_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "TurnDiskLocatorLedOn_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TurnDiskLocatorLedOnRequestType")
    @ResponseWrapper(localName = "TurnDiskLocatorLedOn_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TurnDiskLocatorLedOnTaskResponse")
    public ManagedObjectReference turnDiskLocatorLedOnTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "scsiDiskUuids", targetNamespace = "urn:internalvim25")
        List<String> scsiDiskUuids)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * This method will turn disk locator led off
     * 
     * @param scsiDiskUuids
     * @param _this
     * @return returns ManagedObjectReference to the Task
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "TurnDiskLocatorLedOff_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "TurnDiskLocatorLedOff_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TurnDiskLocatorLedOffRequestType")
    @ResponseWrapper(localName = "TurnDiskLocatorLedOff_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TurnDiskLocatorLedOffTaskResponse")
    public ManagedObjectReference turnDiskLocatorLedOffTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "scsiDiskUuids", targetNamespace = "urn:internalvim25")
        List<String> scsiDiskUuids)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Marks the custom SSD device as an SSD
     * 
     * @param scsiDiskUuid
     * @param _this
     * @return returns ManagedObjectReference to the Task
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "MarkAsSsd_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MarkAsSsd_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsSsdRequestType")
    @ResponseWrapper(localName = "MarkAsSsd_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsSsdTaskResponse")
    public ManagedObjectReference markAsSsdTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "scsiDiskUuid", targetNamespace = "urn:internalvim25")
        String scsiDiskUuid)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Query Storage Array Type Policy Options
     * 
     * @param _this
     * @return returns List<HostStorageArrayTypePolicyOption>
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "QueryStorageArrayTypePolicyOptions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryStorageArrayTypePolicyOptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryStorageArrayTypePolicyOptionsRequestType")
    @ResponseWrapper(localName = "QueryStorageArrayTypePolicyOptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryStorageArrayTypePolicyOptionsResponse")
    public List<HostStorageArrayTypePolicyOption> queryStorageArrayTypePolicyOptions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

}
