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
 * This interface is a JAX-WS service endpoint interface, so every operation on it is a SOAP call.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({ ObjectFactory.class })
public interface InternalVimPortType {


    /**
     * 
     * @param config
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateConsoleIpRouteConfig", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateConsoleIpRouteConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateConsoleIpRouteConfigRequestType")
    @ResponseWrapper(localName = "UpdateConsoleIpRouteConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateConsoleIpRouteConfigResponse")
    public void updateConsoleIpRouteConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        HostIpRouteConfig config)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param config
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateIpRouteTableConfig", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateIpRouteTableConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIpRouteTableConfigRequestType")
    @ResponseWrapper(localName = "UpdateIpRouteTableConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIpRouteTableConfigResponse")
    public void updateIpRouteTableConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        HostIpRouteTableConfig config)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param vswitchName
     * @param _this
     * @throws ResourceInUseFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @WebMethod(operationName = "AddVirtualSwitch", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddVirtualSwitch", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddVirtualSwitchRequestType")
    @ResponseWrapper(localName = "AddVirtualSwitchResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddVirtualSwitchResponse")
    public void addVirtualSwitch(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vswitchName", targetNamespace = "urn:internalvim25")
        String vswitchName,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostVirtualSwitchSpec spec)
        throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vswitchName
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws ResourceInUseFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveVirtualSwitch", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveVirtualSwitch", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveVirtualSwitchRequestType")
    @ResponseWrapper(localName = "RemoveVirtualSwitchResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveVirtualSwitchResponse")
    public void removeVirtualSwitch(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vswitchName", targetNamespace = "urn:internalvim25")
        String vswitchName)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param vswitchName
     * @param _this
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws ResourceInUseFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateVirtualSwitch", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateVirtualSwitch", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVirtualSwitchRequestType")
    @ResponseWrapper(localName = "UpdateVirtualSwitchResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVirtualSwitchResponse")
    public void updateVirtualSwitch(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vswitchName", targetNamespace = "urn:internalvim25")
        String vswitchName,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostVirtualSwitchSpec spec)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param portgrp
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @WebMethod(operationName = "AddPortGroup", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddPortGroup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddPortGroupRequestType")
    @ResponseWrapper(localName = "AddPortGroupResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddPortGroupResponse")
    public void addPortGroup(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "portgrp", targetNamespace = "urn:internalvim25")
        HostPortGroupSpec portgrp)
        throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param pgName
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws ResourceInUseFaultMsg
     */
    @WebMethod(operationName = "RemovePortGroup", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemovePortGroup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemovePortGroupRequestType")
    @ResponseWrapper(localName = "RemovePortGroupResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemovePortGroupResponse")
    public void removePortGroup(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pgName", targetNamespace = "urn:internalvim25")
        String pgName)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param pgName
     * @param portgrp
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @WebMethod(operationName = "UpdatePortGroup", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdatePortGroup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdatePortGroupRequestType")
    @ResponseWrapper(localName = "UpdatePortGroupResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdatePortGroupResponse")
    public void updatePortGroup(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pgName", targetNamespace = "urn:internalvim25")
        String pgName,
        @WebParam(name = "portgrp", targetNamespace = "urn:internalvim25")
        HostPortGroupSpec portgrp)
        throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param device
     * @param linkSpeed
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "UpdatePhysicalNicLinkSpeed", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdatePhysicalNicLinkSpeed", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdatePhysicalNicLinkSpeedRequestType")
    @ResponseWrapper(localName = "UpdatePhysicalNicLinkSpeedResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdatePhysicalNicLinkSpeedResponse")
    public void updatePhysicalNicLinkSpeed(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "device", targetNamespace = "urn:internalvim25")
        String device,
        @WebParam(name = "linkSpeed", targetNamespace = "urn:internalvim25")
        PhysicalNicLinkInfo linkSpeed)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param device
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.PhysicalNicHintInfo>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "QueryNetworkHint", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryNetworkHint", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryNetworkHintRequestType")
    @ResponseWrapper(localName = "QueryNetworkHintResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryNetworkHintResponse")
    public List<PhysicalNicHintInfo> queryNetworkHint(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "device", targetNamespace = "urn:internalvim25")
        List<String> device)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param nic
     * @param portgroup
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws InvalidStateFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @WebMethod(operationName = "AddVirtualNic", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AddVirtualNic", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddVirtualNicRequestType")
    @ResponseWrapper(localName = "AddVirtualNicResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddVirtualNicResponse")
    public String addVirtualNic(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "portgroup", targetNamespace = "urn:internalvim25")
        String portgroup,
        @WebParam(name = "nic", targetNamespace = "urn:internalvim25")
        HostVirtualNicSpec nic)
        throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param device
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveVirtualNic", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveVirtualNic", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveVirtualNicRequestType")
    @ResponseWrapper(localName = "RemoveVirtualNicResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveVirtualNicResponse")
    public void removeVirtualNic(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "device", targetNamespace = "urn:internalvim25")
        String device)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param device
     * @param _this
     * @param nic
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateVirtualNic", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateVirtualNic", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVirtualNicRequestType")
    @ResponseWrapper(localName = "UpdateVirtualNicResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVirtualNicResponse")
    public void updateVirtualNic(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "device", targetNamespace = "urn:internalvim25")
        String device,
        @WebParam(name = "nic", targetNamespace = "urn:internalvim25")
        HostVirtualNicSpec nic)
        throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param nic
     * @param portgroup
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "AddServiceConsoleVirtualNic", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AddServiceConsoleVirtualNic", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddServiceConsoleVirtualNicRequestType")
    @ResponseWrapper(localName = "AddServiceConsoleVirtualNicResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddServiceConsoleVirtualNicResponse")
    public String addServiceConsoleVirtualNic(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "portgroup", targetNamespace = "urn:internalvim25")
        String portgroup,
        @WebParam(name = "nic", targetNamespace = "urn:internalvim25")
        HostVirtualNicSpec nic)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param device
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws ResourceInUseFaultMsg
     */
    @WebMethod(operationName = "RemoveServiceConsoleVirtualNic", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveServiceConsoleVirtualNic", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveServiceConsoleVirtualNicRequestType")
    @ResponseWrapper(localName = "RemoveServiceConsoleVirtualNicResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveServiceConsoleVirtualNicResponse")
    public void removeServiceConsoleVirtualNic(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "device", targetNamespace = "urn:internalvim25")
        String device)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param device
     * @param _this
     * @param nic
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws ResourceInUseFaultMsg
     */
    @WebMethod(operationName = "UpdateServiceConsoleVirtualNic", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateServiceConsoleVirtualNic", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateServiceConsoleVirtualNicRequestType")
    @ResponseWrapper(localName = "UpdateServiceConsoleVirtualNicResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateServiceConsoleVirtualNicResponse")
    public void updateServiceConsoleVirtualNic(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "device", targetNamespace = "urn:internalvim25")
        String device,
        @WebParam(name = "nic", targetNamespace = "urn:internalvim25")
        HostVirtualNicSpec nic)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param device
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "RestartServiceConsoleVirtualNic", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RestartServiceConsoleVirtualNic", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RestartServiceConsoleVirtualNicRequestType")
    @ResponseWrapper(localName = "RestartServiceConsoleVirtualNicResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RestartServiceConsoleVirtualNicResponse")
    public void restartServiceConsoleVirtualNic(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "device", targetNamespace = "urn:internalvim25")
        String device)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RefreshNetworkSystem", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshNetworkSystem", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshNetworkSystemRequestType")
    @ResponseWrapper(localName = "RefreshNetworkSystemResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshNetworkSystemResponse")
    public void refreshNetworkSystem(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param methodName
     * @param param2
     * @param param3
     * @param param1
     * @param _this
     * @param param4
     * @param timeout
     * @param transactionId
     * @return
     *     returns java.lang.Object
     * @throws RuntimeFaultFaultMsg
     * @throws VimFaultFaultMsg
     */
    @WebMethod(operationName = "InvokeHostNetworkTransactionCall", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "InvokeHostNetworkTransactionCall", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InvokeHostNetworkTransactionCallRequestType")
    @ResponseWrapper(localName = "InvokeHostNetworkTransactionCallResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InvokeHostNetworkTransactionCallResponse")
    public Object invokeHostNetworkTransactionCall(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "transactionId", targetNamespace = "urn:internalvim25")
        String transactionId,
        @WebParam(name = "timeout", targetNamespace = "urn:internalvim25")
        int timeout,
        @WebParam(name = "methodName", targetNamespace = "urn:internalvim25")
        String methodName,
        @WebParam(name = "param1", targetNamespace = "urn:internalvim25")
        Object param1,
        @WebParam(name = "param2", targetNamespace = "urn:internalvim25")
        Object param2,
        @WebParam(name = "param3", targetNamespace = "urn:internalvim25")
        Object param3,
        @WebParam(name = "param4", targetNamespace = "urn:internalvim25")
        Object param4)
        throws RuntimeFaultFaultMsg, VimFaultFaultMsg
    ;

    /**
     * 
     * @param transactionId
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CommitNetworkTransaction", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CommitNetworkTransaction", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CommitNetworkTransactionRequestType")
    @ResponseWrapper(localName = "CommitNetworkTransactionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CommitNetworkTransactionResponse")
    public void commitNetworkTransaction(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "transactionId", targetNamespace = "urn:internalvim25")
        String transactionId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param operation
     * @param opaqueNetworkData
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HostOpaqueNetworkData>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "PerformHostOpaqueNetworkDataOperation", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PerformHostOpaqueNetworkDataOperation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerformHostOpaqueNetworkDataOperationRequestType")
    @ResponseWrapper(localName = "PerformHostOpaqueNetworkDataOperationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerformHostOpaqueNetworkDataOperationResponse")
    public List<HostOpaqueNetworkData> performHostOpaqueNetworkDataOperation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "operation", targetNamespace = "urn:internalvim25")
        String operation,
        @WebParam(name = "opaqueNetworkData", targetNamespace = "urn:internalvim25")
        List<HostOpaqueNetworkData> opaqueNetworkData)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param id
     * @param _this
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "SetNsxTransportNodeId", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetNsxTransportNodeId", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetNsxTransportNodeIdRequestType")
    @ResponseWrapper(localName = "SetNsxTransportNodeIdResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetNsxTransportNodeIdResponse")
    public void setNsxTransportNodeId(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        String id)
        throws PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param createSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws HostConfigFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidHostStateFaultMsg
     */
    @WebMethod(operationName = "CreateNvdimmNamespace_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateNvdimmNamespace_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNvdimmNamespaceRequestType")
    @ResponseWrapper(localName = "CreateNvdimmNamespace_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNvdimmNamespaceTaskResponse")
    public ManagedObjectReference createNvdimmNamespaceTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "createSpec", targetNamespace = "urn:internalvim25")
        NvdimmNamespaceCreateSpec createSpec)
        throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, InvalidHostStateFaultMsg, RuntimeFaultFaultMsg
    ;

}
