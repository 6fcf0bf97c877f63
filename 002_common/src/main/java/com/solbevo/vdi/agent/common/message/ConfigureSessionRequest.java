/*
 * Reads a configure-session request from a ComponentMessage. The base constructor copies the
 * message properties, then the XML body fills the ID, session ID, user DN, pre-launch flag and
 * optional NDC context. Parse errors propagate out of the constructor.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

/**
 * Configure Session request handler
 */
public class ConfigureSessionRequest extends BrokerAgentRequest
{

    private static Logger log = Logger.getLogger(ConfigureSessionRequest.class);

    /* xml data */
    public String id;
    /**
     * This default survives only when there is no _NDC_ block. When the block is present, it is
     * replaced by whatever the CONTEXT lookup returns.
     */
    public String ndcContext = "not supplied";
    public String sessionId;
    public boolean preLaunch;
    public String userDn;

    ConfigureSessionRequest(ComponentMessage cm) throws Exception
    {
        super(cm);
        parseXmlData(cm.getMessageText());
    }

    public void parseXmlData(String xmlClientRequest) throws Exception
    {

        Element rootElement = XmlUtils.getRootElementFromXmlString(xmlClientRequest);

        // get the _NDC_ block if it exists
        Element ndcBlock = rootElement.element("_NDC_");

        if (ndcBlock != null) {
            ndcContext = XmlUtils.getTextValueOrNull(ndcBlock, "CONTEXT");
        }

        id = XmlUtils.getTextValueOrNull(rootElement, "ID");
        sessionId = XmlUtils.getTextValueOrNull(rootElement, "SESSIONID");
        userDn = XmlUtils.getTextValueOrNull(rootElement, "USERDN");
        // parseBoolean gives true only for "true" in any case; a missing element or any other text
        // gives false.
        preLaunch = Boolean.parseBoolean(XmlUtils.getTextValueOrNull(rootElement, "PRELAUNCH"));
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // The string lists every parsed field, and null values appear as "null".
        sb.append("ConfigureSession");
        sb.append("[");
        sb.append("id:");
        sb.append(id);
        sb.append("|sessionId:");
        sb.append(sessionId);
        sb.append("|userDn:");
        sb.append(userDn);
        sb.append("|ndcContext:");
        sb.append(ndcContext);
        sb.append("|preLaunch:");
        sb.append(preLaunch);
        sb.append("]");

        return sb.toString();
    }
}
