/*
 * Gathers the APPEXECUTABLE text of each APPLICATION child of the XML root into
 * applicationExecutables. Any parse failure is logged and rethrown, so the constructor fails with
 * it.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class VerifyApplicationsRequest extends BrokerAgentRequest {
    private static Logger log = Logger.getLogger(VerifyApplicationsRequest.class);
    
    /**
     * parseXmlData appends to this list without clearing it, so repeated calls add to it.
     */
    public List<String> applicationExecutables = new ArrayList<String>();

    VerifyApplicationsRequest(ComponentMessage cm) throws Exception {
        super(cm);
        parseXmlData(cm.getMessageText());
    }

    public void parseXmlData(String xml) throws Exception {
        try {
            Element root = XmlUtils.getRootElementFromXmlString(xml);
            
            List<Element> appElements = XmlUtils.getChildElements(root, "APPLICATION");
            for (Element appElement : appElements) {
                Element exeElement = XmlUtils.getChildElement(appElement, "APPEXECUTABLE");
                // An APPLICATION without an APPEXECUTABLE child adds nothing to the list.
                if (exeElement != null) {
                    String exe = XmlUtils.getTextValue(exeElement);
                    applicationExecutables.add(exe);
                }
            }
            
        } catch (Exception e) {
            // Only the message is logged; the original exception is rethrown unchanged.
            log.error("Failed to parse VerifyApplicationsRequest: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public String toString() {
        return "VerifyApplicationsRequest [applicationExecutables=" + applicationExecutables + "]";
    }
}
