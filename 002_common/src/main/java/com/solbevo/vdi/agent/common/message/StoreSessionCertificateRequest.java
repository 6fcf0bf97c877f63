/*
 * Carries a certificate SSO id and its certificate, read from either XML or JSON. XML counts as
 * having certificate data only when both elements exist; JSON always counts as having it. toString
 * prints the id but passes the certificate through Redact.renderID.
 */
package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.commonutils.Redact;

import org.dom4j.Element;

public class StoreSessionCertificateRequest extends BrokerAgentRequest {
    public boolean hasCertificateData = false;
    public String cssoId = null;
    public String cssoCert = null;

    StoreSessionCertificateRequest(ComponentMessage cm) throws Exception {
        super(cm);
        parseXmlData(cm.getMessageText());
    }
    
    public void parseXmlData(String xml) throws Exception {
        Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
        // Both elements are required. XML holding only CERTIFICATESSOID gives false, and both
        // values end as null.
        hasCertificateData = (rootElement.element("CERTIFICATESSOID") != null) 
                 && (rootElement.element("CERTIFICATE") != null);

        if (hasCertificateData) {
            cssoId = XmlUtils.getTextValueOrNull(rootElement, "CERTIFICATESSOID");
            cssoCert = XmlUtils.getTextValueOrNull(rootElement, "CERTIFICATE");
        } else {
            // Clearing here means rerunning parseXmlData on XML without certificate data drops any
            // values from an earlier parse.
            if (cssoId != null)
                cssoId = null;
            if (cssoCert != null)
                cssoCert = null;
        }
    }

    public StoreSessionCertificateRequest(JsonNode commandNode) {
        super(commandNode);
        parseJsonData(commandNode);
    }

    private void parseJsonData(JsonNode commandNode) {
        // The flag is set even if the node lacks the lowercase "id" and "certificate" keys, which
        // differ from the XML element names.
        hasCertificateData = true;
        cssoId = JsonUtils.getText(commandNode, "id");
        cssoCert = JsonUtils.getText(commandNode, "certificate");
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("StoreSessionCertificate");
        sb.append("[");
        if (hasCertificateData) {
            sb.append("certificateSsoId:");
            sb.append(cssoId);
            sb.append("|certificate:");
            // The certificate goes through Redact.renderID instead of being appended as is.
            sb.append(Redact.renderID(cssoCert));
        }
        sb.append("]");
        return sb.toString();
    }
}
