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
 * Web service operations for distributed virtual switches, port groups, and their opaque data.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface InternalVimPortType {


    /**
     * Reconfigure a DVPortgroup
     * 
     * @param spec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws ConcurrentAccessFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @RequestWrapper(localName = "ReconfigureDVPortgroup_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureDVPortgroupRequestType")
    @ResponseWrapper(localName = "ReconfigureDVPortgroup_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureDVPortgroupTaskResponse")
    @WebMethod(operationName = "ReconfigureDVPortgroup_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference reconfigureDVPortgroupTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        DVPortgroupConfigSpec spec)
        throws ConcurrentAccessFaultMsg, DuplicateNameFaultMsg, DvsFaultFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Roll back a DVPortgroup configuration from an entity backup
     * 
     * @param _this
     * @param entityBackup
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws RollbackFailureFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @RequestWrapper(localName = "DVPortgroupRollback_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVPortgroupRollbackRequestType")
    @ResponseWrapper(localName = "DVPortgroupRollback_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVPortgroupRollbackTaskResponse")
    @WebMethod(operationName = "DVPortgroupRollback_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference dvPortgroupRollbackTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entityBackup", targetNamespace = "urn:internalvim25")
        EntityBackupConfig entityBackup)
        throws DvsFaultFaultMsg, RollbackFailureFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Query the available DistributedVirtualSwitch specifications
     * 
     * @param recommended
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DistributedVirtualSwitchProductSpec>
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "QueryAvailableDvsSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailableDvsSpecRequestType")
    @ResponseWrapper(localName = "QueryAvailableDvsSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailableDvsSpecResponse")
    @WebMethod(operationName = "QueryAvailableDvsSpec", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<DistributedVirtualSwitchProductSpec> queryAvailableDvsSpec(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "recommended", targetNamespace = "urn:internalvim25")
        Boolean recommended)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Get compatible Hosts for new VDS
     * 
     * @param recursive
     * @param container
     * @param _this
     * @param switchProductSpec
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "QueryCompatibleHostForNewDvs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCompatibleHostForNewDvsRequestType")
    @ResponseWrapper(localName = "QueryCompatibleHostForNewDvsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCompatibleHostForNewDvsResponse")
    @WebMethod(operationName = "QueryCompatibleHostForNewDvs", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<ManagedObjectReference> queryCompatibleHostForNewDvs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "container", targetNamespace = "urn:internalvim25")
        ManagedObjectReference container,
        @WebParam(name = "recursive", targetNamespace = "urn:internalvim25")
        boolean recursive,
        @WebParam(name = "switchProductSpec", targetNamespace = "urn:internalvim25")
        DistributedVirtualSwitchProductSpec switchProductSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Query compatible host for an existing VDS
     * 
     * @param recursive
     * @param dvs
     * @param container
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "QueryCompatibleHostForExistingDvs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCompatibleHostForExistingDvsRequestType")
    @ResponseWrapper(localName = "QueryCompatibleHostForExistingDvsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCompatibleHostForExistingDvsResponse")
    @WebMethod(operationName = "QueryCompatibleHostForExistingDvs", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<ManagedObjectReference> queryCompatibleHostForExistingDvs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "container", targetNamespace = "urn:internalvim25")
        ManagedObjectReference container,
        @WebParam(name = "recursive", targetNamespace = "urn:internalvim25")
        boolean recursive,
        @WebParam(name = "dvs", targetNamespace = "urn:internalvim25")
        ManagedObjectReference dvs)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Query the host product specs compatible with a switch product spec
     * 
     * @param _this
     * @param switchProductSpec
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DistributedVirtualSwitchHostProductSpec>
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "QueryDvsCompatibleHostSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDvsCompatibleHostSpecRequestType")
    @ResponseWrapper(localName = "QueryDvsCompatibleHostSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDvsCompatibleHostSpecResponse")
    @WebMethod(operationName = "QueryDvsCompatibleHostSpec", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<DistributedVirtualSwitchHostProductSpec> queryDvsCompatibleHostSpec(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchProductSpec", targetNamespace = "urn:internalvim25")
        DistributedVirtualSwitchProductSpec switchProductSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Query the feature capability of a switch product spec
     * 
     * @param _this
     * @param switchProductSpec
     * @return
     *     returns com.solbevo.vim25hic.DVSFeatureCapability
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "QueryDvsFeatureCapability", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDvsFeatureCapabilityRequestType")
    @ResponseWrapper(localName = "QueryDvsFeatureCapabilityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDvsFeatureCapabilityResponse")
    @WebMethod(operationName = "QueryDvsFeatureCapability", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public DVSFeatureCapability queryDvsFeatureCapability(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchProductSpec", targetNamespace = "urn:internalvim25")
        DistributedVirtualSwitchProductSpec switchProductSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Query the VDS by UUID
     * 
     * @param _this
     * @param uuid
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "QueryDvsByUuid", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDvsByUuidRequestType")
    @ResponseWrapper(localName = "QueryDvsByUuidResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDvsByUuidResponse")
    @WebMethod(operationName = "QueryDvsByUuid", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference queryDvsByUuid(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "uuid", targetNamespace = "urn:internalvim25")
        String uuid)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Query the dvs configuration target on a host
     * 
     * @param dvs
     * @param _this
     * @param host
     * @return
     *     returns com.solbevo.vim25hic.DVSManagerDvsConfigTarget
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "QueryDvsConfigTarget", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDvsConfigTargetRequestType")
    @ResponseWrapper(localName = "QueryDvsConfigTargetResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDvsConfigTargetResponse")
    @WebMethod(operationName = "QueryDvsConfigTarget", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public DVSManagerDvsConfigTarget queryDvsConfigTarget(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "dvs", targetNamespace = "urn:internalvim25")
        ManagedObjectReference dvs)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Query Dvs compatibility
     * 
     * @param hostFilterSpec
     * @param _this
     * @param hostContainer
     * @param dvsProductSpec
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DistributedVirtualSwitchManagerCompatibilityResult>
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "QueryDvsCheckCompatibility", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDvsCheckCompatibilityRequestType")
    @ResponseWrapper(localName = "QueryDvsCheckCompatibilityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDvsCheckCompatibilityResponse")
    @WebMethod(operationName = "QueryDvsCheckCompatibility", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<DistributedVirtualSwitchManagerCompatibilityResult> queryDvsCheckCompatibility(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "hostContainer", targetNamespace = "urn:internalvim25")
        DistributedVirtualSwitchManagerHostContainer hostContainer,
        @WebParam(name = "dvsProductSpec", targetNamespace = "urn:internalvim25")
        DistributedVirtualSwitchManagerDvsProductSpec dvsProductSpec,
        @WebParam(name = "hostFilterSpec", targetNamespace = "urn:internalvim25")
        List<DistributedVirtualSwitchManagerHostDvsFilterSpec> hostFilterSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Update opaque data
     * 
     * @param opaqueDataSpec
     * @param selectionSet
     * @param isRuntime
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "UpdateDvsOpaqueData_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDvsOpaqueDataRequestType")
    @ResponseWrapper(localName = "UpdateDvsOpaqueData_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDvsOpaqueDataTaskResponse")
    @WebMethod(operationName = "UpdateDvsOpaqueData_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference updateDvsOpaqueDataTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "selectionSet", targetNamespace = "urn:internalvim25")
        List<SelectionSet> selectionSet,
        @WebParam(name = "opaqueDataSpec", targetNamespace = "urn:internalvim25")
        List<DVSOpaqueDataConfigSpec> opaqueDataSpec,
        @WebParam(name = "isRuntime", targetNamespace = "urn:internalvim25")
        boolean isRuntime)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Update opaque data extension
     * 
     * @param opaqueDataSpec
     * @param selectionSet
     * @param isRuntime
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DvsFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "UpdateDvsOpaqueDataEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDvsOpaqueDataExRequestType")
    @ResponseWrapper(localName = "UpdateDvsOpaqueDataEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDvsOpaqueDataExTaskResponse")
    @WebMethod(operationName = "UpdateDvsOpaqueDataEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference updateDvsOpaqueDataExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "selectionSet", targetNamespace = "urn:internalvim25")
        List<SelectionSet> selectionSet,
        @WebParam(name = "opaqueDataSpec", targetNamespace = "urn:internalvim25")
        List<DVSOpaqueConfigSpec> opaqueDataSpec,
        @WebParam(name = "isRuntime", targetNamespace = "urn:internalvim25")
        boolean isRuntime)
        throws DvsFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Fetch opaque data configured
     * 
     * @param selectionSet
     * @param isRuntime
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DVSOpaqueDataConfigInfo>
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "FetchDvsOpaqueData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchDvsOpaqueDataRequestType")
    @ResponseWrapper(localName = "FetchDvsOpaqueDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchDvsOpaqueDataResponse")
    @WebMethod(operationName = "FetchDvsOpaqueData", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<DVSOpaqueDataConfigInfo> fetchDvsOpaqueData(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "selectionSet", targetNamespace = "urn:internalvim25")
        List<SelectionSet> selectionSet,
        @WebParam(name = "isRuntime", targetNamespace = "urn:internalvim25")
        boolean isRuntime)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Fetch opaque data configured.
     * 
     * @param selectionSet
     * @param isRuntime
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DVSOpaqueConfigInfo>
     * @throws DvsFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "FetchDvsOpaqueDataEx", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchDvsOpaqueDataExRequestType")
    @ResponseWrapper(localName = "FetchDvsOpaqueDataExResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchDvsOpaqueDataExResponse")
    @WebMethod(operationName = "FetchDvsOpaqueDataEx", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<DVSOpaqueConfigInfo> fetchDvsOpaqueDataEx(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "selectionSet", targetNamespace = "urn:internalvim25")
        List<SelectionSet> selectionSet,
        @WebParam(name = "isRuntime", targetNamespace = "urn:internalvim25")
        boolean isRuntime)
        throws DvsFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Execute an opaque command on the selected entities.
     * 
     * @param cmdParams
     * @param selectionSet
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DvsFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "ExecuteDvsOpaqueCommand_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExecuteDvsOpaqueCommandRequestType")
    @ResponseWrapper(localName = "ExecuteDvsOpaqueCommand_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExecuteDvsOpaqueCommandTaskResponse")
    @WebMethod(operationName = "ExecuteDvsOpaqueCommand_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference executeDvsOpaqueCommandTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "selectionSet", targetNamespace = "urn:internalvim25")
        List<SelectionSet> selectionSet,
        @WebParam(name = "cmdParams", targetNamespace = "urn:internalvim25")
        DVSOpaqueCommandReqSpec cmdParams)
        throws DvsFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Rectify a DistributedVirtualSwitch on the given hosts
     * 
     * @param hosts
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DvsFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "RectifyDvsOnHost_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RectifyDvsOnHostRequestType")
    @ResponseWrapper(localName = "RectifyDvsOnHost_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RectifyDvsOnHostTaskResponse")
    @WebMethod(operationName = "RectifyDvsOnHost_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference rectifyDvsOnHostTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "hosts", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> hosts)
        throws DvsFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Exports DistributedVirtualSwitch entities.
     * 
     * @param _this
     * @param selectionSet
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws BackupBlobWriteFailureFaultMsg
     * @throws NotFoundFaultMsg
     */
    @RequestWrapper(localName = "DVSManagerExportEntity_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSManagerExportEntityRequestType")
    @ResponseWrapper(localName = "DVSManagerExportEntity_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSManagerExportEntityTaskResponse")
    @WebMethod(operationName = "DVSManagerExportEntity_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference dvsManagerExportEntityTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "selectionSet", targetNamespace = "urn:internalvim25")
        List<SelectionSet> selectionSet)
        throws BackupBlobWriteFailureFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Imports DistributedVirtualSwitch entities.
     * 
     * @param importType
     * @param entityBackup
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DvsFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "DVSManagerImportEntity_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSManagerImportEntityRequestType")
    @ResponseWrapper(localName = "DVSManagerImportEntity_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSManagerImportEntityTaskResponse")
    @WebMethod(operationName = "DVSManagerImportEntity_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference dvsManagerImportEntityTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entityBackup", targetNamespace = "urn:internalvim25")
        List<EntityBackupConfig> entityBackup,
        @WebParam(name = "importType", targetNamespace = "urn:internalvim25")
        String importType)
        throws DvsFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Look up a dvport group by switch UUID and portgroup key
     * 
     * @param _this
     * @param switchUuid
     * @param portgroupKey
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @RequestWrapper(localName = "DVSManagerLookupDvPortGroup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSManagerLookupDvPortGroupRequestType")
    @ResponseWrapper(localName = "DVSManagerLookupDvPortGroupResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSManagerLookupDvPortGroupResponse")
    @WebMethod(operationName = "DVSManagerLookupDvPortGroup", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference dvsManagerLookupDvPortGroup(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "portgroupKey", targetNamespace = "urn:internalvim25")
        String portgroupKey)
        throws RuntimeFaultFaultMsg, NotFoundFaultMsg
    ;

    /**
     * Query the uplink teams of the given portgroups
     * 
     * @param _this
     * @param portgroupKey
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DVSManagerDvpgUplinkTeam>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @RequestWrapper(localName = "DVSManagerQueryDvpgUplinkTeam", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSManagerQueryDvpgUplinkTeamRequestType")
    @ResponseWrapper(localName = "DVSManagerQueryDvpgUplinkTeamResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSManagerQueryDvpgUplinkTeamResponse")
    @WebMethod(operationName = "DVSManagerQueryDvpgUplinkTeam", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<DVSManagerDvpgUplinkTeam> dvsManagerQueryDvpgUplinkTeam(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "portgroupKey", targetNamespace = "urn:internalvim25")
        List<String> portgroupKey)
        throws RuntimeFaultFaultMsg, NotFoundFaultMsg
    ;

}
