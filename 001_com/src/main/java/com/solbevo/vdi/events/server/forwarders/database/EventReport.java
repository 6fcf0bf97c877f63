/*
 * Defines four fixed report kinds. Each one pairs an identifier string, a readable description,
 * the event attributes the report carries, and the event types it selects. The getters hand back
 * the stored values directly, and nothing in the enum changes them after construction.
 */
package com.solbevo.vdi.events.server.forwarders.database;

import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;

public enum EventReport {
	
	/**
	 * Covers broker login and logout plus the agent session lifecycle. It is the only report here
	 * that carries the pool id and agent session type.
	 */
	USER_EVENTS(
			"user_events", "User-initiated events. e.g.: login/log out of broker, launch desktop/application.",	new EventAttribute[] {
			EventAttribute.PROP_USER_DISPLAY, EventAttribute.PROP_USER_SID, EventAttribute.PROP_DESKTOP_ID,
			EventAttribute.PROP_DESKTOP_DISPLAY, EventAttribute.PROP_MACHINE_ID, EventAttribute.PROP_POOL_ID,
			EventAttribute.PROP_AGENT_SESSION_TYPE}, new EventType[] {
			EventType.BROKER_USERLOGGEDIN, EventType.BROKER_USERLOGGEDOUT,
			EventType.AGENT_CONNECTED, EventType.AGENT_DISCONNECTED,
			EventType.AGENT_ENDED, EventType.AGENT_RECONNECTED}),

	/**
	 * Uses the user, desktop and machine attributes of USER_EVENTS without pool and session type,
	 * and selects only the six authentication failure types.
	 */
	USER_FAILURE_EVENTS(
			"user_auth_failures",
			"User authentication failures e.g.: bad passwords, locked out, access denied", new EventAttribute[] {
			EventAttribute.PROP_USER_DISPLAY, EventAttribute.PROP_USER_SID, EventAttribute.PROP_DESKTOP_ID,
			EventAttribute.PROP_DESKTOP_DISPLAY, EventAttribute.PROP_MACHINE_ID }, new EventType[] {
			EventType.BROKER_USER_AUTHFAILED_BAD_USER_PASSWORD,
			EventType.BROKER_USER_AUTHFAILED_RADIUS_ACCESS_DENIED,
			EventType.BROKER_USER_AUTHFAILED_ACCOUNT_LOCKED_OUT,
			EventType.BROKER_USER_AUTHFAILED_SECUREID_ACCESS_DENIED,
			EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_REQUIRED,
			EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED }),

	/**
	 * Carries no user identity, only the three count attributes, and selects the four
	 * daily-maximum event types.
	 */
	USER_COUNT_EVENTS(
			"user_count_events", "Report on the maximum number of concurrent users logged in during the day",
			new EventAttribute[] { EventAttribute.PROP_USERCOUNT,
			EventAttribute.PROP_CCUCOUNT, EventAttribute.PROP_NUCOUNT }, new EventType[] {
			EventType.BROKER_DAILY_MAX_DESKTOP_SESSIONS, EventType.BROKER_DAILY_MAX_APP_USERS,
			EventType.BROKER_DAILY_MAX_CCU_USERS, EventType.BROKER_DAILY_MAX_NU_USERS }),

	/**
	 * Has the widest attribute set, adding application, entitlement and policy identifiers. Its
	 * types cover entitlement changes, policy updates and their failures, and adding, removing or
	 * editing servers and desktops.
	 */
	CONFIG_CHANGES(
			"config_changes",
			"What changes were made to View Manager configuration settings (example: policy settings, user/group entitlements of pools, user/group entitlement of applications, addition/editing of desktops, VCs, Security Servers and Transfer servers) by whom and when",
			new EventAttribute[] { EventAttribute.PROP_USER_DISPLAY, EventAttribute.PROP_USER_SID,
			EventAttribute.PROP_DESKTOP_ID, EventAttribute.PROP_DESKTOP_DISPLAY,
			EventAttribute.PROP_THINAPP_ID, EventAttribute.PROP_THINAPP_DISPLAY,
			EventAttribute.PROP_ENTITLEMENT_SID, EventAttribute.PROP_ENTITLEMENT_DISPLAY,
			EventAttribute.PROP_POLICY_DISPLAY, EventAttribute.PROP_POLICY_ID },
			new EventType[] { EventType.ADMIN_ADD_DESKTOP_ENTITLEMENT,
					EventType.ADMIN_REMOVE_DESKTOP_ENTITLEMENT,
					EventType.ADMIN_ADD_THINAPP_ENTITLEMENT,
					EventType.ADMIN_REMOVE_THINAPP_ENTITLEMENT,
					EventType.ADMIN_GLOBAL_POLICY_UPDATED,
					EventType.ADMIN_GLOBAL_POLICY_UPDATE_FAILED,
					EventType.ADMIN_POOL_POLICY_UPDATED,
					EventType.ADMIN_POOL_POLICY_UPDATE_FAILED,
					EventType.ADMIN_USER_POLICY_UPDATED,
					EventType.ADMIN_USER_POLICY_UPDATE_FAILED,
					EventType.ADMIN_VC_ADDED,
					EventType.ADMIN_SECURITY_SERVER_ADDED,
					EventType.ADMIN_DESKTOP_ADDED,
					EventType.ADMIN_TRANSFER_SERVER_ADDED,
					EventType.ADMIN_VC_REMOVED,
					EventType.ADMIN_SECURITY_SERVER_REMOVED,
					EventType.ADMIN_REMOVE_DESKTOP_SUCCEEDED,
					EventType.ADMIN_TRANSFER_SERVER_REMOVED,
					EventType.ADMIN_VC_EDITED,
					EventType.ADMIN_SECURITY_SERVER_EDITED,
					EventType.ADMIN_DESKTOP_EDITED,
					EventType.ADMIN_TRANSFER_SERVER_EDITED });

	/**
	 * The lower-case identifier given first in each constant, such as "user_events".
	 */
	private String viewName;
	private String description;
	private EventAttribute[] attributes;
	private EventType[] eventTypes;

	/**
	 * The arrays are stored as passed, with no copy taken.
	 */
	private EventReport(String viewName, String description,
						EventAttribute[] attributes, EventType[] eventTypes) {
		this.description = description;
		this.viewName = viewName;
		this.attributes = attributes;
		this.eventTypes = eventTypes;
	}

	public String getViewName() {

		return viewName;
	}

	public String getDescription() {

		return description;
	}

	public EventAttribute[] getAttributes() {

		// Returns the stored array itself, so writing into it alters this report for every later
		// caller.
		return attributes;
	}

	public EventType[] getTypes() {

		// Returns the eventTypes field as is; the same sharing applies as with getAttributes.
		return eventTypes;
	}

}
