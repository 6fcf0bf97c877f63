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
    // Adds every type the ObjectFactory can create to the JAXB context built for this interface.
    // Subtypes that appear in messages but not in any method signature can then be marshalled and
    // unmarshalled. Without it, a reply whose element carries a subtype known only through the
    // factory fails to unmarshal.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Queries the cluster status of the host.
     * 
     * @param _this the managed object the call is made on
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryHostStatus", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryHostStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostStatusRequestType")
    @ResponseWrapper(localName = "QueryHostStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostStatusResponse")
    public VsanHostClusterStatus queryHostStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries VSAN information for the disks with the given canonical names.
     * 
     * @param uuid canonical names of the disks
     * @param _this the managed object the call is made on
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryDisksForVsan", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryDisksForVsan", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDisksForVsanRequestType")
    @ResponseWrapper(localName = "QueryDisksForVsanResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDisksForVsanResponse")
    public List<VsanHostDiskResult> queryDisksForVsan(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "canonicalName", targetNamespace = "urn:internalvim25")
        List<String> uuid)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates the VSAN host config.
     * 
     * @param config
     * @param _this
     * @return
     *     returns the task
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateVsan_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpdateVsan_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVsanRequestType")
    @ResponseWrapper(localName = "UpdateVsan_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVsanTaskResponse")
    public ManagedObjectReference updateVsanTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        VsanHostConfigInfo config)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Removes the given disks from VSAN.
     * 
     * @param disk
     * @param _this
     * @param maintenanceSpec
     * @param timeout
     * @return
     *     returns the task
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RemoveDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveDiskRequestType")
    @ResponseWrapper(localName = "RemoveDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveDiskTaskResponse")
    public ManagedObjectReference removeDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "disk", targetNamespace = "urn:internalvim25")
        List<HostScsiDisk> disk,
        @WebParam(name = "maintenanceSpec", targetNamespace = "urn:internalvim25")
        HostMaintenanceSpec maintenanceSpec,
        @WebParam(name = "timeout", targetNamespace = "urn:internalvim25")
        Integer timeout)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Abdicates VSAN DOM ownership for the passed in VSAN object IDs.
     * 
     * @param uuids
     * @param _this
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AbdicateDomOwnership", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AbdicateDomOwnership", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AbdicateDomOwnershipRequestType")
    @ResponseWrapper(localName = "AbdicateDomOwnershipResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AbdicateDomOwnershipResponse")
    public List<String> abdicateDomOwnership(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "uuids", targetNamespace = "urn:internalvim25")
        List<String> uuids)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Initializes VSAN on the disks of the given disk mappings.
     * 
     * @param mapping
     * @param _this
     * @return
     *     returns the task
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "InitializeDisks_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "InitializeDisks_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitializeDisksRequestType")
    @ResponseWrapper(localName = "InitializeDisks_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitializeDisksTaskResponse")
    public ManagedObjectReference initializeDisksTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "mapping", targetNamespace = "urn:internalvim25")
        List<VsanHostDiskMapping> mapping)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Evacuates the VSAN data of this node.
     * 
     * @param maintenanceSpec
     * @param _this
     * @param timeout
     * @return
     *     returns the task
     * @throws RequestCanceledFaultMsg
     * @throws TimedoutFaultMsg
     * @throws VsanFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EvacuateVsanNode_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EvacuateVsanNode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EvacuateVsanNodeRequestType")
    @ResponseWrapper(localName = "EvacuateVsanNode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EvacuateVsanNodeTaskResponse")
    public ManagedObjectReference evacuateVsanNodeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "maintenanceSpec", targetNamespace = "urn:internalvim25")
        HostMaintenanceSpec maintenanceSpec,
        @WebParam(name = "timeout", targetNamespace = "urn:internalvim25")
        int timeout)
        throws RequestCanceledFaultMsg, TimedoutFaultMsg, RuntimeFaultFaultMsg, InvalidStateFaultMsg, VsanFaultFaultMsg
    ;

    /**
     * Returns the extended attributes of the given VSAN objects.
     * 
     * @param uuids
     * @param _this
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     * @throws VimFaultFaultMsg
     */
    @WebMethod(operationName = "GetVsanObjExtAttrs", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetVsanObjExtAttrs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVsanObjExtAttrsRequestType")
    @ResponseWrapper(localName = "GetVsanObjExtAttrsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVsanObjExtAttrsResponse")
    public String getVsanObjExtAttrs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "uuids", targetNamespace = "urn:internalvim25")
        List<String> uuids)
        throws RuntimeFaultFaultMsg, VimFaultFaultMsg
    ;

    /**
     * Returns vsan policy satisfiability values for list of Vsan Policy change batch.
     * 
     * @param pcbs the list of policy change batch entries.
     * @param _this
     * @param ignoreSatisfiability
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     * @throws VimFaultFaultMsg
     */
    @WebMethod(operationName = "ReconfigurationSatisfiable", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReconfigurationSatisfiable", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigurationSatisfiableRequestType")
    @ResponseWrapper(localName = "ReconfigurationSatisfiableResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigurationSatisfiableResponse")
    public List<VsanPolicySatisfiability> reconfigurationSatisfiable(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pcbs", targetNamespace = "urn:internalvim25")
        List<VsanPolicyChangeBatch> pcbs,
        @WebParam(name = "ignoreSatisfiability", targetNamespace = "urn:internalvim25")
        Boolean ignoreSatisfiability)
        throws RuntimeFaultFaultMsg, VimFaultFaultMsg
    ;

    /**
     * Determines whether new objects can be provisioned with the given policies.
     * 
     * @param npbs the list of new policy batch entries.
     * @param _this
     * @param ignoreSatisfiability
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     * @throws VimFaultFaultMsg
     */
    @WebMethod(operationName = "CanProvisionObjects", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CanProvisionObjects", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CanProvisionObjectsRequestType")
    @ResponseWrapper(localName = "CanProvisionObjectsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CanProvisionObjectsResponse")
    public List<VsanPolicySatisfiability> canProvisionObjects(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "npbs", targetNamespace = "urn:internalvim25")
        List<VsanNewPolicyBatch> npbs,
        @WebParam(name = "ignoreSatisfiability", targetNamespace = "urn:internalvim25")
        Boolean ignoreSatisfiability)
        throws RuntimeFaultFaultMsg, VimFaultFaultMsg
    ;

    /**
     * Deletes the given VSAN objects.
     * 
     * @param uuids
     * @param _this
     * @param force
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     * @throws VimFaultFaultMsg
     */
    @WebMethod(operationName = "DeleteVsanObjects", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DeleteVsanObjects", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVsanObjectsRequestType")
    @ResponseWrapper(localName = "DeleteVsanObjectsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVsanObjectsResponse")
    public List<HostVsanInternalSystemDeleteVsanObjectsResult> deleteVsanObjects(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "uuids", targetNamespace = "urn:internalvim25")
        List<String> uuids,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        Boolean force)
        throws RuntimeFaultFaultMsg, VimFaultFaultMsg
    ;

    /**
     * Checks whether the given decommissioning batches are satisfiable.
     * 
     * @param dbs the list of decommissioning batch entries.
     * @param _this
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     * @throws VsanFaultFaultMsg
     */
    @WebMethod(operationName = "CanDecommission", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CanDecommission", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CanDecommissionRequestType")
    @ResponseWrapper(localName = "CanDecommissionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CanDecommissionResponse")
    public List<VsanDecommissioningSatisfiability> canDecommission(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "dbs", targetNamespace = "urn:internalvim25")
        List<VsanDecommissioningBatch> dbs)
        throws RuntimeFaultFaultMsg, VsanFaultFaultMsg
    ;

    /**
     * Queries the given VSAN objects.
     * 
     * @param uuids
     * @param _this
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVsanObjects", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVsanObjects", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVsanObjectsRequestType")
    @ResponseWrapper(localName = "QueryVsanObjectsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVsanObjectsResponse")
    public String queryVsanObjects(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "uuids", targetNamespace = "urn:internalvim25")
        List<String> uuids)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries the objects on the given physical VSAN disks.
     * 
     * @param disks
     * @param _this
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryObjectsOnPhysicalVsanDisk", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryObjectsOnPhysicalVsanDisk", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryObjectsOnPhysicalVsanDiskRequestType")
    @ResponseWrapper(localName = "QueryObjectsOnPhysicalVsanDiskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryObjectsOnPhysicalVsanDiskResponse")
    public String queryObjectsOnPhysicalVsanDisk(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "disks", targetNamespace = "urn:internalvim25")
        List<String> disks)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries the given VSAN objects that are syncing.
     * 
     * @param uuids
     * @param _this
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QuerySyncingVsanObjects", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QuerySyncingVsanObjects", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QuerySyncingVsanObjectsRequestType")
    @ResponseWrapper(localName = "QuerySyncingVsanObjectsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QuerySyncingVsanObjectsResponse")
    public String querySyncingVsanObjects(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "uuids", targetNamespace = "urn:internalvim25")
        List<String> uuids)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Get stats associated with list of labels specified.
     * 
     * @param labels the list of labels whose stats are required.
     * @param _this
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVsanStatistics", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVsanStatistics", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVsanStatisticsRequestType")
    @ResponseWrapper(localName = "QueryVsanStatisticsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVsanStatisticsResponse")
    public String queryVsanStatistics(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "labels", targetNamespace = "urn:internalvim25")
        List<String> labels)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Reconfigures the given DOM object with the given policy.
     * 
     * @param policy
     * @param uuid
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReconfigureDomObject", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReconfigureDomObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureDomObjectRequestType")
    @ResponseWrapper(localName = "ReconfigureDomObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureDomObjectResponse")
    public void reconfigureDomObject(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "uuid", targetNamespace = "urn:internalvim25")
        String uuid,
        @WebParam(name = "policy", targetNamespace = "urn:internalvim25")
        String policy)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Runs diagnostics on the given physical disks.
     * 
     * @param disks
     * @param _this
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RunVsanPhysicalDiskDiagnostics", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RunVsanPhysicalDiskDiagnostics", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RunVsanPhysicalDiskDiagnosticsRequestType")
    @ResponseWrapper(localName = "RunVsanPhysicalDiskDiagnosticsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RunVsanPhysicalDiskDiagnosticsResponse")
    public List<HostVsanInternalSystemVsanPhysicalDiskDiagnosticsResult> runVsanPhysicalDiskDiagnostics(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "disks", targetNamespace = "urn:internalvim25")
        List<String> disks)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries VSAN object UUIDs, filtered by the given UUIDs, limit and version.
     * 
     * @param limit
     * @param uuids
     * @param _this
     * @param version
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     * @throws VsanFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVsanObjectUuidsByFilter", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVsanObjectUuidsByFilter", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVsanObjectUuidsByFilterRequestType")
    @ResponseWrapper(localName = "QueryVsanObjectUuidsByFilterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVsanObjectUuidsByFilterResponse")
    public List<String> queryVsanObjectUuidsByFilter(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "uuids", targetNamespace = "urn:internalvim25")
        List<String> uuids,
        @WebParam(name = "limit", targetNamespace = "urn:internalvim25")
        Integer limit,
        @WebParam(name = "version", targetNamespace = "urn:internalvim25")
        Integer version)
        throws RuntimeFaultFaultMsg, VsanFaultFaultMsg
    ;

    /**
     * Upgrade VSAN objects to a new version.
     * 
     * @param uuids
     * @param _this
     * @param newVersion The new version to which the objects are to be upgraded.
     * @return returnval
     * @throws RuntimeFaultFaultMsg
     * @throws VsanFaultFaultMsg
     */
    @WebMethod(operationName = "UpgradeVsanObjects", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpgradeVsanObjects", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeVsanObjectsRequestType")
    @ResponseWrapper(localName = "UpgradeVsanObjectsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeVsanObjectsResponse")
    public List<HostVsanInternalSystemVsanObjectOperationResult> upgradeVsanObjects(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "uuids", targetNamespace = "urn:internalvim25")
        List<String> uuids,
        @WebParam(name = "newVersion", targetNamespace = "urn:internalvim25")
        int newVersion)
        throws RuntimeFaultFaultMsg, VsanFaultFaultMsg
    ;

    /**
     * Adds the given disks to VSAN.
     * 
     * @param disk
     * @param _this
     * @return
     *     returns the task
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddDisks_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AddDisks_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddDisksRequestType")
    @ResponseWrapper(localName = "AddDisks_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddDisksTaskResponse")
    public ManagedObjectReference addDisksTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "disk", targetNamespace = "urn:internalvim25")
        List<HostScsiDisk> disk)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Remove VSAN disks based on their disk mapping
     * 
     * @param mapping
     * @param _this
     * @param maintenanceSpec
     * @param timeout
     * @return
     *     returns the task
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveDiskMapping_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RemoveDiskMapping_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveDiskMappingRequestType")
    @ResponseWrapper(localName = "RemoveDiskMapping_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveDiskMappingTaskResponse")
    public ManagedObjectReference removeDiskMappingTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "mapping", targetNamespace = "urn:internalvim25")
        List<VsanHostDiskMapping> mapping,
        @WebParam(name = "maintenanceSpec", targetNamespace = "urn:internalvim25")
        HostMaintenanceSpec maintenanceSpec,
        @WebParam(name = "timeout", targetNamespace = "urn:internalvim25")
        Integer timeout)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Unmounts the given disk mappings.
     * 
     * @param mapping
     * @param _this
     * @return
     *     returns the task
     * @throws VsanFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UnmountDiskMapping_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UnmountDiskMapping_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountDiskMappingRequestType")
    @ResponseWrapper(localName = "UnmountDiskMapping_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountDiskMappingTaskResponse")
    public ManagedObjectReference unmountDiskMappingTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "mapping", targetNamespace = "urn:internalvim25")
        List<VsanHostDiskMapping> mapping)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, VsanFaultFaultMsg
    ;

}
