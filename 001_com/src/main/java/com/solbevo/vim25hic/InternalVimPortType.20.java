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
    // Adds every type reachable from ObjectFactory to the JAXB context of this port, not just the
    // types named in method signatures. A reply may carry a subtype of a declared return or fault
    // type, marked with xsi:type. Without this entry such elements could not be bound to their
    // Java classes when the reply is unmarshalled.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Logs in with a session ticket.
     * 
     * @param ticketData
     *     The session ticket data.
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the user session of type UserSession.
     * @throws InvalidTicketFaultMsg
     * @throws NotSupportedFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws UserNotFoundFaultMsg
     */
    @WebMethod(operationName = "LoginBySessionTicket", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LoginBySessionTicket", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginBySessionTicketRequestType")
    @ResponseWrapper(localName = "LoginBySessionTicketResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginBySessionTicketResponse")
    public UserSession loginBySessionTicket(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "ticketData", targetNamespace = "urn:internalvim25")
        String ticketData)
        throws InvalidTicketFaultMsg, NotSupportedFaultMsg, RuntimeFaultFaultMsg, UserNotFoundFaultMsg
    ;

    /**
     * Acquires a session ticket.
     * 
     * @param serviceKey
     *     The service key.
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the session ticket of type String.
     * @throws InvalidLoginFaultMsg
     * @throws NoHostFaultMsg
     * @throws NotFoundFaultMsg
     * @throws NotSupportedHostFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws TooManyTicketsFaultMsg
     */
    @WebMethod(operationName = "AcquireSessionTicket", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AcquireSessionTicket", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireSessionTicketRequestType")
    @ResponseWrapper(localName = "AcquireSessionTicketResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireSessionTicketResponse")
    public String acquireSessionTicket(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "serviceKey", targetNamespace = "urn:internalvim25")
        String serviceKey)
        throws InvalidLoginFaultMsg, NoHostFaultMsg, NotFoundFaultMsg, NotSupportedHostFaultMsg, RuntimeFaultFaultMsg, TooManyTicketsFaultMsg
    ;

    /**
     * Logs out of the current session.
     * 
     * @param _this
     *     Managed object reference of the target object.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Logout", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "Logout", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LogoutRequestType")
    @ResponseWrapper(localName = "LogoutResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LogoutResponse")
    public void logout(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Acquires a local ticket for the given user.
     * 
     * @param userName
     *     The user name.
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the ticket of type SessionManagerLocalTicket.
     * @throws InvalidLoginFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AcquireLocalTicket", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AcquireLocalTicket", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireLocalTicketRequestType")
    @ResponseWrapper(localName = "AcquireLocalTicketResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireLocalTicketResponse")
    public SessionManagerLocalTicket acquireLocalTicket(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "userName", targetNamespace = "urn:internalvim25")
        String userName)
        throws InvalidLoginFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Acquires a ticket for a service described by the given spec.
     * 
     * @param spec
     *     The specification for the requested service.
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the ticket of type SessionManagerGenericServiceTicket.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AcquireGenericServiceTicket", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AcquireGenericServiceTicket", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireGenericServiceTicketRequestType")
    @ResponseWrapper(localName = "AcquireGenericServiceTicketResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireGenericServiceTicketResponse")
    public SessionManagerGenericServiceTicket acquireGenericServiceTicket(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        SessionManagerServiceRequestSpec spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Terminates the sessions with the given session IDs.
     * 
     * @param sessionId
     *     List of session identifiers.
     * @param _this
     *     Managed object reference of the target object.
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "TerminateSession", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "TerminateSession", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TerminateSessionRequestType")
    @ResponseWrapper(localName = "TerminateSessionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TerminateSessionResponse")
    public void terminateSession(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "sessionId", targetNamespace = "urn:internalvim25")
        List<String> sessionId)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Sets the session locale.
     * 
     * @param locale
     *     The locale.
     * @param _this
     *     Managed object reference of the target object.
     * @throws InvalidLocaleFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "SetLocale", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetLocale", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetLocaleRequestType")
    @ResponseWrapper(localName = "SetLocaleResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetLocaleResponse")
    public void setLocale(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "locale", targetNamespace = "urn:internalvim25")
        String locale)
        throws InvalidLocaleFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Logs in an extension by its subject name.
     * 
     * @param extensionKey
     *     The extension key.
     * @param locale
     *     The locale to use for the user session.
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the user session of type UserSession.
     * @throws InvalidLocaleFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws NoClientCertificateFaultMsg
     * @throws NoSubjectNameFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "LoginExtensionBySubjectName", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LoginExtensionBySubjectName", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginExtensionBySubjectNameRequestType")
    @ResponseWrapper(localName = "LoginExtensionBySubjectNameResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginExtensionBySubjectNameResponse")
    public UserSession loginExtensionBySubjectName(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "extensionKey", targetNamespace = "urn:internalvim25")
        String extensionKey,
        @WebParam(name = "locale", targetNamespace = "urn:internalvim25")
        String locale)
        throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, NoClientCertificateFaultMsg, NoSubjectNameFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Logs in an extension by its certificate.
     * 
     * @param extensionKey
     *     The extension key.
     * @param locale
     *     The locale to use for the user session.
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the user session of type UserSession.
     * @throws InvalidLocaleFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws NoClientCertificateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "LoginExtensionByCertificate", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "LoginExtensionByCertificate", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginExtensionByCertificateRequestType")
    @ResponseWrapper(localName = "LoginExtensionByCertificateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.LoginExtensionByCertificateResponse")
    public UserSession loginExtensionByCertificate(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "extensionKey", targetNamespace = "urn:internalvim25")
        String extensionKey,
        @WebParam(name = "locale", targetNamespace = "urn:internalvim25")
        String locale)
        throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, NoClientCertificateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Impersonates the given user.
     * 
     * @param userName
     *     The user name to impersonate.
     * @param locale
     *     The locale to use for the user session.
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the user session of type UserSession.
     * @throws InvalidLocaleFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ImpersonateUser", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ImpersonateUser", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImpersonateUserRequestType")
    @ResponseWrapper(localName = "ImpersonateUserResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImpersonateUserResponse")
    public UserSession impersonateUser(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "userName", targetNamespace = "urn:internalvim25")
        String userName,
        @WebParam(name = "locale", targetNamespace = "urn:internalvim25")
        String locale)
        throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Checks whether a session is active.
     * 
     * @param userName
     *     The user name to be validated.
     * @param sessionID
     *     The session identifier to be validated.
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     whether the session is active.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "SessionIsActive", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "SessionIsActive", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SessionIsActiveRequestType")
    @ResponseWrapper(localName = "SessionIsActiveResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SessionIsActiveResponse")
    public boolean sessionIsActive(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "sessionID", targetNamespace = "urn:internalvim25")
        String sessionID,
        @WebParam(name = "userName", targetNamespace = "urn:internalvim25")
        String userName)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Acquires a ticket for cloning the current session.
     * 
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the clone ticket.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AcquireCloneTicket", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AcquireCloneTicket", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireCloneTicketRequestType")
    @ResponseWrapper(localName = "AcquireCloneTicketResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireCloneTicketResponse")
    public String acquireCloneTicket(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Clones a session using a clone ticket.
     * 
     * @param cloneTicket
     *     The clone ticket.
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the cloned session as a UserSession.
     * @throws InvalidLoginFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CloneSession", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CloneSession", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneSessionRequestType")
    @ResponseWrapper(localName = "CloneSessionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloneSessionResponse")
    public UserSession cloneSession(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cloneTicket", targetNamespace = "urn:internalvim25")
        String cloneTicket)
        throws InvalidLoginFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Executes a simple command with the given arguments.
     * 
     * @param arguments
     *     Command arguments.
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the result of the command, as a string.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ExecuteSimpleCommand", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExecuteSimpleCommand", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExecuteSimpleCommandRequestType")
    @ResponseWrapper(localName = "ExecuteSimpleCommandResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExecuteSimpleCommandResponse")
    public String executeSimpleCommand(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "arguments", targetNamespace = "urn:internalvim25")
        List<String> arguments)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Gets the site information.
     * 
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the site information.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GetSiteInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetSiteInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetSiteInfoRequestType")
    @ResponseWrapper(localName = "GetSiteInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetSiteInfoResponse")
    public SiteInfo getSiteInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    // Answers with the host references carried by the repeated returnval elements of the response,
    // in the order received. The lunUuid goes out as an opaque string and is not parsed or checked
    // before sending.
    @WebMethod(operationName = "QueryHostsWithAttachedLun", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryHostsWithAttachedLun", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostsWithAttachedLunRequestType")
    @ResponseWrapper(localName = "QueryHostsWithAttachedLunResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostsWithAttachedLunResponse")
    public List<ManagedObjectReference> queryHostsWithAttachedLun(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "lunUuid", targetNamespace = "urn:internalvim25")
        String lunUuid)
        throws RuntimeFaultFaultMsg
    ;

    // The wire name keeps the _Task suffix, while the Java method and both wrapper classes drop
    // the underscore. The localName values must stay exactly ConfigureDatastoreIORM_Task and
    // ConfigureDatastoreIORM_TaskResponse, or the request will not name a known operation and the
    // reply will not bind. The call answers with a single managed object reference, not the
    // applied configuration. Returning without a fault therefore tells nothing of whether the new
    // settings are in effect.
    @WebMethod(operationName = "ConfigureDatastoreIORM_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ConfigureDatastoreIORM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureDatastoreIORMRequestType")
    @ResponseWrapper(localName = "ConfigureDatastoreIORM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureDatastoreIORMTaskResponse")
    public ManagedObjectReference configureDatastoreIORMTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        StorageIORMConfigSpec spec)
        throws IORMNotSupportedHostOnDatastoreFaultMsg, InaccessibleDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    // Takes the same datastore and spec, and declares the same faults, as
    // configureDatastoreIORMTask, but returns nothing. A void operation has no @WebResult, so a
    // normal return only means the server replied without a fault. The response wrapper is still
    // declared because the operation uses the wrapped style, where even an empty reply has its own
    // element.
    @WebMethod(operationName = "ConfigureDatastoreIORMOnHost", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ConfigureDatastoreIORMOnHost", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureDatastoreIORMOnHostRequestType")
    @ResponseWrapper(localName = "ConfigureDatastoreIORMOnHostResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureDatastoreIORMOnHostResponse")
    public void configureDatastoreIORMOnHost(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        StorageIORMConfigSpec spec)
        throws IORMNotSupportedHostOnDatastoreFaultMsg, InaccessibleDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    // Addressed by host rather than by datastore, unlike the IORM operations beside it, so the
    // options returned are those the server reports for that host.
    @WebMethod(operationName = "QueryIORMConfigOption", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryIORMConfigOption", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIORMConfigOptionRequestType")
    @ResponseWrapper(localName = "QueryIORMConfigOptionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIORMConfigOptionResponse")
    public StorageIORMConfigOption queryIORMConfigOption(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    // Returns one device model for the given datastore. A NotFound fault from the server arrives
    // as the checked NotFoundFaultMsg, which callers handle apart from RuntimeFaultFaultMsg.
    @WebMethod(operationName = "GetStorageIORMDeviceModel", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetStorageIORMDeviceModel", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetStorageIORMDeviceModelRequestType")
    @ResponseWrapper(localName = "GetStorageIORMDeviceModelResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetStorageIORMDeviceModelResponse")
    public StorageIORMDeviceModel getStorageIORMDeviceModel(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Queries the performance summary of a datastore.
     * 
     * @param datastore
     *     The datastore for which the summary is retrieved.
     * @param _this
     *     Managed object reference of the target object.
     * @return
     *     the performance summaries for the datastore.
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryDatastorePerformanceSummary", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryDatastorePerformanceSummary", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDatastorePerformanceSummaryRequestType")
    @ResponseWrapper(localName = "QueryDatastorePerformanceSummaryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDatastorePerformanceSummaryResponse")
    public List<StoragePerformanceSummary> queryDatastorePerformanceSummary(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    // Applies a single key given together with the pod reference. For several keys without a pod,
    // use applyStorageDrsRecommendationTask, which takes a list. The pod and key are separate
    // elements of the request, so they must be passed in the order of the signature.
    @WebMethod(operationName = "ApplyStorageDrsRecommendationToPod_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ApplyStorageDrsRecommendationToPod_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyStorageDrsRecommendationToPodRequestType")
    @ResponseWrapper(localName = "ApplyStorageDrsRecommendationToPod_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyStorageDrsRecommendationToPodTaskResponse")
    public ManagedObjectReference applyStorageDrsRecommendationToPodTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pod", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pod,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        String key)
        throws RuntimeFaultFaultMsg
    ;

    // Takes a list of recommendation keys and no pod, unlike
    // applyStorageDrsRecommendationToPodTask, which takes one key together with its pod. Each list
    // entry is sent as its own repeated key element, in list order, and an empty list sends no key
    // elements at all. Like the other _Task operations, it returns a managed object reference
    // rather than a result, and the localName must keep the _Task suffix.
    @WebMethod(operationName = "ApplyStorageDrsRecommendation_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ApplyStorageDrsRecommendation_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyStorageDrsRecommendationRequestType")
    @ResponseWrapper(localName = "ApplyStorageDrsRecommendation_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyStorageDrsRecommendationTaskResponse")
    public ManagedObjectReference applyStorageDrsRecommendationTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        List<String> key)
        throws RuntimeFaultFaultMsg
    ;

    // Takes the same list of keys as applyStorageDrsRecommendationTask but is void, so no
    // reference comes back. Completion without a fault is the only outcome the caller sees. Keys
    // are sent in list order as repeated key elements.
    @WebMethod(operationName = "CancelStorageDrsRecommendation", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CancelStorageDrsRecommendation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelStorageDrsRecommendationRequestType")
    @ResponseWrapper(localName = "CancelStorageDrsRecommendationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelStorageDrsRecommendationResponse")
    public void cancelStorageDrsRecommendation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        List<String> key)
        throws RuntimeFaultFaultMsg
    ;

}
