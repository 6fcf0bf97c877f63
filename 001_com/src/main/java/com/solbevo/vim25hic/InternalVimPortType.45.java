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
 * Web service port contract of the internal vim25 API. Among others, it declares operations
 * for SCSI disk and path management, VMFS unmap settings, NVMe over RDMA adapters and
 * controllers, process and telemetry queries, and TPM identity, credential and report
 * operations.
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Listing the ObjectFactory adds every type it declares to the JAXB context built for this
    // port, not only the types named in the method signatures below. A type reachable only through
    // the factory would otherwise be unknown to the context and could fail to marshal or unmarshal
    // at runtime, even though the interface still compiles.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Marks a device as a non-SSD storage device.
     * This is an asynchronous operation; the returned reference identifies the task.
     *
     */
    @WebMethod(operationName = "MarkAsNonSsd_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MarkAsNonSsd_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsNonSsdRequestType")
    @ResponseWrapper(localName = "MarkAsNonSsd_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsNonSsdTaskResponse")
    public ManagedObjectReference markAsNonSsdTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "scsiDiskUuid", targetNamespace = "urn:internalvim25")
        String scsiDiskUuid)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Marks a device as a local storage device.
     * This is an asynchronous operation; the returned reference identifies the task.
     *
     */
    @WebMethod(operationName = "MarkAsLocal_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MarkAsLocal_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsLocalRequestType")
    @ResponseWrapper(localName = "MarkAsLocal_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsLocalTaskResponse")
    public ManagedObjectReference markAsLocalTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "scsiDiskUuid", targetNamespace = "urn:internalvim25")
        String scsiDiskUuid)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Marks a device as a non-local storage device.
     * This is an asynchronous operation; the returned reference identifies the task.
     *
     */
    @WebMethod(operationName = "MarkAsNonLocal_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MarkAsNonLocal_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsNonLocalRequestType")
    @ResponseWrapper(localName = "MarkAsNonLocal_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkAsNonLocalTaskResponse")
    public ManagedObjectReference markAsNonLocalTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "scsiDiskUuid", targetNamespace = "urn:internalvim25")
        String scsiDiskUuid)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Gets the IO Filter provider id.
     *
     */
    @WebMethod(operationName = "QueryIoFilterProviderId", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryIoFilterProviderId", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIoFilterProviderIdRequestType")
    @ResponseWrapper(localName = "QueryIoFilterProviderIdResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIoFilterProviderIdResponse")
    public String queryIoFilterProviderId(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Gets the IO Filter shared secret.
     *
     */
    @WebMethod(operationName = "FetchIoFilterSharedSecret", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FetchIoFilterSharedSecret", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchIoFilterSharedSecretRequestType")
    @ResponseWrapper(localName = "FetchIoFilterSharedSecretResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchIoFilterSharedSecretResponse")
    public String fetchIoFilterSharedSecret(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates the VMFS unmap priority of a volume.
     *
     */
    @WebMethod(operationName = "UpdateVmfsUnmapPriority", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateVmfsUnmapPriority", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVmfsUnmapPriorityRequestType")
    @ResponseWrapper(localName = "UpdateVmfsUnmapPriorityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVmfsUnmapPriorityResponse")
    public void updateVmfsUnmapPriority(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmfsUuid", targetNamespace = "urn:internalvim25")
        String vmfsUuid,
        @WebParam(name = "unmapPriority", targetNamespace = "urn:internalvim25")
        String unmapPriority)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates the unmap bandwidth of a VMFS volume.
     *
     */
    @WebMethod(operationName = "UpdateVmfsUnmapBandwidth", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateVmfsUnmapBandwidth", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVmfsUnmapBandwidthRequestType")
    @ResponseWrapper(localName = "UpdateVmfsUnmapBandwidthResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVmfsUnmapBandwidthResponse")
    public void updateVmfsUnmapBandwidth(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmfsUuid", targetNamespace = "urn:internalvim25")
        String vmfsUuid,
        @WebParam(name = "unmapBandwidthSpec", targetNamespace = "urn:internalvim25")
        VmfsUnmapBandwidthSpec unmapBandwidthSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieves the options for VMFS configuration.
     *
     */
    @WebMethod(operationName = "QueryVmfsConfigOption", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVmfsConfigOption", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVmfsConfigOptionRequestType")
    @ResponseWrapper(localName = "QueryVmfsConfigOptionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVmfsConfigOptionResponse")
    public List<VmfsConfigOption> queryVmfsConfigOption(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Unclaims the paths of the given device.
     * This is an asynchronous operation; the returned reference identifies the task.
     *
     */
    @WebMethod(operationName = "UnclaimPathsByDevice_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UnclaimPathsByDevice_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnclaimPathsByDeviceRequestType")
    @ResponseWrapper(localName = "UnclaimPathsByDevice_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnclaimPathsByDeviceTaskResponse")
    public ManagedObjectReference unclaimPathsByDeviceTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "deviceUid", targetNamespace = "urn:internalvim25")
        String deviceUid)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Unclaims the paths claimed by the given plugin.
     * This is an asynchronous operation; the returned reference identifies the task.
     *
     */
    @WebMethod(operationName = "UnclaimPathsByPlugin_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UnclaimPathsByPlugin_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnclaimPathsByPluginRequestType")
    @ResponseWrapper(localName = "UnclaimPathsByPlugin_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnclaimPathsByPluginTaskResponse")
    public ManagedObjectReference unclaimPathsByPluginTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pluginName", targetNamespace = "urn:internalvim25")
        String pluginName)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Unclaims the given path.
     * This is an asynchronous operation; the returned reference identifies the task.
     *
     */
    @WebMethod(operationName = "UnclaimPath_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UnclaimPath_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnclaimPathRequestType")
    @ResponseWrapper(localName = "UnclaimPath_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnclaimPathTaskResponse")
    public ManagedObjectReference unclaimPathTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pathName", targetNamespace = "urn:internalvim25")
        String pathName)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Sets the queue depth of the given device to the value specified by the
     * <code>queueDepth</code> parameter.
     *
     */
    @WebMethod(operationName = "SetDeviceQueueDepth_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "SetDeviceQueueDepth_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetDeviceQueueDepthRequestType")
    @ResponseWrapper(localName = "SetDeviceQueueDepth_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetDeviceQueueDepthTaskResponse")
    public ManagedObjectReference setDeviceQueueDepthTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "deviceUid", targetNamespace = "urn:internalvim25")
        String deviceUid,
        @WebParam(name = "queueDepth", targetNamespace = "urn:internalvim25")
        long queueDepth)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Marks a device as perennially reserved or unreserved.
     *
     */
    @WebMethod(operationName = "MarkPerenniallyReserved", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MarkPerenniallyReserved", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkPerenniallyReservedRequestType")
    @ResponseWrapper(localName = "MarkPerenniallyReservedResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkPerenniallyReservedResponse")
    public void markPerenniallyReserved(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "lunUuid", targetNamespace = "urn:internalvim25")
        String lunUuid,
        @WebParam(name = "state", targetNamespace = "urn:internalvim25")
        boolean state)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Marks the list of LUNs as perennially reserved or unreserved.
     *
     */
    @WebMethod(operationName = "MarkPerenniallyReservedEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MarkPerenniallyReservedEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkPerenniallyReservedExRequestType")
    @ResponseWrapper(localName = "MarkPerenniallyReservedEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkPerenniallyReservedExTaskResponse")
    public ManagedObjectReference markPerenniallyReservedExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "lunUuid", targetNamespace = "urn:internalvim25")
        List<String> lunUuid,
        @WebParam(name = "state", targetNamespace = "urn:internalvim25")
        boolean state)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Creates an NVMe over RDMA adapter on the host for the given RDMA device.
     *
     */
    @WebMethod(operationName = "CreateNvmeOverRdmaAdapter", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateNvmeOverRdmaAdapter", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNvmeOverRdmaAdapterRequestType")
    @ResponseWrapper(localName = "CreateNvmeOverRdmaAdapterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNvmeOverRdmaAdapterResponse")
    public void createNvmeOverRdmaAdapter(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "rdmaDeviceName", targetNamespace = "urn:internalvim25")
        String rdmaDeviceName)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Removes the NVMe over RDMA adapter with the given HBA device name.
     *
     */
    @WebMethod(operationName = "RemoveNvmeOverRdmaAdapter", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveNvmeOverRdmaAdapter", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveNvmeOverRdmaAdapterRequestType")
    @ResponseWrapper(localName = "RemoveNvmeOverRdmaAdapterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveNvmeOverRdmaAdapterResponse")
    public void removeNvmeOverRdmaAdapter(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "hbaDeviceName", targetNamespace = "urn:internalvim25")
        String hbaDeviceName)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Discovers the NVMe target controllers that match the given discovery spec.
     *
     */
    @WebMethod(operationName = "DiscoverNvmeControllers", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DiscoverNvmeControllers", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DiscoverNvmeControllersRequestType")
    @ResponseWrapper(localName = "DiscoverNvmeControllersResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DiscoverNvmeControllersResponse")
    public HostNvmeDiscoveryLog discoverNvmeControllers(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "discoverSpec", targetNamespace = "urn:internalvim25")
        HostNvmeDiscoverSpec discoverSpec)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Connects an NVMe initiator to the target controller described by the given
     * connect spec.
     *
     */
    @WebMethod(operationName = "ConnectNvmeController", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ConnectNvmeController", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConnectNvmeControllerRequestType")
    @ResponseWrapper(localName = "ConnectNvmeControllerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConnectNvmeControllerResponse")
    public void connectNvmeController(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "connectSpec", targetNamespace = "urn:internalvim25")
        HostNvmeConnectSpec connectSpec)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Disconnects an NVMe initiator from the target controller described by the given
     * disconnect spec.
     *
     */
    @WebMethod(operationName = "DisconnectNvmeController", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DisconnectNvmeController", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisconnectNvmeControllerRequestType")
    @ResponseWrapper(localName = "DisconnectNvmeControllerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisconnectNvmeControllerResponse")
    public void disconnectNvmeController(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "disconnectSpec", targetNamespace = "urn:internalvim25")
        HostNvmeDisconnectSpec disconnectSpec)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Queries information about the host's processes.
     *
     */
    @WebMethod(operationName = "QueryProcessInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryProcessInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProcessInfoRequestType")
    @ResponseWrapper(localName = "QueryProcessInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProcessInfoResponse")
    public List<HostSystemDebugManagerProcessInfo> queryProcessInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieves telemetry data from the host, using the given pagination and filter specs.
     *
     */
    @WebMethod(operationName = "RetrieveTelemetryData", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveTelemetryData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveTelemetryDataRequestType")
    @ResponseWrapper(localName = "RetrieveTelemetryDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveTelemetryDataResponse")
    public HostTelemetryInfo retrieveTelemetryData(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "paginationSpec", targetNamespace = "urn:internalvim25")
        HostTelemetryPaginationSpec paginationSpec,
        @WebParam(name = "filterSpec", targetNamespace = "urn:internalvim25")
        HostTelemetryFilterSpec filterSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Requests a new identity from the TPM.
     *
     */
    @WebMethod(operationName = "RequestIdentity", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RequestIdentity", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RequestIdentityRequestType")
    @ResponseWrapper(localName = "RequestIdentityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RequestIdentityResponse")
    public HostTpmManagerEncryptedBlob requestIdentity(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "publicKey", targetNamespace = "urn:internalvim25")
        String publicKey,
        @WebParam(name = "label", targetNamespace = "urn:internalvim25")
        String label)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Verifies the given encrypted credential.
     *
     */
    @WebMethod(operationName = "VerifyCredential", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "VerifyCredential", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VerifyCredentialRequestType")
    @ResponseWrapper(localName = "VerifyCredentialResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VerifyCredentialResponse")
    public String verifyCredential(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "encryptedCredential", targetNamespace = "urn:internalvim25")
        HostTpmManagerEncryptedBlob encryptedCredential)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Generates an integrity report.
     *
     */
    @WebMethod(operationName = "GenerateReport", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GenerateReport", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateReportRequestType")
    @ResponseWrapper(localName = "GenerateReportResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateReportResponse")
    public HostIntegrityReport generateReport(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pcrSelection", targetNamespace = "urn:internalvim25")
        List<Integer> pcrSelection,
        @WebParam(name = "nonce", targetNamespace = "urn:internalvim25")
        List<Byte> nonce)
        throws RuntimeFaultFaultMsg, TpmTrustNotEstablishedFaultMsg
    ;

}
