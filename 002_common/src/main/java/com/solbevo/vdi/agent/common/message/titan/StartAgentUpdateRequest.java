/*
 * Reads a start-update command for the agent: package location and name, update id and version,
 * checksum, file size, options and, for newer commands, routing metadata. The CMDVERSION field
 * selects the layout. Below 2.0, checksum and file size sit inside METADATA. From 2.0 on they sit
 * at top level, and METADATA instead supplies the VM, edge, topic and command values. toString
 * lists the fields for logging but leaves out metadata_agentCommand.
 */
package com.solbevo.vdi.agent.common.message.titan;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;

public class StartAgentUpdateRequest extends BrokerAgentRequest
{
    public String cmdVersion;
    public String checksum;
    public String fileSize;
    public String metadata_cmdTopic;
    public String metadata_edgeId;
    public String metadata_responseTopic;
    public String metadata_vmId;
    public String metadata_agentCommand;
    public String options;
    public String packageFileName;
    public String relativeFolderPath;
    public String updateId;
    public String url;
    public String version;

    public StartAgentUpdateRequest(JsonNode commandNode) throws Exception
    {
        super(commandNode);
        parseJsonData(commandNode);
    }

    private synchronized void parseJsonData(JsonNode commandNode)
    {
        // A command without CMDVERSION is treated as version 0
        double cmd_version = 0.0;
        if (commandNode.has("CMDVERSION")) {
            cmdVersion = JsonUtils.getText(commandNode, "CMDVERSION");
            // parseDouble throws NumberFormatException on text like "2.x", so the constructor
            // fails rather than picking a layout. "1.5" selects the old layout, while "2" and
            // "2.1" select the new one.
            cmd_version = Double.parseDouble(cmdVersion);
        }
        // getting metadata field
        JsonNode metadata = commandNode.get("METADATA");
        // With no CMDVERSION, cmd_version stays 0.0, which takes this older branch, and the
        // routing metadata fields stay null.
        if (cmd_version < 2.0) {
            checksum = JsonUtils.getText(metadata, "CHECKSUM");
            fileSize = JsonUtils.getText(metadata, "FILESIZE");
        } else {
            // From 2.0 on, checksum and file size come from the top level even if METADATA still
            // carries copies.
            checksum = JsonUtils.getText(commandNode, "CHECKSUM");
            fileSize = JsonUtils.getText(commandNode, "FILESIZE");
            // Metadata specific fields that are added from version 2.0 onwards.
            metadata_vmId = JsonUtils.getText(metadata, "VMID");
            metadata_edgeId = JsonUtils.getText(metadata, "EDGEID");
            metadata_cmdTopic = JsonUtils.getText(metadata, "CMDTOPIC");
            metadata_agentCommand = JsonUtils.getText(metadata, "AGENTCOMMAND");
            metadata_responseTopic = JsonUtils.getText(metadata, "RESPONSETOPIC");
        }
        // These fields are read from the top level for every command version.
        options = JsonUtils.getText(commandNode, "OPTIONS");
        packageFileName = JsonUtils.getText(commandNode, "PACKAGEFILENAME");
        relativeFolderPath = JsonUtils.getText(commandNode, "RELATIVEFOLDERPATH");
        updateId = JsonUtils.getText(commandNode, "UPDATEID");
        url = JsonUtils.getText(commandNode, "URL");
        version = JsonUtils.getText(commandNode, "VERSION");
    }

    @Override
    public String toString()
    {
        return "StartAgentUpdate" + "[" +
        "checksum:" + checksum +
        "|cmdversion:" + cmdVersion +
        "|fileSize:" + fileSize +
        "|metadata cmdtopic:" + metadata_cmdTopic +
        "|edgeid:" + metadata_edgeId +        
        "|responsetopic:" + metadata_responseTopic +        
        "|metadata vmid:" + metadata_vmId +
        "|options:" + options +
        "|packagefilename:" + packageFileName +
        "|relativefolderpath:" + relativeFolderPath +
        "|updateid:" + updateId +
        "|url:" + url +
        "|version:" + version +
        "]";
        }
}
