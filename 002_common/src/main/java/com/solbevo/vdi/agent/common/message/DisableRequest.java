package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;

import org.dom4j.Element;

public class DisableRequest extends BrokerAgentRequest
{

    /* xml data */
    public String id;
    /**
     * SUSPEND and RESET are kept as raw text; no boolean conversion is made here.
     */
    public String suspend;
    public String reset;

    /**
     * Constructor
     * 
     * @param cm the incoming message
     * @throws Exception if the message cannot be parsed
     */
    DisableRequest(ComponentMessage cm) throws Exception
    {
        super(cm);
        // The message properties are read by the base constructor before the body is parsed.
        parseXmlData(cm.getMessageText());
    }

    /**
     * Parse the incoming XML and store the data into the public fields
     * 
     * @param xmlClientRequest the incoming xml message
     * @throws Exception if the XML cannot be parsed
     */
    public void parseXmlData(String xmlClientRequest) throws Exception
    {

        Element rootElement = XmlUtils.getRootElementFromXmlString(xmlClientRequest);

        // Each field takes whatever getTextValueOrNull returns for its element, so an absent
        // element is not reported as an error.
        id = XmlUtils.getTextValueOrNull(rootElement, "ID");
        suspend = XmlUtils.getTextValueOrNull(rootElement, "SUSPEND");
        reset = XmlUtils.getTextValueOrNull(rootElement, "RESET");
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Disable");
        sb.append("[");
        sb.append("id:");
        sb.append(id);
        sb.append("|suspend:");
        sb.append(suspend);
        sb.append("|reset:");
        sb.append(reset);
        sb.append("]");

        return sb.toString();
    }
}
