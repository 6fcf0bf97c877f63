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
 * Every call through this port is sent to the namespace urn:internalvim25 under the port type name
 * InternalVimPortType, so both strings must stay exactly as the service's WSDL declares them. If
 * either is changed, requests still serialize but carry element names the endpoint does not
 * recognise.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface InternalVimPortType {


    /**
     * 
     * @param spec
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.CbrcDigestInfoResult>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryDigestInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryDigestInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDigestInfoRequestType")
    @ResponseWrapper(localName = "QueryDigestInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDigestInfoResponse")
    public List<CbrcDigestInfoResult> queryDigestInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        List<CbrcDeviceSpec> spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.CbrcDigestRuntimeInfoResult>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryDigestRuntimeStatus", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryDigestRuntimeStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDigestRuntimeStatusRequestType")
    @ResponseWrapper(localName = "QueryDigestRuntimeStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDigestRuntimeStatusResponse")
    public List<CbrcDigestRuntimeInfoResult> queryDigestRuntimeStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        List<CbrcDeviceSpec> spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CertMgrRefreshCACertificatesAndCRLs_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CertMgrRefreshCACertificatesAndCRLs_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CertMgrRefreshCACertificatesAndCRLsRequestType")
    @ResponseWrapper(localName = "CertMgrRefreshCACertificatesAndCRLs_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CertMgrRefreshCACertificatesAndCRLsTaskResponse")
    public ManagedObjectReference certMgrRefreshCACertificatesAndCRLsTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CertMgrRefreshCertificates_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CertMgrRefreshCertificates_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CertMgrRefreshCertificatesRequestType")
    @ResponseWrapper(localName = "CertMgrRefreshCertificates_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CertMgrRefreshCertificatesTaskResponse")
    public ManagedObjectReference certMgrRefreshCertificatesTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CertMgrRevokeCertificates_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CertMgrRevokeCertificates_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CertMgrRevokeCertificatesRequestType")
    @ResponseWrapper(localName = "CertMgrRevokeCertificates_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CertMgrRevokeCertificatesTaskResponse")
    public ManagedObjectReference certMgrRevokeCertificatesTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param hostInputs
     * @param clusterSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ConfigureHCI_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ConfigureHCI_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureHCIRequestType")
    @ResponseWrapper(localName = "ConfigureHCI_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureHCITaskResponse")
    public ManagedObjectReference configureHCITask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "clusterSpec", targetNamespace = "urn:internalvim25")
        ClusterComputeResourceHCIConfigSpec clusterSpec,
        @WebParam(name = "hostInputs", targetNamespace = "urn:internalvim25")
        List<ClusterComputeResourceHostConfigurationInput> hostInputs)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vSanConfigSpec
     * @param hostInputs
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ExtendHCI_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExtendHCI_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtendHCIRequestType")
    @ResponseWrapper(localName = "ExtendHCI_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtendHCITaskResponse")
    public ManagedObjectReference extendHCITask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "hostInputs", targetNamespace = "urn:internalvim25")
        List<ClusterComputeResourceHostConfigurationInput> hostInputs,
        @WebParam(name = "vSanConfigSpec", targetNamespace = "urn:internalvim25")
        SDDCBase vSanConfigSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     */
    @WebMethod(operationName = "AbandonHciWorkflow", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AbandonHciWorkflow", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AbandonHciWorkflowRequestType")
    @ResponseWrapper(localName = "AbandonHciWorkflowResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AbandonHciWorkflowResponse")
    public void abandonHciWorkflow(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param hciConfigSpec
     * @param hosts
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ClusterComputeResourceValidationResultBase>
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "ValidateHCIConfiguration", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ValidateHCIConfiguration", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateHCIConfigurationRequestType")
    @ResponseWrapper(localName = "ValidateHCIConfigurationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateHCIConfigurationResponse")
    public List<ClusterComputeResourceValidationResultBase> validateHCIConfiguration(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "hciConfigSpec", targetNamespace = "urn:internalvim25")
        ClusterComputeResourceHCIConfigSpec hciConfigSpec,
        @WebParam(name = "hosts", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> hosts)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param modify
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReconfigureCluster_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReconfigureCluster_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureClusterRequestType")
    @ResponseWrapper(localName = "ReconfigureCluster_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureClusterTaskResponse")
    public ManagedObjectReference reconfigureClusterTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        ClusterConfigSpec spec,
        @WebParam(name = "modify", targetNamespace = "urn:internalvim25")
        boolean modify)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param key
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ApplyRecommendation", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ApplyRecommendation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyRecommendationRequestType")
    @ResponseWrapper(localName = "ApplyRecommendationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyRecommendationResponse")
    public void applyRecommendation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        String key)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param key
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CancelRecommendation", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CancelRecommendation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelRecommendationRequestType")
    @ResponseWrapper(localName = "CancelRecommendationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelRecommendationResponse")
    public void cancelRecommendation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        String key)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param pool
     * @param vm
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ClusterHostRecommendation>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RecommendHostsForVm", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RecommendHostsForVm", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RecommendHostsForVmRequestType")
    @ResponseWrapper(localName = "RecommendHostsForVmResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RecommendHostsForVmResponse")
    public List<ClusterHostRecommendation> recommendHostsForVm(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param asConnected
     * @param resourcePool
     * @param license
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DuplicateNameFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws HostConnectFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddHost_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AddHost_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddHostRequestType")
    @ResponseWrapper(localName = "AddHost_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddHostTaskResponse")
    public ManagedObjectReference addHostTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostConnectSpec spec,
        @WebParam(name = "asConnected", targetNamespace = "urn:internalvim25")
        boolean asConnected,
        @WebParam(name = "resourcePool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference resourcePool,
        @WebParam(name = "license", targetNamespace = "urn:internalvim25")
        String license)
        throws DuplicateNameFaultMsg, InvalidLoginFaultMsg, HostConnectFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param asConnected
     * @param resourcePool
     * @param license
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DuplicateNameFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws HostConnectFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddHostWithAdminDisabled_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AddHostWithAdminDisabled_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddHostWithAdminDisabledRequestType")
    @ResponseWrapper(localName = "AddHostWithAdminDisabled_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddHostWithAdminDisabledTaskResponse")
    public ManagedObjectReference addHostWithAdminDisabledTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostConnectSpec spec,
        @WebParam(name = "asConnected", targetNamespace = "urn:internalvim25")
        boolean asConnected,
        @WebParam(name = "resourcePool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference resourcePool,
        @WebParam(name = "license", targetNamespace = "urn:internalvim25")
        String license)
        throws DuplicateNameFaultMsg, InvalidLoginFaultMsg, HostConfigFaultFaultMsg, HostConnectFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws TooManyHostsFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws DuplicateNameFaultMsg
     */
    @WebMethod(operationName = "MoveInto_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MoveInto_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveIntoRequestType")
    @ResponseWrapper(localName = "MoveInto_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveIntoTaskResponse")
    public ManagedObjectReference moveIntoTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> host)
        throws TooManyHostsFaultMsg, RuntimeFaultFaultMsg, InvalidStateFaultMsg, DuplicateNameFaultMsg
    ;

    /**
     * 
     * @param resourcePool
     * @param host
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws TooManyHostsFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "MoveHostInto_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MoveHostInto_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveHostIntoRequestType")
    @ResponseWrapper(localName = "MoveHostInto_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveHostIntoTaskResponse")
    public ManagedObjectReference moveHostIntoTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "resourcePool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference resourcePool)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TooManyHostsFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RefreshRecommendation", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshRecommendation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshRecommendationRequestType")
    @ResponseWrapper(localName = "RefreshRecommendationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshRecommendationResponse")
    public void refreshRecommendation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EvcManager", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EvcManager", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EvcManagerRequestType")
    @ResponseWrapper(localName = "EvcManagerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EvcManagerResponse")
    public ManagedObjectReference evcManager(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ClusterDasAdvancedRuntimeInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveDasAdvancedRuntimeInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveDasAdvancedRuntimeInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDasAdvancedRuntimeInfoRequestType")
    @ResponseWrapper(localName = "RetrieveDasAdvancedRuntimeInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDasAdvancedRuntimeInfoResponse")
    public ClusterDasAdvancedRuntimeInfo retrieveDasAdvancedRuntimeInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ClusterDasData
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveDasData", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveDasData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDasDataRequestType")
    @ResponseWrapper(localName = "RetrieveDasDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDasDataResponse")
    public ClusterDasData retrieveDasData(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vm
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ClusterDasAdmissionResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckDasAdmission", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckDasAdmission", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckDasAdmissionRequestType")
    @ResponseWrapper(localName = "CheckDasAdmissionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckDasAdmissionResponse")
    public ClusterDasAdmissionResult checkDasAdmission(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> vm)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param modify
     * @param dasConfig
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ClusterDasPrecheckResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckReconfigureDas", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckReconfigureDas", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckReconfigureDasRequestType")
    @ResponseWrapper(localName = "CheckReconfigureDasResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckReconfigureDasResponse")
    public ClusterDasPrecheckResult checkReconfigureDas(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "dasConfig", targetNamespace = "urn:internalvim25")
        ClusterDasConfigInfo dasConfig,
        @WebParam(name = "modify", targetNamespace = "urn:internalvim25")
        boolean modify)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param modify
     * @param dasConfig
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ClusterDasVmcpPrecheckResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckReconfigureDasVmcp", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckReconfigureDasVmcp", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckReconfigureDasVmcpRequestType")
    @ResponseWrapper(localName = "CheckReconfigureDasVmcpResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckReconfigureDasVmcpResponse")
    public ClusterDasVmcpPrecheckResult checkReconfigureDasVmcp(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "dasConfig", targetNamespace = "urn:internalvim25")
        ClusterDasConfigInfo dasConfig,
        @WebParam(name = "modify", targetNamespace = "urn:internalvim25")
        boolean modify)
        throws RuntimeFaultFaultMsg
    ;

}
