/*
 * Turns a broker's start-session command into public fields describing the user, the application
 * to launch, the display protocol and the session limits. The command arrives either as XML in a
 * component message or as a JSON command node. The XML constructor gets its root element from
 * handleSensitiveData, which also takes the JMS handler, and then runs parseXmlData. When that
 * root carries an encryptId element, only the encryption fields are read, encryptionDataExists
 * returns true and the user and session fields stay unset. toString builds a log line that shows
 * only the encryption state while the request still holds encrypted content.
 */
package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JMSHandler;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.Protocol;
import com.solbevo.vdi.agent.common.SessionType;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class StartSessionRequest extends BrokerAgentRequest {
    private static Logger log = Logger.getLogger(StartSessionRequest.class);

    public String id;
    /**
     * Replaced by the CONTEXT text of an _NDC_ block when the XML has one; the JSON path never
     * changes it.
     */
    public String ndcContext = "not supplied";

    /**
     * Set to true only by the XML path, and only when an encryptId element is present; requests
     * built from JSON always report false.
     */
    boolean encryptStateExists = false;
    public String encryptId;
    public String encryptState;
    /**
     * Read from the __JMS_ENCRYPTED__ element, and only in the encrypted branch of the XML parse.
     */
    public String jmsEncrypted;

    // Not set from XML when the request carries encryption data
    public String userDn;
    public String userGuid;
    public String brokerUserSid;
    public String userName;
    public String userPassword;
    public String domainName;
    public String connectionId;
    public String locationId;
    public String brokeringEndpointId;
    public String securityGatewayId;
    public SessionType sessionType;
    public String applicationExecutable;
    public String applicationId;
    public int applicationLbCount;             // This is the count of concurrent LB apps that we allow
    public String applicationLbPattern;        // This is the pattern we match on the cmdline of processes
    public String applicationStartDir;
    public String applicationArguments;
    public String applicationMaximised;
    public String smartCardPin;
    public String smartCardReader;
    /**
     * Stays null unless the XML has an APPCUSTOMIZEDPARAMS block. Then it holds the VALUE
     * children's text in document order, which is an empty list if there are no such children.
     */
    public List<String> filePaths = null;
    /**
     * -1 means no TTL was given or the given text failed to parse; requestTtl below follows the
     * same rule.
     */
    public long sessionTtl = -1;
    public int requestTtl = -1;
    public Map<String, String> clientInfo;
    public Map<String, String> policies;
    /**
     * The XML path falls back to RDP; the JSON path always sets BLAST.
     */
    public Protocol protocol;
    /**
     * Stays -1 unless the XML PROTOCOL block holds an EXTERNALPORT entry that parses as an int.
     */
    public int externalPort = -1;
    public String rdsLicenseData = null;
    public Map<String, String> certSsoData;
    public String hostPodId = null;
    public boolean isUnauthenticatedAccess;
    public boolean enableCollaboration;
    public boolean isPreLaunch;
    /**
     * Filled only from the JSON V2SESSIONCTX node; XML requests leave it null.
     */
    private Map<String, String> v2SessionCtx = null;

    /**
     * The handler is used only by handleSensitiveData, which must run before parsing because it
     * supplies the root element that parsing reads.
     */
    StartSessionRequest(ComponentMessage cm, JMSHandler handler) throws Exception {
        super(cm);
        Element rootElement = handleSensitiveData(cm, handler);
        parseXmlData(rootElement);
    }

    /**
     * The JSON path reads no encryption fields, so the request always counts as unencrypted and
     * every field is filled directly.
     */
    public StartSessionRequest(JsonNode commandNode) {
        super(commandNode);
        parseJsonData(commandNode);
    }

    public boolean encryptionDataExists() {
        return encryptStateExists;
    }

    /**
     * A pattern of "app.exe" with count 2 gives "[Pattern:app.exe, Count:2]"; a request without an
     * LBRULE gives "[Pattern:null, Count:0]".
     */
    public String getLbRuleAsString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[Pattern:");
        sb.append(applicationLbPattern);
        sb.append(", Count:");
        sb.append(applicationLbCount);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Both parts are needed: a pattern with COUNT "0" or a blank COUNT yields false, as does a
     * positive count with a whitespace-only pattern.
     */
    public boolean isLbRulePresent() {
        if (StringUtils.isNotBlank(applicationLbPattern) && (applicationLbCount > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The SID of the user as the broker knows it, or null when the request carries none.
     */
    public String getBrokerUserSid() {
        return brokerUserSid;
    }

    public Map<String, String> getCertSsoData() {
        return certSsoData;
    }
    
    public Map<String, String> getV2SessionCtx() {
        return v2SessionCtx;
    }

    /**
     * Fields are not reset first, so on a repeated call any value the new XML does not set keeps
     * its previous content.
     */
    public void parseXmlData(String xml) throws Exception {
        Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
        parseXmlData(rootElement);
    }

    private void parseXmlData(Element rootElement) throws Exception {
        Element ndcBlock = rootElement.element("_NDC_");
        if (ndcBlock != null) {
            ndcContext = XmlUtils.getTextValueOrNull(ndcBlock, "CONTEXT");
        }

        // The ID is read before the branch, so encrypted and plain requests both carry it.
        id = XmlUtils.getTextValueOrNull(rootElement, "ID");
        
        // if we have an encryptId field we are encrypted
        if (rootElement.element("encryptId") != null) {
            encryptId = XmlUtils.getTextValueOrNull(rootElement, "encryptId");
            encryptState = XmlUtils.getTextValueOrNull(rootElement, "encryptState");
            jmsEncrypted = XmlUtils.getTextValueOrNull(rootElement, "__JMS_ENCRYPTED__");
            // From here on encryptionDataExists reports true; toString also reads this flag.
            encryptStateExists = true;
        } else {
            userDn = XmlUtils.getTextValueOrNull(rootElement, "USERDN");
            brokerUserSid = XmlUtils.getTextValueOrNull(rootElement, "BROKERUSERSID");
            userGuid = XmlUtils.getTextValueOrNull(rootElement, "USERGUID");
            userName = XmlUtils.getTextValueOrNull(rootElement, "USERNAME");
            userPassword = XmlUtils.getTextValueOrNull(rootElement, "PASSWORD");

            // Domain name is optional; an empty DOMAINNAME element is ignored
            if (rootElement.element("DOMAINNAME") != null && !rootElement.element("DOMAINNAME").getTextTrim().isEmpty()) {
                domainName = XmlUtils.getTextValue(rootElement, "DOMAINNAME");
            }

            connectionId = XmlUtils.getTextValueOrNull(rootElement, "CONNECTIONID");
            locationId = XmlUtils.getTextValueOrNull(rootElement, "LOCATIONID");
            brokeringEndpointId = XmlUtils.getTextValueOrNull(rootElement, "BROKERINGENDPOINTID");
            securityGatewayId = XmlUtils.getTextValueOrNull(rootElement, "SECURITYGATEWAYID");
            smartCardPin = XmlUtils.getTextValueOrNull(rootElement, "SMARTCARDPIN");
            smartCardReader = XmlUtils.getTextValueOrNull(rootElement, "SMARTCARDREADER");

            // A SESSIONTTL of "abc" is caught and logged, and sessionTtl keeps its current value,
            // which is -1 on a fresh request.
            if (rootElement.element("SESSIONTTL") != null) {
                String ttl = XmlUtils.getTextValueOrNull(rootElement, "SESSIONTTL");
                try {
                    sessionTtl = Long.parseLong(ttl);
                } catch (Exception e) {
                    log.error("Failed to parse the SESSIONTTL property from start session request." + ttl, e);
                }
            }

            if (rootElement.element("REQUESTTTL") != null) {
                String ttl = XmlUtils.getTextValueOrNull(rootElement, "REQUESTTTL");
                try {
                    requestTtl = Integer.parseInt(ttl);
                } catch (Exception e) {
                    log.error("Failed to parse the REQUESTTTL property from start session request." + ttl, e);
                }
            }
            
            if (rootElement.element("SESSIONTYPE") != null) {
                String s = XmlUtils.getTextValueOrNull(rootElement, "SESSIONTYPE");
                // For robustness handle all these  Desktop, app, App, APP
                sessionType = SessionType.stringToSessionType(s.toUpperCase());
            } else {
                // Default to a desktop session when no type is given
                sessionType = SessionType.DESKTOP;
            }

            Element applicationBlock = rootElement.element("APPLICATION");
            if (applicationBlock != null) {
                // Each application setting is looked up by key in the map built from the block; a
                // key missing from the map leaves its field null.
                Map<String, String> kvps = XmlUtils.getAttributeAndElementValueMap(applicationBlock, "VALUE", "NAME");

                applicationExecutable = kvps.get("APPEXECUTABLE");
                applicationId = kvps.get("APPID");
                applicationStartDir = kvps.get("APPSTARTDIR");
                applicationArguments = kvps.get("APPARGUMENTS");
                applicationMaximised = kvps.get("APPMAXIMIZED");

                Element lbRuleBlock = applicationBlock.element("LBRULE");
                if (lbRuleBlock != null) {
                    kvps = XmlUtils.getAttributeAndElementValueMap(lbRuleBlock, "VALUE", "NAME");
                    applicationLbPattern = kvps.get("PATTERN");
                    String val = null;

                    // Unlike the TTLs, a non-integer COUNT aborts the whole parse with an
                    // Exception. A blank COUNT is skipped and leaves the count at 0, so
                    // isLbRulePresent returns false.
                    try {
                        val = kvps.get("COUNT");
                        if (StringUtils.isNotBlank(val)) {
                            applicationLbCount = Integer.parseInt(val);
                        }
                    } catch (NumberFormatException e) {
                        throw new Exception("LBRULE COUNT is not a valid integer: " + val);
                    }
                }

                Element appCustomizedParamsBlock = applicationBlock.element("APPCUSTOMIZEDPARAMS");
                if (appCustomizedParamsBlock != null) {

                    // getStringValue takes the full text of each VALUE element, so each entry
                    // becomes one item of filePaths.
                    List<Element> paramList = XmlUtils.getChildElements(appCustomizedParamsBlock, "VALUE");
                    filePaths = new ArrayList<>();
                    for (int i = 0; i < paramList.size(); i++) {
                        String value = paramList.get(i).getStringValue();
                        filePaths.add(value);
                    }
                }
            }

            Element clientInfoBlock = rootElement.element("CLIENTINFO");
            if (clientInfoBlock != null) {
                clientInfo = XmlUtils.getAttributeAndElementValueMap(clientInfoBlock, "VALUE", "NAME");
            }

            Element policiesBlock = rootElement.element("POLICIES");
            if (policiesBlock != null) {
                policies = XmlUtils.getAttributeAndElementValueMap(policiesBlock, "VALUE", "NAME");
            }

            Element protocolBlock = rootElement.element("PROTOCOL");
            // Setting RDP before checking the block means a missing block, a block without NAME
            // and an unrecognised NAME all end as RDP.
            protocol = Protocol.RDP;
            if (protocolBlock != null) {
                Map<String, String> protocols = XmlUtils.getAttributeAndElementValueMap(protocolBlock,
                        "VALUE", "NAME");
                if (protocols.containsKey("NAME")) {
                    try {
                        protocol = Protocol.fromString(protocols.get("NAME"));
                    } catch (IllegalArgumentException e) {
                        protocol = Protocol.RDP;
                    }
                }
                if (protocols.containsKey("EXTERNALPORT")) {
                    try {
                        // An unparsable port is logged and externalPort keeps -1.
                        externalPort = Integer.parseInt(protocols.get("EXTERNALPORT"));
                    } catch (NumberFormatException e) {
                        log.error("Invalid external port of blast protocol: ",
                                new Object[]{protocols.get("EXTERNALPORT")});
                    }
                }
            }

            rdsLicenseData = XmlUtils.getTextValueOrNull(rootElement, "RDSLICENSEDATA");
            if (rootElement.element("CERTIFICATEAUTH") != null) {
                Element cssoBlock = rootElement.element("CERTIFICATEAUTH");
                // certSsoData stays null unless the CERTIFICATEAUTH element exists.
                certSsoData = XmlUtils.getAttributeAndElementValueMap(cssoBlock, "VALUE", "NAME");
            }

            String unauthenticatedAccessValue = XmlUtils.getTextValueOrNull(rootElement, "UNAUTHENTICATEDACCESS");
            // Boolean.parseBoolean gives true only for "true" in any case; a missing element
            // yields null and so false. The two flags below follow the same rule.
            isUnauthenticatedAccess = Boolean.parseBoolean(unauthenticatedAccessValue);

            String preLaunch = XmlUtils.getTextValueOrNull(rootElement, "PRELAUNCH");
            isPreLaunch = Boolean.parseBoolean(preLaunch);
            
            String collaborationEnabledValue = XmlUtils.getTextValueOrNull(rootElement, "COLLABORATIONENABLED");
            enableCollaboration = Boolean.parseBoolean(collaborationEnabledValue);
            
            hostPodId = XmlUtils.getTextValueOrNull(rootElement, "HOSTPODID");
            
        }
    }

    /**
     * Reads a flat command node. There is no encrypted branch, no LB rule, no file paths, no TTLs
     * and no external port, so those fields keep their defaults.
     */
    private void parseJsonData(JsonNode commandNode) {
        id = JsonUtils.getText(commandNode, "ID");
        userDn = JsonUtils.getText(commandNode, "USERDN");
        brokerUserSid = JsonUtils.getText(commandNode, "BROKERUSERSID");
        userGuid = JsonUtils.getText(commandNode, "USERGUID");
        userName = JsonUtils.getText(commandNode, "USERNAME");
        userPassword = JsonUtils.getText(commandNode, "PASSWORD");
        domainName = JsonUtils.getText(commandNode, "DOMAINNAME");

        // Without a domain name, take everything after the first '@' of the user name
        if (StringUtils.isEmpty(domainName)) {
            int index = userName.indexOf("@");
            if (index != -1) {
                // For example, a user name of "user@DOMAIN" with no DOMAINNAME yields "DOMAIN"; a
                // name without '@' leaves domainName empty or null.
                domainName = userName.substring(index + 1, userName.length());
            }
        }

        JsonNode clientInfoNode = commandNode.get("CLIENTINFO");
        // The session type comes from the client info node, and unlike the XML path the text is
        // not upper-cased first.
        String sessionTypeString = JsonUtils.getText(clientInfoNode, "Launch_SessionType");
        if (sessionTypeString == null) {
            this.sessionType = SessionType.DESKTOP;
        } else {
            this.sessionType = SessionType.stringToSessionType(sessionTypeString);
        }

        clientInfo = JsonUtils.getMap(clientInfoNode);

        // Pass the broker's user name and domain on through the client info
        clientInfo.put("Broker_DomainName", domainName);
        clientInfo.put("Broker_UserName", userName);

        policies = JsonUtils.getMap(commandNode.get("POLICIES"));
        // JSON requests always use BLAST, whatever the client info or policies say.
        protocol = Protocol.BLAST;
        
        if (commandNode.has("APPLICATION")) {
            JsonNode application = commandNode.get("APPLICATION");
            applicationId = JsonUtils.getText(application, "APPID");
            applicationStartDir = JsonUtils.getText(application, "APPSTARTDIR");
            applicationArguments = JsonUtils.getText(application, "APPARGUMENTS");
            applicationExecutable = JsonUtils.getText(application, "APPEXECUTABLE");
            applicationMaximised = JsonUtils.getText(application, "APPMAXIMIZED");
        }

        if(commandNode.has("CERTIFICATEAUTH")) {
            this.certSsoData = JsonUtils.getMap(commandNode.get("CERTIFICATEAUTH"));
        }
        
        // Only JSON requests fill v2SessionCtx; without the node the getter returns null.
        if(commandNode.has("V2SESSIONCTX")) {
            this.v2SessionCtx = JsonUtils.getMap(commandNode.get("V2SESSIONCTX"));
        }
    }

    @Override
    public String toString() {
        // userPassword and smartCardPin are never written to the output.
        StringBuffer sb = new StringBuffer();
        sb.append("StartSession");
        sb.append("[");
        sb.append("id:");
        sb.append(id);
        if (encryptStateExists) {
            sb.append("|encryptId:");
            sb.append(encryptId);
        }
        // An encrypted request whose encryptState is anything other than "data" (in any case)
        // prints only that state. A request that is not encrypted, or whose state is "DATA",
        // prints the full field list.
        if (encryptStateExists && !"data".equalsIgnoreCase(encryptState)) {
            // Only the encryption state is shown while the fields are still encrypted
            sb.append("|encryptState:");
            sb.append(encryptState);
        } else {
            sb.append("|userDn:");
            sb.append(userDn);
            sb.append("|userName:");
            sb.append(userName);
            sb.append("|domainName:");
            sb.append(domainName);
            sb.append("|sessionType:");
            sb.append(sessionType);
            sb.append("|connectionId:");
            sb.append(connectionId);
            sb.append("|locationId:");
            sb.append(locationId);
            sb.append("|brokeringEndpointId:");
            sb.append(brokeringEndpointId);
            sb.append("|securityGatewayId:");
            sb.append(securityGatewayId);
            sb.append("|ndcContext:");
            sb.append(ndcContext);
            sb.append("|protocol:");
            sb.append(protocol.toString());
            sb.append("|externalPort:");
            sb.append(externalPort);
            sb.append("|appId:");
            sb.append(applicationId);
            sb.append("|appLbPattern:");
            sb.append(applicationLbPattern);
            sb.append("|appLbCount:");
            sb.append(applicationLbCount);
            sb.append("|appExec:");
            sb.append(applicationExecutable);
            sb.append("|appStartDir:");
            sb.append(applicationStartDir);
            sb.append("|appArgs:");
            sb.append(applicationArguments);
            sb.append("|filePaths:");
            sb.append(filePaths);
            sb.append("|appMaxed:");
            sb.append(applicationMaximised);
            sb.append("|sessionTtl:");
            sb.append(sessionTtl);
            sb.append("|requestTtl:");
            sb.append(requestTtl);
            sb.append("|userGuid:");
            sb.append(userGuid);
            sb.append("|certSsoData:");
            sb.append(certSsoData);
            sb.append("|isPreLaunch:");
            sb.append(isPreLaunch);
            sb.append("|isUnauthenticatedAccess:");
            sb.append(isUnauthenticatedAccess);
            sb.append("|enableCollaboration:");
            sb.append(enableCollaboration);
            // hostPodId is printed only when set, so most lines omit it.
            if(hostPodId != null) {
            	 sb.append("|hostPodId:");
                 sb.append(hostPodId);
            }
           
        }
        sb.append("]");
        return sb.toString();
    }
}
