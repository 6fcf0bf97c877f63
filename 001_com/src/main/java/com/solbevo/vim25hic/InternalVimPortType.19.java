package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Port type of the internal VIM web service.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({
    // Listing ObjectFactory here makes the JAX-WS runtime add it to the JAXB context built for
    // this port. Types reachable from it are then bound as well, even if no method signature names
    // them, such as the wrapper classes given only by name in the request and response
    // annotations. If it is removed, any type reachable only through this factory is missing from
    // the context. Marshalling or unmarshalling it, including as an xsi:type subtype in a returned
    // list, can then fail at run time rather than at compile time.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param datacenter
     * @param instanceUuid
     * @param _this
     * @param vmSearch
     * @param uuid
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FindByUuid", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindByUuid", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindByUuidRequestType")
    @ResponseWrapper(localName = "FindByUuidResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindByUuidResponse")
    public ManagedObjectReference findByUuid(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "uuid", targetNamespace = "urn:internalvim25")
        String uuid,
        @WebParam(name = "vmSearch", targetNamespace = "urn:internalvim25")
        boolean vmSearch,
        @WebParam(name = "instanceUuid", targetNamespace = "urn:internalvim25")
        Boolean instanceUuid)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Finds the virtual machine or host at the given datastore path.
     * 
     * @param datacenter The datacenter of the entity to find.
     * @param path The path to the file.
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidDatastoreFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FindByDatastorePath", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindByDatastorePath", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindByDatastorePathRequestType")
    @ResponseWrapper(localName = "FindByDatastorePathResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindByDatastorePathResponse")
    public ManagedObjectReference findByDatastorePath(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "path", targetNamespace = "urn:internalvim25")
        String path)
        throws InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param datacenter
     * @param dnsName
     * @param vmSearch
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FindByDnsName", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindByDnsName", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindByDnsNameRequestType")
    @ResponseWrapper(localName = "FindByDnsNameResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindByDnsNameResponse")
    public ManagedObjectReference findByDnsName(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "dnsName", targetNamespace = "urn:internalvim25")
        String dnsName,
        @WebParam(name = "vmSearch", targetNamespace = "urn:internalvim25")
        boolean vmSearch)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param datacenter
     * @param ip
     * @param vmSearch
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FindByIp", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindByIp", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindByIpRequestType")
    @ResponseWrapper(localName = "FindByIpResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindByIpResponse")
    public ManagedObjectReference findByIp(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "ip", targetNamespace = "urn:internalvim25")
        String ip,
        @WebParam(name = "vmSearch", targetNamespace = "urn:internalvim25")
        boolean vmSearch)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Finds an entity by its absolute inventory path.
     * 
     * @param _this
     * @param inventoryPath the absolute inventory path of the entity.
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FindByInventoryPath", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindByInventoryPath", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindByInventoryPathRequestType")
    @ResponseWrapper(localName = "FindByInventoryPathResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindByInventoryPathResponse")
    public ManagedObjectReference findByInventoryPath(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "inventoryPath", targetNamespace = "urn:internalvim25")
        String inventoryPath)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Find a child with the specified name in a given entity.
     * 
     * @param _this
     * @param entity the entity that may have a child with the given name
     * @param name the name of the child
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FindChild", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindChild", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindChildRequestType")
    @ResponseWrapper(localName = "FindChildResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindChildResponse")
    public ManagedObjectReference findChild(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param datacenter
     * @param instanceUuid
     * @param _this
     * @param vmSearch
     * @param uuid
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FindAllByUuid", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindAllByUuid", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindAllByUuidRequestType")
    @ResponseWrapper(localName = "FindAllByUuidResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindAllByUuidResponse")
    public List<ManagedObjectReference> findAllByUuid(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "uuid", targetNamespace = "urn:internalvim25")
        String uuid,
        @WebParam(name = "vmSearch", targetNamespace = "urn:internalvim25")
        boolean vmSearch,
        @WebParam(name = "instanceUuid", targetNamespace = "urn:internalvim25")
        Boolean instanceUuid)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param datacenter
     * @param dnsName
     * @param vmSearch
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FindAllByDnsName", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindAllByDnsName", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindAllByDnsNameRequestType")
    @ResponseWrapper(localName = "FindAllByDnsNameResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindAllByDnsNameResponse")
    public List<ManagedObjectReference> findAllByDnsName(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "dnsName", targetNamespace = "urn:internalvim25")
        String dnsName,
        @WebParam(name = "vmSearch", targetNamespace = "urn:internalvim25")
        boolean vmSearch)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param datacenter
     * @param ip
     * @param vmSearch
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FindAllByIp", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindAllByIp", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindAllByIpRequestType")
    @ResponseWrapper(localName = "FindAllByIpResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindAllByIpResponse")
    public List<ManagedObjectReference> findAllByIp(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "ip", targetNamespace = "urn:internalvim25")
        String ip,
        @WebParam(name = "vmSearch", targetNamespace = "urn:internalvim25")
        boolean vmSearch)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ServiceEndpoint>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryServiceEndpointList", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryServiceEndpointList", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryServiceEndpointListRequestType")
    @ResponseWrapper(localName = "QueryServiceEndpointListResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryServiceEndpointListResponse")
    public List<ServiceEndpoint> queryServiceEndpointList(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param endpoint
     * @throws AlreadyExistsFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RegisterService", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RegisterService", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterServiceRequestType")
    @ResponseWrapper(localName = "RegisterServiceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterServiceResponse")
    public void registerService(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "endpoint", targetNamespace = "urn:internalvim25")
        ServiceEndpoint endpoint)
        throws AlreadyExistsFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param serviceKey
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UnregisterService", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnregisterService", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterServiceRequestType")
    @ResponseWrapper(localName = "UnregisterServiceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterServiceResponse")
    public void unregisterService(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "serviceKey", targetNamespace = "urn:internalvim25")
        String serviceKey)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Get the current server time.
     * 
     * @param _this
     * @return
     *     returns javax.xml.datatype.XMLGregorianCalendar
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CurrentTime", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CurrentTime", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CurrentTimeRequestType")
    @ResponseWrapper(localName = "CurrentTimeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CurrentTimeResponse")
    public XMLGregorianCalendar currentTime(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Get the service content.
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ServiceContent
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveServiceContent", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveServiceContent", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveServiceContentRequestType")
    @ResponseWrapper(localName = "RetrieveServiceContentResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveServiceContentResponse")
    public ServiceContent retrieveServiceContent(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.InternalServiceInstanceContent
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveInternalContent", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveInternalContent", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveInternalContentRequestType")
    @ResponseWrapper(localName = "RetrieveInternalContentResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveInternalContentResponse")
    public InternalServiceInstanceContent retrieveInternalContent(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Validates migration compatibility for a given resource pool or host for a given set of VMs.
     * 
     * @param state The power state of the VMs to check for.
     * @param pool The resource pool to check for.
     * @param vm The list of VMs for which migration compatibility is checked.
     * @param host The host to check for.
     * @param testType The tests to perform.
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.Event>
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ValidateMigration", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ValidateMigration", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateMigrationRequestType")
    @ResponseWrapper(localName = "ValidateMigrationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateMigrationResponse")
    public List<Event> validateMigration(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> vm,
        @WebParam(name = "state", targetNamespace = "urn:internalvim25")
        VirtualMachinePowerState state,
        @WebParam(name = "testType", targetNamespace = "urn:internalvim25")
        List<String> testType,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Determines whether a virtual machine can be migrated with vMotion to a set of target hosts.
     * 
     * @param vm VirtualMachine to be migrated. 
     * @param _this
     * @param host A set of hosts to consider as potential migration destinations. 
     * @param compatibility The types of compatibility checks to perform.
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HostVMotionCompatibility>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVMotionCompatibility", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVMotionCompatibility", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVMotionCompatibilityRequestType")
    @ResponseWrapper(localName = "QueryVMotionCompatibilityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVMotionCompatibilityResponse")
    public List<HostVMotionCompatibility> queryVMotionCompatibility(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> host,
        @WebParam(name = "compatibility", targetNamespace = "urn:internalvim25")
        List<String> compatibility)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieve content about product components.
     * 
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ProductComponentInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveProductComponents", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveProductComponents", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveProductComponentsRequestType")
    @ResponseWrapper(localName = "RetrieveProductComponentsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveProductComponentsResponse")
    public List<ProductComponentInfo> retrieveProductComponents(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries the list of services provided by the ServiceManager.
     * 
     * @param _this
     * @param serviceName 
     *     The name of the service to query.
     * @param location 
     *     Locations used to filter the returned list.
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ServiceManagerServiceInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryServiceList", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryServiceList", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryServiceListRequestType")
    @ResponseWrapper(localName = "QueryServiceListResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryServiceListResponse")
    public List<ServiceManagerServiceInfo> queryServiceList(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "serviceName", targetNamespace = "urn:internalvim25")
        String serviceName,
        @WebParam(name = "location", targetNamespace = "urn:internalvim25")
        List<String> location)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param message
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateServiceMessage", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateServiceMessage", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateServiceMessageRequestType")
    @ResponseWrapper(localName = "UpdateServiceMessageResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateServiceMessageResponse")
    public void updateServiceMessage(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "message", targetNamespace = "urn:internalvim25")
        String message)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Get the session object associated with the given token.
     * 
     * @param _this
     * @param locale
     * @return
     *     returns com.solbevo.vim25hic.UserSession
     * @throws InvalidLocaleFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "LoginByToken", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LoginByToken", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginByTokenRequestType")
    @ResponseWrapper(localName = "LoginByTokenResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginByTokenResponse")
    public UserSession loginByToken(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "locale", targetNamespace = "urn:internalvim25")
        String locale)
        throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param userName The username for the login information
     * @param password The password for the login information
     * @param locale User's locale for session.
     * @return
     *     returns com.solbevo.vim25hic.UserSession
     * @throws InvalidLocaleFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Login", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "Login", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginRequestType")
    @ResponseWrapper(localName = "LoginResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginResponse")
    public UserSession login(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "userName", targetNamespace = "urn:internalvim25")
        String userName,
        @WebParam(name = "password", targetNamespace = "urn:internalvim25")
        String password,
        @WebParam(name = "locale", targetNamespace = "urn:internalvim25")
        String locale)
        throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param base64Token The base64 encoded sspi token
     * @param locale User's locale for session.
     * @return
     *     returns com.solbevo.vim25hic.UserSession
     * @throws InvalidLocaleFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws SSPIChallengeFaultMsg
     */
    @WebMethod(operationName = "LoginBySSPI", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LoginBySSPI", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginBySSPIRequestType")
    @ResponseWrapper(localName = "LoginBySSPIResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginBySSPIResponse")
    public UserSession loginBySSPI(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "base64Token", targetNamespace = "urn:internalvim25")
        String base64Token,
        @WebParam(name = "locale", targetNamespace = "urn:internalvim25")
        String locale)
        throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg, SSPIChallengeFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param locale User's locale for session.
     * @return
     *     returns com.solbevo.vim25hic.UserSession
     * @throws InvalidLocaleFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws NoClientCertificateFaultMsg
     * @throws NotSupportedFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws UserNotFoundFaultMsg
     */
    @WebMethod(operationName = "LoginBySSLThumbprint", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LoginBySSLThumbprint", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginBySSLThumbprintRequestType")
    @ResponseWrapper(localName = "LoginBySSLThumbprintResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginBySSLThumbprintResponse")
    public UserSession loginBySSLThumbprint(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "locale", targetNamespace = "urn:internalvim25")
        String locale)
        throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, NoClientCertificateFaultMsg, NotSupportedFaultMsg, RuntimeFaultFaultMsg, UserNotFoundFaultMsg
    ;

}
