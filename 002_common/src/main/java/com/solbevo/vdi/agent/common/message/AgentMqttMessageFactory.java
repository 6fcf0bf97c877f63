package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.message.titan.CancelAgentUpdateRequest;
import com.solbevo.vdi.agent.common.message.titan.DtemplateRequest;
import com.solbevo.vdi.agent.common.message.titan.LoginSSOv2Request;
import com.solbevo.vdi.agent.common.message.titan.PushSsoDataRequest;
import com.solbevo.vdi.agent.common.message.titan.StartAgentUpdateRequest;
import com.solbevo.vdi.commonobjects.AgentLoadBalancePreference;
import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.commonobjects.InstalledApplication;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Builds the JSON messages the agent sends to the Broker over MQTT, and decodes
 * the JSON requests received from the Broker. This is a factory class, which
 * simply returns strings containing the requested message.
 */
public class AgentMqttMessageFactory extends AgentCommonMessageFactory {
	private static Logger log = Logger.getLogger(AgentMqttMessageFactory.class);
	private static final String FIELD_COMMAND = "COMMAND";

	/**
	 * Parses a JSON request from the Broker into the request object matching its
	 * COMMAND field.
	 */
	public static BrokerAgentRequest decodeRequest(String text) throws Exception {
		// Extracting command type
		ObjectMapper mapper = new ObjectMapper();
		JsonNode jsonMessageNode = mapper.readTree(text);
		// A missing COMMAND field leaves command null. Null matches none of the names below, so
		// the request falls through to the unknown-command error.
		String command = jsonMessageNode.has(FIELD_COMMAND) ? jsonMessageNode.get(FIELD_COMMAND).asText() : null;
		log.info("Receive request with command " + command);
		// Names are matched ignoring case, so "startsession" and "STARTSESSION" both build a
		// StartSessionRequest.
		if ("StartSession".equalsIgnoreCase(command)) {
			return new StartSessionRequest(jsonMessageNode);
		} else if ("disconnectSession".equalsIgnoreCase(command)) {
			return new DisconnectSessionRequest(jsonMessageNode);
		} else if ("Reconfigure".equalsIgnoreCase(command)) {
			return new ReconfigureRequest(jsonMessageNode);
		} else if ("MessageBox".equalsIgnoreCase(command)) {
			return new MessageBoxRequest(jsonMessageNode);
		} else if ("killSession".equalsIgnoreCase(command)) {
			return new KillSessionRequest(jsonMessageNode);
		} else if ("LoginSSOv2".equalsIgnoreCase(command)) {
			return new LoginSSOv2Request(jsonMessageNode);
		} else if ("PushSsoData".equalsIgnoreCase(command)) {
			return new PushSsoDataRequest(jsonMessageNode);
		} else if ("ListApplications".equalsIgnoreCase(command)) {
			return new ListApplicationsRequest(jsonMessageNode);
		} else if ("StartProcess".equalsIgnoreCase(command)) {
			return new StartProcessRequest(jsonMessageNode);
		} else if ("GetIcons".equalsIgnoreCase(command)) {
			return new GetIconsRequest(jsonMessageNode);
		} else if ("StartAgentUpdate".equalsIgnoreCase(command)) {
			return new StartAgentUpdateRequest(jsonMessageNode);
		} else if ("CancelAgentUpdate".equalsIgnoreCase(command)) {
			return new CancelAgentUpdateRequest(jsonMessageNode);
		} else {
			// This covers both unrecognised and absent commands; the message then reads "Unknown
			// request with command null".
			log.error("Unknown request with command " + command);
			throw new RuntimeException("Unknown request with command " + command);
		}
	}

	/**
	 * Here the command arrives separately rather than in a COMMAND field of the payload. Only
	 * StoreSessionCertificate is accepted.
	 */
	public static BrokerAgentRequest decodeRequest(String command, String jsonPayload) throws Exception {
		// The payload is parsed before the command is checked, so malformed JSON throws a parse
		// error even when the command is unknown.
		JsonNode jsonMessageNode = new ObjectMapper().readTree(jsonPayload);

		if ("StoreSessionCertificate".equalsIgnoreCase(command)) {
			return new StoreSessionCertificateRequest(jsonMessageNode);
		} else {
			log.error("Unknown command type: " + command);
			throw new RuntimeException("Unknown command type received : " + command);
		}
	}

	/**
	 * No command check is made: any well-formed JSON is handed to DtemplateRequest.
	 */
	public static DtemplateRequest decodeDtemplateRequest(String request) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode jsonMessageNode = mapper.readTree(request);

		return new DtemplateRequest(jsonMessageNode);
	}

	/*
	 * Formats a JSON notification that a session has connected.
	 *
	 * @param ipAddress IPv4 address
	 *
	 * @param ip6Address IPv6 address
	 *
	 * @param pooldn Broker component pool dn
	 *
	 * @param session The connected session
	 *
	 * @param locksessions List of sessions
	 */
	public static String sessionConnectedResponse(String ipAddress, String ip6Address, String pooldn, Session session,
			List<Session> locksessions) {

		ObjectMapper mapper = new ObjectMapper();
		JsonNode returnJsonNode = mapper.createObjectNode();
		ObjectNode returnNode = (ObjectNode) returnJsonNode;

		// This is a raw HashMap. appendBodyNode turns each key and value into a string, whatever
		// their types.
		HashMap map = sessionConnectedResponseMap(ipAddress, ip6Address, pooldn, session, locksessions, null);
		// BODY is added before EVENT, and Jackson keeps insertion order, so the serialised message
		// lists BODY first.
		appendBodyNode(session, map, returnNode);
		// The same builder serves first connects and reconnects; only the EVENT value differs.
		if (session.isReconnectingSession()) {
			returnNode.put("EVENT", "RECONNECTED");
		} else {
			returnNode.put("EVENT", "CONNECTED");
		}

		return returnNode.toString();
	}

	/**
	 * Formats a JSON notification that a session has disconnected
	 *
	 * @param ipAddress  IPv4 address
	 * @param ip6Address IPv6 address
	 * @param pooldn     Broker component pool DN
	 * @param session    The disconnected session
	 * @param sessions   List of sessions
	 * @return the JSON message
	 */
	public static String sessionDisconnectedMessage(String ipAddress, String ip6Address, String pooldn, Session session,
			List<Session> sessions) {

		ObjectMapper mapper = new ObjectMapper();
		JsonNode returnJsonNode = mapper.createObjectNode();
		ObjectNode returnNode = (ObjectNode) returnJsonNode;

		HashMap map = sessionDisconnectedMessageMap(ipAddress, ip6Address, pooldn, session, sessions, null);
		appendBodyNode(session, map, returnNode);
		returnNode.put("EVENT", "DISCONNECTED");
		return returnNode.toString();
	}

	/**
	 * Copies bodyMap into a BODY object with every value written as a string, so an Integer 5
	 * becomes "5" and a null value becomes "". The session must be non-null because its V2 context
	 * is always read.
	 */
	private static void appendBodyNode(Session session, HashMap bodyMap, ObjectNode returnNode) {
		ObjectNode bodyNode = returnNode.putObject("BODY");
		// The Optional maps null to "" rather than writing JSON null.
		bodyMap.forEach((k, v) -> bodyNode.put(k.toString(), Optional.ofNullable(v)
				.map(Object::toString) // Convert non-null to String
				.orElse("")));
		// V2SESSIONCTX is nested inside BODY only when the session has a context. Otherwise the
		// key is absent, not empty.
		if (null != session.getV2SessionCtx()) {
			ObjectNode ctxNode = bodyNode.putObject("V2SESSIONCTX");
			session.getV2SessionCtx().forEach((k, v) -> ctxNode.put(k, v));
		}
	}

	/**
	 * Formats a JSON notification that a session has ended
	 *
	 * @param ipAddress  IPv4 address
	 * @param ip6Address IPv6 address
	 * @param pooldn     Broker component pool DN
	 * @param session    The ended session
	 * @param sessions   List of sessions
	 * @return the JSON message
	 */
	public static String sessionEndedMessage(String ipAddress, String ip6Address, String pooldn, Session session,
			List<Session> sessions) {

		ObjectMapper mapper = new ObjectMapper();
		JsonNode returnJsonNode = mapper.createObjectNode();
		ObjectNode returnNode = (ObjectNode) returnJsonNode;

		HashMap map = sessionEndedMessageMap(ipAddress, ip6Address, pooldn, session, sessions, null);
		appendBodyNode(session, map, returnNode);

		returnNode.put("EVENT", "ENDED");

		return returnNode.toString();
	}

	/**
	 * Converts the object parameters sent into an Asynchronous Notification
	 *
	 * @param agentStartTime              agent start time
	 * @param dnsName                     DNS name
	 * @param protocols                   Protocol MAP
	 * @param domainname                  Domain this machine belongs to
	 * @param sessions                    set of sessions being tracked by the agent
	 * @param maxSessions                 max number of sessions that can be
	 *                                    started
	 * @param terminalServicesSupported   true if Terminal Services are supported
	 * @param VersionString               version string
	 * @param BuildString                 build number
	 * @param platform                    platform name
	 * @param osVersionMajor              OS major version
	 * @param osVersionMinor              OS minor version
	 * @param loadIndex                   the load index
	 * @param lbPref                      the type of AgentLoadBalancePreference
	 * @param errorCode                   error code for the operation
	 * @param additionalXmlProperties     additional properties to add in
	 *                                    xml format
	 *
	 * @return string containing the message as JSON, or else an empty string
	 *         if some exception in JSON conversion happens
	 */
	public static String asyncNotificationMessage(long agentStartTime, String dnsName, Map<String, Integer> protocols,
			String domainname, List<Session> sessions, int maxSessions, boolean terminalServicesSupported,
			String VersionString, String BuildString, String platform, String osVersionMajor, String osVersionMinor,
			int loadIndex, AgentLoadBalancePreference lbPref, AgentResponseCodes.AgentErrorCode errorCode,
			StringBuilder additionalXmlProperties) {

		// The message is built as XML and then converted by org.json. That conversion turns
		// numeric and boolean-looking text into JSON numbers and booleans, and names the top-level
		// key after the XML root element.
		try {
			JSONObject obj = XML.toJSONObject(asyncNotificationMessageXml(agentStartTime, dnsName, protocols, domainname,
					sessions, maxSessions, terminalServicesSupported, VersionString, BuildString, platform,
					osVersionMajor, osVersionMinor, loadIndex, lbPref, errorCode, additionalXmlProperties));
			return obj.toString();
		} catch (JSONException e) {
			log.error("AsyncNotificationMessage exception: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Creates the JSON response containing LB load index notification to Broker
	 *
	 * @param loadIndex a number that represents the load index of the VM
	 * @return a JSON string
	 */
	public static String lbLoadIndexMessage(String loadIndex) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		// Unlike the session events, BODY here is a plain string, and the properties sit in a
		// sibling PROPERTIES object.
		node.put("BODY", "AGENT_NOTIFICATION");
		ObjectNode properties = node.putObject("PROPERTIES");
		properties.put("LOADINDEX", loadIndex);

		node.put("TOPIC", "desktopcontrol");

		return node.toString();
	}

	/**
	 * Create the list application response
	 *
	 * @param id    the ID associated with this applications request
	 * @param apps  the list of applications installed on this machine
	 * @param icons the icons of the applications, keyed by string
	 * @return the List applications response
	 */
	public static String listApplicationResponse(String id, List<InstalledApplication> apps, Map<String, Icon> icons) {

		try {
			// The same XML-to-JSON conversion as asyncNotificationMessage, so numeric-looking text
			// in the application data may come out as JSON numbers.
			JSONObject obj = XML.toJSONObject(listApplicationXml(apps, icons));
			// ID is added after conversion, so it sits at the top level beside the converted root
			// element.
			obj.put("ID", id);
			return obj.toString();
		} catch (JSONException e) {
			log.error("ListApplicationResponse exception: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Create the get icons response
	 *
	 * @param id    the ID associated with this applications request
	 * @param icons the list of icons requested by this machine
	 * @return the get icons response
	 */
	public static String getIconsResponse(String id, List<Icon> icons) {

		try {
			JSONObject obj = XML.toJSONObject(getIconsXml(icons, null));
			// As in listApplicationResponse, ID is placed beside the converted XML root.
			obj.put("ID", id);
			return obj.toString();
		} catch (JSONException e) {
			log.error("GetIconsResponse exception: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Create a response to a session command
	 *
	 * @param name      the agent command
	 * @param id        the ID associated with the request
	 * @return the session commands response
	 */
	public static String sessionCommandsResponse(String name, String id) {
		JSONObject metadata = new JSONObject();
		// Session command responses use the key AGENTCOMMAND, while the disconnect, kill and login
		// responses below use COMMAND.
		metadata.put("AGENTCOMMAND", name);
		JSONObject response = new JSONObject();
		response.put("ID", id);
		response.put("METADATA", metadata);
		return response.toString();
	}

	/**
	 * Formats a JSON notification that a session is pending
	 *
	 * @param ipAddress        IPv4 address
	 * @param ip6Address       IPv6 address
	 * @param poolDN           pool dn
	 * @param session          the session
	 * @param lockedSessions   the locked sessions
	 * @return the session pending message
	 */
	public static String sessionPendingMessage(String ipAddress, String ip6Address, String poolDN, Session session,
			List<Session> lockedSessions) {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode returnJsonNode = mapper.createObjectNode();
		ObjectNode returnNode = (ObjectNode) returnJsonNode;

		HashMap map = sessionPendingMessageMap(ipAddress, ip6Address, poolDN, session, lockedSessions, null);
		appendBodyNode(session, map, returnNode);
		returnNode.put("EVENT", "PENDING");

		return returnNode.toString();
	}

	/**
	 * Formats a JSON notification that a pending session has expired
	 *
	 * @param ipAddress        IPv4 address
	 * @param ip6Address       IPv6 address
	 * @param pooldn           pool dn
	 * @param session          the session
	 * @param lockedSessions   the locked sessions
	 * @return the session expired message
	 */
	public static String sessionExpiredMessage(String ipAddress, String ip6Address, String pooldn, Session session,
			List<Session> lockedSessions) {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode returnJsonNode = mapper.createObjectNode();
		ObjectNode returnNode = (ObjectNode) returnJsonNode;
		HashMap map = sessionExpiredMessageMap(ipAddress, ip6Address, pooldn, session, lockedSessions, null);
		appendBodyNode(session, map, returnNode);

		returnNode.put("EVENT", "PENDING_EXPIRED");

		return returnNode.toString();
	}

	/**
	 * Create the start session response
	 *
	 * @param id            the ID associated with the request
	 * @param token         the server token (not included in the response)
	 * @param guid          the session GUID
	 * @param address       the session local IP address
	 * @param port          the session port
	 * @param name          the session name
	 * @param protocolToken the protocol token
	 * @param cssoData      CertsSSO data with certificate ID and PKCS10 request
	 * @param v2SessionCtx  the session context, may be null
	 * @return the start session response
	 */
	public static String startSessionResponse(String id, String token, String guid, String address, int port,
			String name, String protocolToken, Map<String, String> cssoData, Map<String, String> v2SessionCtx) {
		JsonNode returnJsonNode = new ObjectMapper().createObjectNode();
		ObjectNode returnNode = (ObjectNode) returnJsonNode;
		// The token parameter is never written into the response; only the protocol token appears,
		// under PROTOCOL.
		returnNode.put("ID", id);
		returnNode.put("SESSIONGUID", guid);

		ObjectNode metadataNode = returnNode.putObject("METADATA");
		metadataNode.put("AGENTCOMMAND", "STARTSESSION");

		ObjectNode protocolNode = returnNode.putObject("PROTOCOL");
		protocolNode.put("HOST", address);
		protocolNode.put("STATUS", "ready");
		// PORT is written as a JSON number, unlike the string values around it.
		protocolNode.put("PORT", port);
		protocolNode.put("TOKEN", protocolToken);
		protocolNode.put("NAME", name);

		returnNode.put("TICKET", "GARBAGE");
		returnNode.put("FRAMEWORKCHANNELTICKET", "thisIsAframeworkTicket");
		returnNode.put("FRAMEWORKSSLALGORITHM", "thisIsAframeworkSSLAlgo");
		returnNode.put("FRAMEWORKSSLTHUMBPRINT", "thisIsAframeworkThumbprint");

		// The certificate SSO fields are written as a pair or not at all. If either one is null,
		// empty or whitespace, neither is sent.
		if (cssoData != null) {
			String certificateSSOId = cssoData.get("CERTIFICATESSOID");
			String certificatePKCS10Request = cssoData.get("CERTIFICATEPKCS10REQUEST");
			if (StringUtils.isNotBlank(certificateSSOId) && StringUtils.isNotBlank(certificatePKCS10Request)) {
				returnNode.put("CERTIFICATESSOID", certificateSSOId);
				returnNode.put("CERTIFICATEPKCS10REQUEST", certificatePKCS10Request);
			} else {
				log.debug("CERTIFICATESSOID or CERTIFICATEPKCS10REQUEST is empty.");
			}
		}

		// A null context omits V2SESSIONCTX entirely, while an empty map produces an empty object.
		if (v2SessionCtx != null) {
			ObjectNode ctxNode = returnNode.putObject("V2SESSIONCTX");
			v2SessionCtx.forEach((k, v) -> ctxNode.put(k, v));
		}
		return returnJsonNode.toString();
	}

	/**
	 * Create an error response indicating failure to carry out a fundamental
	 * command
	 *
	 * @param id        the ID associated with the request
	 * @param errorText the error text
	 * @return the fundamental error response
	 */
	public static String fundamentalErrorResponse(String id, String errorText) {
		ObjectNode responseNode = errorResponseNode(id, errorText);
		return responseNode.toString();
	}

	/**
	 * Create an error response indicating that the session is locked
	 *
	 * @param id        the ID associated with the request
	 * @param errorText the error text
	 * @return the session locked error response
	 */
	public static String sessionLockedErrorResponse(String id, String errorText) {
		ObjectNode responseNode = errorResponseNode(id, errorText);
		// SESSIONLOCKED is the string "true", not a JSON boolean.
		responseNode.put("SESSIONLOCKED", "true");
		return responseNode.toString();
	}

	/**
	 * Create a response to disconnect session command
	 *
	 * @param id      the ID associated with the request
	 * @param dSpecId the dSpecId specified in the request
	 * @return the disconnect session response
	 */
	public static String disconnectSessionResponse(String id, String dSpecId) {
		JsonNode responseJsonNode = new ObjectMapper().createObjectNode();
		ObjectNode responseNode = (ObjectNode) responseJsonNode;
		responseNode.put("ID", id);

		ObjectNode metadataNode = responseNode.putObject("METADATA");
		// The lowercase key dSpecId is emitted as written; it is not upper-cased like the other
		// keys.
		metadataNode.put("COMMAND", "disconnectSession");
		metadataNode.put("dSpecId", dSpecId);
		return responseJsonNode.toString();
	}

	/**
	 * Create a response indicating failure to carry out a disconnect session
	 * command
	 *
	 * @param id        the ID associated with the request
	 * @param dSpecId   the dSpecId specified in the request
	 * @param errorText the error text
	 * @return the disconnect session error response
	 */
	public static String disconnectErrorResponse(String id, String dSpecId, String errorText) {
		// The base error node already holds ErrorText and ID; METADATA is appended after them.
		ObjectNode responseNode = errorResponseNode(id, errorText);

		ObjectNode metadataNode = responseNode.putObject("METADATA");
		metadataNode.put("COMMAND", "disconnectSession");
		metadataNode.put("dSpecId", dSpecId);

		return responseNode.toString();
	}

	/**
	 * Create a response to a kill session command
	 *
	 * @param id      the ID associated with the request
	 * @param userDN  the Distinguished Name of the user
	 * @param dSpecId the dSpecId specified in the request
	 * @return the kill session response
	 */
	public static String killSessionResponse(String id, String userDN, String dSpecId) {
		JsonNode responseJsonNode = new ObjectMapper().createObjectNode();
		ObjectNode responseNode = (ObjectNode) responseJsonNode;
		responseNode.put("ID", id);
		responseNode.put("userDN", userDN);

		ObjectNode metadataNode = responseNode.putObject("METADATA");
		metadataNode.put("COMMAND", "killSession");
		metadataNode.put("dSpecId", dSpecId);
		return responseJsonNode.toString();
	}

	/**
	 * Create a response to a failed kill session command
	 *
	 * @param dSpecId   the dSpecId specified in the request
	 * @param errorText the error text
	 * @return the kill session error response
	 */
	public static String killSessionErrorResponse(String dSpecId, String errorText) {
		// This error response carries no ID field; it is identified only by METADATA and dSpecId.
		JsonNode responseJsonNode = new ObjectMapper().createObjectNode();
		ObjectNode responseNode = (ObjectNode) responseJsonNode;

		ObjectNode metadataNode = responseNode.putObject("METADATA");
		metadataNode.put("COMMAND", "killSession");
		metadataNode.put("dSpecId", dSpecId);
		responseNode.put("ErrorText", errorText);
		return responseJsonNode.toString();
	}

	/**
	 * Create a response to a Login SSO command
	 *
	 * @param id the ID associated with the request
	 * @return the Login SSO response
	 */
	public static String LoginSSOv2Response(String id) {
		JsonNode responseJsonNode = new ObjectMapper().createObjectNode();
		ObjectNode responseNode = (ObjectNode) responseJsonNode;
		responseNode.put("ID", id);
		ObjectNode metadataNode = responseNode.putObject("METADATA");
		metadataNode.put("COMMAND", "LoginSSOv2");
		return responseJsonNode.toString();
	}

	/**
	 * Create a response with only an ID
	 *
	 * @param id the ID associated with the request
	 * @return the response
	 */
	public static String commonResponse(String id) {
		JsonNode responseJsonNode = new ObjectMapper().createObjectNode();
		ObjectNode responseNode = (ObjectNode) responseJsonNode;
		responseNode.put("ID", id);
		return responseJsonNode.toString();
	}

	/**
	 * Formats a JSON notification that a session has locked
	 *
	 * @param ipAddress      IPv4 address
	 * @param ip6Address     IPv6 address
	 * @param poolDn         Broker component pool DN
	 * @param session        The locked session
	 * @param lockedsessions List of sessions
	 * @param lockId         the lock ID
	 * @return the JSON message
	 */
	public static String sessionLockedMessage(String ipAddress, String ip6Address, String poolDn, Session session,
			List<Session> lockedsessions, String lockId) {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode lockMessageNode = mapper.createObjectNode();
		ObjectNode lockNode = (ObjectNode) lockMessageNode;

		HashMap map = sessionLockedMessageMap(ipAddress, ip6Address, poolDn, session, lockedsessions, null, lockId);
		// valueToTree keeps the map values' own JSON types, and nulls stay JSON null. This differs
		// from appendBodyNode, which turns every value into a string. V2SESSIONCTX is also not
		// added for locked sessions.
		JsonNode bodyNode = mapper.valueToTree(map);
		lockNode.set("BODY", bodyNode);
		lockNode.put("EVENT", "LOCKED");

		return lockNode.toString();
	}

	/**
	 * Helper method to create an Error Response.
	 *
	 * @param id        the ID associated with the request
	 * @param errorText the error text
	 * @return the error response node
	 */
	private static ObjectNode errorResponseNode(String id, String errorText) {
		// Callers add further fields to the returned node, which appear after ErrorText and ID.
		JsonNode responseJsonNode = new ObjectMapper().createObjectNode();
		ObjectNode responseNode = (ObjectNode) responseJsonNode;
		responseNode.put("ErrorText", errorText);
		responseNode.put("ID", id);
		return responseNode;
	}
}
