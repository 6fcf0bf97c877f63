/*
 * Declares the operations a VIPA server calls to run broker work locally for a request from
 * another pod. Three methods prepare the servlet request and return an HttpServletRequest: binding
 * a user context, copying identity from a launch context, and marking the request as
 * unauthenticated access. The other operations take that request as their first argument. Most of
 * them also take the matching VIPA reply message, so an implementation can record breadcrumbs on
 * the reply it is building. Results come back as booleans, an int, lists or string-keyed maps
 * rather than typed objects.
 */
package com.solbevo.vdi.linkedmode;

import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.vipa.messages.DisconnectSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.GetPodHealthVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.GetShadowSessionsVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.GetUserInfoVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.HelpdeskOperationVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.KillSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.LaunchShadowSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.LockSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.PingEndpointVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.QuerySessionsVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.ResetSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SendMessageVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SetUserSettingsBlobVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SetUserSettingsVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SetUserSettingsVipaRequest.Setting;
import com.solbevo.vdi.linkedmode.vipa.messages.UnlockSessionVipaReply;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;
import com.solbevo.vdi.sessionclientapi.RemoteSession;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The local broker operations a VIPA server runs on behalf of another pod. Each takes the servlet
 * request built for the remote user (or the trusted request) and the reply to add breadcrumbs to.
 */
public interface ILinkedModeServerUtils {

    /**
     * Binds a user context, built from the SID, to the request.
     */
    HttpServletRequest createAndRegisterContext(String userSid, HttpServletRequest request, String encPassword);

    /**
     * Binds a user context, built from the full identity, to the request.
     */
    HttpServletRequest createAndRegisterContext(String userSid, String userName, String userDomain, Set<String> groups,
                                                HttpServletRequest request, String encPassword);

    /**
     * Unlike most operations here, it takes no reply object, so there is no reply for it to add
     * breadcrumbs to.
     */
    Map<String, Object> getConnection(HttpServletRequest request, LinkedModeLaunchContext launchContext, GlobalEntitlement.Scope scope);

    /**
     * Returns a plain Object, not a typed result. The two flags choose whether pending resets and
     * pending deletes are included, and a machine DNS name is passed as well.
     */
    Object getUserInfo(HttpServletRequest request, String entitlementId, boolean includePendingResets, boolean includePendingDeletes,
                       GlobalEntitlement.Scope scope, GetUserInfoVipaReply reply, String machineDnsName);

    /**
     * Each filter criterion is a separate string argument, and excludeStopped is a flag that a
     * caller sets per query.
     */
    Map<String, Object> querySessions(HttpServletRequest request, String userSid, GlobalEntitlement.Scope scope, String clientIpAddress,
                                      String serverDnsName, String serverDn, String deviceDomainController, String deviceName,
                                      String domainName, boolean excludeStopped, QuerySessionsVipaReply reply);

    /**
     * This variant takes only the request, the scope and the reply, with no user SID and no filter
     * arguments.
     */
    Map<String, Object> querySessionsForMonitoring(HttpServletRequest request, GlobalEntitlement.Scope scope, QuerySessionsVipaReply reply);

    /**
     * Needs no servlet request or reply; it works from a SAML artifact and a map from attribute
     * name to a Boolean.
     */
    Map<String, Object> getAttributeValuesFromArtifact(String artifact, Map<String, Boolean> supportedSamlAttributes);

    /**
     * Takes a result map from the caller along with the SAML id, and returns the poll state as a
     * boolean.
     */
    boolean getSamlUnlockPollState(String samlId, Map<String, Object> unlockResultMap);

    /**
     * @return true when this endpoint accepts being pinged
     */
    boolean pingEndpoint(HttpServletRequest request, PingEndpointVipaReply reply);

    Map<String, Object> getPodHealth(HttpServletRequest request, GetPodHealthVipaReply reply);

    /**
     * The force flag is passed straight through from the caller.
     */
    boolean killSession(HttpServletRequest request, String sessionId, boolean force, KillSessionVipaReply reply);

    boolean disconnectSessionBySessionId(HttpServletRequest request, String sessionId,
                                         RemoteSession.SessionDisconnectReason disconnectReason, DisconnectSessionVipaReply reply);

    /**
     * Targets sessions by capId instead of by session id, returns an int instead of a boolean, and
     * has a flag for child sessions.
     */
    int disconnectSessionsByCapId(HttpServletRequest request, String capId, RemoteSession.SessionDisconnectReason disconnectReason,
                                  boolean disconnectChildSessions, DisconnectSessionVipaReply reply);

    /**
     * The DesktopOperationType picks the operation, but the reply is always a
     * ResetSessionVipaReply.
     */
    boolean sessionOperation(HttpServletRequest request, String sessionId, String entitlementId, DesktopOperationType desktopOperation,
                             ResetSessionVipaReply reply);

    /**
     * Unlock parameters come in an untyped string-keyed map rather than as separate arguments.
     */
    boolean unlockSession(HttpServletRequest request, Map<String, Object> params, UnlockSessionVipaReply reply);

    boolean sendMessage(HttpServletRequest request, String sessionId, String notificationMessage, ILinkedModeUtils.IconType iconType,
                        SendMessageVipaReply reply);

    /**
     * Of the four setters, the desktop ones are keyed by entitlementId, and the global ones are
     * not. The plain setters take a list of Setting, and the Blob setters take one compressed
     * string.
     */
    boolean setUserDesktopPreferences(HttpServletRequest request, String entitlementId, List<Setting> settings,
                                      GlobalEntitlement.Scope scope, SetUserSettingsVipaReply reply);

    boolean setUserDesktopBlobPreferences(HttpServletRequest request, String entitlementId, String compressedSettings,
                                          GlobalEntitlement.Scope scope, SetUserSettingsBlobVipaReply reply);

    boolean setUserGlobalPreferences(HttpServletRequest request, List<Setting> settings, GlobalEntitlement.Scope scope,
                                     SetUserSettingsVipaReply reply);

    boolean setUserGlobalBlobPreferences(HttpServletRequest request, String compressedSettings, GlobalEntitlement.Scope scope,
                                         SetUserSettingsBlobVipaReply reply);

    /**
     * The preference getters record their breadcrumbs on a GetUserInfoVipaReply. This one returns
     * a map from key to a list of Setting.
     */
    Map<String, List<Setting>> getUserDesktopPreferences(HttpServletRequest request, String entitlementId, GetUserInfoVipaReply reply);

    /**
     * The blob form of the lookup above returns string values in place of lists of Setting.
     */
    Map<String, String> getUserEntitlementBlobPreferences(HttpServletRequest request, String entitlementId, GetUserInfoVipaReply reply);

    List<Setting> getUserGlobalPreferences(HttpServletRequest request, GetUserInfoVipaReply reply);

    boolean lockSession(HttpServletRequest request, String sessionId, LockSessionVipaReply reply);

    HttpServletRequest updateUserInfoFromContext(HttpServletRequest request, LinkedModeLaunchContext launchContext);

    /**
     * The hybrid logon mode is passed as a string, not an enum.
     */
    HttpServletRequest setAsUnauthenticatedAccessRequest(HttpServletRequest request, String hybridLogonModeString);

    /**
     * This is the only method that declares an exception. The helpdesk data must be a concrete
     * HashMap, and the shadowing options are an int.
     */
    Map<String, Object> helpdeskOperation(HttpServletRequest request, String sessionId, HelpdeskOperationCode operation,
                                          HashMap<String, Object> data, int shadowingOptions, HelpdeskOperationVipaReply reply)
            throws NoSuchSessionException;

    List<Map<String, Object>> getShadowSessionInfo(HttpServletRequest request, String userSid, GetShadowSessionsVipaReply reply);

    /**
     * Takes both a single gateway host and a list of gateway maps, plus the client's feature set.
     */
    Map<String, Object> launchShadowSession(HttpServletRequest request, String userSid, String shadowSessionId, String gatewayHost,
                                            List<Map<String, String>> gateways, LaunchShadowSessionVipaReply reply, Set<String> clientFeatures);

    /**
     * @return the timeout, in seconds, of the user sessions this server creates
     */
    int getTimeout();

    /**
     * These two redirection flags take no arguments, so they cannot depend on a request.
     */
    boolean isSiteRedirectionEnabledWithoutSSO();

    boolean isSitesRedirectEnabled();
}
