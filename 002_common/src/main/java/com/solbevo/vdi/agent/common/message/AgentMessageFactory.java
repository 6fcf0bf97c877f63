/*
 * Converts broker command XML into typed request objects and builds the XML replies and
 * property-based notifications that the agent sends back over the message layer. decodeRequest
 * reads the COMMAND element of an incoming ComponentMessage and picks the request class. Reply
 * builders start from buildResponse(jmsMsgId), which ties the reply to the request's message ID,
 * then open a TERMINALRESPONSE document with beginXmlResponse, append body elements, close it with
 * endXmlResponse and store the text on the response. Notification builders start from
 * buildNotificationResponse, which sets address, pool and managed-flag properties and no reply ID,
 * then add per-event string properties and a short message text such as STARTUP or CONNECTED. The
 * static isMockJms flag is shared by every builder and decides, at each construction, whether a
 * WrappedComponentResponse or a plain ComponentResponse is created.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.JMSHandler;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionType;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.agent.messageserver.ComponentResponse;
import com.solbevo.vdi.commonobjects.AgentLoadBalancePreference;
import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.commonobjects.InstalledApplication;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * All members are static, so the class is used without instances; the only mutable state is the
 * isMockJms flag below.
 */
public class AgentMessageFactory extends AgentCommonMessageFactory {
    /**
     * Used for the unknown-command error, the session-count debug line and the VerifyApplications
     * debug dump.
     */
    private static Logger log = Logger.getLogger(AgentMessageFactory.class);

    /**
     * Process-wide switch read by buildResponse each time a message object is created; the default
     * false gives plain ComponentResponse objects.
     */
    private static boolean isMockJms = false;

    /**
     * Changes the type of every message built afterwards by any method here; responses already
     * created keep the type they were built with.
     */
    public static void setMockJms(boolean mock) {
        isMockJms = mock;
    }

    /**
     * Parses the message text into a dom4j root, reads the COMMAND child text and compares it
     * case-insensitively against a fixed list of names; the first match decides the request class,
     * and each constructor receives the whole ComponentMessage so it can read its own fields. For
     * example "startsession" matches "StartSession" and yields a StartSessionRequest. Parsing
     * failures propagate as the declared Exception.
     */
    public static BrokerAgentRequest decodeRequest(ComponentMessage cm, JMSHandler handler) throws Exception {

        String xml = cm.getMessageText();
        Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
        // The command text is only used for dispatch; the request classes re-read the message
        // themselves.
        String command = XmlUtils.getTextValueOrNull(rootElement, "COMMAND");

        // Each test calls equalsIgnoreCase on the literal, so a null command fails every
        // comparison and falls through to the error at the end instead of throwing
        // NullPointerException here.
        if ("GetIcons".equalsIgnoreCase(command))
            return new GetIconsRequest(cm);
        if ("GetIconsForFile".equalsIgnoreCase(command))
            return new GetIconsForFileRequest(cm);
        if ("DisconnectSession".equalsIgnoreCase(command))
            return new DisconnectSessionRequest(cm);
        if ("ListApplications".equalsIgnoreCase(command))
            return new ListApplicationsRequest(cm);
        if ("ListSessions".equalsIgnoreCase(command))
            return new ListSessionsRequest(cm);
        if ("Reconfigure".equalsIgnoreCase(command))
            return new ReconfigureRequest(cm);
        if ("StartProcess".equalsIgnoreCase(command))
            return new StartProcessRequest(cm);
        // StartSession is the only command whose request object receives the JMSHandler; every
        // other constructor gets just the message.
        if ("StartSession".equalsIgnoreCase(command))
            return new StartSessionRequest(cm, handler);
        if ("ConfigureSession".equalsIgnoreCase(command))
            return new ConfigureSessionRequest(cm);
        if ("StartShadowSession".equalsIgnoreCase(command))
            return new StartShadowSessionRequest(cm);
        if ("StoreSessionCertificate".equalsIgnoreCase(command))
            return new StoreSessionCertificateRequest(cm);
        if ("VerifyApplications".equalsIgnoreCase(command))
            return new VerifyApplicationsRequest(cm);
        if ("LogoutSession".equalsIgnoreCase(command))
            return new LogoutSessionRequest(cm);
        if ("KillSession".equalsIgnoreCase(command))
            return new KillSessionRequest(cm);
        if ("MessageBox".equalsIgnoreCase(command))
            return new MessageBoxRequest(cm);
        if ("LockAcknowledged".equalsIgnoreCase(command))
            return new LockAcknowledgeRequest(cm);
        if ("Shutdown".equalsIgnoreCase(command))
            return new ShutDownRequest(cm);
        if ("Disable".equalsIgnoreCase(command))
            return new DisableRequest(cm);
        if ("Enable".equalsIgnoreCase(command))
            return new EnableRequest(cm);
        if ("HelpdeskOperation".equalsIgnoreCase(command))
            return new HelpdeskRequest(cm);
        if ("PushLBSettings".equalsIgnoreCase(command))
            return new PushLBSettings(cm);
        // A command whose name ends in Response still arrives through this request path and is
        // returned as a BrokerAgentRequest.
        if ("LookupAccountInfoResponse".equalsIgnoreCase(command))
            return new LookupAccountInfoResponse(cm);
        if ("SetProfilerData".equalsIgnoreCase(command))
            return new SetProfilerDataRequest(cm);
        if ("GetAgentLogLevel".equalsIgnoreCase(command))
            return new GetAgentLogLevelRequest(cm);
        if ("SetAgentLogLevel".equalsIgnoreCase(command))
            return new SetAgentLogLevelRequest(cm);
        // Unrecognised commands, including a null COMMAND, log both the command and the full
        // message text before throwing an unchecked RuntimeException, so callers never receive
        // null from this method.
        log.error("unknown command type: " + command);
        log.error(cm.getMessageText());
        throw new RuntimeException("unknown command type: " + command);
    }

    /**
     * Carries only the reply message ID; no message text is set, so the caller must add any body
     * itself.
     */
    public static ComponentResponse blankResponse(String jmsMsgId) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        return cr;
    }

    /**
     * Wraps a payload that is already encrypted in a __JMS_ENCRYPTED__ element inside the standard
     * header. Note the helper takes (id, serverDn, poolDn, dnsName) while this method takes
     * dnsName before poolDn, so the arguments are reordered on the call; the four-argument header
     * never writes IP address elements.
     */
    public static ComponentResponse errorResponseEncrypted(String jmsMsgId, String id, String serverDn,
            String dnsName, String poolDn, String encryptedData) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = beginXmlResponse(id, serverDn, poolDn, dnsName);
        // encryptedData is inserted as-is, so it must already be text that is legal inside an XML
        // element.
        xml.append("   <__JMS_ENCRYPTED__>" + encryptedData + "</__JMS_ENCRYPTED__>");
        // endXmlResponse appends to the same builder in place, which is why its return value can
        // be ignored here.
        endXmlResponse(xml);
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * Shares its XML with errorResponseXml so callers that need only the text and callers that
     * need a full response produce the same document.
     */
    public static ComponentResponse errorResponse(String jmsMsgId, String id, String serverDn, String dnsName,
            String poolDn, AgentResponseCodes.AgentErrorCode errorCode) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        cr.setMessageText(errorResponseXml(id, serverDn, dnsName, poolDn, errorCode));
        return cr;
    }

    /**
     * Header with ID and server fields, then an ERROR-CODE element holding the string form of
     * errorCode; a null errorCode becomes the text "null" through string concatenation.
     */
    public static String errorResponseXml(String id, String serverDn, String dnsName, String poolDn,
            AgentResponseCodes.AgentErrorCode errorCode) {
        StringBuilder xml = beginXmlResponse(id, serverDn, poolDn, dnsName);
        xml.append("   <ERROR-CODE>" + errorCode + "</ERROR-CODE>");
        return endXmlResponse(xml).toString();
    }

    /**
     * Minimal error reply for cases where server identity is not available: the header holds only
     * the optional ID, followed by the free-text ERROR element, with the XML declaration in front.
     */
    public static ComponentResponse fundamentalErrorResponse(String jmsMsgId, String id, String errorText) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = beginXmlResponse(id);
        // errorText is appended without escaping, so it must not contain markup characters.
        xml.append("   <ERROR>" + errorText + "</ERROR>");
        endXmlResponse(xml);
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * Same shape as fundamentalErrorResponse with a SESSIONLOCKED true flag placed before the
     * ERROR element.
     */
    public static ComponentResponse sessionLockedErrorResponse(String jmsMsgId, String id, String errorText) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = beginXmlResponse(id);
        xml.append("   <SESSIONLOCKED>true</SESSIONLOCKED>");
        xml.append("   <ERROR>" + errorText + "</ERROR>");
        endXmlResponse(xml);
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * Header-only reply echoing ID, server DN, pool DN, DNS name and any non-null IPv4 and IPv6
     * addresses; logout, kill, disable and start-process replies reuse it, so changing its shape
     * changes all of them.
     */
    public static ComponentResponse disconnectSessionResponse(String jmsMsgId, String id, String serverDn,
            String dnsName, String poolDn, String ipAddress, String ip6Address) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = endXmlResponse(beginXmlResponse(id, serverDn, poolDn, dnsName, ipAddress, ip6Address));
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * Produces exactly the same document as a disconnect reply.
     */
    public static ComponentResponse logoutSessionResponse(String jmsMsgId, String id, String serverDn,
            String dnsName, String poolDn, String ipAddress, String ip6Address) {
        ComponentResponse cr = disconnectSessionResponse(jmsMsgId, id, serverDn, dnsName, poolDn, ipAddress,
                ip6Address);
        return cr;
    }

    /**
     * Produces exactly the same document as a disconnect reply.
     */
    public static ComponentResponse killSessionResponse(String jmsMsgId, String id, String serverDn,
            String dnsName, String poolDn, String ipAddress, String ip6Address) {
        ComponentResponse cr = disconnectSessionResponse(jmsMsgId, id, serverDn, dnsName, poolDn, ipAddress,
                ip6Address);
        return cr;
    }

    /**
     * Produces exactly the same document as a disconnect reply.
     */
    public static ComponentResponse disableResponse(String jmsMsgId, String id, String serverDn, String dnsName,
            String poolDn, String ipAddress, String ip6Address) {
        ComponentResponse cr = disconnectSessionResponse(jmsMsgId, id, serverDn, dnsName, poolDn, ipAddress,
                ip6Address);
        return cr;
    }

    /**
     * Takes id after poolDn, unlike disconnectSessionResponse which takes it second; the
     * delegation below reorders the arguments, and the reply is the header-only disconnect
     * document.
     */
    public static ComponentResponse startProcessResponse(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String id, String ipAddress, String ip6Address,
            AgentResponseCodes.AgentErrorCode errorCode) {
        ComponentResponse cr = disconnectSessionResponse(jmsMsgId, id, serverDn, dnsName, poolDn, ipAddress,
                ip6Address);
        return cr;
    }

    /**
     * Builds the same header-only document as disconnectSessionResponse directly, with the same
     * id-after-poolDn parameter order as startProcessResponse.
     */
    public static ComponentResponse configureSessionResponse(String jmsMsgId, String serverDn,
            String dnsName, String poolDn, String id, String ipAddress, String ip6Address,
            AgentResponseCodes.AgentErrorCode errorCode) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = endXmlResponse(beginXmlResponse(id, serverDn, poolDn, dnsName, ipAddress, ip6Address));
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * No request ID is echoed because null is passed as id, so the ID element is omitted; the body
     * is produced by the inherited getIconsXml from the icon list and iconData.
     */
    public static ComponentResponse getIconsResponse(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String ipAddress, String ip6Address, List<Icon> icons, String iconData) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = beginXmlResponse(null, serverDn, poolDn, dnsName, ipAddress, ip6Address);
        xml.append(getIconsXml(icons, iconData));
        endXmlResponse(xml);
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * File-icon requests get a document identical to getIconsResponse for the same inputs.
     */
    public static ComponentResponse getIconsForFileResponse(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String ipAddress, String ip6Address, List<Icon> icons, String iconData) {
        return getIconsResponse(jmsMsgId, serverDn, dnsName, poolDn, ipAddress, ip6Address, icons, iconData);
    }

    /**
     * Header without ID followed by the application body that listApplicationXml builds from the
     * applications and their icon map.
     */
    public static ComponentResponse listApplicationsResponse(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String ipAddress, String ip6Address, List<InstalledApplication> applications,
            Map<String, Icon> icons) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = beginXmlResponse(null, serverDn, poolDn, dnsName, ipAddress, ip6Address);
        xml.append(listApplicationXml(applications, icons));
        endXmlResponse(xml);
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * Sorts each session into one bucket by testing connected first, then disconnected, and
     * counting everything else as pending, then stores the three counts and the total as string
     * properties. Example: sessions [connected, disconnected, neither] give CONNECTED 1,
     * DISCONNECTED 1, PENDING 1, SESSIONCOUNT 3. A null or empty list sets all four to "0". The
     * same object is returned so callers can reassign cr.
     */
    private static ComponentResponse includeSessionCounts(ComponentResponse cr, List<Session> sessions) {
        int numPendingSessions = 0;
        int numConnectedSessions = 0;
        int numDisconnectedSessions = 0;
        // The total comes from the list size, so it always equals the sum of the three buckets.
        int sessionCount = (sessions != null) ? sessions.size() : 0;
        if ((sessions != null) && (sessionCount > 0)) {
            for (Session session : sessions) {
                // Test order matters: a session that reports both connected and disconnected is
                // counted only as connected.
                if (session.isSessionConnected()) {
                    ++numConnectedSessions;
                } else if (session.isSessionDisconnected()) {
                    ++numDisconnectedSessions;
                } else {
                    ++numPendingSessions;
                }
            }
        }

        cr.setStringProperty("CONNECTEDSESSIONCOUNT", String.valueOf(numConnectedSessions));
        cr.setStringProperty("DISCONNECTEDSESSIONCOUNT",String.valueOf(numDisconnectedSessions));
        cr.setStringProperty("PENDINGSESSIONCOUNT",String.valueOf(numPendingSessions));
        cr.setStringProperty("SESSIONCOUNT",String.valueOf(sessionCount));

        // Debug trace of the four numbers just written to the properties.
        log.debug("Current sessions count: total[" + sessionCount + "], connected[" + numConnectedSessions
                + "], disconnected[" + numDisconnectedSessions + "], pending[" + numPendingSessions + "]");

        return cr;
    }

    /**
     * Builds the full session inventory: header, fixed host fields, the three state counts, the
     * protocol, four DOMAIN entries, the load-balance preference, an optional load index, then one
     * SESSION block per session in list order. lbPref must be non-null because name() is called on
     * it.
     */
    public static ComponentResponse listSessionsResponse(String jmsMsgId, String id, String serverDn,
            String dnsName, String poolDn, String ipAddress, String ip6Address, long agentStartTime,
            String protocolName, int protocolPort, String domainName, List<Session> sessions, int maxSessions,
            boolean terminalServicesSupported, String versionString, int loadIndex,
            AgentLoadBalancePreference lbPref) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        // Computed before the header so the same value feeds the SESSIONCOUNT element and the loop
        // guards below.
        int sessionCount = (sessions != null) ? sessions.size() : 0;
        StringBuilder xml = beginXmlResponse(id, serverDn, poolDn, dnsName, ipAddress, ip6Address);
        // PLATFORM, OSVERMAJOR and OSVERMINOR are written as fixed literals here rather than taken
        // from parameters.
        xml.append("   <PLATFORM>WINDOWS</PLATFORM>");
        xml.append("   <OSVERMAJOR>5</OSVERMAJOR>");
        xml.append("   <OSVERMINOR>1</OSVERMINOR>");
        xml.append("   <TERMINALSERVICESENABLED>" + terminalServicesSupported + "</TERMINALSERVICESENABLED>");
        xml.append("   <STARTTIME>" + Long.toString(agentStartTime) + "</STARTTIME>");
        // Always written as TRUE; no parameter controls it.
        xml.append("   <ACCEPTINGCONNECTIONS>TRUE</ACCEPTINGCONNECTIONS>");
        xml.append("   <MAXSESSIONS>" + maxSessions + "</MAXSESSIONS>");
        xml.append("   <SESSIONCOUNT>" + sessionCount + "</SESSIONCOUNT>");

        // Same connected, then disconnected, else pending classification as includeSessionCounts,
        // but written as XML elements instead of message properties.
        int numPendingSessions = 0;
        int numConnectedSessions = 0;
        int numDisconnectedSessions = 0;
        if ((sessions != null) && (sessionCount > 0)) {
            for (Session session : sessions) {
                if (session.isSessionConnected()) {
                    ++numConnectedSessions;
                } else if (session.isSessionDisconnected()) {
                    ++numDisconnectedSessions;
                } else {
                    ++numPendingSessions;
                }
            }
        }
        xml.append("   <PENDINGSESSIONCOUNT>" + numPendingSessions + "</PENDINGSESSIONCOUNT>");
        xml.append("   <CONNECTEDSESSIONCOUNT>" + numConnectedSessions + "</CONNECTEDSESSIONCOUNT>");
        xml.append("   <DISCONNECTEDSESSIONCOUNT>" + numDisconnectedSessions + "</DISCONNECTEDSESSIONCOUNT>");

        xml.append("   <PROTOCOL>");
        xml.append("      <NAME>" + protocolName + "</NAME>");
        xml.append("      <PORT>" + protocolPort + "</PORT>");
        xml.append("   </PROTOCOL>");
        xml.append("   <DOMAIN>");
        // The first two DOMAIN entries carry fixed literal names; the third and fourth carry the
        // caller's domainName and dnsName.
        xml.append("      <NAME>sidBag</NAME>");
        xml.append("   </DOMAIN>");
        xml.append("   <DOMAIN>");
        xml.append("      <NAME>dnsBag</NAME>");
        xml.append("   </DOMAIN>");
        xml.append("   <DOMAIN>");
        xml.append("      <NAME>" + domainName + "</NAME>");
        xml.append("   </DOMAIN>");
        xml.append("   <DOMAIN>");
        xml.append("      <NAME>" + dnsName + "</NAME>");
        xml.append("   </DOMAIN>");
        // name() gives the enum constant's declared name.
        xml.append("   <LBPREFERENCE>" + lbPref.name() + "</LBPREFERENCE>");
        // The load index is written only when it lies in 0 to 100 inclusive; for example -1 or 101
        // leaves the LOADINDEX element out entirely.
        if ((loadIndex >= 0) && (loadIndex <= 100)) {
            xml.append("   <LOADINDEX>" + Integer.toString(loadIndex) + "</LOADINDEX>");
        }

        if ((sessions != null) && (sessionCount > 0)) {
            for (Session session : sessions) {
                xml.append("   <SESSION>");
                xml.append("      <STARTTIME>" + Long.toString(session.getStartTime()) + "</STARTTIME>");
                // Text fields that can hold user or client data pass through escapeXml10, while
                // IDs, state, protocol, type and GUID are appended as they are.
                xml.append("         <USERDN>" + StringEscapeUtils.escapeXml10(session.getUserDN()) + "</USERDN>");
                xml.append("         <DOMAINNAME>" + StringEscapeUtils.escapeXml10(session.getDomainName())
                        + "</DOMAINNAME>");
                xml.append("         <USERNAME>" + StringEscapeUtils.escapeXml10(session.getUsername())
                        + "</USERNAME>");
                xml.append("         <LOGGEDINASDOMAIN>" + StringEscapeUtils.escapeXml10(session.getLoggedinAsDomain())
                        + "</LOGGEDINASDOMAIN>");
                xml.append("         <LOGGEDINASUSER>" + StringEscapeUtils.escapeXml10(session.getLoggedinAsUser())
                        + "</LOGGEDINASUSER>");
                xml.append("         <CONNECTIONID>" + session.getConnectionID() + "</CONNECTIONID>");
                xml.append("         <SESSIONID>" + session.getSessionID() + "</SESSIONID>");
                xml.append("         <STATE>" + session.getState() + "</STATE>");
                xml.append("         <CLIENTNAME>" + StringEscapeUtils.escapeXml10(session.getClientName())
                        + "</CLIENTNAME>");
                xml.append("         <CLIENTADDRESS>" + StringEscapeUtils.escapeXml10(session.getClientAddress())
                        + "</CLIENTADDRESS>");
                xml.append("         <PROTOCOL>" + session.getSessionProtocol() + "</PROTOCOL>");
                xml.append("         <SESSIONTYPE>" + session.getSessionType() + "</SESSIONTYPE>");
                xml.append("         <SESSIONGUID>" + session.getGuid() + "</SESSIONGUID>");
                // The brokering endpoint and security gateway elements appear only for sessions
                // where those values are non-null.
                if (null != session.getBrokeringEndpointId()) {
                    xml.append("        <BROKERINGENDPOINTID>"
                            + StringEscapeUtils.escapeXml10(session.getBrokeringEndpointId()) + "</BROKERINGENDPOINTID>");
                }

                if (null != session.getSecurityGatewayId()) {
                    xml.append("         <SECURITYGATEWAYID>"
                            + StringEscapeUtils.escapeXml10(session.getSecurityGatewayId()) + "</SECURITYGATEWAYID>");
                }

                xml.append("   </SESSION>");
            }
        }

        endXmlResponse(xml);
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * Header-only acknowledgement with the same shape as the disconnect reply.
     */
    public static ComponentResponse messageBoxResponse(String jmsMsgId, String id, String serverDn,
            String dnsName, String poolDn, String ipAddress, String ip6Address) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = endXmlResponse(beginXmlResponse(id, serverDn, poolDn, dnsName, ipAddress, ip6Address));
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * No request ID is echoed; the __CERTSSO_CERTIFICATE__ element carries "true" or "false" from
     * hasContent.
     */
    public static ComponentResponse storeSessionCertificateResponse(String jmsMsgId, String serverDn,
            String dnsName, String poolDn, String ipAddress, String ip6Address, boolean hasContent) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = beginXmlResponse(null, serverDn, poolDn, dnsName, ipAddress, ip6Address);
        xml.append("   <__CERTSSO_CERTIFICATE__>" + Boolean.toString(hasContent) + "</__CERTSSO_CERTIFICATE__>");
        endXmlResponse(xml);
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * Like errorResponseEncrypted but with IP address elements and an empty complete element after
     * the encrypted payload.
     */
    public static ComponentResponse startSessionEncryptedResponse(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String id, String ipAddress, String ip6Address, String encryptedData) throws Exception {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = beginXmlResponse(id, serverDn, poolDn, dnsName, ipAddress, ip6Address);
        xml.append("   <__JMS_ENCRYPTED__>" + encryptedData + "</__JMS_ENCRYPTED__>");
        xml.append("   <complete></complete>");
        endXmlResponse(xml);
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * Convenience form with licensing data but no session GUID and no certificate SSO data; it
     * forwards null for cssoData.
     */
    public static ComponentResponse startSessionResponse(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String id, String ipAddress, String ip6Address, int protocolPort, String protocolName,
            String vmName, String token, String rdsLicenseData, String rdsLicenseErrCode) {
        return startSessionResponse(jmsMsgId, serverDn, dnsName, poolDn, id, ipAddress, ip6Address, protocolPort,
                protocolName, vmName, token, rdsLicenseData, rdsLicenseErrCode, null);
    }

    /**
     * Forwards null as sessionGuid, so the resulting SESSIONGUID element contains the text "null".
     */
    public static ComponentResponse startSessionResponse(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String id, String ipAddress, String ip6Address, int protocolPort, String protocolName,
            String vmName, String token, String rdsLicenseData, String rdsLicenseErrCode,
            Map<String, String> cssoData) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        cr.setMessageText(startSessionResponseXml(jmsMsgId, serverDn, dnsName, poolDn, id, ipAddress, ip6Address,
                protocolPort, protocolName, vmName, token, null, rdsLicenseData, rdsLicenseErrCode, cssoData));
        return cr;
    }

    /**
     * Most complete overload; every other startSessionResponse form ends in this one or in the
     * GUID-only form below, and all of them build their text with startSessionResponseXml.
     */
    public static ComponentResponse startSessionResponse(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String id, String ipAddress, String ip6Address, int protocolPort, String protocolName,
            String vmName, String token, String sessionGuid, String rdsLicenseData, String rdsLicenseErrCode,
            Map<String, String> cssoData) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        cr.setMessageText(startSessionResponseXml(jmsMsgId, serverDn, dnsName, poolDn, id, ipAddress, ip6Address,
                protocolPort, protocolName, vmName, token, sessionGuid, rdsLicenseData, rdsLicenseErrCode, cssoData));
        return cr;
    }

    /**
     * Shortest form: no GUID, licensing or certificate data; it chains to the GUID overload with
     * null.
     */
    public static ComponentResponse startSessionResponse(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String id, String ipAddress, String ip6Address, int protocolPort, String protocolName,
            String vmName, String token) {
        return startSessionResponse(jmsMsgId, serverDn, dnsName, poolDn, id, ipAddress, ip6Address, protocolPort,
                protocolName, vmName, token, null);
    }

    /**
     * Passes null for both licensing fields and cssoData, so those optional elements are skipped.
     */
    public static ComponentResponse startSessionResponse(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String id, String ipAddress, String ip6Address, int protocolPort, String protocolName,
            String vmName, String token, String sessionGuid) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        cr.setMessageText(startSessionResponseXml(jmsMsgId, serverDn, dnsName, poolDn, id, ipAddress, ip6Address,
                protocolPort, protocolName, vmName, token, sessionGuid, null, null, null));
        return cr;
    }

    /**
     * Text-only variant for callers that need the XML without a response object; GUID and
     * certificate data are null.
     */
    public static String startSessionResponseXml(String jmsMsgId, String serverDn, String dnsName, String poolDn,
            String id, String ipAddress, String ip6Address, int protocolPort, String protocolName, String vmName,
            String token, String rdsLicenseData, String rdsLicenseErrCode) {
        return startSessionResponseXml(jmsMsgId, serverDn, dnsName, poolDn, id, ipAddress, ip6Address, protocolPort,
                protocolName, vmName, token, null, rdsLicenseData, rdsLicenseErrCode, null);
    }

    /**
     * Builds the start-session document: header with addresses, fixed framework fields, the
     * session GUID, then a PROTOCOL block with name, ready status, port, optional hosts, token and
     * optional licensing fields, and finally the certificate SSO pair when present.
     */
    public static String startSessionResponseXml(String jmsMsgId, String serverDn, String dnsName, String poolDn,
            String id, String ipAddress, String ip6Address, int protocolPort, String protocolName, String vmName,
            String token, String sessionGuid, String rdsLicenseData, String rdsLicenseErrCode, Map<String, String> cssoData) {
        StringBuilder xml = beginXmlResponse(id, serverDn, poolDn, dnsName, ipAddress, ip6Address);
        // These framework and ticket elements hold fixed literal values and do not depend on any
        // parameter.
        xml.append("   <FRAMEWORKCHANNELTICKET>thisIsAframeworkTicket</FRAMEWORKCHANNELTICKET>");
        xml.append("   <FRAMEWORKSSLALGORITHM>thisIsAframeworkSSLAlgo</FRAMEWORKSSLALGORITHM>");
        xml.append("   <FRAMEWORKSSLTHUMBPRINT>thisIsAframeworkThumbprint</FRAMEWORKSSLTHUMBPRINT>");
        // sessionGuid is concatenated directly, so null produces the text "null" rather than
        // omitting the element.
        xml.append("   <SESSIONGUID>" + sessionGuid + "</SESSIONGUID>");
        xml.append("   <TICKET>GARBAGE</TICKET>");
        xml.append("   <PROTOCOL>");
        xml.append("       <NAME>" + protocolName + "</NAME>");
        xml.append("       <STATUS>ready</STATUS>");
        xml.append("       <PORT>" + protocolPort + "</PORT>");
        // Unlike the header, which always writes SERVERDNSNAME, each host element inside PROTOCOL
        // is written only when its value is non-null.
        if (ipAddress != null) {
            xml.append("       <HOST>" + ipAddress + "</HOST>");
        }
        if (ip6Address != null) {
            xml.append("       <HOST6>" + ip6Address + "</HOST6>");
        }
        if (dnsName != null) {
            xml.append("       <HOSTNAME>" + dnsName + "</HOSTNAME>");
        }
        // The token is always written; a null token becomes the text "null".
        xml.append("       <TOKEN>" + token + "</TOKEN>");
        if (rdsLicenseData != null){
            xml.append("       <RDSLICENSEDATA>" + rdsLicenseData + "</RDSLICENSEDATA>");
        }
        if (rdsLicenseErrCode != null){
            xml.append("       <RDSLICENSEERRORCODE>" + rdsLicenseErrCode + "</RDSLICENSEERRORCODE>");
        }
        xml.append("   </PROTOCOL>");
        // Both certificate SSO values must be non-blank (not null, not empty, not only whitespace)
        // for either to be written. Example: an ID of "abc" with a request of "   " writes neither
        // element.
        if (cssoData != null) {
            String certSsoId = cssoData.get("CERTIFICATESSOID");
            String pkcs10Request = cssoData.get("CERTIFICATEPKCS10REQUEST");
            if (StringUtils.isNotBlank(certSsoId) && StringUtils.isNotBlank(pkcs10Request)) {
                xml.append("   <CERTIFICATESSOID>" + certSsoId + "</CERTIFICATESSOID>");
                xml.append("   <CERTIFICATEPKCS10REQUEST>" + pkcs10Request + "</CERTIFICATEPKCS10REQUEST>");
            }
        }

        return endXmlResponse(xml).toString();
    }

    /**
     * Header-only reply without IP address elements, built through the four-argument header.
     */
    public static ComponentResponse reconfigureResponse(String jmsMsgId, String id, String serverDn,
            String dnsName, String poolDn) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = endXmlResponse(beginXmlResponse(id, serverDn, poolDn, dnsName));
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * Same header-only shape as the reconfigure reply.
     */
    public static ComponentResponse shutDownResponse(String jmsMsgId, String id, String serverDn, String dnsName,
            String poolDn) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = endXmlResponse(beginXmlResponse(id, serverDn, poolDn, dnsName));
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * helpdeskResponse is appended unescaped as an XML fragment inside the header, so it must
     * already be well-formed; the text is stored with setMessageTextInTraceMode rather than
     * setMessageText.
     */
    public static ComponentResponse helpdeskResponse(String jmsMsgId, String id, String serverDn, String dnsName,
            String poolDn, String ipAddress, String ip6Address, String helpdeskResponse) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = beginXmlResponse(id, serverDn, poolDn, dnsName, ipAddress, ip6Address);
        xml.append(helpdeskResponse);
        xml = endXmlResponse(xml);
        cr.setMessageTextInTraceMode(xml.toString());
        return cr;
    }

    /**
     * Writes a Version element with 2 before the caller's featureData fragment, which is appended
     * unescaped; like the helpdesk reply, it stores text through setMessageTextInTraceMode.
     */
    public static ComponentResponse featureDataResponse(String jmsMsgId, String id, String serverDn,
            String dnsName, String poolDn, String ipAddress, String ip6Address, String featureData) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = beginXmlResponse(id, serverDn, poolDn, dnsName, ipAddress, ip6Address);
        xml.append("<Version>2</Version>");
        xml.append(featureData);
        xml = endXmlResponse(xml);
        cr.setMessageTextInTraceMode(xml.toString());
        return cr;
    }

    /**
     * Notification sent after a reconfigure: no reply ID, plain RECONFIGUREDONE text, a fresh
     * random EVENTID on each call, the common settings, and broker settings only for unmanaged
     * agents.
     */
    public static ComponentResponse reconfigureDoneMessage(String ipAddress, String ip6Address, String poolDn,
            String msMode, String disconnectTimeout, String brokerPubKey, String brokers, String managed,
            Map<String, String> commonSettings) {

        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);

        cr.setMessageText("RECONFIGUREDONE");
        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());

        setCommonSettingsInComponentResponse(cr, commonSettings);

        // Only the exact string "0" adds broker settings; null, "1" or any other value skips them,
        // and the constant-first comparison keeps null from throwing.
        if ("0".equals(managed)) {
            cr.setStringProperty("MSMODE", msMode);
            cr.setStringProperty("DISCONNECTTIMEOUT", disconnectTimeout);
            cr.setStringProperty("BROKERPUBLICKEY", brokerPubKey);
            cr.setStringProperty("BROKERS", brokers);
        }
        return cr;
    }

    /**
     * Defaults: SVI state "0", not an SVI clone, and no load-balance settings request; with
     * isSviClone false the SVI helper adds nothing, so the "0" has no effect on the message.
     */
    public static ComponentResponse startupMessage(String ipAddress, String ip6Address, String poolDn,
            String msMode, String disconnectTimeout, String brokerPubKey, String brokers, String managed,
            Map<String, String> commonSettings) {

        return startupMessage(ipAddress, ip6Address, poolDn, msMode, disconnectTimeout, brokerPubKey, brokers, managed, "0",
                false, false, commonSettings);
    }

    /**
     * Startup notification: base notification properties, broker settings for managed "0", SVI
     * properties for clones, common settings, a random EVENTID, an optional settings request flag
     * and finally the STARTUP text.
     */
    public static ComponentResponse startupMessage(String ipAddress, String ip6Address, String poolDn,
            String msMode, String disconnectTimeout, String brokerPubKey, String brokers, String managed,
            String sviState, boolean isSviClone, boolean getLbSettings, Map<String, String> commonSettings) {

        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);

        if ("0".equals(managed)) {
            cr.setStringProperty("MSMODE", msMode);
            cr.setStringProperty("DISCONNECTTIMEOUT", disconnectTimeout);
            cr.setStringProperty("BROKERPUBLICKEY", brokerPubKey);
            cr.setStringProperty("BROKERS", brokers);
        }
        setSVIStateInComponentResponse(cr, sviState, isSviClone);

        setCommonSettingsInComponentResponse(cr, commonSettings);

        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        // GETLBSETTINGS is set only when requested; when false the property is absent rather than
        // "false".
        if (getLbSettings) {
            cr.setStringProperty("GETLBSETTINGS", "true");
        }
        cr.setMessageText("STARTUP");
        return cr;
    }

    /**
     * Notification with a random EVENTID and RESUME text and no body XML.
     */
    public static ComponentResponse resumeMessage(String ipAddress, String ip6Address, String poolDn,
            String managed) {
        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);
        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        cr.setMessageText("RESUME");
        return cr;
    }

    /**
     * Notification with a random EVENTID and SUSPEND text and no body XML.
     */
    public static ComponentResponse suspendMessage(String ipAddress, String ip6Address, String poolDn,
            String managed) {
        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);
        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        cr.setMessageText("SUSPEND");
        return cr;
    }

    /**
     * Sends caller-built TERMINALRESPONSE text as an async notification; the XML declaration is
     * prepended here, so text that already starts with a declaration would end up with two.
     */
    public static ComponentResponse asynchronousNotificationMessage(String poolDn, String ipAddress,
            String ip6Address, String managed, String terminalResponseXml) {

        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);

        // Marked with setAsync before the text is stored.
        cr.setAsync();
        StringBuilder xml = insertXmlPreamble(terminalResponseXml);
        cr.setMessageText(xml.toString());

        return cr;
    }

    /**
     * Builds the status document through asynchronousNotificationMessageText, which omits the
     * declaration, and then prepends the declaration exactly once.
     */
    public static ComponentResponse asynchronousNotificationMessage(String serverDn, String dnsName,
            String poolDn, String ipAddress, String ip6Address, long agentStartTime,
            Map<String, Integer> protocols, String domainName, List<Session> sessions, String managed,
            int maxSessions, boolean terminalServicesSupported, String versionString, String buildString,
            String platform, String osVersionMajor, String osVersionMinor, AgentLoadBalancePreference lbPref) {

        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);

        cr.setAsync();
        StringBuilder xml = insertXmlPreamble(asynchronousNotificationMessageText(serverDn, dnsName, poolDn, ipAddress,
                ip6Address, agentStartTime, protocols, domainName, sessions, managed, maxSessions,
                terminalServicesSupported, versionString, buildString, platform, osVersionMajor, osVersionMinor,
                lbPref));

        cr.setMessageText(xml.toString());

        return cr;
    }

    /**
     * Defaults for callers without load data: loadIndex -1, errorCode AGENT_ERR_OK and no extra
     * XML properties.
     */
    public static StringBuilder asynchronousNotificationMessageText(String serverDn, String dnsName, String poolDn,
            String ipAddress, String ip6Address, long agentStartTime, Map<String, Integer> protocols,
            String domainName, List<Session> sessions, String managed, int maxSessions,
            boolean terminalServicesSupported, String versionString, String buildString, String platform,
            String osVersionMajor, String osVersionMinor, AgentLoadBalancePreference lbPref) {
        return asynchronousNotificationMessageText(serverDn, dnsName, poolDn, ipAddress, ip6Address, agentStartTime,
                protocols, domainName, sessions, managed, maxSessions, terminalServicesSupported, versionString,
                buildString, platform, osVersionMajor, osVersionMinor, -1, lbPref,
                AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK, null);
    }

    /**
     * Returns a closed TERMINALRESPONSE without XML declaration, so callers can send it directly
     * or wrap it; the body between header and closing tag comes from the inherited
     * asyncNotificationMessageXml.
     */
    public static StringBuilder asynchronousNotificationMessageText(String serverDn, String dnsName, String poolDn,
            String ipAddress, String ip6Address, long agentStartTime, Map<String, Integer> protocols,
            String domainName, List<Session> sessions, String managed, int maxSessions,
            boolean terminalServicesSupported, String versionString, String buildString, String platform,
            String osVersionMajor, String osVersionMinor, int loadIndex, AgentLoadBalancePreference lbPref,
            AgentResponseCodes.AgentErrorCode errorCode, StringBuilder additionalXmlProperties) {

        // false suppresses the declaration; the header still carries server fields and any
        // non-null addresses, with no ID.
        StringBuilder xml = beginXmlResponse(null, serverDn, poolDn, dnsName, ipAddress, ip6Address, false);
        xml.append(asyncNotificationMessageXml(agentStartTime, dnsName, protocols, domainName, sessions, maxSessions,
                terminalServicesSupported, versionString, buildString, platform, osVersionMajor, osVersionMinor,
                loadIndex, lbPref, errorCode, additionalXmlProperties));
        return endXmlResponse(xml);
    }

    /**
     * Notification with a random EVENTID and SHUTDOWN text and no body XML.
     */
    public static ComponentResponse shutdownMessage(String ipAddress, String ip6Address, String poolDn, String managed) {
        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);
        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        cr.setMessageText("SHUTDOWN");
        return cr;
    }

    /**
     * Builds the property set for a connected or reconnected session from the session object and
     * the current session list. Session times are multiplied by 1000 into the TICK properties
     * while STARTTIME keeps the raw value, e.g. a start time of 1234 gives STARTTICK "1234000" and
     * STARTTIME "1234". session must be non-null.
     */
    private static ComponentResponse createSessionConnectedResponse(String ipAddress, String ip6Address,
            String poolDn, Session session, List<Session> sessions, String managed) {

        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);
        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        cr.setStringProperty("APPIDHISTORY", session.getAppIdHistoryAsString());
        cr.setStringProperty("BROKERUSERSID", session.getUserSID());
        cr.setStringProperty("CLIENTADDRESS", session.getClientAddress());
        cr.setStringProperty("CLIENTNAME", session.getClientName());

        // Adds the four count properties for the whole list; the reassignment returns the same
        // object.
        cr = includeSessionCounts(cr, sessions);
        cr.setStringProperty("CONNECTIONID", session.getConnectionID());
        cr.setStringProperty("DOMAINNAME", session.getDomainName());
        cr.setStringProperty("LOGGEDINASDOMAIN", session.getLoggedinAsDomain());
        // The 1000L literal keeps each product in long arithmetic before Long.toString.
        cr.setStringProperty("FIRSTCONNECTTICK", Long.toString(session.getFirstConnectTime() * 1000L));
        cr.setStringProperty("LASTCONNECTTICK", Long.toString(session.getConnectTime() * 1000L));
        cr.setStringProperty("LASTDISCONNECTTICK", Long.toString(session.getDisconnectTime() * 1000L));
        cr.setStringProperty("LOCATIONID", session.getLocationID());
        // A live session has no logoff, so this property is fixed at "0".
        cr.setStringProperty("LOGOFFTICK", "0");
        cr.setStringProperty("PROTOCOL", session.getSessionProtocol());
        cr.setStringProperty("SESSIONGUID", session.getGuid());
        cr.setStringProperty("SESSIONID", session.getSessionID());
        // REMOTABLECONTENT is the inverse of isSessionEmpty.
        cr.setStringProperty("REMOTABLECONTENT", String.valueOf(!session.isSessionEmpty()));
        cr.setStringProperty("PRELAUNCH", String.valueOf(session.isPreLaunchSession()));
        // SESSIONTYPE is omitted when the session has no type, so readers must handle its absence.
        SessionType sessionType = session.getSessionType();
        if (sessionType != null) {
            cr.setStringProperty("SESSIONTYPE", sessionType.toString());
        }
        cr.setStringProperty("STARTTICK", Long.toString(session.getStartTime() * 1000L));
        cr.setStringProperty("STARTTIME", Long.toString(session.getStartTime()));
        cr.setStringProperty("STATE", "Connected");
        cr.setStringProperty("USERDN", session.getUserDN());
        cr.setStringProperty("USERNAME", session.getUsername());
        cr.setStringProperty("LOGGEDINASUSER", session.getLoggedinAsUser());
        cr.setStringProperty("USERSID", session.getUserSID());

        // A reconnecting session is reported as RECONNECTED with the GUID it replaced; any other
        // session is reported as CONNECTED with no previous GUID property.
        if (session.isReconnectingSession()) {
            cr.setMessageText("RECONNECTED");
            cr.setStringProperty("PREVIOUSSESSIONGUID", session.getPreviousGuid());
        } else {
            cr.setMessageText("CONNECTED");
        }

        return cr;
    }

    /**
     * Adds SVI properties only for clones: sviState "0" maps to the text "Success", any other
     * value including null maps to "failed". The same text goes into SVIMESSAGE and SVISTATUSTEXT,
     * the same state into SVISTATE and SVISTATUS, and two further properties get fixed values.
     */
    public static void setSVIStateInComponentResponse(ComponentResponse response, String sviState, boolean isSviClone) {
        if (isSviClone) {
            String message = "0".equals(sviState) ? "Success" : "failed";

            response.setStringProperty("SVIMESSAGE", message);
            response.setStringProperty("SVISTATUSTEXT", message);
            response.setStringProperty("SVISTATE", sviState);
            response.setStringProperty("SVISTATUS", sviState);
            response.setStringProperty("SVIINITWAITED", "10");
            response.setStringProperty("SVICHECKPOINTSUPPORTED", "1");
        }
    }

    /**
     * Writes each entry as a COMMONCONFIG_<key> property and then lists every key in
     * COMMONCONFIGPARAMS joined by semicolons, in the map's iteration order. Example: an ordered
     * map {A=1, B=2} gives COMMONCONFIG_A "1", COMMONCONFIG_B "2" and COMMONCONFIGPARAMS "A;B". A
     * null or empty map adds no properties at all.
     */
    public static void setCommonSettingsInComponentResponse(ComponentResponse response,
            Map<String, String> commonSettings) {
        if (commonSettings != null && !commonSettings.isEmpty()) {
            List<String> itemList = new ArrayList<>();
            for (Map.Entry<String, String> entry : commonSettings.entrySet()) {
                itemList.add(entry.getKey());
                response.setStringProperty("COMMONCONFIG_" + entry.getKey(), entry.getValue());
            }
            response.setStringProperty("COMMONCONFIGPARAMS", String.join(";", itemList));
        }
    }

    /**
     * Agent-initiated request to look up an account: it uses notification properties plus
     * MESSAGE_NAME instead of a reply ID, and carries its data as a TERMINALRESPONSE body whose ID
     * is the supplied jmsMsgId. session must be non-null.
     */
    public static ComponentResponse lookupAccountInfoMessage(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String ipAddress, String ip6Address, String managed, Session session, String msgId,
            String sessionId, String maxSearchSecs, String account) {
        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);

        cr.setStringProperty("MESSAGE_NAME", "LookupAccountInfo");

        // The declaration is included here because this body is stored directly as the message
        // text.
        StringBuilder xml = beginXmlResponse(jmsMsgId, serverDn, poolDn, dnsName, ipAddress, ip6Address, true);

        // Account, user, domain and client text is escaped with escapeXml10; IDs, SID, timeout,
        // location and client version go in unescaped.
        xml.append("   <Account>").append(StringEscapeUtils.escapeXml10(account)).append("</Account>");
        xml.append("   <MessageId>").append(msgId).append("</MessageId>");
        xml.append("   <SESSIONID>").append(sessionId).append("</SESSIONID>");
        xml.append("   <SESSIONGUID>").append(session.getGuid()).append("</SESSIONGUID>");
        xml.append("   <USERDN>").append(StringEscapeUtils.escapeXml10(session.getUserDN())).append("</USERDN>");
        xml.append("   <BROKERUSERSID>").append(session.getUserSID()).append("</BROKERUSERSID>");
        xml.append("   <MAXSEARCHSECONDS>").append(maxSearchSecs).append("</MAXSEARCHSECONDS>");
        xml.append("   <CONNECTIONID>").append(session.getConnectionID()).append("</CONNECTIONID>");
        xml.append("   <LOCATIONID>").append(session.getLocationID()).append("</LOCATIONID>");
        xml.append("   <USERNAME>").append(StringEscapeUtils.escapeXml10(session.getUsername())).append("</USERNAME>");
        xml.append("   <DOMAINNAME>").append(StringEscapeUtils.escapeXml10(session.getDomainName()))
                .append("</DOMAINNAME>");
        xml.append("   <CLIENTADDRESS>").append(StringEscapeUtils.escapeXml10(session.getClientAddress()))
                .append("</CLIENTADDRESS>");
        xml.append("   <CLIENTNAME>").append(StringEscapeUtils.escapeXml10(session.getClientName()))
                .append("</CLIENTNAME>");
        xml.append("   <CLIENTVERSION>").append(session.getClientVersion()).append("</CLIENTVERSION>");

        if (null != session.getBrokeringEndpointId()) {
            xml.append("   <BROKERINGENDPOINTID>").append(StringEscapeUtils.escapeXml10(session.getBrokeringEndpointId()))
                    .append("</BROKERINGENDPOINTID>");
        }
        if (null != session.getSecurityGatewayId()) {
            xml.append("   <SECURITYGATEWAYID>")
                    .append(StringEscapeUtils.escapeXml10(session.getSecurityGatewayId()))
                    .append("</SECURITYGATEWAYID>");
        }
        // The session type element is added only when the session has a type.
        SessionType sessionType = session.getSessionType();
        if (sessionType != null) {
            xml.append("<SESSIONTYPE>").append(sessionType.toString()).append("</SESSIONTYPE>");
        }
        // Unlike the property-based notifications, which always set APPIDHISTORY, the element here
        // is written only when the history string is non-null.
        if (null != session.getAppIdHistoryAsString()) {
            xml.append("   <APPIDHISTORY>").append(session.getAppIdHistoryAsString()).append("</APPIDHISTORY>");
        }

        endXmlResponse(xml);
        cr.setMessageText(xml.toString());

        return cr;

    }

    /**
     * Connected notification followed by SVI properties when isSviClone is true.
     */
    public static ComponentResponse sessionConnectedMessage(String ipAddress, String ip6Address, String poolDn,
            Session session, List<Session> sessions, String managed, String sviState, boolean isSviClone) {
        ComponentResponse cr = createSessionConnectedResponse(ipAddress, ip6Address, poolDn, session, sessions,
                managed);
        setSVIStateInComponentResponse(cr, sviState, isSviClone);
        return cr;
    }

    /**
     * Connected notification without any SVI properties.
     */
    public static ComponentResponse sessionConnectedMessage(String ipAddress, String ip6Address, String poolDn,
                                                            Session session, List<Session> sessions, String managed) {
        ComponentResponse cr = createSessionConnectedResponse(ipAddress, ip6Address, poolDn, session, sessions, managed);
        return cr;
    }

    /**
     * Notification carrying the caller's load index string unchanged in LOADINDEX, with a random
     * EVENTID and AGENT_NOTIFICATION text.
     */
    public static ComponentResponse effectiveLoadMessage(String ipAddress, String ip6Address, String poolDn,
            String managed, String loadIndex) {
        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);

        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        cr.setStringProperty("LOADINDEX", loadIndex);
        cr.setMessageText("AGENT_NOTIFICATION");
        return cr;
    }

    /**
     * Lock notification built with the same session fields as the connected one plus LOCKID,
     * brokering endpoint and security gateway properties; STATE and the message text are both
     * LOCKED. Session counts come from the full list through includeSessionCounts.
     */
    public static ComponentResponse sessionLockedMessage(String ipAddress, String ip6Address, String poolDn,
            Session session, List<Session> sessions, String managed, String lockId) {
        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);
        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        cr.setStringProperty("DYNAMICIP", ipAddress);
        cr.setStringProperty("POOLMESSAGETYPE", "AGENTNOTIFICATION");
        cr.setStringProperty("APPIDHISTORY", session.getAppIdHistoryAsString());
        cr.setStringProperty("BROKERUSERSID", session.getUserSID());
        cr.setStringProperty("CLIENTADDRESS", session.getClientAddress());
        cr.setStringProperty("CLIENTNAME", session.getClientName());
        cr = includeSessionCounts(cr, sessions);
        cr.setStringProperty("CONNECTIONID", session.getConnectionID());
        cr.setStringProperty("DOMAINNAME", session.getDomainName());
        cr.setStringProperty("LOGGEDINASDOMAIN", session.getLoggedinAsDomain());
        cr.setStringProperty("FIRSTCONNECTTICK", Long.toString(session.getFirstConnectTime() * 1000L));
        cr.setStringProperty("LASTCONNECTTICK", Long.toString(session.getConnectTime() * 1000L));
        cr.setStringProperty("LASTDISCONNECTTICK", Long.toString(session.getDisconnectTime() * 1000L));
        cr.setStringProperty("LOCATIONID", session.getLocationID());
        cr.setStringProperty("LOGOFFTICK", "0");
        cr.setStringProperty("REMOTABLECONTENT", String.valueOf(!session.isSessionEmpty()));
        cr.setStringProperty("PRELAUNCH", String.valueOf(session.isPreLaunchSession()));
        cr.setStringProperty("PROTOCOL", session.getSessionProtocol());
        cr.setStringProperty("SESSIONGUID", session.getGuid());
        cr.setStringProperty("SESSIONID", session.getSessionID());
        SessionType sessionType = session.getSessionType();
        if (sessionType != null) {
            cr.setStringProperty("SESSIONTYPE", sessionType.toString());
        }
        cr.setStringProperty("STARTTICK", Long.toString(session.getStartTime() * 1000L));
        cr.setStringProperty("STARTTIME", Long.toString(session.getStartTime()));
        cr.setStringProperty("STATE", "LOCKED");
        cr.setStringProperty("USERDN", session.getUserDN());
        cr.setStringProperty("USERNAME", session.getUsername());
        cr.setStringProperty("LOGGEDINASUSER", session.getLoggedinAsUser());
        cr.setStringProperty("USERSID", session.getUserSID());
        cr.setStringProperty("LOCKID", lockId);

        cr.setStringProperty("BROKERINGENDPOINTID", session.getBrokeringEndpointId());
        cr.setStringProperty("LOGGEDINASUSER", session.getLoggedinAsUser());
        cr.setStringProperty("LOGGEDINASDOMAIN", session.getLoggedinAsDomain());
        cr.setStringProperty("SECURITYGATEWAYID", session.getSecurityGatewayId());

        cr.setMessageText("LOCKED");

        return cr;
    }

    /**
     * Shadow-session state change: session fields come from session, but the count properties use
     * the caller's totalShadowSessionCount string rather than a session list, and disconnected and
     * pending counts are fixed at "0". STATE is written as upper-case CONNECTED, unlike the
     * connected notification's "Connected".
     */
    public static ComponentResponse collaborationStateChangeMessage(String ipAddress, String ip6Address, String poolDn,
            Session session, String totalShadowSessionCount, String ownerFullName, String managed, String sessionId,
            String shadowSessionId, String shadowSessionConnectedCount, String shadowSessionAllowedUserSids) {

        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);

        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        cr.setStringProperty("DYNAMICIP", ipAddress);
        cr.setStringProperty("DYNAMICIP6", ip6Address);
        cr.setStringProperty("POOLMESSAGETYPE", "AGENTNOTIFICATION");
        cr.setStringProperty("APPIDHISTORY", session.getAppIdHistoryAsString());
        cr.setStringProperty("BROKERUSERSID", session.getUserSID());
        cr.setStringProperty("CLIENTADDRESS", session.getClientAddress());
        cr.setStringProperty("CLIENTNAME", session.getClientName());
        // CONNECTEDSESSIONCOUNT and SESSIONCOUNT both take totalShadowSessionCount, so the two
        // always match in this message.
        cr.setStringProperty("CONNECTEDSESSIONCOUNT", totalShadowSessionCount);
        cr.setStringProperty("CONNECTIONID", session.getConnectionID());
        cr.setStringProperty("DISCONNECTEDSESSIONCOUNT", "0");
        cr.setStringProperty("DOMAINNAME", session.getDomainName());
        cr.setStringProperty("FIRSTCONNECTTICK", Long.toString(session.getFirstConnectTime() * 1000L));
        cr.setStringProperty("LASTCONNECTTICK", Long.toString(session.getConnectTime() * 1000L));
        cr.setStringProperty("LASTDISCONNECTTICK", Long.toString(session.getDisconnectTime() * 1000L));
        cr.setStringProperty("LOCATIONID", session.getLocationID());
        cr.setStringProperty("LOGOFFTICK", "0");
        cr.setStringProperty("PENDINGSESSIONCOUNT", "0");
        cr.setStringProperty("PROTOCOL", session.getSessionProtocol());
        cr.setStringProperty("SESSIONCOUNT", totalShadowSessionCount);
        cr.setStringProperty("SESSIONGUID", session.getGuid());
        cr.setStringProperty("SESSIONID", session.getSessionID());
        SessionType sessionType = session.getSessionType();
        if (sessionType != null) {
            cr.setStringProperty("SESSIONTYPE", sessionType.toString());
        }
        cr.setStringProperty("STARTTICK", Long.toString(session.getStartTime() * 1000L));
        cr.setStringProperty("STARTTIME", Long.toString(session.getStartTime()));
        cr.setStringProperty("STATE", "CONNECTED");
        cr.setStringProperty("USERDN", session.getUserDN());
        cr.setStringProperty("USERNAME", session.getUsername());
        cr.setStringProperty("USERSID", session.getUserSID());

        cr.setStringProperty("BROKERINGENDPOINTID", session.getBrokeringEndpointId());
        cr.setStringProperty("LOGGEDINASUSER", session.getLoggedinAsUser());
        cr.setStringProperty("LOGGEDINASDOMAIN", session.getLoggedinAsDomain());
        cr.setStringProperty("SECURITYGATEWAYID", session.getSecurityGatewayId());

        cr.setStringProperty("BROKERINGENDPOINTID", session.getBrokeringEndpointId());
        cr.setStringProperty("LOGGEDINASDOMAIN", session.getLoggedinAsDomain());
        cr.setStringProperty("SECURITYGATEWAYID", session.getSecurityGatewayId());

        // Shadow-specific details passed straight through from the caller's strings.
        cr.setStringProperty("SHADOWSESSIONID", shadowSessionId);
        cr.setStringProperty("SESSIONOWNERFULLNAME", ownerFullName);
        cr.setStringProperty("SHADOWSESSIONCONNECTEDCOUNT", shadowSessionConnectedCount);
        cr.setStringProperty("SHADOWSESSIONALLOWEDUSERSIDS", shadowSessionAllowedUserSids);

        cr.setMessageText("COLLABORATIONSTATECHANGE");

        return cr;
    }

    /**
     * Pending notification: same session properties as the connected one with STATE and message
     * text PENDING, and no reconnect or SVI handling.
     */
    public static ComponentResponse sessionPendingMessage(String ipAddress, String ip6Address, String poolDn,
            Session session, List<Session> sessions, String managed) {
        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);

        cr.setStringProperty("APPIDHISTORY", session.getAppIdHistoryAsString());
        cr.setStringProperty("BROKERUSERSID", session.getUserSID());
        cr.setStringProperty("CLIENTADDRESS", session.getClientAddress());
        cr.setStringProperty("CLIENTNAME", session.getClientName());
        cr = includeSessionCounts(cr, sessions);
        cr.setStringProperty("CONNECTIONID", session.getConnectionID());
        cr.setStringProperty("REMOTABLECONTENT", String.valueOf(!session.isSessionEmpty()));
        cr.setStringProperty("PRELAUNCH", String.valueOf(session.isPreLaunchSession()));
        cr.setStringProperty("DOMAINNAME", session.getDomainName());
        cr.setStringProperty("LOGGEDINASDOMAIN", session.getLoggedinAsDomain());
        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        cr.setStringProperty("DOMAINNAME", session.getDomainName());
        cr.setStringProperty("FIRSTCONNECTTICK", Long.toString(session.getFirstConnectTime() * 1000L));
        cr.setStringProperty("LASTCONNECTTICK", Long.toString(session.getConnectTime() * 1000L));
        cr.setStringProperty("LASTDISCONNECTTICK", Long.toString(session.getDisconnectTime() * 1000L));
        cr.setStringProperty("LOCATIONID", session.getLocationID());
        cr.setStringProperty("LOGOFFTICK", "0");
        cr.setStringProperty("PROTOCOL", session.getSessionProtocol());
        cr.setStringProperty("SESSIONGUID", session.getGuid());
        cr.setStringProperty("SESSIONID", session.getSessionID());
        SessionType sessionType = session.getSessionType();
        if (sessionType != null) {
            cr.setStringProperty("SESSIONTYPE", sessionType.toString());
        }
        cr.setStringProperty("STARTTICK", Long.toString(session.getStartTime() * 1000L));
        cr.setStringProperty("STARTTIME", Long.toString(session.getStartTime()));
        cr.setStringProperty("STATE", "PENDING");
        cr.setStringProperty("USERDN", session.getUserDN());
        cr.setStringProperty("USERNAME", session.getUsername());
        cr.setStringProperty("LOGGEDINASUSER", session.getLoggedinAsUser());
        cr.setStringProperty("USERSID", session.getUserSID());
        cr.setMessageText("PENDING");

        return cr;
    }

    /**
     * Disconnect notification with STATE "disconnected" in lower case and message text
     * DISCONNECTED; times are converted the same way as in the connected message.
     */
    public static ComponentResponse sessionDisconnectedMessage(String ipAddress, String ip6Address, String poolDn,
            Session session, List<Session> sessions, String managed) {
        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);

        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        cr.setStringProperty("APPIDHISTORY", session.getAppIdHistoryAsString());
        cr.setStringProperty("BROKERUSERSID", session.getUserSID());
        cr.setStringProperty("CLIENTADDRESS", session.getClientAddress());
        cr.setStringProperty("CLIENTNAME", session.getClientName());
        cr = includeSessionCounts(cr, sessions);
        cr.setStringProperty("CONNECTIONID", session.getConnectionID());
        cr.setStringProperty("REMOTABLECONTENT", String.valueOf(!session.isSessionEmpty()));
        cr.setStringProperty("PRELAUNCH", String.valueOf(session.isPreLaunchSession()));
        cr.setStringProperty("DOMAINNAME", session.getDomainName());
        cr.setStringProperty("LOGGEDINASDOMAIN", session.getLoggedinAsDomain());
        cr.setStringProperty("FIRSTCONNECTTICK", Long.toString(session.getFirstConnectTime() * 1000L));
        cr.setStringProperty("LASTCONNECTTICK", Long.toString(session.getConnectTime() * 1000L));
        cr.setStringProperty("LASTDISCONNECTTICK", Long.toString(session.getDisconnectTime() * 1000L));
        cr.setStringProperty("LOCATIONID", session.getLocationID());
        cr.setStringProperty("LOGOFFTICK", "0");
        cr.setStringProperty("PROTOCOL", session.getSessionProtocol());
        cr.setStringProperty("SESSIONGUID", session.getGuid());
        cr.setStringProperty("SESSIONID", session.getSessionID());
        SessionType sessionType = session.getSessionType();
        if (sessionType != null) {
            cr.setStringProperty("SESSIONTYPE", sessionType.toString());
        }
        cr.setStringProperty("STARTTICK", Long.toString(session.getStartTime() * 1000L));
        cr.setStringProperty("STARTTIME", Long.toString(session.getStartTime()));
        cr.setStringProperty("STATE", "disconnected");
        cr.setStringProperty("USERDN", session.getUserDN());
        cr.setStringProperty("USERNAME", session.getUsername());
        cr.setStringProperty("LOGGEDINASUSER", session.getLoggedinAsUser());
        cr.setStringProperty("USERSID", session.getUserSID());
        cr.setMessageText("DISCONNECTED");

        return cr;
    }

    /**
     * End notification; unlike the other session notifications, LOGOFFTICK comes from the
     * session's logoff time times 1000 instead of a fixed "0". STATE is "Ended" and the text is
     * ENDED.
     */
    public static ComponentResponse sessionEndedMessage(String ipAddress, String ip6Address, String poolDn,
            Session session, List<Session> sessions, String managed) {
        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);
        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        cr.setStringProperty("APPIDHISTORY", session.getAppIdHistoryAsString());
        cr.setStringProperty("BROKERUSERSID", session.getUserSID());
        cr.setStringProperty("CLIENTADDRESS", session.getClientAddress());
        cr.setStringProperty("CLIENTNAME", session.getClientName());
        cr = includeSessionCounts(cr, sessions);
        cr.setStringProperty("CONNECTIONID", session.getConnectionID());
        cr.setStringProperty("DOMAINNAME", session.getDomainName());
        cr.setStringProperty("LOGGEDINASDOMAIN", session.getLoggedinAsDomain());
        cr.setStringProperty("FIRSTCONNECTTICK", Long.toString(session.getFirstConnectTime() * 1000L));
        cr.setStringProperty("LASTCONNECTTICK", Long.toString(session.getConnectTime() * 1000L));
        cr.setStringProperty("LASTDISCONNECTTICK", Long.toString(session.getDisconnectTime() * 1000L));
        cr.setStringProperty("LOCATIONID", session.getLocationID());
        cr.setStringProperty("LOGOFFTICK", Long.toString(session.getLogoffTime() * 1000L));
        cr.setStringProperty("PROTOCOL", session.getSessionProtocol());
        cr.setStringProperty("SESSIONGUID", session.getGuid());
        cr.setStringProperty("SESSIONID", session.getSessionID());
        SessionType sessionType = session.getSessionType();
        if (sessionType != null) {
            cr.setStringProperty("SESSIONTYPE", sessionType.toString());
        }
        cr.setStringProperty("STARTTICK", Long.toString(session.getStartTime() * 1000L));
        cr.setStringProperty("STARTTIME", Long.toString(session.getStartTime()));
        cr.setStringProperty("STATE", "Ended");
        cr.setStringProperty("USERDN", session.getUserDN());
        cr.setStringProperty("USERNAME", session.getUsername());
        cr.setStringProperty("LOGGEDINASUSER", session.getLoggedinAsUser());
        cr.setStringProperty("USERSID", session.getUserSID());
        cr.setMessageText("ENDED");

        return cr;
    }

    /**
     * Expiry of a pending session: every TICK property is fixed at "0" while STARTTIME keeps the
     * raw session start time; STATE and the text are PENDING_EXPIRED.
     */
    public static ComponentResponse sessionExpiredMessage(String ipAddress, String ip6Address, String poolDn,
            Session session, List<Session> sessions, String managed) {
        ComponentResponse cr = buildNotificationResponse(ipAddress, ip6Address, poolDn, managed);

        cr.setStringProperty("EVENTID", UUID.randomUUID().toString());
        cr.setStringProperty("APPIDHISTORY", session.getAppIdHistoryAsString());
        cr.setStringProperty("BROKERUSERSID", session.getUserSID());
        cr.setStringProperty("CLIENTADDRESS", session.getClientAddress());
        cr.setStringProperty("CLIENTNAME", session.getClientName());
        cr = includeSessionCounts(cr, sessions);
        cr.setStringProperty("CONNECTIONID", session.getConnectionID());
        cr.setStringProperty("DOMAINNAME", session.getDomainName());
        cr.setStringProperty("LOGGEDINASDOMAIN", session.getLoggedinAsDomain());
        cr.setStringProperty("FIRSTCONNECTTICK", "0");
        cr.setStringProperty("LASTCONNECTTICK", "0");
        cr.setStringProperty("LASTDISCONNECTTICK", "0");
        cr.setStringProperty("LOCATIONID", session.getLocationID());
        cr.setStringProperty("LOGOFFTICK", "0");
        cr.setStringProperty("PROTOCOL", session.getSessionProtocol());
        cr.setStringProperty("SESSIONGUID", session.getGuid());
        cr.setStringProperty("SESSIONID", session.getSessionID());
        SessionType sessionType = session.getSessionType();
        if (sessionType != null) {
            cr.setStringProperty("SESSIONTYPE", sessionType.toString());
        }
        cr.setStringProperty("STARTTICK", "0");
        cr.setStringProperty("STARTTIME", Long.toString(session.getStartTime()));
        cr.setStringProperty("STATE", "PENDING_EXPIRED");
        cr.setStringProperty("USERDN", session.getUserDN());
        cr.setStringProperty("USERNAME", session.getUsername());
        cr.setStringProperty("LOGGEDINASUSER", session.getLoggedinAsUser());
        cr.setStringProperty("USERSID", session.getUserSID());
        cr.setMessageText("PENDING_EXPIRED");

        return cr;
    }

    /**
     * Reports, for each application, the executable path from execPathList at the same index,
     * whether it is installed and its registered extensions. The two lists are read in parallel,
     * so execPathList needs at least applications.size() entries or get(i) throws
     * IndexOutOfBoundsException.
     */
    public static ComponentResponse verifyApplicationsResponse(String jmsMsgId, String serverDn, String dnsName,
            String poolDn, String ipAddress, String ip6Address, List<InstalledApplication> applications,
            List<String> execPathList) {
        ComponentResponse cr = buildResponse(jmsMsgId);
        StringBuilder xml = beginXmlResponse(null, serverDn, poolDn, dnsName, ipAddress, ip6Address);

        xml.append("   <APPSFOUND>" + applications.size() + "</APPSFOUND>");// Send the number of apps that will be checked for installation

        for (int i = 0; i < applications.size(); i++) {
            InstalledApplication app = applications.get(i);
            String executablePath = execPathList.get(i);
            xml.append("   <APPLICATION>");
            xml.append("      <APPEXECUTABLE>" + executablePath + "</APPEXECUTABLE>");
            // Only an executable path equal to the empty string counts as not installed; any other
            // value, including null, is reported as installed. Example: paths "C:\\a.exe" and ""
            // give true then false.
            if (!"".equals(app.getExecutablePath())) {
                xml.append("      <APPINSTALLED>true</APPINSTALLED>"); // Examine if the app is installed or not
            } else {
                xml.append("      <APPINSTALLED>false</APPINSTALLED>");
            }
            xml.append("      <REGISTERED-EXTENSIONS>");
            // getExtensions must return a non-null map; each key becomes VALUE and its mapped
            // string becomes FRIENDLYNAME.
            Map<String, String> extensions = app.getExtensions();
            for (String extension : extensions.keySet()) {
                xml.append("         <EXTENSION>");
                xml.append("           <VALUE>" + extension + "</VALUE>");
                xml.append("           <FRIENDLYNAME>" + extensions.get(extension) + "</FRIENDLYNAME>");
                xml.append("         </EXTENSION>");
            }
            xml.append("      </REGISTERED-EXTENSIONS>");
            xml.append("   </APPLICATION>");
        }
        endXmlResponse(xml);

        // The full reply XML is logged at debug level.
        log.debug("Sending response to VerifyApplications: " + xml);
        cr.setMessageText(xml.toString());
        return cr;
    }

    /**
     * Base for all agent-originated notifications: no reply ID, and the IPv4, IPv6, pool DN,
     * managed flag and fixed AGENTNOTIFICATION type set as properties; callers add event-specific
     * properties and text.
     */
    private static ComponentResponse buildNotificationResponse(String ipAddress, String ip6Address, String poolDn,
            String managed) {
        ComponentResponse response = buildResponse();
        response.setStringProperty("DYNAMICIP", ipAddress);
        response.setStringProperty("DYNAMICIP6", ip6Address);
        response.setStringProperty("POOLMESSAGETYPE", "AGENTNOTIFICATION");
        response.setStringProperty("VCMANAGED", managed);
        response.setStringProperty("POOLDN", poolDn);
        return response;
    }

    /**
     * Each call checks isMockJms at that moment, so toggling the flag changes the type of later
     * messages only.
     */
    private static ComponentResponse buildResponse() {
        return isMockJms ? new WrappedComponentResponse() : new ComponentResponse();
    }

    /**
     * Reply form: the request's JMS message ID is stored so the response can be matched to its
     * request.
     */
    private static ComponentResponse buildResponse(String jmsMsgId) {
        ComponentResponse response = buildResponse();
        response.setReplyToJMSMsgId(jmsMsgId);
        return response;
    }

    /**
     * Header with only the optional ID, always preceded by the XML declaration.
     */
    private static StringBuilder beginXmlResponse(String id) {
        return beginXmlResponse(id, true);
    }

    /**
     * Opens TERMINALRESPONSE and adds ID only when id is non-null. Prepending the declaration
     * creates a new builder, so callers must keep appending to the returned object, not to a
     * builder they created earlier.
     */
    private static StringBuilder beginXmlResponse(String id, boolean includePreamble) {
        StringBuilder xml = new StringBuilder();
        xml.append("<TERMINALRESPONSE>");
        if (id != null) {
            xml.append("   <ID>" + id + "</ID>");
        }
        if (includePreamble) {
            return insertXmlPreamble(xml);
        }
        return xml;
    }

    /**
     * Four-field header without address elements, with the declaration.
     */
    private static StringBuilder beginXmlResponse(String id, String serverDn, String poolDn, String dnsName) {
        return beginXmlResponse(id, serverDn, poolDn, dnsName, null, null, true);
    }

    /**
     * Header with optional address elements and the declaration; most replies start here.
     */
    private static StringBuilder beginXmlResponse(String id, String serverDn, String poolDn, String dnsName,
            String ipAddress, String ip6Address) {
        return beginXmlResponse(id, serverDn, poolDn, dnsName, ipAddress, ip6Address, true);
    }

    /**
     * Server DN, pool DN and DNS name elements are always written, and a null value becomes the
     * text "null"; the IPv4 and IPv6 elements are written only when non-null. The helper's
     * parameter order is id, serverDn, poolDn, dnsName, matching the element order.
     */
    private static StringBuilder beginXmlResponse(String id, String serverDn, String poolDn, String dnsName,
            String ipAddress, String ip6Address, boolean includePreamble) {
        StringBuilder xml = beginXmlResponse(id, includePreamble);
        xml.append("   <SERVERDN>" + serverDn + "</SERVERDN>");
        xml.append("   <SERVERPOOLDN>" + poolDn + "</SERVERPOOLDN>");
        xml.append("   <SERVERDNSNAME>" + dnsName + "</SERVERDNSNAME>");
        if (ipAddress != null) {
            xml.append("   <DYNAMICIPADDRESS>" + ipAddress + "</DYNAMICIPADDRESS>");
        }
        if (ip6Address != null) {
            xml.append("   <DYNAMICIP6ADDRESS>" + ip6Address + "</DYNAMICIP6ADDRESS>");
        }
        return xml;
    }

    /**
     * Appends the closing tag to the same builder and returns it, so callers may either ignore the
     * return value or chain on it.
     */
    private static StringBuilder endXmlResponse(StringBuilder xml) {
        xml.append("</TERMINALRESPONSE>");
        return xml;
    }

    /**
     * Returns a new builder holding the XML version declaration followed by the body text.
     */
    private static StringBuilder insertXmlPreamble(String body) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>");
        xml.append(body);
        return xml;
    }

    /**
     * Same as the String form, for a body already in a StringBuilder; the body is copied into the
     * new builder, which is what beginXmlResponse returns.
     */
    private static StringBuilder insertXmlPreamble(StringBuilder body) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>");
        xml.append(body);
        return xml;
    }
}
