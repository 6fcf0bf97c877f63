package com.solbevo.vdi.desktoptracker;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.commonobjects.AgentAddress;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import com.solbevo.vdi.sessionclientapi.SessionType;
import java.util.Arrays;
import java.util.LinkedList;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.naming.directory.Attributes;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Receives agent notifications over JMS, turns each into an EventData and hands it to an
 * ActionHandler; also acts as the JMS exception listener and receives reconfigure notifications.
 */
public class DesktopTracker implements ExceptionListener, IReconfigureNotification, ISubscribe {
	private static final Logger log = Logger.getLogger(DesktopTracker.class);
	/**
	 * LDAP attribute names read from this server's properties entry when the secure gateway
	 * settings are first loaded.
	 */
	private static final String[] trackerSecureGatewayConfigAttrs = {"pae-BypassTunnel",
		"pae-BypassPCoIPSecureGateway",
		"pae-BypassAppBlastSecureGateway",
		"pae-ABSGDirectHTMLAccessOnly"};
	
    // Set once the secure gateway settings have been read from LDAP, so they are read only once
    private boolean initializedSecureGatewaySettings = false;
	
	private String hostName = null;

	/** Parses notification events from the agent.
	 *
	 * @param notification The incoming JMS notification.
	 */
	private void parseNotificationMessage(Message notification) {
		// Parse the notification message.
		if (!(notification instanceof TextMessage)) {
			if(log.isDebugEnabled()) {
				log.debug("Incorrect message type for notification, ignoring: "+notification);
			}
			return;
		}
		try {
			// Get text from message.
			TextMessage textMsg = (TextMessage) notification;
			String notificationType = textMsg.getText();
			String managed = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"VCMANAGED");

			EventData eventData = new EventData();

			// Special handling for certain notification types.
			if ("AGENTINFO".equals(notificationType)) {
				// AGENTINFO is handled before the SERVERDN lookup and message validation below,
				// and it never reaches an ActionHandler.
				parseAgentInfoMessage(notification);
				return;
			}

			// The DN is normalised before the lookup so that differently formatted DNs for the
			// same machine find the same record.
			String serverDn = Util.normaliseDN(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERDN"));
			// Check if we recognise this 'machine.'
			MachineInformation machine = getMachineInfoByDn(serverDn);
			// Messages from machines not registered here are dropped before validation, so they
			// produce no audit record and no event.
			if (machine == null) {
				log.debug("Dropping message from unregistered machine: '{}'", new Object[] { serverDn });
				return; // Unrecognised machine.
			}
			
			// Validation must come before audit and event parsing, so that nothing from a message
			// that fails the check is acted on.
			if (!JMSMessageSecurity.validateAndCheck(notification, serverDn)) {
				log.error("Message validation failed, ignoring notification from: "+ serverDn);
				return;
			}

			// Parse audit data.
			try {
				// A failure while recording audit data is logged and the notification is still
				// processed.
				processAuditMessage(textMsg);
			} catch (JMSException e) {
				log.warn("Unexpected error whilst parsing notification: "+e);
				log.debug("Unexpected error whilst parsing notification", e);
			}

			// Parse config data.
			if (notificationType.equals("STARTUP")) {

				// Only a VCMANAGED value of exactly "0" gives unmanaged config data; any other
				// value, including an empty one, gives VmEventData.
				if ("0".equals(managed)) {
					
					ConfigEventData configEventData = new ConfigEventData(notificationType);
					// parse static agent Machine Data
					configEventData.addUnmanagedConfig(notification);

					eventData = configEventData;

				}else
				
				{
					eventData= new VmEventData(notificationType);
				}
				// current config data 
				eventData.addCommonConfig(notification);
                // Load index and load-balancing settings are read only for STARTUP and
                // AGENT_NOTIFICATION.
                handleLBSettings(eventData, notification);
				
			}
			
			if (notificationType.equals("RECONFIGUREDONE")) {
								
				if ("0".equals(managed)) {
					
					ConfigEventData configEventData = new ConfigEventData(notificationType);
					// parse static agent Machine Data
					configEventData.addUnmanagedConfig(notification);
					eventData = configEventData;

				}else
				{
					eventData= new VmEventData(notificationType);
				}					
				
				// current config data 
				 eventData.addCommonConfig(notification);
			}
			

			// These types carry no config or session data, so only the event type and the common
			// fields set further down are filled in.
			if(notificationType.equals("SHUTDOWN") || notificationType.equals("SUSPEND") || notificationType.equals("RESUME")) {
				eventData = new VmEventData(notificationType);
			}

			// Parse session data.
			if (notificationType.equals("RECONNECTED") || notificationType.equals("DISCONNECTED") || notificationType.equals("ENDED")
				|| notificationType.equals("PENDING") || notificationType.equals("PENDING_EXPIRED") || notificationType.equals("CONNECTED")
				|| notificationType.equals("LOCKED") || notificationType.equals("UNLOCKED") || notificationType.equals("COLLABORATIONSTATECHANGE")) {
				SessionEventData sessionEventData = new SessionEventData(notificationType);

		        // Unlike the other properties, this one and SESSIONTYPE are read with
		        // getStringProperty directly rather than through the OrEmpty helper.
		        sessionEventData.appIdHistory = SessionInformation.normaliseString(notification.getStringProperty("APPIDHISTORY"));
		        sessionEventData.clientAddress = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "CLIENTADDRESS"));
		        sessionEventData.clientName = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "CLIENTNAME"));
		        sessionEventData.connectionId = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "CONNECTIONID"));
		        sessionEventData.domainName = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "DOMAINNAME"));
		        sessionEventData.userName = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "USERNAME"));
		        sessionEventData.loggedInAsDomain = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOGGEDINASDOMAIN"));
		        sessionEventData.loggedInAsUser = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOGGEDINASUSER"));
		        sessionEventData.protocol = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "PROTOCOL"));
		        sessionEventData.sessionId = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SESSIONID"));
		        sessionEventData.userDn = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "USERDN"));
		        sessionEventData.brokerUserSid = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "BROKERUSERSID"));
		        sessionEventData.userSid = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "USERSID"));
		        sessionEventData.groupSidsString = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "USERGROUPS"));
		        sessionEventData.sessionGuid = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SESSIONGUID"));
		        sessionEventData.previousSessionGuid = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "PREVIOUSSESSIONGUID"));
		        sessionEventData.staticSessionGuid = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "STATICSESSIONGUID"));
		        sessionEventData.state = SessionEventData.SessionState.fromString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "STATE"));
				sessionEventData.locationId = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOCATIONID"));
				sessionEventData.shadowSessionId = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SHADOWSESSIONID"));
				sessionEventData.sessionOwnerFullName = SessionInformation.normaliseString(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SESSIONOWNERFULLNAME"));

				String shadowSessionUsers = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SHADOWSESSIONALLOWEDUSERSIDS");
				if(StringUtils.isNotEmpty(shadowSessionUsers)){
					// Semicolon-separated SIDs go into a mutable list; an empty or absent property
					// gives null rather than an empty list.
					sessionEventData.shadowSessionAllowedUserSids = new LinkedList<>(Arrays.asList(shadowSessionUsers.split(";")));
				} else {
					sessionEventData.shadowSessionAllowedUserSids = null;
				}

				String shadowSessionConnectedCount = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SHADOWSESSIONCONNECTEDCOUNT");

				// NumberUtils.toInt gives 0 for an empty or non-numeric count.
				sessionEventData.shadowSessionConnectedCount = NumberUtils.toInt(shadowSessionConnectedCount);

		        String sessionType = notification.getStringProperty("SESSIONTYPE");
		        sessionEventData.sessionType = SessionType.stringToSessionType(sessionType);

		        String remotableContent = notification.getStringProperty("REMOTABLECONTENT");
		        // BooleanUtils.toBoolean gives false for null and for any text it does not
		        // recognise as true.
		        sessionEventData.remotableContent = BooleanUtils.toBoolean(remotableContent);

		        // When absent, this field and MULTISESSION, ISOLATEDSESSION and NESTEDMODECLIENT
		        // keep whatever SessionEventData sets by default; only PRELAUNCH is forced to
		        // false.
		        if (notification.propertyExists("UNAUTHENTICATEDACCESS")) {
		            sessionEventData.unauthenticatedAccess = notification.getBooleanProperty("UNAUTHENTICATEDACCESS");
		        }

		        if (notification.propertyExists("PRELAUNCH")) {
					sessionEventData.preLaunch = notification.getBooleanProperty("PRELAUNCH");
				} else {
					sessionEventData.preLaunch = Boolean.FALSE;
				}

		        if (notification.propertyExists("MULTISESSION")) {
		            sessionEventData.multiSession = notification.getBooleanProperty("MULTISESSION");
		        }

		        if (notification.propertyExists("ISOLATEDSESSION")) {
		            sessionEventData.isolatedSession = notification.getBooleanProperty("ISOLATEDSESSION");
		        }

		        sessionEventData.sessionCount = getSessionValue(notification, "SESSIONCOUNT");
				sessionEventData.pendingSessionCount = getSessionValue(notification, "PENDINGSESSIONCOUNT");
				sessionEventData.connectedSessionCount = getSessionValue(notification, "CONNECTEDSESSIONCOUNT");
				sessionEventData.disconnectedSessionCount = getSessionValue(notification, "DISCONNECTEDSESSIONCOUNT");

				if (notificationType.equals("LOCKED")) {
					sessionEventData.lockId = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOCKID");
					sessionEventData.brokeringEndpointId =JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "BROKERINGENDPOINTID");
				}

               if (notification.propertyExists("NESTEDMODECLIENT")) {
                    sessionEventData.nestedModeClient = notification.getBooleanProperty("NESTEDMODECLIENT");
                }

				// Fetch the secure gateway settings if they are not initialized yet
				if (!initializedSecureGatewaySettings) {
                    try {
						hostName = WinAuthUtils.getNetBIOSComputerName();
                        // construct the server path for the secure gateway setting
                        String attributeId = "cn=" + hostName + ",ou=server,ou=properties";
                        Attributes attrs = fetchPropertiesFromLDAP(attributeId, trackerSecureGatewayConfigAttrs);
                        setSecureGatewaySettings(attrs);
                        initializedSecureGatewaySettings = true;
                    } catch (Exception e) {
                        log.error("Failed to read the secure gateway setting from LDAP");
                        log.debug("Failed to read the secure gateway setting from LDAP",e);
                    }
				}
				
				// Only CONNECTED refreshes the logoff-on-disconnect settings from LDAP.
				if(notificationType.equals("CONNECTED")) {
					updateSessionsLogoffOnDisconnectFromLdap();
				}

				// Retrieve ServerPoolDN.
				sessionEventData.serverPoolDn = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERPOOLDN");

				// Set protocol session counters
				setProtocolSessionsCounters(notificationType, notification, sessionEventData);
				
				// The session data replaces whatever eventData held, so the fields below are set
				// on it.
				eventData = sessionEventData;

				if (log.isDebugEnabled()) {
					log.debug("Agent session counts for " + serverDn + " : sessionCount=" + eventData.sessionCount
							+ ", pendingSessionCount=" + eventData.pendingSessionCount + ", connectedSessionCount="
							+ eventData.connectedSessionCount + ", disconnectedSessionCount=" + eventData.disconnectedSessionCount);
				}
			}

			// notification data
			if ( notificationType.equals( "AGENT_NOTIFICATION" ) ) {
				// No earlier branch matches AGENT_NOTIFICATION, so these fields go into the plain
				// EventData created at the top.
				eventData.drainModeState = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "TSSDRAINMODE");
				eventData.acceptingConnections = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "ACCEPTINGCONNECTIONS");
				eventData.agentReady = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "AGENTREADY");
				eventData.errorCode = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "ERRORCODE");

				if(log.isDebugEnabled()){
					String loadIndex = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOADINDEX");
					log.debug("Agent notification received for serverDn {},drain Mode state is {},accepting connections is {},agentReady is {},agent error code is {},LOADINDEX is {},",
					new Object[] {
					serverDn,
					eventData.drainModeState,
					eventData.acceptingConnections,
					eventData.agentReady,
					eventData.errorCode,
					loadIndex
					});
				}

                handleLBSettings(eventData, notification);
			}

			// Fields from here on are set on every event type, whichever EventData subclass was
			// chosen above.
			eventData.eventType = notificationType;
			eventData.serverDn = serverDn;

			// Retrieve ServerPoolDN.
			eventData.serverPoolDn = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERPOOLDN");

			// Retrieve server address.
			eventData.serverAddress = (new AgentAddress(
					JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"SERVERDNSNAME"),
					JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"DYNAMICIP"),
					JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"DYNAMICIP6")
					));

			// Retrieve MAC address and PrefixLength
			eventData.macAddressIPv4 = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"MACADDRESSIPV4");
			String prefixLen = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"PREFIXLENGTHIPV4");
			// An empty or non-numeric prefix length leaves the EventData default in place.
			if(prefixLen != null) {
				if (!prefixLen.isEmpty()) {
					try {
						eventData.prefixLength = Integer.parseInt(prefixLen);
					} catch (NumberFormatException e) {
						log.warn("Cannot convert prefixLength to number, prefixLength = "+prefixLen+" exception "+e);
						// use the default value from EventData
					}
				} // prefixLen is empty
			} // prefixLen is null -> leave eventData.prefixLength to default value

			// Retrieve event id.
			eventData.eventId = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"EVENTID");

			// Retrieve capabilities.
			eventData.capabilities = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"CAPABILITIES");

			// Retrieve agent capabilities.
			eventData.agentCapabilities = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"AGENT_CAPABILITIES");

			String activeConnectionBroker = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"AGENT_ACTIVE_CONNECTION_BROKER");
			eventData.activeConnectionBroker = activeConnectionBroker;

			// Retrieve response sequence.
			eventData.senderResponseSequence = SDMessageManager.getResponseSequence(notification);

			// If specified, retrieve SVI customizing status. If it is not provided, just
			// set the appropriate numbers.
			String prop = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"SVISTATUS");
			// Status codes: -1000 when the property is null, -1001 when it cannot be parsed. An
			// empty value fails to parse, so it gives -1001.
			if (prop != null) {
				try {
					eventData.sviCustomizingStatus = Integer.parseInt(prop);
					eventData.sviCustomizingStatusText = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"SVISTATUSTEXT");
				} catch (NumberFormatException e) {
					eventData.sviCustomizingStatus = -1001;
					eventData.sviCustomizingStatusText = "Invalid SVI status format";
				}
			} else {
				eventData.sviCustomizingStatus = -1000;
				eventData.sviCustomizingStatusText = "SVI status not available";
			}

			// The same -1000 and -1001 codes are used for the wait value.
			prop = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"SVIINITWAITED");
			if (prop != null) {
				try {
					eventData.sviCustomizingWaited = Integer.parseInt(prop);
				} catch (NumberFormatException e) {
					eventData.sviCustomizingWaited = -1001;
				}
			} else {
				eventData.sviCustomizingWaited = -1000;
			}

			prop = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"SVICHECKPOINTSUPPORTED");
			// Empty or non-numeric gives false; any non-zero integer, for example "2", gives true.
			if (prop == null || prop.length() == 0) {
				eventData.sviCheckpointSupported = false;
			} else {
				try {
					int iHasCheckpoint = Integer.parseInt(prop);
					eventData.sviCheckpointSupported = (iHasCheckpoint != 0);
				} catch (NumberFormatException e) {
					eventData.sviCheckpointSupported = false;
				}
			}

			// Perform the update.
			ActionHandler actionHandler = new ActionHandler(eventData, this);
			// All fields must be filled in before this line, because the ActionHandler receives
			// this eventData instance.
			actionHandler.start();

		} catch (Exception E) {
			// Any other failure drops the whole notification after logging; no partial event is
			// passed on.
			log.warn("Unexpected error whilst parsing notification: "+E, E);
		}
	}
	
	/**
	 * Reads the load index and decides whether load-balancing settings should be sent back to the
	 * agent.
	 */
	private void handleLBSettings(EventData eventData, Message notification) throws JMSException {
		
        String loadIndex = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "LOADINDEX");
        
		// Ignore a non-integer or (Invalid) LOADINDEX from the agent and keep the
		// previous load index value.
		try{
			// A blank LOADINDEX leaves loadIndex unchanged, and a non-integer one is logged and
			// also leaves it unchanged.
			if(StringUtils.isNotBlank(loadIndex)){
				eventData.loadIndex=Integer.parseInt(loadIndex);
			}						
		}catch(Exception e){
			log.error("Ignoring non-integer (Invalid) Load index value by agent: {}. "+
					"Keeping the previous value in eventData and MachineStats", new Object[] { loadIndex });}
        
		String getLBSettings = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "GETLBSETTINGS");
		String activeConnectionBroker = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,"AGENT_ACTIVE_CONNECTION_BROKER");
		
		// Settings are sent only when the agent asks with "true" (any case) and this broker is
		// primary for it; isPrimaryBrokerForAgent is not called when the agent did not ask.
		eventData.sendLBSettingsToAgent = "true".equalsIgnoreCase(getLBSettings) && isPrimaryBrokerForAgent(activeConnectionBroker);	
	}
}
