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
    // @XmlSeeAlso adds ObjectFactory, and through it every type that factory declares, to the JAXB
    // context built for this port. Without it, the context would know only the classes reachable
    // from the method signatures and wrapper beans. Subtypes that arrive or are sent with an
    // xsi:type attribute, such as specialised specs, options or fault details, could then not be
    // marshalled or unmarshalled. When a new schema type is added to the package, it must be
    // registered in ObjectFactory to be known here.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param spec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ConfigureHostCache_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ConfigureHostCache_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureHostCacheRequestType")
    @ResponseWrapper(localName = "ConfigureHostCache_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureHostCacheTaskResponse")
    public ManagedObjectReference configureHostCacheTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostCacheConfigurationSpec spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param useIpAddressAsCommonName
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GenerateCertificateSigningRequest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GenerateCertificateSigningRequest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateCertificateSigningRequestRequestType")
    @ResponseWrapper(localName = "GenerateCertificateSigningRequestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateCertificateSigningRequestResponse")
    public String generateCertificateSigningRequest(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "useIpAddressAsCommonName", targetNamespace = "urn:internalvim25")
        boolean useIpAddressAsCommonName)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param distinguishedName
     * @return
     *     returns java.lang.String
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GenerateCertificateSigningRequestByDn", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GenerateCertificateSigningRequestByDn", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateCertificateSigningRequestByDnRequestType")
    @ResponseWrapper(localName = "GenerateCertificateSigningRequestByDnResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateCertificateSigningRequestByDnResponse")
    public String generateCertificateSigningRequestByDn(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "distinguishedName", targetNamespace = "urn:internalvim25")
        String distinguishedName)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param cert
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "InstallServerCertificate", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "InstallServerCertificate", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallServerCertificateRequestType")
    @ResponseWrapper(localName = "InstallServerCertificateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallServerCertificateResponse")
    public void installServerCertificate(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cert", targetNamespace = "urn:internalvim25")
        String cert)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param caCert
     * @param _this
     * @param caCrl
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReplaceCACertificatesAndCRLs", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReplaceCACertificatesAndCRLs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReplaceCACertificatesAndCRLsRequestType")
    @ResponseWrapper(localName = "ReplaceCACertificatesAndCRLsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReplaceCACertificatesAndCRLsResponse")
    public void replaceCACertificatesAndCRLs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "caCert", targetNamespace = "urn:internalvim25")
        List<String> caCert,
        @WebParam(name = "caCrl", targetNamespace = "urn:internalvim25")
        List<String> caCrl)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "NotifyAffectedServices", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "NotifyAffectedServices", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NotifyAffectedServicesRequestType")
    @ResponseWrapper(localName = "NotifyAffectedServicesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NotifyAffectedServicesResponse")
    public void notifyAffectedServices(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ListCACertificates", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListCACertificates", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListCACertificatesRequestType")
    @ResponseWrapper(localName = "ListCACertificatesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListCACertificatesResponse")
    public List<String> listCACertificates(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ListCACertificateRevocationLists", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListCACertificateRevocationLists", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListCACertificateRevocationListsRequestType")
    @ResponseWrapper(localName = "ListCACertificateRevocationListsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListCACertificateRevocationListsResponse")
    public List<String> listCACertificateRevocationLists(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EnableHyperThreading", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EnableHyperThreading", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableHyperThreadingRequestType")
    @ResponseWrapper(localName = "EnableHyperThreadingResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableHyperThreadingResponse")
    public void enableHyperThreading(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DisableHyperThreading", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DisableHyperThreading", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableHyperThreadingRequestType")
    @ResponseWrapper(localName = "DisableHyperThreadingResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableHyperThreadingResponse")
    public void disableHyperThreading(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param searchSpec
     * @param datastorePath
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "SearchDatastore_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "SearchDatastore_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SearchDatastoreRequestType")
    @ResponseWrapper(localName = "SearchDatastore_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SearchDatastoreTaskResponse")
    public ManagedObjectReference searchDatastoreTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastorePath", targetNamespace = "urn:internalvim25")
        String datastorePath,
        @WebParam(name = "searchSpec", targetNamespace = "urn:internalvim25")
        HostDatastoreBrowserSearchSpec searchSpec)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param searchSpec
     * @param datastorePath
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "SearchDatastoreSubFolders_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "SearchDatastoreSubFolders_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SearchDatastoreSubFoldersRequestType")
    @ResponseWrapper(localName = "SearchDatastoreSubFolders_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SearchDatastoreSubFoldersTaskResponse")
    public ManagedObjectReference searchDatastoreSubFoldersTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastorePath", targetNamespace = "urn:internalvim25")
        String datastorePath,
        @WebParam(name = "searchSpec", targetNamespace = "urn:internalvim25")
        HostDatastoreBrowserSearchSpec searchSpec)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param datastorePath
     * @throws FileFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DeleteFile", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeleteFile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteFileRequestType")
    @ResponseWrapper(localName = "DeleteFileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteFileResponse")
    public void deleteFile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastorePath", targetNamespace = "urn:internalvim25")
        String datastorePath)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param datastore
     * @param _this
     * @throws DatastoreNotWritableOnHostFaultMsg
     * @throws InaccessibleDatastoreFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateLocalSwapDatastore", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateLocalSwapDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLocalSwapDatastoreRequestType")
    @ResponseWrapper(localName = "UpdateLocalSwapDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLocalSwapDatastoreResponse")
    public void updateLocalSwapDatastore(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws DatastoreNotWritableOnHostFaultMsg, InaccessibleDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param datastore
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HostScsiDisk>
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryAvailableDisksForVmfs", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryAvailableDisksForVmfs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailableDisksForVmfsRequestType")
    @ResponseWrapper(localName = "QueryAvailableDisksForVmfsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailableDisksForVmfsResponse")
    public List<HostScsiDisk> queryAvailableDisksForVmfs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vmfsMajorVersion
     * @param _this
     * @param devicePath
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.VmfsDatastoreOption>
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVmfsDatastoreCreateOptions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVmfsDatastoreCreateOptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVmfsDatastoreCreateOptionsRequestType")
    @ResponseWrapper(localName = "QueryVmfsDatastoreCreateOptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVmfsDatastoreCreateOptionsResponse")
    public List<VmfsDatastoreOption> queryVmfsDatastoreCreateOptions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "devicePath", targetNamespace = "urn:internalvim25")
        String devicePath,
        @WebParam(name = "vmfsMajorVersion", targetNamespace = "urn:internalvim25")
        Integer vmfsMajorVersion)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DuplicateNameFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateVmfsDatastore", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateVmfsDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVmfsDatastoreRequestType")
    @ResponseWrapper(localName = "CreateVmfsDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVmfsDatastoreResponse")
    public ManagedObjectReference createVmfsDatastore(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VmfsDatastoreCreateSpec spec)
        throws DuplicateNameFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param datastore
     * @param suppressExpandCandidates
     * @param _this
     * @param devicePath
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.VmfsDatastoreOption>
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVmfsDatastoreExtendOptions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVmfsDatastoreExtendOptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVmfsDatastoreExtendOptionsRequestType")
    @ResponseWrapper(localName = "QueryVmfsDatastoreExtendOptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVmfsDatastoreExtendOptionsResponse")
    public List<VmfsDatastoreOption> queryVmfsDatastoreExtendOptions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "devicePath", targetNamespace = "urn:internalvim25")
        String devicePath,
        @WebParam(name = "suppressExpandCandidates", targetNamespace = "urn:internalvim25")
        Boolean suppressExpandCandidates)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param datastore
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.VmfsDatastoreOption>
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVmfsDatastoreExpandOptions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVmfsDatastoreExpandOptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVmfsDatastoreExpandOptionsRequestType")
    @ResponseWrapper(localName = "QueryVmfsDatastoreExpandOptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVmfsDatastoreExpandOptionsResponse")
    public List<VmfsDatastoreOption> queryVmfsDatastoreExpandOptions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param datastore
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ExtendVmfsDatastore", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExtendVmfsDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtendVmfsDatastoreRequestType")
    @ResponseWrapper(localName = "ExtendVmfsDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtendVmfsDatastoreResponse")
    public ManagedObjectReference extendVmfsDatastore(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VmfsDatastoreExtendSpec spec)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param datastore
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EnableClusteredVmdkSupport", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EnableClusteredVmdkSupport", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableClusteredVmdkSupportRequestType")
    @ResponseWrapper(localName = "EnableClusteredVmdkSupportResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableClusteredVmdkSupportResponse")
    public void enableClusteredVmdkSupport(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param datastore
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DisableClusteredVmdkSupport", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DisableClusteredVmdkSupport", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableClusteredVmdkSupportRequestType")
    @ResponseWrapper(localName = "DisableClusteredVmdkSupportResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableClusteredVmdkSupportResponse")
    public void disableClusteredVmdkSupport(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param datastore
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ExpandVmfsDatastore", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExpandVmfsDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExpandVmfsDatastoreRequestType")
    @ResponseWrapper(localName = "ExpandVmfsDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExpandVmfsDatastoreResponse")
    public ManagedObjectReference expandVmfsDatastore(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VmfsDatastoreExpandSpec spec)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param operation
     * @param _this
     * @param uuid
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ProcessVmfsDatastoreUpdate", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ProcessVmfsDatastoreUpdate", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ProcessVmfsDatastoreUpdateRequestType")
    @ResponseWrapper(localName = "ProcessVmfsDatastoreUpdateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ProcessVmfsDatastoreUpdateResponse")
    public void processVmfsDatastoreUpdate(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "uuid", targetNamespace = "urn:internalvim25")
        String uuid,
        @WebParam(name = "operation", targetNamespace = "urn:internalvim25")
        HostDatastoreSystemVmfsEventType operation)
        throws RuntimeFaultFaultMsg
    ;

}
