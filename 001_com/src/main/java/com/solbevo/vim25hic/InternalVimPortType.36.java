package com.solbevo.vim25hic;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * This interface is a JAX-WS endpoint interface. A client proxy built from it turns each method
 * into one SOAP request in the "urn:internalvim25" namespace. Every wrapper, parameter and result
 * annotation below repeats that namespace, so changing it here alone would send elements the
 * server does not match.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({
    // ObjectFactory is listed so that the JAXB context behind this port includes every type the
    // factory can create, not only the types named in method signatures. Without it, fault details
    // and subtypes that arrive with an xsi:type could not be bound to their own classes.
    com.solbevo.vim25hic.ObjectFactory.class,
})
public interface InternalVimPortType {


    /**
     * 
     * @param datastore
     * @param _this
     * @param diskPath
     * @param readOnly
     * @return
     *     returns com.solbevo.vim25hic.HostDiskManagerLeaseInfo
     * @throws NotFoundFaultMsg
     * @throws InvalidDiskFormatFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws LeaseFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AcquireLeaseForVStorageObject", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AcquireLeaseForVStorageObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireLeaseForVStorageObjectRequestType")
    @ResponseWrapper(localName = "AcquireLeaseForVStorageObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireLeaseForVStorageObjectResponse")
    public HostDiskManagerLeaseInfo acquireLeaseForVStorageObject(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
            ManagedObjectReference datastore,
            @WebParam(name = "diskPath", targetNamespace = "urn:internalvim25")
            String diskPath,
            @WebParam(name = "readOnly", targetNamespace = "urn:internalvim25")
            boolean readOnly)
        throws InvalidDatastoreFaultMsg, InvalidDiskFormatFaultMsg, LeaseFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws InvalidStateFaultMsg
     * @throws TimedoutFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RenewAllLeases", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RenewAllLeases", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenewAllLeasesRequestType")
    @ResponseWrapper(localName = "RenewAllLeasesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenewAllLeasesResponse")
    public void renewAllLeases(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RenewLease", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RenewLease", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenewLeaseRequestType")
    @ResponseWrapper(localName = "RenewLeaseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenewLeaseResponse")
    public void renewLease(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReleaseLease", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReleaseLease", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReleaseLeaseRequestType")
    @ResponseWrapper(localName = "ReleaseLeaseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReleaseLeaseResponse")
    public void releaseLease(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param startBlock
     * @param numBlocks
     * @param _this
     * @param assureValid
     * @return
     *     returns com.solbevo.vim25hic.HostDiskBlockInfo
     * @throws NoDiskSpaceFaultMsg
     * @throws ConcurrentAccessFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "LeaseAllocateBlocks", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LeaseAllocateBlocks", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LeaseAllocateBlocksRequestType")
    @ResponseWrapper(localName = "LeaseAllocateBlocksResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LeaseAllocateBlocksResponse")
    public HostDiskBlockInfo leaseAllocateBlocks(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "startBlock", targetNamespace = "urn:internalvim25")
            long startBlock,
            @WebParam(name = "numBlocks", targetNamespace = "urn:internalvim25")
            long numBlocks,
            @WebParam(name = "assureValid", targetNamespace = "urn:internalvim25")
            boolean assureValid)
        throws ConcurrentAccessFaultMsg, NoDiskSpaceFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param startBlock
     * @param numBlocks
     * @param fillZero
     * @param _this
     * @throws NoPermissionFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "LeaseClearLazyZero", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "LeaseClearLazyZero", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LeaseClearLazyZeroRequestType")
    @ResponseWrapper(localName = "LeaseClearLazyZeroResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LeaseClearLazyZeroResponse")
    public void leaseClearLazyZero(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "startBlock", targetNamespace = "urn:internalvim25")
            long startBlock,
            @WebParam(name = "numBlocks", targetNamespace = "urn:internalvim25")
            long numBlocks,
            @WebParam(name = "fillZero", targetNamespace = "urn:internalvim25")
            boolean fillZero)
        throws NoPermissionFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param mapStart
     * @param mapLength
     * @return
     *     returns com.solbevo.vim25hic.HostDiskBlockInfo
     * @throws RuntimeFaultFaultMsg
     * @throws OutOfBoundsFaultMsg
     */
    @WebMethod(operationName = "LeaseMapDiskRegion", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LeaseMapDiskRegion", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LeaseMapDiskRegionRequestType")
    @ResponseWrapper(localName = "LeaseMapDiskRegionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LeaseMapDiskRegionResponse")
    public HostDiskBlockInfo leaseMapDiskRegion(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "mapStart", targetNamespace = "urn:internalvim25")
            long mapStart,
            @WebParam(name = "mapLength", targetNamespace = "urn:internalvim25")
            long mapLength)
        throws OutOfBoundsFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param configInfo
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "EsxAgentHostManagerUpdateConfig", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EsxAgentHostManagerUpdateConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EsxAgentHostManagerUpdateConfigRequestType")
    @ResponseWrapper(localName = "EsxAgentHostManagerUpdateConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EsxAgentHostManagerUpdateConfigResponse")
    public void esxAgentHostManagerUpdateConfig(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "configInfo", targetNamespace = "urn:internalvim25")
            HostEsxAgentHostManagerConfigInfo configInfo)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     * @throws FileFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @param host
     * @param primary
     * @param cfgPath
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @param instanceUuid
     */
    @WebMethod(operationName = "FTManagerRegisterSecondaryVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FTManagerRegisterSecondaryVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerRegisterSecondaryVMRequestType")
    @ResponseWrapper(localName = "FTManagerRegisterSecondaryVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerRegisterSecondaryVMTaskResponse")
    public ManagedObjectReference ftManagerRegisterSecondaryVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "primary", targetNamespace = "urn:internalvim25")
            ManagedObjectReference primary,
            @WebParam(name = "instanceUuid", targetNamespace = "urn:internalvim25")
            String instanceUuid,
            @WebParam(name = "cfgPath", targetNamespace = "urn:internalvim25")
            String cfgPath,
            @WebParam(name = "host", targetNamespace = "urn:internalvim25")
            String host)
        throws FileFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param instanceUuid
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     * @throws FileFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @param primary
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "FTManagerUnregisterSecondaryVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FTManagerUnregisterSecondaryVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerUnregisterSecondaryVMRequestType")
    @ResponseWrapper(localName = "FTManagerUnregisterSecondaryVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerUnregisterSecondaryVMTaskResponse")
    public ManagedObjectReference ftManagerUnregisterSecondaryVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "primary", targetNamespace = "urn:internalvim25")
            ManagedObjectReference primary,
            @WebParam(name = "instanceUuid", targetNamespace = "urn:internalvim25")
            String instanceUuid)
        throws FileFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     * @throws FileFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @param primary
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @param instanceUuid
     */
    @WebMethod(operationName = "FTManagerMakePrimaryVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FTManagerMakePrimaryVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerMakePrimaryVMRequestType")
    @ResponseWrapper(localName = "FTManagerMakePrimaryVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerMakePrimaryVMTaskResponse")
    public ManagedObjectReference ftManagerMakePrimaryVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "primary", targetNamespace = "urn:internalvim25")
            ManagedObjectReference primary,
            @WebParam(name = "instanceUuid", targetNamespace = "urn:internalvim25")
            String instanceUuid)
        throws FileFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     * @throws FileFaultFaultMsg
     * @param vm
     */
    @WebMethod(operationName = "FTManagerGoLivePeerVM", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "FTManagerGoLivePeerVM", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerGoLivePeerVMRequestType")
    @ResponseWrapper(localName = "FTManagerGoLivePeerVMResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerGoLivePeerVMResponse")
    public void ftManagerGoLivePeerVM(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm)
        throws FileFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param instanceUuid
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     * @throws FileFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @param primary
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "FTManagerTerminateFaultTolerantVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FTManagerTerminateFaultTolerantVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerTerminateFaultTolerantVMRequestType")
    @ResponseWrapper(localName = "FTManagerTerminateFaultTolerantVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerTerminateFaultTolerantVMTaskResponse")
    public ManagedObjectReference ftManagerTerminateFaultTolerantVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "primary", targetNamespace = "urn:internalvim25")
            ManagedObjectReference primary,
            @WebParam(name = "instanceUuid", targetNamespace = "urn:internalvim25")
            String instanceUuid)
        throws FileFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param instanceUuid
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     * @throws FileFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @param primary
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "FTManagerDisableSecondaryVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FTManagerDisableSecondaryVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerDisableSecondaryVMRequestType")
    @ResponseWrapper(localName = "FTManagerDisableSecondaryVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerDisableSecondaryVMTaskResponse")
    public ManagedObjectReference ftManagerDisableSecondaryVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "primary", targetNamespace = "urn:internalvim25")
            ManagedObjectReference primary,
            @WebParam(name = "instanceUuid", targetNamespace = "urn:internalvim25")
            String instanceUuid)
        throws FileFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param instanceUuid
     * @throws RuntimeFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     * @throws FileFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @param primary
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "FTManagerEnableSecondaryVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FTManagerEnableSecondaryVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerEnableSecondaryVMRequestType")
    @ResponseWrapper(localName = "FTManagerEnableSecondaryVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerEnableSecondaryVMTaskResponse")
    public ManagedObjectReference ftManagerEnableSecondaryVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "primary", targetNamespace = "urn:internalvim25")
            ManagedObjectReference primary,
            @WebParam(name = "instanceUuid", targetNamespace = "urn:internalvim25")
            String instanceUuid)
        throws FileFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param host
     * @param port
     * @param primary
     * @param sslThumbprint
     * @param secondaryCfgPath
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws MigrationFaultFaultMsg
     * @throws HostConnectFaultFaultMsg
     * @throws TimedoutFaultMsg
     * @throws FileFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(operationName = "FTManagerStartSecondaryOnRemoteHost_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FTManagerStartSecondaryOnRemoteHost_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerStartSecondaryOnRemoteHostRequestType")
    @ResponseWrapper(localName = "FTManagerStartSecondaryOnRemoteHost_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerStartSecondaryOnRemoteHostTaskResponse")
    public ManagedObjectReference ftManagerStartSecondaryOnRemoteHostTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "primary", targetNamespace = "urn:internalvim25")
            ManagedObjectReference primary,
            @WebParam(name = "secondaryCfgPath", targetNamespace = "urn:internalvim25")
            String secondaryCfgPath,
            @WebParam(name = "host", targetNamespace = "urn:internalvim25")
            String host,
            @WebParam(name = "port", targetNamespace = "urn:internalvim25")
            int port,
            @WebParam(name = "sslThumbprint", targetNamespace = "urn:internalvim25")
            String sslThumbprint)
        throws AlreadyExistsFaultMsg, FileFaultFaultMsg, HostConnectFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, MigrationFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, TimedoutFaultMsg, VmConfigFaultFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidPowerStateFaultMsg
     * @throws NotFoundFaultMsg
     * @param vm
     */
    @WebMethod(operationName = "FTManagerUnregisterVM", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "FTManagerUnregisterVM", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerUnregisterVMRequestType")
    @ResponseWrapper(localName = "FTManagerUnregisterVMResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerUnregisterVMResponse")
    public void ftManagerUnregisterVM(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm)
        throws InvalidPowerStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param compHealthInfo
     * @throws RuntimeFaultFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     * @throws InvalidStateFaultMsg
     * @param vm
     */
    @WebMethod(operationName = "FTManagerSetLocalVMCompHealth", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "FTManagerSetLocalVMCompHealth", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerSetLocalVMCompHealthRequestType")
    @ResponseWrapper(localName = "FTManagerSetLocalVMCompHealthResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerSetLocalVMCompHealthResponse")
    public void ftManagerSetLocalVMCompHealth(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "compHealthInfo", targetNamespace = "urn:internalvim25")
            HostFaultToleranceManagerComponentHealthInfo compHealthInfo)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws VmFaultToleranceIssueFaultMsg
     * @throws InvalidStateFaultMsg
     * @param vm
     * @return
     *     returns com.solbevo.vim25hic.HostFaultToleranceManagerComponentHealthInfo
     */
    @WebMethod(operationName = "FTManagerGetPeerVMCompHealth", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FTManagerGetPeerVMCompHealth", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerGetPeerVMCompHealthRequestType")
    @ResponseWrapper(localName = "FTManagerGetPeerVMCompHealthResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FTManagerGetPeerVMCompHealthResponse")
    public HostFaultToleranceManagerComponentHealthInfo ftManagerGetPeerVMCompHealth(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, VmFaultToleranceIssueFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param defaultPolicy
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateDefaultPolicy", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateDefaultPolicy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDefaultPolicyRequestType")
    @ResponseWrapper(localName = "UpdateDefaultPolicyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDefaultPolicyResponse")
    public void updateDefaultPolicy(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "defaultPolicy", targetNamespace = "urn:internalvim25")
            HostFirewallDefaultPolicy defaultPolicy)
        throws RuntimeFaultFaultMsg
    ;

}
