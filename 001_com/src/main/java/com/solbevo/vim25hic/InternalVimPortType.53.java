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
 * Every operationName, localName, targetNamespace and action string here must match the SOAP
 * messages on the wire. Renaming a Java method or parameter is harmless, but editing any
 * annotation attribute breaks that operation. Only faults listed in a throws clause arrive as
 * checked exceptions; any other SOAP fault reaches callers as an unchecked SOAPFaultException.
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
        // Registers the JAXB types from ObjectFactory with the binding context. Request, response
        // and fault beans that no method signature names can then still be marshalled and
        // unmarshalled.
        ObjectFactory.class
})
public interface InternalVimPortType {
    // A void operation still has a response wrapper: the reply is an AbortBackupResponse element
    // with no returnval, and the proxy call returns only once it arrives. Some methods put
    // @RequestWrapper before @WebMethod and others after it; Java ignores annotation order, so
    // this has no effect.
    @RequestWrapper(localName = "AbortBackup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AbortBackupRequestType")
    @ResponseWrapper(localName = "AbortBackupResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.AbortBackupResponse")
    @WebMethod(operationName = "AbortBackup", action = "urn:internalvim25/7.0.2.0")
    void abortBackup(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "msg", targetNamespace = "urn:internalvim25") String msg)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, ToolsUnavailableFaultMsg;

    // Takes only _this and no message, but declares the same three faults as abortBackup.
    @RequestWrapper(localName = "NotifySnapshotCompletion", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.NotifySnapshotCompletionRequestType")
    @ResponseWrapper(localName = "NotifySnapshotCompletionResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.NotifySnapshotCompletionResponse")
    @WebMethod(operationName = "NotifySnapshotCompletion", action = "urn:internalvim25/7.0.2.0")
    void notifySnapshotCompletion(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, ToolsUnavailableFaultMsg;

    // Only this operation declares TimedoutFaultMsg, and it is the only one with a timeout
    // argument. Because timeout is a primitive int it is always sent, and zero goes out as 0
    // rather than being left out.
    @WebMethod(operationName = "BackupProtocolEvent", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "BackupProtocolEvent", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.BackupProtocolEventRequestType")
    @ResponseWrapper(localName = "BackupProtocolEventResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.BackupProtocolEventResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    VirtualMachineBackupEventInfo backupProtocolEvent(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "timeout", targetNamespace = "urn:internalvim25") int timeout)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg, ToolsUnavailableFaultMsg;

    // The XML wrapper names keep the underscore but the Java class names drop it:
    // CustomizeGuest_TaskResponse on the wire maps to CustomizeGuestTaskResponse here. Both
    // spellings have to stay as they are. The reply carries only a ManagedObjectReference in
    // returnval, not a customization result.
    @WebMethod(operationName = "CustomizeGuest_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CustomizeGuest_Task", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.CustomizeGuestRequestType")
    @ResponseWrapper(localName = "CustomizeGuest_TaskResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.CustomizeGuestTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    ManagedObjectReference customizeGuestTask(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25") GuestAuthentication auth,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25") CustomizationSpec spec,
            @WebParam(name = "configParams", targetNamespace = "urn:internalvim25") List<OptionValue> configParams)
            throws CustomizationFaultFaultMsg, GuestPermissionDeniedFaultMsg, InvalidGuestLoginFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg,
            TaskInProgressFaultMsg;

    // Same call shape and fault list as customizeGuestTask, without spec and configParams. The
    // reply is again only a reference in returnval.
    @WebMethod(operationName = "StartGuestNetwork_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "StartGuestNetwork_Task", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.StartGuestNetworkRequestType")
    @ResponseWrapper(localName = "StartGuestNetwork_TaskResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.StartGuestNetworkTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    ManagedObjectReference startGuestNetworkTask(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25") GuestAuthentication auth)
            throws CustomizationFaultFaultMsg, GuestPermissionDeniedFaultMsg, InvalidGuestLoginFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg,
            TaskInProgressFaultMsg;

    // Same parameters and faults as startGuestNetworkTask. Only the operation and wrapper names
    // distinguish the two.
    @WebMethod(operationName = "AbortCustomization_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AbortCustomization_Task", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.AbortCustomizationRequestType")
    @ResponseWrapper(localName = "AbortCustomization_TaskResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.AbortCustomizationTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    ManagedObjectReference abortCustomizationTask(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25") GuestAuthentication auth)
            throws CustomizationFaultFaultMsg, GuestPermissionDeniedFaultMsg, InvalidGuestLoginFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg,
            TaskInProgressFaultMsg;

    // Each list parameter becomes a repeated element inside the request wrapper, so an empty data
    // list sends no data elements at all. The results also come back as a list in returnval.
    @WebMethod(operationName = "UpdateMetadata", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateMetadata", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.UpdateMetadataRequestType")
    @ResponseWrapper(localName = "UpdateMetadataResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.UpdateMetadataResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    List<VirtualMachineMetadataManagerVmMetadataResult> updateMetadata(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "owner", targetNamespace = "urn:internalvim25") VirtualMachineMetadataManagerVmMetadataOwner owner,
            @WebParam(name = "data", targetNamespace = "urn:internalvim25") List<VirtualMachineMetadataManagerVmMetadataInput> data)
            throws RuntimeFaultFaultMsg, VmMetadataInvalidOwnerFaultMsg, VmMetadataManagerFaultFaultMsg;

    // Each vmId entry becomes its own vmId element. Unlike retrieveAllMetadata, this call takes no
    // datastore.
    @WebMethod(operationName = "RetrieveMetadata", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RetrieveMetadata", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.RetrieveMetadataRequestType")
    @ResponseWrapper(localName = "RetrieveMetadataResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.RetrieveMetadataResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    List<VirtualMachineMetadataManagerVmMetadataResult> retrieveMetadata(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "owner", targetNamespace = "urn:internalvim25") VirtualMachineMetadataManagerVmMetadataOwner owner,
            @WebParam(name = "vmId", targetNamespace = "urn:internalvim25") List<String> vmId)
            throws RuntimeFaultFaultMsg, VmMetadataInvalidOwnerFaultMsg, VmMetadataManagerFaultFaultMsg;

    // This and clearMetadata take a datastore and are the only metadata calls that declare
    // InvalidDatastoreFaultMsg.
    @WebMethod(operationName = "RetrieveAllMetadata", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RetrieveAllMetadata", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.RetrieveAllMetadataRequestType")
    @ResponseWrapper(localName = "RetrieveAllMetadataResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.RetrieveAllMetadataResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    List<VirtualMachineMetadataManagerVmMetadataResult> retrieveAllMetadata(@WebParam(name = "_this", targetNamespace = "urn:internalvim25")
    ManagedObjectReference _this, @WebParam(name = "owner", targetNamespace = "urn:internalvim25")
    VirtualMachineMetadataManagerVmMetadataOwner owner,
            @WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore)
            throws InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg, VmMetadataInvalidOwnerFaultMsg,
            VmMetadataManagerFaultFaultMsg;

    // Same parameters, faults and return type as retrieveAllMetadata. Only the operation and
    // wrapper names tell the two apart, so copying annotations between them would quietly call the
    // other operation.
    @WebMethod(operationName = "ClearMetadata", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ClearMetadata", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.ClearMetadataRequestType")
    @ResponseWrapper(localName = "ClearMetadataResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.ClearMetadataResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    List<VirtualMachineMetadataManagerVmMetadataResult> clearMetadata(@WebParam(name = "_this", targetNamespace = "urn:internalvim25")
    ManagedObjectReference _this, @WebParam(name = "owner", targetNamespace = "urn:internalvim25") VirtualMachineMetadataManagerVmMetadataOwner owner,
            @WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore)
            throws InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg, VmMetadataInvalidOwnerFaultMsg, VmMetadataManagerFaultFaultMsg;

    // Create and update share VirtualMachineNamespaceManagerCreateSpec. Only create declares
    // AlreadyExistsFaultMsg and NamespaceLimitReachedFaultMsg, so code that calls both needs
    // separate catch sets.
    @RequestWrapper(localName = "CreateNamespace", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.CreateNamespaceRequestType")
    @ResponseWrapper(localName = "CreateNamespaceResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.CreateNamespaceResponse")
    @WebMethod(operationName = "CreateNamespace", action = "urn:internalvim25/7.0.2.0")
    void createNamespace(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25") VirtualMachineNamespaceManagerCreateSpec spec)
            throws AlreadyExistsFaultMsg, InvalidNameFaultMsg, LimitExceededFaultMsg, NamespaceLimitReachedFaultMsg, RuntimeFaultFaultMsg;

    // Declares NotFoundFaultMsg, which createNamespace does not.
    @RequestWrapper(localName = "DeleteNamespace", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.DeleteNamespaceRequestType")
    @ResponseWrapper(localName = "DeleteNamespaceResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.DeleteNamespaceResponse")
    @WebMethod(operationName = "DeleteNamespace", action = "urn:internalvim25/7.0.2.0")
    void deleteNamespace(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25") String name)
            throws InvalidNameFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // Declares only RuntimeFaultFaultMsg, unlike deleteNamespace, which also declares
    // InvalidNameFaultMsg and NotFoundFaultMsg.
    @RequestWrapper(localName = "DeleteAllNamespaces", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.DeleteAllNamespacesRequestType")
    @ResponseWrapper(localName = "DeleteAllNamespacesResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.DeleteAllNamespacesResponse")
    @WebMethod(operationName = "DeleteAllNamespaces", action = "urn:internalvim25/7.0.2.0")
    void deleteAllNamespaces(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm)
            throws RuntimeFaultFaultMsg;

    // Declares NotFoundFaultMsg in place of createNamespace's AlreadyExistsFaultMsg and
    // NamespaceLimitReachedFaultMsg, though it takes the same spec type.
    @RequestWrapper(localName = "UpdateNamespace", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.UpdateNamespaceRequestType")
    @ResponseWrapper(localName = "UpdateNamespaceResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.UpdateNamespaceResponse")
    @WebMethod(operationName = "UpdateNamespace", action = "urn:internalvim25/7.0.2.0")
    void updateNamespace(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25") VirtualMachineNamespaceManagerCreateSpec spec)
            throws InvalidNameFaultMsg, LimitExceededFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // Returns a single info object for one name, where listNamespaces returns only the names.
    @WebMethod(operationName = "QueryNamespace", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QueryNamespace", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.QueryNamespaceRequestType")
    @ResponseWrapper(localName = "QueryNamespaceResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.QueryNamespaceResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    VirtualMachineNamespaceManagerNamespaceInfo queryNamespace(@WebParam(name = "_this", targetNamespace = "urn:internalvim25")
    ManagedObjectReference _this, @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25") String name)
            throws InvalidNameFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // The String entries are the same kind of value the name parameter of the other namespace
    // calls takes.
    @WebMethod(operationName = "ListNamespaces", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ListNamespaces", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.ListNamespacesRequestType")
    @ResponseWrapper(localName = "ListNamespacesResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.ListNamespacesResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    List<String> listNamespaces(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm)
            throws RuntimeFaultFaultMsg;

    // The primitive boolean return means a missing returnval cannot come back as null. Along with
    // fetchEventsFromGuest, this is one of only two namespace calls that declare
    // InvalidStateFaultMsg.
    @WebMethod(operationName = "SendEventToGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SendEventToGuest", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.SendEventToGuestRequestType")
    @ResponseWrapper(localName = "SendEventToGuestResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.SendEventToGuestResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    boolean sendEventToGuest(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25") String name,
            @WebParam(name = "eventID", targetNamespace = "urn:internalvim25") String eventID)
            throws InvalidNameFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // Declares the same four faults as sendEventToGuest and takes the same vm and name, without an
    // eventID.
    @WebMethod(operationName = "FetchEventsFromGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "FetchEventsFromGuest", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.FetchEventsFromGuestRequestType")
    @ResponseWrapper(localName = "FetchEventsFromGuestResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.FetchEventsFromGuestResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    VirtualMachineNamespaceManagerEventList fetchEventsFromGuest(@WebParam(name = "_this", targetNamespace = "urn:internalvim25")
    ManagedObjectReference _this, @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25") String name)
            throws InvalidNameFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // The only namespace call that declares ConcurrentAccessFaultMsg, NamespaceFullFaultMsg and
    // NamespaceWriteProtectedFaultMsg, so write callers have more fault types to handle than read
    // callers. An empty request list sends no request elements.
    @WebMethod(operationName = "UpdateData", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateData", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.UpdateDataRequestType")
    @ResponseWrapper(localName = "UpdateDataResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.UpdateDataResponse")
    void updateData(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25") String name,
            @WebParam(name = "request", targetNamespace = "urn:internalvim25") List<VirtualMachineNamespaceManagerDataSpec> request)
            throws ConcurrentAccessFaultMsg, InvalidNameFaultMsg, NamespaceFullFaultMsg, NamespaceWriteProtectedFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    // keys is sent as repeated elements, and nextQuery as a separate single string. The reply type
    // is VirtualMachineNamespaceManagerQueryResult rather than a bare list.
    @WebMethod(operationName = "RetrieveData", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RetrieveData", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.RetrieveDataRequestType")
    @ResponseWrapper(localName = "RetrieveDataResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.RetrieveDataResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    VirtualMachineNamespaceManagerQueryResult retrieveData(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25") String name,
            @WebParam(name = "keys", targetNamespace = "urn:internalvim25") List<String> keys,
            @WebParam(name = "nextQuery", targetNamespace = "urn:internalvim25") String nextQuery)
            throws InvalidNameFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // Pause and unpause take the same arguments and declare the same faults, so only the operation
    // and wrapper names separate them.
    @WebMethod(operationName = "Pause", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "Pause", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.PauseRequestType")
    @ResponseWrapper(localName = "PauseResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.PauseResponse")
    void pause(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    // The response wrapper has no returnval, so success is signalled only by the absence of a
    // fault.
    @RequestWrapper(localName = "Unpause", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.UnpauseRequestType")
    @ResponseWrapper(localName = "UnpauseResponse", targetNamespace = "urn:internalvim25", className =
            "com.solbevo.vim25hic.UnpauseResponse")
    @WebMethod(operationName = "Unpause", action = "urn:internalvim25/7.0.2.0")
    void unpause(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25") ManagedObjectReference vm)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

}
