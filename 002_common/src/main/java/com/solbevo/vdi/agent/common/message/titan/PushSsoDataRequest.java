/*
 * Parses a command that pushes certificate SSO data. Each certData element is read into an inner
 * SsoData, and only complete items are kept. Domains of items carrying a subordinate CA request
 * are collected separately, whether or not the item is kept. getMatchSsoData picks an item by
 * domain and stores it in shared state, which getMatchedRootCA and getMatchedCAIdentity then read.
 * They return null until a match is found and keep the last match after a later failed lookup.
 */
package com.solbevo.vdi.agent.common.message.titan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PushSsoDataRequest extends BrokerAgentRequest
{
    private static Logger log = Logger.getLogger(PushSsoDataRequest.class);

    public String id;
    public String command;
    public String eventType;
    private ArrayList<SsoData> ssoDataList = new ArrayList<SsoData>();
    /**
     * Set by getMatchSsoData on a hit and never cleared, so the getters report the last successful
     * match.
     */
    private SsoData ssoData = null;
    // Domains for which a subordinate CA request is still pending; such items carry no root CA.
    private List<String> subCaCsrDomains = new ArrayList<String>();
    
    public PushSsoDataRequest(JsonNode commandNode)
    {
        super(commandNode);
        parseJsonData(commandNode);
    }

    private void parseJsonData(JsonNode commandNode)
    {
        id = JsonUtils.getText(commandNode, "id");
        command = JsonUtils.getText(commandNode, "COMMAND");
        eventType = JsonUtils.getText(commandNode, "eventType");

        if (commandNode.has("certData")) {
            JsonNode ssoDataNode = commandNode.get("certData");
            // A certData value that is not an array is ignored, leaving the list empty.
            if(ssoDataNode.isArray()){
                for(JsonNode ssoDataNodeItem : ssoDataNode){
                    SsoData sd = new SsoData(ssoDataNodeItem);
                    // Domains are collected before the validity check. An item with a subCaCsr but
                    // no rootCaCrt, which isValid rejects, still marks its domains for
                    // hasSubCaCsrForDomain.
                    if (StringUtils.isNotEmpty(sd.subCaCsr) && sd.domainNameList != null) {
                        subCaCsrDomains.addAll(sd.domainNameList);
                    }
                    if(sd.isValid()){
                        ssoDataList.add(sd);
                    }
                }
            }
        }
        // The request is still built when nothing survives. The empty list only produces a
        // warning, and every later getMatchSsoData call returns false.
        if(ssoDataList == null || ssoDataList.size() == 0){
            log.warn("No valid SSO data available");
        }
    }

    /**
     * Returns true for the first kept item, in certData order, whose domain list contains the
     * exact name, so when two items list the same domain the earlier one wins. Kept items always
     * have a non-empty domain list, so contains needs no null check.
     */
    public boolean getMatchSsoData(String domainName){
        for(SsoData sd : ssoDataList){
            if(sd.domainNameList.contains(domainName)) {
                ssoData = sd;
                log.debug("Find SSO data with domainName " + domainName);
                return true;
            }
        }
        return false;
    }

    /**
     * True when an item for this exact domain carries a subordinate CA request (subCaCsr).
     */
    public boolean hasSubCaCsrForDomain(String domainName) {
        // A null name returns false instead of being looked up. The match is an exact
        // List.contains on the collected strings.
        return domainName != null && subCaCsrDomains.contains(domainName);
    }

    /**
     * Returns the root certificate of the item stored by the last successful getMatchSsoData call,
     * or null if none has matched yet.
     */
    public String getMatchedRootCA(){
        if(ssoData != null){
            return ssoData.rootCaCrt;
        }else{
            return null;
        }
    }

    /**
     * Follows the same stored-item rule as getMatchedRootCA and returns the id_version identity
     * built in SsoData.
     */
    public String getMatchedCAIdentity(){
        if(ssoData != null){
            return ssoData.caIdentity;
        }else{
            return null;
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("PushSsoDataRequest");
        sb.append("[");
        sb.append("eventType:"); sb.append(eventType);
        for(SsoData sd : ssoDataList){
            sb.append(sd.toString());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Inner class over one certData element. It also passes that element to the BrokerAgentRequest
     * constructor.
     */
    private class SsoData extends BrokerAgentRequest  {

        private Logger log = Logger.getLogger(SsoData.class);
        private String caConfigDn;
        private String caCertVersion;
        private String caMode;
        public String rootCaCrt;
        private String caId;
        public String caIdentity;
        public List<String> domainNameList;
        public String subCaCsr;

        SsoData(JsonNode ssoDataNode)
        {
            super(ssoDataNode);
            ObjectMapper objectMapper = new ObjectMapper();
            caConfigDn = JsonUtils.getText(ssoDataNode, "caConfigDn");
            caCertVersion = JsonUtils.getText(ssoDataNode, "caCertVersion");
            rootCaCrt = JsonUtils.getText(ssoDataNode, "rootCaCrt");
            caMode = JsonUtils.getText(ssoDataNode, "caMode");
            subCaCsr = JsonUtils.getText(ssoDataNode, "subCaCsr");
            caId =  JsonUtils.getText(ssoDataNode, "id");
            // Built even when parts are missing. Id "7" with version "3" gives "7_3", while a
            // missing version gives "7_null", because concatenation prints null as text.
            caIdentity = caId + "_" + caCertVersion;

            // The domainNames node is serialized back to JSON text and read as a raw List. An
            // array of strings gives a list of strings, while a non-array value makes readValue
            // throw. Without the key the list stays null.
            if (ssoDataNode.has("domainNames")) {
                JsonNode domainNode = ssoDataNode.get("domainNames");
                String domainNamesString = domainNode.toString();
                try {
                    domainNameList = objectMapper.readValue(domainNamesString, List.class);
                }
                catch (Exception e) {
                    // A null list makes isValid fail and skips subCaCsr domain collection in the
                    // outer parser.
                    domainNameList = null;
                    log.error("Failed to get domainNameList from ssoData, error: " + e.getMessage());
                }
            }
        }

        /**
         * An item is kept only with a non-empty certificate version, id and root certificate and
         * at least one domain. caMode, caConfigDn and subCaCsr are not checked.
         */
        public boolean isValid()
        {
            if(StringUtils.isEmpty(this.caCertVersion) || StringUtils.isEmpty(this.caId) || StringUtils.isEmpty(this.rootCaCrt) ||
                    this.domainNameList == null || this.domainNameList.size() == 0
            ) {
                return false;
            }else{
                return true;
            }
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("|" + "SsoData" + ": [");
            sb.append("caConfigDn:"); sb.append(caConfigDn);
            sb.append("|caMode:"); sb.append(caMode);
            sb.append("|caCertVersion:"); sb.append(caCertVersion);
            sb.append("|caId:"); sb.append(caId);
            // The root certificate is always masked. subCaCsr and the domain list are not printed.
            sb.append("|rootCaCrt:"); sb.append("*****");
            sb.append("]");
            return sb.toString();
        }
    }
}
