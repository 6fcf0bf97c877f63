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
 * Web service operations of the internal vim25 port: registering and creating virtual machines, clusters, hosts,
 * datacenters, distributed switches and storage pods, and managing host based replication.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({
    // Listing the ObjectFactory makes JAXB add every type the factory can create to the context
    // built for this port, not only the classes reachable from the method signatures and wrapper
    // classes.
    com.solbevo.vim25hic.ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Register the virtual machine at this datastore path.
     * 
     * @param name The name of the virtual machine
     * @param pool The resource pool in which to run the virtual machine
     * @param asTemplate If true, mark the registered VM as a template
     * @param host The host on which to run the virtual machine
     * @param path The path to the vm
     * @return MoRef for the Task
     * @throws FileFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws OutOfBoundsFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     */
    @WebMethod(operationName = "RegisterVM_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RegisterVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterVMRequestType")
    @ResponseWrapper(localName = "RegisterVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterVMTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference registerVMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "path", targetNamespace = "urn:internalvim25")
        String path,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "asTemplate", targetNamespace = "urn:internalvim25")
        boolean asTemplate,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws AlreadyExistsFaultMsg, DuplicateNameFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, OutOfBoundsFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Registers the virtual machine at this datastore path for failover.
     * 
     * @param name The name of the virtual machine
     * @param pool The resource pool in which to run the virtual machine
     * @param host The host on which to run the virtual machine
     * @param path The path to the vm
     * @return MoRef for the Task
     * @throws FileFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws OutOfBoundsFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     */
    @WebMethod(operationName = "RegisterVmForFailover_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RegisterVmForFailover_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterVmForFailoverRequestType")
    @ResponseWrapper(localName = "RegisterVmForFailover_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterVmForFailoverTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference registerVmForFailoverTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "path", targetNamespace = "urn:internalvim25")
        String path,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws AlreadyExistsFaultMsg, DuplicateNameFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, OutOfBoundsFaultMsg, RuntimeFaultFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * Create a cluster and return the created cluster object.
     * 
     * @param name The name of the cluster
     * @param spec The initial cluster configuration specification
     * @return The cluster that was created.
     * @throws DuplicateNameFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateCluster", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateCluster", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateClusterRequestType")
    @ResponseWrapper(localName = "CreateClusterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateClusterResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference createCluster(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        ClusterConfigSpec spec)
        throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Create a cluster from an extended specification and return the created cluster object.
     * 
     * @param name The name of the cluster
     * @param spec The initial cluster configuration specification
     * @return The cluster that was created.
     * @throws DuplicateNameFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateClusterEx", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateClusterEx", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateClusterExRequestType")
    @ResponseWrapper(localName = "CreateClusterExResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateClusterExResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference createClusterEx(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        ClusterConfigSpecEx spec)
        throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Adds a stand-alone host to the inventory
     * 
     * @param spec details of host we are connecting to
     * @param compResSpec The configuration specification for the new <code>ComputeResource</code> object
     * @param addConnected Whether to add the host to the inventory even if it cannot be fully reached
     * @param license An optional license key
     * @return MoRef for the Task
     * @throws DuplicateNameFaultMsg
     * @throws HostConnectFaultFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddStandaloneHost_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddStandaloneHost_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddStandaloneHostRequestType")
    @ResponseWrapper(localName = "AddStandaloneHost_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddStandaloneHostTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference addStandaloneHostTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostConnectSpec spec,
        @WebParam(name = "compResSpec", targetNamespace = "urn:internalvim25")
        ComputeResourceConfigSpec compResSpec,
        @WebParam(name = "addConnected", targetNamespace = "urn:internalvim25")
        boolean addConnected,
        @WebParam(name = "license", targetNamespace = "urn:internalvim25")
        String license)
        throws DuplicateNameFaultMsg, HostConnectFaultFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Adds a stand-alone host to the inventory with admin access disabled.
     * 
     * @param spec details of host we are connecting to
     * @param compResSpec The configuration specification for the new <code>ComputeResource</code> object
     * @param addConnected Whether to add the host to the inventory even if it cannot be fully reached
     * @param license An optional license key
     * @return MoRef for the Task
     * @throws DuplicateNameFaultMsg
     * @throws HostConnectFaultFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "AddStandaloneHostWithAdminDisabled_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddStandaloneHostWithAdminDisabled_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddStandaloneHostWithAdminDisabledRequestType")
    @ResponseWrapper(localName = "AddStandaloneHostWithAdminDisabled_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddStandaloneHostWithAdminDisabledTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference addStandaloneHostWithAdminDisabledTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostConnectSpec spec,
        @WebParam(name = "compResSpec", targetNamespace = "urn:internalvim25")
        ComputeResourceConfigSpec compResSpec,
        @WebParam(name = "addConnected", targetNamespace = "urn:internalvim25")
        boolean addConnected,
        @WebParam(name = "license", targetNamespace = "urn:internalvim25")
        String license)
        throws DuplicateNameFaultMsg, HostConfigFaultFaultMsg, HostConnectFaultFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Create a datacenter and return the created Datacenter object.
     * 
     * @param name The name of the new Datacenter.
     * @return The new Datacenter object.
     * @throws DuplicateNameFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateDatacenter", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateDatacenter", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDatacenterRequestType")
    @ResponseWrapper(localName = "CreateDatacenterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDatacenterResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference createDatacenter(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name)
        throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Unregisters and destroys the managed object.
     * 
     * @return MoRef for the Task
     * @throws ConcurrentAccessFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UnregisterAndDestroy_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnregisterAndDestroy_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterAndDestroyRequestType")
    @ResponseWrapper(localName = "UnregisterAndDestroy_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterAndDestroyTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference unregisterAndDestroyTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws ConcurrentAccessFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Create a distributed virtual switch with the initial configuration specified in the spec.
     * 
     * @param spec Specification for the DVS.
     * @return MoRef for the Task
     * @throws DuplicateNameFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws NotFoundFaultMsg
     * @throws DvsFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws DvsNotAuthorizedFaultMsg
     */
    @WebMethod(operationName = "CreateDVS_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateDVS_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDVSRequestType")
    @ResponseWrapper(localName = "CreateDVS_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDVSTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference createDVSTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        DVSCreateSpec spec)
        throws DuplicateNameFaultMsg, DvsFaultFaultMsg, DvsNotAuthorizedFaultMsg, InvalidNameFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Create a storage pod with the given name.
     * 
     * @param name The name of the new storage pod.
     * @return The storage pod that was created.
     * @throws DuplicateNameFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateStoragePod", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateStoragePod", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateStoragePodRequestType")
    @ResponseWrapper(localName = "CreateStoragePodResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateStoragePodResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference createStoragePod(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name)
        throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Add a list of standalone hosts to the current folder.
     * 
     * @param newHosts The list of new hosts to add.
     * @param compResSpec The configuration specification for the new compute resources.
     * @param addConnected Whether to add the hosts even if they cannot be fully reached.
     * @return MoRef for the Task
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "BatchAddStandaloneHosts_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "BatchAddStandaloneHosts_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BatchAddStandaloneHostsRequestType")
    @ResponseWrapper(localName = "BatchAddStandaloneHosts_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BatchAddStandaloneHostsTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference batchAddStandaloneHostsTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "newHosts", targetNamespace = "urn:internalvim25")
        List<FolderNewHostSpec> newHosts,
        @WebParam(name = "compResSpec", targetNamespace = "urn:internalvim25")
        ComputeResourceConfigSpec compResSpec,
        @WebParam(name = "addConnected", targetNamespace = "urn:internalvim25")
        boolean addConnected)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Add a list of hosts to a cluster.
     * 
     * @param cluster The cluster to which the hosts are being added.
     * @param newHosts The list of new hosts to add.
     * @param existingHosts The list of existing hosts to move into the specified cluster.
     * @param compResSpec Configuration settings for the cluster being added to.
     * @param desiredState The desired state of the newly added hosts.
     * @return MoRef for the Task
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "BatchAddHostsToCluster_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "BatchAddHostsToCluster_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BatchAddHostsToClusterRequestType")
    @ResponseWrapper(localName = "BatchAddHostsToCluster_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BatchAddHostsToClusterTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference batchAddHostsToClusterTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        ManagedObjectReference cluster,
        @WebParam(name = "newHosts", targetNamespace = "urn:internalvim25")
        List<FolderNewHostSpec> newHosts,
        @WebParam(name = "existingHosts", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> existingHosts,
        @WebParam(name = "compResSpec", targetNamespace = "urn:internalvim25")
        ComputeResourceConfigSpec compResSpec,
        @WebParam(name = "desiredState", targetNamespace = "urn:internalvim25")
        String desiredState)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Verify that lifecycle remediation can be applied to a compute resource.
     * 
     * @param computeResource The compute resource to verify.
     * @param inventoryHosts The inventory hosts to include in the verification.
     * @param nonInventoryHosts The connect specs of hosts not in the inventory to include in the verification.
     * @return The result of the verification.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "VerifyLifecycleCompatibility", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "VerifyLifecycleCompatibility", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VerifyLifecycleCompatibilityRequestType")
    @ResponseWrapper(localName = "VerifyLifecycleCompatibilityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VerifyLifecycleCompatibilityResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public LifecycleOperationResult verifyLifecycleCompatibility(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "computeResource", targetNamespace = "urn:internalvim25")
        ManagedObjectReference computeResource,
        @WebParam(name = "inventoryHosts", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> inventoryHosts,
        @WebParam(name = "nonInventoryHosts", targetNamespace = "urn:internalvim25")
        List<HostConnectSpec> nonInventoryHosts)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * <b>Hbr:</b> Enable replication on the VM and configure it using the supplied spec.
     * 
     * @param vm The virtual machine to be replicated.
     * @param replicationSpec Configuration applied to the newly enabled replication.
     * @return MoRef for the Task
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws ReplicationConfigFaultFaultMsg
     * @throws ReplicationDiskConfigFaultFaultMsg
     * @throws ReplicationVmConfigFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws ConcurrentAccessFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebMethod(operationName = "HbrEnableReplication_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HbrEnableReplication_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrEnableReplicationRequestType")
    @ResponseWrapper(localName = "HbrEnableReplication_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrEnableReplicationTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference hbrEnableReplicationTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "replicationSpec", targetNamespace = "urn:internalvim25")
        ReplicationConfigSpec replicationSpec)
        throws ConcurrentAccessFaultMsg, DuplicateNameFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, ReplicationConfigFaultFaultMsg, ReplicationDiskConfigFaultFaultMsg, ReplicationVmConfigFaultFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * <b>Hbr:</b> Disable replication on the VM.
     * 
     * @param vm The virtual machine to be disabled.
     * @return MoRef for the Task
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws ReplicationConfigFaultFaultMsg
     * @throws ReplicationDiskConfigFaultFaultMsg
     * @throws ReplicationVmConfigFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws ConcurrentAccessFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebMethod(operationName = "HbrDisableReplication_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HbrDisableReplication_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrDisableReplicationRequestType")
    @ResponseWrapper(localName = "HbrDisableReplication_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrDisableReplicationTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference hbrDisableReplicationTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws ConcurrentAccessFaultMsg, DuplicateNameFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, ReplicationConfigFaultFaultMsg, ReplicationDiskConfigFaultFaultMsg, ReplicationVmConfigFaultFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * <b>Hbr:</b> Reconfigure replication on the VM.
     * 
     * @param vm The virtual machine to reconfigure.
     * @param replicationSpec Configuration applied to the current replication session.
     * @return MoRef for the Task
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws ReplicationConfigFaultFaultMsg
     * @throws ReplicationDiskConfigFaultFaultMsg
     * @throws ReplicationVmConfigFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws ConcurrentAccessFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebMethod(operationName = "HbrReconfigureReplication_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HbrReconfigureReplication_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrReconfigureReplicationRequestType")
    @ResponseWrapper(localName = "HbrReconfigureReplication_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrReconfigureReplicationTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference hbrReconfigureReplicationTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "replicationSpec", targetNamespace = "urn:internalvim25")
        ReplicationConfigSpec replicationSpec)
        throws ConcurrentAccessFaultMsg, DuplicateNameFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, ReplicationConfigFaultFaultMsg, ReplicationDiskConfigFaultFaultMsg, ReplicationVmConfigFaultFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * <b>Hbr:</b> Retrieve the current replication configuration for the virtual machine.
     * 
     * @param vm The virtual machine whose replication configuration is desired.
     * @return The current replication configuration.
     * @throws ReplicationConfigFaultFaultMsg
     * @throws ReplicationDiskConfigFaultFaultMsg
     * @throws ReplicationVmConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HbrRetrieveReplicationConfig", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HbrRetrieveReplicationConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrRetrieveReplicationConfigRequestType")
    @ResponseWrapper(localName = "HbrRetrieveReplicationConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrRetrieveReplicationConfigResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ReplicationConfigSpec hbrRetrieveReplicationConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws InvalidStateFaultMsg, ReplicationConfigFaultFaultMsg, ReplicationDiskConfigFaultFaultMsg, ReplicationVmConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * <b>Hbr:</b> Pause replication for a replication-enabled VM.
     * 
     * @param vm The virtual machine whose replication is to be paused.
     * @return MoRef for the Task
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws ReplicationConfigFaultFaultMsg
     * @throws ReplicationVmConfigFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws ConcurrentAccessFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebMethod(operationName = "HbrPauseReplication_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HbrPauseReplication_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrPauseReplicationRequestType")
    @ResponseWrapper(localName = "HbrPauseReplication_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HbrPauseReplicationTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference hbrPauseReplicationTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws ConcurrentAccessFaultMsg, DuplicateNameFaultMsg, FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, ReplicationConfigFaultFaultMsg, ReplicationVmConfigFaultFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

}
