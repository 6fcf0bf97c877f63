/*
 * Parses a broker request to change agent log levels from XML. The request is either a reset or
 * one feature and level pair picked from the Features list. The constructor hands the message to
 * the base request, then fills id, reset, feature and logLevel. Any parse error is logged and
 * rethrown.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class SetAgentLogLevelRequest extends BrokerAgentRequest {
    private static Logger log = Logger.getLogger(SetAgentLogLevelRequest.class);
    public Map<String, String> params = new HashMap<String, String>();
    public String id;
    public String feature;
    public String logLevel;
    public boolean reset = false;

    public SetAgentLogLevelRequest(ComponentMessage cm) throws Exception {
        super(cm);
        parseXmlData(cm.getMessageText());

    }

    private void parseXmlData(String xml) throws Exception {
        try {
            Element root = XmlUtils.getRootElementFromXmlString(xml);
            id = XmlUtils.getTextValueOrNull(root, "ID");
            // A true Reset ends the parse early and leaves feature and logLevel null; toString
            // then prints only Reset=true.
            if (root.element("Reset") != null &&  XmlUtils.getBooleanValue(root, "Reset")) {
                reset = true;
                return;
            }
            Element features = root.element("Features");
            if (features != null) {
                List<Element> values = features.elements("VALUE");
                for (Element value : values) {
                    String featname = XmlUtils.getElementAttribute(value, "NAME");
                    // A VALUE named "all" (in any case) overrides the others and stops the scan;
                    // otherwise the first VALUE with a non-empty NAME wins. Example: NAME="net"
                    // followed by NAME="ALL" gives feature "all" with the level of the second
                    // VALUE.
                    if (StringUtils.equalsIgnoreCase(featname, "all")) {
                        feature = "all";
                        logLevel = XmlUtils.getTextValue(value);
                        break;
                    } else if (StringUtils.isEmpty(feature)) {
                        feature = featname;
                        logLevel = XmlUtils.getTextValue(value);
                    }
                }
                // Reached only when Features exists. A request with neither a Features element nor
                // a Reset parses without error and leaves feature null.
                if (StringUtils.isEmpty(feature)) {
                    log.error("Missing feature value");
                    throw new Exception("Missing feature value");
                }
            }

        } catch (Exception e) {
            log.error("Failed to parse SetAgentLogLevelRequest: " + e.getMessage());
            throw e;
        }

    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SetAgentLogLevelRequest [");
        if (reset)
            sb.append("Reset=true");
        else {
            sb.append("Feature=" + feature + ",");
            sb.append("LogLevel=" + logLevel);
        }
        sb.append("]");
        return sb.toString();
    }
}
