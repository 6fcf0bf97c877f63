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
 * Interfaces for internal vmware API.
 * 
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({ ObjectFactory.class })
public interface InternalVimPortType {


    /**
     *  Resolves multiple unresolved VMFS volumes 
     * 
     * @param resolutionSpec Array with a data object used to resolve unresolved VMFS volumes.
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @return returns ManagedObjectReference
     */
    @WebMethod(operationName = "ResolveMultipleUnresolvedVmfsVolumesEx_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ResolveMultipleUnresolvedVmfsVolumesEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResolveMultipleUnresolvedVmfsVolumesExRequestType")
    @ResponseWrapper(localName = "ResolveMultipleUnresolvedVmfsVolumesEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResolveMultipleUnresolvedVmfsVolumesExTaskResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public ManagedObjectReference resolveMultipleUnresolvedVmfsVolumesExTask(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "resolutionSpec", targetNamespace = "urn:internalvim25") List<HostUnresolvedVmfsResolutionSpec> resolutionSpec)
            throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Unmounts mounted-by-force VMFS volume. 
     * 
     * @param vmfsUuid Specifies UUID of the mounted-by-force VMFS volume to unmount.
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UnmountForceMountedVmfsVolume", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnmountForceMountedVmfsVolume", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountForceMountedVmfsVolumeRequestType")
    @ResponseWrapper(localName = "UnmountForceMountedVmfsVolumeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmountForceMountedVmfsVolumeResponse")
    public void unmountForceMountedVmfsVolume(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "vmfsUuid", targetNamespace = "urn:internalvim25") String vmfsUuid)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method issues a rescan of the given host bus adapter. 
     * 
     * @param hbaDevice The HBA ID to scan
     * @throws NotFoundFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RescanHba", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RescanHba", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RescanHbaRequestType")
    @ResponseWrapper(localName = "RescanHbaResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RescanHbaResponse")
    public void rescanHba(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "hbaDevice", targetNamespace = "urn:internalvim25") String hbaDevice)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method issues a rescan on all available HBAs. 
     * 
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RescanAllHba", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RescanAllHba", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RescanAllHbaRequestType")
    @ResponseWrapper(localName = "RescanAllHbaResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RescanAllHbaResponse")
    public void rescanAllHba(@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef)
            throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    /**
     * This method enables or disables an iSCSI software HBA.
     * 
     * @param enabled
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateSoftwareInternetScsiEnabled", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateSoftwareInternetScsiEnabled", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSoftwareInternetScsiEnabledRequestType")
    @ResponseWrapper(localName = "UpdateSoftwareInternetScsiEnabledResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSoftwareInternetScsiEnabledResponse")
    public void updateSoftwareInternetScsiEnabled(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "enabled", targetNamespace = "urn:internalvim25") boolean enabled)
            throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    /**
     * This method configures the discovery properties for an iSCSI
     *                  host bus adapter.
     * 
     * @param iScsiHbaDevice
     * @param discoveryProperties
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateInternetScsiDiscoveryProperties", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateInternetScsiDiscoveryProperties", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiDiscoveryPropertiesRequestType")
    @ResponseWrapper(localName = "UpdateInternetScsiDiscoveryPropertiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiDiscoveryPropertiesResponse")
    public void updateInternetScsiDiscoveryProperties(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "iScsiHbaDevice", targetNamespace = "urn:internalvim25") String iScsiHbaDevice,
            @WebParam(name = "discoveryProperties", targetNamespace = "urn:internalvim25") HostInternetScsiHbaDiscoveryProperties discoveryProperties)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method configures the authentication properties for an
     *                  iSCSI host bus adapter.
     * 
     * @param iScsiHbaDevice
     * @param authenticationProperties The new authentication configuration.
     * @param targetSet The targets that this configuration should apply to.
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateInternetScsiAuthenticationProperties", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateInternetScsiAuthenticationProperties", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiAuthenticationPropertiesRequestType")
    @ResponseWrapper(localName = "UpdateInternetScsiAuthenticationPropertiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiAuthenticationPropertiesResponse")
    public void updateInternetScsiAuthenticationProperties(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "iScsiHbaDevice", targetNamespace = "urn:internalvim25") String iScsiHbaDevice,
            @WebParam(name = "authenticationProperties", targetNamespace = "urn:internalvim25") HostInternetScsiHbaAuthenticationProperties authenticationProperties,
            @WebParam(name = "targetSet", targetNamespace = "urn:internalvim25") HostInternetScsiHbaTargetSet targetSet)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method configures the digest properties for an iSCSI host
     *                  bus adapter.
     * 
     * @param iScsiHbaDevice
     * @param targetSet
     * @param digestProperties
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateInternetScsiDigestProperties", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateInternetScsiDigestProperties", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiDigestPropertiesRequestType")
    @ResponseWrapper(localName = "UpdateInternetScsiDigestPropertiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiDigestPropertiesResponse")
    public void updateInternetScsiDigestProperties(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "iScsiHbaDevice", targetNamespace = "urn:internalvim25") String iScsiHbaDevice,
            @WebParam(name = "targetSet", targetNamespace = "urn:internalvim25") HostInternetScsiHbaTargetSet targetSet,
            @WebParam(name = "digestProperties", targetNamespace = "urn:internalvim25") HostInternetScsiHbaDigestProperties digestProperties)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method configures advanced options for an iSCSI host bus
     *                  adapter.
     * 
     * @param iScsiHbaDevice
     * @param targetSet The targets that this configuration applies to.
     * @param options The new set of advanced options.
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateInternetScsiAdvancedOptions", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateInternetScsiAdvancedOptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiAdvancedOptionsRequestType")
    @ResponseWrapper(localName = "UpdateInternetScsiAdvancedOptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiAdvancedOptionsResponse")
    public void updateInternetScsiAdvancedOptions(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "iScsiHbaDevice", targetNamespace = "urn:internalvim25") String iScsiHbaDevice,
            @WebParam(name = "targetSet", targetNamespace = "urn:internalvim25") HostInternetScsiHbaTargetSet targetSet,
            @WebParam(name = "options", targetNamespace = "urn:internalvim25") List<HostInternetScsiHbaParamValue> options)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method configures the IP properties for an iSCSI host bus
     *                  adapter.
     * 
     * @param iScsiHbaDevice
     * @param ipProperties
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateInternetScsiIPProperties", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateInternetScsiIPProperties", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiIPPropertiesRequestType")
    @ResponseWrapper(localName = "UpdateInternetScsiIPPropertiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiIPPropertiesResponse")
    public void updateInternetScsiIPProperties(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "iScsiHbaDevice", targetNamespace = "urn:internalvim25") String iScsiHbaDevice,
            @WebParam(name = "ipProperties", targetNamespace = "urn:internalvim25") HostInternetScsiHbaIPProperties ipProperties)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method configures an iSCSI name for an iSCSI host bus
     *                  adapter.
     * 
     * @param iScsiHbaDevice
     * @param iScsiName
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateInternetScsiName", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateInternetScsiName", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiNameRequestType")
    @ResponseWrapper(localName = "UpdateInternetScsiNameResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiNameResponse")
    public void updateInternetScsiName(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "iScsiHbaDevice", targetNamespace = "urn:internalvim25") String iScsiHbaDevice,
            @WebParam(name = "iScsiName", targetNamespace = "urn:internalvim25") String iScsiName)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method configures an iSCSI alias for an iSCSI host bus
     *                  adapter.
     * 
     * @param iScsiHbaDevice
     * @param iScsiAlias
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateInternetScsiAlias", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateInternetScsiAlias", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiAliasRequestType")
    @ResponseWrapper(localName = "UpdateInternetScsiAliasResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateInternetScsiAliasResponse")
    public void updateInternetScsiAlias(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "iScsiHbaDevice", targetNamespace = "urn:internalvim25") String iScsiHbaDevice,
            @WebParam(name = "iScsiAlias", targetNamespace = "urn:internalvim25") String iScsiAlias)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method adds dynamic iSCSI send targets to an iSCSI
     *                  storage adapter.
     * 
     * @param iScsiHbaDevice
     * @param targets
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddInternetScsiSendTargets", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddInternetScsiSendTargets", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddInternetScsiSendTargetsRequestType")
    @ResponseWrapper(localName = "AddInternetScsiSendTargetsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddInternetScsiSendTargetsResponse")
    public void addInternetScsiSendTargets(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "iScsiHbaDevice", targetNamespace = "urn:internalvim25") String iScsiHbaDevice,
            @WebParam(name = "targets", targetNamespace = "urn:internalvim25") List<HostInternetScsiHbaSendTarget> targets)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method removes dynamic iSCSI send targets from an
     *                  iSCSI storage adapter.
     * 
     * @param iScsiHbaDevice
     * @param targets
     * @param force
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveInternetScsiSendTargets", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveInternetScsiSendTargets", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveInternetScsiSendTargetsRequestType")
    @ResponseWrapper(localName = "RemoveInternetScsiSendTargetsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveInternetScsiSendTargetsResponse")
    public void removeInternetScsiSendTargets(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "iScsiHbaDevice", targetNamespace = "urn:internalvim25") String iScsiHbaDevice,
            @WebParam(name = "targets", targetNamespace = "urn:internalvim25") List<HostInternetScsiHbaSendTarget> targets,
            @WebParam(name = "force", targetNamespace = "urn:internalvim25") Boolean force)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method adds static iSCSI targets to an iSCSI storage
     *                  adapter.
     * 
     * @param iScsiHbaDevice
     * @param targets
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddInternetScsiStaticTargets", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddInternetScsiStaticTargets", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddInternetScsiStaticTargetsRequestType")
    @ResponseWrapper(localName = "AddInternetScsiStaticTargetsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddInternetScsiStaticTargetsResponse")
    public void addInternetScsiStaticTargets(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "iScsiHbaDevice", targetNamespace = "urn:internalvim25") String iScsiHbaDevice,
            @WebParam(name = "targets", targetNamespace = "urn:internalvim25") List<HostInternetScsiHbaStaticTarget> targets)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method removes static iSCSI targets from an iSCSI storage
     *                  adapter.
     * 
     * @param iScsiHbaDevice
     * @param targets
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveInternetScsiStaticTargets", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveInternetScsiStaticTargets", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveInternetScsiStaticTargetsRequestType")
    @ResponseWrapper(localName = "RemoveInternetScsiStaticTargetsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveInternetScsiStaticTargetsResponse")
    public void removeInternetScsiStaticTargets(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "iScsiHbaDevice", targetNamespace = "urn:internalvim25") String iScsiHbaDevice,
            @WebParam(name = "targets", targetNamespace = "urn:internalvim25") List<HostInternetScsiHbaStaticTarget> targets)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method enables a path on a multipath target.
     * 
     * @param pathName The pathName property of the path.
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EnableMultipathPath", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EnableMultipathPath", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableMultipathPathRequestType")
    @ResponseWrapper(localName = "EnableMultipathPathResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableMultipathPathResponse")
    public void enableMultipathPath(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "pathName", targetNamespace = "urn:internalvim25") String pathName)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method disables a path on a multipath target.
     * 
     * @param pathName pathName property of the path.
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DisableMultipathPath", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DisableMultipathPath", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableMultipathPathRequestType")
    @ResponseWrapper(localName = "DisableMultipathPathResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableMultipathPathResponse")
    public void disableMultipathPath(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "pathName", targetNamespace = "urn:internalvim25") String pathName)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method sets the path policy for a logical unit.
     * 
     * @param lunId
     * @param policy
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "SetMultipathLunPolicy", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetMultipathLunPolicy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetMultipathLunPolicyRequestType")
    @ResponseWrapper(localName = "SetMultipathLunPolicyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetMultipathLunPolicyResponse")
    public void setMultipathLunPolicy(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "lunId", targetNamespace = "urn:internalvim25") String lunId,
            @WebParam(name = "policy", targetNamespace = "urn:internalvim25") HostMultipathInfoLogicalUnitPolicy policy)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * This method updates the HPP path policy for a logical unit.
     * 
     * @param lunId
     * @param policy
     * @throws HostConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateHppMultipathLunPolicy", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateHppMultipathLunPolicy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHppMultipathLunPolicyRequestType")
    @ResponseWrapper(localName = "UpdateHppMultipathLunPolicyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHppMultipathLunPolicyResponse")
    public void updateHppMultipathLunPolicy(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
            @WebParam(name = "lunId", targetNamespace = "urn:internalvim25") String lunId,
            @WebParam(name = "policy", targetNamespace = "urn:internalvim25") HostMultipathInfoHppLogicalUnitPolicy policy)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg,
            RuntimeFaultFaultMsg;

    /**
     * Determine the list of available path selection policy options. 
     * 
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @return returns List<HostPathSelectionPolicyOption>
     */
    @WebMethod(operationName = "QueryPathSelectionPolicyOptions", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QueryPathSelectionPolicyOptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPathSelectionPolicyOptionsRequestType")
    @ResponseWrapper(localName = "QueryPathSelectionPolicyOptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPathSelectionPolicyOptionsResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<HostPathSelectionPolicyOption> queryPathSelectionPolicyOptions(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef)
            throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Determine the list of available HPP path selection policy
     *                  options. 
     * 
     * @param thisRef
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @return returns List<HostHppPathSelectionPolicyOption>
     */
    @WebMethod(operationName = "QueryHppPathSelectionPolicyOptions", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QueryHppPathSelectionPolicyOptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHppPathSelectionPolicyOptionsRequestType")
    @ResponseWrapper(localName = "QueryHppPathSelectionPolicyOptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHppPathSelectionPolicyOptionsResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public List<HostHppPathSelectionPolicyOption> queryHppPathSelectionPolicyOptions(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef)
            throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

}
