/*
 * Represents a reconfiguration command that arrives either as an XML broker message or as a JSON
 * command node, and each constructor fills a different subset of the public fields. The XML path
 * carries server and pool names, session timing, broker keys and TLS settings. The JSON path
 * carries the pool display name, idle timeout, usage sharing, the eSURL value, an optional DEM
 * path and optional load-balancing thresholds. Fields the chosen format does not read stay null.
 * toString chooses its layout by the inherited isMqttRequest flag rather than by which constructor
 * ran.
 */
package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import java.util.Optional;

import org.dom4j.Element;

/**
 * Defines a Reconfigure Request
 */
public class ReconfigureRequest extends BrokerAgentRequest {
    private static Logger log = Logger.getLogger(ReconfigureRequest.class);
    /**
     * Values are kept as raw text exactly as received; this class does not convert or validate
     * these string fields.
     */
    public String id;
    public String serverDn;
    public String newPoolDn;
    public String asyncSessionSeconds;
    public String msMode;
    public String disconnectTimeout;
    public String brokerPublicKey;
    public String brokers;
    public String maxSessions;
    public String emptySessionLogoff;
    public String emptySessionTimeout;
    public String preLaunchSessionTimeout;
    public String clientCipherSuites;
    public String namedGrps;
    public String thumbprintAlgos;
    public String clientSigSchemes;
    public String certSigAlgo;
    public String preferredThumbprintAlgo;
    public String clientProtocols;
    public String noManagedCert;
    public String poolDisplayName;
    public String eSURL;
    public String productUsageSharingEnabled;
    public String idleTimeout;
    /**
     * -1 marks that no load-balancing change threshold was received, and toString uses it to
     * decide whether to print the lbs block. It is set only by the JSON path, when
     * lb-changeThreshold has non-null text.
     */
    public int changeThreshold = -1;
    /**
     * Stays null for XML requests and for JSON without an lb-changeThreshold key; a
     * CommonLBSettings is created only inside that branch.
     */
    public CommonLBSettings lbs = null;
    /**
     * Null means no DEMCONFIGPATH key arrived in the JSON command.
     */
    public String demConfigPath = null;

    public ReconfigureRequest(ComponentMessage cm) throws Exception {
        super(cm);
        String xml = cm.getMessageText();
        // Parse failures of the XML are not caught here and propagate out of the constructor.
        Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
        this.id = XmlUtils.getTextValueOrNull(rootElement, "ID");
        this.serverDn = XmlUtils.getTextValueOrNull(rootElement, "SERVERDN");
        this.newPoolDn = XmlUtils.getTextValueOrNull(rootElement, "POOLDN");
        this.asyncSessionSeconds = XmlUtils.getTextValueOrNull(rootElement, "ASYNCSESSIONSECONDS");
        this.msMode = XmlUtils.getTextValueOrNull(rootElement, "MSMODE");
        this.disconnectTimeout = XmlUtils.getTextValueOrNull(rootElement, "DISCONNECTTIMEOUT");
        this.brokerPublicKey = XmlUtils.getTextValueOrNull(rootElement, "BROKERPUBLICKEY");
        // BROKERS is read through dom4j's element lookup rather than the helper. The result is
        // null when the element is absent, and otherwise its text, which is empty for an empty
        // element.
        Element brokersElement = rootElement.element("BROKERS");
        this.brokers = brokersElement == null ? null : brokersElement.getText();
        this.maxSessions = XmlUtils.getTextValueOrNull(rootElement, "MAXSESSIONS");
        this.emptySessionLogoff = XmlUtils.getTextValueOrNull(rootElement, "EMPTYSESSIONLOGOFF");
        this.emptySessionTimeout = XmlUtils.getTextValueOrNull(rootElement, "EMPTYSESSIONTIMEOUT");
        this.preLaunchSessionTimeout = XmlUtils.getTextValueOrNull(rootElement, "PRELAUNCHSESSIONTIMEOUT");
        this.clientCipherSuites = XmlUtils.getTextValueOrNull(rootElement, "CLIENTCIPHERSUITES");
        this.namedGrps = XmlUtils.getTextValueOrNull(rootElement, "NAMEDGRPS");
        this.thumbprintAlgos = XmlUtils.getTextValueOrNull(rootElement, "THUMBPRINTALGOS");
        this.clientSigSchemes = XmlUtils.getTextValueOrNull(rootElement, "CLIENTSIGSCHEMES");
        this.certSigAlgo = XmlUtils.getTextValueOrNull(rootElement, "CERTSIGALGO");
        this.clientProtocols = XmlUtils.getTextValueOrNull(rootElement, "CLIENTPROTOCOLS");
        this.preferredThumbprintAlgo = XmlUtils.getTextValueOrNull(rootElement, "PREFERREDTHUMBPRINTALGO");
        this.noManagedCert = XmlUtils.getTextValueOrNull(rootElement, "NOMANAGEDCERT");

    }

    /**
     * JSON counterpart: it reads the same upper-case keys for the session settings shared with
     * XML, plus the keys only this format carries.
     */
    public ReconfigureRequest(JsonNode commandNode) {
        super(commandNode);
        parseJsonData(commandNode);
    }

    /*
     * parse reconfigureRequest from json data
     */
    private void parseJsonData(JsonNode commandNode) {
        this.id = JsonUtils.getText(commandNode,"ID");
        this.emptySessionLogoff = JsonUtils.getText(commandNode,"EMPTYSESSIONLOGOFF");
        this.preLaunchSessionTimeout = JsonUtils.getText(commandNode,"PRELAUNCHSESSIONTIMEOUT");
        this.disconnectTimeout = JsonUtils.getText(commandNode,"DISCONNECTTIMEOUT");
        this.maxSessions = JsonUtils.getText(commandNode,"MAXSESSIONS");
        this.emptySessionTimeout = JsonUtils.getText(commandNode,"EMPTYSESSIONTIMEOUT");
        this.poolDisplayName = JsonUtils.getText(commandNode,"POOLDISPLAYNAME");
        this.idleTimeout = JsonUtils.getText(commandNode,"IDLETIMEOUT");
        this.eSURL = JsonUtils.getText(commandNode,"ESURL");
        this.productUsageSharingEnabled = JsonUtils.getText(commandNode,"PRODUCTUSAGESHARINGENABLED");

        // has() tests key presence, so a key present with a JSON null still enters this branch;
        // demConfigPath then gets whatever JsonUtils.getText returns for it.
        if( commandNode.has("DEMCONFIGPATH")) {
            this.demConfigPath = JsonUtils.getText(commandNode,"DEMCONFIGPATH");
        }

        // The lb-changeThreshold key gates the whole load-balancing group, and without it the
        // other lb- keys are ignored even if present. Example: {"lb-cpuThreshold":"80"} alone
        // leaves lbs null and changeThreshold at -1.
        if( commandNode.has("lb-changeThreshold")) {
            lbs = new CommonLBSettings();
            // Integer.parseInt throws NumberFormatException on non-numeric text such as "5%", and
            // this constructor does not catch it.
            Optional.ofNullable(JsonUtils.getText(commandNode,"lb-changeThreshold")).ifPresent(v -> changeThreshold = Integer.parseInt(v));
            Optional.ofNullable(JsonUtils.getText(commandNode,"lb-cpuThreshold")).ifPresent(v -> lbs.cpuThreshold = Integer.parseInt(v));
            Optional.ofNullable(JsonUtils.getText(commandNode,"lb-memThreshold")).ifPresent(v -> lbs.memThreshold = Integer.parseInt(v));
            Optional.ofNullable(JsonUtils.getText(commandNode,"lb-diskQueueLenThreshold")).ifPresent(v -> lbs.diskQueueLenThreshold = Double.parseDouble(v));
            Optional.ofNullable(JsonUtils.getText(commandNode,"lb-diskReadLatencyThreshold")).ifPresent(v -> lbs.diskReadLatencyThreshold = Double.parseDouble(v));
            Optional.ofNullable(JsonUtils.getText(commandNode,"lb-diskWriteLatencyThreshold")).ifPresent(v -> lbs.diskWriteLatencyThreshold = Double.parseDouble(v));

            Optional.ofNullable(JsonUtils.getText(commandNode,"lb-includeSessionCount")).ifPresent(v -> lbs.includeSessionCount = Boolean.parseBoolean(v));
            Optional.ofNullable(JsonUtils.getText(commandNode,"lb-useCustomScript")).ifPresent(v -> lbs.useCustomScript = Boolean.parseBoolean(v));
        }
    }

    public String toString() {
        if (isMqttRequest) {
            String value = "Reconfigure[id:" + id + "|poolDisplayName:" + poolDisplayName
                    + "|productUsageSharingEnabled:" + productUsageSharingEnabled + "|eSURL:" + eSURL
                    + "|disconnectTimeout:" + disconnectTimeout + "|emptySessionTimeout:" + emptySessionTimeout
                    + "|emptySessionLogoff:" + emptySessionLogoff + "|idleTimeout:" + idleTimeout
                    + "|preLaunchSessionTimeout:" + preLaunchSessionTimeout + "|maxSessions:" + maxSessions;
            // Example: with lb-changeThreshold "10", the text gains "|lb-ChangeThreshold:10"
            // followed by the seven settings read from lbs.
            if (changeThreshold != -1) {
                value += "|lb-ChangeThreshold:"+changeThreshold;
                value += "|lb-CpuThreshold :"+lbs.cpuThreshold;
                value += "|lb-MemThreshold :"+lbs.memThreshold;
                value += "|lb-DiskQueueLenThreshold :"+lbs.diskQueueLenThreshold;
                value += "|lb-DiskReadLatencyThreshold :"+lbs.diskReadLatencyThreshold;
                value += "|lb-DiskWriteLatencyThreshold :"+lbs.diskWriteLatencyThreshold;
                value += "|lb-IncludeSessionCount :"+lbs.includeSessionCount;
                value += "|lb-UseCustomScript:"+lbs.useCustomScript;
            }
            if (demConfigPath != null) {
                value += "|demConfigPath:"+ demConfigPath;
            }

            value += "]";
            return value;
        } else {
            return "Reconfigure[id:" + id + "|serverdn:" + serverDn + "|pooldn:" + newPoolDn
                    + "|asyncsessionseconds:" + asyncSessionSeconds + "|msmode:" + msMode + "|disconnecttimeout:"
                    + disconnectTimeout + "|emptysessionlogoff:" + emptySessionLogoff + "|emptysessiontimeout:"
                    + emptySessionTimeout + "|prelaunchsessiontimeout:" + preLaunchSessionTimeout + "|maxsessions:"
                    + maxSessions + "|brokerPublicKey:" + brokerPublicKey + "|brokers:" + brokers
                    + "|clientCipherSuites: " + clientCipherSuites + "|namedGrps: " + namedGrps + "|thumbprintAlgos: "
                    + thumbprintAlgos + "|clientSigSchemes: " + clientSigSchemes + "|certSigAlgo: " + certSigAlgo
                    + "|preferredThumbprintAlgo: " + preferredThumbprintAlgo + "|clientProtocols: " + clientProtocols
                    + "|noManagedCert: " + noManagedCert + "]";
        }
    }

}
