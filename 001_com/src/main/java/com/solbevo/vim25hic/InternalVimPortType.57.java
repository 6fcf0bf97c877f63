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
 * The name and targetNamespace must match the portType in the service contract. The JAX-WS runtime
 * uses both to bind a proxy to this interface, so a change to either stops every operation below
 * from resolving.
 */
@WebService(
  name = "InternalVimPortType",
  targetNamespace = "urn:internalvim25"
)
@XmlSeeAlso({
  // This lists the JAXB ObjectFactory so that the binding context knows every type in the package.
  // Without it, a subtype that appears only as an xsi:type at runtime, and is not named in any
  // signature here, would fail to marshal or unmarshal.
  ObjectFactory.class
})
public interface InternalVimPortType {

    // This operation returns a reference to a task, not the deleted object. Completion and any
    // fault raised during the work are seen through that task, so a normal return only means the
    // request was accepted. Every operation in this interface sends the same action value, so the
    // operation is told apart by its wrapper element, not by the SOAPAction header.
    @WebMethod(operationName = "HostDeleteVStorageObject_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostDeleteVStorageObject_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDeleteVStorageObjectRequestType")
    @ResponseWrapper(localName = "HostDeleteVStorageObject_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDeleteVStorageObjectTaskResponse")
    public ManagedObjectReference hostDeleteVStorageObjectTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    // This is a direct call, not a task. It returns the VStorageObject in the reply and reports
    // failures as the declared checked faults.
    @WebMethod(operationName = "HostRetrieveVStorageObject", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostRetrieveVStorageObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveVStorageObjectRequestType")
    @ResponseWrapper(localName = "HostRetrieveVStorageObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveVStorageObjectResponse")
    public VStorageObject hostRetrieveVStorageObject(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // This is a direct call that returns the object's state info. It shares the fault list of the
    // retrieve operation above.
    @WebMethod(operationName = "HostRetrieveVStorageObjectState", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostRetrieveVStorageObjectState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveVStorageObjectStateRequestType")
    @ResponseWrapper(localName = "HostRetrieveVStorageObjectStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveVStorageObjectStateResponse")
    public VStorageObjectStateInfo hostRetrieveVStorageObjectState(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // This is the only operation here that takes no object id. It lists ids for one datastore, and
    // its only declared faults are InvalidDatastoreFaultMsg and RuntimeFaultFaultMsg.
    @WebMethod(operationName = "HostListVStorageObject", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostListVStorageObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostListVStorageObjectRequestType")
    @ResponseWrapper(localName = "HostListVStorageObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostListVStorageObjectResponse")
    public List<ID> hostListVStorageObject(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    // Each @WebParam name is mapped by name to a property of the request wrapper class. Renaming a
    // parameter's annotation without the matching wrapper property breaks the request, while the
    // Java parameter names themselves can change freely.
    @WebMethod(operationName = "HostCloneVStorageObject_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostCloneVStorageObject_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostCloneVStorageObjectRequestType")
    @ResponseWrapper(localName = "HostCloneVStorageObject_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostCloneVStorageObjectTaskResponse")
    public ManagedObjectReference hostCloneVStorageObjectTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VslmCloneSpec spec)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // Relocate declares InvalidStateFaultMsg, but clone above does not. Callers that handle both
    // with one code path must allow for the extra fault here.
    @WebMethod(operationName = "HostRelocateVStorageObject_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostRelocateVStorageObject_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRelocateVStorageObjectRequestType")
    @ResponseWrapper(localName = "HostRelocateVStorageObject_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRelocateVStorageObjectTaskResponse")
    public ManagedObjectReference hostRelocateVStorageObjectTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VslmRelocateSpec spec)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // A void operation has no @WebResult, and its response wrapper carries no return value. Adding
    // a @WebResult without a matching element in the response wrapper class would break
    // unmarshaling of the reply.
    @WebMethod(operationName = "HostSetVStorageObjectControlFlags", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostSetVStorageObjectControlFlags", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostSetVStorageObjectControlFlagsRequestType")
    @ResponseWrapper(localName = "HostSetVStorageObjectControlFlagsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostSetVStorageObjectControlFlagsResponse")
    public void hostSetVStorageObjectControlFlags(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "controlFlags", targetNamespace = "urn:internalvim25")
        List<String> controlFlags)
        throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // This has the same signature and faults as the set operation above. Only the operation name
    // and wrapper classes differ, so keep each pair of annotations aligned with its own method
    // when editing.
    @WebMethod(operationName = "HostClearVStorageObjectControlFlags", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostClearVStorageObjectControlFlags", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostClearVStorageObjectControlFlagsRequestType")
    @ResponseWrapper(localName = "HostClearVStorageObjectControlFlagsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostClearVStorageObjectControlFlagsResponse")
    public void hostClearVStorageObjectControlFlags(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "controlFlags", targetNamespace = "urn:internalvim25")
        List<String> controlFlags)
        throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // Like the other _Task operations, this returns a task reference whose outcome must be read
    // from the task, not from this call.
    @WebMethod(operationName = "HostReconcileDatastoreInventory_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostReconcileDatastoreInventory_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostReconcileDatastoreInventoryRequestType")
    @ResponseWrapper(localName = "HostReconcileDatastoreInventory_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostReconcileDatastoreInventoryTaskResponse")
    public ManagedObjectReference hostReconcileDatastoreInventoryTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // Unlike the _Task form above, this returns nothing, so the caller gets no handle to follow
    // the reconcile or learn whether it finished. Use the task form when the result matters.
    @WebMethod(operationName = "HostScheduleReconcileDatastoreInventory", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostScheduleReconcileDatastoreInventory", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostScheduleReconcileDatastoreInventoryRequestType")
    @ResponseWrapper(localName = "HostScheduleReconcileDatastoreInventoryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostScheduleReconcileDatastoreInventoryResponse")
    public void hostScheduleReconcileDatastoreInventory(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // The description is sent as given with the create request. The returned task reference is the
    // only handle to the new snapshot's creation.
    @WebMethod(operationName = "HostVStorageObjectCreateSnapshot_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostVStorageObjectCreateSnapshot_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostVStorageObjectCreateSnapshotRequestType")
    @ResponseWrapper(localName = "HostVStorageObjectCreateSnapshot_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostVStorageObjectCreateSnapshotTaskResponse")
    public ManagedObjectReference hostVStorageObjectCreateSnapshotTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "description", targetNamespace = "urn:internalvim25")
        String description)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // id names the storage object and snapshotId names the snapshot inside it. The two are
    // separate ID values and must not be swapped.
    @WebMethod(operationName = "HostVStorageObjectDeleteSnapshot_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostVStorageObjectDeleteSnapshot_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostVStorageObjectDeleteSnapshotRequestType")
    @ResponseWrapper(localName = "HostVStorageObjectDeleteSnapshot_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostVStorageObjectDeleteSnapshotTaskResponse")
    public ManagedObjectReference hostVStorageObjectDeleteSnapshotTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "snapshotId", targetNamespace = "urn:internalvim25")
        ID snapshotId)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // This returns the snapshot information for the whole object, so it takes no snapshotId. The
    // operation below returns details for one snapshot.
    @WebMethod(operationName = "HostVStorageObjectRetrieveSnapshotInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostVStorageObjectRetrieveSnapshotInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostVStorageObjectRetrieveSnapshotInfoRequestType")
    @ResponseWrapper(localName = "HostVStorageObjectRetrieveSnapshotInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostVStorageObjectRetrieveSnapshotInfoResponse")
    public VStorageObjectSnapshotInfo hostVStorageObjectRetrieveSnapshotInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // This operation has the most parameters in the interface. profile, crypto and path each map
    // by name to their own wrapper property, so adding, removing or renaming one means changing
    // the request wrapper class as well.
    @WebMethod(operationName = "HostVStorageObjectCreateDiskFromSnapshot_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostVStorageObjectCreateDiskFromSnapshot_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostVStorageObjectCreateDiskFromSnapshotRequestType")
    @ResponseWrapper(localName = "HostVStorageObjectCreateDiskFromSnapshot_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostVStorageObjectCreateDiskFromSnapshotTaskResponse")
    public ManagedObjectReference hostVStorageObjectCreateDiskFromSnapshotTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "snapshotId", targetNamespace = "urn:internalvim25")
        ID snapshotId,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        List<VirtualMachineProfileSpec> profile,
        @WebParam(name = "crypto", targetNamespace = "urn:internalvim25")
        CryptoSpec crypto,
        @WebParam(name = "path", targetNamespace = "urn:internalvim25")
        String path)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // Revert takes the same id, datastore and snapshotId triple as delete-snapshot, and it
    // declares the same faults.
    @WebMethod(operationName = "HostVStorageObjectRevert_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostVStorageObjectRevert_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostVStorageObjectRevertRequestType")
    @ResponseWrapper(localName = "HostVStorageObjectRevert_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostVStorageObjectRevertTaskResponse")
    public ManagedObjectReference hostVStorageObjectRevertTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "snapshotId", targetNamespace = "urn:internalvim25")
        ID snapshotId)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // This is a direct call like the retrieve above, but it needs a snapshotId to choose the
    // snapshot.
    @WebMethod(operationName = "HostRetrieveSnapshotDetails", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostRetrieveSnapshotDetails", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveSnapshotDetailsRequestType")
    @ResponseWrapper(localName = "HostRetrieveSnapshotDetailsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveSnapshotDetailsResponse")
    public VStorageObjectSnapshotDetails hostRetrieveSnapshotDetails(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "snapshotId", targetNamespace = "urn:internalvim25")
        ID snapshotId)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // startOffset is a primitive long, so the request always carries a value for it: a caller
    // cannot leave it out, and 0 is sent as an explicit offset. This is the only operation here
    // that declares InvalidArgumentFaultMsg, so callers of it need a handler the others do not.
    @WebMethod(operationName = "VstorageObjectHostQueryChangedDiskAreas", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "VstorageObjectHostQueryChangedDiskAreas", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VstorageObjectHostQueryChangedDiskAreasRequestType")
    @ResponseWrapper(localName = "VstorageObjectHostQueryChangedDiskAreasResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VstorageObjectHostQueryChangedDiskAreasResponse")
    public DiskChangeInfo vstorageObjectHostQueryChangedDiskAreas(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "snapshotId", targetNamespace = "urn:internalvim25")
        ID snapshotId,
        @WebParam(name = "startOffset", targetNamespace = "urn:internalvim25")
        long startOffset,
        @WebParam(name = "changeId", targetNamespace = "urn:internalvim25")
        String changeId)
        throws FileFaultFaultMsg, InvalidArgumentFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // Entries to add or update and keys to delete travel in one request and are applied as one
    // task. Unlike most task operations here, it declares no FileFaultFaultMsg.
    @WebMethod(operationName = "HostUpdateVStorageObjectMetadata_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostUpdateVStorageObjectMetadata_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateVStorageObjectMetadataRequestType")
    @ResponseWrapper(localName = "HostUpdateVStorageObjectMetadata_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateVStorageObjectMetadataTaskResponse")
    public ManagedObjectReference hostUpdateVStorageObjectMetadataTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "metadata", targetNamespace = "urn:internalvim25")
        List<KeyValue> metadata,
        @WebParam(name = "deleteKeys", targetNamespace = "urn:internalvim25")
        List<String> deleteKeys)
        throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;
}
