/*
 * Describes a request to launch an application in a session, built from either an XML broker
 * message or a JSON command node. The XML path reads ID, SESSIONID and USERDN from the root. It
 * then looks up each application setting under APPLICATION through getSubElement, which accepts
 * both named child elements and VALUE children tagged by NAME. It also reads an optional
 * load-balancing rule and a custom parameter list. The JSON path reads only the identity fields
 * and the basic application fields, so the LB rule and filePaths keep their defaults there.
 */
package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class StartProcessRequest extends BrokerAgentRequest {
    private static Logger log = Logger.getLogger(StartProcessRequest.class);
    public String id;
    public String sessionID;
    public String userDN;
    public String appExecutable;
    public String appId;
    /**
     * Defaults to 0, which isLbRulePresent treats as no rule; a blank COUNT also leaves it at 0.
     */
    public int appLbCount;
    public String appLbPattern;
    public String appStartDir;
    public String appArguments;
    /**
     * Null when no APPCUSTOMIZEDPARAMS element exists, and an empty list when it exists with no
     * VALUE children.
     */
    public List<String> filePaths = null;
    public boolean appMaximised;

    public StartProcessRequest(ComponentMessage cm) throws Exception {
        super(cm);
        parseXmlData(cm.getMessageText());
    }

    /*
    * jsonも、XMLも StartProcessRequestは同じdata階層にある
    */
    public StartProcessRequest(JsonNode commandNode) throws Exception {
        super(commandNode);
        parseJsonData(commandNode);
    }

    /**
     * Prints the raw fields whether or not a rule is present, e.g. "[Pattern:null, Count:0]" for a
     * request without one.
     */
    public String getLbRuleAsString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[Pattern:");
        sb.append(appLbPattern);
        sb.append(", Count:");
        sb.append(appLbCount);
        sb.append("]");
        return sb.toString();
    }

    public boolean isLbRulePresent() {
        // Both parts are needed: pattern "*.txt" with count 0 yields false, as does count 3 with a
        // blank pattern.
        if (StringUtils.isNotBlank(appLbPattern) && appLbCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the child Element with the given tag, or else the VALUE child
     * whose NAME attribute matches the tag
     * 
     * @param parent of this Element
     * @param tag    path
     * @return Element, or null if none is found
     * @throws Exception if a VALUE child has no NAME attribute
     */
    protected Element getSubElement(Element parent, String tag) throws Exception {
        if (parent == null) {
        	throw new IllegalArgumentException("Parent parameter is null");
        }
        // A direct child named after the tag takes precedence over any VALUE child with the same
        // NAME.
        Element e = XmlUtils.getChildElement(parent, tag);
        if (e != null) {
            return e;
        }
        List<Element> values = XmlUtils.getChildElements(parent, "VALUE");
        for (Element ce : values) {
            String name = XmlUtils.getElementAttribute(ce, "NAME");
            // A VALUE lacking NAME aborts the lookup with an exception, even if a later VALUE
            // would have matched.
            if (name == null) {
                throw new Exception("Failed to obtain attribute NAME from APPLICATION VALUE");
            }
            // Matching is case-insensitive: for tag APPID, <VALUE NAME="appId">x</VALUE> is
            // returned.
            if (name.equalsIgnoreCase(tag)) {
                return ce;
            }
        }

        log.warn("failed to find " + tag + " in " + parent.getName());
        return null;
    }

    private void parseXmlData(String xml) throws Exception {
        try {
            Element root = XmlUtils.getRootElementFromXmlString(xml);
            if (root == null) {
                throw new Exception("Failed to obtain root element from xml");
            }
            this.id = XmlUtils.getTextValue(root, "ID");
            this.sessionID = XmlUtils.getTextValue(root, "SESSIONID");
            this.userDN = XmlUtils.getTextValue(root, "USERDN");

            Element appElement = XmlUtils.getChildElement(root, "APPLICATION");
            if (appElement != null) {
                Element e = getSubElement(appElement, "APPEXECUTABLE");
                if (e != null)
                    appExecutable = XmlUtils.getTextValue(e);

                e = getSubElement(appElement, "APPID");
                if (e != null)
                    appId = XmlUtils.getTextValue(e);

                Element lbRuleElement = getSubElement(appElement, "LBRULE");
                if (lbRuleElement != null) {
                    e = getSubElement(lbRuleElement, "PATTERN");
                    if (e != null)
                        appLbPattern = XmlUtils.getTextValue(e);
                    e = getSubElement(lbRuleElement, "COUNT");
                    if (e != null) {
                        String val = null;
                        try {
                            val = XmlUtils.getTextValue(e);
                            if (StringUtils.isNotBlank(val)) {
                                appLbCount = Integer.parseInt(val);
                            }
                        } catch (NumberFormatException ex) {
                            throw new Exception("LBRULE COUNT is not a valid integer: " + val);
                        }
                    }
                }
                Element appCustomizedParamsBlock = getSubElement(appElement, "APPCUSTOMIZEDPARAMS");
                if (appCustomizedParamsBlock != null) {
                    List<Element> paramsList = XmlUtils.getChildElements(appCustomizedParamsBlock, "VALUE");
                    filePaths = new ArrayList<String>();
                    for (Element param : paramsList) {
                        // Keeps the VALUE order of the XML.
                        filePaths.add(XmlUtils.getTextValue(param));
                    }
                }

                e = getSubElement(appElement, "APPSTARTDIR");
                if (e != null)
                    appStartDir = XmlUtils.getTextValue(e);
                e = getSubElement(appElement, "APPARGUMENTS");
                if (e != null)
                    appArguments = XmlUtils.getTextValue(e);
                e = getSubElement(appElement, "APPMAXIMIZED");
                if (e != null) {
                    // Only the text "true" in any case sets true; any other text, or a missing
                    // element, leaves false.
                    appMaximised = Boolean.parseBoolean(XmlUtils.getTextValue(e));
                }

            }
        } catch (Exception e) {
            // Logs the failure message and rethrows the same exception, so the constructor still
            // fails.
            log.error("Failed to parse StartProcessRequest: " + e.getMessage());
            throw e;
        }

    }

    private void parseJsonData(JsonNode node) throws Exception {
        this.id = JsonUtils.getText(node, "ID");
        this.userDN = JsonUtils.getText(node, "USERDN");
        this.sessionID = JsonUtils.getText(node,"SESSIONID");
        JsonNode application = node.get("APPLICATION");
        this.appId = JsonUtils.getText(application,"APPID");
        this.appStartDir = JsonUtils.getText(application,"APPSTARTDIR");
        this.appArguments = JsonUtils.getText(application,"APPARGUMENTS");
        this.appExecutable =  JsonUtils.getText(application,"APPEXECUTABLE");
        // path() yields a missing node instead of null, and asBoolean on that node gives false, so
        // an absent APPMAXIMIZED means not maximised.
        this.appMaximised = application.path("APPMAXIMIZED").asBoolean();
    }

    public String toString() {
        // MQTT requests use the inherited mqttRequestToString. Other requests list the XML-derived
        // fields and leave out id.
        if (isMqttRequest) {
            return mqttRequestToString();
        }

        return "StartProcessRequest [sessionID=" + sessionID + "|userDN=" + userDN
                + "|appExecutable=" + appExecutable + "|appID=" + appId + "|appStartDir=" + appStartDir
                + "|appArguments=" + appArguments + "|appMaximised=" + appMaximised + "|appLbCount=" + appLbCount
                + "|appLbPattern=" + appLbPattern + "|filePaths=" + filePaths + "]";
    }

}
