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
 * Web service interface of the internal vim25 API. Among others it declares operations for
 * virtual flash (vFlash) resources and cache, host vMotion migration handling, vNIC selection
 * and network configuration, VMCI access grants, and vSAN queries.
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Listing ObjectFactory here makes the JAX-WS runtime build its JAXB context from every class
    // that factory references, not only from the types reachable through the method signatures and
    // the request and response wrapper classes named below. This matters when a subtype travels
    // where a parameter declares only its base type, for example a spec or config object, or an
    // entry of the spec and reparentSpec lists. The subtype is then written and read through an
    // xsi:type attribute, and JAXB can only do that for classes in its context. If this entry were
    // removed, requests carrying such a subtype could fail to marshal, or a response could come
    // back as the base type with the subtype's extra fields dropped. Keep ObjectFactory in the
    // same package and namespace as the wrapper classes, or the element names used by the
    // operations below will not resolve to it.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Configure vFlash resources for this host.
     * 
     * @param devicePath
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "ConfigureVFlashResourceEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ConfigureVFlashResourceEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureVFlashResourceExRequestType")
    @ResponseWrapper(localName = "ConfigureVFlashResourceEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureVFlashResourceExTaskResponse")
    public ManagedObjectReference configureVFlashResourceExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "devicePath", targetNamespace = "urn:internalvim25")
        List<String> devicePath)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Configures vFlash resources for host.
     * 
     * @param spec
     * @param _this
     * @throws ResourceInUseFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "HostConfigureVFlashResource", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostConfigureVFlashResource", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostConfigureVFlashResourceRequestType")
    @ResponseWrapper(localName = "HostConfigureVFlashResourceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostConfigureVFlashResourceResponse")
    public void hostConfigureVFlashResource(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostVFlashManagerVFlashResourceConfigSpec spec)
        throws HostConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Removes vFlash resources from host.
     * 
     * @param _this
     * @throws ResourceInUseFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "HostRemoveVFlashResource", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostRemoveVFlashResource", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRemoveVFlashResourceRequestType")
    @ResponseWrapper(localName = "HostRemoveVFlashResourceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRemoveVFlashResourceResponse")
    public void hostRemoveVFlashResource(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Configures the host vFlash cache.
     * 
     * @param spec
     * @param _this
     * @throws ResourceInUseFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InaccessibleVFlashSourceFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "HostConfigVFlashCache", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostConfigVFlashCache", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostConfigVFlashCacheRequestType")
    @ResponseWrapper(localName = "HostConfigVFlashCacheResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostConfigVFlashCacheResponse")
    public void hostConfigVFlashCache(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostVFlashManagerVFlashCacheConfigSpec spec)
        throws HostConfigFaultFaultMsg, InaccessibleVFlashSourceFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Returns the default VirtualDiskVFlashCacheConfigInfo for a vFlash module.
     * 
     * @param vFlashModule
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.VirtualDiskVFlashCacheConfigInfo
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "HostGetVFlashModuleDefaultConfig", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostGetVFlashModuleDefaultConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostGetVFlashModuleDefaultConfigRequestType")
    @ResponseWrapper(localName = "HostGetVFlashModuleDefaultConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostGetVFlashModuleDefaultConfigResponse")
    public VirtualDiskVFlashCacheConfigInfo hostGetVFlashModuleDefaultConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vFlashModule", targetNamespace = "urn:internalvim25")
        String vFlashModule)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Prepares the source side of a migration.
     * 
     * @param spec
     * @param vm
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws TaskInProgressFaultMsg
     * @throws TimedoutFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "PrepareSourceEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PrepareSourceEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareSourceExRequestType")
    @ResponseWrapper(localName = "PrepareSourceEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareSourceExTaskResponse")
    public ManagedObjectReference prepareSourceExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostVMotionManagerSpec spec,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, TimedoutFaultMsg
    ;

    /**
     * Prepares the destination side of a migration.
     * 
     * @param spec
     * @param pool
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "PrepareDestinationEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PrepareDestinationEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareDestinationExRequestType")
    @ResponseWrapper(localName = "PrepareDestinationEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareDestinationExTaskResponse")
    public ManagedObjectReference prepareDestinationExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostVMotionManagerSpec spec,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Initiates the destination side of a migration.
     * 
     * @param dstConfigPath
     * @param migrationId
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.HostVMotionManagerDestinationState
     * @throws AlreadyExistsFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws TimedoutFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidPowerStateFaultMsg
     */
    @WebMethod(operationName = "InitiateDestination", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "InitiateDestination", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitiateDestinationRequestType")
    @ResponseWrapper(localName = "InitiateDestinationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitiateDestinationResponse")
    public HostVMotionManagerDestinationState initiateDestination(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "migrationId", targetNamespace = "urn:internalvim25")
        long migrationId,
        @WebParam(name = "dstConfigPath", targetNamespace = "urn:internalvim25")
        String dstConfigPath)
        throws AlreadyExistsFaultMsg, InvalidPowerStateFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, TimedoutFaultMsg
    ;

    /**
     * Initiates the source side of a migration.
     * 
     * @param migrationId
     * @param _this
     * @param dstId
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws TimedoutFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws InvalidPowerStateFaultMsg
     */
    @WebMethod(operationName = "InitiateSourceEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "InitiateSourceEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitiateSourceExRequestType")
    @ResponseWrapper(localName = "InitiateSourceEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitiateSourceExTaskResponse")
    public ManagedObjectReference initiateSourceExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "migrationId", targetNamespace = "urn:internalvim25")
        long migrationId,
        @WebParam(name = "dstId", targetNamespace = "urn:internalvim25")
        int dstId)
        throws InvalidPowerStateFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg
    ;

    /**
     * Completes the source side of a migration.
     * 
     * @param migrationId
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CompleteSource", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CompleteSource", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CompleteSourceRequestType")
    @ResponseWrapper(localName = "CompleteSourceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CompleteSourceResponse")
    public void completeSource(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "migrationId", targetNamespace = "urn:internalvim25")
        long migrationId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Completes the destination side of a migration.
     * 
     * @param migrationId
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CompleteDestination", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CompleteDestination", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CompleteDestinationRequestType")
    @ResponseWrapper(localName = "CompleteDestinationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CompleteDestinationResponse")
    public void completeDestination(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "migrationId", targetNamespace = "urn:internalvim25")
        long migrationId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Upgrades the destination of a migration.
     * 
     * @param vm
     * @param reparentSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpgradeDestination_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpgradeDestination_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeDestinationRequestType")
    @ResponseWrapper(localName = "UpgradeDestination_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeDestinationTaskResponse")
    public ManagedObjectReference upgradeDestinationTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "reparentSpec", targetNamespace = "urn:internalvim25")
        List<HostVMotionManagerReparentSpec> reparentSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Enables or disables the memory mirror flag.
     * 
     * @param enable
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateMemMirrorFlag", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateMemMirrorFlag", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateMemMirrorFlagRequestType")
    @ResponseWrapper(localName = "UpdateMemMirrorFlagResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateMemMirrorFlagResponse")
    public void updateMemMirrorFlag(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "enable", targetNamespace = "urn:internalvim25")
        boolean enable)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Returns the current list of migration ids.
     * 
     * @param _this
     * @return
     *     returns java.util.List<java.lang.Long>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryMigrationIds", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryMigrationIds", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMigrationIdsRequestType")
    @ResponseWrapper(localName = "QueryMigrationIdsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMigrationIdsResponse")
    public List<Long> queryMigrationIds(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Reconfigures the host IP configuration.
     * 
     * @param ipConfig
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateIpConfig", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateIpConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIpConfigRequestType")
    @ResponseWrapper(localName = "UpdateIpConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIpConfigResponse")
    public void updateIpConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "ipConfig", targetNamespace = "urn:internalvim25")
        HostIpConfig ipConfig)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Selects the virtual nic.
     * 
     * @param _this
     * @param device
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "SelectVnic", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SelectVnic", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SelectVnicRequestType")
    @ResponseWrapper(localName = "SelectVnicResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SelectVnicResponse")
    public void selectVnic(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "device", targetNamespace = "urn:internalvim25")
        String device)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Deselects the virtual nic.
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "DeselectVnic", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeselectVnic", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeselectVnicRequestType")
    @ResponseWrapper(localName = "DeselectVnicResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeselectVnicResponse")
    public void deselectVnic(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Returns the net config for the given nic type.
     * 
     * @param nicType
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.VirtualNicManagerNetConfig
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws InvalidArgumentFaultMsg
     */
    @WebMethod(operationName = "QueryNetConfig", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryNetConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryNetConfigRequestType")
    @ResponseWrapper(localName = "QueryNetConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryNetConfigResponse")
    public VirtualNicManagerNetConfig queryNetConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "nicType", targetNamespace = "urn:internalvim25")
        String nicType)
        throws HostConfigFaultFaultMsg, InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Selects the virtual nic for the given nic type.
     * 
     * @param nicType
     * @param _this
     * @param device
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws InvalidArgumentFaultMsg
     */
    @WebMethod(operationName = "SelectVnicForNicType", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SelectVnicForNicType", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SelectVnicForNicTypeRequestType")
    @ResponseWrapper(localName = "SelectVnicForNicTypeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SelectVnicForNicTypeResponse")
    public void selectVnicForNicType(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "nicType", targetNamespace = "urn:internalvim25")
        String nicType,
        @WebParam(name = "device", targetNamespace = "urn:internalvim25")
        String device)
        throws HostConfigFaultFaultMsg, InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Deselects the virtual nic for the given nic type.
     * 
     * @param nicType
     * @param _this
     * @param device
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws InvalidArgumentFaultMsg
     */
    @WebMethod(operationName = "DeselectVnicForNicType", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeselectVnicForNicType", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeselectVnicForNicTypeRequestType")
    @ResponseWrapper(localName = "DeselectVnicForNicTypeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeselectVnicForNicTypeResponse")
    public void deselectVnicForNicType(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "nicType", targetNamespace = "urn:internalvim25")
        String nicType,
        @WebParam(name = "device", targetNamespace = "urn:internalvim25")
        String device)
        throws HostConfigFaultFaultMsg, InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Grant or revoke permission of services for virtual machine.
     * 
     * @param spec
     * @param _this
     * @throws InvalidArgumentFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateAccess", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateAccess", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAccessRequestType")
    @ResponseWrapper(localName = "UpdateAccessResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAccessResponse")
    public void updateAccess(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        List<HostVmciAccessManagerAccessSpec> spec)
        throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Retrieve services granted to the specified guest.
     * 
     * @param vm
     * @param _this
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws InvalidArgumentFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveGrantedServices", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveGrantedServices", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveGrantedServicesRequestType")
    @ResponseWrapper(localName = "RetrieveGrantedServicesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveGrantedServicesResponse")
    public List<String> retrieveGrantedServices(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Query virtual machines which have access to the specified service.
     * 
     * @param service
     * @param host
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws InvalidArgumentFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryAccessToService", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryAccessToService", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAccessToServiceRequestType")
    @ResponseWrapper(localName = "QueryAccessToServiceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAccessToServiceResponse")
    public List<ManagedObjectReference> queryAccessToService(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "service", targetNamespace = "urn:internalvim25")
        String service)
        throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Query CMMDS with the given queries.
     * 
     * @param queries
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryCmmds", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryCmmds", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCmmdsRequestType")
    @ResponseWrapper(localName = "QueryCmmdsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCmmdsResponse")
    public String queryCmmds(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "queries", targetNamespace = "urn:internalvim25")
        List<HostVsanInternalSystemCmmdsQuery> queries)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Query physical vsan disks for the given properties.
     * 
     * @param props
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPhysicalVsanDisks", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryPhysicalVsanDisks", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPhysicalVsanDisksRequestType")
    @ResponseWrapper(localName = "QueryPhysicalVsanDisksResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPhysicalVsanDisksResponse")
    public String queryPhysicalVsanDisks(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "props", targetNamespace = "urn:internalvim25")
        List<String> props)
        throws RuntimeFaultFaultMsg
    ;

}
