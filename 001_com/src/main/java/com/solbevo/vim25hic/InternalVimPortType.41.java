package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@XmlSeeAlso({
    // ObjectFactory must stay in this package and keep its element factory methods. If it is
    // removed or moved, the JAXB context is built without those declarations, and replies or
    // faults that use types outside the signatures cannot be unmarshalled.
    ObjectFactory.class
})
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
public interface InternalVimPortType {


    // The request carries _this, the managed object the call is addressed to, and createSpec. The
    // result is named returnval, so the reply must carry that element name for the returned
    // reference to be read. AlreadyExistsFaultMsg is declared here but not on the delete
    // operations. NotFoundFaultMsg is declared on the delete operations but not here. A caller
    // that reuses one catch block for create and delete therefore has to handle both sets.
    // deleteNvdimmBlockNamespacesTask sends only _this, so which namespaces it acts on is decided
    // by the server, not by any argument.
    @WebMethod(operationName = "CreateNvdimmPMemNamespace_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "CreateNvdimmPMemNamespace_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNvdimmPMemNamespaceRequestType")
    @ResponseWrapper(localName = "CreateNvdimmPMemNamespace_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNvdimmPMemNamespaceTaskResponse")
    public ManagedObjectReference createNvdimmPMemNamespaceTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "createSpec", targetNamespace = "urn:internalvim25")
        NvdimmPMemNamespaceCreateSpec createSpec)
        throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, InvalidHostStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param deleteSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws HostConfigFaultFaultMsg
     * @throws InvalidHostStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(operationName = "DeleteNvdimmNamespace_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "DeleteNvdimmNamespace_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteNvdimmNamespaceRequestType")
    @ResponseWrapper(localName = "DeleteNvdimmNamespace_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteNvdimmNamespaceTaskResponse")
    public ManagedObjectReference deleteNvdimmNamespaceTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "deleteSpec", targetNamespace = "urn:internalvim25")
        NvdimmNamespaceDeleteSpec deleteSpec)
        throws HostConfigFaultFaultMsg, InvalidHostStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws HostConfigFaultFaultMsg
     * @throws InvalidHostStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(operationName = "DeleteNvdimmBlockNamespaces_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "DeleteNvdimmBlockNamespaces_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteNvdimmBlockNamespacesRequestType")
    @ResponseWrapper(localName = "DeleteNvdimmBlockNamespaces_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteNvdimmBlockNamespacesTaskResponse")
    public ManagedObjectReference deleteNvdimmBlockNamespacesTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, InvalidHostStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param entry
     * @param _this
     * @throws AlreadyExistsFaultMsg
     * @throws CannotCreateFileFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateEntry", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateEntry", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateEntryRequestType")
    @ResponseWrapper(localName = "CreateEntryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateEntryResponse")
    public void createEntry(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entry", targetNamespace = "urn:internalvim25")
        HostOperationCleanupManagerOperationEntry entry)
        throws AlreadyExistsFaultMsg, CannotCreateFileFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param newEntryState
     * @param _this
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateEntry", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateEntry", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateEntryRequestType")
    @ResponseWrapper(localName = "UpdateEntryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateEntryResponse")
    public void updateEntry(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "newEntryState", targetNamespace = "urn:internalvim25")
        HostOperationCleanupManagerOperationEntry newEntryState)
        throws InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param hlogFile
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.HostOperationCleanupManagerOperationEntry
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryEntry", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "QueryEntry", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryEntryRequestType")
    @ResponseWrapper(localName = "QueryEntryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryEntryResponse")
    public HostOperationCleanupManagerOperationEntry queryEntry(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "hlogFile", targetNamespace = "urn:internalvim25")
        String hlogFile)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param metaUrls
     * @param bundleUrls
     * @param spec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws TaskInProgressFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws RequestCanceledFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "CheckHostPatch_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "CheckHostPatch_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckHostPatchRequestType")
    @ResponseWrapper(localName = "CheckHostPatch_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckHostPatchTaskResponse")
    public ManagedObjectReference checkHostPatchTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "metaUrls", targetNamespace = "urn:internalvim25")
        List<String> metaUrls,
        @WebParam(name = "bundleUrls", targetNamespace = "urn:internalvim25")
        List<String> bundleUrls,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostPatchManagerPatchManagerOperationSpec spec)
        throws InvalidStateFaultMsg, PlatformConfigFaultFaultMsg, RequestCanceledFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param repository
     * @param updateID
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws PlatformConfigFaultFaultMsg
     * @throws PatchMetadataInvalidFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws RequestCanceledFaultMsg
     */
    @WebMethod(operationName = "ScanHostPatch_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "ScanHostPatch_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ScanHostPatchRequestType")
    @ResponseWrapper(localName = "ScanHostPatch_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ScanHostPatchTaskResponse")
    public ManagedObjectReference scanHostPatchTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "repository", targetNamespace = "urn:internalvim25")
        HostPatchManagerLocator repository,
        @WebParam(name = "updateID", targetNamespace = "urn:internalvim25")
        List<String> updateID)
        throws PatchMetadataInvalidFaultMsg, PlatformConfigFaultFaultMsg, RequestCanceledFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param metaUrls
     * @param bundleUrls
     * @param spec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws TaskInProgressFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws RequestCanceledFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "ScanHostPatchV2_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "ScanHostPatchV2_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ScanHostPatchV2RequestType")
    @ResponseWrapper(localName = "ScanHostPatchV2_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ScanHostPatchV2TaskResponse")
    public ManagedObjectReference scanHostPatchV2Task(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "metaUrls", targetNamespace = "urn:internalvim25")
        List<String> metaUrls,
        @WebParam(name = "bundleUrls", targetNamespace = "urn:internalvim25")
        List<String> bundleUrls,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostPatchManagerPatchManagerOperationSpec spec)
        throws InvalidStateFaultMsg, PlatformConfigFaultFaultMsg, RequestCanceledFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param metaUrls
     * @param bundleUrls
     * @param spec
     * @param vibUrls
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws TaskInProgressFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws RequestCanceledFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "StageHostPatch_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "StageHostPatch_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StageHostPatchRequestType")
    @ResponseWrapper(localName = "StageHostPatch_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StageHostPatchTaskResponse")
    public ManagedObjectReference stageHostPatchTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "metaUrls", targetNamespace = "urn:internalvim25")
        List<String> metaUrls,
        @WebParam(name = "bundleUrls", targetNamespace = "urn:internalvim25")
        List<String> bundleUrls,
        @WebParam(name = "vibUrls", targetNamespace = "urn:internalvim25")
        List<String> vibUrls,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostPatchManagerPatchManagerOperationSpec spec)
        throws InvalidStateFaultMsg, PlatformConfigFaultFaultMsg, RequestCanceledFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param updateID
     * @param repository
     * @param force
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws TaskInProgressFaultMsg
     * @throws NoDiskSpaceFaultMsg
     * @throws PatchNotApplicableFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws PatchBinariesNotFoundFaultMsg
     * @throws PatchInstallFailedFaultMsg
     * @throws RebootRequiredFaultMsg
     * @throws PatchMetadataInvalidFaultMsg
     */
    @WebMethod(operationName = "InstallHostPatch_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "InstallHostPatch_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallHostPatchRequestType")
    @ResponseWrapper(localName = "InstallHostPatch_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallHostPatchTaskResponse")
    public ManagedObjectReference installHostPatchTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "repository", targetNamespace = "urn:internalvim25")
        HostPatchManagerLocator repository,
        @WebParam(name = "updateID", targetNamespace = "urn:internalvim25")
        String updateID,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        Boolean force)
        throws InvalidStateFaultMsg, NoDiskSpaceFaultMsg, PatchBinariesNotFoundFaultMsg, PatchInstallFailedFaultMsg, PatchMetadataInvalidFaultMsg, PatchNotApplicableFaultMsg, RebootRequiredFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param metaUrls
     * @param bundleUrls
     * @param spec
     * @param vibUrls
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws TaskInProgressFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws RequestCanceledFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "InstallHostPatchV2_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "InstallHostPatchV2_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallHostPatchV2RequestType")
    @ResponseWrapper(localName = "InstallHostPatchV2_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallHostPatchV2TaskResponse")
    public ManagedObjectReference installHostPatchV2Task(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "metaUrls", targetNamespace = "urn:internalvim25")
        List<String> metaUrls,
        @WebParam(name = "bundleUrls", targetNamespace = "urn:internalvim25")
        List<String> bundleUrls,
        @WebParam(name = "vibUrls", targetNamespace = "urn:internalvim25")
        List<String> vibUrls,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostPatchManagerPatchManagerOperationSpec spec)
        throws InvalidStateFaultMsg, PlatformConfigFaultFaultMsg, RequestCanceledFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param bulletinIds
     * @param spec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws TaskInProgressFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "UninstallHostPatch_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "UninstallHostPatch_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UninstallHostPatchRequestType")
    @ResponseWrapper(localName = "UninstallHostPatch_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UninstallHostPatchTaskResponse")
    public ManagedObjectReference uninstallHostPatchTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "bulletinIds", targetNamespace = "urn:internalvim25")
        List<String> bulletinIds,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostPatchManagerPatchManagerOperationSpec spec)
        throws InvalidStateFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws TaskInProgressFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws RequestCanceledFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "QueryHostPatch_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
    @RequestWrapper(localName = "QueryHostPatch_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostPatchRequestType")
    @ResponseWrapper(localName = "QueryHostPatch_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostPatchTaskResponse")
    public ManagedObjectReference queryHostPatchTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostPatchManagerPatchManagerOperationSpec spec)
        throws InvalidStateFaultMsg, PlatformConfigFaultFaultMsg, RequestCanceledFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Refresh", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "Refresh", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshRequestType")
    @ResponseWrapper(localName = "RefreshResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshResponse")
    public void refresh(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param config
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdatePassthruConfig", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdatePassthruConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdatePassthruConfigRequestType")
    @ResponseWrapper(localName = "UpdatePassthruConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdatePassthruConfigResponse")
    public void updatePassthruConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        List<HostPciPassthruConfig> config)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param key
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ConfigurePowerPolicy", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ConfigurePowerPolicy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigurePowerPolicyRequestType")
    @ResponseWrapper(localName = "ConfigurePowerPolicyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigurePowerPolicyResponse")
    public void configurePowerPolicy(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        int key)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param id
     * @param policy
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateServicePolicy", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateServicePolicy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateServicePolicyRequestType")
    @ResponseWrapper(localName = "UpdateServicePolicyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateServicePolicyResponse")
    public void updateServicePolicy(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        String id,
        @WebParam(name = "policy", targetNamespace = "urn:internalvim25")
        String policy)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param id
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "StartService", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "StartService", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartServiceRequestType")
    @ResponseWrapper(localName = "StartServiceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartServiceResponse")
    public void startService(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        String id)
        throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param id
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "StopService", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "StopService", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StopServiceRequestType")
    @ResponseWrapper(localName = "StopServiceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StopServiceResponse")
    public void stopService(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        String id)
        throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param id
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RestartService", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RestartService", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RestartServiceRequestType")
    @ResponseWrapper(localName = "RestartServiceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RestartServiceResponse")
    public void restartService(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        String id)
        throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param id
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UninstallService", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UninstallService", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UninstallServiceRequestType")
    @ResponseWrapper(localName = "UninstallServiceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UninstallServiceResponse")
    public void uninstallService(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        String id)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RefreshServices", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshServices", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshServicesRequestType")
    @ResponseWrapper(localName = "RefreshServicesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshServicesResponse")
    public void refreshServices(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

}
