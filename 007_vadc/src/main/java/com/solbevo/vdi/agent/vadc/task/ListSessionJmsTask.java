package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.common.Protocol;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionType;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.agent.vadc.XmlApiConfig;
import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.agent.vadc.XmlApiSession;
import com.solbevo.vdi.agent.vadc.XmlApiSessionMgr;
import com.solbevo.vdi.agent.vadc.request.ListSessionRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Sends a list-session request and keeps the parsed counts, protocol, domains and sessions for the
 * lookup helpers below.
 */
public class ListSessionJmsTask extends XmlApiJmsTask {
	private static Logger log = Logger.getLogger(ListSessionJmsTask.class);

	private ListSessionRequest request;
	private int maxSessions;
	private int sessionCount;
	private int numPendingSessions;
	private int numConnectedSessions;
	private int numDisconnectedSessions;
	private String protocol;
	private XmlApiConfig config = null;
	private List<String> domains = new ArrayList<String>();
	/**
	 * parseResponse appends to this list and to domains without clearing them, so a second
	 * processTask call on the same task adds entries again.
	 */
	public List<Session> sessions = new ArrayList<Session>();

	//Constructors
	public ListSessionJmsTask() {
		request = new ListSessionRequest();

		//We always have the LOCALHOST domain. Any more domains will be retrieved from the response.
		domains.add("LOCALHOST");
	}
	
	public ListSessionJmsTask(String wantSids, String includeAsyncSessions) {
		this();
		request.setAttr("wantsids", wantSids);
		request.setAttr("includeasyncsessions", includeAsyncSessions);
	}

	//Getter methods
	public int getMaxSessions() {
		return maxSessions;
	}

	public int getSessionCount() {
		return sessionCount;
	}

	public int getNumPendingSessions() {
		return numPendingSessions;
	}

	public int getNumConnectedSessions() {
		return numConnectedSessions;
	}

	public int getNumDisconnectedSessions() {
		return numDisconnectedSessions;
	}

	public List<Session> getSessions() {
		return sessions;
	}

	/**
	 * The configured domain is added only after processTask has stored config. It is uppercased,
	 * and this mutates and returns the live list.
	 */
	public List<String> getDomains() {
		if (config != null) {
			if (!StringUtils.isEmpty(config.getVadcDomainName())) {
				//Add the primary domain to the list of domains to check for session existence
				String domain = config.getVadcDomainName().toUpperCase();
				if (!domains.contains(domain)) {
					domains.add(domain);
				}
			}
		}
		return domains;
	}

	/**
	 * Every matching session ID must parse as an int, or NumberFormatException is thrown. A null
	 * userDN matches sessions whose DN is also null.
	 */
	public List<Integer> getUserSessions(String userDN) {
		List<Integer> userSessions = new ArrayList<Integer>();

		//For each of the sessions, if the session DN is the same as specified DN, then add it to the list
		for (Session session : sessions) {
			if (StringUtils.compare(session.getUserDN(), userDN) == 0) {
				userSessions.add(Integer.parseInt(session.getSessionID()));
			}
		}

		return userSessions;
	}

	/**
	 * Needs an XmlApiSessionMgr entry for sessionIndex, else null. Returns the first listed
	 * session with the same user DN and the requested type. Its connection ID must equal the
	 * entry's JSessionID, and its state must be Connected or Disconnected, ignoring case. Sessions
	 * in other states, such as pending, are never returned.
	 */
	public Session getExistingSession(int sessionIndex, boolean desktopSessions, String protocol) {
		//If Session Lookup in XmlApiSessionMgr is successful and if the session is listed as part of the "list session" response and if the session
		//is in one of the two valid states then return the session
		XmlApiSession session = XmlApiSessionMgr.GetInstance().getSessionEntry(sessionIndex);
		if (session == null) {
			log.debug("No existing session found");
			return null;
		}

		//Check if there is already an existing session with this local session index
		for (Session s : sessions) {
			//If the session is for the same user and the session is of the requested type (desktop or application) and
			//the connectionID is same as jsessionid of the session, then check if session state is valid,
			//then return the existing session else return null
			if ((StringUtils.compare(session.getUserDN(), s.getUserDN()) == 0) && 
					((desktopSessions && s.getSessionType() == SessionType.DESKTOP) || 
						(!desktopSessions && s.getSessionType() == SessionType.APPLICATION)) && 
				(StringUtils.compare(s.getConnectionID(), session.getJSessionID()) == 0) && 
				((StringUtils.compareIgnoreCase(s.getState(), "Connected") == 0) || (StringUtils.compareIgnoreCase(s.getState(), "Disconnected") == 0))) {
				String sessionID = s.getSessionID();
				log.debug("Existing session " + ("SESSIONID=" + sessionID) + " found");
				return s;
			}
		}

		return null;
	}

	/**
	 * Returns an empty string, not null, when getExistingSession finds no match.
	 */
	public String getExistingSessionID(int sessionIndex, boolean desktopSessions, String protocol) {
		Session session = getExistingSession(sessionIndex, desktopSessions, protocol);
		if (session != null) {
			return session.getSessionID();
		} else {
			log.debug("No session with session index " + sessionIndex + " found");
			return "";
		}
	}

	/**
	 * Returns an empty string, not null, when getExistingSession finds no match.
	 */
	public String getExistingSessionState(int sessionIndex, boolean desktopSessions, String protocol) {
		Session session = getExistingSession(sessionIndex, desktopSessions, protocol);
		if (session != null) {
			return session.getState();
		} else {
			log.debug("No session state for session index " + sessionIndex);
			return "";
		}
	}

	//Public methods
	public boolean processTask(XmlApiJmsHandler jmsHandler) {
		// config must be stored before the request goes out, because parseResponse reads
		// config.getHostname() and getDomains reads the domain name.
		config = jmsHandler.getXmlApiConfig();
		return super.processTask(jmsHandler, request.getXmlString());
	}

	@Override
	protected void parseResponse() {
		if (!StringUtils.isEmpty(xmlResp)) {
			try {
				Element child = null;
				Element respRoot = XmlUtils.getRootElementFromXmlString(xmlResp);
				maxSessions = XmlUtils.getIntValue(respRoot, "MAXSESSIONS");
				sessionCount = XmlUtils.getIntValue(respRoot, "SESSIONCOUNT");
				numPendingSessions = XmlUtils.getIntValue(respRoot, "PENDINGSESSIONCOUNT");
				numConnectedSessions = XmlUtils.getIntValue(respRoot, "CONNECTEDSESSIONCOUNT");
				numDisconnectedSessions = XmlUtils.getIntValue(respRoot, "DISCONNECTEDSESSIONCOUNT");

				//Retrieve the protocol information
				child = XmlUtils.getElement(respRoot, "PROTOCOL");
				this.protocol = XmlUtils.getTextValue(child, "NAME");

				//Get the listed domains and add them to the list of domains to check for sessions
				List<Element> eDomains = XmlUtils.getChildElements(respRoot, "DOMAIN");
				for (Element e : eDomains) {
					String domain = XmlUtils.getTextValue(e, "NAME");
					// These names are bag-type entries, not domains, and are skipped.
					if (StringUtils.equals(domain, "sidBag") || StringUtils.equals(domain, "dnsBag") || StringUtils.equals(domain, "DOMAIN")) {
						//Ignore the BAGTYPE entries in the DOMAIN list
					} else {
						//Check if this is a child domain for the main VDA hostname.
						String hostname = config.getHostname();
						// Only names that start with the hostname and a dot but are not equal to
						// it are kept, with the "hostname." prefix removed. Example: hostname VDA1
						// and name VDA1.CORP give CORP. VDA10.CORP does not start with "VDA1.", so
						// it is skipped.
						if (!StringUtils.equals(hostname, domain) && StringUtils.startsWith(domain, hostname + ".")) {
							//Get the actual domain name for this subdomain
							domain = StringUtils.removeStart(domain, hostname + ".");
							if (!StringUtils.isEmpty(domain) && !domains.contains(domain.toUpperCase())) {
								//The retrieved domain name is unique and doesn't exist in our list of domains, so add to list
								domains.add(domain.toUpperCase());
							}
						}
					}
				}

				//Retrieve the session info
				List<Element> eSessions = XmlUtils.getChildElements(respRoot, "SESSION");
				for (Element eSession : eSessions) {
					// Farm fields are left blank. Only the listed XML fields fill the Session.
					String farmName = "";
					String farmDNSName = "";
					Session session = new Session(farmName,
							XmlUtils.getTextValue(eSession, "USERDN"),
							XmlUtils.getTextValue(eSession, "USERNAME"),
							XmlUtils.getTextValue(eSession, "DOMAINNAME"),
							XmlUtils.getTextValue(eSession, "CONNECTIONID"),
							farmName,
							farmDNSName,
							Protocol.fromString(XmlUtils.getTextValue(eSession, "PROTOCOL")),
							SessionType.stringToSessionType(XmlUtils.getTextValue(eSession, "SESSIONTYPE")),
							0,
							"",
							"",
							null,
							"");

					// The session ID is written straight to the field after construction.
					session.sessionID = XmlUtils.getTextValue(eSession, "SESSIONID");

					String sessionState = XmlUtils.getTextValue(eSession, "STATE");
					// Any other STATE value leaves the Session's state as the constructor set it.
					if (StringUtils.compareIgnoreCase(sessionState, "Connected") == 0) {
						session.setStateConnected();
					} else if (StringUtils.compareIgnoreCase(sessionState, "Disconnected") == 0) {
						session.setStateDisconnected();
					}

					session.setGuid(XmlUtils.getTextValue(eSession, "SESSIONGUID"));
					sessions.add(session);
				}
			} catch (XmlUtils.XmlUtilsException e1) {
				// Fields and sessions parsed before the failure keep their values.
				log.error("Failed to parse xml message for exception: " + Utils.printExceptionStack(e1));
			}
		}
	}
}
