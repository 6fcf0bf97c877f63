/*
 * Write side of a remote session. It holds setters for user identity and credentials, smart card
 * and UPN data, the server and protocol endpoint, timing ticks, policy and licensing, and
 * launch-mode and SSO flags. It also has get/set pairs for VM information and the V2 session
 * context.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.certssoutil.CertSsoDefs;

import java.util.Map;
import java.util.Set;

/**
 * Modifications that can be done to a session
 *
 */
public interface ModifiableSession extends RemoteSession {

    void setUserDomainName(String userDomain);

    void setUserName(String userName);

    void setUserPassword(String password);

    void setUserDn(String userDn);

    void setUserSid(String sSid);

    void setSmartCardPIN(String smartCardPIN);

    void setWhfbSessionPin(String whfbSessionPin);

    void setSmartCardReader(String strSmartCardReader);

    void setSmartCardDomain(String strSmartCardDomain);

    void setUpns(Set<String> upns);

    void setSmartCardHintUpn(String hintUpn);

    void setLoginUpn(String loginUpn);

    void setResolvedUpn(String resolvedUpn);

    void setServerDn(String serverDn);

    void setServerPoolDn(String serverPoolDn);

    /**
     * Address arguments come in the order name, IP, FQN; setProtocolServerAddress uses name, FQN,
     * IP, so check the order when calling either one.
     */
    void setServerAddress(String serverAddress, String serverAddressIp, String serverAddressFqn);

    void setServerPort(String serverPort);

    /**
     * The two overloads take the port as text or as a number.
     */
    void setServerPort(int serverPort);

    void setServerProtocol(String serverProtocol);

    void setCapId(String capId);

    void setLocationId(String locationId);

    /**
     * Overrides a declaration inherited from RemoteSession, so this setter can also be reached
     * through a plain RemoteSession reference.
     */
    @Override
    void setServerSessionId(String serverSessionID);

    void setSessionGuid(String sessionGuid);

    public void setStaticSessionGuid(String staticSessionGuid);

    void setState(String state);

    /**
     * Getter and setter pair for VM details, held as a string map.
     */
    Map<String, String> getVmInfo();

    public void setVmInfo(Map<String, String> vmInfo);

    void setProtocolServerAddress(String serverProtocolAddress, String serverProtocolAddressFqn, String serverProtocolAddressIp);

    void setProtocolServerToken(String protocolServerToken);

    void setServerProtocolStatus(String serverProtocolStatus);

    void setAdditionalListeners(Map<String, String> additionalListeners);

    void setUsbVirtualChannelEnabled(boolean usbVirtualChannelEnabled);

    void setSessionTimeToLive(long sessionTimeToLive);

    void setBrokeringEndpointId(String endpointId);

    void setSecurityGatewayId(String securityGatewayId);

    void setEnvironmentInformation(Map<String, String> environmentInformation);

    void setPolicyInfo(Farm.PolicyInfo policy);

    void setRdsLicenseInfo(RdsLicenseInfo rdsLicenseInfo);

    void setNewConnectionRequired(boolean connectionRequired);

    /**
     * Start time, the tick values and the message time difference are all passed as strings.
     */
    void setStartTime(String startTime);

    void setStartTick(String startTick);

    void setLastConnectTick(String lastConnectTick);

    void setLastDisconnectTick(String lastDisconnectTick);

    void setMessageTimeDiff(String messageTimeDiff);

    void setCertSsoAuthenticatorSource(CertSsoDefs.CertSsoAuthSource certSsoAuthenticatorSource);

    void setSsoUsable(boolean ssoUsable);

    void setUnauthenticatedAccess(boolean unauthenticatedAccess);

    void setHybridLogonModeString(String hybridLogonModeString);

    /**
     * The launch-mode flags (fake, pre-launch, collaboration, HTML access, multi-session, isolated
     * and pre-warm) are each set separately.
     */
    void setFakeSession(boolean isFakeSession);

    void setPreLaunchSession(boolean isPreLaunchSession);

    void setCollaborationEnabled(boolean collaborationEnabled);

    void setHostPodId(String hostPodId);

    void setHtmlAccessEnabled(boolean htmlAccessEnabled);

    void setMultiSessionLaunch(boolean isMultiSessionLaunch);

    void setIsolatedSessionLaunch(boolean isIsolatedSessionLaunch);

    void setPreWarm(boolean isPreWarm);

    void setReverseConnectionInfo(String reverseConnectionInfo);

    void setAVMAppToken(String avmAppToken);

    /**
     * Second getter and setter pair, holding the V2 session context as a string map.
     */
    public Map<String, String> getV2SessionCtx();

    public void setV2SessionCtx(Map<String, String> v2SessionCtx);

    void setEntraAuthEnabled(boolean entraAuthEnabled);

    void setEntraSsoUsable(boolean entraSsoUsable);

    void setEntraUserOid(String entraUserOid);
}
