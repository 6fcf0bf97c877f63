/*
 * Carries a list of named settings to be stored on another broker against one global entitlement
 * or as a user's global preferences. packVipaBody writes the entitlement id and settings when
 * present, plus the user SID and scope. unpackVipaBody reads them back, rebuilding Setting objects
 * from the list of maps in the body. processMessage obtains a servlet request for the user SID and
 * calls the desktop or the global preferences setter depending on whether an entitlement id is
 * present, reporting through a SetUserSettingsVipaReply.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Request sent (by another Broker) to save user settings against a particular Desktop or Global Settings.
 */
public class SetUserSettingsVipaRequest extends VipaAuthenticatedRequest {
    private static final Logger logger                     = Logger.getLogger(SetUserSettingsVipaRequest.class);
    
    public  static final String MESSAGE_TYPE               = "setUserSettings";

    private final String userSidKey                      = "userSid";
    private final String globalEntitlementIdKey          = "globalEntitlementId";
    private final String settingsKey                     = "settings";
    private final String scopeKey                        = "scope";

    /**
     * Immutable name/value pair; the body carries each one as a map with "name" and "value"
     * entries.
     */
    public static final class Setting {
        public final String name;
        public final String value;
        
        public Setting(String name, String value) {
            this.name = name;
            this.value = value;
        } 
        /**
         * A null list gives null, not an empty list, so a missing settings key stays null. Each
         * map yields one Setting from its "name" and "value" entries, and a missing entry becomes
         * a null field. Example: [{name=a, value=1}] becomes [Setting [name=a, value=1]]. A
         * non-string entry fails the String cast with ClassCastException, which leaves
         * unpackVipaBody uncaught.
         */
        public static List<Setting> jsonToSettings(List<? extends Map> jsonSettings) {
            if (null == jsonSettings) {
                return null;
            }
            List<Setting> settings = new ArrayList<Setting>();
            for (Map jsonSetting : jsonSettings) {
                settings.add(new Setting((String)jsonSetting.get("name"), (String)jsonSetting.get("value")));
            }
            return settings;
        }
		@Override
		public String toString() {
			return "Setting [name=" + name + ", value=" + value + "]";
		}    
    }
    
    private String userSid;
    private String globalEntitlementId;
    private List<Setting> settings;
    private GlobalEntitlement.Scope  scope;

    public SetUserSettingsVipaRequest(LinkedModeAuthenticationContext authenticationContext, String globalEntitlementId, List<Setting> settings,
    		String userSid, boolean isRequestNeeded, GlobalEntitlement.Scope scope,
            Target target, String targetId) {
        super(MESSAGE_TYPE, authenticationContext, isRequestNeeded, target, targetId);
        this.globalEntitlementId = globalEntitlementId;
        this.settings = settings;
        this.userSid = userSid;
        this.scope = scope;
    }

    public SetUserSettingsVipaRequest() throws VipaException {
        super(MESSAGE_TYPE);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> map = super.packVipaBody();
        if (null != globalEntitlementId) {
            map.put(globalEntitlementIdKey, globalEntitlementId);
        }
        // Entitlement id and settings are omitted when null, and on receipt their map.get returns
        // null.
        if (null != settings) {
            map.put(settingsKey, settings);
        }
        // userSid and scope are written even when null; a null scope is read back as LOCAL.
        map.put(userSidKey, userSid);
        map.put(scopeKey, scope);
        return map;
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> map) throws VipaException {
        super.unpackVipaBody(map);
        globalEntitlementId = (String) map.get(globalEntitlementIdKey);
        // The cast is unchecked; the elements must be maps for jsonToSettings to work.
        settings            = Setting.jsonToSettings((List<Map>) map.get(settingsKey));
        userSid             = (String) map.get(userSidKey);
        try {
            // An unrecognised or missing scope name is logged and treated as LOCAL instead of
            // failing the request.
            scope               = GlobalEntitlement.Scope.valueOf((String) map.get(scopeKey));
        }
        catch (IllegalArgumentException | NullPointerException e) {
            logger.error("LMV: Invalid scope for " + MESSAGE_TYPE);
            scope = GlobalEntitlement.Scope.LOCAL;
        }
    }

    @Override
    public VipaReply processMessage(IVipaServer vipaServer) {
        SetUserSettingsVipaReply reply = new SetUserSettingsVipaReply(isBreadcrumbTrail());
        
        // Only userSid is required; settings may be null and are passed to the setter as is.
        if (StringUtils.isEmpty(userSid)) {
        	return reply.markAsFailed("userSid missing");
        }
        try {
            // The servlet request that both setters act on is obtained for userSid; any failure is
            // caught below.
            VipaHttpServletRequest servletRequest = getServletRequest(vipaServer, userSid, null, null);
            boolean rc = false;
            // A present entitlement id stores the settings for that desktop; otherwise they become
            // the user's global preferences, with the same scope and reply passed to both.
            if (null != globalEntitlementId) {
                rc = vipaServer.getServerUtils().setUserDesktopPreferences(
                        servletRequest, globalEntitlementId, settings, scope, reply);
            }
            else {
                rc = vipaServer.getServerUtils().setUserGlobalPreferences(
                        servletRequest, settings, scope, reply);
            }
            // A false return becomes a generic failure, while an exception's message becomes the
            // failure text in the catch.
            if (rc) {
                reply.setReplyStatus("OK");
            }
            else {
            	reply.markAsFailed("Unable to set user settings.");
            }
         }
         catch (Exception e) {
        	if (logger.isDebugEnabled()) {
    	        logger.debug("LMV: Failed to setUserSettings: " + e.getMessage());
    		}
        	return reply.markAsFailed(e.getMessage());
         }
    	return reply;
    }
    
    @Override
    public String toString() {
        // Each Setting prints through its own toString, so values appear in full.
        return "SetUserSettingsVipaRequest [userSid=" + userSid + ", entitlementId=" + globalEntitlementId +", settings=" + settings + "]";
    }
}
