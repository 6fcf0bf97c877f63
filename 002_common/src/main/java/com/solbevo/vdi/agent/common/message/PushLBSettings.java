/*
 * Builds a load-balancing settings push from a broker message: the constructor passes the message
 * to the base request, then parses its XML text into the CommonLBSettings instance held in lbs.
 * Each setting has its own element. A setting missing from the XML keeps whatever default
 * CommonLBSettings gives it. toString renders all seven values for logging.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import java.util.Optional;

import org.dom4j.Element;

public class PushLBSettings extends BrokerAgentRequest {
    private static Logger log = Logger.getLogger(PushLBSettings.class);
    /**
     * Created eagerly so the parser can assign into it field by field; it is never null for this
     * request.
     */
    public CommonLBSettings lbs = new CommonLBSettings();

    public PushLBSettings(ComponentMessage cm) throws Exception {
        super(cm);
        parseXmlData(cm.getMessageText());

    }

    /**
     * Only a failure to parse the root is logged here. A malformed number, such as "high" in
     * lb-cpuThreshold, throws NumberFormatException out of the constructor without a log entry.
     */
    private void parseXmlData(String xml) throws Exception {
        Element root = null;
        try {
            root = XmlUtils.getRootElementFromXmlString(xml);
        } catch (Exception e) {
            log.error("Failed to parse PushLBSettings: " + e.getMessage());
            throw e;
        }
        // Boolean.parseBoolean yields true only for "true" in any case, so "yes" or "1" sets false
        // rather than failing.
        Optional.ofNullable(XmlUtils.getTextValueOrNull(root, "lb-useCustomScript")).ifPresent(v -> lbs.useCustomScript = Boolean.parseBoolean(v));
        Optional.ofNullable(XmlUtils.getTextValueOrNull(root, "lb-includeSessionCount")).ifPresent(v -> lbs.includeSessionCount = Boolean.parseBoolean(v));
        Optional.ofNullable(XmlUtils.getTextValueOrNull(root, "lb-cpuThreshold")).ifPresent(v -> lbs.cpuThreshold = Integer.parseInt(v));
        Optional.ofNullable(XmlUtils.getTextValueOrNull(root, "lb-memThreshold")).ifPresent(v -> lbs.memThreshold = Integer.parseInt(v));
        Optional.ofNullable(XmlUtils.getTextValueOrNull(root, "lb-diskQueueLenThreshold")).ifPresent(v -> lbs.diskQueueLenThreshold = Double.parseDouble(v));
        Optional.ofNullable(XmlUtils.getTextValueOrNull(root, "lb-diskReadLatencyThreshold")).ifPresent(v -> lbs.diskReadLatencyThreshold = Double.parseDouble(v));
        Optional.ofNullable(XmlUtils.getTextValueOrNull(root, "lb-diskWriteLatencyThreshold")).ifPresent(v -> lbs.diskWriteLatencyThreshold = Double.parseDouble(v));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PushLBSettings [");
        sb.append("lb-useCustomScript:" + lbs.useCustomScript);
        sb.append("|lb-includeSessionCount:" + lbs.includeSessionCount);
        sb.append("|lb-cpuThreshold:" + lbs.cpuThreshold);
        sb.append("|lb-memThreshold:" + lbs.memThreshold);
        sb.append("|lb-diskQueueLenThreshold:" + lbs.diskQueueLenThreshold);
        sb.append("|lb-diskReadLatencyThreshold:" + lbs.diskReadLatencyThreshold);
        sb.append("|lb-diskWriteLatencyThreshold:" + lbs.diskWriteLatencyThreshold);
        sb.append("]");
        return sb.toString();
    }

}
