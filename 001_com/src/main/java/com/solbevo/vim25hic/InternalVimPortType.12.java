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
 * This interface is the service endpoint contract for the "urn:internalvim25" namespace. JAX-WS
 * builds client proxies from these annotations, so changing any operationName, localName or
 * targetNamespace changes the XML on the wire, and the server will no longer match the request.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({
    // Listing ObjectFactory pulls every type it can create into the JAXB context. Without it,
    // subtypes that never appear in a method signature could not be marshalled or unmarshalled.
    ObjectFactory.class
})
public interface InternalVimPortType {

    // _this names the object the call is made on; every operation here takes it first. The result
    // is a primitive long, so a response without returnval cannot be shown as null. It surfaces as
    // a binding error instead.
    @WebMethod(operationName = "QueryMemoryOverheadEx", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "QueryMemoryOverheadExResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMemoryOverheadExResponse")
    @RequestWrapper(localName = "QueryMemoryOverheadEx", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMemoryOverheadExRequestType")
    public long queryMemoryOverheadEx(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmConfigInfo", targetNamespace = "urn:internalvim25")
        VirtualMachineConfigInfo vmConfigInfo)
        throws RuntimeFaultFaultMsg
    ;

    // The operationName keeps its "_Task" suffix, but the wrapper classes drop the underscore.
    // Each className must name an existing generated class exactly, or the proxy fails when it is
    // created. The call returns a managed object reference, not the outcome of the
    // reconfiguration.
    @WebMethod(operationName = "ReconfigureHostForDAS_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "ReconfigureHostForDAS_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureHostForDASTaskResponse")
    @RequestWrapper(localName = "ReconfigureHostForDAS_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureHostForDASRequestType")
    public ManagedObjectReference reconfigureHostForDASTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws DasConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // Returns only a reference. Further calls must pass it as _this to reach that object.
    @WebMethod(operationName = "RetrievePatchManager", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "RetrievePatchManagerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrievePatchManagerResponse")
    @RequestWrapper(localName = "RetrievePatchManager", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrievePatchManagerRequestType")
    public ManagedObjectReference retrievePatchManager(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    // The flagInfo object is marshalled as given, so fields left null are omitted from the
    // request.
    @WebMethod(operationName = "UpdateFlags", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateFlags", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateFlagsRequestType")
    @ResponseWrapper(localName = "UpdateFlagsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateFlagsResponse")
    public void updateFlags(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "flagInfo", targetNamespace = "urn:internalvim25")
        HostFlagInfo flagInfo)
        throws RuntimeFaultFaultMsg
    ;

    // wakeOnLanConfig is written as repeated elements. An empty list sends none, and the call
    // still goes out.
    @WebMethod(operationName = "SendWakeOnLanPacket", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SendWakeOnLanPacket", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendWakeOnLanPacketRequestType")
    @ResponseWrapper(localName = "SendWakeOnLanPacketResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendWakeOnLanPacketResponse")
    public void sendWakeOnLanPacket(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "wakeOnLanConfig", targetNamespace = "urn:internalvim25")
        List<HostWakeOnLanConfig> wakeOnLanConfig)
        throws RuntimeFaultFaultMsg
    ;

    // Void operations carry no @WebResult, so their response wrappers are empty. Only faults
    // report failure.
    @WebMethod(operationName = "DisableAdmin", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DisableAdmin", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableAdminRequestType")
    @ResponseWrapper(localName = "DisableAdminResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableAdminResponse")
    public void disableAdmin(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // Returns nothing; failure is reported only by HostConfigFaultFaultMsg or
    // RuntimeFaultFaultMsg.
    @WebMethod(operationName = "EnableAdmin", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EnableAdmin", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableAdminRequestType")
    @ResponseWrapper(localName = "EnableAdminResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableAdminResponse")
    public void enableAdmin(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // Returns nothing; a host configuration failure arrives as HostConfigFaultFaultMsg.
    @WebMethod(operationName = "EnterLockdownMode", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EnterLockdownMode", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnterLockdownModeRequestType")
    @ResponseWrapper(localName = "EnterLockdownModeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnterLockdownModeResponse")
    public void enterLockdownMode(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // Returns nothing; a host configuration failure arrives as HostConfigFaultFaultMsg.
    @WebMethod(operationName = "ExitLockdownMode", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ExitLockdownMode", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExitLockdownModeRequestType")
    @ResponseWrapper(localName = "ExitLockdownModeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExitLockdownModeResponse")
    public void exitLockdownMode(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // serverIp is sent unchanged. No format check happens on the client side.
    @WebMethod(operationName = "UpdateManagementServerIp", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateManagementServerIp", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateManagementServerIpRequestType")
    @ResponseWrapper(localName = "UpdateManagementServerIpResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateManagementServerIpResponse")
    public void updateManagementServerIp(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "serverIp", targetNamespace = "urn:internalvim25")
        String serverIp)
        throws RuntimeFaultFaultMsg
    ;

    // The returned ticket is a plain data object. The proxy keeps no copy of it and does not renew
    // it.
    @WebMethod(operationName = "AcquireCimServicesTicket", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "AcquireCimServicesTicketResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireCimServicesTicketResponse")
    @RequestWrapper(localName = "AcquireCimServicesTicket", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireCimServicesTicketRequestType")
    public HostServiceTicket acquireCimServicesTicket(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    // Unlike acquireCimServicesTicket, this also declares VimFaultFaultMsg, so callers need the
    // wider catch.
    @WebMethod(operationName = "AcquireLifecycleVapiTicket", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "AcquireLifecycleVapiTicketResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireLifecycleVapiTicketResponse")
    @RequestWrapper(localName = "AcquireLifecycleVapiTicket", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireLifecycleVapiTicketRequestType")
    public HostServiceTicket acquireLifecycleVapiTicket(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg, VimFaultFaultMsg
    ;

    // Two separate checked faults cover the IPMI login data and the MAC address, so a caller can
    // tell which input was rejected.
    @WebMethod(operationName = "UpdateIpmi", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateIpmi", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIpmiRequestType")
    @ResponseWrapper(localName = "UpdateIpmiResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIpmiResponse")
    public void updateIpmi(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "ipmiInfo", targetNamespace = "urn:internalvim25")
        HostIpmiInfo ipmiInfo)
        throws InvalidIpmiLoginInfoFaultMsg, InvalidIpmiMacAddressFaultMsg, RuntimeFaultFaultMsg
    ;

    // operation is a plain String with no enum behind it. Nothing on the client side checks its
    // value before sending.
    @WebMethod(operationName = "UpdateSslThumbprintInfo", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateSslThumbprintInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSslThumbprintInfoRequestType")
    @ResponseWrapper(localName = "UpdateSslThumbprintInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSslThumbprintInfoResponse")
    public void updateSslThumbprintInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "sslThumbprintInfo", targetNamespace = "urn:internalvim25")
        HostSslThumbprintInfo sslThumbprintInfo,
        @WebParam(name = "operation", targetNamespace = "urn:internalvim25")
        String operation)
        throws RuntimeFaultFaultMsg
    ;

    // The primitive long return means an absent value cannot come back as null.
    @WebMethod(operationName = "RetrieveHardwareUptime", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "RetrieveHardwareUptimeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveHardwareUptimeResponse")
    @RequestWrapper(localName = "RetrieveHardwareUptime", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveHardwareUptimeRequestType")
    public long retrieveHardwareUptime(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    // Returns only a reference to be used as _this in later calls.
    @WebMethod(operationName = "RetrieveDynamicTypeManager", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "RetrieveDynamicTypeManagerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDynamicTypeManagerResponse")
    @RequestWrapper(localName = "RetrieveDynamicTypeManager", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDynamicTypeManagerRequestType")
    public ManagedObjectReference retrieveDynamicTypeManager(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    // Returns only a reference to be used as _this in later calls.
    @WebMethod(operationName = "RetrieveManagedMethodExecuter", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "RetrieveManagedMethodExecuterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveManagedMethodExecuterResponse")
    @RequestWrapper(localName = "RetrieveManagedMethodExecuter", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveManagedMethodExecuterRequestType")
    public ManagedObjectReference retrieveManagedMethodExecuter(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    // Returns an overhead info object rather than the bare long of queryMemoryOverheadEx. That
    // leaves room for a null or partly filled result, so callers must check its fields.
    @WebMethod(operationName = "QueryMemoryOverheadEx2", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "QueryMemoryOverheadEx2Response", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMemoryOverheadEx2Response")
    @RequestWrapper(localName = "QueryMemoryOverheadEx2", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMemoryOverheadEx2RequestType")
    public VirtualMachineConfigInfoOverheadInfo queryMemoryOverheadEx2(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vmConfigInfo", targetNamespace = "urn:internalvim25")
        VirtualMachineConfigInfo vmConfigInfo)
        throws RuntimeFaultFaultMsg
    ;

    // Returns a reference to the test run, not a pass or fail value.
    @WebMethod(operationName = "TestEvcMode_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "TestEvcMode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TestEvcModeTaskResponse")
    @RequestWrapper(localName = "TestEvcMode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TestEvcModeRequestType")
    public ManagedObjectReference testEvcModeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "evcMode", targetNamespace = "urn:internalvim25")
        EVCMode evcMode)
        throws RuntimeFaultFaultMsg
    ;

    // ignoreVmEvcAdmissionFaults is a primitive, so it is always sent and cannot be left out.
    // Passing false keeps EVCAdmissionFailedFaultMsg possible. Like the other "_Task" operations,
    // this returns a reference instead of a result.
    @WebMethod(operationName = "ApplyEvcMode_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "ApplyEvcMode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyEvcModeTaskResponse")
    @RequestWrapper(localName = "ApplyEvcMode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyEvcModeRequestType")
    public ManagedObjectReference applyEvcModeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "evcMode", targetNamespace = "urn:internalvim25")
        EVCMode evcMode,
        @WebParam(name = "ignoreVmEvcAdmissionFaults", targetNamespace = "urn:internalvim25")
        boolean ignoreVmEvcAdmissionFaults)
        throws EVCAdmissionFailedFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // The result is a primitive boolean, so a missing returnval cannot read as "unknown".
    @WebMethod(operationName = "CheckCertificateTrusted", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "CheckCertificateTrustedResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckCertificateTrustedResponse")
    @RequestWrapper(localName = "CheckCertificateTrusted", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckCertificateTrustedRequestType")
    public boolean checkCertificateTrusted(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "certificate", targetNamespace = "urn:internalvim25")
        String certificate)
        throws RuntimeFaultFaultMsg
    ;

    // Returns nothing. InvalidStateFaultMsg reports a host state that does not allow the call.
    @WebMethod(operationName = "PrepareCrypto", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "PrepareCrypto", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareCryptoRequestType")
    @ResponseWrapper(localName = "PrepareCryptoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareCryptoResponse")
    public void prepareCrypto(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    // keyPlain travels inside the SOAP body as given. Any handler or logger that records request
    // messages will see it. The operation throws InvalidStateFaultMsg when the host state does not
    // allow it.
    @WebMethod(operationName = "EnableCrypto", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EnableCrypto", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableCryptoRequestType")
    @ResponseWrapper(localName = "EnableCryptoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableCryptoResponse")
    public void enableCrypto(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keyPlain", targetNamespace = "urn:internalvim25")
        CryptoKeyPlain keyPlain)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    // keyId identifies a key and does not carry key material, unlike keyPlain in enableCrypto.
    @WebMethod(operationName = "ConfigureCryptoKey", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ConfigureCryptoKey", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureCryptoKeyRequestType")
    @ResponseWrapper(localName = "ConfigureCryptoKeyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureCryptoKeyResponse")
    public void configureCryptoKey(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keyId", targetNamespace = "urn:internalvim25")
        CryptoKeyId keyId)
        throws RuntimeFaultFaultMsg
    ;

    // The location comes back as a String and may be null if returnval is absent.
    @WebMethod(operationName = "QueryProductLockerLocation", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "QueryProductLockerLocationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProductLockerLocationResponse")
    @RequestWrapper(localName = "QueryProductLockerLocation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProductLockerLocationRequestType")
    public String queryProductLockerLocation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    // Besides the async task it returns, this can fail straight away with FileNotFound,
    // InvalidArgument or TaskInProgress faults. Callers must handle those as well as the task's
    // own result.
    @WebMethod(operationName = "UpdateProductLockerLocation_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "UpdateProductLockerLocation_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateProductLockerLocationTaskResponse")
    @RequestWrapper(localName = "UpdateProductLockerLocation_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateProductLockerLocationRequestType")
    public ManagedObjectReference updateProductLockerLocationTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "path", targetNamespace = "urn:internalvim25")
        String path)
        throws FileNotFoundFaultMsg, HostConfigFaultFaultMsg, InvalidArgumentFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    // The primitive long return means an absent value cannot come back as null.
    @WebMethod(operationName = "RetrieveFreeEpcMemory", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "RetrieveFreeEpcMemoryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveFreeEpcMemoryResponse")
    @RequestWrapper(localName = "RetrieveFreeEpcMemory", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveFreeEpcMemoryRequestType")
    public long retrieveFreeEpcMemory(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;
}
