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
    // Listing ObjectFactory makes JAXB add the types it registers to the binding context used by
    // this port. Return types such as List<Event> may carry subclasses of their declared element
    // type on the wire. Without this, JAXB could not map those subclass elements to concrete
    // classes, and they would be rejected or bound only as the base type. Types reachable only
    // through this factory, and not through any method signature, depend on this entry to be known
    // at all.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Retrieves the argument descriptions for an event type.
     * 
     * @param _this The managed object the operation runs on.
     * @param eventTypeId The ID of the event type to be described.
     * @return The argument descriptions of the event type.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveArgumentDescription", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveArgumentDescription", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveArgumentDescriptionRequestType")
    @ResponseWrapper(localName = "RetrieveArgumentDescriptionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveArgumentDescriptionResponse")
    public List<EventArgDesc> retrieveArgumentDescription(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "eventTypeId", targetNamespace = "urn:internalvim25")
        String eventTypeId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Creates an event history collector for the events that match the
     * given filter.
     * 
     * @param filter The filter which determines what set of events should be collected.
     * @param _this The managed object the operation runs on.
     * @return A reference to the event history collector.
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "CreateCollectorForEvents", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateCollectorForEvents", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateCollectorForEventsRequestType")
    @ResponseWrapper(localName = "CreateCollectorForEventsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateCollectorForEventsResponse")
    public ManagedObjectReference createCollectorForEvents(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "filter", targetNamespace = "urn:internalvim25")
        EventFilterSpec filter)
        throws InvalidStateFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * Logs a user event.
     *         
     * @param _this The managed object the operation runs on.
     * @param entity The managed entity to be associated with the event.
     * @param msg The message string to be logged.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "LogUserEvent", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "LogUserEvent", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LogUserEventRequestType")
    @ResponseWrapper(localName = "LogUserEventResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LogUserEventResponse")
    public void logUserEvent(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "msg", targetNamespace = "urn:internalvim25")
        String msg)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries and returns the events matching the given filter.
     * 
     * @param _this The managed object the operation runs on.
     * @param filter Event query filter parameter.
     * @return List of Events matching the filter parameter criteria.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryEvents", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryEvents", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryEventsRequestType")
    @ResponseWrapper(localName = "QueryEventsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryEventsResponse")
    public List<Event> queryEvents(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "filter", targetNamespace = "urn:internalvim25")
        EventFilterSpec filter)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieves the details about specified events.
     * 
     * @param eventIds The IDs of the events to be described.
     * @param _this The managed object the operation runs on.
     * @return The events with the given IDs.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryEventsById", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryEventsById", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryEventsByIdRequestType")
    @ResponseWrapper(localName = "QueryEventsByIdResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryEventsByIdResponse")
    public List<Event> queryEventsById(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "eventIds", targetNamespace = "urn:internalvim25")
        List<Integer> eventIds)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Posts an event to the server.
     * 
     * @param eventToPost The event to be posted.
     * @param _this The managed object the operation runs on.
     * @param taskInfo Task information associated with the event.
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidEventFaultMsg
     */
    @WebMethod(operationName = "PostEvent", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "PostEvent", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PostEventRequestType")
    @ResponseWrapper(localName = "PostEventResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PostEventResponse")
    public void postEvent(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "eventToPost", targetNamespace = "urn:internalvim25")
        Event eventToPost,
        @WebParam(name = "taskInfo", targetNamespace = "urn:internalvim25")
        TaskInfo taskInfo)
        throws InvalidEventFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * Queries and returns the newest events matching the given filter.
     * 
     * @param filter Event query filter parameter.
     * @param _this The managed object the operation runs on.
     * @return List of Events matching the filter parameter criteria.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryLastEvent", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryLastEvent", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLastEventRequestType")
    @ResponseWrapper(localName = "QueryLastEventResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLastEventResponse")
    public List<Event> queryLastEvent(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "filter", targetNamespace = "urn:internalvim25")
        LastEventFilterSpec filter)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Joins the host to an Active Directory domain.
     * 
     * @param domainName The Active Directory domain name.
     * @param userName The user name of the Active Directory account
     * @param password The password of the user specified by the userName argument.
     * @param _this The managed object the operation runs on.
     * @return A task that can be used to track the join domain operation.
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws ActiveDirectoryFaultFaultMsg
     */
    @WebMethod(operationName = "JoinDomain_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "JoinDomain_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.JoinDomainRequestType")
    @ResponseWrapper(localName = "JoinDomain_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.JoinDomainTaskResponse")
    public ManagedObjectReference joinDomainTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "domainName", targetNamespace = "urn:internalvim25")
        String domainName,
        @WebParam(name = "userName", targetNamespace = "urn:internalvim25")
        String userName,
        @WebParam(name = "password", targetNamespace = "urn:internalvim25")
        String password)
        throws ActiveDirectoryFaultFaultMsg,
            HostConfigFaultFaultMsg,
            InvalidLoginFaultMsg,
            InvalidStateFaultMsg,
            RuntimeFaultFaultMsg,
            TaskInProgressFaultMsg
    ;

    /**
     * Joins the host to an Active Directory domain through a CAM server.
     * 
     * @param domainName Domain Name to join.
     * @param camServer CAM server which manages the host.
     * @param _this The managed object the operation runs on.
     * @return A task that can be used to track the join domain operation.
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws ActiveDirectoryFaultFaultMsg
     */
    @WebMethod(operationName = "JoinDomainWithCAM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "JoinDomainWithCAM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.JoinDomainWithCAMRequestType")
    @ResponseWrapper(localName = "JoinDomainWithCAM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.JoinDomainWithCAMTaskResponse")
    public ManagedObjectReference joinDomainWithCAMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "domainName", targetNamespace = "urn:internalvim25")
        String domainName,
        @WebParam(name = "camServer", targetNamespace = "urn:internalvim25")
        String camServer)
        throws ActiveDirectoryFaultFaultMsg,
            HostConfigFaultFaultMsg,
            InvalidStateFaultMsg,
            RuntimeFaultFaultMsg,
            TaskInProgressFaultMsg
    ;

    /**
     * Imports a certificate for a CAM server.
     * 
     * @param certPath Certificate file path.
     * @param camServer CAM server.
     * @param _this The managed object the operation runs on.
     * @return A task that can be used to track the import operation.
     * @throws RuntimeFaultFaultMsg
     * @throws FileNotFoundFaultMsg
     * @throws ActiveDirectoryFaultFaultMsg
     */
    @WebMethod(operationName = "ImportCertificateForCAM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ImportCertificateForCAM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportCertificateForCAMRequestType")
    @ResponseWrapper(localName = "ImportCertificateForCAM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportCertificateForCAMTaskResponse")
    public ManagedObjectReference importCertificateForCAMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "certPath", targetNamespace = "urn:internalvim25")
        String certPath,
        @WebParam(name = "camServer", targetNamespace = "urn:internalvim25")
        String camServer)
        throws ActiveDirectoryFaultFaultMsg,
            FileNotFoundFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * Leaves the active directory domain, if it has already joined one.
     * 
     * @param force if true, leaving the domain is done with forced option 
     * @param _this The managed object the operation runs on.
     * @return A task that can be used to track the leave domain operation.
     * @throws RuntimeFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @throws AuthMinimumAdminPermissionFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws ActiveDirectoryFaultFaultMsg
     */
    @WebMethod(operationName = "LeaveCurrentDomain_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LeaveCurrentDomain_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LeaveCurrentDomainRequestType")
    @ResponseWrapper(localName = "LeaveCurrentDomain_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LeaveCurrentDomainTaskResponse")
    public ManagedObjectReference leaveCurrentDomainTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        boolean force)
        throws ActiveDirectoryFaultFaultMsg,
            AuthMinimumAdminPermissionFaultMsg,
            InvalidStateFaultMsg,
            RuntimeFaultFaultMsg,
            TaskInProgressFaultMsg
    ;

    /**
     * Enables smart card authentication support on this host.
     * 
     * @param _this The managed object the operation runs on.
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     * @throws ActiveDirectoryFaultFaultMsg
     */
    @WebMethod(operationName = "EnableSmartCardAuthentication", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EnableSmartCardAuthentication", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableSmartCardAuthenticationRequestType")
    @ResponseWrapper(localName = "EnableSmartCardAuthenticationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableSmartCardAuthenticationResponse")
    public void enableSmartCardAuthentication(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws ActiveDirectoryFaultFaultMsg,
            HostConfigFaultFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * Installs a trust anchor for smart card authentication.
     * 
     * @param _this The managed object the operation runs on.
     * @param cert New trust anchor.
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "InstallSmartCardTrustAnchor", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "InstallSmartCardTrustAnchor", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallSmartCardTrustAnchorRequestType")
    @ResponseWrapper(localName = "InstallSmartCardTrustAnchorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallSmartCardTrustAnchorResponse")
    public void installSmartCardTrustAnchor(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cert", targetNamespace = "urn:internalvim25")
        String cert)
        throws HostConfigFaultFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * Replaces the registered trust anchors for smart card authentication.
     * 
     * @param _this The managed object the operation runs on.
     * @param certs List of trust anchors to be installed. Replaces all certificates.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReplaceSmartCardTrustAnchors", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReplaceSmartCardTrustAnchors", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReplaceSmartCardTrustAnchorsRequestType")
    @ResponseWrapper(localName = "ReplaceSmartCardTrustAnchorsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReplaceSmartCardTrustAnchorsResponse")
    public void replaceSmartCardTrustAnchors(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "certs", targetNamespace = "urn:internalvim25")
        List<String> certs)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Removes a registered trust anchor for smart card authentication
     * by issuer and serial number.
     * 
     * @param _this The managed object the operation runs on.
     * @param issuer Issuer of the trust anchor.
     * @param serial Serial number of the trust anchor.
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveSmartCardTrustAnchor", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveSmartCardTrustAnchor", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveSmartCardTrustAnchorRequestType")
    @ResponseWrapper(localName = "RemoveSmartCardTrustAnchorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveSmartCardTrustAnchorResponse")
    public void removeSmartCardTrustAnchor(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "issuer", targetNamespace = "urn:internalvim25")
        String issuer,
        @WebParam(name = "serial", targetNamespace = "urn:internalvim25")
        String serial)
        throws RuntimeFaultFaultMsg,
            HostConfigFaultFaultMsg
    ;

    /**
     * Removes a registered trust anchor for smart card authentication
     * by fingerprint.
     * 
     * @param _this The managed object the operation runs on.
     * @param fingerprint The fingerprint of the trust anchor.
     * @param digest The digest used for the fingerprint.
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveSmartCardTrustAnchorByFingerprint", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveSmartCardTrustAnchorByFingerprint", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveSmartCardTrustAnchorByFingerprintRequestType")
    @ResponseWrapper(localName = "RemoveSmartCardTrustAnchorByFingerprintResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveSmartCardTrustAnchorByFingerprintResponse")
    public void removeSmartCardTrustAnchorByFingerprint(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "fingerprint", targetNamespace = "urn:internalvim25")
        String fingerprint,
        @WebParam(name = "digest", targetNamespace = "urn:internalvim25")
        String digest)
        throws RuntimeFaultFaultMsg,
            HostConfigFaultFaultMsg
    ;

    /**
     * Lists the trust anchors registered in the host for smart card
     * authentication.
     * 
     * @param _this The managed object the operation runs on.
     * @return All installed trust anchors.
     * @throws RuntimeFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "ListSmartCardTrustAnchors", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListSmartCardTrustAnchors", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListSmartCardTrustAnchorsRequestType")
    @ResponseWrapper(localName = "ListSmartCardTrustAnchorsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListSmartCardTrustAnchorsResponse")
    public List<String> listSmartCardTrustAnchors(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg,
            HostConfigFaultFaultMsg
    ;

    /**
     * Disables smart card authentication on this host.
     * 
     * @param _this The managed object the operation runs on.
     * @throws RuntimeFaultFaultMsg
     * @throws ActiveDirectoryFaultFaultMsg
     * @throws HostConfigFaultFaultMsg
     */
    @WebMethod(operationName = "DisableSmartCardAuthentication", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DisableSmartCardAuthentication", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableSmartCardAuthenticationRequestType")
    @ResponseWrapper(localName = "DisableSmartCardAuthenticationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableSmartCardAuthenticationResponse")
    public void disableSmartCardAuthentication(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws ActiveDirectoryFaultFaultMsg,
            HostConfigFaultFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * Downloads the description tree.
     * 
     * @param _this The managed object the operation runs on.
     * @return The description tree from the server.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DownloadDescriptionTree", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DownloadDescriptionTree", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DownloadDescriptionTreeRequestType")
    @ResponseWrapper(localName = "DownloadDescriptionTreeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DownloadDescriptionTreeResponse")
    public byte[] downloadDescriptionTree(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieves the information about dynamic passthrough
     * devices that are supported by the virtual machine.
     * 
     * @param _this The managed object the operation runs on.
     * @return List of dynamic passthrough info objects supported by the virtual machine.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveDynamicPassthroughInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveDynamicPassthroughInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDynamicPassthroughInfoRequestType")
    @ResponseWrapper(localName = "RetrieveDynamicPassthroughInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDynamicPassthroughInfoResponse")
    public List<VirtualMachineDynamicPassthroughInfo> retrieveDynamicPassthroughInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates the assignable hardware configuration.
     * 
     * @param config New assignable hardware configuration.
     * @param _this The managed object the operation runs on.
     * @throws HostConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateAssignableHardwareConfig", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateAssignableHardwareConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAssignableHardwareConfigRequestType")
    @ResponseWrapper(localName = "UpdateAssignableHardwareConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAssignableHardwareConfigResponse")
    public void updateAssignableHardwareConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        HostAssignableHardwareConfig config)
        throws HostConfigFaultFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * Reconfigures the autostart manager.
     * 
     * @param spec The auto start manager configuration.
     * @param _this The managed object the operation runs on.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReconfigureAutostart", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReconfigureAutostart", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureAutostartRequestType")
    @ResponseWrapper(localName = "ReconfigureAutostartResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureAutostartResponse")
    public void reconfigureAutostart(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostAutoStartManagerConfig spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Powers on the virtual machines according to the auto start manager configuration.
     * 
     * @param _this The managed object the operation runs on.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AutoStartPowerOn", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AutoStartPowerOn", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AutoStartPowerOnRequestType")
    @ResponseWrapper(localName = "AutoStartPowerOnResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AutoStartPowerOnResponse")
    public void autoStartPowerOn(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Powers off the virtual machines according to the auto start manager configuration.
     * 
     * @param _this The managed object the operation runs on.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AutoStartPowerOff", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AutoStartPowerOff", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AutoStartPowerOffRequestType")
    @ResponseWrapper(localName = "AutoStartPowerOffResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AutoStartPowerOffResponse")
    public void autoStartPowerOff(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries for the boot devices available on the host.
     * 
     * @param _this The managed object the operation runs on.
     * @return The available boot devices.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryBootDevices", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryBootDevices", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryBootDevicesRequestType")
    @ResponseWrapper(localName = "QueryBootDevicesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryBootDevicesResponse")
    public HostBootDeviceInfo queryBootDevices(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates the boot device of the host.
     * 
     * @param key The key of the boot device to use.
     * @param _this The managed object the operation runs on.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateBootDevice", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateBootDevice", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateBootDeviceRequestType")
    @ResponseWrapper(localName = "UpdateBootDeviceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateBootDeviceResponse")
    public void updateBootDevice(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        String key)
        throws RuntimeFaultFaultMsg
    ;

}
