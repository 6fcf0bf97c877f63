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

@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({
    // Listing ObjectFactory pulls every type it can create into the JAXB context built for this
    // port, including types that no method signature names. That matters for polymorphic payloads.
    // A response element can carry an xsi:type that names a subclass of the declared type, such as
    // a subclass of PerfEntityMetricBase in the result of queryPerf. JAXB can only bind it to that
    // subclass if the subclass is already in the context. The same holds for subtypes nested
    // inside OvfConsumerOstNode, the Ovf parameter and result classes, and the fault detail types.
    // Removing this entry, or generating new schema types without registering them in
    // ObjectFactory, leaves such elements bound to their declared type or rejected during
    // unmarshalling. The data in the subclass would then be lost or the call would fail.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param thisValue
     * @param context
     * @param instantiationOst
     * @throws OvfConsumerValidationFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ValidateInstantiationOst", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ValidateInstantiationOst", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateInstantiationOstRequestType")
    @ResponseWrapper(localName = "ValidateInstantiationOstResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateInstantiationOstResponse")
    public void validateInstantiationOst(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "context", targetNamespace = "urn:internalvim25")
        OvfConsumerContext context,
        @WebParam(name = "instantiationOst", targetNamespace = "urn:internalvim25")
        OvfConsumerOstNode instantiationOst)
        throws OvfConsumerValidationFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param context
     * @param entityOst
     * @throws OvfConsumerFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RegisterEntities", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RegisterEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterEntitiesRequestType")
    @ResponseWrapper(localName = "RegisterEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterEntitiesResponse")
    public void registerEntities(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "context", targetNamespace = "urn:internalvim25")
        OvfConsumerContext context,
        @WebParam(name = "entityOst", targetNamespace = "urn:internalvim25")
        OvfConsumerOstNode entityOst)
        throws OvfConsumerFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param context
     * @param entity
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UnregisterEntities", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnregisterEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterEntitiesRequestType")
    @ResponseWrapper(localName = "UnregisterEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterEntitiesResponse")
    public void unregisterEntities(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "context", targetNamespace = "urn:internalvim25")
        OvfConsumerContext context,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param context
     * @param sourceOst
     * @param cloneOst
     * @throws OvfConsumerFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CloneEntities", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CloneEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneEntitiesRequestType")
    @ResponseWrapper(localName = "CloneEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneEntitiesResponse")
    public void cloneEntities(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "context", targetNamespace = "urn:internalvim25")
        OvfConsumerContext context,
        @WebParam(name = "sourceOst", targetNamespace = "urn:internalvim25")
        OvfConsumerOstNode sourceOst,
        @WebParam(name = "cloneOst", targetNamespace = "urn:internalvim25")
        OvfConsumerOstNode cloneOst)
        throws OvfConsumerFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param context
     * @param entityOst
     * @return
     *     returns com.solbevo.vim25hic.OvfConsumerOstResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "PopulateEntityOst", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PopulateEntityOst", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PopulateEntityOstRequestType")
    @ResponseWrapper(localName = "PopulateEntityOstResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PopulateEntityOstResponse")
    public OvfConsumerOstResult populateEntityOst(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "context", targetNamespace = "urn:internalvim25")
        OvfConsumerContext context,
        @WebParam(name = "entityOst", targetNamespace = "urn:internalvim25")
        OvfConsumerOstNode entityOst)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param vm
     * @param parent
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws OvfConsumerFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrievePublicOvfEnvironmentSections", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrievePublicOvfEnvironmentSections", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrievePublicOvfEnvironmentSectionsRequestType")
    @ResponseWrapper(localName = "RetrievePublicOvfEnvironmentSectionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrievePublicOvfEnvironmentSectionsResponse")
    public List<String> retrievePublicOvfEnvironmentSections(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "parent", targetNamespace = "urn:internalvim25")
        ManagedObjectReference parent)
        throws OvfConsumerFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param vm
     * @param parent
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws OvfConsumerPowerOnFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NotifyPowerOn", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NotifyPowerOn", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NotifyPowerOnRequestType")
    @ResponseWrapper(localName = "NotifyPowerOnResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NotifyPowerOnResponse")
    public List<String> notifyPowerOn(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "parent", targetNamespace = "urn:internalvim25")
        ManagedObjectReference parent)
        throws OvfConsumerPowerOnFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param ovfDescriptor
     * @param host
     * @param vhp
     * @return
     *     returns com.solbevo.vim25hic.OvfValidateHostResult
     * @throws ConcurrentAccessFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "ValidateHost", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ValidateHost", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateHostRequestType")
    @ResponseWrapper(localName = "ValidateHostResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateHostResponse")
    public OvfValidateHostResult validateHost(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "ovfDescriptor", targetNamespace = "urn:internalvim25")
        String ovfDescriptor,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "vhp", targetNamespace = "urn:internalvim25")
        OvfValidateHostParams vhp)
        throws ConcurrentAccessFaultMsg, FileFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param ovfDescriptor
     * @param pdp
     * @return
     *     returns com.solbevo.vim25hic.OvfParseDescriptorResult
     * @throws ConcurrentAccessFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "ParseDescriptor", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ParseDescriptor", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ParseDescriptorRequestType")
    @ResponseWrapper(localName = "ParseDescriptorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ParseDescriptorResponse")
    public OvfParseDescriptorResult parseDescriptor(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "ovfDescriptor", targetNamespace = "urn:internalvim25")
        String ovfDescriptor,
        @WebParam(name = "pdp", targetNamespace = "urn:internalvim25")
        OvfParseDescriptorParams pdp)
        throws ConcurrentAccessFaultMsg, FileFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param ovfDescriptor
     * @param resourcePool
     * @param datastore
     * @param cisp
     * @return
     *     returns com.solbevo.vim25hic.OvfCreateImportSpecResult
     * @throws ConcurrentAccessFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "CreateImportSpec", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateImportSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateImportSpecRequestType")
    @ResponseWrapper(localName = "CreateImportSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateImportSpecResponse")
    public OvfCreateImportSpecResult createImportSpec(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "ovfDescriptor", targetNamespace = "urn:internalvim25")
        String ovfDescriptor,
        @WebParam(name = "resourcePool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference resourcePool,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "cisp", targetNamespace = "urn:internalvim25")
        OvfCreateImportSpecParams cisp)
        throws ConcurrentAccessFaultMsg, FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param obj
     * @param cdp
     * @return
     *     returns com.solbevo.vim25hic.OvfCreateDescriptorResult
     * @throws ConcurrentAccessFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "CreateDescriptor", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateDescriptor", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDescriptorRequestType")
    @ResponseWrapper(localName = "CreateDescriptorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDescriptorResponse")
    public OvfCreateDescriptorResult createDescriptor(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "obj", targetNamespace = "urn:internalvim25")
        ManagedObjectReference obj,
        @WebParam(name = "cdp", targetNamespace = "urn:internalvim25")
        OvfCreateDescriptorParams cdp)
        throws ConcurrentAccessFaultMsg, FileFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param ovfDescriptorUrl
     * @param pdp
     * @param httpHeaders
     * @param sslThumbprint
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws ConcurrentAccessFaultMsg
     * @throws FileFaultFaultMsg
     * @throws HttpFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws SSLVerifyFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "ParseDescriptorAtUrl_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ParseDescriptorAtUrl_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ParseDescriptorAtUrlRequestType")
    @ResponseWrapper(localName = "ParseDescriptorAtUrl_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ParseDescriptorAtUrlTaskResponse")
    public ManagedObjectReference parseDescriptorAtUrlTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "ovfDescriptorUrl", targetNamespace = "urn:internalvim25")
        String ovfDescriptorUrl,
        @WebParam(name = "pdp", targetNamespace = "urn:internalvim25")
        OvfParseDescriptorParams pdp,
        @WebParam(name = "httpHeaders", targetNamespace = "urn:internalvim25")
        List<KeyValue> httpHeaders,
        @WebParam(name = "sslThumbprint", targetNamespace = "urn:internalvim25")
        String sslThumbprint)
        throws ConcurrentAccessFaultMsg, FileFaultFaultMsg, HttpFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, SSLVerifyFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param ovfDescriptorUrl
     * @param importSpecParams
     * @param fldr
     * @param pool
     * @param datastore
     * @param httpHeaders
     * @param sslThumbprint
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DuplicateNameFaultMsg
     * @throws FileFaultFaultMsg
     * @throws HttpFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws OutOfBoundsFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws SSLVerifyFaultFaultMsg
     * @throws VmConfigFaultFaultMsg
     * @throws VmWwnConflictFaultMsg
     */
    @WebMethod(operationName = "ImportOvfAtUrl_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ImportOvfAtUrl_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportOvfAtUrlRequestType")
    @ResponseWrapper(localName = "ImportOvfAtUrl_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportOvfAtUrlTaskResponse")
    public ManagedObjectReference importOvfAtUrlTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "ovfDescriptorUrl", targetNamespace = "urn:internalvim25")
        String ovfDescriptorUrl,
        @WebParam(name = "importSpecParams", targetNamespace = "urn:internalvim25")
        OvfCreateImportSpecParams importSpecParams,
        @WebParam(name = "fldr", targetNamespace = "urn:internalvim25")
        ManagedObjectReference fldr,
        @WebParam(name = "pool", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pool,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "httpHeaders", targetNamespace = "urn:internalvim25")
        List<KeyValue> httpHeaders,
        @WebParam(name = "sslThumbprint", targetNamespace = "urn:internalvim25")
        String sslThumbprint)
        throws DuplicateNameFaultMsg, FileFaultFaultMsg, HttpFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidNameFaultMsg, OutOfBoundsFaultMsg, RuntimeFaultFaultMsg, SSLVerifyFaultFaultMsg, VmConfigFaultFaultMsg, VmWwnConflictFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param entity
     * @param dstBaseUrl
     * @param httpHeaders
     * @param sslThumbprint
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws ConcurrentAccessFaultMsg
     * @throws FileFaultFaultMsg
     * @throws HttpFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws InvalidTypeFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws SSLVerifyFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws VmConfigFaultFaultMsg
     */
    @WebMethod(operationName = "ExportOvfToUrl_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExportOvfToUrl_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportOvfToUrlRequestType")
    @ResponseWrapper(localName = "ExportOvfToUrl_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportOvfToUrlTaskResponse")
    public ManagedObjectReference exportOvfToUrlTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "dstBaseUrl", targetNamespace = "urn:internalvim25")
        String dstBaseUrl,
        @WebParam(name = "httpHeaders", targetNamespace = "urn:internalvim25")
        List<KeyValue> httpHeaders,
        @WebParam(name = "sslThumbprint", targetNamespace = "urn:internalvim25")
        String sslThumbprint)
        throws ConcurrentAccessFaultMsg, FileFaultFaultMsg, HttpFaultFaultMsg, InvalidStateFaultMsg, InvalidTypeFaultMsg, RuntimeFaultFaultMsg, SSLVerifyFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param entity
     * @return
     *     returns com.solbevo.vim25hic.PerfProviderSummary
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPerfProviderSummary", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryPerfProviderSummary", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfProviderSummaryRequestType")
    @ResponseWrapper(localName = "QueryPerfProviderSummaryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfProviderSummaryResponse")
    public PerfProviderSummary queryPerfProviderSummary(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param entity
     * @param beginTime
     * @param endTime
     * @param intervalId
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.PerfMetricId>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryAvailablePerfMetric", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryAvailablePerfMetric", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailablePerfMetricRequestType")
    @ResponseWrapper(localName = "QueryAvailablePerfMetricResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailablePerfMetricResponse")
    public List<PerfMetricId> queryAvailablePerfMetric(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "beginTime", targetNamespace = "urn:internalvim25")
        XMLGregorianCalendar beginTime,
        @WebParam(name = "endTime", targetNamespace = "urn:internalvim25")
        XMLGregorianCalendar endTime,
        @WebParam(name = "intervalId", targetNamespace = "urn:internalvim25")
        Integer intervalId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param counterId
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.PerfCounterInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPerfCounter", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryPerfCounter", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfCounterRequestType")
    @ResponseWrapper(localName = "QueryPerfCounterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfCounterResponse")
    public List<PerfCounterInfo> queryPerfCounter(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "counterId", targetNamespace = "urn:internalvim25")
        List<Integer> counterId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param level
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.PerfCounterInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPerfCounterByLevel", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryPerfCounterByLevel", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfCounterByLevelRequestType")
    @ResponseWrapper(localName = "QueryPerfCounterByLevelResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfCounterByLevelResponse")
    public List<PerfCounterInfo> queryPerfCounterByLevel(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "level", targetNamespace = "urn:internalvim25")
        int level)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param querySpec
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.PerfEntityMetricBase>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPerf", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryPerf", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfRequestType")
    @ResponseWrapper(localName = "QueryPerfResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfResponse")
    public List<PerfEntityMetricBase> queryPerf(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "querySpec", targetNamespace = "urn:internalvim25")
        List<PerfQuerySpec> querySpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param thisValue
     * @param querySpec
     * @return
     *     returns com.solbevo.vim25hic.PerfCompositeMetric
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPerfComposite", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryPerfComposite", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfCompositeRequestType")
    @ResponseWrapper(localName = "QueryPerfCompositeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPerfCompositeResponse")
    public PerfCompositeMetric queryPerfComposite(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisValue,
        @WebParam(name = "querySpec", targetNamespace = "urn:internalvim25")
        PerfQuerySpec querySpec)
        throws RuntimeFaultFaultMsg
    ;

}
