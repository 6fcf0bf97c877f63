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

    // Every operation sends the same SOAPAction value. The server can only tell operations apart
    // by the body element, so the RequestWrapper localName must equal operationName.
    @WebMethod(operationName = "QueryUsedVlanIdInDvs", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QueryUsedVlanIdInDvs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryUsedVlanIdInDvsRequestType")
    @ResponseWrapper(localName = "QueryUsedVlanIdInDvsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryUsedVlanIdInDvsResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public java.util.List<java.lang.Integer> queryUsedVlanIdInDvs(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

    // operationName carries the _Task suffix and the Java name drops it. The wire name is what
    // counts, so keep them apart when adding similar methods.
    @WebMethod(operationName = "ReconfigureDvs_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReconfigureDvs_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureDvsRequestType")
    @ResponseWrapper(localName = "ReconfigureDvs_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureDvsTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference reconfigureDvsTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.DVSConfigSpec spec
    ) throws AlreadyExistsFaultMsg, ConcurrentAccessFaultMsg, DuplicateNameFaultMsg, DvsFaultFaultMsg, DvsNotAuthorizedFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, LimitExceededFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, ResourceNotAvailableFaultMsg, RuntimeFaultFaultMsg;

    // operation is a free-form String. Nothing on this side restricts its values, so an unknown
    // value is only rejected by the server, if at all.
    @WebMethod(operationName = "PerformDvsProductSpecOperation_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "PerformDvsProductSpecOperation_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerformDvsProductSpecOperationRequestType")
    @ResponseWrapper(localName = "PerformDvsProductSpecOperation_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerformDvsProductSpecOperationTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference performDvsProductSpecOperationTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "operation", targetNamespace = "urn:internalvim25")
        java.lang.String operation,
        @WebParam(name = "productSpec", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.DistributedVirtualSwitchProductSpec productSpec
    ) throws DvsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg;

    // Both _this and dvs are references. The ResourceInUse and InvalidHostState faults are
    // declared, so callers must handle them as checked exceptions.
    @WebMethod(operationName = "MergeDvs_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MergeDvs_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MergeDvsRequestType")
    @ResponseWrapper(localName = "MergeDvs_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MergeDvsTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference mergeDvsTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "dvs", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference dvs
    ) throws DvsFaultFaultMsg, InvalidHostStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

    // spec is a list without a wrapper element, so each entry becomes one repeated spec element. A
    // null list and an empty list both send no spec elements, and the server cannot tell them
    // apart.
    @WebMethod(operationName = "AddDVPortgroup_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddDVPortgroup_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddDVPortgroupRequestType")
    @ResponseWrapper(localName = "AddDVPortgroup_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddDVPortgroupTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference addDVPortgroupTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.DVPortgroupConfigSpec> spec
    ) throws DuplicateNameFaultMsg, DvsFaultFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg;

    // portKey repeats once per list entry, while destinationPortgroupKey is a single element.
    // Every listed port is sent against the same destination.
    @WebMethod(operationName = "MoveDVPort_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MoveDVPort_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveDVPortRequestType")
    @ResponseWrapper(localName = "MoveDVPort_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveDVPortTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference moveDVPortTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "portKey", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> portKey,
        @WebParam(name = "destinationPortgroupKey", targetNamespace = "urn:internalvim25")
        java.lang.String destinationPortgroupKey
    ) throws ConcurrentAccessFaultMsg, DvsFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // There is no @WebResult, so the response wrapper carries no value. Completion without a fault
    // is the only success signal.
    @WebMethod(operationName = "UpdateDvsCapability", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateDvsCapability", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDvsCapabilityRequestType")
    @ResponseWrapper(localName = "UpdateDvsCapabilityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDvsCapabilityResponse")
    public void updateDvsCapability(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "capability", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.DVSCapability capability
    ) throws DvsFaultFaultMsg, RuntimeFaultFaultMsg;

    // port is sent as repeated elements. The declared faults include ConcurrentAccessFaultMsg,
    // which callers have to catch separately from the other faults.
    @WebMethod(operationName = "ReconfigureDVPort_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReconfigureDVPort_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureDVPortRequestType")
    @ResponseWrapper(localName = "ReconfigureDVPort_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureDVPortTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference reconfigureDVPortTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "port", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.DVPortConfigSpec> port
    ) throws ConcurrentAccessFaultMsg, DvsFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

    // portKeys is sent as repeated elements. An empty or null list sends none, and the server sees
    // the same request in both cases.
    @WebMethod(operationName = "RefreshDVPortState", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshDVPortState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshDVPortStateRequestType")
    @ResponseWrapper(localName = "RefreshDVPortStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshDVPortStateResponse")
    public void refreshDVPortState(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "portKeys", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> portKeys
    ) throws DvsFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // hosts is a list of references sent as repeated elements. An empty list sends none.
    @WebMethod(operationName = "RectifyDvsHost_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RectifyDvsHost_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RectifyDvsHostRequestType")
    @ResponseWrapper(localName = "RectifyDvsHost_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RectifyDvsHostTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference rectifyDvsHostTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "hosts", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ManagedObjectReference> hosts
    ) throws DvsFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // configSpec is sent as repeated elements. This operation declares ConcurrentAccessFaultMsg
    // and NotFoundFaultMsg, which addNetworkResourcePool does not.
    @WebMethod(operationName = "UpdateNetworkResourcePool", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateNetworkResourcePool", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateNetworkResourcePoolRequestType")
    @ResponseWrapper(localName = "UpdateNetworkResourcePoolResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateNetworkResourcePoolResponse")
    public void updateNetworkResourcePool(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.DVSNetworkResourcePoolConfigSpec> configSpec
    ) throws ConcurrentAccessFaultMsg, DvsFaultFaultMsg, InvalidNameFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // This operation declares fewer faults than updateNetworkResourcePool. A NotFound fault would
    // arrive unmapped, as a SOAPFaultException.
    @WebMethod(operationName = "AddNetworkResourcePool", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddNetworkResourcePool", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddNetworkResourcePoolRequestType")
    @ResponseWrapper(localName = "AddNetworkResourcePoolResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddNetworkResourcePoolResponse")
    public void addNetworkResourcePool(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.DVSNetworkResourcePoolConfigSpec> configSpec
    ) throws DvsFaultFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg;

    // key repeats once per entry. As with the other list parameters, null and empty are
    // indistinguishable on the wire.
    @WebMethod(operationName = "RemoveNetworkResourcePool", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveNetworkResourcePool", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveNetworkResourcePoolRequestType")
    @ResponseWrapper(localName = "RemoveNetworkResourcePoolResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveNetworkResourcePoolResponse")
    public void removeNetworkResourcePool(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> key
    ) throws DvsFaultFaultMsg, InvalidNameFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

    // This is the only operation here that declares ConflictingConfigurationFaultMsg. Adding a
    // fault type to the server without listing it here leaves it unmapped.
    @WebMethod(operationName = "DvsReconfigureVmVnicNetworkResourcePool_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DvsReconfigureVmVnicNetworkResourcePool_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DvsReconfigureVmVnicNetworkResourcePoolRequestType")
    @ResponseWrapper(localName = "DvsReconfigureVmVnicNetworkResourcePool_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DvsReconfigureVmVnicNetworkResourcePoolTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference dvsReconfigureVmVnicNetworkResourcePoolTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.DvsVmVnicResourcePoolConfigSpec> configSpec
    ) throws ConcurrentAccessFaultMsg, ConflictingConfigurationFaultMsg, DvsFaultFaultMsg, InvalidNameFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

    // enable is a primitive boolean, so it is always sent. A caller cannot omit it to mean "leave
    // unchanged".
    @WebMethod(operationName = "EnableNetworkResourceManagement", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EnableNetworkResourceManagement", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableNetworkResourceManagementRequestType")
    @ResponseWrapper(localName = "EnableNetworkResourceManagementResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableNetworkResourceManagementResponse")
    public void enableNetworkResourceManagement(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "enable", targetNamespace = "urn:internalvim25")
        boolean enable
    ) throws DvsFaultFaultMsg, RuntimeFaultFaultMsg;

    // RollbackFailureFaultMsg is declared only on this operation. It must stay in the throws list
    // for it to be unmarshalled into a typed exception.
    @WebMethod(operationName = "DVSRollback_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DVSRollback_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSRollbackRequestType")
    @ResponseWrapper(localName = "DVSRollback_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSRollbackTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference dvsRollbackTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "entityBackup", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.EntityBackupConfig entityBackup
    ) throws DvsFaultFaultMsg, RollbackFailureFaultMsg, RuntimeFaultFaultMsg;

    // This takes a single spec, unlike addDVPortgroupTask, which takes a list. Both operations
    // declare the same faults.
    @WebMethod(operationName = "CreateDVPortgroup_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateDVPortgroup_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDVPortgroupRequestType")
    @ResponseWrapper(localName = "CreateDVPortgroup_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDVPortgroupTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference createDVPortgroupTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.DVPortgroupConfigSpec spec
    ) throws DuplicateNameFaultMsg, DvsFaultFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg;

    // healthCheckConfig is sent as repeated elements. An empty list sends none.
    @WebMethod(operationName = "UpdateDVSHealthCheckConfig_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateDVSHealthCheckConfig_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDVSHealthCheckConfigRequestType")
    @ResponseWrapper(localName = "UpdateDVSHealthCheckConfig_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDVSHealthCheckConfigTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference updateDVSHealthCheckConfigTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "healthCheckConfig", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.DVSHealthCheckConfig> healthCheckConfig
    ) throws DvsFaultFaultMsg, RuntimeFaultFaultMsg;

    // The result is a single reference. NotFoundFaultMsg is checked, so callers must handle it
    // explicitly.
    @WebMethod(operationName = "LookupDvPortGroup", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "LookupDvPortGroup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LookupDvPortGroupRequestType")
    @ResponseWrapper(localName = "LookupDvPortGroupResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LookupDvPortGroupResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference lookupDvPortGroup(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "portgroupKey", targetNamespace = "urn:internalvim25")
        java.lang.String portgroupKey
    ) throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // Only RuntimeFaultFaultMsg is declared here. Any other fault the server sends arrives as an
    // unchecked SOAPFaultException, so callers catching only the checked type will miss it.
    @WebMethod(operationName = "AddNsxPortgroup_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddNsxPortgroup_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddNsxPortgroupRequestType")
    @ResponseWrapper(localName = "AddNsxPortgroup_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddNsxPortgroupTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference addNsxPortgroupTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.DVPortgroupConfigSpec> spec
    ) throws RuntimeFaultFaultMsg;

    // Same as addNsxPortgroupTask. Only RuntimeFaultFaultMsg is mapped, and every other fault
    // surfaces as an unchecked SOAPFaultException.
    @WebMethod(operationName = "ReconfigureNsxPortgroup_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReconfigureNsxPortgroup_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureNsxPortgroupRequestType")
    @ResponseWrapper(localName = "ReconfigureNsxPortgroup_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureNsxPortgroupTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference reconfigureNsxPortgroupTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.DVPortgroupConfigSpec> spec
    ) throws RuntimeFaultFaultMsg;

    // Same as addNsxPortgroupTask. Only RuntimeFaultFaultMsg is mapped to a checked exception.
    @WebMethod(operationName = "RemoveNsxPortgroup_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveNsxPortgroup_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveNsxPortgroupRequestType")
    @ResponseWrapper(localName = "RemoveNsxPortgroup_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveNsxPortgroupTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public com.solbevo.vim25hic.ManagedObjectReference removeNsxPortgroupTask(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "portgroupKey", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> portgroupKey
    ) throws RuntimeFaultFaultMsg;

    // Only RuntimeFaultFaultMsg is declared. The reply has no body value, so success is signalled
    // only by the absence of a fault.
    @WebMethod(operationName = "DrsConfigureWorkloadCharacterization", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DrsConfigureWorkloadCharacterization", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DrsConfigureWorkloadCharacterizationRequestType")
    @ResponseWrapper(localName = "DrsConfigureWorkloadCharacterizationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DrsConfigureWorkloadCharacterizationResponse")
    public void drsConfigureWorkloadCharacterization(

        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(name = "param", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.DrsWorkloadCharacterization> param
    ) throws RuntimeFaultFaultMsg;
}
