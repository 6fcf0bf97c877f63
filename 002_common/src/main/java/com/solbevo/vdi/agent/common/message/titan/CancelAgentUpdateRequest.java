/*
 * Parses a broker command that cancels an agent update. After the BrokerAgentRequest constructor
 * has run, only the update id is kept, read from the ID field, and toString prints it for logging.
 */
package com.solbevo.vdi.agent.common.message.titan;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;

public class CancelAgentUpdateRequest extends BrokerAgentRequest {

    public String updateId;

    public CancelAgentUpdateRequest(JsonNode commandNode) throws Exception {
        super(commandNode);
        parseJsonData(commandNode);
    }

    private void parseJsonData(JsonNode commandNode)
    {
        updateId = JsonUtils.getText(commandNode, "ID");
    }

    @Override
    public String toString()
    {
        return "CancelAgentUpdate" + "[" +
                "updateid:" + updateId +
                "]";
    }
}
