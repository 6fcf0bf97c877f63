/*
 * Holds one agent upgrade task as read from the directory: its schedule, target member DNs,
 * install options and the installer package it uses. Instances are built only through
 * prepareTaskEntityFromLdapAttributes, which takes the task and installer attribute sets already
 * fetched. It converts times, DNs and the installer GUID, and takes the agent type and full
 * version string from the installer's metadata XML. There are no setters, so the fields keep the
 * values set at build time.
 */
package com.solbevo.vdi.agentautoupgrade;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.ldapcontextpool.Util;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.directory.Attributes;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AgentAutoUpgradeTaskLdapEntity {
    /**
     * Pattern for directory generalized time: a four-digit year through seconds, a fraction after
     * the dot and a literal Z.
     */
    private static final String DATE_FORMAT_STRING = "yyyyMMddHHmmss.S'Z'";

    private String id;
    private String installerPackageMetadata;
    private boolean skipForLoggedInUser;
    private String customInstallParameters;
    private long startTime;
    private long endTime;
    private String installerPackageId;
    private List<String> memberDns;
    /**
     * Full VERSION text from the installer metadata, with version and build together, or empty
     * when the metadata does not parse.
     */
    private String agentBuild;
    /**
     * Stays null when the metadata does not parse.
     */
    private AgentAutoUpgradeEnums.AAUAgentType agentType;
    private String taskName;

    private AgentAutoUpgradeTaskLdapEntity() { }

    public static AgentAutoUpgradeTaskLdapEntity prepareTaskEntityFromLdapAttributes(String taskId, Attributes taskAttributes, Attributes installerAttributes) {
        AgentAutoUpgradeTaskLdapEntity ldapEntity = new AgentAutoUpgradeTaskLdapEntity();
        ldapEntity.id = taskId;

        // taskAttributes is checked before any task field is read, while installerAttributes is
        // checked only after all task fields are parsed.
        Utility.validateNotNull(taskAttributes,"null taskAttributes");

        ldapEntity.skipForLoggedInUser = Util.parseBooleanAttr(taskAttributes, taskId, AgentAutoUpgradeLdapHelper.SKIP_LOGGED_IN_USER_ATTR, true);
        ldapEntity.customInstallParameters = Util.processStringAttr(taskAttributes,taskId,AgentAutoUpgradeLdapHelper.CUSTOM_INSTALL_PARAMS_ATTR,false);

        String startTimeString = Util.processStringAttr(taskAttributes,AgentAutoUpgradeLdapHelper.START_TIME_ATTR);
        // A new SimpleDateFormat is made per call because that class is not thread-safe; the
        // result is stored as epoch milliseconds.
        ldapEntity.startTime = Util.getDateFromGeneralizedTime(startTimeString, new SimpleDateFormat(DATE_FORMAT_STRING)).getTime();

        String endTimeString = Util.processStringAttr(taskAttributes,AgentAutoUpgradeLdapHelper.END_TIME_ATTR);
        ldapEntity.endTime = Util.getDateFromGeneralizedTime(endTimeString, new SimpleDateFormat(DATE_FORMAT_STRING)).getTime();

        List<String> memberDns = Util.processMultiStringAttrNonNull(taskAttributes, taskId,AgentAutoUpgradeLdapHelper.MEMBER_DN_ATTR, false);
        // Each member DN goes through Util.normaliseDN, keeping the original order.
        ldapEntity.memberDns = memberDns.stream().map(Util::normaliseDN).collect(Collectors.toList());

        Utility.validateNotNull(installerAttributes,"null installerAttributes");
        String installerPackageDn = Util.processStringAttr(taskAttributes, taskId, AgentAutoUpgradeLdapHelper.INSTALLER_DN_ATTR, false);
        ldapEntity.installerPackageMetadata = Util.processStringAttr(installerAttributes, installerPackageDn,AgentAutoUpgradeLdapHelper.METADATA_ATTR,false);

        byte[] installerGuidBytes = Util.processBinaryAttr(installerAttributes, AgentAutoUpgradeLdapHelper.OBJECT_GUID_ATTR);
        // The binary objectGUID of the installer entry becomes the installer package id.
        ldapEntity.installerPackageId = Util.convertToObjectGUID(installerGuidBytes);

        ldapEntity.taskName = Util.processStringAttr(taskAttributes, AgentAutoUpgradeLdapHelper.TASK_NAME_ATTR);

        String agentBuild = "";
        try {
            Element rootElement = DocumentHelper.parseText(ldapEntity.installerPackageMetadata).getRootElement();
            // VERSION is kept whole, for example "8.12.0-23142606", rather than split into version
            // and build.
            agentBuild = rootElement.element("VERSION").getStringValue();
            Element agentType = rootElement.element("TYPE");
            // A missing or empty TYPE element means the Horizon agent; any other text is mapped
            // through getValueOf.
            if(agentType == null || agentType.getStringValue().isEmpty()) {
                ldapEntity.agentType = AgentAutoUpgradeEnums.AAUAgentType.HORIZON_AGENT;
            } else {
                ldapEntity.agentType = AgentAutoUpgradeEnums.AAUAgentType.getValueOf(agentType.getStringValue());
            }

        }catch(DocumentException e) {
            // unparsable metadata leaves the agent build empty
        }
        ldapEntity.agentBuild = agentBuild;

        return ldapEntity;
    }

    public String getId() {
        return id;
    }

    public boolean isSkipForLoggedInUser() {
        return skipForLoggedInUser;
    }

    public String getCustomInstallParameters() {
        return customInstallParameters;
    }

    public String getInstallerPackageMetadata() { return installerPackageMetadata; }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public String getInstallerPackageId() {
        return this.installerPackageId;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show in this entity.
     */
    public List<String> getMemberDns() {
        return memberDns;
    }

    public String getAgentBuild () {
        return this.agentBuild;
    }

    public AgentAutoUpgradeEnums.AAUAgentType getAgentType() {return this.agentType; }

    public String getTaskName() {
        return this.taskName;
    }
}
