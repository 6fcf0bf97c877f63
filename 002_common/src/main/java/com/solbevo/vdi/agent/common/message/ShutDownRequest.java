/*
 * Reads the ID, FORCED and COMMAND elements of a shutdown request from the message XML as raw
 * strings.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;

import org.dom4j.Element;

public class ShutDownRequest extends BrokerAgentRequest {
    public String id;
    /**
     * Holds the raw FORCED text; no boolean conversion happens here.
     */
    public String force;
    public String command;

    /**
     * Package-private, so only code in this package can build one from a message.
     */
    ShutDownRequest(ComponentMessage cm) throws Exception {
        super(cm);
        parseXmlData(cm.getMessageText());
    }

    public void parseXmlData(String xml) throws Exception {
        Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
        this.id = XmlUtils.getTextValueOrNull(rootElement, "ID");
        this.force = XmlUtils.getTextValueOrNull(rootElement, "FORCED");
        this.command = XmlUtils.getTextValueOrNull(rootElement, "COMMAND");

    }

    /**
     * The id field is left out of this text.
     */
    public String toString() {
        return "ShutDownRequest [command=" + command + ", force=" + force + "]";
    }

}
