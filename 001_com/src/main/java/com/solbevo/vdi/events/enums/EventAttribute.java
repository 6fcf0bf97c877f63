/*
 * Names and classifies every attribute an event may carry. Event stores values under these names
 * and looks them up here. It also uses mandatory, together with how the name ends, to choose what
 * its fallback message prints, and its constructor fills Type, Module, Severity, Time, Node and
 * Source, all marked mandatory. Because toString gives the stored name, string concatenation
 * yields "UserSID" rather than "PROP_USER_SID", while valueOf still expects the constant name.
 */
package com.solbevo.vdi.events.enums;

import java.util.Date;

/**
 * The attributes an event carries. Each has the name it is stored under (in the event, its JMS
 * message and the event database), whether the event database keeps it in a column of its own
 * ({@link #mandatory}), and the Java type of that column.
 */
public enum EventAttribute {
    /**
     * fromName scans in this declaration order and returns the first name that matches ignoring
     * case, so a new constant whose name differs from an existing one only in case would never be
     * found by name.
     */
    PROP_AAU_TASK_ID("AAUTaskId", false, String.class),
    PROP_AAU_UPGRADE_STATS("AAUUpgradeStats", false, String.class),
    PROP_ACK("Ack", true, Boolean.class),
    PROP_AGENT_CURRENT_SESSION_LENGTH("AgentCurrentSessionLength", false, Integer.class),
    PROP_AGENT_ERROR("AgentError", false, String.class),
    PROP_AGENT_SESSION_TYPE("AgentSessionType", false, String.class),
    PROP_AGENT_TOTAL_LOGIN_LENGTH("AgentTotalLoginLength", false, Integer.class),
    PROP_APPLICATION_EXECUTABLE("ApplicationExecutable", false, String.class),
    PROP_APPLICATION_ID("ApplicationId", false, String.class),
    PROP_APPLICATION_MISSING_COUNT("ApplicationMissingCount", false, Integer.class),
    PROP_ATTR_NAME("AttrName", false, String.class),
    PROP_ATTR_VALUE_NEW("AttrValueNew", false, String.class),
    PROP_BROKER_NAME("BrokerName", false, String.class),
    PROP_BROKER_SESSION_ID("BrokerSessionId", false, String.class),
    PROP_CCUCOUNT("Ccucount", false, Integer.class),
    PROP_CLIENT_IP_ADDRESS("ClientIPAddress", false, String.class),
    PROP_CLIENT_TYPE("ClientType", false, String.class),
    PROP_CLIENT_VERSION("ClientVersion", false, String.class),
    PROP_DESKTOP_DISPLAY("DesktopDisplay", false, String.class),
    /**
     * Mandatory but ending in "Id", so Event's fallback message still prints it; Module, mandatory
     * and not an Id, is left out there.
     */
    PROP_DESKTOP_ID("DesktopId", true, String.class),
    PROP_ENDPOINT_ID("EndpointId", true, String.class),
    PROP_ENTITLEMENT_DISPLAY("EntitlementDisplay", false, String.class),
    PROP_ENTITLEMENT_SID("EntitlementSID", false, String.class),
    PROP_ESX_HOST_NAME("ESXHostName", false, String.class),
    PROP_EVENT_TEXT("EventText", true, String.class),
    PROP_FAILURE_REASON("FailureReason", false, String.class),
    PROP_FOLDER_PATH("FolderPath", true, String.class),
    PROP_FORWARDED_CLIENT_IP_ADDRESS("ForwardedClientIPAddress", false, String.class),
    PROP_GATEWAY_DISPLAY_NAME("GatewayDisplayName", false, String.class),
    PROP_GROUP_ID("GroupId", true, String.class),
    PROP_HELPDESK_ENDUSER_DISPLAY_NAME("HelpdeskEnduserDisplayName", false, String.class),
    PROP_IMAGE("Image", false, String.class),
    PROP_LUN_ID("LUNId", true, String.class),
    PROP_MACHINE_DNS_NAME("MachineDNSName", false, String.class),
    PROP_MACHINE_ID("MachineId", true, String.class),
    PROP_MACHINE_NAME("MachineName", false, String.class),
    PROP_MACHINE_RECLAIMED_SPACE_AMOUNT_UNIT("MachineReclaimedSpaceAmountUnit", false, String.class),
    PROP_MACHINE_RECLAIMED_SPACE_DATASTORE("MachineReclaimedSpaceDatastore", false, String.class),
    PROP_MODULE("Module", true, String.class),
    PROP_NETWORK_LABEL_CAPACITY("NetworkLabelCapacity", false, Integer.class),
    PROP_NETWORK_LABEL_NAME("NetworkLabelName", false, String.class),
    PROP_NGVC_OP("NGVCOp", false, String.class),
    PROP_NIC_NAME("NICName", false, String.class),
    PROP_NODE("Node", true, String.class),
    PROP_NUCOUNT("Nucount", false, Integer.class),
    PROP_POD_ENDPOINT_NAME("PodEndpointName", false, String.class),
    PROP_POD_ENDPOINT_NEW_STATE("PodEndpointNewState", false, String.class),
    PROP_POD_NAME("PodName", false, String.class),
    PROP_POD_TIME_DIFFERENCE("PodTimeDifference", false, String.class),
    PROP_POLICY_DISPLAY("PolicyDisplay", false, String.class),
    PROP_POLICY_ID("PolicyId", false, String.class),
    PROP_POLICY_VALUE("PolicyValue", false, String.class),
    PROP_POOL_GUID("PoolGuid", false, String.class),
    PROP_POOL_ID("PoolId", false, String.class),
    PROP_POOL_TYPE("PoolType", false, String.class),
    PROP_PRE_LAUNCH_SESSION("PreLaunchSession", false, String.class),
    PROP_PROTOCOL_ERROR("ProtocolError", false, String.class),
    PROP_PROTOCOL_ID("ProtocolId", false, String.class),
    PROP_RADIUS_ACTIVE_SERVER("RADIUSActiveServer", false, String.class),
    PROP_RADIUS_FAILED_SERVER("RADIUSFailedServer", false, String.class),
    PROP_RADIUS_PRIMARY_SERVER("RADIUSPrimaryServer", false, String.class),
    PROP_RADIUS_SECONDARY_SERVER("RADIUSSecondaryServer", false, String.class),
    PROP_SAML_AUTHENTICATOR_LABEL("SAMLAuthenticatorLabel", false, String.class),
    PROP_SAML_AUTHENTICATOR_METADATA_URL("SAMLAuthenticatorMetadataUrl", false, String.class),
    PROP_SERVER_NAME("ServerName", false, String.class),
    PROP_SESSION_ID("SessionId", false, String.class),
    /**
     * Held as a string; Event.log and SyslogFormat upper-case it and compare it with ERROR,
     * WARNING and AUDIT_FAIL, so any other value counts as information.
     */
    PROP_SEVERITY("Severity", true, String.class),
    PROP_SOURCE("Source", true, String.class),
    PROP_SVI_FAULT_TEXT("SVIFaultText", false, String.class),
    PROP_SVI_VM("SVIVM", false, String.class),
    PROP_TERM_LICENSE_EXPIRY_DAYS("TermLicenseExpiryDays", false, Integer.class),
    PROP_THINAPP_DISPLAY("ThinappDisplay", false, String.class),
    PROP_THINAPP_ID("ThinappId", true, String.class),
    /**
     * The one Date-typed attribute: Event's constructor sets a Date, Event.validate fails an event
     * whose value is not a Date, and SyslogFormat then uses the current time instead.
     */
    PROP_TIME("Time", true, Date.class),
    /**
     * Holds the EventType constant name; Event.getType turns it back with valueOf and gives null
     * for an unknown name, which makes validate false.
     */
    PROP_TYPE("Type", true, String.class),
    PROP_USERCOUNT("Usercount", false, Integer.class),
    PROP_USERDISKPATH_ID("UserdiskpathId", true, String.class),
    PROP_USER_DISPLAY("UserDisplay", false, String.class),
    PROP_USER_DN("UserDN", false, String.class),
    /**
     * Mandatory and ending in "SID", so it is kept in the fallback message; EntitlementSID is
     * printed there too, being not mandatory.
     */
    PROP_USER_SID("UserSID", true, String.class),
    PROP_VC_ADDRESS("VCAddress", false, String.class),
    PROP_VC_ID("VCId", false, String.class),
    PROP_VM_ID("VMId", false, String.class);

    /** Name the attribute is stored under. */
    public final String name;
    /** True when the event database keeps the attribute in a column of its own. */
    public final boolean mandatory;
    /** Java type of the attribute's column. */
    public final Class<?> dataType;

    EventAttribute(String name, boolean mandatory, Class<?> dataType) {
        this.name = name;
        this.mandatory = mandatory;
        this.dataType = dataType;
    }

    /**
     * @return the attribute of this stored name (ignoring case), or null
     */
    public static EventAttribute fromName(String name) {
        // values() copies the array on each call and the scan is linear, and Event's fallback
        // message pays this once per attribute.
        for (EventAttribute a : values()) {
            if (a.name.equalsIgnoreCase(name)) {
                return a;
            }
        }
        // Also reached for a null name, since equalsIgnoreCase never matches null; Event prints an
        // attribute with no match here in its fallback message like a non-column one.
        return null;
    }

    /**
     * @return the stored name
     */
    @Override
    public String toString() {
        return name;
    }
}
