package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({
    // Registering ObjectFactory brings every type it creates into the JAXB context, not only those
    // named in method signatures. Subtypes that arrive only inside polymorphic payloads would
    // otherwise fail to unmarshal.
    ObjectFactory.class
})
public interface InternalVimPortType {

    @RequestWrapper(localName = "VCenterUpdateVStorageObjectMetadata_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VCenterUpdateVStorageObjectMetadataRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "VCenterUpdateVStorageObjectMetadata_Task")
    @ResponseWrapper(localName = "VCenterUpdateVStorageObjectMetadata_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VCenterUpdateVStorageObjectMetadataTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference vCenterUpdateVStorageObjectMetadataTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "id", targetNamespace = "urn:internalvim25")
            ID id,
            @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
            ManagedObjectReference datastore,
            @WebParam(name = "metadata", targetNamespace = "urn:internalvim25")
            List<KeyValue> metadata,
            @WebParam(name = "deleteKeys", targetNamespace = "urn:internalvim25")
            List<String> deleteKeys)
            throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "VCenterRetrieveVStorageObjectMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VCenterRetrieveVStorageObjectMetadataRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "VCenterRetrieveVStorageObjectMetadata")
    @ResponseWrapper(localName = "VCenterRetrieveVStorageObjectMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VCenterRetrieveVStorageObjectMetadataResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<KeyValue> vCenterRetrieveVStorageObjectMetadata(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "id", targetNamespace = "urn:internalvim25")
            ID id,
            @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
            ManagedObjectReference datastore,
            @WebParam(name = "snapshotId", targetNamespace = "urn:internalvim25")
            ID snapshotId,
            @WebParam(name = "prefix", targetNamespace = "urn:internalvim25")
            String prefix)
            throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "VCenterRetrieveVStorageObjectMetadataValue", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VCenterRetrieveVStorageObjectMetadataValueRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "VCenterRetrieveVStorageObjectMetadataValue")
    @ResponseWrapper(localName = "VCenterRetrieveVStorageObjectMetadataValueResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VCenterRetrieveVStorageObjectMetadataValueResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public String vCenterRetrieveVStorageObjectMetadataValue(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "id", targetNamespace = "urn:internalvim25")
            ID id,
            @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
            ManagedObjectReference datastore,
            @WebParam(name = "snapshotId", targetNamespace = "urn:internalvim25")
            ID snapshotId,
            @WebParam(name = "key", targetNamespace = "urn:internalvim25")
            String key)
            throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, KeyNotFoundFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "VCenterQueryRuntimeInfo_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VCenterQueryRuntimeInfoRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "VCenterQueryRuntimeInfo_Task")
    @ResponseWrapper(localName = "VCenterQueryRuntimeInfo_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VCenterQueryRuntimeInfoTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference vCenterQueryRuntimeInfoTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "querySpec", targetNamespace = "urn:internalvim25")
            VStorageObjectRuntimeInfoQuerySpec querySpec)
            throws InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "DeleteVStorageObjectEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVStorageObjectExRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "DeleteVStorageObjectEx_Task")
    @ResponseWrapper(localName = "DeleteVStorageObjectEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVStorageObjectExTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference deleteVStorageObjectExTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "id", targetNamespace = "urn:internalvim25")
            ID id,
            @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
            ManagedObjectReference datastore)
            throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    // This takes the same parameters as vCenterUpdateVStorageObjectMetadataTask but is a separate
    // wire operation with its own wrappers. Switching between the two changes the operation the
    // server runs, not just a client-side name.
    @RequestWrapper(localName = "VCenterUpdateVStorageObjectMetadataEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VCenterUpdateVStorageObjectMetadataExRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "VCenterUpdateVStorageObjectMetadataEx_Task")
    @ResponseWrapper(localName = "VCenterUpdateVStorageObjectMetadataEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VCenterUpdateVStorageObjectMetadataExTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference vCenterUpdateVStorageObjectMetadataExTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "id", targetNamespace = "urn:internalvim25")
            ID id,
            @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
            ManagedObjectReference datastore,
            @WebParam(name = "metadata", targetNamespace = "urn:internalvim25")
            List<KeyValue> metadata,
            @WebParam(name = "deleteKeys", targetNamespace = "urn:internalvim25")
            List<String> deleteKeys)
            throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "CreateFilter", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateFilterRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "CreateFilter")
    @ResponseWrapper(localName = "CreateFilterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateFilterResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference createFilter(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            PropertyFilterSpec spec,
            @WebParam(name = "partialUpdates", targetNamespace = "urn:internalvim25")
            boolean partialUpdates)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "RetrieveProperties", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrievePropertiesRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "RetrieveProperties")
    @ResponseWrapper(localName = "RetrievePropertiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrievePropertiesResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<ObjectContent> retrieveProperties(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "specSet", targetNamespace = "urn:internalvim25")
            List<PropertyFilterSpec> specSet)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "CheckForUpdates", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckForUpdatesRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "CheckForUpdates")
    @ResponseWrapper(localName = "CheckForUpdatesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckForUpdatesResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public UpdateSet checkForUpdates(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "version", targetNamespace = "urn:internalvim25")
            String version)
            throws InvalidCollectorVersionFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "WaitForUpdates", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.WaitForUpdatesRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "WaitForUpdates")
    @ResponseWrapper(localName = "WaitForUpdatesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.WaitForUpdatesResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public UpdateSet waitForUpdates(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "version", targetNamespace = "urn:internalvim25")
            String version)
            throws InvalidCollectorVersionFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "CancelWaitForUpdates", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelWaitForUpdatesRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "CancelWaitForUpdates")
    @ResponseWrapper(localName = "CancelWaitForUpdatesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelWaitForUpdatesResponse")
    public void cancelWaitForUpdates(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "WaitForUpdatesEx", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.WaitForUpdatesExRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "WaitForUpdatesEx")
    @ResponseWrapper(localName = "WaitForUpdatesExResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.WaitForUpdatesExResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public UpdateSet waitForUpdatesEx(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "version", targetNamespace = "urn:internalvim25")
            String version,
            @WebParam(name = "options", targetNamespace = "urn:internalvim25")
            WaitOptions options)
            throws InvalidCollectorVersionFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "RetrievePropertiesEx", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrievePropertiesExRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "RetrievePropertiesEx")
    @ResponseWrapper(localName = "RetrievePropertiesExResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrievePropertiesExResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public RetrieveResult retrievePropertiesEx(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "specSet", targetNamespace = "urn:internalvim25")
            List<PropertyFilterSpec> specSet,
            @WebParam(name = "options", targetNamespace = "urn:internalvim25")
            RetrieveOptions options)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "ContinueRetrievePropertiesEx", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ContinueRetrievePropertiesExRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "ContinueRetrievePropertiesEx")
    @ResponseWrapper(localName = "ContinueRetrievePropertiesExResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ContinueRetrievePropertiesExResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public RetrieveResult continueRetrievePropertiesEx(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "token", targetNamespace = "urn:internalvim25")
            String token)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "CancelRetrievePropertiesEx", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelRetrievePropertiesExRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "CancelRetrievePropertiesEx")
    @ResponseWrapper(localName = "CancelRetrievePropertiesExResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelRetrievePropertiesExResponse")
    public void cancelRetrievePropertiesEx(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "token", targetNamespace = "urn:internalvim25")
            String token)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "CreatePropertyCollector", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreatePropertyCollectorRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "CreatePropertyCollector")
    @ResponseWrapper(localName = "CreatePropertyCollectorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreatePropertyCollectorResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference createPropertyCollector(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "DestroyPropertyCollector", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyPropertyCollectorRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "DestroyPropertyCollector")
    @ResponseWrapper(localName = "DestroyPropertyCollectorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyPropertyCollectorResponse")
    public void destroyPropertyCollector(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "DestroyPropertyFilter", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyPropertyFilterRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "DestroyPropertyFilter")
    @ResponseWrapper(localName = "DestroyPropertyFilterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyPropertyFilterResponse")
    public void destroyPropertyFilter(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg
    ;

    // The wrapper element is in urn:internalvim25 but its child parameters are in
    // urn:internalreflect. The same split appears on the next three operations. Aligning these
    // namespaces would emit child elements the service does not match.
    @RequestWrapper(localName = "DynamicTypeMgrQueryTypeInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DynamicTypeMgrQueryTypeInfoRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "DynamicTypeMgrQueryTypeInfo")
    @ResponseWrapper(localName = "DynamicTypeMgrQueryTypeInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DynamicTypeMgrQueryTypeInfoResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public DynamicTypeMgrAllTypeInfo dynamicTypeMgrQueryTypeInfo(
            @WebParam(name = "_this", targetNamespace = "urn:internalreflect")
            ManagedObjectReference _this,
            @WebParam(name = "filterSpec", targetNamespace = "urn:internalreflect")
            DynamicTypeMgrFilterSpec filterSpec)
            throws RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "DynamicTypeMgrQueryMoInstances", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DynamicTypeMgrQueryMoInstancesRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "DynamicTypeMgrQueryMoInstances")
    @ResponseWrapper(localName = "DynamicTypeMgrQueryMoInstancesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DynamicTypeMgrQueryMoInstancesResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<DynamicTypeMgrMoInstance> dynamicTypeMgrQueryMoInstances(
            @WebParam(name = "_this", targetNamespace = "urn:internalreflect")
            ManagedObjectReference _this,
            @WebParam(name = "filterSpec", targetNamespace = "urn:internalreflect")
            DynamicTypeMgrFilterSpec filterSpec)
            throws RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "ExecuteSoap", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExecuteSoapRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "ExecuteSoap")
    @ResponseWrapper(localName = "ExecuteSoapResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExecuteSoapResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ReflectManagedMethodExecuterSoapResult executeSoap(
            @WebParam(name = "_this", targetNamespace = "urn:internalreflect")
            ManagedObjectReference _this,
            @WebParam(name = "moid", targetNamespace = "urn:internalreflect")
            String moid,
            @WebParam(name = "version", targetNamespace = "urn:internalreflect")
            String version,
            @WebParam(name = "method", targetNamespace = "urn:internalreflect")
            String method,
            @WebParam(name = "argument", targetNamespace = "urn:internalreflect")
            List<ReflectManagedMethodExecuterSoapArgument> argument)
            throws RuntimeFaultFaultMsg
    ;

    @RequestWrapper(localName = "FetchSoap", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchSoapRequestType")
    @WebMethod(action = "urn:internalvim25/7.0.2.0", operationName = "FetchSoap")
    @ResponseWrapper(localName = "FetchSoapResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchSoapResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ReflectManagedMethodExecuterSoapResult fetchSoap(
            @WebParam(name = "_this", targetNamespace = "urn:internalreflect")
            ManagedObjectReference _this,
            @WebParam(name = "moid", targetNamespace = "urn:internalreflect")
            String moid,
            @WebParam(name = "version", targetNamespace = "urn:internalreflect")
            String version,
            @WebParam(name = "prop", targetNamespace = "urn:internalreflect")
            String prop)
            throws RuntimeFaultFaultMsg
    ;

}
