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
 * This interface is a JAX-WS service endpoint interface: the name becomes the WSDL port type, and
 * the target namespace must match the one used by every parameter, result and wrapper element
 * below. If only some of them change, requests no longer match the service's schema and are
 * rejected or bound with missing values.
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Listing ObjectFactory makes JAXB include it, and every type it can create, in the binding
    // context built for this interface. Types that appear in no method signature, such as subtypes
    // placed inside the declared spec, port data or config spec lists, can then be marshalled and
    // unmarshalled. Without this entry, such values fail to serialise, or are read back as their
    // declared base type. New types must be reachable from ObjectFactory, or be listed here, to be
    // usable in these calls.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HostNetworkResource>
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DVSManagerQueryHostNetworkResource", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DVSManagerQueryHostNetworkResource", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSManagerQueryHostNetworkResourceRequestType")
    @ResponseWrapper(localName = "DVSManagerQueryHostNetworkResourceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DVSManagerQueryHostNetworkResourceResponse")
    public List<HostNetworkResource> dvsManagerQueryHostNetworkResource(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "networkId", targetNamespace = "urn:internalvim25")
        List<String> networkId)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.VwirePort>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVwirePort", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVwirePort", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVwirePortRequestType")
    @ResponseWrapper(localName = "QueryVwirePortResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVwirePortResponse")
    public List<VwirePort> queryVwirePort(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "network", targetNamespace = "urn:internalvim25")
        ManagedObjectReference network,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.VirtualDeviceConfigSpec>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryDeviceChangeForTargetHost", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryDeviceChangeForTargetHost", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDeviceChangeForTargetHostRequestType")
    @ResponseWrapper(localName = "QueryDeviceChangeForTargetHostResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDeviceChangeForTargetHostResponse")
    public List<VirtualDeviceConfigSpec> queryDeviceChangeForTargetHost(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @return
     *     returns java.lang.String
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryNetworkIdForTargetHost", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryNetworkIdForTargetHost", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryNetworkIdForTargetHostRequestType")
    @ResponseWrapper(localName = "QueryNetworkIdForTargetHostResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryNetworkIdForTargetHostResponse")
    public String queryNetworkIdForTargetHost(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "dvpgKey", targetNamespace = "urn:internalvim25")
        String dvpgKey,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws DvsFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSCreateDVS", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSCreateDVS", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSCreateDVSRequestType")
    @ResponseWrapper(localName = "HostDVSCreateDVSResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSCreateDVSResponse")
    public void hostDVSCreateDVS(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostDVSCreateSpec spec)
        throws AlreadyExistsFaultMsg, DvsFaultFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws DvsFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws ResourceInUseFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSRemoveDVS", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSRemoveDVS", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSRemoveDVSRequestType")
    @ResponseWrapper(localName = "HostDVSRemoveDVSResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSRemoveDVSResponse")
    public void hostDVSRemoveDVS(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid)
        throws DvsFaultFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws DvsFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSReconfigure", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSReconfigure", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSReconfigureRequestType")
    @ResponseWrapper(localName = "HostDVSReconfigureResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSReconfigureResponse")
    public void hostDVSReconfigure(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostDVSConfigSpec spec)
        throws DvsFaultFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws LimitExceededFaultMsg
     * @throws NotFoundFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSUpdatePorts", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSUpdatePorts", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSUpdatePortsRequestType")
    @ResponseWrapper(localName = "HostDVSUpdatePortsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSUpdatePortsResponse")
    public void hostDVSUpdatePorts(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "portData", targetNamespace = "urn:internalvim25")
        List<HostDVSPortData> portData)
        throws LimitExceededFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSDeletePorts", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSDeletePorts", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSDeletePortsRequestType")
    @ResponseWrapper(localName = "HostDVSDeletePortsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSDeletePortsResponse")
    public void hostDVSDeletePorts(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "portSpec", targetNamespace = "urn:internalvim25")
        List<HostDVSPortDeleteSpec> portSpec)
        throws NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSResetPort", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSResetPort", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSResetPortRequestType")
    @ResponseWrapper(localName = "HostDVSResetPortResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSResetPortResponse")
    public void hostDVSResetPort(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "portSpec", targetNamespace = "urn:internalvim25")
        List<HostDVSPortResetSpec> portSpec)
        throws NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HostDVSPortData>
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSGetPortState", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostDVSGetPortState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSGetPortStateRequestType")
    @ResponseWrapper(localName = "HostDVSGetPortStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSGetPortStateResponse")
    public List<HostDVSPortData> hostDVSGetPortState(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "portKeys", targetNamespace = "urn:internalvim25")
        List<String> portKeys,
        @WebParam(name = "option", targetNamespace = "urn:internalvim25")
        String option)
        throws NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSClonePort", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSClonePort", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSClonePortRequestType")
    @ResponseWrapper(localName = "HostDVSClonePortResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSClonePortResponse")
    public void hostDVSClonePort(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "ports", targetNamespace = "urn:internalvim25")
        List<HostDVSPortCloneSpec> ports)
        throws NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return
     *     returns com.solbevo.vim25hic.HostDVSConfigSpec
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveDvsConfigSpec", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveDvsConfigSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDvsConfigSpecRequestType")
    @ResponseWrapper(localName = "RetrieveDvsConfigSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDvsConfigSpecResponse")
    public HostDVSConfigSpec retrieveDvsConfigSpec(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid)
        throws DvsFaultFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws DvsFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @WebMethod(operationName = "HostDVSUpdateDVPortgroups", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSUpdateDVPortgroups", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSUpdateDVPortgroupsRequestType")
    @ResponseWrapper(localName = "HostDVSUpdateDVPortgroupsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSUpdateDVPortgroupsResponse")
    public void hostDVSUpdateDVPortgroups(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        List<HostDVPortgroupConfigSpec> configSpec)
        throws AlreadyExistsFaultMsg, DvsFaultFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return
     *     returns java.util.List<String>
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(operationName = "RetrieveDVPortgroup", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveDVPortgroup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDVPortgroupRequestType")
    @ResponseWrapper(localName = "RetrieveDVPortgroupResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDVPortgroupResponse")
    public List<String> retrieveDVPortgroup(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid)
        throws NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HostDVPortgroupConfigSpec>
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveDVPortgroupConfigSpec", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveDVPortgroupConfigSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDVPortgroupConfigSpecRequestType")
    @ResponseWrapper(localName = "RetrieveDVPortgroupConfigSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDVPortgroupConfigSpecResponse")
    public List<HostDVPortgroupConfigSpec> retrieveDVPortgroupConfigSpec(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "portgroupKey", targetNamespace = "urn:internalvim25")
        List<String> portgroupKey)
        throws DvsFaultFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws DvsFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @WebMethod(operationName = "LoadDVPort", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "LoadDVPort", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoadDVPortRequestType")
    @ResponseWrapper(localName = "LoadDVPortResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoadDVPortResponse")
    public void loadDVPort(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "portKey", targetNamespace = "urn:internalvim25")
        String portKey,
        @WebParam(name = "filePath", targetNamespace = "urn:internalvim25")
        String filePath)
        throws AlreadyExistsFaultMsg, DvsFaultFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return
     *     returns java.util.List<String>
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(operationName = "RetrieveDVPort", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveDVPort", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDVPortRequestType")
    @ResponseWrapper(localName = "RetrieveDVPortResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDVPortResponse")
    public List<String> retrieveDVPort(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid)
        throws NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws LimitExceededFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSSetPorts", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSSetPorts", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetPortsRequestType")
    @ResponseWrapper(localName = "HostDVSSetPortsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetPortsResponse")
    public void hostDVSSetPorts(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "portData", targetNamespace = "urn:internalvim25")
        List<HostDVSPortData> portData)
        throws DvsFaultFaultMsg, LimitExceededFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSSetDVPortgroups", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSSetDVPortgroups", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetDVPortgroupsRequestType")
    @ResponseWrapper(localName = "HostDVSSetDVPortgroupsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetDVPortgroupsResponse")
    public void hostDVSSetDVPortgroups(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "switchUuid", targetNamespace = "urn:internalvim25")
        String switchUuid,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        List<HostDVPortgroupConfigSpec> configSpec)
        throws DvsFaultFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSSetDVS", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSSetDVS", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetDVSRequestType")
    @ResponseWrapper(localName = "HostDVSSetDVSResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetDVSResponse")
    public void hostDVSSetDVS(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        List<HostDVSCreateSpec> spec)
        throws DvsFaultFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @WebMethod(operationName = "HostDVSSetDVSList", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDVSSetDVSList", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetDVSListRequestType")
    @ResponseWrapper(localName = "HostDVSSetDVSListResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetDVSListResponse")
    public void hostDVSSetDVSList(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "uuid", targetNamespace = "urn:internalvim25")
        List<String> uuid)
        throws DvsFaultFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

}
