/*
 * Asks a remote peer for a user's sessions, assignments and optionally settings, encoding the
 * query parameters into a key/value body with packVipaBody and decoding them on the receiving side
 * with unpackVipaBody. processMessage runs on the receiver: it builds a servlet request for the
 * user that carries the location, capId, unauthenticated-access and client-feature details. It
 * then lets the server utilities fill a GetUserInfoVipaReply, marking the reply OK only if every
 * step succeeds.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.SetUserSettingsVipaRequest.Setting;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class GetUserInfoVipaRequest extends VipaAuthenticatedRequest {

	private static final Logger logger = Logger.getLogger(GetUserInfoVipaRequest.class);

	public static final String MESSAGE_TYPE = "getUserInfo";

	private final String globalEntitlementIdKey = "globalEntitlementId";
	private final String scopeKey = "scope";
	private final String userSidKey = "userSid";
	private final String includeSettingsKey = "includeSettings";
	private final String locationIdKey = "locationId";
	private final String capIdKey = "capId";
	private final String unauthenticatedAccessKey = "unauthenticatedAccess";
	private final String hybridLogonKey = "hybridLogon";
	private final String disabledValue = "disabled";
	private final String clientFeaturesKey = "clientFeatures";
	private String globalEntitlementId;
	private GlobalEntitlement.Scope scope;
	private String userSid;
	private boolean includeSettings = false;
	private String locationId;
	private String capId;
	private boolean unauthenticatedAccess = false;
	/**
	 * Defaults to "disabled", both here and when the key is missing from an incoming body.
	 */
	private String hybridLogon = disabledValue;
	private boolean includeSettingsBlob = false;
	private final String includeSettingsBlobKey = "includeSettingsBlob";
	private String machineDnsName;
	private final String machineDnsNameKey = "machineDnsName";
	private Set<String> clientFeatures;

	public GetUserInfoVipaRequest(LinkedModeAuthenticationContext authCon, String globalEntitlementId, GlobalEntitlement.Scope scope,
			String userSid, boolean includeSettings, boolean breadcrumbTrail, VipaRequest.Target target, String sourcePodEndpointCn,
			String locationId, String capId, boolean unauthenticatedAccess, String hybridLogon, boolean includeSettingsBlob, String machineDnsName, Set<String> clientFeatures ) {
		super(MESSAGE_TYPE, authCon, breadcrumbTrail, target, sourcePodEndpointCn);
		this.globalEntitlementId = globalEntitlementId;
		this.scope = scope;
		this.userSid = userSid;
		this.includeSettings = includeSettings;
		this.locationId = locationId;
		this.capId = capId;
		this.unauthenticatedAccess = unauthenticatedAccess;
		// A null or blank hybridLogon keeps the "disabled" default instead of sending an empty
		// value.
		if (StringUtils.isNotBlank(hybridLogon)) {
			this.hybridLogon = hybridLogon;
		}
		this.includeSettingsBlob = includeSettingsBlob;
		this.machineDnsName = machineDnsName;
		this.clientFeatures = clientFeatures;
	}

	public GetUserInfoVipaRequest() throws VipaException {
		super(MESSAGE_TYPE);
	}

	@Override
	protected Map<String, Object> packVipaBody() {
		Map<String, Object> map = super.packVipaBody();
		map.put(globalEntitlementIdKey, this.globalEntitlementId);
		// scope must be non-null here, since its name is sent through toString and unpackVipaBody
		// reads it back with valueOf.
		map.put(scopeKey, this.scope.toString());
		map.put(userSidKey, this.userSid);
		map.put(includeSettingsKey, this.includeSettings);
		map.put(locationIdKey, this.locationId);
		map.put(capIdKey, this.capId);
		map.put(unauthenticatedAccessKey, this.unauthenticatedAccess);
		map.put(hybridLogonKey, this.hybridLogon);
		map.put(includeSettingsBlobKey, this.includeSettingsBlob);
		map.put(machineDnsNameKey, this.machineDnsName);
		map.put(clientFeaturesKey, this.clientFeatures);
		// The sender's pod endpoint is written only when known, and unpackVipaBody reads it back
		// as null otherwise.
		if(sourcePodEndpointCn != null) {
			map.put("sourcePodEndpointCn", sourcePodEndpointCn);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void unpackVipaBody(Map<String, Object> body) throws VipaException {
		super.unpackVipaBody(body);
		this.globalEntitlementId = (String) body.get(globalEntitlementIdKey);
		try {
			// An unknown or missing scope name falls back to LOCAL rather than failing the request.
			scope = GlobalEntitlement.Scope.valueOf((String) body.get(scopeKey));
		} catch (IllegalArgumentException | NullPointerException e) {
			logger.error("LMV: Invalid scope for getUserInfo");
			scope = GlobalEntitlement.Scope.LOCAL;
		}
		this.userSid = (String) body.get(userSidKey);
		if (body.containsKey(includeSettingsKey)) {
			// When present, the value must be a Boolean; a missing key means false.
			includeSettings = (boolean)body.get(includeSettingsKey);
		} else {
			includeSettings = false;
		}
		this.locationId = (String) body.get(locationIdKey);
		this.capId = (String) body.get(capIdKey); 
		if (body.containsKey(unauthenticatedAccessKey)) {
			unauthenticatedAccess = (boolean)body.get(unauthenticatedAccessKey);
		} else {
			unauthenticatedAccess = false;
		}
		if (body.containsKey(hybridLogonKey)) {
			hybridLogon = (String) body.get(hybridLogonKey);
		} else {
			hybridLogon = disabledValue;
		}
		this.includeSettingsBlob = (Boolean) body.getOrDefault(includeSettingsBlobKey, false);
		// machineDnsName and clientFeatures are only overwritten when their keys are present, so
		// absent keys leave the fields at their current values.
		if (body.containsKey(machineDnsNameKey)) {
			this.machineDnsName = (String) body.get(machineDnsNameKey);
		}
		if (body.containsKey(clientFeaturesKey)) {
			// The feature names arrive as a list and are collected into a set, so repeated names
			// collapse to one.
			this.clientFeatures = ((ArrayList<String>) body.get(clientFeaturesKey)).stream().collect(Collectors.toSet());
		}
		this.sourcePodEndpointCn = (String) body.get("sourcePodEndpointCn");
		logger.debug("The request is received from pod endpoint: {}.", this.sourcePodEndpointCn);
	}

	@Override
	public VipaReply processMessage(IVipaServer server) {
		GetUserInfoVipaReply reply = new GetUserInfoVipaReply(this.isBreadcrumbTrail());
		// A null or empty userSid fails the reply at once, before any servlet request is built.
		if (StringUtils.isEmpty(userSid)) {
			return reply.markAsFailed("userSid missing");
		}
		try {
			VipaHttpServletRequest vHttpReq = getServletRequest(server, userSid, (String) null, (String) null);
			// Add the location
			vHttpReq.setCookie("com.solbevo.vdi.broker.location.id", this.locationId);
			// The capID session attribute is set only for a non-null capId, and getSession(true)
			// creates the session if needed.
			if (capId != null) {
				vHttpReq.getSession(true).setAttribute("capID", capId);
			}
			if (this.unauthenticatedAccess) {
				server.getServerUtils().setAsUnauthenticatedAccessRequest(vHttpReq, hybridLogon);
			}
			if (clientFeatures != null) {
				vHttpReq.getSession(true).setAttribute("net.calvero.portal.filters.CalveroAuthFilter.clientSupportedXmlApiFeatures", clientFeatures);
			}
			// The server utilities fill the reply in place; settings and the blob are added
			// afterwards only when their flags are set.
			server.getServerUtils().getUserInfo(vHttpReq, globalEntitlementId, includeSettings, includeSettingsBlob, scope, reply, machineDnsName);
			if (includeSettings) {
				Map<String, List<Setting>> userSettings = server.getServerUtils().getUserDesktopPreferences(vHttpReq,
						globalEntitlementId, reply);
				reply.addUserSettings(userSettings);
				List<Setting> globalSettings = server.getServerUtils().getUserGlobalPreferences(vHttpReq, reply);
				// setGlobalSettings ignores a null or empty list, so the reply then carries no
				// globalSettings key.
				reply.setGlobalSettings(globalSettings);
			}
			// Get the entitlement blob and add it to the reply.
			if (includeSettingsBlob) {
				Map<String, String> userSettingsBlob = server.getServerUtils().getUserEntitlementBlobPreferences(vHttpReq, globalEntitlementId, reply);
				reply.addUserSettingsBlob(userSettingsBlob);
			}
			// Reply with success status code
			reply.setReplyStatus("OK");
			return reply;
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("LMV: Failed to " + MESSAGE_TYPE + ": " + e.getMessage());
			}
			return reply.markAsFailed(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return "GetUserInfoVipaMessage [entitlementId=" + this.globalEntitlementId + ", scope=" + this.scope + ", userSid="
				+ this.userSid + "]";
	}

}
