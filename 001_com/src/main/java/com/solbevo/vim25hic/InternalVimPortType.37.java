package com.solbevo.vim25hic;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Every request and response element lives in the urn:internalvim25 namespace. ObjectFactory is
 * listed so the JAXB context built for this port also knows the wrapper and data classes. The
 * wrapper classNames below must name classes that exist in this package, or binding fails when the
 * port is created.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface InternalVimPortType {

    // The action string is sent as the SOAPAction of the request, and every operation in this
    // interface uses the same value. The first parameter, "_this", is always the managed object
    // the call runs against. It is not an ordinary argument, and passing the wrong kind of object
    // reference is rejected by the server as a fault.
    @WebMethod(operationName = "EnableRuleset",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EnableRuleset", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableRulesetRequestType")
    @ResponseWrapper(localName = "EnableRulesetResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableRulesetResponse")
    public void enableRuleset(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        java.lang.String id
    )
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // An unknown id raises NotFoundFaultMsg. A configuration the host refuses raises
    // HostConfigFaultFaultMsg.
    @WebMethod(operationName = "DisableRuleset",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DisableRuleset", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableRulesetRequestType")
    @ResponseWrapper(localName = "DisableRulesetResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableRulesetResponse")
    public void disableRuleset(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        java.lang.String id
    )
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    // id selects the ruleset to change and spec carries the new settings. An unknown id raises
    // NotFoundFaultMsg, while a rejected change raises HostConfigFaultFaultMsg.
    @WebMethod(operationName = "UpdateRuleset",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateRuleset", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateRulesetRequestType")
    @ResponseWrapper(localName = "UpdateRulesetResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateRulesetResponse")
    public void updateRuleset(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        java.lang.String id,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        HostFirewallRulesetRulesetSpec spec
    )
        throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    @WebMethod(operationName = "RefreshFirewall",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshFirewall", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshFirewallRequestType")
    @ResponseWrapper(localName = "RefreshFirewallResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshFirewallResponse")
    public void refreshFirewall(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // This call can be refused with InvalidStateFaultMsg when the target object is not in a state
    // that allows the reset. It returns nothing on success.
    @WebMethod(operationName = "ResetFirmwareToFactoryDefaults",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ResetFirmwareToFactoryDefaults", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetFirmwareToFactoryDefaultsRequestType")
    @ResponseWrapper(localName = "ResetFirmwareToFactoryDefaultsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetFirmwareToFactoryDefaultsResponse")
    public void resetFirmwareToFactoryDefaults(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    // The result is a single string taken from the "returnval" element of the response wrapper.
    @WebMethod(operationName = "BackupFirmwareConfiguration",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "BackupFirmwareConfiguration", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BackupFirmwareConfigurationRequestType")
    @ResponseWrapper(localName = "BackupFirmwareConfigurationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BackupFirmwareConfigurationResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public java.lang.String backupFirmwareConfiguration(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // The result is a single string taken from the "returnval" element. It is not checked or
    // parsed on this side.
    @WebMethod(operationName = "QueryFirmwareConfigUploadURL",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QueryFirmwareConfigUploadURL", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFirmwareConfigUploadURLRequestType")
    @ResponseWrapper(localName = "QueryFirmwareConfigUploadURLResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryFirmwareConfigUploadURLResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public java.lang.String queryFirmwareConfigUploadURL(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // force is a primitive boolean, so it is always sent and cannot be left out. Of all the calls
    // here, this one declares the widest set of faults (file, bundle, mismatched bundle and
    // invalid state). Callers should catch them individually instead of treating every failure as
    // a RuntimeFault.
    @WebMethod(operationName = "RestoreFirmwareConfiguration",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RestoreFirmwareConfiguration", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RestoreFirmwareConfigurationRequestType")
    @ResponseWrapper(localName = "RestoreFirmwareConfigurationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RestoreFirmwareConfigurationResponse")
    public void restoreFirmwareConfiguration(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        boolean force
    )
        throws FileFaultFaultMsg, InvalidBundleFaultMsg, InvalidStateFaultMsg, MismatchedBundleFaultMsg, RuntimeFaultFaultMsg;

    // Besides the usual RuntimeFault, this call can fail with TooManyWritesFaultMsg, so callers
    // that repeat it should expect that fault.
    @WebMethod(operationName = "SyncFirmwareConfiguration",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SyncFirmwareConfiguration", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SyncFirmwareConfigurationRequestType")
    @ResponseWrapper(localName = "SyncFirmwareConfigurationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SyncFirmwareConfigurationResponse")
    public void syncFirmwareConfiguration(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg, TooManyWritesFaultMsg;

    @WebMethod(operationName = "RefreshGraphicsManager",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshGraphicsManager", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshGraphicsManagerRequestType")
    @ResponseWrapper(localName = "RefreshGraphicsManagerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshGraphicsManagerResponse")
    public void refreshGraphicsManager(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // The result is a primitive boolean read from the "returnval" element, so the caller cannot
    // tell a missing value apart from false.
    @WebMethod(operationName = "IsSharedGraphicsActive",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "IsSharedGraphicsActive", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsSharedGraphicsActiveRequestType")
    @ResponseWrapper(localName = "IsSharedGraphicsActiveResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsSharedGraphicsActiveResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public boolean isSharedGraphicsActive(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // config is sent whole as a HostGraphicsConfig element. Only RuntimeFaultFaultMsg is declared,
    // so any rejection reaches the caller as that fault.
    @WebMethod(operationName = "UpdateGraphicsConfig",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateGraphicsConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateGraphicsConfigRequestType")
    @ResponseWrapper(localName = "UpdateGraphicsConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateGraphicsConfigResponse")
    public void updateGraphicsConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        HostGraphicsConfig config
    )
        throws RuntimeFaultFaultMsg;

    @WebMethod(operationName = "RefreshHealthStatusSystem",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshHealthStatusSystem", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshHealthStatusSystemRequestType")
    @ResponseWrapper(localName = "RefreshHealthStatusSystemResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshHealthStatusSystemResponse")
    public void refreshHealthStatusSystem(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    @WebMethod(operationName = "ResetSystemHealthInfo",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ResetSystemHealthInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetSystemHealthInfoRequestType")
    @ResponseWrapper(localName = "ResetSystemHealthInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetSystemHealthInfoResponse")
    public void resetSystemHealthInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    @WebMethod(operationName = "ClearSystemEventLog",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ClearSystemEventLog", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearSystemEventLogRequestType")
    @ResponseWrapper(localName = "ClearSystemEventLogResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearSystemEventLogResponse")
    public void clearSystemEventLog(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // The log entries come back as a list unwrapped from the "returnval" elements of the response
    // wrapper. This is a read with no side effects; clearing the log is the separate
    // ClearSystemEventLog call.
    @WebMethod(operationName = "FetchSystemEventLog",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "FetchSystemEventLog", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchSystemEventLogRequestType")
    @ResponseWrapper(localName = "FetchSystemEventLogResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchSystemEventLogResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public java.util.List<SystemEventInfo> fetchSystemEventLog(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // Entries are returned as a list unwrapped from repeated "returnval" elements of the response.
    @WebMethod(operationName = "RetrieveHostAccessControlEntries",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RetrieveHostAccessControlEntries", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveHostAccessControlEntriesRequestType")
    @ResponseWrapper(localName = "RetrieveHostAccessControlEntriesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveHostAccessControlEntriesResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public java.util.List<HostAccessControlEntry> retrieveHostAccessControlEntries(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // isGroup decides whether principal is resolved as a group or as a user. Because it is
    // primitive, it defaults to false when not set. A principal that cannot be resolved surfaces
    // as UserNotFoundFaultMsg. A change that would leave too few administrators surfaces as
    // AuthMinimumAdminPermissionFaultMsg.
    @WebMethod(operationName = "ChangeAccessMode",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ChangeAccessMode", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeAccessModeRequestType")
    @ResponseWrapper(localName = "ChangeAccessModeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeAccessModeResponse")
    public void changeAccessMode(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_,
        @WebParam(name = "principal", targetNamespace = "urn:internalvim25")
        java.lang.String principal,
        @WebParam(name = "isGroup", targetNamespace = "urn:internalvim25")
        boolean isGroup,
        @WebParam(name = "accessMode", targetNamespace = "urn:internalvim25")
        HostAccessMode accessMode
    )
        throws AuthMinimumAdminPermissionFaultMsg, RuntimeFaultFaultMsg, UserNotFoundFaultMsg;

    @WebMethod(operationName = "QuerySystemUsers",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QuerySystemUsers", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QuerySystemUsersRequestType")
    @ResponseWrapper(localName = "QuerySystemUsersResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QuerySystemUsersResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public java.util.List<java.lang.String> querySystemUsers(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // The users list is sent as repeated "users" elements. Any entry the server cannot find fails
    // the call with UserNotFoundFaultMsg.
    @WebMethod(operationName = "UpdateSystemUsers",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateSystemUsers", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSystemUsersRequestType")
    @ResponseWrapper(localName = "UpdateSystemUsersResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSystemUsersResponse")
    public void updateSystemUsers(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_,
        @WebParam(name = "users", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> users
    )
        throws RuntimeFaultFaultMsg, UserNotFoundFaultMsg;

    @WebMethod(operationName = "QueryLockdownExceptions",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QueryLockdownExceptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLockdownExceptionsRequestType")
    @ResponseWrapper(localName = "QueryLockdownExceptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLockdownExceptionsResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public java.util.List<java.lang.String> queryLockdownExceptions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // The users list is sent as repeated "users" elements. Like changeLockdownMode, this call can
    // be refused with AuthMinimumAdminPermissionFaultMsg, and a name the server does not know is
    // reported as UserNotFoundFaultMsg.
    @WebMethod(operationName = "UpdateLockdownExceptions",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateLockdownExceptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLockdownExceptionsRequestType")
    @ResponseWrapper(localName = "UpdateLockdownExceptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLockdownExceptionsResponse")
    public void updateLockdownExceptions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_,
        @WebParam(name = "users", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> users
    )
        throws AuthMinimumAdminPermissionFaultMsg, RuntimeFaultFaultMsg, UserNotFoundFaultMsg;

    // mode is a JAXB enum type, so only the values it defines can be sent. A refusal on permission
    // grounds arrives as AuthMinimumAdminPermissionFaultMsg, not as a RuntimeFault.
    @WebMethod(operationName = "ChangeLockdownMode",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ChangeLockdownMode", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeLockdownModeRequestType")
    @ResponseWrapper(localName = "ChangeLockdownModeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeLockdownModeResponse")
    public void changeLockdownMode(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_,
        @WebParam(name = "mode", targetNamespace = "urn:internalvim25")
        HostLockdownMode mode
    )
        throws AuthMinimumAdminPermissionFaultMsg, RuntimeFaultFaultMsg;

    // The result is a plain string, not an enum, so callers compare it as text. A host that cannot
    // report the value raises HostConfigFaultFaultMsg.
    @WebMethod(operationName = "HostImageConfigGetAcceptance",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostImageConfigGetAcceptance", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostImageConfigGetAcceptanceRequestType")
    @ResponseWrapper(localName = "HostImageConfigGetAcceptanceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostImageConfigGetAcceptanceResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public java.lang.String hostImageConfigGetAcceptance(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    @WebMethod(operationName = "HostImageConfigGetProfile",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostImageConfigGetProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostImageConfigGetProfileRequestType")
    @ResponseWrapper(localName = "HostImageConfigGetProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostImageConfigGetProfileResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public HostImageProfileSummary hostImageConfigGetProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // The new level is sent as a plain string, so no value is checked on this side. A level the
    // host rejects comes back as HostConfigFaultFaultMsg.
    @WebMethod(operationName = "UpdateHostImageAcceptanceLevel",
    action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateHostImageAcceptanceLevel", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHostImageAcceptanceLevelRequestType")
    @ResponseWrapper(localName = "UpdateHostImageAcceptanceLevelResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHostImageAcceptanceLevelResponse")
    public void updateHostImageAcceptanceLevel(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_,
        @WebParam(name = "newAcceptanceLevel", targetNamespace = "urn:internalvim25")
        java.lang.String newAcceptanceLevel
    )
        throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    // No operationName is given here, so JAX-WS takes the operation name from the Java method
    // name, which is "fetchSoftwarePackages" with a lowercase first letter. That matches the
    // localName of both wrappers. Renaming the method therefore changes the operation on the wire
    // unless an explicit operationName is added.
    @WebMethod(action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "fetchSoftwarePackages", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchSoftwarePackagesRequestType")
    @ResponseWrapper(localName = "fetchSoftwarePackagesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchSoftwarePackagesResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public java.util.List<SoftwarePackage> fetchSoftwarePackages(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;

    // As with fetchSoftwarePackages, the operation name comes from the method name "installDate".
    // Keep the method name in step with the wrapper localNames. The xsd:dateTime result maps to
    // XMLGregorianCalendar, so callers convert it themselves and must handle an absent time zone.
    @WebMethod(action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "installDate", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallDateRequestType")
    @ResponseWrapper(localName = "installDateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InstallDateResponse")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    public javax.xml.datatype.XMLGregorianCalendar installDate(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference this_
    )
        throws RuntimeFaultFaultMsg;
}
