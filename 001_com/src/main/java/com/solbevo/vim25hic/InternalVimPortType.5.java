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
 * This interface is the client-side port for every operation under the namespace
 * urn:internalvim25. JAX-WS matches each call to the server only by the names in these
 * annotations, never by the Java names. The port type name, the target namespace, each
 * operationName, each action string and each wrapper localName must stay exactly as they are. A
 * Java method can be renamed freely, but changing any annotation value produces XML the endpoint
 * will not recognise. Every operation here carries the same action value, so the action never
 * tells two operations apart; only the wrapper element name does.
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // This JAXB annotation adds every type known to ObjectFactory to the binding context of this
    // port. Subtypes and fault detail types that never appear in a method signature can then be
    // read and written by their xsi:type. Without it, such values in requests or replies could not
    // be unmarshalled into their concrete classes.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "RefreshDatastoreStorageInfo", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshDatastoreStorageInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshDatastoreStorageInfoRequestType")
    @ResponseWrapper(localName = "RefreshDatastoreStorageInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshDatastoreStorageInfoResponse")
    public void refreshDatastoreStorageInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param mountPathDatastoreMapping
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws ResourceInUseFaultMsg
     *     thrown if a call fails with ResourceInUseFaultFault
     * @throws TaskInProgressFaultMsg
     *     thrown if a call fails with TaskInProgressFaultFault
     * @throws PlatformConfigFaultFaultMsg
     *     thrown if a call fails with PlatformConfigFaultFault
     * @throws InvalidDatastoreFaultMsg
     *     thrown if a call fails with InvalidDatastoreFaultFault
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "UpdateVirtualMachineFiles_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpdateVirtualMachineFiles_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVirtualMachineFilesRequestType")
    @ResponseWrapper(localName = "UpdateVirtualMachineFiles_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVirtualMachineFilesTaskResponse")
    public ManagedObjectReference updateVirtualMachineFilesTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "mountPathDatastoreMapping", targetNamespace = "urn:internalvim25")
        List<DatastoreMountPathDatastorePair> mountPathDatastoreMapping)
        throws InvalidDatastoreFaultMsg, PlatformConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param newName
     * @throws DuplicateNameFaultMsg
     *     thrown if a call fails with DuplicateNameFaultFault
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     * @throws InvalidNameFaultMsg
     *     thrown if a call fails with InvalidNameFaultFault
     */
    @WebMethod(operationName = "RenameDatastore", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RenameDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameDatastoreRequestType")
    @ResponseWrapper(localName = "RenameDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameDatastoreResponse")
    public void renameDatastore(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "newName", targetNamespace = "urn:internalvim25")
        String newName)
        throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws ResourceInUseFaultMsg
     *     thrown if a call fails with ResourceInUseFaultFault
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "DestroyDatastore", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DestroyDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyDatastoreRequestType")
    @ResponseWrapper(localName = "DestroyDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyDatastoreResponse")
    public void destroyDatastore(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param mountPathMapping
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws ResourceInUseFaultMsg
     *     thrown if a call fails with ResourceInUseFaultFault
     * @throws TaskInProgressFaultMsg
     *     thrown if a call fails with TaskInProgressFaultFault
     * @throws PlatformConfigFaultFaultMsg
     *     thrown if a call fails with PlatformConfigFaultFault
     * @throws InvalidDatastoreFaultMsg
     *     thrown if a call fails with InvalidDatastoreFaultFault
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "ReplaceEmbeddedFilePaths_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReplaceEmbeddedFilePaths_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReplaceEmbeddedFilePathsRequestType")
    @ResponseWrapper(localName = "ReplaceEmbeddedFilePaths_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReplaceEmbeddedFilePathsTaskResponse")
    public ManagedObjectReference replaceEmbeddedFilePathsTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "mountPathMapping", targetNamespace = "urn:internalvim25")
        List<KeyValue> mountPathMapping)
        throws InvalidDatastoreFaultMsg, PlatformConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.StoragePlacementResult
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     * @throws InvalidStateFaultMsg
     *     thrown if a call fails with InvalidStateFaultFault
     */
    @WebMethod(operationName = "DatastoreEnterMaintenanceMode", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DatastoreEnterMaintenanceMode", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatastoreEnterMaintenanceModeRequestType")
    @ResponseWrapper(localName = "DatastoreEnterMaintenanceModeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatastoreEnterMaintenanceModeResponse")
    public StoragePlacementResult datastoreEnterMaintenanceMode(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     * @throws InvalidStateFaultMsg
     *     thrown if a call fails with InvalidStateFaultFault
     */
    @WebMethod(operationName = "DatastoreExitMaintenanceMode_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DatastoreExitMaintenanceMode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatastoreExitMaintenanceModeRequestType")
    @ResponseWrapper(localName = "DatastoreExitMaintenanceMode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatastoreExitMaintenanceModeTaskResponse")
    public ManagedObjectReference datastoreExitMaintenanceModeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns boolean
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     * @throws InvalidDatastoreFaultMsg
     *     thrown if a call fails with InvalidDatastoreFaultFault
     */
    @WebMethod(operationName = "IsDatastoreNativeCloneCapable", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "IsDatastoreNativeCloneCapable", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsDatastoreNativeCloneCapableRequestType")
    @ResponseWrapper(localName = "IsDatastoreNativeCloneCapableResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsDatastoreNativeCloneCapableResponse")
    public boolean isDatastoreNativeCloneCapable(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns boolean
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     * @throws InvalidDatastoreFaultMsg
     *     thrown if a call fails with InvalidDatastoreFaultFault
     */
    @WebMethod(operationName = "IsClusteredVmdkEnabled", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "IsClusteredVmdkEnabled", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsClusteredVmdkEnabledRequestType")
    @ResponseWrapper(localName = "IsClusteredVmdkEnabledResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsClusteredVmdkEnabledResponse")
    public boolean isClusteredVmdkEnabled(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param subDir
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     *     thrown if a call fails with FileFaultFault
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     * @throws ResourceInUseFaultMsg
     *     thrown if a call fails with ResourceInUseFaultFault
     * @throws InaccessibleDatastoreFaultMsg
     *     thrown if a call fails with InaccessibleDatastoreFaultFault
     */
    @WebMethod(operationName = "DatastoreCleanupLocks_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DatastoreCleanupLocks_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatastoreCleanupLocksRequestType")
    @ResponseWrapper(localName = "DatastoreCleanupLocks_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatastoreCleanupLocksTaskResponse")
    public ManagedObjectReference datastoreCleanupLocksTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "subDir", targetNamespace = "urn:internalvim25")
        String subDir)
        throws FileFaultFaultMsg, InaccessibleDatastoreFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param failoverPair
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotSupportedFaultMsg
     *     thrown if a call fails with NotSupportedFaultFault
     * @throws TaskInProgressFaultMsg
     *     thrown if a call fails with TaskInProgressFaultFault
     * @throws PlatformConfigFaultFaultMsg
     *     thrown if a call fails with PlatformConfigFaultFault
     * @throws InvalidDatastoreFaultMsg
     *     thrown if a call fails with InvalidDatastoreFaultFault
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "UpdateVVolVirtualMachineFiles_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpdateVVolVirtualMachineFiles_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVVolVirtualMachineFilesRequestType")
    @ResponseWrapper(localName = "UpdateVVolVirtualMachineFiles_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVVolVirtualMachineFilesTaskResponse")
    public ManagedObjectReference updateVVolVirtualMachineFilesTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "failoverPair", targetNamespace = "urn:internalvim25")
        List<DatastoreVVolContainerFailoverPair> failoverPair)
        throws InvalidDatastoreFaultMsg, NotSupportedFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param datastore
     * @param displayName
     * @param policy
     * @param size
     * @return
     *     returns java.lang.String
     * @throws FileAlreadyExistsFaultMsg
     *     thrown if a call fails with FileAlreadyExistsFaultFault
     * @throws InvalidDatastoreFaultMsg
     *     thrown if a call fails with InvalidDatastoreFaultFault
     * @throws CannotCreateFileFaultMsg
     *     thrown if a call fails with CannotCreateFileFaultFault
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "CreateDirectory", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateDirectory", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDirectoryRequestType")
    @ResponseWrapper(localName = "CreateDirectoryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDirectoryResponse")
    public String createDirectory(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "displayName", targetNamespace = "urn:internalvim25")
        String displayName,
        @WebParam(name = "policy", targetNamespace = "urn:internalvim25")
        String policy,
        @WebParam(name = "size", targetNamespace = "urn:internalvim25")
        Long size)
        throws CannotCreateFileFaultMsg, FileAlreadyExistsFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param datastorePath
     * @param datacenter
     * @throws FileNotFoundFaultMsg
     *     thrown if a call fails with FileNotFoundFaultFault
     * @throws FileFaultFaultMsg
     *     thrown if a call fails with FileFaultFault
     * @throws InvalidDatastorePathFaultMsg
     *     thrown if a call fails with InvalidDatastorePathFaultFault
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     * @throws InvalidDatastoreFaultMsg
     *     thrown if a call fails with InvalidDatastoreFaultFault
     */
    @WebMethod(operationName = "DeleteDirectory", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeleteDirectory", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteDirectoryRequestType")
    @ResponseWrapper(localName = "DeleteDirectoryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteDirectoryResponse")
    public void deleteDirectory(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "datastorePath", targetNamespace = "urn:internalvim25")
        String datastorePath)
        throws FileFaultFaultMsg, FileNotFoundFaultMsg, InvalidDatastoreFaultMsg, InvalidDatastorePathFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param datacenter
     * @param namespaceUrl
     * @return
     *     returns java.lang.String
     * @throws InvalidDatastorePathFaultMsg
     *     thrown if a call fails with InvalidDatastorePathFaultFault
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     * @throws InvalidDatastoreFaultMsg
     *     thrown if a call fails with InvalidDatastoreFaultFault
     */
    @WebMethod(operationName = "ConvertNamespacePathToUuidPath", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ConvertNamespacePathToUuidPath", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConvertNamespacePathToUuidPathRequestType")
    @ResponseWrapper(localName = "ConvertNamespacePathToUuidPathResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConvertNamespacePathToUuidPathResponse")
    public String convertNamespacePathToUuidPath(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "namespaceUrl", targetNamespace = "urn:internalvim25")
        String namespaceUrl)
        throws InvalidDatastoreFaultMsg, InvalidDatastorePathFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param spec
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "AddConfiguration", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddConfiguration", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddConfigurationRequestType")
    @ResponseWrapper(localName = "AddConfigurationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddConfigurationResponse")
    public void addConfiguration(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        DeltaMigrationManagerConfigurationSpec spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param spec
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "RemoveConfiguration", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveConfiguration", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveConfigurationRequestType")
    @ResponseWrapper(localName = "RemoveConfigurationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveConfigurationResponse")
    public void removeConfiguration(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        DeltaMigrationManagerConfigurationSpec spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param spec
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.LocalizedMethodFault>
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "CheckConfiguration", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckConfiguration", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckConfigurationRequestType")
    @ResponseWrapper(localName = "CheckConfigurationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckConfigurationResponse")
    public List<LocalizedMethodFault> checkConfiguration(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        DeltaMigrationManagerConfigurationSpec spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DeltaMigrationManagerConfigurationSpec>
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "ListAllToConfigurations", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListAllToConfigurations", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListAllToConfigurationsRequestType")
    @ResponseWrapper(localName = "ListAllToConfigurationsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListAllToConfigurationsResponse")
    public List<DeltaMigrationManagerConfigurationSpec> listAllToConfigurations(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DeltaMigrationManagerConfigurationSpec>
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "ListAllFromConfigurations", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListAllFromConfigurations", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListAllFromConfigurationsRequestType")
    @ResponseWrapper(localName = "ListAllFromConfigurationsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListAllFromConfigurationsResponse")
    public List<DeltaMigrationManagerConfigurationSpec> listAllFromConfigurations(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DiagnosticManagerLogDescriptor>
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "QueryDescriptions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryDescriptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDescriptionsRequestType")
    @ResponseWrapper(localName = "QueryDescriptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDescriptionsResponse")
    public List<DiagnosticManagerLogDescriptor> queryDescriptions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param key
     * @param lines
     * @param _this
     * @param start
     * @return
     *     returns com.solbevo.vim25hic.DiagnosticManagerLogHeader
     * @throws CannotAccessFileFaultMsg
     *     thrown if a call fails with CannotAccessFileFaultFault
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "BrowseDiagnosticLog", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "BrowseDiagnosticLog", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BrowseDiagnosticLogRequestType")
    @ResponseWrapper(localName = "BrowseDiagnosticLogResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BrowseDiagnosticLogResponse")
    public DiagnosticManagerLogHeader browseDiagnosticLog(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        String key,
        @WebParam(name = "start", targetNamespace = "urn:internalvim25")
        Integer start,
        @WebParam(name = "lines", targetNamespace = "urn:internalvim25")
        Integer lines)
        throws CannotAccessFileFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param includeDefault
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws TaskInProgressFaultMsg
     *     thrown if a call fails with TaskInProgressFaultFault
     * @throws LogBundlingFailedFaultMsg
     *     thrown if a call fails with LogBundlingFailedFaultFault
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "GenerateLogBundles_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GenerateLogBundles_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateLogBundlesRequestType")
    @ResponseWrapper(localName = "GenerateLogBundles_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateLogBundlesTaskResponse")
    public ManagedObjectReference generateLogBundlesTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "includeDefault", targetNamespace = "urn:internalvim25")
        boolean includeDefault,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> host)
        throws LogBundlingFailedFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param criteria
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "FetchDVPortKeys", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FetchDVPortKeys", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchDVPortKeysRequestType")
    @ResponseWrapper(localName = "FetchDVPortKeysResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchDVPortKeysResponse")
    public List<String> fetchDVPortKeys(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "criteria", targetNamespace = "urn:internalvim25")
        DistributedVirtualSwitchPortCriteria criteria)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param criteria
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DistributedVirtualPort>
     * @throws RuntimeFaultFaultMsg
     *     thrown if a call fails with RuntimeFaultFault
     */
    @WebMethod(operationName = "FetchDVPorts", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FetchDVPorts", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchDVPortsRequestType")
    @ResponseWrapper(localName = "FetchDVPortsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchDVPortsResponse")
    public List<DistributedVirtualPort> fetchDVPorts(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "criteria", targetNamespace = "urn:internalvim25")
        DistributedVirtualSwitchPortCriteria criteria)
        throws RuntimeFaultFaultMsg
    ;

}
