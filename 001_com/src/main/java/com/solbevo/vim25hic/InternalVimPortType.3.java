package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // The ObjectFactory is listed here so that the JAXB context built for this port holds every
    // type it declares, not only the types named directly in method signatures. Parameters and
    // results such as OptionValue, ClusterRuleInfo, PlacementSpec and VirtualMachineConfigSpec can
    // carry subclasses on the wire, marked by xsi:type. Those subclasses can only be marshalled or
    // unmarshalled if the context already knows them. If this entry is removed, or a new type is
    // left out of the factory, a request may drop subclass fields without any error. A response
    // that names an unknown xsi:type may also fail to unmarshal, or be read as its base type.
    // Fault beans used by the *FaultMsg exceptions also have to be known to the same context
    // before they can be mapped back to checked exceptions.
    com.solbevo.vim25hic.ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param host
     * @param option
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ClusterEnterMaintenanceResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ClusterEnterMaintenanceMode", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ClusterEnterMaintenanceMode", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClusterEnterMaintenanceModeRequestType")
    @ResponseWrapper(localName = "ClusterEnterMaintenanceModeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClusterEnterMaintenanceModeResponse")
    public ClusterEnterMaintenanceResult clusterEnterMaintenanceMode(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
            List<ManagedObjectReference> host,
        @WebParam(name = "option", targetNamespace = "urn:internalvim25")
            List<OptionValue> option)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param placement
     * @param vm
     * @param _this
     * @return
     *     returns List<com.solbevo.vim25hic.ClusterComputeResourceFtCompatibleHostResult>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryFaultToleranceCompatibleHosts", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryFaultToleranceCompatibleHosts", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFaultToleranceCompatibleHostsRequestType")
    @ResponseWrapper(localName = "QueryFaultToleranceCompatibleHostsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFaultToleranceCompatibleHostsResponse")
    public List<ClusterComputeResourceFtCompatibleHostResult> queryFaultToleranceCompatibleHosts(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
        @WebParam(name = "placement", targetNamespace = "urn:internalvim25")
            FaultToleranceConfigSpec placement)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vm
     * @param options
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ClusterComputeResourceFtCompatibleDatastoresResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryFaultToleranceCompatibleDatastores", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryFaultToleranceCompatibleDatastores", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFaultToleranceCompatibleDatastoresRequestType")
    @ResponseWrapper(localName = "QueryFaultToleranceCompatibleDatastoresResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFaultToleranceCompatibleDatastoresResponse")
    public ClusterComputeResourceFtCompatibleDatastoresResult queryFaultToleranceCompatibleDatastores(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
        @WebParam(name = "options", targetNamespace = "urn:internalvim25")
            List<OptionValue> options)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param placement
     * @param primaryVm
     * @param secondaryHost
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ClusterComputeResourceFtConfigSpecVerificationResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "VerifyFaultToleranceConfigSpec", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "VerifyFaultToleranceConfigSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VerifyFaultToleranceConfigSpecRequestType")
    @ResponseWrapper(localName = "VerifyFaultToleranceConfigSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VerifyFaultToleranceConfigSpecResponse")
    public ClusterComputeResourceFtConfigSpecVerificationResult verifyFaultToleranceConfigSpec(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "primaryVm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference primaryVm,
        @WebParam(name = "secondaryHost", targetNamespace = "urn:internalvim25")
            ManagedObjectReference secondaryHost,
        @WebParam(name = "placement", targetNamespace = "urn:internalvim25")
            FaultToleranceConfigSpec placement)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GetHAUpgradeStatus", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetHAUpgradeStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetHAUpgradeStatusRequestType")
    @ResponseWrapper(localName = "GetHAUpgradeStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetHAUpgradeStatusResponse")
    public String getHAUpgradeStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
            ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vm
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ClusterComputeResourceFtCompatibilityResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryCompatibilityForFaultTolerance", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryCompatibilityForFaultTolerance", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCompatibilityForFaultToleranceRequestType")
    @ResponseWrapper(localName = "QueryCompatibilityForFaultToleranceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCompatibilityForFaultToleranceResponse")
    public ClusterComputeResourceFtCompatibilityResult queryCompatibilityForFaultTolerance(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param placementSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.PlacementResult
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "PlaceVm", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PlaceVm", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PlaceVmRequestType")
    @ResponseWrapper(localName = "PlaceVmResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PlaceVmResponse")
    public PlacementResult placeVm(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "placementSpec", targetNamespace = "urn:internalvim25")
            PlacementSpec placementSpec)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vm
     * @param _this
     * @return
     *     returns List<com.solbevo.vim25hic.ClusterRuleInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FindRulesForVm", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindRulesForVm", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindRulesForVmRequestType")
    @ResponseWrapper(localName = "FindRulesForVmResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindRulesForVmResponse")
    public List<ClusterRuleInfo> findRulesForVm(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "StampAllRulesWithUuid_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "StampAllRulesWithUuid_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StampAllRulesWithUuidRequestType")
    @ResponseWrapper(localName = "StampAllRulesWithUuid_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StampAllRulesWithUuidTaskResponse")
    public ManagedObjectReference stampAllRulesWithUuidTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ClusterResourceUsageSummary
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GetResourceUsage", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetResourceUsage", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetResourceUsageRequestType")
    @ResponseWrapper(localName = "GetResourceUsageResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetResourceUsageResponse")
    public ClusterResourceUsageSummary getResourceUsage(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param numFiles
     * @param startDateTime
     * @param endDateTime
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws CannotAccessFileFaultMsg
     * @throws FileNotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "QueryDrmDumpHistory_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryDrmDumpHistory_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDrmDumpHistoryRequestType")
    @ResponseWrapper(localName = "QueryDrmDumpHistory_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDrmDumpHistoryTaskResponse")
    public ManagedObjectReference queryDrmDumpHistoryTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "startDateTime", targetNamespace = "urn:internalvim25")
            XMLGregorianCalendar startDateTime,
        @WebParam(name = "endDateTime", targetNamespace = "urn:internalvim25")
            XMLGregorianCalendar endDateTime,
        @WebParam(name = "numFiles", targetNamespace = "urn:internalvim25")
            Integer numFiles)
        throws CannotAccessFileFaultMsg, FileNotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param numFiles
     * @param startDateTime
     * @param endDateTime
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws CannotAccessFileFaultMsg
     * @throws FileNotFoundFaultMsg
     * @throws LogBundlingFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "GenerateDrmBundle_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GenerateDrmBundle_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateDrmBundleRequestType")
    @ResponseWrapper(localName = "GenerateDrmBundle_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateDrmBundleTaskResponse")
    public ManagedObjectReference generateDrmBundleTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "startDateTime", targetNamespace = "urn:internalvim25")
            XMLGregorianCalendar startDateTime,
        @WebParam(name = "endDateTime", targetNamespace = "urn:internalvim25")
            XMLGregorianCalendar endDateTime,
        @WebParam(name = "numFiles", targetNamespace = "urn:internalvim25")
            Integer numFiles)
        throws CannotAccessFileFaultMsg, FileNotFoundFaultMsg, LogBundlingFailedFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param cryptoMode
     * @param _this
     * @throws InvalidArgumentFaultMsg
     * @throws InvalidRequestFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "SetCryptoMode", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetCryptoMode", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetCryptoModeRequestType")
    @ResponseWrapper(localName = "SetCryptoModeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetCryptoModeResponse")
    public void setCryptoMode(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "cryptoMode", targetNamespace = "urn:internalvim25")
            String cryptoMode)
        throws InvalidArgumentFaultMsg, InvalidRequestFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param reservationTime
     * @param resourcePool
     * @param candidateDatastores
     * @param candidateHosts
     * @param specs
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ClusterXdrsPlacementResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ScheduleIncomingVms", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ScheduleIncomingVms", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ScheduleIncomingVmsRequestType")
    @ResponseWrapper(localName = "ScheduleIncomingVmsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ScheduleIncomingVmsResponse")
    public ClusterXdrsPlacementResult scheduleIncomingVms(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "specs", targetNamespace = "urn:internalvim25")
            List<VirtualMachineConfigSpec> specs,
        @WebParam(name = "candidateHosts", targetNamespace = "urn:internalvim25")
            List<ManagedObjectReference> candidateHosts,
        @WebParam(name = "candidateDatastores", targetNamespace = "urn:internalvim25")
            List<ManagedObjectReference> candidateDatastores,
        @WebParam(name = "resourcePool", targetNamespace = "urn:internalvim25")
            ManagedObjectReference resourcePool,
        @WebParam(name = "reservationTime", targetNamespace = "urn:internalvim25")
            Integer reservationTime)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param recId
     * @param _this
     * @return
     *     returns boolean
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CancelScheduledRecommendation", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CancelScheduledRecommendation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelScheduledRecommendationRequestType")
    @ResponseWrapper(localName = "CancelScheduledRecommendationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelScheduledRecommendationResponse")
    public boolean cancelScheduledRecommendation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "recId", targetNamespace = "urn:internalvim25")
            long recId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param _this
     * @param modify
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReconfigureComputeResource_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReconfigureComputeResource_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureComputeResourceRequestType")
    @ResponseWrapper(localName = "ReconfigureComputeResource_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureComputeResourceTaskResponse")
    public ManagedObjectReference reconfigureComputeResourceTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            ComputeResourceConfigSpec spec,
        @WebParam(name = "modify", targetNamespace = "urn:internalvim25")
            boolean modify)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.LifecycleOperationResult
     * @throws InvalidStateFaultMsg
     * @throws NoPermissionFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EnableLifecycleManagement", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EnableLifecycleManagement", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableLifecycleManagementRequestType")
    @ResponseWrapper(localName = "EnableLifecycleManagementResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableLifecycleManagementResponse")
    public LifecycleOperationResult enableLifecycleManagement(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
        throws InvalidStateFaultMsg, NoPermissionFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws NoPermissionFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DisableLifecycleManagement", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DisableLifecycleManagement", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableLifecycleManagementRequestType")
    @ResponseWrapper(localName = "DisableLifecycleManagementResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableLifecycleManagementResponse")
    public void disableLifecycleManagement(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
        throws NoPermissionFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param fieldDefPolicy
     * @param moType
     * @param name
     * @param fieldPolicy
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.CustomFieldDef
     * @throws DuplicateNameFaultMsg
     * @throws InvalidPrivilegeFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddCustomFieldDef", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AddCustomFieldDef", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddCustomFieldDefRequestType")
    @ResponseWrapper(localName = "AddCustomFieldDefResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddCustomFieldDefResponse")
    public CustomFieldDef addCustomFieldDef(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
            String name,
        @WebParam(name = "moType", targetNamespace = "urn:internalvim25")
            String moType,
        @WebParam(name = "fieldDefPolicy", targetNamespace = "urn:internalvim25")
            PrivilegePolicyDef fieldDefPolicy,
        @WebParam(name = "fieldPolicy", targetNamespace = "urn:internalvim25")
            PrivilegePolicyDef fieldPolicy)
        throws DuplicateNameFaultMsg, InvalidPrivilegeFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param key
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveCustomFieldDef", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveCustomFieldDef", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveCustomFieldDefRequestType")
    @ResponseWrapper(localName = "RemoveCustomFieldDefResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveCustomFieldDefResponse")
    public void removeCustomFieldDef(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
            int key)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param key
     * @param name
     * @param _this
     * @throws DuplicateNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RenameCustomFieldDef", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RenameCustomFieldDef", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameCustomFieldDefRequestType")
    @ResponseWrapper(localName = "RenameCustomFieldDefResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameCustomFieldDefResponse")
    public void renameCustomFieldDef(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
            int key,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
            String name)
        throws DuplicateNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param key
     * @param entity
     * @param _this
     * @param value
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "SetField", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetField", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetFieldRequestType")
    @ResponseWrapper(localName = "SetFieldResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetFieldResponse")
    public void setField(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
            ManagedObjectReference entity,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
            int key,
        @WebParam(name = "value", targetNamespace = "urn:internalvim25")
            String value)
        throws RuntimeFaultFaultMsg
    ;

}
