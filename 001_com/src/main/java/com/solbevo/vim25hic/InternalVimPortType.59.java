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
 * Every operation here is document/literal wrapped. Parameters are matched to properties of the
 * request wrapper class by their WebParam names, so a renamed parameter must stay in step with
 * that class. ObjectFactory in XmlSeeAlso brings the generated types into the JAXB context, so
 * each wrapper and parameter type must be reachable from it.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface InternalVimPortType {

    // Virtual storage object operations: association retrieval, cloning, relocation,
    // control flags, tagging, datastore inventory reconciliation and snapshot management.

    @WebMethod(operationName = "RetrieveVStorageObjectAssociations", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveVStorageObjectAssociations", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveVStorageObjectAssociationsRequestType")
    @ResponseWrapper(localName = "RetrieveVStorageObjectAssociationsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveVStorageObjectAssociationsResponse")
    public List<VStorageObjectAssociations> retrieveVStorageObjectAssociations(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "ids", targetNamespace = "urn:internalvim25")
        List<RetrieveVStorageObjSpec> ids)
        throws RuntimeFaultFaultMsg
    ;

    // datastore narrows the listing to one datastore. An invalid one is reported as
    // InvalidDatastoreFaultMsg and not as an empty list.
    @WebMethod(operationName = "ListVStorageObject", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListVStorageObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListVStorageObjectRequestType")
    @ResponseWrapper(localName = "ListVStorageObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListVStorageObjectResponse")
    public List<ID> listVStorageObject(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    // The wire name and the response localName keep the underscore, as in
    // CloneVStorageObject_TaskResponse, but the wrapper class names drop it. The localName and the
    // className each have to match their own side, so neither can be rewritten to look like the
    // other. The returned value is a reference to a managed object and not the clone itself; the
    // outcome has to be read through that reference.
    @WebMethod(operationName = "CloneVStorageObject_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CloneVStorageObject_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneVStorageObjectRequestType")
    @ResponseWrapper(localName = "CloneVStorageObject_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneVStorageObjectTaskResponse")
    public ManagedObjectReference cloneVStorageObjectTask(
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

    // This throws InvalidStateFaultMsg and clone does not, so code shared between the two must
    // handle the extra fault. Faults arrive as the checked FaultMsg exceptions declared here;
    // adding or removing one changes the contract that callers compile against.
    @WebMethod(operationName = "RelocateVStorageObject_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RelocateVStorageObject_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RelocateVStorageObjectRequestType")
    @ResponseWrapper(localName = "RelocateVStorageObject_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RelocateVStorageObjectTaskResponse")
    public ManagedObjectReference relocateVStorageObjectTask(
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

    // Set and clear below have the same parameters and faults and differ only in operation name.
    // Swapping the names would invert the effect without any compile error. An empty controlFlags
    // list is sent as no flag elements at all.
    @WebMethod(operationName = "SetVStorageObjectControlFlags", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetVStorageObjectControlFlags", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetVStorageObjectControlFlagsRequestType")
    @ResponseWrapper(localName = "SetVStorageObjectControlFlagsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetVStorageObjectControlFlagsResponse")
    public void setVStorageObjectControlFlags(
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

    // This uses the same argument rules as set, including the empty list case; only the operation
    // name tells the two apart.
    @WebMethod(operationName = "ClearVStorageObjectControlFlags", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ClearVStorageObjectControlFlags", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearVStorageObjectControlFlagsRequestType")
    @ResponseWrapper(localName = "ClearVStorageObjectControlFlagsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearVStorageObjectControlFlagsResponse")
    public void clearVStorageObjectControlFlags(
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

    // category and tag are plain strings, and detach below takes the same pair. Both declare
    // NotFoundFaultMsg, so an unknown object, category or tag raises a fault instead of being
    // ignored.
    @WebMethod(operationName = "AttachTagToVStorageObject", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AttachTagToVStorageObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AttachTagToVStorageObjectRequestType")
    @ResponseWrapper(localName = "AttachTagToVStorageObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AttachTagToVStorageObjectResponse")
    public void attachTagToVStorageObject(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "category", targetNamespace = "urn:internalvim25")
        String category,
        @WebParam(name = "tag", targetNamespace = "urn:internalvim25")
        String tag)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // This uses the same arguments and faults as attach above.
    @WebMethod(operationName = "DetachTagFromVStorageObject", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DetachTagFromVStorageObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DetachTagFromVStorageObjectRequestType")
    @ResponseWrapper(localName = "DetachTagFromVStorageObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DetachTagFromVStorageObjectResponse")
    public void detachTagFromVStorageObject(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "category", targetNamespace = "urn:internalvim25")
        String category,
        @WebParam(name = "tag", targetNamespace = "urn:internalvim25")
        String tag)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // This is the reverse lookup of the one below: it goes from a category and tag pair to object
    // ids, while the next goes from one id to its tag entries.
    @WebMethod(operationName = "ListVStorageObjectsAttachedToTag", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListVStorageObjectsAttachedToTag", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListVStorageObjectsAttachedToTagRequestType")
    @ResponseWrapper(localName = "ListVStorageObjectsAttachedToTagResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListVStorageObjectsAttachedToTagResponse")
    public List<ID> listVStorageObjectsAttachedToTag(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "category", targetNamespace = "urn:internalvim25")
        String category,
        @WebParam(name = "tag", targetNamespace = "urn:internalvim25")
        String tag)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // This is a direct call, so the tag entries come back in the response instead of through a
    // task reference.
    @WebMethod(operationName = "ListTagsAttachedToVStorageObject", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListTagsAttachedToVStorageObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListTagsAttachedToVStorageObjectRequestType")
    @ResponseWrapper(localName = "ListTagsAttachedToVStorageObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListTagsAttachedToVStorageObjectResponse")
    public List<VslmTagEntry> listTagsAttachedToVStorageObject(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // The returned reference tracks the reconcile work. Scheduling the same datastore later goes
    // through the separate void operation.
    @WebMethod(operationName = "ReconcileDatastoreInventory_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReconcileDatastoreInventory_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconcileDatastoreInventoryRequestType")
    @ResponseWrapper(localName = "ReconcileDatastoreInventory_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconcileDatastoreInventoryTaskResponse")
    public ManagedObjectReference reconcileDatastoreInventoryTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // This has the same parameters and faults as the reconcile task above, but it returns nothing,
    // so no reference is available to follow the work it starts. Callers that need the result have
    // to use the task form.
    @WebMethod(operationName = "ScheduleReconcileDatastoreInventory", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ScheduleReconcileDatastoreInventory", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ScheduleReconcileDatastoreInventoryRequestType")
    @ResponseWrapper(localName = "ScheduleReconcileDatastoreInventoryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ScheduleReconcileDatastoreInventoryResponse")
    public void scheduleReconcileDatastoreInventory(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // description travels as its own element. The new snapshot is reached through the returned
    // reference and not through a direct result.
    @WebMethod(operationName = "VStorageObjectCreateSnapshot_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "VStorageObjectCreateSnapshot_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VStorageObjectCreateSnapshotRequestType")
    @ResponseWrapper(localName = "VStorageObjectCreateSnapshot_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VStorageObjectCreateSnapshotTaskResponse")
    public ManagedObjectReference vStorageObjectCreateSnapshotTask(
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

    // snapshotId names the snapshot, while id and datastore still locate the owning object, so all
    // three are needed together.
    @WebMethod(operationName = "DeleteSnapshot_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DeleteSnapshot_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteSnapshotRequestType")
    @ResponseWrapper(localName = "DeleteSnapshot_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteSnapshotTaskResponse")
    public ManagedObjectReference deleteSnapshotTask(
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

    // This is a direct call and not a task, so the info comes back in the response itself. It
    // takes no snapshotId, unlike the details call further down.
    @WebMethod(operationName = "RetrieveSnapshotInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveSnapshotInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveSnapshotInfoRequestType")
    @ResponseWrapper(localName = "RetrieveSnapshotInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveSnapshotInfoResponse")
    public VStorageObjectSnapshotInfo retrieveSnapshotInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // The eight parameters are matched by name, not by position on the wire. profile is a list and
    // becomes repeated elements, so an empty list sends none. id and datastore locate the object,
    // and snapshotId selects the snapshot the new disk is made from.
    @WebMethod(operationName = "CreateDiskFromSnapshot_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateDiskFromSnapshot_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDiskFromSnapshotRequestType")
    @ResponseWrapper(localName = "CreateDiskFromSnapshot_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDiskFromSnapshotTaskResponse")
    public ManagedObjectReference createDiskFromSnapshotTask(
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

    // Like the other _Task operations, this returns a reference to follow rather than a final
    // state, so returning does not mean the revert has finished.
    @WebMethod(operationName = "RevertVStorageObject_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RevertVStorageObject_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RevertVStorageObjectRequestType")
    @ResponseWrapper(localName = "RevertVStorageObject_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RevertVStorageObjectTaskResponse")
    public ManagedObjectReference revertVStorageObjectTask(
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

    // This is the per-snapshot form of the info call above: snapshotId picks one snapshot of the
    // object found by id and datastore.
    @WebMethod(operationName = "RetrieveSnapshotDetails", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveSnapshotDetails", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveSnapshotDetailsRequestType")
    @ResponseWrapper(localName = "RetrieveSnapshotDetailsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveSnapshotDetailsResponse")
    public VStorageObjectSnapshotDetails retrieveSnapshotDetails(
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

    // startOffset is a primitive long, so it cannot be null and is always sent, with 0 when the
    // caller sets nothing. snapshotId and changeId are references and can be left out. This
    // operation's Java name keeps a lower-case v that differs from its neighbours; only
    // operationName reaches the wire, so the method can be renamed without changing the request.
    @WebMethod(operationName = "VstorageObjectVCenterQueryChangedDiskAreas", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "VstorageObjectVCenterQueryChangedDiskAreas", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VstorageObjectVCenterQueryChangedDiskAreasRequestType")
    @ResponseWrapper(localName = "VstorageObjectVCenterQueryChangedDiskAreasResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VstorageObjectVCenterQueryChangedDiskAreasResponse")
    public DiskChangeInfo vstorageObjectVCenterQueryChangedDiskAreas(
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
}
