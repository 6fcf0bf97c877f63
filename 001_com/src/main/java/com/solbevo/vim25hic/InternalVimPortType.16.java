package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Listing ObjectFactory here pulls every type that factory knows about into the JAXB context
    // built for this port, not just the types named in the method signatures. That matters because
    // SOAP responses and fault details can carry subtypes marked with xsi:type that no method here
    // declares by name. Without this entry, JAXB cannot map such an element to a class, so
    // unmarshalling either fails or loses the subtype's data. Any new data type used only through
    // a base type has to be reachable from ObjectFactory to get the same treatment. Changing the
    // signatures here alone is not enough for that. The request and response wrapper classes named
    // in each operation's annotations must also be in this package and known to JAXB, because the
    // runtime loads them by those exact class names.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param _this
     * @param tag
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "RemoveTag", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveTagRequestType")
    @WebMethod(operationName = "RemoveTag", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "RemoveTagResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveTagResponse")
    public void removeTag(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "tag", targetNamespace = "urn:internalvim25")
        List<Tag> tag)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param keys
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.CustomFieldValue>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveCustomValues", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveCustomValues", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveCustomValuesRequestType")
    @ResponseWrapper(localName = "RetrieveCustomValuesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveCustomValuesResponse")
    public List<CustomFieldValue> retrieveCustomValues(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keys", targetNamespace = "urn:internalvim25")
        List<Integer> keys)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws ResourceInUseFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "DestroyNetwork", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyNetworkRequestType")
    @WebMethod(operationName = "DestroyNetwork", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "DestroyNetworkResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyNetworkResponse")
    public void destroyNetwork(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FetchRelocatedMACAddress", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FetchRelocatedMACAddress", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchRelocatedMACAddressRequestType")
    @ResponseWrapper(localName = "FetchRelocatedMACAddressResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchRelocatedMACAddressResponse")
    public List<String> fetchRelocatedMACAddress(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param macAddress
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckIfMACAddressInUse", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckIfMACAddressInUse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckIfMACAddressInUseRequestType")
    @ResponseWrapper(localName = "CheckIfMACAddressInUseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckIfMACAddressInUseResponse")
    public List<String> checkIfMACAddressInUse(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "macAddress", targetNamespace = "urn:internalvim25")
        List<String> macAddress)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param locator
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws InvalidArgumentFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws SystemErrorFaultMsg
     */
    @WebMethod(operationName = "ReclaimMAC", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReclaimMAC", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReclaimMACRequestType")
    @ResponseWrapper(localName = "ReclaimMACResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReclaimMACResponse")
    public List<String> reclaimMAC(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "locator", targetNamespace = "urn:internalvim25")
        List<ServiceLocator> locator)
        throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg, SystemErrorFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param vm
     * @param diskDeviceKey
     * @param hostForAccess
     * @return
     *     returns com.solbevo.vim25hic.HostServiceTicket
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcRandomAccessOpenDisk", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcRandomAccessOpenDisk", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcRandomAccessOpenDiskRequestType")
    @ResponseWrapper(localName = "NfcRandomAccessOpenDiskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcRandomAccessOpenDiskResponse")
    public HostServiceTicket nfcRandomAccessOpenDisk(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "diskDeviceKey", targetNamespace = "urn:internalvim25")
        int diskDeviceKey,
        @WebParam(name = "hostForAccess", targetNamespace = "urn:internalvim25")
        ManagedObjectReference hostForAccess)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param vm
     * @param diskDeviceKey
     * @param hostForAccess
     * @return
     *     returns com.solbevo.vim25hic.HostServiceTicket
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcRandomAccessOpenReadonly", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcRandomAccessOpenReadonly", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcRandomAccessOpenReadonlyRequestType")
    @ResponseWrapper(localName = "NfcRandomAccessOpenReadonlyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcRandomAccessOpenReadonlyResponse")
    public HostServiceTicket nfcRandomAccessOpenReadonly(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "diskDeviceKey", targetNamespace = "urn:internalvim25")
        int diskDeviceKey,
        @WebParam(name = "hostForAccess", targetNamespace = "urn:internalvim25")
        ManagedObjectReference hostForAccess)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param filePath
     * @param timeoutSec
     * @param hostForAccess
     * @return
     *     returns com.solbevo.vim25hic.HostServiceTicket
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcRandomAccessFile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcRandomAccessFile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcRandomAccessFileRequestType")
    @ResponseWrapper(localName = "NfcRandomAccessFileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcRandomAccessFileResponse")
    public HostServiceTicket nfcRandomAccessFile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "filePath", targetNamespace = "urn:internalvim25")
        String filePath,
        @WebParam(name = "timeoutSec", targetNamespace = "urn:internalvim25")
        int timeoutSec,
        @WebParam(name = "hostForAccess", targetNamespace = "urn:internalvim25")
        ManagedObjectReference hostForAccess)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param vm
     * @param hostForAccess
     * @return
     *     returns com.solbevo.vim25hic.HostServiceTicket
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcGetVmFiles", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcGetVmFiles", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcGetVmFilesRequestType")
    @ResponseWrapper(localName = "NfcGetVmFilesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcGetVmFilesResponse")
    public HostServiceTicket nfcGetVmFiles(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "hostForAccess", targetNamespace = "urn:internalvim25")
        ManagedObjectReference hostForAccess)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param vm
     * @param hostForAccess
     * @return
     *     returns com.solbevo.vim25hic.HostServiceTicket
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcPutVmFiles", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcPutVmFiles", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcPutVmFilesRequestType")
    @ResponseWrapper(localName = "NfcPutVmFilesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcPutVmFilesResponse")
    public HostServiceTicket nfcPutVmFiles(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "hostForAccess", targetNamespace = "urn:internalvim25")
        ManagedObjectReference hostForAccess)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param id
     * @param datastore
     * @return
     *     returns com.solbevo.vim25hic.HostServiceTicket
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcGetVStorageObjectFiles", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcGetVStorageObjectFiles", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcGetVStorageObjectFilesRequestType")
    @ResponseWrapper(localName = "NfcGetVStorageObjectFilesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcGetVStorageObjectFilesResponse")
    public HostServiceTicket nfcGetVStorageObjectFiles(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param id
     * @param datastore
     * @return
     *     returns com.solbevo.vim25hic.HostServiceTicket
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcPutVStorageObjectFiles", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcPutVStorageObjectFiles", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcPutVStorageObjectFilesRequestType")
    @ResponseWrapper(localName = "NfcPutVStorageObjectFilesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcPutVStorageObjectFilesResponse")
    public HostServiceTicket nfcPutVStorageObjectFiles(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param id
     * @param datastore
     * @return
     *     returns com.solbevo.vim25hic.HostServiceTicket
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcRandomAccessOpenVStorageObject", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcRandomAccessOpenVStorageObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcRandomAccessOpenVStorageObjectRequestType")
    @ResponseWrapper(localName = "NfcRandomAccessOpenVStorageObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcRandomAccessOpenVStorageObjectResponse")
    public HostServiceTicket nfcRandomAccessOpenVStorageObject(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param ds
     * @param hostForAccess
     * @param files
     * @param mask
     * @return
     *     returns com.solbevo.vim25hic.HostServiceTicket
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcFileManagement", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcFileManagement", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcFileManagementRequestType")
    @ResponseWrapper(localName = "NfcFileManagementResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcFileManagementResponse")
    public HostServiceTicket nfcFileManagement(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "ds", targetNamespace = "urn:internalvim25")
        ManagedObjectReference ds,
        @WebParam(name = "hostForAccess", targetNamespace = "urn:internalvim25")
        ManagedObjectReference hostForAccess,
        @WebParam(name = "files", targetNamespace = "urn:internalvim25")
        List<String> files,
        @WebParam(name = "mask", targetNamespace = "urn:internalvim25")
        Integer mask)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param hostForAccess
     * @return
     *     returns com.solbevo.vim25hic.HostServiceTicket
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcSystemManagement", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcSystemManagement", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcSystemManagementRequestType")
    @ResponseWrapper(localName = "NfcSystemManagementResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcSystemManagementResponse")
    public HostServiceTicket nfcSystemManagement(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "hostForAccess", targetNamespace = "urn:internalvim25")
        ManagedObjectReference hostForAccess)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param hostForAccess
     * @return
     *     returns long
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcGetServerNfcLibVersion", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcGetServerNfcLibVersion", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcGetServerNfcLibVersionRequestType")
    @ResponseWrapper(localName = "NfcGetServerNfcLibVersionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcGetServerNfcLibVersionResponse")
    public long nfcGetServerNfcLibVersion(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "hostForAccess", targetNamespace = "urn:internalvim25")
        ManagedObjectReference hostForAccess)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param host
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NfcDropAllConnections_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "NfcDropAllConnections_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcDropAllConnectionsRequestType")
    @ResponseWrapper(localName = "NfcDropAllConnections_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NfcDropAllConnectionsTaskResponse")
    public ManagedObjectReference nfcDropAllConnectionsTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param vm
     * @param host
     * @return
     *     returns long
     * @throws InvalidArgumentFaultMsg
     * @throws InvalidTypeFaultMsg
     * @throws ManagedObjectNotFoundFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "LookupVmOverheadMemory", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LookupVmOverheadMemory", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LookupVmOverheadMemoryRequestType")
    @ResponseWrapper(localName = "LookupVmOverheadMemoryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LookupVmOverheadMemoryResponse")
    public long lookupVmOverheadMemory(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws InvalidArgumentFaultMsg, InvalidTypeFaultMsg, ManagedObjectNotFoundFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns byte[]
     * @throws MethodFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DownloadScript", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DownloadScript", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DownloadScriptRequestType")
    @ResponseWrapper(localName = "DownloadScriptResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DownloadScriptResponse")
    public byte[] downloadScript(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws MethodFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns byte[]
     * @throws MethodFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DownloadHostConfig", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DownloadHostConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DownloadHostConfigRequestType")
    @ResponseWrapper(localName = "DownloadHostConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DownloadHostConfigResponse")
    public byte[] downloadHostConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws MethodFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param vm
     * @return
     *     returns byte[]
     * @throws MethodFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DownloadVMXConfig", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DownloadVMXConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DownloadVMXConfigRequestType")
    @ResponseWrapper(localName = "DownloadVMXConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DownloadVMXConfigResponse")
    public byte[] downloadVMXConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm)
        throws MethodFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param context
     * @param sourceOst
     * @param annotatedOst
     * @param msgBundle
     * @return
     *     returns com.solbevo.vim25hic.OvfConsumerOstResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AnnotateOst", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AnnotateOst", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AnnotateOstRequestType")
    @ResponseWrapper(localName = "AnnotateOstResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AnnotateOstResponse")
    public OvfConsumerOstResult annotateOst(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "context", targetNamespace = "urn:internalvim25")
        OvfConsumerContext context,
        @WebParam(name = "sourceOst", targetNamespace = "urn:internalvim25")
        OvfConsumerOstNode sourceOst,
        @WebParam(name = "annotatedOst", targetNamespace = "urn:internalvim25")
        OvfConsumerOstNode annotatedOst,
        @WebParam(name = "msgBundle", targetNamespace = "urn:internalvim25")
        List<KeyValue> msgBundle)
        throws RuntimeFaultFaultMsg
    ;

}
