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
    // Listing ObjectFactory puts every type it can create into the JAXB context, including types
    // no method signature names directly; without it the runtime could not marshal or unmarshal
    // those types.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HttpNfcLeaseManifestEntry>
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TimedoutFaultMsg
     */
    @WebMethod(operationName = "HttpNfcLeaseGetManifest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HttpNfcLeaseGetManifest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseGetManifestRequestType")
    @ResponseWrapper(localName = "HttpNfcLeaseGetManifestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseGetManifestResponse")
    public List<HttpNfcLeaseManifestEntry> httpNfcLeaseGetManifest(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg
    ;

    /**
     * 
     * @param deviceUrlsToChecksumTypes
     * @param _this
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HttpNfcLeaseSetManifestChecksumType", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HttpNfcLeaseSetManifestChecksumType", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseSetManifestChecksumTypeRequestType")
    @ResponseWrapper(localName = "HttpNfcLeaseSetManifestChecksumTypeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseSetManifestChecksumTypeResponse")
    public void httpNfcLeaseSetManifestChecksumType(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "deviceUrlsToChecksumTypes", targetNamespace = "urn:internalvim25")
        List<KeyValue> deviceUrlsToChecksumTypes)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TimedoutFaultMsg
     */
    @WebMethod(operationName = "HttpNfcLeaseComplete", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HttpNfcLeaseComplete", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseCompleteRequestType")
    @ResponseWrapper(localName = "HttpNfcLeaseCompleteResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseCompleteResponse")
    public void httpNfcLeaseComplete(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg
    ;

    /**
     *
     * @param fault
     * @param _this
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TimedoutFaultMsg
     */
    @WebMethod(operationName = "HttpNfcLeaseAbort", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HttpNfcLeaseAbort", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseAbortRequestType")
    @ResponseWrapper(localName = "HttpNfcLeaseAbortResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseAbortResponse")
    public void httpNfcLeaseAbort(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "fault", targetNamespace = "urn:internalvim25")
        LocalizedMethodFault fault)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TimedoutFaultMsg
    ;


    /**
     *
     * @param percent
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws TimedoutFaultMsg
     */
    @WebMethod(operationName = "HttpNfcLeaseProgress", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HttpNfcLeaseProgress", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseProgressRequestType")
    @ResponseWrapper(localName = "HttpNfcLeaseProgressResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseProgressResponse")
    public void httpNfcLeaseProgress(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "percent", targetNamespace = "urn:internalvim25")
        int percent)
        throws RuntimeFaultFaultMsg, TimedoutFaultMsg
        ;



    /**
     *
     * @param _this
     * @param files
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws HttpFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws SSLVerifyFaultFaultMsg
     */
    @WebMethod(operationName = "HttpNfcLeasePullFromUrls_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HttpNfcLeasePullFromUrls_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeasePullFromUrlsRequestType")
    @ResponseWrapper(localName = "HttpNfcLeasePullFromUrls_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeasePullFromUrlsTaskResponse")
    public ManagedObjectReference httpNfcLeasePullFromUrlsTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "files", targetNamespace = "urn:internalvim25")
            List<HttpNfcLeaseSourceFile> files)
            throws HttpFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, SSLVerifyFaultFaultMsg
            ;

    /**
     *
     * @param _this
     * @param files
     * @param timeout
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HttpNfcLeaseProbeResult>
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "HttpNfcLeaseProbeUrls", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HttpNfcLeaseProbeUrls", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseProbeUrlsRequestType")
    @ResponseWrapper(localName = "HttpNfcLeaseProbeUrlsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HttpNfcLeaseProbeUrlsResponse")
    public List<HttpNfcLeaseProbeResult> httpNfcLeaseProbeUrls(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
                    ManagedObjectReference _this,
            @WebParam(name = "files", targetNamespace = "urn:internalvim25")
                    List<HttpNfcLeaseSourceFile> files,
            @WebParam(name = "timeout", targetNamespace = "urn:internalvim25")
            Integer timeout)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
            ;

    /**
     * 
     * @param sslThumbprint
     * @param libName
     * @param serviceUrl
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws AlreadyExistsFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws SSLVerifyFaultFaultMsg
     */
    @WebMethod(operationName = "AddLibrary", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AddLibrary", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddLibraryRequestType")
    @ResponseWrapper(localName = "AddLibraryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddLibraryResponse")
    public String addLibrary(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "serviceUrl", targetNamespace = "urn:internalvim25")
        String serviceUrl,
        @WebParam(name = "libName", targetNamespace = "urn:internalvim25")
        String libName,
        @WebParam(name = "sslThumbprint", targetNamespace = "urn:internalvim25")
        String sslThumbprint)
        throws AlreadyExistsFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, SSLVerifyFaultFaultMsg
    ;

    /**
     * 
     * @param sslThumbprint
     * @param libName
     * @param libKey
     * @param _this
     * @throws AlreadyExistsFaultMsg
     * @throws InvalidArgumentFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateLibrary", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateLibrary", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLibraryRequestType")
    @ResponseWrapper(localName = "UpdateLibraryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLibraryResponse")
    public void updateLibrary(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "libKey", targetNamespace = "urn:internalvim25")
        String libKey,
        @WebParam(name = "libName", targetNamespace = "urn:internalvim25")
        String libName,
        @WebParam(name = "sslThumbprint", targetNamespace = "urn:internalvim25")
        String sslThumbprint)
        throws AlreadyExistsFaultMsg, InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param libKey
     * @param _this
     * @throws InvalidArgumentFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveLibrary", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveLibrary", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveLibraryRequestType")
    @ResponseWrapper(localName = "RemoveLibraryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveLibraryResponse")
    public void removeLibrary(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "libKey", targetNamespace = "urn:internalvim25")
        String libKey)
        throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param headers
     * @param sslThumbprint
     * @param url
     * @param force
     * @param dstName
     * @param dstDc
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileAlreadyExistsFaultMsg
     * @throws HttpFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws NoDiskSpaceFaultMsg
     * @throws SSLVerifyFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws LibraryFaultFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebMethod(operationName = "ImportLibraryMedia_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ImportLibraryMedia_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportLibraryMediaRequestType")
    @ResponseWrapper(localName = "ImportLibraryMedia_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportLibraryMediaTaskResponse")
    public ManagedObjectReference importLibraryMediaTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "url", targetNamespace = "urn:internalvim25")
        String url,
        @WebParam(name = "sslThumbprint", targetNamespace = "urn:internalvim25")
        String sslThumbprint,
        @WebParam(name = "headers", targetNamespace = "urn:internalvim25")
        List<KeyValue> headers,
        @WebParam(name = "dstDc", targetNamespace = "urn:internalvim25")
        ManagedObjectReference dstDc,
        @WebParam(name = "dstName", targetNamespace = "urn:internalvim25")
        String dstName,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        Boolean force)
        throws FileAlreadyExistsFaultMsg, FileFaultFaultMsg, HttpFaultFaultMsg, InvalidDatastoreFaultMsg, LibraryFaultFaultMsg, NoDiskSpaceFaultMsg, RuntimeFaultFaultMsg, SSLVerifyFaultFaultMsg
    ;

    /**
     * 
     * @param headers
     * @param metadata
     * @param libKey
     * @param srcName
     * @param srcDc
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws LibraryFaultFaultMsg
     * @throws HttpFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws FileNotFoundFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws SSLVerifyFaultFaultMsg
     * @throws FileLockedFaultMsg
     * @throws InvalidArgumentFaultMsg
     */
    @WebMethod(operationName = "ExportMediaToLibrary_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExportMediaToLibrary_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportMediaToLibraryRequestType")
    @ResponseWrapper(localName = "ExportMediaToLibrary_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportMediaToLibraryTaskResponse")
    public ManagedObjectReference exportMediaToLibraryTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "srcDc", targetNamespace = "urn:internalvim25")
        ManagedObjectReference srcDc,
        @WebParam(name = "srcName", targetNamespace = "urn:internalvim25")
        String srcName,
        @WebParam(name = "libKey", targetNamespace = "urn:internalvim25")
        String libKey,
        @WebParam(name = "metadata", targetNamespace = "urn:internalvim25")
        ImageLibraryManagerMediaInfo metadata,
        @WebParam(name = "headers", targetNamespace = "urn:internalvim25")
        List<KeyValue> headers)
        throws FileFaultFaultMsg, FileLockedFaultMsg, FileNotFoundFaultMsg, HttpFaultFaultMsg, InvalidArgumentFaultMsg, InvalidDatastoreFaultMsg, LibraryFaultFaultMsg, RuntimeFaultFaultMsg, SSLVerifyFaultFaultMsg
    ;

    /**
     * 
     * @param headers
     * @param metadata
     * @param libKey
     * @param srcName
     * @param srcDc
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws LibraryFaultFaultMsg
     * @throws HttpFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws FileNotFoundFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws SSLVerifyFaultFaultMsg
     * @throws FileLockedFaultMsg
     * @throws InvalidArgumentFaultMsg
     */
    @WebMethod(operationName = "PublishMediaToLibrary_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PublishMediaToLibrary_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PublishMediaToLibraryRequestType")
    @ResponseWrapper(localName = "PublishMediaToLibrary_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PublishMediaToLibraryTaskResponse")
    public ManagedObjectReference publishMediaToLibraryTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "srcDc", targetNamespace = "urn:internalvim25")
        ManagedObjectReference srcDc,
        @WebParam(name = "srcName", targetNamespace = "urn:internalvim25")
        String srcName,
        @WebParam(name = "libKey", targetNamespace = "urn:internalvim25")
        String libKey,
        @WebParam(name = "metadata", targetNamespace = "urn:internalvim25")
        ImageLibraryManagerMediaInfo metadata,
        @WebParam(name = "headers", targetNamespace = "urn:internalvim25")
        List<KeyValue> headers)
        throws FileFaultFaultMsg, FileLockedFaultMsg, FileNotFoundFaultMsg, HttpFaultFaultMsg, InvalidArgumentFaultMsg, InvalidDatastoreFaultMsg, LibraryFaultFaultMsg, RuntimeFaultFaultMsg, SSLVerifyFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param vm
     * @param statsSet
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.InternalStatsValue>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "InternalQueryLatestVmStats", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "InternalQueryLatestVmStats", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InternalQueryLatestVmStatsRequestType")
    @ResponseWrapper(localName = "InternalQueryLatestVmStatsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InternalQueryLatestVmStatsResponse")
    public List<InternalStatsValue> internalQueryLatestVmStats(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "statsSet", targetNamespace = "urn:internalvim25")
            List<String> statsSet)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vibUrl
     * @param compRes
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws AlreadyExistsFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "InstallIoFilter_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "InstallIoFilter_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallIoFilterRequestType")
    @ResponseWrapper(localName = "InstallIoFilter_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallIoFilterTaskResponse")
    public ManagedObjectReference installIoFilterTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vibUrl", targetNamespace = "urn:internalvim25")
        String vibUrl,
        @WebParam(name = "compRes", targetNamespace = "urn:internalvim25")
        ManagedObjectReference compRes)
        throws AlreadyExistsFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param filterId
     * @param compRes
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FilterInUseFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UninstallIoFilter_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UninstallIoFilter_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UninstallIoFilterRequestType")
    @ResponseWrapper(localName = "UninstallIoFilter_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UninstallIoFilterTaskResponse")
    public ManagedObjectReference uninstallIoFilterTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "filterId", targetNamespace = "urn:internalvim25")
        String filterId,
        @WebParam(name = "compRes", targetNamespace = "urn:internalvim25")
        ManagedObjectReference compRes)
        throws FilterInUseFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vibUrl
     * @param compRes
     * @param filterId
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "UpgradeIoFilter_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpgradeIoFilter_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeIoFilterRequestType")
    @ResponseWrapper(localName = "UpgradeIoFilter_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeIoFilterTaskResponse")
    public ManagedObjectReference upgradeIoFilterTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "filterId", targetNamespace = "urn:internalvim25")
        String filterId,
        @WebParam(name = "compRes", targetNamespace = "urn:internalvim25")
        ManagedObjectReference compRes,
        @WebParam(name = "vibUrl", targetNamespace = "urn:internalvim25")
        String vibUrl)
        throws InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param filterId
     * @param compRes
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.IoFilterQueryIssueResult
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryIoFilterIssues", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryIoFilterIssues", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIoFilterIssuesRequestType")
    @ResponseWrapper(localName = "QueryIoFilterIssuesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIoFilterIssuesResponse")
    public IoFilterQueryIssueResult queryIoFilterIssues(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "filterId", targetNamespace = "urn:internalvim25")
        String filterId,
        @WebParam(name = "compRes", targetNamespace = "urn:internalvim25")
        ManagedObjectReference compRes)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param compRes
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ClusterIoFilterInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryIoFilterInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryIoFilterInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIoFilterInfoRequestType")
    @ResponseWrapper(localName = "QueryIoFilterInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIoFilterInfoResponse")
    public List<ClusterIoFilterInfo> queryIoFilterInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "compRes", targetNamespace = "urn:internalvim25")
        ManagedObjectReference compRes)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param filterId
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ResolveInstallationErrorsOnHost_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ResolveInstallationErrorsOnHost_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResolveInstallationErrorsOnHostRequestType")
    @ResponseWrapper(localName = "ResolveInstallationErrorsOnHost_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResolveInstallationErrorsOnHostTaskResponse")
    public ManagedObjectReference resolveInstallationErrorsOnHostTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "filterId", targetNamespace = "urn:internalvim25")
        String filterId,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;
}
