package com.solbevo.vim25hic;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface InternalVimPortType {

    // Returns the references currently held by the filter named filterId on the object _this. The
    // result arrives as repeated "returnval" elements and is unpacked into the list, so a filter
    // with no entities gives a list with nothing in it. Unlike the collector methods further down,
    // this method also declares NotFoundFaultMsg, so a caller has to handle that fault separately
    // from RuntimeFaultFaultMsg. The filter operations are paired by filterId. An id taken from
    // one call must be passed unchanged to the add, remove and query calls that act on the same
    // filter.
    @RequestWrapper(localName = "QueryFilterEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFilterEntitiesRequestType")
    @WebMethod(operationName = "QueryFilterEntities", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "QueryFilterEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFilterEntitiesResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public java.util.List<com.solbevo.vim25hic.ManagedObjectReference> queryFilterEntities(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "filterId", targetNamespace = "urn:internalvim25")
        java.lang.String filterId
    ) throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // Adds the given references to the filter named filterId. The list is sent as one "entities"
    // element per reference, in list order. A null or empty list therefore sends no "entities"
    // elements at all. The call returns nothing, because its response wrapper carries no
    // "returnval", so a caller that needs the resulting contents has to call queryFilterEntities
    // afterwards. It declares the same two faults as queryFilterEntities, and a caller that
    // already handles them there can reuse that handling here.
    @RequestWrapper(localName = "AddFilterEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddFilterEntitiesRequestType")
    @WebMethod(operationName = "AddFilterEntities", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "AddFilterEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddFilterEntitiesResponse")
    public void addFilterEntities(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "filterId", targetNamespace = "urn:internalvim25")
        java.lang.String filterId,
        @WebParam(name = "entities", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ManagedObjectReference> entities
    ) throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // Removes the given references from the filter named filterId but keeps the filter itself.
    // Removing the whole filter is done by removeFilter, which takes only the id. The parameter
    // list matches addFilterEntities exactly, so the two calls can be swapped by mistake without a
    // compile error. The operation name, not the signature, decides which one the server runs. As
    // with the add call, the references go out as repeated "entities" elements, and nothing comes
    // back. Confirming the change needs a later queryFilterEntities call.
    @RequestWrapper(localName = "RemoveFilterEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveFilterEntitiesRequestType")
    @WebMethod(operationName = "RemoveFilterEntities", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "RemoveFilterEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveFilterEntitiesResponse")
    public void removeFilterEntities(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "filterId", targetNamespace = "urn:internalvim25")
        java.lang.String filterId,
        @WebParam(name = "entities", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ManagedObjectReference> entities
    ) throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Remove the specified filter.
     */
    @RequestWrapper(localName = "RemoveFilter", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveFilterRequestType")
    @WebMethod(operationName = "RemoveFilter", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "RemoveFilterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveFilterResponse")
    public void removeFilter(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "filterId", targetNamespace = "urn:internalvim25")
        java.lang.String filterId
    ) throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Set the maximum number of results returned by the collector each time
     * it returns results.
     *
     * @param maxCount
     *      maximum number of results per page
     */
    @RequestWrapper(localName = "SetCollectorPageSize", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetCollectorPageSizeRequestType")
    @WebMethod(operationName = "SetCollectorPageSize", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "SetCollectorPageSizeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetCollectorPageSizeResponse")
    public void setCollectorPageSize(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "maxCount", targetNamespace = "urn:internalvim25")
        int maxCount
    ) throws RuntimeFaultFaultMsg;

    /**
     * Rewind the collector to the start of its results.
     */
    @RequestWrapper(localName = "RewindCollector", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RewindCollectorRequestType")
    @WebMethod(operationName = "RewindCollector", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "RewindCollectorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RewindCollectorResponse")
    public void rewindCollector(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    /**
     * Reset the collector.
     */
    @RequestWrapper(localName = "ResetCollector", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetCollectorRequestType")
    @WebMethod(operationName = "ResetCollector", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ResetCollectorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetCollectorResponse")
    public void resetCollector(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    /**
     * Destroy the current collector.
     */
    @RequestWrapper(localName = "DestroyCollector", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyCollectorRequestType")
    @WebMethod(operationName = "DestroyCollector", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "DestroyCollectorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyCollectorResponse")
    public void destroyCollector(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    /**
     * Query for the TPM attestation report of the managed host.
     */
    @RequestWrapper(localName = "QueryTpmAttestationReport", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryTpmAttestationReportRequestType")
    @WebMethod(operationName = "QueryTpmAttestationReport", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "QueryTpmAttestationReportResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryTpmAttestationReportResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public HostTpmAttestationReport queryTpmAttestationReport(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    /**
     * Query for the host connection parameters.
     */
    @RequestWrapper(localName = "QueryHostConnectionInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostConnectionInfoRequestType")
    @WebMethod(operationName = "QueryHostConnectionInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "QueryHostConnectionInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostConnectionInfoResponse")
    public HostConnectInfo queryHostConnectionInfo(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    /**
     * Retrieve internal capability information for a given host.
     */
    @RequestWrapper(localName = "RetrieveInternalCapability", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveInternalCapabilityRequestType")
    @WebMethod(operationName = "RetrieveInternalCapability", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "RetrieveInternalCapabilityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveInternalCapabilityResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public HostInternalCapability retrieveInternalCapability(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    /**
     * Retrieves an internal config manager for a given host.
     */
    @RequestWrapper(localName = "RetrieveInternalConfigManager", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveInternalConfigManagerRequestType")
    @WebMethod(operationName = "RetrieveInternalConfigManager", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "RetrieveInternalConfigManagerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveInternalConfigManagerResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public HostInternalConfigManager retrieveInternalConfigManager(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    /**
     * Setup the host system resources. This API is used to the set the system resources on a host
     */
    @RequestWrapper(localName = "UpdateSystemResources", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSystemResourcesRequestType")
    @WebMethod(operationName = "UpdateSystemResources", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "UpdateSystemResourcesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSystemResourcesResponse")
    public void updateSystemResources(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "resourceInfo", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostSystemResourceInfo resourceInfo
    ) throws RuntimeFaultFaultMsg;

    /**
     * Update the system swap configuration of the host.
     */
    @RequestWrapper(localName = "UpdateSystemSwapConfiguration", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSystemSwapConfigurationRequestType")
    @WebMethod(operationName = "UpdateSystemSwapConfiguration", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "UpdateSystemSwapConfigurationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSystemSwapConfigurationResponse")
    public void updateSystemSwapConfiguration(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "sysSwapConfig", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostSystemSwapConfiguration sysSwapConfig
    ) throws RuntimeFaultFaultMsg;

    /**
     * Task to reconnect to a managed host.
     */
    @RequestWrapper(localName = "ReconnectHost_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconnectHostRequestType")
    @WebMethod(operationName = "ReconnectHost_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ReconnectHost_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconnectHostTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference reconnectHostTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "cnxSpec", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostConnectSpec cnxSpec,
        @WebParam(name = "reconnectSpec", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostSystemReconnectSpec reconnectSpec
    ) throws HostConnectFaultFaultMsg, InvalidLoginFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Task to disconnect from a managed host.
     */
    @RequestWrapper(localName = "DisconnectHost_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisconnectHostRequestType")
    @WebMethod(operationName = "DisconnectHost_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "DisconnectHost_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisconnectHostTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference disconnectHostTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    /**
     * Puts the host in maintenance mode.
     */
    @RequestWrapper(localName = "EnterMaintenanceMode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnterMaintenanceModeRequestType")
    @WebMethod(operationName = "EnterMaintenanceMode_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "EnterMaintenanceMode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnterMaintenanceModeTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference enterMaintenanceModeTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "timeout", targetNamespace = "urn:internalvim25")
        int timeout,
        @WebParam(name = "evacuatePoweredOffVms", targetNamespace = "urn:internalvim25")
        java.lang.Boolean evacuatePoweredOffVms,
        @WebParam(name = "maintenanceSpec", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostMaintenanceSpec maintenanceSpec
    ) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg;

    /**
     * Queries whether the host is ready to enter maintenance mode.
     * @see #enterMaintenanceModeTask
     */
    @RequestWrapper(localName = "QueryWhatIfEnterMaintenance", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryWhatIfEnterMaintenanceRequestType")
    @WebMethod(operationName = "QueryWhatIfEnterMaintenance", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "QueryWhatIfEnterMaintenanceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryWhatIfEnterMaintenanceResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.HostEnterMaintenanceResult queryWhatIfEnterMaintenance(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "maintenanceSpec", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostMaintenanceSpec maintenanceSpec
    ) throws RuntimeFaultFaultMsg;

    /**
     * Suppresses, or re-enables, VM evacuation on next host upgrade
     */
    @RequestWrapper(localName = "UpdateVmEvacuationActionOnHostUpgrade", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVmEvacuationActionOnHostUpgradeRequestType")
    @WebMethod(operationName = "UpdateVmEvacuationActionOnHostUpgrade", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "UpdateVmEvacuationActionOnHostUpgradeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVmEvacuationActionOnHostUpgradeResponse")
    public void updateVmEvacuationActionOnHostUpgrade(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "action", targetNamespace = "urn:internalvim25")
        java.lang.String action
    ) throws RuntimeFaultFaultMsg;

    /**
     * Takes the host out of maintenance mode.
     * @param _this ManagedObject reference to a HostSystem
     * @param timeout time to wait before the operation times out
     */
    @RequestWrapper(localName = "ExitMaintenanceMode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExitMaintenanceModeRequestType")
    @WebMethod(operationName = "ExitMaintenanceMode_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ExitMaintenanceMode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExitMaintenanceModeTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference exitMaintenanceModeTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "timeout", targetNamespace = "urn:internalvim25")
        int timeout
    ) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg;

    /**
     * Reboots the host.
     */
    @RequestWrapper(localName = "RebootHost_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RebootHostRequestType")
    @WebMethod(operationName = "RebootHost_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "RebootHost_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RebootHostTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference rebootHostTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        boolean force
    ) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Shutdown  the host.
     */
    @RequestWrapper(localName = "ShutdownHost_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ShutdownHostRequestType")
    @WebMethod(operationName = "ShutdownHost_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ShutdownHost_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ShutdownHostTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference shutdownHostTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        boolean force
    ) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Power down host into "standby" mode.
     */
    @RequestWrapper(localName = "PowerDownHostToStandBy_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerDownHostToStandByRequestType")
    @WebMethod(operationName = "PowerDownHostToStandBy_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "PowerDownHostToStandBy_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerDownHostToStandByTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference powerDownHostToStandByTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "timeoutSec", targetNamespace = "urn:internalvim25")
        int timeoutSec,
        @WebParam(name = "evacuatePoweredOffVms", targetNamespace = "urn:internalvim25")
        java.lang.Boolean evacuatePoweredOffVms
    ) throws HostPowerOpFailedFaultMsg, InvalidStateFaultMsg, NotSupportedFaultMsg, RequestCanceledFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg;

    /**
     * Power up host from "standby" mode.
     */
    @RequestWrapper(localName = "PowerUpHostFromStandBy_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerUpHostFromStandByRequestType")
    @WebMethod(operationName = "PowerUpHostFromStandBy_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "PowerUpHostFromStandBy_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerUpHostFromStandByTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference powerUpHostFromStandByTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "timeoutSec", targetNamespace = "urn:internalvim25")
        int timeoutSec
    ) throws HostPowerOpFailedFaultMsg, InvalidStateFaultMsg, NotSupportedFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg;

    /**
     * Compute the memory overhead of a virtual machine with the given
     * characteristics.
     *
     * @param memorySize
     *      amount of RAM to be used by the virtual machine
     * @param numVcpus
     *      number of virtual processors to be used by the virtual machine
     * @param videoRamSize
     *      amount of video RAM for the virtual machine
     * @return
     *      the memory overhead
     */
    @RequestWrapper(localName = "QueryMemoryOverhead", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMemoryOverheadRequestType")
    @WebMethod(operationName = "QueryMemoryOverhead", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "QueryMemoryOverheadResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMemoryOverheadResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public long queryMemoryOverhead(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "memorySize", targetNamespace = "urn:internalvim25")
        long memorySize,
        @WebParam(name = "videoRamSize", targetNamespace = "urn:internalvim25")
        java.lang.Integer videoRamSize,
        @WebParam(name = "numVcpus", targetNamespace = "urn:internalvim25")
        int numVcpus
    ) throws RuntimeFaultFaultMsg;
}
