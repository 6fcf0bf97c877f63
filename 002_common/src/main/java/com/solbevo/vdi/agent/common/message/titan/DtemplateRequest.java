/*
 * Holds the fields of a template command read from its JSON node: account credentials and domain,
 * a service account, enrollment and Azure AD data, and VM readiness with a poll interval. The
 * constructor runs the BrokerAgentRequest constructor and then parseJsonData, which fills the
 * public fields that callers read directly. toString builds a log line in which passwords and the
 * Azure ids go through Redact.renderID. The service account appears in that line only when its
 * username is set.
 */
package com.solbevo.vdi.agent.common.message.titan;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.commonutils.Redact;

import org.apache.commons.lang3.StringUtils;

public class DtemplateRequest extends BrokerAgentRequest
{
    public String userName;
    public String password;
    public String domain;

    // Service account credentials
    public String auxiliaryUsername;
    public String auxiliaryPassword;

    // Enrollment metadata
    public boolean azureActiveDirectoryJoined = false;
    public String defaultOU;

    // Azure AD metadata
    public String userPrincipalName;
    public String azureApplicationId;
    public String azureDirectoryId;

    // Readiness of the VM: when it is not ready, the agent reports itself as initializing every
    // pollInterval seconds until a later template says it is.
    public boolean vmReady = true;
    public int pollInterval = 0;

    public DtemplateRequest(JsonNode node)
    {
        super(node);
        parseJsonData(node);
    }

    private void parseJsonData(JsonNode node)
    {
        userName = JsonUtils.getText(node, "username");
        password = JsonUtils.getText(node, "password");
        domain = JsonUtils.getText(node, "domain");

        // Reads Service Account
        auxiliaryUsername = JsonUtils.getText(node, "auxiliaryUsername");
        auxiliaryPassword = JsonUtils.getText(node, "auxiliaryPassword");

        // Reads enrollment metadata
        azureActiveDirectoryJoined = JsonUtils.getBoolean(node, "azureActiveDirectoryJoined", false);
        defaultOU = JsonUtils.getText(node, "defaultOU");

        // A template without readiness data comes from a VM that is ready.
        vmReady = JsonUtils.getBoolean(node, "vmReady", true);
        // pollInterval arrives as text. When getText returns null, the default 0 stays. A value
        // such as " 30 " is trimmed and parsed to 30, and text that is not an integer, such as
        // "30s", falls back to 0.
        String interval = JsonUtils.getText(node, "pollInterval");
        if (interval != null) {
            try {
                pollInterval = Integer.parseInt(interval.trim());
            } catch (NumberFormatException e) {
                pollInterval = 0;
            }
        }

        // Reads Azure AD metadata; application and directory ids only when Azure AD joined
        userPrincipalName = JsonUtils.getText(node, "userPrincipalName");
        // Without the join flag both ids stay null. toString tests the same flag before printing
        // them, so the two places must keep checking the same field.
        if (azureActiveDirectoryJoined) {
            azureApplicationId = JsonUtils.getText(node, "azureApplicationId");
            azureDirectoryId = JsonUtils.getText(node, "azureDirectoryId");
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DTemplate");
        sb.append("[");
        sb.append("userName:"); sb.append(userName);
        // The password never appears in clear text; Redact.renderID renders it instead.
        sb.append("|password:"); sb.append(Redact.renderID(password));
        // The service account block is printed only for a non-empty username, so a password set
        // without a username is left out of the log line entirely.
        if (StringUtils.isNotEmpty(auxiliaryUsername)) {
            sb.append("|auxiliaryUsername:");
            sb.append(auxiliaryUsername);
            sb.append("|auxiliaryPassword:");
            sb.append(Redact.renderID(auxiliaryPassword));
        }
        sb.append("|domain:"); sb.append(domain);
        sb.append("|defaultOU:"); sb.append(defaultOU);
        sb.append("|azureActiveDirectoryJoined:"); sb.append(azureActiveDirectoryJoined);
        // userPrincipalName is parsed but never printed; only the two ids follow the join flag
        // here.
        if (azureActiveDirectoryJoined) {
            sb.append("|azureApplicationId:"); sb.append(Redact.renderID(azureApplicationId));
            sb.append("|azureDirectoryId:"); sb.append(Redact.renderID(azureDirectoryId));
        }
        sb.append("]");
        return sb.toString();
    }
}
