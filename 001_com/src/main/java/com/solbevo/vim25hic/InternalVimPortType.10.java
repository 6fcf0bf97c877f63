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
 * HCI Vim Port Type definition
 * 
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Listing ObjectFactory here makes the JAX-WS runtime add every type that factory can create
    // to the JAXBContext it builds for this interface, not only the types named in the method
    // signatures.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param vm
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws ReplicationVmFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "HbrFullSync_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HbrFullSync_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrFullSyncRequestType")
    @ResponseWrapper(localName = "HbrFullSync_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrFullSyncTaskResponse")
    public ManagedObjectReference  hbrFullSyncTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws InvalidStateFaultMsg, ReplicationVmFaultFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg;

    /**
     * Creates a VM's secondary "shadow" instance on the destination host.
     * 
     * @param vm
     * 
     *      Replicated virtual machine
     * 
     * @param _this
     *      HBR Manager instance to operate on
     * @param imageId
     * 
     *      Instance label(s) to use in naming the secondary instance disk 
     *      image(s)
     * 
     * 
     * @return
     * 
     *      Managed object reference to the task to track completion of the
     *      "createInstance" operation
     * 
     * @throws InvalidStateFaultMsg
     * @throws ReplicationVmFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HbrCreateInstance_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HbrCreateInstance_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrCreateInstanceRequestType")
    @ResponseWrapper(localName = "HbrCreateInstance_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrCreateInstanceTaskResponse")
    public ManagedObjectReference hbrCreateInstanceTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
            @WebParam(name = "imageId", targetNamespace = "urn:internalvim25")
        String imageId)
        throws InvalidStateFaultMsg, ReplicationVmFaultFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Transitions the VM instance to a test mode at the destination host without
     * refreshing the disk contents from the primary instance.
     * 
     * @param vm
     * 
     *      Replicated virtual machine
     * 
     * @param _this
     *      HBR Manager instance to operate on
     * @param imageId
     * 
     *     Instance label specifying the disk image to use in bringing the secondary
     *     instance on-line, must correspond to an instance previously created by the
     *     HbrCreateInstance method. 
     * 
     *  @return
     *      Managed object reference to the task to track completion of the "startOfflineInstance"
     *      operation
     * 
     * @throws InvalidStateFaultMsg
     * @throws ReplicationVmFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HbrStartOfflineInstance_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HbrStartOfflineInstance_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrStartOfflineInstanceRequestType")
    @ResponseWrapper(localName = "HbrStartOfflineInstance_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrStartOfflineInstanceTaskResponse")
    public ManagedObjectReference hbrStartOfflineInstanceTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
            @WebParam(name = "imageId", targetNamespace = "urn:internalvim25")
        String imageId)
        throws InvalidStateFaultMsg, ReplicationVmFaultFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Returns the VM instance to a standby state at the destination host, and
     * discards any data changed since access to the secondary instance was
     * requested.
     * 
     * @param vm
     * 
     *      Replicated virtual machine
     * 
     * @param _this
     *      HBR Manager instance to operate on
     * @param imageId
     * 
     *     Instance label specifying the disk image to use in bringing the secondary
     *     instance on-line, must correspond to an instance previously created by 
     *     the HbrCreateInstance method. 
     * 
     * @throws InvalidStateFaultMsg
     * @throws ReplicationVmFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * 
     */
    @WebMethod(operationName = "HbrStopOfflineInstance", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HbrStopOfflineInstance", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrStopOfflineInstanceRequestType")
    @ResponseWrapper(localName = "HbrStopOfflineInstanceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrStopOfflineInstanceResponse")
    public void hbrStopOfflineInstance(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
            @WebParam(name = "imageId", targetNamespace = "urn:internalvim25")
        String imageId)
        throws InvalidStateFaultMsg, ReplicationVmFaultFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Queries the replication state of a replicated VM
     * 
     * @param vm
     * 
     *      Replicated virtual machine
     * 
     * @param _this
     * 
     *      HBR Manager instance to operate on
     * 
     * 
     * @return
     * 
     *  State of replication for this VM.  
     * 
     * @throws InvalidStateFaultMsg
     * @throws ReplicationVmFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HbrQueryReplicationState", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HbrQueryReplicationState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrQueryReplicationStateRequestType")
    @ResponseWrapper(localName = "HbrQueryReplicationStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrQueryReplicationStateResponse")
    public HbrManagerReplicationVmInfo hbrQueryReplicationState(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws InvalidStateFaultMsg, ReplicationVmFaultFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * @param vms
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HbrManagerVmReplicationCapability>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HbrQueryReplicationCapabilities", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HbrQueryReplicationCapabilities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrQueryReplicationCapabilitiesRequestType")
    @ResponseWrapper(localName = "HbrQueryReplicationCapabilitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrQueryReplicationCapabilitiesResponse")
    public List<HbrManagerVmReplicationCapability> hbrQueryReplicationCapabilities(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "vms", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> vms)
        throws RuntimeFaultFaultMsg;

    /**
     * Resumes paused replication for the specified VM.
     * 
     * @param vm
     * 			VM for which replication should be resumed
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws ConcurrentAccessFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws ReplicationConfigFaultFaultMsg
     * @throws ReplicationVmConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "HbrResumeReplication_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HbrResumeReplication_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrResumeReplicationRequestType")
    @ResponseWrapper(localName = "HbrResumeReplication_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrResumeReplicationTaskResponse")
    public ManagedObjectReference hbrResumeReplicationTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws ConcurrentAccessFaultMsg, DuplicateNameFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, ReplicationConfigFaultFaultMsg, ReplicationVmConfigFaultFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg;
    
    /**
     * 
     * @param _this
     * @param name
     * @param healthUpdateInfo
     * @return
     * 		The Id of the Registered Health Provider.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RegisterHealthUpdateProvider", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RegisterHealthUpdateProvider", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterHealthUpdateProviderRequestType")
    @ResponseWrapper(localName = "RegisterHealthUpdateProviderResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterHealthUpdateProviderResponse")
    public String registerHealthUpdateProvider(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
            @WebParam(name = "healthUpdateInfo", targetNamespace = "urn:internalvim25")
        List<HealthUpdateInfo> healthUpdateInfo)
        throws RuntimeFaultFaultMsg;

    /**
     * 
     * @param providerId
     * @param _this
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UnregisterHealthUpdateProvider", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnregisterHealthUpdateProvider", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterHealthUpdateProviderRequestType")
    @ResponseWrapper(localName = "UnregisterHealthUpdateProviderResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterHealthUpdateProviderResponse")
    public void unregisterHealthUpdateProvider(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId)
        throws InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * Query the list of registered Providers
     * 
     * @param _this
     * @return
     *     The Providers' list.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryProviderList", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryProviderList", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProviderListRequestType")
    @ResponseWrapper(localName = "QueryProviderListResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProviderListResponse")
    public List<String> queryProviderList(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg;

    /**
     * 
     * query if a provider with the specified id is registered.
     * 
     * @param id
     * @param _this
     * @return
     *     returns boolean
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HasProvider", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HasProvider", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HasProviderRequestType")
    @ResponseWrapper(localName = "HasProviderResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HasProviderResponse")
    public boolean hasProvider(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        String id)
        throws RuntimeFaultFaultMsg;

    /**
     * 
     * @param id
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryProviderName", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryProviderName", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProviderNameRequestType")
    @ResponseWrapper(localName = "QueryProviderNameResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProviderNameResponse")
    public String queryProviderName(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        String id)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * @param providerId
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HealthUpdateInfo>
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryHealthUpdateInfos", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryHealthUpdateInfos", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHealthUpdateInfosRequestType")
    @ResponseWrapper(localName = "QueryHealthUpdateInfosResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHealthUpdateInfosResponse")
    public List<HealthUpdateInfo> queryHealthUpdateInfos(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * Associate Entities with the specified provider
     * 
     * @param providerId
     * @param _this
     * @param entities
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddMonitoredEntities", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddMonitoredEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddMonitoredEntitiesRequestType")
    @ResponseWrapper(localName = "AddMonitoredEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddMonitoredEntitiesResponse")
    public void addMonitoredEntities(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId,
            @WebParam(name = "entities", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entities)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * Discontinues monitoring of specified entities
     * 
     * @param providerId
     * @param _this
     * @param entities
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveMonitoredEntities", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveMonitoredEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveMonitoredEntitiesRequestType")
    @ResponseWrapper(localName = "RemoveMonitoredEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveMonitoredEntitiesResponse")
    public void removeMonitoredEntities(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId,
            @WebParam(name = "entities", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entities)
        throws InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * return a list of monitored entities for a given Provider
     * 
     * @param providerId
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryMonitoredEntities", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryMonitoredEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMonitoredEntitiesRequestType")
    @ResponseWrapper(localName = "QueryMonitoredEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMonitoredEntitiesResponse")
    public List<ManagedObjectReference> queryMonitoredEntities(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * query if a given entity is being currently monitored by the specified provider.
     * 
     * @param providerId
     * @param _this
     * @param entity
     * @return
     *     returns boolean
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HasMonitoredEntity", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HasMonitoredEntity", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HasMonitoredEntityRequestType")
    @ResponseWrapper(localName = "HasMonitoredEntityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HasMonitoredEntityResponse")
    public boolean hasMonitoredEntity(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId,
            @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * @param cluster
     * @param providerId
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryUnmonitoredHosts", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryUnmonitoredHosts", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryUnmonitoredHostsRequestType")
    @ResponseWrapper(localName = "QueryUnmonitoredHostsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryUnmonitoredHostsResponse")
    public List<ManagedObjectReference> queryUnmonitoredHosts(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId,
            @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        ManagedObjectReference cluster)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * post Health Updates for a given Provider
     * 
     * @param providerId
     * @param _this
     * @param updates
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "PostHealthUpdates", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "PostHealthUpdates", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PostHealthUpdatesRequestType")
    @ResponseWrapper(localName = "PostHealthUpdatesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PostHealthUpdatesResponse")
    public void postHealthUpdates(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId,
            @WebParam(name = "updates", targetNamespace = "urn:internalvim25")
        List<HealthUpdate> updates)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * query the healthUpdates for a given Provider
     * 
     * @param providerId
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HealthUpdate>
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryHealthUpdates", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryHealthUpdates", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHealthUpdatesRequestType")
    @ResponseWrapper(localName = "QueryHealthUpdatesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHealthUpdatesResponse")
    public List<HealthUpdate> queryHealthUpdates(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * @param infoIds
     * @param filterName
     * @param providerId
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddFilter", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AddFilter", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddFilterRequestType")
    @ResponseWrapper(localName = "AddFilterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddFilterResponse")
    public String addFilter(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId,
            @WebParam(name = "filterName", targetNamespace = "urn:internalvim25")
        String filterName,
            @WebParam(name = "infoIds", targetNamespace = "urn:internalvim25")
        List<String> infoIds)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * @param providerId
     * @param _this
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryFilterList", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryFilterList", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFilterListRequestType")
    @ResponseWrapper(localName = "QueryFilterListResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFilterListResponse")
    public List<String> queryFilterList(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "providerId", targetNamespace = "urn:internalvim25")
        String providerId)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * @param filterId
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryFilterName", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryFilterName", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFilterNameRequestType")
    @ResponseWrapper(localName = "QueryFilterNameResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFilterNameResponse")
    public String queryFilterName(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "filterId", targetNamespace = "urn:internalvim25")
        String filterId)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * 
     * Query the list of HealthUpdateInfo IDs associated with the filter
     * specified by the filterId
     * 
     * 
     * @param filterId
     * @param _this
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryFilterInfoIds", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryFilterInfoIds", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFilterInfoIdsRequestType")
    @ResponseWrapper(localName = "QueryFilterInfoIdsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFilterInfoIdsResponse")
    public List<String> queryFilterInfoIds(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
            @WebParam(name = "filterId", targetNamespace = "urn:internalvim25")
        String filterId)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

}
