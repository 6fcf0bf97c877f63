/*
 * Keeps the state of one remote session and drives its lifecycle by sending named request maps to
 * the agent on the session's server through SDMessageManager and reading the reply maps that come
 * back. Setters and populateSessionParams fill the user, server, protocol, smart card, license and
 * sign-on fields. createStartSessionMessageMap turns those fields into the StartSession or
 * UnlockSession payload, and the answer handling writes ports, addresses, tickets, thumbprints and
 * GUIDs back into the same fields. The control commands (message box, disconnect, kill, logout,
 * configure, helpdesk) each replace the shared manager field, send one message and read the reply
 * entry keyed by the server DN. startSession retries busy or failed protocol answers while the
 * launch timer leaves enough time, and the cert SSO choice made while building a request is read
 * again when its answer arrives.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.certssoutil.CertSsoDefs;
import com.solbevo.vdi.certssoutil.CertSsoEnv;
import com.solbevo.vdi.certssoutil.TemplateInfo;
import com.solbevo.vdi.commonobjects.AgentAddress;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Abstract: getSessionType feeds both the cached session id and the SESSIONTYPE entry of every
 * StartSession and UnlockSession request built here.
 */
abstract class RemoteSessionImp implements RemoteSession, ModifiableSession {
	final private static Logger log = Logger.getLogger(RemoteSessionImp.class);

	/**
	 * Pause in milliseconds (it is passed to Thread.sleep) between startSession retries. A retry
	 * only happens when the launch timer's remaining TTL minus this pause is still at least
	 * MIN_THRESHOLD_START_SESSION_TIME. For example, 16000 - 5000 = 11000 passes, while 14000 -
	 * 5000 = 9000 does not.
	 */
	private static final int PROTOCOL_BUSY_RETRY_SLEEP_TIME = 5000;
	private static final int MIN_THRESHOLD_START_SESSION_TIME = 10000;
	/**
	 * disconnectSession hands this timeout to the manager only when no launch timer is attached;
	 * otherwise it uses the timer's remaining TTL.
	 */
	private static final int DISCONNECT_SESSION_TIMEOUT = 8000;

	protected String userDomainName;

	private String userName;
	private String userPassword;
	private String whfbSessionPin;
	private String userDn;
	private String userSid;
	private long sessionTimeToLive;

	private String serverSessionId;
	private String serverSessionState;
	private String serverDn;
	private String serverPoolDn;

	/**
	 * Starts as an empty AgentAddress rather than null and is replaced as a whole by
	 * setServerAddress, including from StartSession and StartShadowSession answers.
	 */
	private AgentAddress serverAddress = new AgentAddress();
	private String serverProtocol;
	private int serverPort;
	private String serverProtocolStatus;

	/**
	 * Replaced as a whole from the HOSTNAME, HOST and HOST6 entries of the answer's protocol
	 * block.
	 */
	private AgentAddress protocolServerAddress = new AgentAddress();
	private String protocolServerToken;
	/**
	 * Cache for getSessionId. It is built once from the fields present at the first call and never
	 * rebuilt, so later setter changes do not show in it.
	 */
	private String sessionId;
	private String sessionGuid;
	/**
	 * Set only through populateSessionParams. When present, start and unlock requests carry it and
	 * also force a cert SSO template lookup.
	 */
	private String ticket;
	private String staticSessionGuid;

	private FarmImp creatingFarm;
	private String capId;

	private String locationId;
	private Map<String, String> vmInfo;
	private String brokeringEndpointId = null;
	private String securityGatewayId = null;
	private boolean isFakeSession = false;
	private boolean preLaunchSession = false;
	/**
	 * May be null. getStartSessionTimeOut and disconnectSession fall back to other timeouts, but
	 * startSession and startShadowSession dereference it directly, so a timer must be set before
	 * launching.
	 */
	protected ClientLaunchTimer clientLaunchTimer;
	private String uid;
	/**
	 * Shared by the control commands. initManager or disconnectSession replaces it on every
	 * command, so each request uses the current server DN and pool DN.
	 */
	private SDMessageManager theManager;
	private Map<String, String> additionalListeners;
	private Farm.PolicyInfo policyInfo = null;
	private String frameworkChannelTicket = "";
	private boolean isUsbVirtualChannelEnabled = false;

	private String frameworkSSLThumbprintAlg = "";
	private String frameworkSSLThumbprint = "";
	private Map<String, ?> environmentInformation;
	/**
	 * When non-null, license data is added to the start request and the answer's license fields
	 * are written back into this same object.
	 */
	private RdsLicenseInfo rdsLicenseInfo = null;

	private String smartCardPIN = null;
	private String smartCardReader = null;
	/**
	 * When non-blank, it overrides userDomainName in getUserDomainName, which feeds cert SSO
	 * lookups and logs. getSessionId and the DOMAINNAME request entry still read userDomainName
	 * directly.
	 */
	private String smartCardDomain = null;
	private Set<String> upns = null;
	private String loginUpn = null;
	private String resolvedUpn = null;
	private String smartCardHintUpn = null;

	/**
	 * Starts true. populateSessionParams clears it when unlock parameters are copied in.
	 */
	private boolean newConnectionRequired = true;

	private String startTime = null;
	private String startTick = null;
	private String lastConnectTick = null;
	private String lastDisconnectTick = null;
	private String messageTimeDiff = null;

	private CertSsoDefs.CertSsoAuthSource certSsoAuthSource = CertSsoDefs.CertSsoAuthSource.Unknown;

	/**
	 * Written while the request message is built and read after the StartSession answer arrives to
	 * decide whether to handle a certificate request. The two steps must therefore run in that
	 * order on the same object.
	 */
	private boolean isStartSessionUsingCertSso = false;
	private Map<String, String> frameworkThumbprints;

	/**
	 * Filled or cleared by getCertSsoMsgParamsFromTemplate. Its hash algorithm and minimum key
	 * length are passed to CertificateRequestHandler when an answer asks for a certificate.
	 */
	private TemplateInfo certSsoTemplateInfo = null;
	private boolean canUseSso = false;
	private boolean isUnauthenticatedAccess = false;
	private String hybridLogonModeString = "";
	private boolean collaborationEnabled = false;
	private String hostPodId = null;
	private boolean htmlAccessEnabled = true;
	private boolean multiSessionLaunch = false;
	private boolean isolatedSessionLaunch = false;
	private boolean prewarm = false;
	private String reverseConnectionInfo;
	private boolean foreverSession = false;
	/**
	 * The WHFB_SESSION_PIN, CANUSEENTRASSO and ENTRAUSEROID keys are read from the unlock
	 * parameter map in populateSessionParams.
	 */
	private static final String WHFB_SESSION_PIN = "WHFB_SESSION_PIN";
	private static final String CAN_USE_ENTRA_SSO = "CANUSEENTRASSO";
	private static final String ENTRA_USER_OID = "ENTRAUSEROID";
	private String avmAppToken;
	private boolean multiSessionForProving;
	private boolean nestedModeClient;
	private Map<String, String> v2SessionCtx;
	private boolean entraAuthEnabled;
	private boolean entraSsoUsable;
	private String entraUserOid;
	/**
	 * Filled only from a non-blank ENTRAAUTHDATA entry in a StartSession answer, and only while
	 * isEntraSsoUsable is true.
	 */
	private String entraAuthData;

	/**
	 * Builds a fresh manager for the current server and pool DN with the start-session timeout.
	 * Each control command except disconnect calls this first, so no command reuses a manager from
	 * an earlier one.
	 */
	void initManager() {
		theManager = null;

		int timeout = getStartSessionTimeOut();

		theManager = new SDMessageManager(serverDn, timeout, serverPoolDn);
	}

	SDMessageManager getManager() {
		return theManager;
	}

	/**
	 * capId starts as "", so CONNECTIONID is never null in start requests. serverSessionId starts
	 * as "0" until setServerSessionId replaces it.
	 */
	RemoteSessionImp(FarmImp theCreatingFarm, ClientLaunchTimer clientLaunchTimer) {
		this.creatingFarm = theCreatingFarm;
		this.capId = "";
		this.serverSessionId = "0";
		this.clientLaunchTimer = clientLaunchTimer;
	}

	/**
	 * Uses the timer's remaining start TTL whenever a launch timer exists, even if it is smaller
	 * than the farm's server timeout. Without a timer, the farm's server timeout is used.
	 */
	protected int getStartSessionTimeOut() {
		int value = creatingFarm.getServerTimeout();
		if (clientLaunchTimer != null) {
			value = clientLaunchTimer.getSessionStartTTL();
		}
		return value;
	}

	@Override
	public String getCapId() {
		return capId;
	}

	@Override
	public void setCapId(String capId) {
		this.capId = capId;
	}

	@Override
	public String getLocationId() {
		return locationId;
	}

	@Override
	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	@Override
	public String getState() {
		return serverSessionState;
	}

	@Override
	public void setState(String state) {
		this.serverSessionState = state;
	}

	@Override
	public String getSessionId() {
		if (sessionId == null) {
			StringBuilder builder = new StringBuilder();
			builder.append(this.userDomainName);
			builder.append('\\');
			builder.append(userName);
			builder.append('(');
			String userDnStr = getUserDn();
			if (userDnStr != null)
				builder.append(userDnStr);
			builder.append(')');
			builder.append('/');
			builder.append(this.serverSessionId);
			builder.append('@');
			builder.append(this.serverDn);
			builder.append('.');
			if (serverPoolDn != null) {
				builder.append(this.serverPoolDn);
			}
			builder.append(':');
			builder.append(serverProtocol);
			builder.append(':');
			builder.append(serverPort);
			builder.append(':');
			// Fake sessions get FAKE in place of the session type, so their ids stay distinct from
			// real ones for the same server and user.
			if (isFakeSession())
				builder.append("FAKE");
			else
				builder.append(getSessionType().toString());
			sessionId = builder.toString();
		}
		return sessionId;
	}

	@Override
	public String getSessionGuid() {
		return sessionGuid;
	}

	@Override
	public String getStaticSessionGuid() {
		return staticSessionGuid;
	}

	@Override
	public String getServerSessionId() {
		return serverSessionId;
	}

	@Override
	public void setServerSessionId(String serverSessionId) {
		this.serverSessionId = serverSessionId;
	}

	@Override
	public void sendMessage(String messageText, String type) throws SessionNotActiveException {
		// The message box is sent without reading the reply the manager returns, so no answer text
		// is checked here.
		log.debug("sendMessage started.");
		initManager();

		HashMap<String, String> msgMap = new HashMap<String, String>();
		msgMap.put("SESSIONID", this.serverSessionId);
		msgMap.put("TEXT", messageText);
		// The ICON entry defaults to "info" when no type is given.
		if (type != null) {
			msgMap.put("ICON", type);
		} else {
			msgMap.put("ICON", "info");
		}
		msgMap.put("AsyncRespMsgName", "");

		log.debug("messageBox - sending MessageBox message");
		theManager.sendMessage("MessageBox", msgMap);

		log.debug("sendMessage completed");
	}

	@Override
	public void disconnectSession(RemoteSession.SessionDisconnectReason reason) throws SessionNotActiveException {
		// Delegates with ignoreCapId false and discards both failure exceptions, so this overload
		// returns normally on a missing reply or a non-ok answer. Callers that need the outcome
		// use the two-argument form.
		try {
			disconnectSession(reason, false);
		} catch (OperationFailedException | SessionNotActiveException ex) {
			// Swallow the exception here
		}
	}

	@Override
	public void disconnectSession(RemoteSession.SessionDisconnectReason reason, boolean ignoreCapId)
			throws SessionNotActiveException, OperationFailedException {
		log.debug("disconnectSession started");
		try {
			// Uses the launch timer's TTL when present and otherwise the fixed 8000 disconnect
			// timeout, instead of initManager's farm-timeout fallback.
			int timeout = clientLaunchTimer != null ? clientLaunchTimer.getSessionStartTTL()
					: DISCONNECT_SESSION_TIMEOUT;
			theManager = new SDMessageManager(serverDn, timeout, serverPoolDn);

			HashMap<String, String> msgMap = new HashMap<String, String>();
			msgMap.put("SESSIONID", this.serverSessionId);
			// With ignoreCapId true, the CONNECTIONID entry is left out of the request. USERDN is
			// always put in, even when null, while USERSID is added only when non-blank.
			if (!ignoreCapId)
				msgMap.put("CONNECTIONID", this.capId);
			msgMap.put("USERDN", userDn);
			if (StringUtils.isNotBlank(userSid))
				msgMap.put("USERSID", userSid);
			msgMap.put("DISCONNECTREASON", reason.toString());

			if (log.isDebugEnabled())
				log.debug("disconnectSession - sending DisconnectSession message, using CONNECTIONID="
						+ Redact.renderID(msgMap.get("CONNECTIONID")));
			Map<?, ?> resultMap = theManager.sendMessage("DisconnectSession", msgMap);

			// A null or empty reply map means the agent gave no answer. This is reported as
			// SessionNotActiveException rather than as a failed operation.
			if (resultMap == null || resultMap.isEmpty()) {
				if (log.isDebugEnabled())
					log.debug("No response to DisconnectSession from " + getServerDn());
				throw new SessionNotActiveException();
			}

			// we sent message to only one server
			String result = (String) resultMap.get(getServerDn());

			// The reply is keyed by server DN. A blank or missing entry counts as success, and
			// only a non-blank value other than "ok" (in any case) becomes
			// OperationFailedException.
			if (StringUtils.isNotBlank(result)) {
				if (log.isDebugEnabled())
					log.debug("disconnectSession on " + getServerDn() + " returned " + result);

				if (!"ok".equalsIgnoreCase(result)) {
					throw new OperationFailedException("DisconnectSession", result);
				}
			}
		} finally {
			log.debug("disconnectSession completed");
		}
	}

	@Override
	public void killSession() throws SessionNotActiveException, OperationFailedException {
		log.debug("killSession started");

		try {
			// Follows the same request and reply pattern as disconnectSession but builds its
			// manager through initManager. The request carries no CONNECTIONID, and USERDN and
			// USERSID are added only when non-blank.
			initManager();

			HashMap<String, String> msgMap = new HashMap<String, String>();
			msgMap.put("SESSIONID", this.serverSessionId);
			if (StringUtils.isNotBlank(userDn))
				msgMap.put("USERDN", userDn);
			if (StringUtils.isNotBlank(userSid))
				msgMap.put("USERSID", userSid);

			log.debug("killSession - sending message KillSession");
			@SuppressWarnings("rawtypes")
			HashMap resultMap = theManager.sendMessage("KillSession", msgMap);
			// An empty reply means the agent did not answer. A blank per-server value below is
			// treated as success.
			if (resultMap == null || resultMap.isEmpty()) {
				if (log.isDebugEnabled())
					log.debug("No response to KillSession from " + getServerDn());
				throw new SessionNotActiveException();
			}

			// we sent message to only one server
			String result = (String) resultMap.get(getServerDn());

			if (StringUtils.isNotBlank(result)) {
				if (log.isDebugEnabled())
					log.debug("killSession on " + getServerDn() + " returned " + result);

				if (!"ok".equalsIgnoreCase(result)) {
					throw new OperationFailedException("KillSession", result);
				}
			}
		} finally {
			log.debug("killSession completed");
		}
	}

	@Override
	public void logoutSession() throws SessionNotActiveException, OperationFailedException {
		log.debug("logoutSession started");

		try {

			// Only SESSIONID and, when non-blank, USERDN are sent. USERSID is not part of a logout
			// request.
			initManager();

			HashMap<String, String> msgMap = new HashMap<String, String>();
			msgMap.put("SESSIONID", this.serverSessionId);
			if (StringUtils.isNotBlank(userDn))
				msgMap.put("USERDN", userDn);

			log.debug("logoutSession - sending message LogoutSession");

			@SuppressWarnings("rawtypes")
			HashMap resultMap = theManager.sendMessage("LogoutSession", msgMap);
			if (resultMap == null || resultMap.isEmpty()) {
				if (log.isDebugEnabled())
					log.debug("No response to LogoutSession from " + getServerDn());
				throw new SessionNotActiveException();
			}

			// we sent message to only one server
			String result = (String) resultMap.get(getServerDn());

			if (StringUtils.isNotBlank(result)) {
				if (log.isDebugEnabled())
					log.debug("logoutSession on " + getServerDn() + " returned " + result);

				// SESSIONLOCKED is checked before the generic "ok" test, so a locked session
				// yields the LogoffBlockedException subclass instead of a plain
				// OperationFailedException.
				if ("SESSIONLOCKED".equalsIgnoreCase(result)) {
					throw new OperationFailedException.LogoffBlockedException(result);
				} else if (!"ok".equalsIgnoreCase(result)) {
					throw new OperationFailedException("LogoutSession", result);
				}
			}

		} finally {
			log.debug("logoutSession completed");
		}
	}

	@Override
	public AgentAddress getServerAddress() {
		return serverAddress;
	}

	@Override
	public void setServerAddress(String dnsName, String ipv4Address, String ipv6Address) {
		this.serverAddress = new AgentAddress(dnsName, ipv4Address, ipv6Address);
	}

	@Override
	public String getServerDn() {
		return serverDn;
	}

	@Override
	public void setServerDn(String serverDn) {
		this.serverDn = serverDn;
	}

	@Override
	public String getServerPoolDn() {
		return serverPoolDn;
	}

	@Override
	public void setServerPoolDn(String serverPoolDn) {
		this.serverPoolDn = serverPoolDn;
	}

	@Override
	public String getServerProtocol() {
		return serverProtocol;
	}

	@Override
	public void setServerProtocol(String protocol) {
		this.serverProtocol = protocol;
	}

	@Override
	public int getServerPort() {
		return serverPort;
	}

	@Override
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	@Override
	public void setServerPort(String serverPort) {
		// A null or non-numeric port, such as a protocol block without PORT, makes
		// Integer.parseInt throw NumberFormatException. The port is then logged and stored as 0
		// instead of failing the caller.
		try {
			this.serverPort = Integer.parseInt(serverPort);
		} catch (NumberFormatException e) {
			log.error("Unable to parse server port: " + serverPort);
			this.serverPort = 0; // Do not throw an exception here
		}
	}

	@Override
	public String getServerProtocolStatus() {
		return serverProtocolStatus;
	}

	@Override
	public void setServerProtocolStatus(String protocolStatus) {
		this.serverProtocolStatus = protocolStatus;
	}

	@Override
	public String getUserDn() {
		return userDn;
	}

	@Override
	public void setUserDn(String dn) {
		this.userDn = dn;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String getUserPassword() {
		return userPassword;
	}

	@Override
	public void setUserPassword(String pw) {
		this.userPassword = pw;
	}

	@Override
	public String getWhfbSessionPin() {
		return whfbSessionPin;
	}

	@Override
	public void setWhfbSessionPin(String whfbSessionPin) {
		this.whfbSessionPin = whfbSessionPin;
	}

	@Override
	public String getUserDomainName() {
		// For example, userDomainName "CORP" with smartCardDomain " " returns "CORP", while
		// smartCardDomain "SC" returns "SC".
		if (!StringUtils.isBlank(smartCardDomain)) {
			return smartCardDomain;
		} else {
			return this.userDomainName;
		}
	}

	@Override
	public void setUserDomainName(String userDomainName) {
		this.userDomainName = userDomainName;
	}

	@Override
	public String getUserSid() {
		return userSid;
	}

	@Override
	public void setUserSid(String sid) {
		this.userSid = sid;
	}

	@Override
	public void setUpns(Set<String> upns) {
		this.upns = upns;
	}

	@Override
	public void setSmartCardHintUpn(String smartCardHintUpn) {
		this.smartCardHintUpn = smartCardHintUpn;
	}

	@Override
	public void setLoginUpn(String loginUpn) {
		this.loginUpn = loginUpn;
	}

	@Override
	public void setResolvedUpn(String resolvedUpn) {
		this.resolvedUpn = resolvedUpn;
	}

	@Override
	public void setSmartCardPIN(String pin) {
		this.smartCardPIN = pin;
	}

	@Override
	public void setSmartCardReader(String smartCardReader) {
		this.smartCardReader = smartCardReader;
	}

	@Override
	public void setSmartCardDomain(String smartCardDomain) {
		this.smartCardDomain = smartCardDomain;
	}

	@Override
	public Map<String, String> getVmInfo() {
		return vmInfo;
	}

	@Override
	public void setVmInfo(Map<String, String> vmInfo) {
		this.vmInfo = vmInfo;
	}

	@Override
	public String getBrokeringEndpointId() {
		return brokeringEndpointId;
	}

	@Override
	public void setBrokeringEndpointId(String endpointId) {
		brokeringEndpointId = endpointId;
	}

	@Override
	public String getSecurityGatewayId() {
		return securityGatewayId;
	}

	@Override
	public void setSecurityGatewayId(String gatewayId) {
		securityGatewayId = gatewayId;
	}

	@Override
	public long getSessionTimeToLive() {
		return sessionTimeToLive;
	}

	@Override
	public void setSessionTimeToLive(long ttl) {
		sessionTimeToLive = ttl;
	}

	@Override
	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;
	}

	@Override
	public void setStaticSessionGuid(String staticSessionGuid) {
		this.staticSessionGuid = staticSessionGuid;
	}

	@Override
	public void setPolicyInfo(Farm.PolicyInfo policyInfo) {
		this.policyInfo = policyInfo;
	}

	@Override
	public void setEnvironmentInformation(Map<String, String> envInfo) {
		environmentInformation = envInfo;
	}

	@Override
	public AgentAddress getProtocolServerAddress() {
		return protocolServerAddress;
	}

	@Override
	public void setProtocolServerAddress(String dnsName, String ipv4Address, String ipv6Address) {
		this.protocolServerAddress = new AgentAddress(dnsName, ipv4Address, ipv6Address);
	}

	@Override
	public String getProtocolServerToken() {
		return protocolServerToken;
	}

	@Override
	public void setProtocolServerToken(String protocolServerToken) {
		this.protocolServerToken = protocolServerToken;
	}

	@Override
	public String getFrameworkChannelTicket() {
		return frameworkChannelTicket;
	}

	@Override
	public boolean isUsbVirtualChannelEnabled() {
		return isUsbVirtualChannelEnabled;
	}

	@Override
	public void setUsbVirtualChannelEnabled(boolean enabled) {
		isUsbVirtualChannelEnabled = enabled;
	}

	@Override
	public String getFrameworkSSLThumbprint() {
		return frameworkSSLThumbprint;
	}

	@Override
	public String getFrameworkSSLThumbprintAlg() {
		return frameworkSSLThumbprintAlg;
	}

	@Override
	public RdsLicenseInfo getRdsLicenseInfo() {
		return rdsLicenseInfo;
	}

	@Override
	public void setRdsLicenseInfo(RdsLicenseInfo rdsLicenseInfo) {
		this.rdsLicenseInfo = rdsLicenseInfo;
	}

	@Override
	public String getUid() {
		// Computed once and cached while non-null. "CN=alice@corp,OU=x" drops its first three
		// characters to "alice@corp,OU=x" and is then cut at the first comma to "alice@corp".
		if (this.uid == null) {
			// Extract UID from the Distinguished Name e.g. get 'user@domain'
			// from CN=user@domain
			String uid = null;
			// The length check above 5 guards substring(3), which assumes a three-character
			// prefix. A DN without a comma keeps the whole remainder, untrimmed.
			if (userDn != null && userDn.length() > 5) {
				uid = userDn.substring(3);
				int index = uid.indexOf(',');
				if (index != -1)
					uid = uid.substring(0, index).trim();
			}

			this.uid = uid;
		}

		// Falls back to userName. If that is also null, uid stays null and the extraction runs
		// again on the next call.
		if (this.uid == null)
			this.uid = userName;

		return this.uid;
	}

	@Override
	public Map<String, ?> startSession() throws AgentCodifiedException, ProtocolUnavailableException,
			ApplicationAntiAffinityException, NoServersAvailableException.LaunchSessionRequestTimeoutException,
			NoSuchSessionException {

		log.debug("startSession started");
		// clientLaunchTimer must be non-null here. An already expired timer fails fast before any
		// message is sent.
		int startSessionTimeOut = clientLaunchTimer.getSessionStartTTL();

		if (clientLaunchTimer.isExpired()) {
			throw new NoServersAvailableException.LaunchSessionRequestTimeoutException(clientLaunchTimer);
		}

		SDMessageManager manager = new SDMessageManager(serverDn, startSessionTimeOut, serverPoolDn);

		// The number of attempts is the configured count plus one: with a count of 2, the
		// post-decrement test runs the loop for the values 2, 1 and 0. A negative count skips the
		// loop and ends in the timeout exception below.
		int retryCount = CommonConfigCache.getInstance().retryOnProtocolErrBusyCount();
		ProtocolUnavailableException exToThrow = null;

		while (retryCount-- >= 0) {
			try {
				return startSession(manager);
			} catch (ProtocolUnavailableException e) {
				exToThrow = e;

				AgentResponseCodes.ProtocolErrorCode agentErrorCode = AgentResponseCodes
						.getProtocolErrorCode(e.getProtocolErrorCode());

				// Only PROTOCOL_ERR_BUSY and PROTOCOL_ERR_FAILURE are retried. Every other
				// protocol error code is rethrown at once.
				if (agentErrorCode != AgentResponseCodes.ProtocolErrorCode.PROTOCOL_ERR_BUSY
						&& agentErrorCode != AgentResponseCodes.ProtocolErrorCode.PROTOCOL_ERR_FAILURE) {
					throw e;
				}

				// retryCount >= 0 keeps the last attempt from sleeping. The TTL test reads the
				// timer's current remaining time, so a TTL of 14000 gives 14000 - 5000 = 9000,
				// which is below 10000, and the error is thrown instead of retried.
				if (retryCount >= 0
						&& clientLaunchTimer.getSessionStartTTL() - PROTOCOL_BUSY_RETRY_SLEEP_TIME >= MIN_THRESHOLD_START_SESSION_TIME) {
					log.debug("Retrying {} session launch to {}, will retry in {} ms", e.getProtocolId(),
							serverDn, PROTOCOL_BUSY_RETRY_SLEEP_TIME);

					try {
						Thread.sleep(PROTOCOL_BUSY_RETRY_SLEEP_TIME);
					} catch (InterruptedException ie) {
						// Restores the interrupt flag and gives up with the protocol error rather
						// than the interruption.
						Thread.currentThread().interrupt();
						throw e;
					}

					// A new manager is built with the timer's reduced TTL, so the next attempt's
					// timeout accounts for the time already spent.
					manager = new SDMessageManager(serverDn, clientLaunchTimer.getSessionStartTTL(),
							serverPoolDn);
					continue;
				}
				throw e;
			}
		}

		// Reached only when the loop never ran, because every caught error either continues to
		// another attempt or throws. exToThrow is therefore null here in practice.
		if (exToThrow == null) {
			throw new NoServersAvailableException.LaunchSessionRequestTimeoutException(clientLaunchTimer);
		} else {
			throw exToThrow;
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, ?> startSession(SDMessageManager manager)
			throws NoSuchSessionException, AgentCodifiedException, ProtocolUnavailableException,
			ApplicationAntiAffinityException {

		HashMap<?, ?> connectionMap = null;
		// The payload is built first because building it sets isStartSessionUsingCertSso, which
		// the answer handling below reads.
		HashMap<String, Object> msgMap = createStartSessionMessageMap();

		log.debug("startSession - sending StartSession message");
		boolean jmsEncrypt = false;
		HashSet<String> serverSet = manager.getServerSet();
		// Encryption is considered only when the manager targets exactly one server and a public
		// encryption key exists for it. Otherwise the request goes through SSPIMessage.
		if (serverSet.size() == 1) {
			// If a certificate for this agent is available, encrypt the
			// StartSession
			try {
				jmsEncrypt = JMSMessageSecurity.hasPublicEncryptionKey(serverSet.iterator().next());

			} catch (MessageSecurityException e) {
				log.error(e);
				// A key lookup failure surfaces as an unchecked IllegalArgumentException. The
				// public startSession catches only ProtocolUnavailableException, so this is never
				// retried.
				throw new IllegalArgumentException(e.getMessage());
			}
		}

		manager.resetAnswer();
		if (jmsEncrypt) {
			log.trace("startSession():  Encrypting StartSession - not using SSPIMessage");
			connectionMap = manager.sendMessage("StartSession", msgMap);
		} else {
			log.debug("startSession():  JMSEncryption not requested.  Using SSPIMessage");
			connectionMap = SSPIMessage.sendMessage("StartSession", msgMap, manager);
		}

		// No answer at all, whether from a timeout or an answer without an error code, becomes
		// NoSuchSessionException, which the retry loop does not catch.
		if (connectionMap == null || connectionMap.isEmpty()) {
			if (log.isDebugEnabled())
				log.debug(
						"startSession failed, no error code to report. The agent did not respond in time, or is returning a legacy error.");
			throw new NoSuchSessionException();
		}

		// Error processing
		HashMap<String, String> answerMap = (HashMap<String, String>) connectionMap.values().iterator().next();
		// The first value of the reply map is taken as the agent's answer. A missing ERROR-CODE is
		// treated as AGENT_ERR_OK.
		String rawErrorCode = answerMap.get("ERROR-CODE");

		AgentResponseCodes.AgentErrorCode errorCode;
		if (rawErrorCode == null) {
			errorCode = AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK;
		} else {
			errorCode = AgentResponseCodes.getAgentErrorCode(rawErrorCode);
		}

		// Only a FAILURE with AGENTBUSYSTATE set to BUSY is rejected here, after
		// RdsLoadBalancingCache is asked to recompute for this pool and server. A FAILURE without
		// that state is not rejected by this chain and continues to the protocol checks.
		if (errorCode == AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE) {
			String agentState = answerMap.get("AGENTBUSYSTATE");
			if (StringUtils.equals(agentState, "BUSY")) {
				log.debug("startSession failed, agent {} is busy.", getServerDn());
				RdsLoadBalancingCache lbCache = RdsLoadBalancingCache.getInstance();
				lbCache.triggerRecompute(getServerPoolDn(), getServerDn());
				throw new NoSuchSessionException();
			}
		} else if (errorCode == AgentResponseCodes.AgentErrorCode.AGENT_ERR_MAXSESSIONS) {
			if (log.isDebugEnabled())
				log.debug("startSession failed, maximum sessions reached.");
			throw new NoSuchSessionException();
		} else if (errorCode == AgentResponseCodes.AgentErrorCode.AGENT_ERR_PROTOCOL_FAMILY_MISMATCH) {
			String incompatibleProtocol = answerMap.get("INCOMPATIBLEPROTOCOL");
			// A blank INCOMPATIBLEPROTOCOL is reported as "UNKNOWN", so the exception always names
			// a protocol.
			if (StringUtils.isBlank(incompatibleProtocol)) {
				incompatibleProtocol = "UNKNOWN";
			}
			throw new AgentCodifiedException(rawErrorCode, incompatibleProtocol, null);
		} else if (errorCode == AgentResponseCodes.AgentErrorCode.AGENT_ERR_LB_REJECT) {
			// Application Anti affinity rule applied
			if (log.isDebugEnabled())
				log.debug("startSession failed, application anti affinity rule applied.");

			throw new ApplicationAntiAffinityException();
		} else if (errorCode == AgentResponseCodes.AgentErrorCode.AGENT_ERR_RDS_DRAIN_MODE) {
			log.debug("startSession failed, Agent is in Drain mode.");
			throw new RdsDrainModeException(rawErrorCode);
		}

		else if (errorCode != AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK
				&& errorCode != AgentResponseCodes.AgentErrorCode.AGENT_ERR_PROTOCOL_FAILURE) {
			if (log.isDebugEnabled())
				log.debug("startSession failed, agent returned error '" + rawErrorCode + "'");
			// Any code other than OK or PROTOCOL_FAILURE that no branch above matched ends here
			// with the raw agent code.
			throw new AgentCodifiedException(rawErrorCode);
		}

		// The protocol block is read when the protocol status is "negotiate" or when the agent
		// flagged a protocol failure. In other cases the port and protocol address set earlier are
		// kept.
		if ("negotiate".equals(serverProtocolStatus)
				|| errorCode == AgentResponseCodes.AgentErrorCode.AGENT_ERR_PROTOCOL_FAILURE) {
			// Process protocol
			Map<String, String> ansProtocolMap = FarmImp.getDetailsForProtocol(answerMap, serverProtocol);
			if (ansProtocolMap == null) {
				log.debug("startSession failed, missing protocol block.");
				// A missing block is reported as PROTOCOL_ERR_FAILURE, one of the two codes the
				// public startSession retries.
				throw new ProtocolUnavailableException(serverProtocol,
						AgentResponseCodes.ProtocolErrorCode.PROTOCOL_ERR_FAILURE.toString());
			}

			String status = ansProtocolMap.get("STATUS");
			// A status other than "ready" passes the agent's own protocol error code upward.
			// Whether it is retried depends on that code being BUSY or FAILURE.
			if (!"ready".equals(status)) {
				String protoErrorCode = ansProtocolMap.get("ERROR-CODE");
				if (log.isDebugEnabled())
					log.debug("startSession failed, protocol error " + protoErrorCode);
				throw new ProtocolUnavailableException(serverProtocol, protoErrorCode);
			}
			// Port, protocol server address and token come from the protocol block. A missing PORT
			// leaves the port at 0 through setServerPort.
			setServerPort(ansProtocolMap.get("PORT"));
			setProtocolServerAddress(ansProtocolMap.get("HOSTNAME"), ansProtocolMap.get("HOST"),
					ansProtocolMap.get("HOST6"));
			protocolServerToken = ansProtocolMap.get("TOKEN");

			// License fields are read only when license data was sent. Their absence in the answer
			// is not an error.
			if (rdsLicenseInfo != null) {
				setRdsLicenseInfoResponse(ansProtocolMap);
			}
		}

		// The server address is taken from the answer on every successful start, outside the
		// protocol branch.
		setServerAddress(answerMap.get("SERVERDNSNAME"), answerMap.get("DYNAMICIPADDRESS"),
				answerMap.get("DYNAMICIP6ADDRESS"));

		// The agent's TICKET replaces the stored password, so after a successful start
		// getUserPassword returns that ticket, or null if the answer had none.
		userPassword = answerMap.get("TICKET");

		// Missing framework entries become "" rather than null. The thumbprint map comes from
		// FarmImp's parsing of the same answer.
		frameworkChannelTicket = getIfPresent(answerMap, "FRAMEWORKCHANNELTICKET", "");
		frameworkSSLThumbprint = getIfPresent(answerMap, "FRAMEWORKSSLTHUMBPRINT", "");
		frameworkSSLThumbprintAlg = getIfPresent(answerMap, "FRAMEWORKSSLALGORITHM", "");
		frameworkThumbprints = FarmImp.getDetailsofThumbprint(answerMap);

		sessionGuid = getIfPresent(answerMap, "SESSIONGUID", "");
		staticSessionGuid = getIfPresent(answerMap, "STATICSESSIONGUID", "");
		if (isStartSessionUsingCertSso) {
			String agentCSSOId = getIfPresent(answerMap, "CERTIFICATESSOID", "");
			String pkcs10Req = getIfPresent(answerMap, "CERTIFICATEPKCS10REQUEST", "");
			// Three outcomes do not send a certificate request: a missing id is logged as an
			// error, a missing PKCS10 request means the desktop reuses a certificate, and missing
			// template info is only logged. None of them fails the launch.
			if (StringUtils.isBlank(agentCSSOId)) {
				log.error("CertSso: StartSession response, CertSSO active but CERTIFICATESSOID is missing");
			} else if (StringUtils.isBlank(pkcs10Req)) {
				// A workspace agent can reuse current key/cert for certsso
				if (log.isDebugEnabled()) {
					log.debug("CertSso: StartSession response, CertSSO active, CERTIFICATEPKCS10REQUEST not returned, Desktop reusing Certificate for CertSso");
				}
			} else if (certSsoTemplateInfo == null) {
				if (log.isDebugEnabled()) {
					log.debug("CertSso: StartSession response, CertSSO active, but templateInfo is missing");
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug(
							"CertSso: StartSession response, " + "Sending certificate request, " + "user: " + getUserName()
							+ ", " + "domain: " + getUserDomainName() + ", " + "AgentCertSSOId: " + agentCSSOId);
				}
				// Sends the agent's PKCS10 request along with the template's hash algorithm and
				// minimum key length stored when the request message was built.
				CertificateRequestHandler.processCertRequest(
						getServerDn(), getServerPoolDn(), getUserName(), getUserDomainName(),
						agentCSSOId, pkcs10Req, certSsoTemplateInfo.hashAlg, certSsoTemplateInfo.minKeyLen);
			}
		}

		if (isEntraSsoUsable()) {
			String entraAuthDataTemp = getIfPresent(answerMap, "ENTRAAUTHDATA", "");
			// A blank ENTRAAUTHDATA keeps any earlier value of entraAuthData instead of clearing
			// it.
			if (StringUtils.isBlank(entraAuthDataTemp)) {
				// No need to throw an exception, connection can still proceed
				log.error("StartSession response, Entra ID Auth active but ENTRAAUTHDATA is missing");
			} else {
				entraAuthData = entraAuthDataTemp;
			}
		}

		if (log.isDebugEnabled()) {
			// Logging goes through Redact with the manager's sensitive element list, because the
			// answer carries the ticket and tokens.
			log.debug("startSession completed: " + Redact.renderMap(answerMap,
					Arrays.asList(SDMessageManager.SENSITIVE_ELEMENTS), null, false));
		}
		return answerMap;
	}

	private void populateSessionParams(Map<String, Object> sessionMap) {

		// Each present, non-null entry is copied into its matching field, and absent keys leave
		// their fields untouched. A value of the wrong type throws ClassCastException at the cast.
		if (sessionMap.get("USERPASSWORD") != null)
			setUserPassword((String) sessionMap.get("USERPASSWORD"));

		if (sessionMap.get(WHFB_SESSION_PIN) != null)
			setWhfbSessionPin((String) sessionMap.get(WHFB_SESSION_PIN));

		if (sessionMap.get("SMARTCARDPIN") != null)
			setSmartCardPIN((String) sessionMap.get("SMARTCARDPIN"));

		if (sessionMap.get("SMARTCARDHINTUPN") != null)
			setSmartCardHintUpn((String) sessionMap.get("SMARTCARDHINTUPN"));

		if (sessionMap.get("SMARTCARDREADER") != null)
			setSmartCardReader((String) sessionMap.get("SMARTCARDREADER"));

		if (sessionMap.get("UPNS") != null) {
			@SuppressWarnings("unchecked")
			List<String> upnsList = (List<String>) sessionMap.get("UPNS");
			// The UPNS list is turned into a set, so duplicates collapse: ["a","a","b"] becomes
			// {a, b}.
			Set<String> upnSet = new HashSet<>(upnsList);
			setUpns(upnSet);
		}

		if (sessionMap.get("LOGINUPN") != null)
			setLoginUpn((String) sessionMap.get("LOGINUPN"));

		if (sessionMap.get("LOCATIONID") != null)
			setLocationId((String) sessionMap.get("LOCATIONID"));

		if (sessionMap.get("USERSID") != null)
			setUserSid((String) sessionMap.get("USERSID"));

		if (sessionMap.get("CONNECTIONID") != null)
			setCapId((String) sessionMap.get("CONNECTIONID"));

		if (sessionMap.get("SECURITYGATEWAYID") != null)
			setSecurityGatewayId((String) sessionMap.get("SECURITYGATEWAYID"));

		if (sessionMap.get("BROKERINGENDPOINTID") != null)
			setBrokeringEndpointId((String) sessionMap.get("BROKERINGENDPOINTID"));

		if (sessionMap.get("SESSIONGUID") != null)
			setSessionGuid((String) sessionMap.get("SESSIONGUID"));

		if (sessionMap.get("TICKET") != null)
			setTicket((String) sessionMap.get("TICKET"));

		// Marks that no new connection is needed. It also pins smartCardDomain to the effective
		// domain: a non-blank smart card domain stays, and otherwise userDomainName is copied in.
		setNewConnectionRequired(false);

		setSmartCardDomain(getUserDomainName());
		// BooleanUtils.toBoolean accepts values such as "true", "yes" or "on" in any case, and a
		// missing key gives false. The OID is overwritten even when its key is absent, in which
		// case it becomes null.
		setEntraSsoUsable(BooleanUtils.toBoolean((String) sessionMap.get(CAN_USE_ENTRA_SSO)));
		setEntraUserOid((String) sessionMap.get(ENTRA_USER_OID));

	}

	@Override
	public boolean unlockSession(Map<String, Object> sessionMap) {
		// Parameters are applied before the request is built, so the UnlockSession payload
		// reflects them.
		populateSessionParams(sessionMap);
		log.debug("unlockSession started");
		final int UNLOCKSESSION_TIMEOUT = 20000;

		// A fixed 20000 timeout is used regardless of any launch timer. Every exception from the
		// exchange is logged and turned into false.
		SDMessageManager manager = new SDMessageManager(serverDn, UNLOCKSESSION_TIMEOUT, serverPoolDn);

		boolean success = false;
		try {
			success = unlockSession(manager);

		} catch (Exception e) {
			log.error(e);
			if (log.isDebugEnabled()) {
				log.debug("unlockSession failed for sessionId: " + getSessionId());
			}

			success = false;
		}
		return success;
	}

	private boolean unlockSession(SDMessageManager manager) throws Exception {
		HashMap<?, ?> connectionMap = null;
		// Reuses the StartSession payload builder, so UnlockSession carries the same fields. When
		// a ticket was supplied, it also carries TICKET and the template parameters.
		HashMap<String, Object> msgMap = createStartSessionMessageMap();

		log.debug("unlockSession - sending UnlockSession message");
		boolean jmsEncrypt = false;
		HashSet<String> serverSet = manager.getServerSet();
		if (serverSet.size() == 1) {
			// If a certificate for this agent is available, encrypt the
			// UnlockSession
			try {
				// Unlike startSession, a key lookup failure here returns false instead of
				// throwing.
				jmsEncrypt = JMSMessageSecurity.hasPublicEncryptionKey(serverSet.iterator().next());

			} catch (MessageSecurityException e) {
				log.error(e);
				log.debug("unlockSession failed for sessionId: {}", getSessionId());
				return false;
			}
		}

		manager.resetAnswer();
		if (jmsEncrypt) {
			log.trace("unlockSession():  Encrypting UnlockSession - not using SSPIMessage");
			connectionMap = manager.sendMessage("UnlockSession", msgMap);
		} else {
			log.debug("unlockSession():  JMSEncryption not requested.  Using SSPIMessage");
			connectionMap = SSPIMessage.sendMessage("UnlockSession", msgMap, manager);
		}

		// With no answer, the unlock reports false; nothing is thrown to the caller.
		if (connectionMap == null || connectionMap.isEmpty()) {
			log.debug(
					"unlockSession failed, no error code to report. The agent did not respond in time, or is returning a legacy error for sessionId: {}",
					getSessionId());
			return false;
		} else {
			// The answer is looked up by server DN. A map means a cert SSO answer to complete, the
			// string "OK" in any case means success, and anything else, including no entry, means
			// failure.
			Object val = connectionMap.get(getServerDn());
			if (val instanceof Map<?, ?>) {
				if (completeCertSsoUnlock((Map<String, String>) val)) {
					log.debug("unlockSession for certSso is succesful for sessionId: {}", getSessionId());
				} else {
					log.debug("unlockSession failed for sessionId: {} ", getSessionId());
					return false;
				}
			} else if (val instanceof String) {
				// Check the error code
				if ("OK".equalsIgnoreCase((String) val)) {
					log.debug("unlockSession succesful for sessionId: {}, isEntraSso: {}", getSessionId(),
							isEntraSsoUsable());
					return true;
				} else {
					log.debug("unlockSession failed for sessionId: {} ", getSessionId());
					return false;
				}

			} else {
				log.debug("unlockSession failed for sessionId: {} ", getSessionId());
				return false;
			}
		}

		// Reached only after the map branch completed the cert SSO step.
		return true;
	}

	/**
	 * @param certSsoMap
	 * @return true - certsso is success
	 */
	private boolean completeCertSsoUnlock(Map<String, String> certSsoMap) {
		// Stays false unless CERTIFICATESSOID is non-blank and either no PKCS10 request came back
		// or template info exists and the request was handed to CertificateRequestHandler. Any
		// exception also leaves false.
		boolean result = false;
		try {
			String certSsoId = getIfPresent(certSsoMap, "CERTIFICATESSOID", "");
			String certSsoPKCS10Request = getIfPresent(certSsoMap, "CERTIFICATEPKCS10REQUEST", "");
			if (StringUtils.isNotBlank(certSsoId)) {
				log.trace("CertSSO is  active");
				if (StringUtils.isNotBlank(certSsoPKCS10Request)) {
					if (certSsoTemplateInfo != null) {
						log.debug("CertSSO Request to generate the new certificate is initiated");
						CertificateRequestHandler.processCertRequest(
								getServerDn(), getServerPoolDn(), getUserName(),
								getUserDomainName(), certSsoId, certSsoPKCS10Request,
								certSsoTemplateInfo.hashAlg, certSsoTemplateInfo.minKeyLen);
						result = true;
					} else {
						log.trace("CertSSO active, but templateInfo is missing");
						result = false;
					}
				} else {
					log.debug("Desktop is reusing Certificate for CertSso");
					result = true;
				}
			} else {
				log.trace("CertSSO is not active");
			}

		} catch (Exception e) {
			log.error("completeCertSsoUnlock: {}", e);
		}
		return result;
	}

	@Override
	public Map<String, Object> startShadowSession(Map<String, Object> shadowSessionMap) throws Exception {
		log.debug("startShadowSession started");
		int startSessionTTL = clientLaunchTimer.getSessionStartTTL();

		// A non-positive start TTL fails at once with the launch timeout exception. Otherwise
		// failures are logged and rethrown unchanged.
		if (startSessionTTL > 0) {
			SDMessageManager manager = new SDMessageManager(serverDn, startSessionTTL, serverPoolDn);

			try {
				return startShadowSession(manager, shadowSessionMap);
			} catch (Exception e) {
				log.debug("StartShadowSession failed: " + e);
				throw e;
			}
		} else {
			throw new NoServersAvailableException.LaunchSessionRequestTimeoutException(clientLaunchTimer);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> startShadowSession(SDMessageManager manager, Map<String, Object> shadowSessionMap)
			throws NoSuchSessionException, AgentCodifiedException, ProtocolUnavailableException,
			SessionCollaborationNotAllowedException {
		log.debug("startShadowSession - sending startShadowSession message");
		boolean jmsEncrypt = false;
		HashSet<String> serverSet = manager.getServerSet();
		if (serverSet.size() == 1) {
			// If a certificate for this agent is available, encrypt the
			// StartShadowSession
			try {
				jmsEncrypt = JMSMessageSecurity.hasPublicEncryptionKey(serverSet.iterator().next());

			} catch (MessageSecurityException e) {
				log.error(e);
				throw new IllegalArgumentException(e.getMessage());
			}
		}

		manager.resetAnswer();
		HashMap<?, ?> connectionMap = null;

		if (jmsEncrypt) {
			log.trace("startShadowSession():  Encrypting StartShadowSession - not using SSPIMessage");
			// The caller's map is sent as is and cast to HashMap, so it must be a HashMap instance
			// or the cast throws ClassCastException.
			connectionMap = manager.sendMessage("StartShadowSession", (HashMap<String, Object>) shadowSessionMap);
		} else {
			log.debug("startShadowSession():  JMSEncryption not requested.  Using SSPIMessage");
			connectionMap = SSPIMessage.sendMessage("StartShadowSession", (HashMap<String, Object>) shadowSessionMap,
					manager);
		}

		if (connectionMap == null || connectionMap.isEmpty()) {
			if (log.isDebugEnabled())
				log.debug(
						"startShadowSession failed, no error code to report. The agent did not respond in time");
			// No answer means the shadow launch failed. Nothing is retried here or in the public
			// wrapper.
			throw new NoSuchSessionException();
		}

		// Error processing
		HashMap<String, Object> answerMap = (HashMap<String, Object>) connectionMap.values().iterator().next();
		String rawErrorCode = (String) answerMap.get("ERROR-CODE");

		AgentResponseCodes.AgentErrorCode errorCode;
		if (rawErrorCode == null) {
			errorCode = AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK;
		} else {
			errorCode = AgentResponseCodes.getAgentErrorCode(rawErrorCode);
		}

		// A collaboration refusal is reported with the USERSID and SESSIONGUID taken from the
		// caller's request map, not from this session's fields.
		if (errorCode == AgentResponseCodes.AgentErrorCode.AGENT_ERR_COLLABORATION_DISALLOWED) {
			if (log.isDebugEnabled())
				log.debug("startShadowSession failed, collabortaion not allowed for this session: "
						+ (String) shadowSessionMap.get("SESSIONGUID"));
			throw new SessionCollaborationNotAllowedException((String) shadowSessionMap.get("USERSID"),
					(String) shadowSessionMap.get("SESSIONGUID"));
		} else if (errorCode != AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK
				&& errorCode != AgentResponseCodes.AgentErrorCode.AGENT_ERR_PROTOCOL_FAILURE) {
			if (log.isDebugEnabled())
				log.debug("startShadowSession failed, agent returned error '" + rawErrorCode + "'");
			throw new AgentCodifiedException(rawErrorCode);
		}

		// Unlike startSession, a PROTOCOL_FAILURE code is always fatal here, and below the
		// protocol block is always required, not only in "negotiate" state.
		if (errorCode == AgentResponseCodes.AgentErrorCode.AGENT_ERR_PROTOCOL_FAILURE) {
			log.debug("startShadowSession failed, missing protocol block.");
			throw new ProtocolUnavailableException(serverProtocol,
					AgentResponseCodes.ProtocolErrorCode.PROTOCOL_ERR_FAILURE.toString());
		}

		if (log.isDebugEnabled()) {
			log.debug("startShadowSession completed: " + Redact.renderMap(answerMap,
					Arrays.asList(SDMessageManager.SENSITIVE_ELEMENTS), null, false));
		}

		// The server address is updated before the protocol block is checked, so a protocol error
		// thrown below leaves the new address in place.
		setServerAddress(((String) answerMap.get("SERVERDNSNAME")), ((String) answerMap.get("DYNAMICIPADDRESS")),
				((String) answerMap.get("DYNAMICIP6ADDRESS")));

		// Process protocol
		Map<String, String> ansProtocolMap = FarmImp.getDetailsForProtocol(answerMap, serverProtocol);
		if (ansProtocolMap == null) {
			log.debug("startShadowSession failed, missing protocol block.");
			throw new ProtocolUnavailableException(serverProtocol,
					AgentResponseCodes.ProtocolErrorCode.PROTOCOL_ERR_FAILURE.toString());
		}

		String status = ansProtocolMap.get("STATUS");
		if (!"ready".equals(status)) {
			String protoErrorCode = ansProtocolMap.get("ERROR-CODE");
			if (log.isDebugEnabled())
				log.debug("startShadowSession failed, protocol error " + protoErrorCode);
			throw new ProtocolUnavailableException(serverProtocol, protoErrorCode);
		}

		setServerPort(ansProtocolMap.get("PORT"));
		setProtocolServerAddress(ansProtocolMap.get("HOSTNAME"), ansProtocolMap.get("HOST"),
				ansProtocolMap.get("HOST6"));
		// No password, ticket, GUID or cert SSO handling happens for shadow sessions; only the
		// address, port and token change.
		protocolServerToken = ansProtocolMap.get("TOKEN");

		return answerMap;
	}

	private void setRdsLicenseInfoResponse(Map<String, String> ansProtocolMap) throws ProtocolUnavailableException {
		String licenseData = ansProtocolMap.get("RDSLICENSEDATA");
		String licenseErrorCode = ansProtocolMap.get("RDSLICENSEERRORCODE");

		// The launch fails only when an error code other than STATUS_VALID_CLIENT comes back with
		// no license data. For example, code "X" with data "" throws, while code "X" with data
		// "abc" is accepted.
		if (StringUtils.isNotBlank(licenseErrorCode) && !"STATUS_VALID_CLIENT".equalsIgnoreCase(licenseErrorCode)
				&& StringUtils.isBlank(licenseData)) {

			if (log.isDebugEnabled()) {
				log.debug("RDS License Server returns an error: " + licenseErrorCode);
			}
			throw new ProtocolUnavailableException(serverProtocol, "PROTOCOL_ERR_NO_LICENSE");
		}

		// agentRepliedOK is set when either key is present in the answer, even with a blank value.
		if (licenseData != null || licenseErrorCode != null) {
			rdsLicenseInfo.agentRepliedOK = true;
		}
		// licenseDataIssued is only overwritten by non-blank data, so a blank reply keeps the
		// previous value.
		if (StringUtils.isNotBlank(licenseData)) {
			rdsLicenseInfo.licenseDataIssued = licenseData;
		}
	}

	private String getClientIDFromEnvInfo() {
		// environmentInformation must be non-null when this runs. It is reached only when neither
		// license data nor a client id is stored.
		return (String) environmentInformation.get("Client_ID");
	}

	private void setRdsLicenseInfoToStartSession(HashMap<String, Object> msgMap) {
		// Stored license data is preferred. Otherwise a license is produced by
		// rdsLicenseInfo.getLicense, after filling compatibleClientID from the client environment
		// when no client id is set.
		String licenseData = rdsLicenseInfo.licenseData;
		if (StringUtils.isBlank(licenseData)) {
			if (StringUtils.isBlank(rdsLicenseInfo.clientID)) {
				// no client ID, use the one from the client environment
				rdsLicenseInfo.compatibleClientID = getClientIDFromEnvInfo();
			}
			licenseData = rdsLicenseInfo.getLicense();
		}
		// must send a non-null value, even if empty
		if (StringUtils.isBlank(licenseData)) {
			licenseData = "";
		}
		msgMap.put("RDSLICENSEDATA", licenseData);

		if (log.isDebugEnabled()) {
			// Only the length is logged, never the license content.
			log.debug("setRdsLicenseInfoToStartSession: rdsLicenseData: " + licenseData.length() + " bytes");
		}
	}

	protected HashMap<String, Object> createStartSessionMessageMap() {

		Map<String, String> requestProtocolMap;
		HashMap<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("SESSIONTYPE", this.getSessionType().toString());
		// USERNAME may be overwritten further down by loginUpn, so the order of these puts
		// matters.
		msgMap.put("USERNAME", this.userName);
		msgMap.put("USERDN", this.userDn);
		msgMap.put("DOMAINNAME", this.userDomainName);
		// SESSIONTTL goes in as a Long object, not as text.
		msgMap.put("SESSIONTTL", this.sessionTimeToLive);
		if (null != brokeringEndpointId)
			msgMap.put("BROKERINGENDPOINTID", this.brokeringEndpointId);
		if (null != securityGatewayId)
			msgMap.put("SECURITYGATEWAYID", this.securityGatewayId);

		requestProtocolMap = new HashMap<String, String>();
		requestProtocolMap.put("NAME", serverProtocol);
		msgMap.put("PROTOCOL", requestProtocolMap);
		if (policyInfo != null && policyInfo.getPolicies() != null) {
			Map<String, String> policies = policyInfo.getPolicies();
			// ALLOWMMR and ALLOWUSB are copied out of the policy map as well. A missing policy key
			// puts a null value.
			msgMap.put("POLICIES", policies);
			msgMap.put("ALLOWMMR", policies.get("allowMMR"));
			msgMap.put("ALLOWUSB", policies.get("allowUSB"));
		}
		if (environmentInformation != null && !environmentInformation.isEmpty()) {
			msgMap.put("CLIENTINFO", environmentInformation);
		}
		// Set by whichever sign-on path takes over authentication; when it is set, PASSWORD is
		// left out below. The ENTRAAUTH branch takes precedence, and then the cert SSO path is
		// skipped and isStartSessionUsingCertSso keeps its earlier value.
		AtomicBoolean removeUserPass = new AtomicBoolean();
		if (isEntraSsoUsable()) {
			Map<String, String> entraAuthMap = new HashMap<String, String>();
			entraAuthMap.put("ENABLED", String.valueOf(true));
			entraAuthMap.put("USEROID", this.getEntraUserOid());
			entraAuthMap.put("RESOURCEURI", CommonConfigCache.getInstance().getEntraSSOResourceUri());
			msgMap.put("ENTRAAUTH", entraAuthMap);
			removeUserPass.set(true);
		} else if (isSsoUsable()) {
			// Also records whether template parameters were added, which startSession reads when
			// the answer arrives.
			isStartSessionUsingCertSso = getCertSsoMsgParams(msgMap, removeUserPass);
		}

		if (userPassword != null && !removeUserPass.get())
			msgMap.put("PASSWORD", userPassword);

		if (whfbSessionPin != null)
			msgMap.put("WHFBSESSIONPIN", whfbSessionPin);

		if (locationId != null)
			msgMap.put("LOCATIONID", locationId);

		if (userSid != null)
			msgMap.put("BROKERUSERSID", userSid);

		if (smartCardPIN != null)
			msgMap.put("SMARTCARDPIN", this.smartCardPIN);

		if (smartCardReader != null)
			msgMap.put("SMARTCARDREADER", this.smartCardReader);

		if (smartCardDomain != null)
			msgMap.put("SMARTCARDDOMAIN", this.smartCardDomain);

		if (upns != null && !upns.isEmpty()) {
			// Each UPN maps to itself, so {"a@x"} is sent as {"a@x": "a@x"}.
			HashMap<String, String> upnMap = new HashMap<String, String>();
			for (String upn : upns) {
				upnMap.put(upn, upn);
			}
			msgMap.put("UPNS", upnMap);
		}

		if (smartCardHintUpn != null)
			msgMap.put("SMARTCARDHINTUPN", this.smartCardHintUpn);

		// A login UPN replaces the USERNAME put at the start and is also sent as LOGINUPN.
		// resolvedUpn is sent only when no login UPN exists.
		if (loginUpn != null) {
			msgMap.put("USERNAME", loginUpn);
			msgMap.put("LOGINUPN", loginUpn);
		} else {
			if (resolvedUpn != null) {
				msgMap.put("LOGINUPN", resolvedUpn);
			}
		}

		// CONNECTIONID is always present, and is "" unless setCapId or the unlock parameters
		// changed it.
		msgMap.put("CONNECTIONID", capId);

		// Indicate need capability to send error code from agent
		msgMap.put("SENDERRORCODE", String.valueOf(true));

		if (rdsLicenseInfo != null) {
			setRdsLicenseInfoToStartSession(msgMap);
		}

		// HYBRIDLOGON is "true" when the mode string is non-empty, and it is sent only together
		// with unauthenticated access.
		if (isUnauthenticatedAccess) {
			msgMap.put("UNAUTHENTICATEDACCESS", String.valueOf(isUnauthenticatedAccess));

			msgMap.put("HYBRIDLOGON", String.valueOf(StringUtils.isNotEmpty(this.hybridLogonModeString)));
		}

		if (preLaunchSession) {
			msgMap.put("PRELAUNCH", String.valueOf(this.preLaunchSession));
		}

		if (sessionGuid != null) {
			msgMap.put("SESSIONGUID", sessionGuid);
		}

		// STATICSESSIONGUID is sent only for isolated launches, even when a value is stored.
		if (isIsolatedSessionLaunch() && staticSessionGuid != null) {
			msgMap.put("STATICSESSIONGUID", staticSessionGuid);
		}

		if (ticket != null) {
			msgMap.put("TICKET", ticket);
			// A ticket forces a template lookup with cert SSO treated as on. If parameters are
			// found, they replace any CERTIFICATEAUTH entry put above, and neither
			// isStartSessionUsingCertSso nor PASSWORD is changed by this call.
			getCertSsoMsgParams(true, "true sso unlock", msgMap);
		}

		msgMap.put("COLLABORATIONENABLED", String.valueOf(collaborationEnabled));

		msgMap.put("HTMLACCESSENABLED", String.valueOf(htmlAccessEnabled));

		// MULTISESSION is sent only for authenticated launches that asked for it.
		if (!isUnauthenticatedAccess && multiSessionLaunch) {
			msgMap.put("MULTISESSION", String.valueOf(multiSessionLaunch));
		}

		msgMap.put("ISOLATEDSESSION", String.valueOf(isolatedSessionLaunch));

		if (hostPodId != null) {
			msgMap.put("HOSTPODID", hostPodId);
		}

		// PREWARM and NESTED go in as Boolean objects, whereas the other flags here are sent as
		// "true" or "false" strings.
		msgMap.put("PREWARM", prewarm);

		msgMap.put("NESTED", this.nestedModeClient);
		
		// The reverse connection text is passed through unchanged when set.
		if (reverseConnectionInfo != null) {
			log.debug("Startsession: setting reverse connection info");
			msgMap.put("REVERSE-CONNECTION", reverseConnectionInfo);
		}
		
		if (this.v2SessionCtx != null) {
			msgMap.put("V2SESSIONCTX", this.v2SessionCtx);
		}

		return msgMap;
	}

	/**
	 * Obtains certSso params from desktop's template and policy, then added them to message map.
	 * @param msgMap message map to be sent to the desktop.
	 * @param cssoRemoveUserPass set when the user password must not be sent to the desktop.
	 * @return true if the CertSso params were added to the message map
	 */
	private boolean getCertSsoMsgParams(HashMap<String, Object> msgMap, AtomicBoolean cssoRemoveUserPass) {
		String logStr = "";
		boolean isUsingCertSso = true;
		boolean removePassword = false;
		// Unknown is promoted to UserPasswordOn when CertSsoEnv enables cert SSO for user-password
		// logins, so password logins can also use it.
		CertSsoDefs.CertSsoAuthSource authSource = getCertSsoAuthenticatorSource();
		if (authSource == CertSsoDefs.CertSsoAuthSource.Unknown &&
				CertSsoEnv.isEnabledForUserPassword()) {
			authSource = CertSsoDefs.CertSsoAuthSource.UserPasswordOn;
		}
		switch (authSource) {
		// UserPasswordOn flags the password for removal and then falls through into the other On
		// cases. It is the only source that drops PASSWORD.
		case UserPasswordOn:
			removePassword = true;

		case CertificateOn:
		case GssApiOn:
		case PodSimulatorOn:
		case SamlOn:
		case JwtOn:
		case UnauthenticatedAccessOn:
			isUsingCertSso = true;
			logStr = "CertSso enabled by " + authSource.getDesc();
			break;

		case CertificateOff:
		case GssApiOff:
		case PodSimulatorOff:
		case SamlOff:
		case JwtOff:
		case UnauthenticatedAccessOff:
		case Unknown:
			isUsingCertSso = false;
			logStr = "CertSso disabled by " + authSource.getDesc();
			break;

		default:
			isUsingCertSso = false;
			logStr = "Authentication source is not handled for CertSso: " + authSource.getDesc();
			break;
		}

		// The password is dropped only when template parameters were actually added. A failed
		// lookup keeps PASSWORD in the request.
		if (getCertSsoMsgParams(isUsingCertSso, logStr, msgMap)) {
			if (removePassword) {
				cssoRemoveUserPass.set(true);
			}
			return true;
		}
		return false;
	}

	private boolean getCertSsoMsgParams(boolean isUsingCertSso, String logStr, HashMap<String, Object> msgMap) {

		StringBuilder errStr = new StringBuilder();
		// Template parameters are looked up only when cert SSO is on. A failed lookup while on is
		// logged as an error with the collected reason, while the off case only traces. The result
		// is true only when CERTIFICATEAUTH was put into the map.
		Map<String, String> certSsoMap = isUsingCertSso == true ?
				getCertSsoMsgParamsFromTemplate(getUserDomainName(), errStr) : null;
		if (certSsoMap != null) {
			if (log.isDebugEnabled()) {
				log.debug("CertSso: " + logStr + ", Sending CertSSo params to Desktop: " + certSsoMap);
			}
			msgMap.put("CERTIFICATEAUTH", certSsoMap);
			return true;
		} else {
			if (isUsingCertSso == true) {
				String domainName = getUserDomainName();
				log.error("CertSso: Unable to perform CertSso, " + logStr + ", " +
						"user: " + userName + ", " + "domainName: " +
						(StringUtils.isEmpty(domainName) ? "null" : domainName) + ", " +
						"domainFqdn: " + (StringUtils.isEmpty(domainName) ? "null" :
							CertSsoEnv.getDomainFqdn(domainName)) + ", " +
						"error details: " + errStr.toString());
			} else {
				if (log.isTraceEnabled()) {
					String domainName = getUserDomainName();
					log.trace("CertSso: " + logStr + ", " +
							"user: " + userName + ", " +
							"domainName: " + (StringUtils.isEmpty(domainName) ? "null" : domainName));
				}
			}
		}
		return false;
	}

	/**
	 * Returns the CertSso params from the certificate template chosen for the domain.
	 * Can be null if there is no template found.
	 * @param userDomainName the user domain name.
	 * @param errStr receives the reason when null is returned.
	 * @return CertSso params from the chosen template for the domain.
	 */
	private Map<String, String> getCertSsoMsgParamsFromTemplate(String userDomainName, StringBuilder errStr) {
		// Three checks in order: a domain FQDN, an active connector for it, and template info.
		// Each failure appends its reason to errStr and returns null.
		String domainFqdn = CertSsoEnv.getDomainFqdn(userDomainName);
		if (StringUtils.isEmpty(domainFqdn)) {
			errStr.append("Domain fqdn is empty for CertSso");
			return null;
		}

		if (CertSsoEnv.hasActiveConnector(domainFqdn) == false) {
			errStr.append("Domain " + domainFqdn + " has no CertSso connector configured");
			return null;
		}

		// The assignment inside the test stores the template in certSsoTemplateInfo, or clears it
		// to null, for later certificate request handling.
		if ((this.certSsoTemplateInfo = CertSsoEnv.getTemplateInfo(domainFqdn)) == null) {
			errStr.append("Domain " + domainFqdn + " has no TemplateInfo for CertSso");
			return null;
		}

		// TEMPLATENAME, KEYLENGTH (as decimal text) and ALGORITHMNAME are taken from the stored
		// template.
		Map<String, String> certSsoMap = new HashMap<>();
		certSsoMap.put("TEMPLATENAME", certSsoTemplateInfo.name);
		certSsoMap.put("KEYLENGTH", Integer.toString(certSsoTemplateInfo.minKeyLen));
		certSsoMap.put("ALGORITHMNAME", certSsoTemplateInfo.hashAlg);

		return certSsoMap;
	}

	public Map<String, String> getAdditionalListeners() {
		return this.additionalListeners;
	}

	public void setAdditionalListeners(Map<String, String> listeners) {
		additionalListeners = listeners;
	}

	private static <T> T getIfPresent(Map<String, T> map, String key, T def) {
		// Returns def only for an absent key or a null value. An empty string stored under the key
		// is returned as is.
		T val = map.get(key);
		return (val != null) ? val : def;
	}

	public Map<String, String> getSupportedThumbprintsMap() {
		// Null until a StartSession answer has been processed.
		return frameworkThumbprints;
	}

	@Override
	public boolean isNewConnectionRequired() {
		return newConnectionRequired;
	}

	@Override
	public void setNewConnectionRequired(boolean newConnectionRequired) {
		this.newConnectionRequired = newConnectionRequired;
	}

	@Override
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	@Override
	public void setStartTick(String startTick) {
		this.startTick = startTick;
	}

	@Override
	public void setLastConnectTick(String lastConnectTick) {
		this.lastConnectTick = lastConnectTick;
	}

	@Override
	public void setLastDisconnectTick(String lastDisconnectTick) {
		this.lastDisconnectTick = lastDisconnectTick;
	}

	@Override
	public void setMessageTimeDiff(String timeDiff) {
		this.messageTimeDiff = timeDiff;
	}

	@Override
	public void setCertSsoAuthenticatorSource(CertSsoDefs.CertSsoAuthSource certSsoAuthSource) {
		this.certSsoAuthSource = certSsoAuthSource;
	}

	@Override
	public CertSsoDefs.CertSsoAuthSource getCertSsoAuthenticatorSource() {
		return this.certSsoAuthSource;
	}

	@Override
	public String getStartTime() {
		return startTime;
	}

	@Override
	public String getStartTick() {
		return startTick;
	}

	@Override
	public String getLastConnectTick() {
		return lastConnectTick;
	}

	@Override
	public String getLastDisconnectTick() {
		return lastDisconnectTick;
	}

	@Override
	public String getMessageTimeDiff() {
		return messageTimeDiff;
	}

	@Override
	public String toString() {
		// Calls getSessionId, so printing the session early fixes the cached id with whatever
		// fields are set at that moment.
		return "RemoteSession[sessionId=" + getSessionId() + "]";
	}

	@Override
	public void setSsoUsable(boolean flag) {
		canUseSso = flag;

	}

	@Override
	public boolean isSsoUsable() {
		return canUseSso;
	}

	@Override
	public boolean isUnauthenticatedAccess() {
		return this.isUnauthenticatedAccess;
	}

	public void setUnauthenticatedAccess(boolean isUnauthenticatedAccess) {
		this.isUnauthenticatedAccess = isUnauthenticatedAccess;
	}

	@Override
	public void setHybridLogonModeString(String mode) {
		this.hybridLogonModeString = mode;
	}

	@Override
	public Map<String, Object> helpdeskOperation(HelpdeskOperationCode opcode, HashMap<String, Object> paramMap,
			int timeout) throws SessionNotActiveException, OperationFailedException {
		log.debug("helpdeskOperation started");

		// A null opcode is rejected before any manager is built or message is sent.
		if (opcode == null) {
			log.warn("Invalid opcode parameter");
			throw new IllegalArgumentException("Invalid opcode provided for helpdeskOperation request");
		}

		try {
			initManager();
			if (paramMap == null) {
				paramMap = new HashMap<>();
			}

			// SESSIONID and opcode are written into the caller's map, or into a new map when null,
			// so the caller's map is modified.
			paramMap.put("SESSIONID", this.serverSessionId);
			paramMap.put("opcode", opcode.toString());

			// set timeout if explicitly passed
			if (timeout > 0) {
				theManager.setTotalTimeout(timeout);
			}

			Map<String, Object> resultMap = theManager.sendMessage("HelpdeskOperation", paramMap);
			if (resultMap == null || resultMap.isEmpty()) {
				if (log.isDebugEnabled())
					log.debug("No response to HelpdeskOperation from " + getServerDn());
				throw new SessionNotActiveException();
			}

			// we sent message to only one server
			Object helpDeskOperationResult = resultMap.get(getServerDn());

			// A map value is the successful result. A null entry becomes OperationFailedException
			// with "helpdeskOperation failed", and text containing "invalid opcode" in any case
			// yields an empty map with a warning instead of an exception.
			if (helpDeskOperationResult instanceof Map) {
				// Helpdesk request completed successfully
				log.debug("helpdeskOperation completed successfully for operation code: {}", opcode);
				return (Map<String, Object>) helpDeskOperationResult;
			} else {

				String errorMsg = helpDeskOperationResult != null ? helpDeskOperationResult.toString()
						: "helpdeskOperation failed";

				if (helpDeskOperationResult != null
						&& errorMsg.toLowerCase().contains("invalid opcode")) {
					log.warn("Invalid opcode parameter: {}", opcode);
					return new HashMap<String, Object>();
				} else {
					throw new OperationFailedException("HelpdeskOperation", errorMsg);
				}
			}
		} finally {
			log.debug("helpdeskOperation completed");
		}

	}

	@Override
	public boolean isFakeSession() {
		return isFakeSession;
	}

	@Override
	public void setFakeSession(boolean isFakeSession) {
		this.isFakeSession = isFakeSession;
	}

	@Override
	public boolean preLaunchSession() {
		return preLaunchSession;
	}

	@Override
	public void setPreLaunchSession(boolean preLaunchSession) {
		this.preLaunchSession = preLaunchSession;
	}

	public void setCollaborationEnabled(boolean collaborationEnabled) {
		this.collaborationEnabled = collaborationEnabled;
	}

	public boolean isCollaborationEnabled() {
		return this.collaborationEnabled;
	}

	public void setMultiSessionLaunch(boolean multiSessionLaunch) {
		this.multiSessionLaunch = multiSessionLaunch;
	}

	public boolean isMultiSessionLaunch() {
		return this.multiSessionLaunch;
	}

	public void setIsolatedSessionLaunch(boolean isolatedSessionLaunch) {
		this.isolatedSessionLaunch = isolatedSessionLaunch;
	}

	public boolean isIsolatedSessionLaunch() {
		return this.isolatedSessionLaunch;
	}

	public void setHostPodId(String hostPodId) {
		this.hostPodId = hostPodId;
	}

	public String getHostPodId() {
		return this.hostPodId;
	}

	public void setHtmlAccessEnabled(boolean htmlAccessEnabled) {
		this.htmlAccessEnabled = htmlAccessEnabled;
	}

	public boolean isHtmlAccessEnabled() {
		return this.htmlAccessEnabled;
	}

	private void setTicket(String ticket) {
		this.ticket = ticket;
	}

	@Override
	public void configureSession(HashMap<String, Object> paramMap) throws SessionNotActiveException, OperationFailedException {
		log.debug("configureSession started");

		try {
			initManager();
			if (paramMap == null)
				paramMap = new HashMap<>();

			// SESSIONID and, when non-blank, USERDN are written into the caller's map before
			// sending, so the caller sees them afterwards.
			paramMap.put("SESSIONID", this.serverSessionId);
			if (StringUtils.isNotBlank(userDn))
				paramMap.put("USERDN", userDn);

			log.debug("configureSession - sending message ConfigureSession");
			@SuppressWarnings("rawtypes")
			HashMap resultMap = theManager.sendMessage("ConfigureSession", paramMap);
			// Uses the same reply rules as killSession: no answer throws
			// SessionNotActiveException, and a non-blank value other than "ok" fails the
			// operation.
			if (resultMap == null || resultMap.isEmpty()) {
				if (log.isDebugEnabled())
					log.debug("No response to ConfigureSession from " + getServerDn());
				throw new SessionNotActiveException();
			}

			// we sent message to only one server
			String result = (String) resultMap.get(getServerDn());

			// No error code if request is successful
			if (StringUtils.isNotBlank(result)) {
				if (log.isDebugEnabled())
					log.debug("CONFIGURE_SESSION on " + getServerDn() + " returned " + result);

				if (!"ok".equalsIgnoreCase(result))
					throw new OperationFailedException("ConfigureSession", result);
			}

		} finally {
			log.debug("configureSession completed");
		}
	}

	public void setPreWarm(boolean prewarm) {
		this.prewarm = prewarm;
	}

	@Override
	public boolean isForeverSession() {
		return foreverSession;
	}

	@Override
	public void setForeverSession(boolean foreverSession) {
		this.foreverSession = foreverSession;
	}
	
	public void setReverseConnectionInfo(String reverseConnectionInfo) {
		this.reverseConnectionInfo = reverseConnectionInfo;
	}

	@Override
	public String getAvmAppToken() {
		return this.avmAppToken;
	}

	@Override
	public void setAVMAppToken(String avmAppToken) {
		this.avmAppToken = avmAppToken;

	}

	@Override
	public void setMultiSessionForProving(boolean multiSessionForProving) {
		this.multiSessionForProving = multiSessionForProving;
	}

	@Override
	public boolean isMultiSessionForProving() {
		return multiSessionForProving;
	}

	@Override
	public boolean isNestedModeClient() {
		return nestedModeClient;
	}

	@Override
	public void setNestedModeClient(boolean nestedModeClient) {
		this.nestedModeClient = nestedModeClient;
	}

	@Override
	public Map<String, String> getV2SessionCtx() {
		return v2SessionCtx;
	}

	@Override
	public void setV2SessionCtx(Map<String, String> v2SessionCtx) {
		this.v2SessionCtx = v2SessionCtx;
	}

	@Override
	public boolean isEntraAuthEnabled() {
		return entraAuthEnabled;
	}

	@Override
	public void setEntraAuthEnabled(boolean entraAuthEnabled) {
		this.entraAuthEnabled = entraAuthEnabled;
	}

	@Override
	public boolean isEntraSsoUsable() {
		return this.entraSsoUsable;
	}

	@Override
	public void setEntraSsoUsable(boolean entraSsoUsable) {
		this.entraSsoUsable = entraSsoUsable;
	}

	@Override
	public String getEntraAuthData() {
		return entraAuthData;
	}

	@Override
	public void setEntraUserOid(String entraUserOid) {
		this.entraUserOid = entraUserOid;
	}

	@Override
	public String getEntraUserOid() {
		return entraUserOid;
	}
}
