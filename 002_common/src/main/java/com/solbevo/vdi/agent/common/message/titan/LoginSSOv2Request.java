/*
 * Reads a single sign-on login command. The id, command name, certificate SSO id and binding token
 * sit at top level, and the ES URL and timeout come from an optional ESMETADATA object. The
 * timeout starts at -1 as a marker, and parseJsonData replaces it with the 50000 default when no
 * value was given. toString masks the binding token through Redact.renderID.
 */
package com.solbevo.vdi.agent.common.message.titan;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.commonutils.Redact;

public class LoginSSOv2Request extends BrokerAgentRequest
{
    public String id;
    public String command;
    public String certificateSSOId;
    public String bindingToken;
    public String esUrl;
    public long timeout = -1;

    private static final long defaultTimeout = 50000;

    public LoginSSOv2Request(JsonNode commandNode)
    {
        super(commandNode);
        parseJsonData(commandNode);
    }

    private void parseJsonData(JsonNode commandNode)
    {
        id = JsonUtils.getText(commandNode, "ID");
        command = JsonUtils.getText(commandNode, "COMMAND");
        certificateSSOId = JsonUtils.getText(commandNode, "CERTIFICATESSOID");
        bindingToken = JsonUtils.getText(commandNode, "BINDINGTOKEN");
        if (commandNode.has("ESMETADATA")) {
            JsonNode esMetadataNode = commandNode.get("ESMETADATA");
            esUrl = JsonUtils.getText(esMetadataNode, "ESURL");
            // Without ESMETADATA or its timeout key, timeout keeps the -1 marker checked below.
            if (esMetadataNode.has("timeout")) {
                timeout = esMetadataNode.get("timeout").asLong();
            }
        }
        // A missing timeout and an explicit -1 both end up as 50000. Other values such as 0 or
        // 120000 are kept, and asLong turns non-numeric text into 0 rather than the default.
        if (Long.compare(timeout, -1) == 0) {
            timeout = LoginSSOv2Request.defaultTimeout;
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("LoginSSOv2");
        sb.append("[");
        sb.append("id:"); sb.append(id);
        sb.append("|certificateSSOId:"); sb.append(certificateSSOId);
        sb.append("|bindingToken:"); sb.append(Redact.renderID(bindingToken));
        sb.append("|esUrl:"); sb.append(esUrl);
        sb.append("|timeout:"); sb.append(String.valueOf(timeout));
        sb.append("]");
        return sb.toString();
    }
}
