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
 * Web service interface InternalVimPortType. Among its operations are those for
 * performance statistics, performance intervals, counter level mappings, proxy
 * service endpoints, and resource pool and virtual machine creation, import and
 * configuration.
 *
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Listing the object factory here makes JAXB add it, and every type its factory methods refer
    // to, to the binding context for this service. The context then covers types that no operation
    // signature names directly, such as subtypes sent in place of a declared parameter or result
    // type. If it is removed, those types are unknown to the context, and messages that carry them
    // fail to marshal or unmarshal. Keep it in step with the request and response wrapper classes
    // named in the annotations below, since each operation depends on its wrappers being bindable.
    ObjectFactory.class
})
public interface InternalVimPortType {

    /**
     * Summarizes performance statistics for the given query specifications.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param querySpec the parameters of the performance statistics to be queried.
     * @return a list of <code>PerfEntityMetricCSV</code>
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "SummarizeStats", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "SummarizeStats", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SummarizeStatsRequestType")
    @ResponseWrapper(localName = "SummarizeStatsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SummarizeStatsResponse")
    public List<PerfEntityMetricCSV> summarizeStats(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "querySpec", targetNamespace = "urn:internalvim25")
            List<PerfQuerySpec> querySpec)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Creates a performance interval with the given parameters.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param intervalId parameters with values for the interval
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "CreatePerfInterval", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreatePerfInterval", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreatePerfIntervalRequestType")
    @ResponseWrapper(localName = "CreatePerfIntervalResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreatePerfIntervalResponse")
    public void createPerfInterval(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "intervalId", targetNamespace = "urn:internalvim25")
            PerfInterval intervalId)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Removes the performance interval with the given sample period.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param samplePeriod sample period of the interval to remove
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "RemovePerfInterval", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemovePerfInterval", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemovePerfIntervalRequestType")
    @ResponseWrapper(localName = "RemovePerfIntervalResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemovePerfIntervalResponse")
    public void removePerfInterval(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "samplePeriod", targetNamespace = "urn:internalvim25")
            int samplePeriod)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates an existing performance interval.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param interval the new parameters of the interval
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "UpdatePerfInterval", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdatePerfInterval", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdatePerfIntervalRequestType")
    @ResponseWrapper(localName = "UpdatePerfIntervalResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdatePerfIntervalResponse")
    public void updatePerfInterval(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "interval", targetNamespace = "urn:internalvim25")
            PerfInterval interval)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates counter level mapping for one or more performance counters.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param counterLevelMap the counter level mappings to apply.
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "UpdateCounterLevelMapping", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateCounterLevelMapping", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateCounterLevelMappingRequestType")
    @ResponseWrapper(localName = "UpdateCounterLevelMappingResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateCounterLevelMappingResponse")
    public void updateCounterLevelMapping(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "counterLevelMap", targetNamespace = "urn:internalvim25")
            List<PerformanceManagerCounterLevelMapping> counterLevelMap)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Resets the counter level mapping for a list of counters. 
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param counters IDs of the counters whose level mapping should be reset. 
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "ResetCounterLevelMapping", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ResetCounterLevelMapping", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetCounterLevelMappingRequestType")
    @ResponseWrapper(localName = "ResetCounterLevelMappingResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetCounterLevelMappingResponse")
    public void resetCounterLevelMapping(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "counters", targetNamespace = "urn:internalvim25")
            List<Integer> counters)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries performance counter information.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @return a list of <code>PerfCounterInfoInt</code>
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "QueryPerfCounterInt", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryPerfCounterInt", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfCounterIntRequestType")
    @ResponseWrapper(localName = "QueryPerfCounterIntResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfCounterIntResponse")
    public List<PerfCounterInfoInt> queryPerfCounterInt(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Enables statistics collection for the given counters.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param counterId IDs for the counters to enable
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "PerfEnableStat", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "PerfEnableStat", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerfEnableStatRequestType")
    @ResponseWrapper(localName = "PerfEnableStatResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerfEnableStatResponse")
    public void perfEnableStat(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "counterId", targetNamespace = "urn:internalvim25")
            List<Integer> counterId)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Disables statistics collection for the given counters.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param counterId IDs for the counters to disable
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "PerfDisableStat", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "PerfDisableStat", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerfDisableStatRequestType")
    @ResponseWrapper(localName = "PerfDisableStatResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerfDisableStatResponse")
    public void perfDisableStat(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "counterId", targetNamespace = "urn:internalvim25")
            List<Integer> counterId)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Adds a proxy service endpoint.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param endpoint the endpoint to add
     * @throws AlreadyExistsFaultMsg
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "AddEndpoint", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddEndpoint", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddEndpointRequestType")
    @ResponseWrapper(localName = "AddEndpointResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddEndpointResponse")
    public void addEndpoint(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "endpoint", targetNamespace = "urn:internalvim25")
            ProxyServiceEndpointSpec endpoint)
            throws AlreadyExistsFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Removes a proxy service endpoint.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param endpoint the endpoint to remove
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "RemoveEndpoint", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveEndpoint", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveEndpointRequestType")
    @ResponseWrapper(localName = "RemoveEndpointResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveEndpointResponse")
    public void removeEndpoint(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "endpoint", targetNamespace = "urn:internalvim25")
            ProxyServiceEndpointSpec endpoint)
            throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Estimates the database size.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param dbSizeParam parameters used for the estimate.
     * @return the database size estimate
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "EstimateDatabaseSize", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EstimateDatabaseSize", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EstimateDatabaseSizeRequestType")
    @ResponseWrapper(localName = "EstimateDatabaseSizeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EstimateDatabaseSizeResponse")
    public DatabaseSizeEstimate estimateDatabaseSize(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "dbSizeParam", targetNamespace = "urn:internalvim25")
            DatabaseSizeParam dbSizeParam)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Applies the given name and resource configuration.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param name name to be applied
     * @param config configuration changes to be applied.
     * @throws ConcurrentAccessFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "UpdateConfig", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateConfigRequestType")
    @ResponseWrapper(localName = "UpdateConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateConfigResponse")
    public void updateConfig(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25")
            String name,
            @WebParam(name = "config", targetNamespace = "urn:internalvim25")
            ResourceConfigSpec config)
            throws ConcurrentAccessFaultMsg, DuplicateNameFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Moves the given entities into the resource pool.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param list the entities to move.
     * @throws DuplicateNameFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "MoveIntoResourcePool", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MoveIntoResourcePool", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveIntoResourcePoolRequestType")
    @ResponseWrapper(localName = "MoveIntoResourcePoolResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveIntoResourcePoolResponse")
    public void moveIntoResourcePool(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "list", targetNamespace = "urn:internalvim25")
            List<ManagedObjectReference> list)
            throws DuplicateNameFaultMsg, InsufficientResourcesFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Updates the resource configuration of child entities.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param spec resource configuration specifications for the children.
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "UpdateChildResourceConfiguration", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateChildResourceConfiguration", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateChildResourceConfigurationRequestType")
    @ResponseWrapper(localName = "UpdateChildResourceConfigurationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateChildResourceConfigurationResponse")
    public void updateChildResourceConfiguration(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            List<ResourceConfigSpec> spec)
            throws InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Creates a child resource pool.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param name name of the new resource pool.
     * @param spec resource allocation of the new resource pool.
     * @return reference to the new resource pool.
     * @throws DuplicateNameFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "CreateResourcePool", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateResourcePool", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateResourcePoolRequestType")
    @ResponseWrapper(localName = "CreateResourcePoolResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateResourcePoolResponse")
    public ManagedObjectReference createResourcePool(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25")
            String name,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            ResourceConfigSpec spec)
            throws DuplicateNameFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /** 
     * Creates a child resource pool for a namespace.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param name name of the new resource pool.
     * @param spec resource allocation of the new resource pool.
     * @param namespaceId ID of the namespace
     * @return reference to the new resource pool.
     * @throws DuplicateNameFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateNamespaceResourcePool", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateNamespaceResourcePool", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNamespaceResourcePoolRequestType")
    @ResponseWrapper(localName = "CreateNamespaceResourcePoolResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNamespaceResourcePoolResponse")
    public ManagedObjectReference createNamespaceResourcePool(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25")
            String name,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            ResourceConfigSpec spec,
            @WebParam(name = "namespaceId", targetNamespace = "urn:internalvim25")
            String namespaceId)
            throws DuplicateNameFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Destroys the child resource pools.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "DestroyChildren", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DestroyChildren", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyChildrenRequestType")
    @ResponseWrapper(localName = "DestroyChildrenResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyChildrenResponse")
    public void destroyChildren(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Creates a child vApp.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param name name of the new vApp
     * @param resSpec resource configuration
     * @param configSpec vApp configuration
     * @param vmFolder folder for the virtual machines of the vApp.
     * @return reference to the new vApp.
     * @throws DuplicateNameFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg 
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "CreateVApp", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateVApp", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVAppRequestType")
    @ResponseWrapper(localName = "CreateVAppResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVAppResponse")
    public ManagedObjectReference createVApp(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25")
            String name,
            @WebParam(name = "resSpec", targetNamespace = "urn:internalvim25")
            ResourceConfigSpec resSpec,
            @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
            VAppConfigSpec configSpec,
            @WebParam(name = "vmFolder", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vmFolder)
            throws DuplicateNameFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Starts a task that creates a child virtual machine.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param config virtual machine specification
     * @param host host for the virtual machine
     * @return reference to the started task.
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws OutOfBoundsFaultMsg 
     * @throws RuntimeFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "CreateChildVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateChildVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateChildVMRequestType")
    @ResponseWrapper(localName = "CreateChildVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateChildVMTaskResponse")
    public ManagedObjectReference createChildVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "config", targetNamespace = "urn:internalvim25")
            VirtualMachineConfigSpec config,
            @WebParam(name = "host", targetNamespace = "urn:internalvim25")
            ManagedObjectReference host)
            throws FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, OutOfBoundsFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Starts a task that registers a child virtual machine from a configuration file.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param path path to the virtual machine configuration file.
     * @param name name of the virtual machine.
     * @param host host for the virtual machine.
     * @return reference to the started task.
     * @throws AlreadyExistsFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws NotFoundFaultMsg
     * @throws OutOfBoundsFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "RegisterChildVM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RegisterChildVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterChildVMRequestType")
    @ResponseWrapper(localName = "RegisterChildVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterChildVMTaskResponse")
    public ManagedObjectReference registerChildVMTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "path", targetNamespace = "urn:internalvim25")
            String path,
            @WebParam(name = "name", targetNamespace = "urn:internalvim25")
            String name,
            @WebParam(name = "host", targetNamespace = "urn:internalvim25")
            ManagedObjectReference host)
            throws AlreadyExistsFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, NotFoundFaultMsg, OutOfBoundsFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Imports a vApp.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @param spec specification of the import.
     * @param folder folder for the imported entity
     * @param host host on which the import takes place.
     * @return reference returned by the import
     * @throws DuplicateNameFaultMsg 
     * @throws FileFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws OutOfBoundsFaultMsg 
     * @throws RuntimeFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "ImportVApp", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ImportVApp", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportVAppRequestType")
    @ResponseWrapper(localName = "ImportVAppResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportVAppResponse")
    public ManagedObjectReference importVApp(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            ImportSpec spec,
            @WebParam(name = "folder", targetNamespace = "urn:internalvim25")
            ManagedObjectReference folder,
            @WebParam(name = "host", targetNamespace = "urn:internalvim25")
            ManagedObjectReference host)
            throws DuplicateNameFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, OutOfBoundsFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Queries the resource configuration options.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @return the resource configuration options
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "QueryResourceConfigOption", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryResourceConfigOption", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryResourceConfigOptionRequestType")
    @ResponseWrapper(localName = "QueryResourceConfigOptionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryResourceConfigOptionResponse")
    public ResourceConfigOption queryResourceConfigOption(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * Refreshes the runtime information.
     * 
     * @param _this reference to the managed object the operation is invoked on.
     * @throws RuntimeFaultFaultMsg 
     */
    @WebMethod(operationName = "RefreshRuntime", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshRuntime", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshRuntimeRequestType")
    @ResponseWrapper(localName = "RefreshRuntimeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshRuntimeResponse")
    public void refreshRuntime(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg
    ;

}
