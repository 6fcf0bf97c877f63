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
    // Listing the ObjectFactory brings every type it can create into the JAXB context, not just
    // the classes named in the method signatures. Replies often carry subclasses of a declared
    // type, marked with xsi:type. Without this entry JAXB would not know those subclasses and
    // could not map them to their own classes when reading a reply. Leave this reference in place
    // even if no method mentions a given data type directly.
    com.solbevo.vim25hic.ObjectFactory.class
})
public interface InternalVimPortType {

    /**
     * 
     * @param spec
     * @param _this
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "ReconfigureSnmpAgent", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureSnmpAgentRequestType")
    @ResponseWrapper(localName = "ReconfigureSnmpAgentResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureSnmpAgentResponse")
    @WebMethod(operationName = "ReconfigureSnmpAgent", action = "urn:internalvim25/7.0.2.0")
    public void reconfigureSnmpAgent(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostSnmpConfigSpec spec)
        throws InsufficientResourcesFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "SendTestNotification", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendTestNotificationRequestType")
    @ResponseWrapper(localName = "SendTestNotificationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendTestNotificationResponse")
    @WebMethod(operationName = "SendTestNotification", action = "urn:internalvim25/7.0.2.0")
    public void sendTestNotification(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InsufficientResourcesFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param csrSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "GenerateSphereletServerCSR_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateSphereletServerCSRRequestType")
    @ResponseWrapper(localName = "GenerateSphereletServerCSR_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateSphereletServerCSRTaskResponse")
    @WebMethod(operationName = "GenerateSphereletServerCSR_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference generateSphereletServerCSRTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "csrSpec", targetNamespace = "urn:internalvim25")
        SphereletCSRSpec csrSpec)
        throws FileFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param csrSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "GenerateSphereletClientCSR_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateSphereletClientCSRRequestType")
    @ResponseWrapper(localName = "GenerateSphereletClientCSR_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateSphereletClientCSRTaskResponse")
    @WebMethod(operationName = "GenerateSphereletClientCSR_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference generateSphereletClientCSRTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "csrSpec", targetNamespace = "urn:internalvim25")
        SphereletCSRSpec csrSpec)
        throws FileFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param config
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "UpdateSphereletConfig_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSphereletConfigRequestType")
    @ResponseWrapper(localName = "UpdateSphereletConfig_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSphereletConfigTaskResponse")
    @WebMethod(operationName = "UpdateSphereletConfig_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference updateSphereletConfigTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        SphereletConfig config)
        throws FileFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws FileFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "RemoveSphereletConfig_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveSphereletConfigRequestType")
    @ResponseWrapper(localName = "RemoveSphereletConfig_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveSphereletConfigTaskResponse")
    @WebMethod(operationName = "RemoveSphereletConfig_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference removeSphereletConfigTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws FileFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param devicePath
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HostDiskPartitionInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "RetrieveDiskPartitionInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDiskPartitionInfoRequestType")
    @ResponseWrapper(localName = "RetrieveDiskPartitionInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDiskPartitionInfoResponse")
    @WebMethod(operationName = "RetrieveDiskPartitionInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<HostDiskPartitionInfo> retrieveDiskPartitionInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "devicePath", targetNamespace = "urn:internalvim25")
        List<String> devicePath)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param layout
     * @param partitionFormat
     * @param _this
     * @param devicePath
     * @return
     *     returns com.solbevo.vim25hic.HostDiskPartitionInfo
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "ComputeDiskPartitionInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ComputeDiskPartitionInfoRequestType")
    @ResponseWrapper(localName = "ComputeDiskPartitionInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ComputeDiskPartitionInfoResponse")
    @WebMethod(operationName = "ComputeDiskPartitionInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public HostDiskPartitionInfo computeDiskPartitionInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "devicePath", targetNamespace = "urn:internalvim25")
        String devicePath,
        @WebParam(name = "layout", targetNamespace = "urn:internalvim25")
        HostDiskPartitionLayout layout,
        @WebParam(name = "partitionFormat", targetNamespace = "urn:internalvim25")
        String partitionFormat)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param blockRange
     * @param partitionFormat
     * @param _this
     * @param partition
     * @return
     *     returns com.solbevo.vim25hic.HostDiskPartitionInfo
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "ComputeDiskPartitionInfoForResize", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ComputeDiskPartitionInfoForResizeRequestType")
    @ResponseWrapper(localName = "ComputeDiskPartitionInfoForResizeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ComputeDiskPartitionInfoForResizeResponse")
    @WebMethod(operationName = "ComputeDiskPartitionInfoForResize", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public HostDiskPartitionInfo computeDiskPartitionInfoForResize(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "partition", targetNamespace = "urn:internalvim25")
        HostScsiDiskPartition partition,
        @WebParam(name = "blockRange", targetNamespace = "urn:internalvim25")
        HostDiskPartitionBlockRange blockRange,
        @WebParam(name = "partitionFormat", targetNamespace = "urn:internalvim25")
        String partitionFormat)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param _this
     * @param devicePath
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "UpdateDiskPartitions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDiskPartitionsRequestType")
    @ResponseWrapper(localName = "UpdateDiskPartitionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDiskPartitionsResponse")
    @WebMethod(operationName = "UpdateDiskPartitions", action = "urn:internalvim25/7.0.2.0")
    public void updateDiskPartitions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "devicePath", targetNamespace = "urn:internalvim25")
        String devicePath,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostDiskPartitionSpec spec)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param createSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.HostVmfsVolume
     * @throws AlreadyExistsFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "FormatVmfs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FormatVmfsRequestType")
    @ResponseWrapper(localName = "FormatVmfsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FormatVmfsResponse")
    @WebMethod(operationName = "FormatVmfs", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public HostVmfsVolume formatVmfs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "createSpec", targetNamespace = "urn:internalvim25")
        HostVmfsSpec createSpec)
        throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vmfsUuid
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws ResourceInUseFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "MountVmfsVolume", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MountVmfsVolumeRequestType")
    @ResponseWrapper(localName = "MountVmfsVolumeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MountVmfsVolumeResponse")
    @WebMethod(operationName = "MountVmfsVolume", action = "urn:internalvim25/7.0.2.0")
    public void mountVmfsVolume(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmfsUuid", targetNamespace = "urn:internalvim25")
        String vmfsUuid)
        throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vmfsUuid
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws ResourceInUseFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "UnmountVmfsVolume", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountVmfsVolumeRequestType")
    @ResponseWrapper(localName = "UnmountVmfsVolumeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountVmfsVolumeResponse")
    @WebMethod(operationName = "UnmountVmfsVolume", action = "urn:internalvim25/7.0.2.0")
    public void unmountVmfsVolume(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmfsUuid", targetNamespace = "urn:internalvim25")
        String vmfsUuid)
        throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vmfsUuid
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "UnmountVmfsVolumeEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountVmfsVolumeExRequestType")
    @ResponseWrapper(localName = "UnmountVmfsVolumeEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountVmfsVolumeExTaskResponse")
    @WebMethod(operationName = "UnmountVmfsVolumeEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference unmountVmfsVolumeExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmfsUuid", targetNamespace = "urn:internalvim25")
        List<String> vmfsUuid)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vmfsUuid
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "MountVmfsVolumeEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MountVmfsVolumeExRequestType")
    @ResponseWrapper(localName = "MountVmfsVolumeEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MountVmfsVolumeExTaskResponse")
    @WebMethod(operationName = "MountVmfsVolumeEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference mountVmfsVolumeExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmfsUuid", targetNamespace = "urn:internalvim25")
        List<String> vmfsUuid)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vmfsUuid
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "UnmapVmfsVolumeEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmapVmfsVolumeExRequestType")
    @ResponseWrapper(localName = "UnmapVmfsVolumeEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmapVmfsVolumeExTaskResponse")
    @WebMethod(operationName = "UnmapVmfsVolumeEx_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference unmapVmfsVolumeExTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmfsUuid", targetNamespace = "urn:internalvim25")
        List<String> vmfsUuid)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vmfsUuid
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "DeleteVmfsVolumeState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVmfsVolumeStateRequestType")
    @ResponseWrapper(localName = "DeleteVmfsVolumeStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVmfsVolumeStateResponse")
    @WebMethod(operationName = "DeleteVmfsVolumeState", action = "urn:internalvim25/7.0.2.0")
    public void deleteVmfsVolumeState(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmfsUuid", targetNamespace = "urn:internalvim25")
        String vmfsUuid)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "RescanVmfs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RescanVmfsRequestType")
    @ResponseWrapper(localName = "RescanVmfsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RescanVmfsResponse")
    @WebMethod(operationName = "RescanVmfs", action = "urn:internalvim25/7.0.2.0")
    public void rescanVmfs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param extent
     * @param vmfsPath
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "AttachVmfsExtent", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AttachVmfsExtentRequestType")
    @ResponseWrapper(localName = "AttachVmfsExtentResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AttachVmfsExtentResponse")
    @WebMethod(operationName = "AttachVmfsExtent", action = "urn:internalvim25/7.0.2.0")
    public void attachVmfsExtent(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmfsPath", targetNamespace = "urn:internalvim25")
        String vmfsPath,
        @WebParam(name = "extent", targetNamespace = "urn:internalvim25")
        HostScsiDiskPartition extent)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param extent
     * @param vmfsPath
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "ExpandVmfsExtent", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExpandVmfsExtentRequestType")
    @ResponseWrapper(localName = "ExpandVmfsExtentResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExpandVmfsExtentResponse")
    @WebMethod(operationName = "ExpandVmfsExtent", action = "urn:internalvim25/7.0.2.0")
    public void expandVmfsExtent(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmfsPath", targetNamespace = "urn:internalvim25")
        String vmfsPath,
        @WebParam(name = "extent", targetNamespace = "urn:internalvim25")
        HostScsiDiskPartition extent)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param vmfsPath
     * @param _this
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "UpgradeVmfs", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeVmfsRequestType")
    @ResponseWrapper(localName = "UpgradeVmfsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeVmfsResponse")
    @WebMethod(operationName = "UpgradeVmfs", action = "urn:internalvim25/7.0.2.0")
    public void upgradeVmfs(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmfsPath", targetNamespace = "urn:internalvim25")
        String vmfsPath)
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "UpgradeVmLayout", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeVmLayoutRequestType")
    @ResponseWrapper(localName = "UpgradeVmLayoutResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeVmLayoutResponse")
    @WebMethod(operationName = "UpgradeVmLayout", action = "urn:internalvim25/7.0.2.0")
    public void upgradeVmLayout(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HostUnresolvedVmfsVolume>
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "QueryUnresolvedVmfsVolume", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryUnresolvedVmfsVolumeRequestType")
    @ResponseWrapper(localName = "QueryUnresolvedVmfsVolumeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryUnresolvedVmfsVolumeResponse")
    @WebMethod(operationName = "QueryUnresolvedVmfsVolume", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<HostUnresolvedVmfsVolume> queryUnresolvedVmfsVolume(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param resolutionSpec
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HostUnresolvedVmfsResolutionResult>
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "ResolveMultipleUnresolvedVmfsVolumes", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResolveMultipleUnresolvedVmfsVolumesRequestType")
    @ResponseWrapper(localName = "ResolveMultipleUnresolvedVmfsVolumesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResolveMultipleUnresolvedVmfsVolumesResponse")
    @WebMethod(operationName = "ResolveMultipleUnresolvedVmfsVolumes", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<HostUnresolvedVmfsResolutionResult> resolveMultipleUnresolvedVmfsVolumes(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "resolutionSpec", targetNamespace = "urn:internalvim25")
        List<HostUnresolvedVmfsResolutionSpec> resolutionSpec)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

}
