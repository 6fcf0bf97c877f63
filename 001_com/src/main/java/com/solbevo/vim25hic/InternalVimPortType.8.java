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
 * Service endpoint interface for the SOAP operations in the urn:internalvim25 namespace. The
 * namespace, operation names and element names must match the service's WSDL exactly: a mismatch
 * shows up only at call time, not at compile time. ObjectFactory is listed so JAXB also binds
 * types that no method signature mentions directly.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso(value = ObjectFactory.class)
public interface InternalVimPortType {

    /**
     * Every operation follows the same pattern. The operationName and the wrapper localName values
     * set the wire names, so the Java method and parameter names can change freely. The className
     * values must name existing request and response classes. The first argument, _this, is the
     * reference to the object the call is sent to.
     */
    @WebMethod(operationName = "QueryExtensionDataUsage", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryExtensionDataUsage", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryExtensionDataUsageRequestType")
    @ResponseWrapper(localName = "QueryExtensionDataUsageResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryExtensionDataUsageResponse")
    public List<ExtensionManagerExtensionDataUsage> queryExtensionDataUsage(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "extensionKeys", targetNamespace = "urn:internalvim25")
        List<String> extensionKeys)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Takes a single extension key, unlike the two usage queries that take lists of keys.
     */
    @WebMethod(operationName = "QueryManagedBy", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryManagedBy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryManagedByRequestType")
    @ResponseWrapper(localName = "QueryManagedByResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryManagedByResponse")
    public List<ManagedObjectReference> queryManagedBy(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "extensionKey", targetNamespace = "urn:internalvim25")
        String extensionKey)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Same shape as queryExtensionDataUsage, but with a different element type in the result list.
     */
    @WebMethod(operationName = "QueryExtensionIpAllocationUsage", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryExtensionIpAllocationUsage", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryExtensionIpAllocationUsageRequestType")
    @ResponseWrapper(localName = "QueryExtensionIpAllocationUsageResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryExtensionIpAllocationUsageResponse")
    public List<ExtensionManagerIpAllocationUsage> queryExtensionIpAllocationUsage(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "extensionKeys", targetNamespace = "urn:internalvim25")
        List<String> extensionKeys)
        throws RuntimeFaultFaultMsg
    ;

    @WebMethod(operationName = "RegisterStatsProvider", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RegisterStatsProvider", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterStatsProviderRequestType")
    @ResponseWrapper(localName = "RegisterStatsProviderResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterStatsProviderResponse")
    public void registerStatsProvider(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "provider", targetNamespace = "urn:internalvim25")
        ExternalStatsManagerProviderInfo provider,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        Boolean force)
        throws AlreadyExistsFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Returns void. NotFoundFaultMsg is declared here but not on isRegistered, which takes the
     * same providerId.
     */
    @WebMethod(operationName = "UnregisterStatsProvider", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnregisterStatsProvider", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterStatsProviderRequestType")
    @ResponseWrapper(localName = "UnregisterStatsProviderResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterStatsProviderResponse")
    public void unregisterStatsProvider(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Returns a primitive boolean, so a response without a returnval element cannot be represented
     * as "unknown". A value is always produced.
     */
    @WebMethod(operationName = "IsRegistered", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "IsRegistered", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsRegisteredRequestType")
    @ResponseWrapper(localName = "IsRegisteredResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsRegisteredResponse")
    public boolean isRegistered(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Takes only the target reference and no filter.
     */
    @WebMethod(operationName = "GetRegisteredProviders", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetRegisteredProviders", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetRegisteredProvidersRequestType")
    @ResponseWrapper(localName = "GetRegisteredProvidersResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetRegisteredProvidersResponse")
    public List<ExternalStatsManagerProviderInfo> getRegisteredProviders(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef)
        throws RuntimeFaultFaultMsg
    ;

    @WebMethod(operationName = "GetEnabledClusters", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetEnabledClusters", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetEnabledClustersRequestType")
    @ResponseWrapper(localName = "GetEnabledClustersResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetEnabledClustersResponse")
    public List<ManagedObjectReference> getEnabledClusters(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * The stats list, like the other list parameters, is sent as repeated elements. An empty list
     * and a null list are indistinguishable in the request. A NotFoundFaultMsg is declared
     * alongside the runtime fault.
     */
    @WebMethod(operationName = "UpdateStats", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateStats", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateStatsRequestType")
    @ResponseWrapper(localName = "UpdateStatsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateStatsResponse")
    public void updateStats(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        ManagedObjectReference cluster,
        @WebParam(name = "stats", targetNamespace = "urn:internalvim25")
        List<ExternalStatsManagerStatsUpdate> stats)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * The wire name Move_Task is mapped to the Java method moveTask and to the wrapper class
     * MoveRequestType. Neither Java name is the operation name, so search by operationName when
     * matching to the WSDL. The primitive force is always sent, while the Boolean force of
     * moveDatastoreFileTask can be omitted by passing null.
     */
    @WebMethod(operationName = "Move_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "Move_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveRequestType")
    @ResponseWrapper(localName = "Move_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveTaskResponse")
    public ManagedObjectReference moveTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "sourceDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference sourceDatacenter,
        @WebParam(name = "sourcePath", targetNamespace = "urn:internalvim25")
        String sourcePath,
        @WebParam(name = "destinationDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference destinationDatacenter,
        @WebParam(name = "destinationPath", targetNamespace = "urn:internalvim25")
        String destinationPath,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        boolean force,
        @WebParam(name = "fileType", targetNamespace = "urn:internalvim25")
        String fileType)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Takes the source name before its datacenter, the reverse of moveTask. Moving a call between
     * the two needs its arguments reordered. A null force omits the element from the request.
     */
    @WebMethod(operationName = "MoveDatastoreFile_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MoveDatastoreFile_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveDatastoreFileRequestType")
    @ResponseWrapper(localName = "MoveDatastoreFile_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveDatastoreFileTaskResponse")
    public ManagedObjectReference moveDatastoreFileTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "sourceName", targetNamespace = "urn:internalvim25")
        String sourceName,
        @WebParam(name = "sourceDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference sourceDatacenter,
        @WebParam(name = "destinationName", targetNamespace = "urn:internalvim25")
        String destinationName,
        @WebParam(name = "destinationDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference destinationDatacenter,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        Boolean force)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Has the same argument layout as moveTask, including the always-sent primitive force and the
     * fileType string. The result is a reference rather than the outcome of the copy.
     */
    @WebMethod(operationName = "Copy_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "Copy_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CopyRequestType")
    @ResponseWrapper(localName = "Copy_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CopyTaskResponse")
    public ManagedObjectReference copyTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "sourceDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference sourceDatacenter,
        @WebParam(name = "sourcePath", targetNamespace = "urn:internalvim25")
        String sourcePath,
        @WebParam(name = "destinationDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference destinationDatacenter,
        @WebParam(name = "destinationPath", targetNamespace = "urn:internalvim25")
        String destinationPath,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        boolean force,
        @WebParam(name = "fileType", targetNamespace = "urn:internalvim25")
        String fileType)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Has the same argument order as moveDatastoreFileTask, with the name before the datacenter.
     * Passing null for force leaves that element out of the request.
     */
    @WebMethod(operationName = "CopyDatastoreFile_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CopyDatastoreFile_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CopyDatastoreFileRequestType")
    @ResponseWrapper(localName = "CopyDatastoreFile_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CopyDatastoreFileTaskResponse")
    public ManagedObjectReference copyDatastoreFileTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "sourceName", targetNamespace = "urn:internalvim25")
        String sourceName,
        @WebParam(name = "sourceDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference sourceDatacenter,
        @WebParam(name = "destinationName", targetNamespace = "urn:internalvim25")
        String destinationName,
        @WebParam(name = "destinationDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference destinationDatacenter,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        Boolean force)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Has a fileType argument like moveTask and copyTask, but no force flag. The result is a
     * reference rather than a completion status.
     */
    @WebMethod(operationName = "Delete_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "Delete_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteRequestType")
    @ResponseWrapper(localName = "Delete_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteTaskResponse")
    public ManagedObjectReference deleteTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "datastorePath", targetNamespace = "urn:internalvim25")
        String datastorePath,
        @WebParam(name = "fileType", targetNamespace = "urn:internalvim25")
        String fileType)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Takes the name before the datacenter, the opposite order of deleteTask.
     */
    @WebMethod(operationName = "DeleteDatastoreFile_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DeleteDatastoreFile_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteDatastoreFileRequestType")
    @ResponseWrapper(localName = "DeleteDatastoreFile_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteDatastoreFileTaskResponse")
    public ManagedObjectReference deleteDatastoreFileTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Returns void. A null createParentDirectories omits that element, so any default applied in
     * that case comes from the receiving side.
     */
    @WebMethod(operationName = "MakeDirectory", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MakeDirectory", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MakeDirectoryRequestType")
    @ResponseWrapper(localName = "MakeDirectoryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MakeDirectoryResponse")
    public void makeDirectory(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "createParentDirectories", targetNamespace = "urn:internalvim25")
        Boolean createParentDirectories)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * The only file operation that also declares UserNotFoundFaultMsg, so callers must handle that
     * extra checked exception.
     */
    @WebMethod(operationName = "ChangeOwner", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ChangeOwner", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeOwnerRequestType")
    @ResponseWrapper(localName = "ChangeOwnerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeOwnerResponse")
    public void changeOwner(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "owner", targetNamespace = "urn:internalvim25")
        String owner)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg, UserNotFoundFaultMsg
    ;

    /**
     * The new folder's reference comes back in returnval. DuplicateNameFaultMsg and
     * InvalidNameFaultMsg are checked and must be handled separately from runtime faults.
     */
    @WebMethod(operationName = "CreateFolder", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateFolder", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateFolderRequestType")
    @ResponseWrapper(localName = "CreateFolderResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateFolderResponse")
    public ManagedObjectReference createFolder(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name)
        throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Same as createFolder, with an added namespaceId string that is sent as its own element.
     */
    @WebMethod(operationName = "CreateNamespaceFolder", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateNamespaceFolder", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNamespaceFolderRequestType")
    @ResponseWrapper(localName = "CreateNamespaceFolderResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNamespaceFolderResponse")
    public ManagedObjectReference createNamespaceFolder(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "namespaceId", targetNamespace = "urn:internalvim25")
        String namespaceId)
        throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Declares four faults, including InvalidFolderFaultMsg and InvalidStateFaultMsg, which
     * createFolder does not.
     */
    @WebMethod(operationName = "MoveIntoFolder_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MoveIntoFolder_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveIntoFolderRequestType")
    @ResponseWrapper(localName = "MoveIntoFolder_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveIntoFolderTaskResponse")
    public ManagedObjectReference moveIntoFolderTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "list", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> list)
        throws DuplicateNameFaultMsg, InvalidFolderFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Declares the longest fault list in the interface. Each FaultMsg class here must correspond
     * to a fault declared for this operation, and callers must handle or declare every one. The
     * result is a reference rather than the created machine's configuration.
     */
    @WebMethod(operationName = "CreateVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVMRequestType")
    @ResponseWrapper(localName = "CreateVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVMTaskResponse")
    public ManagedObjectReference createVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference managedObjectRef,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        VirtualMachineConfigSpec config,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws AlreadyExistsFaultMsg, DuplicateNameFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, OutOfBoundsFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

}
