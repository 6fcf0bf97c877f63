/*
 * Parses a broker's start-shadow-session XML into fields naming the user, the target session GUID
 * and the display protocol. The constructor passes the message text straight to parseXmlData;
 * there is no encryption branch and no JSON form. toString lists every field together with the
 * inherited jmsMessageId.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.Protocol;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

import org.dom4j.Element;

public class StartShadowSessionRequest extends BrokerAgentRequest {
    private static Logger log = Logger.getLogger(StartShadowSessionRequest.class);

    public String id;
    /**
     * Replaced by the _NDC_ block's CONTEXT text when that block is present.
     */
    public String ndcContext = "not supplied";

    public String userDn;
    public String userName;
    public String domainName;
    public Protocol protocol;
    public String brokerUserSid;
    public String sessionGuid;

    StartShadowSessionRequest(ComponentMessage cm) throws Exception {
        super(cm);
        parseXmlData(cm.getMessageText());
    }

    public void parseXmlData(String xml) throws Exception {
        Element rootElement = XmlUtils.getRootElementFromXmlString(xml);

        Element ndcBlock = rootElement.element("_NDC_");
        if (ndcBlock != null) {
            ndcContext = XmlUtils.getTextValueOrNull(ndcBlock, "CONTEXT");
        }

        id = XmlUtils.getTextValueOrNull(rootElement, "ID");
        userDn = XmlUtils.getTextValueOrNull(rootElement, "USERDN");
        userName = XmlUtils.getTextValueOrNull(rootElement, "USERNAME");

        // sessionGuid identifies the session to shadow; it is null when the element is absent.
        sessionGuid = XmlUtils.getTextValueOrNull(rootElement, "SESSIONGUID");
        brokerUserSid = XmlUtils.getTextValueOrNull(rootElement, "BROKERUSERSID");

        // An absent or whitespace-only DOMAINNAME leaves domainName null.
        if (rootElement.element("DOMAINNAME") != null && !rootElement.element("DOMAINNAME").getTextTrim().isEmpty()) {
            domainName = XmlUtils.getTextValue(rootElement, "DOMAINNAME");
        }

        Element protocolBlock = rootElement.element("PROTOCOL");
        // RDP covers a missing PROTOCOL block, a missing NAME and a NAME that Protocol.fromString
        // rejects. Only NAME is read here; any external port is ignored.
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
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("StartShadowSession");
        sb.append("[");
        sb.append("jmsMessageId:");
        sb.append(jmsMessageId);
        sb.append("|id:");
        sb.append(id);

        sb.append("|userDn:");
        sb.append(userDn);
        sb.append("|userName:");
        sb.append(userName);
        sb.append("|domainName:");
        sb.append(domainName);
        sb.append("|ndcContext:");
        sb.append(ndcContext);
        sb.append("|protocol:");
        sb.append(protocol.toString());
        sb.append("|brokerUserSid:");
        sb.append(brokerUserSid);
        sb.append("|sessionGuid:");
        sb.append(sessionGuid);
        sb.append("]");

        return sb.toString();
    }

}
