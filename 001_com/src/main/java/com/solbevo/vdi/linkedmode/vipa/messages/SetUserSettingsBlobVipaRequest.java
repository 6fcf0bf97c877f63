/*
 * Carries a user's settings blob to be stored on another broker, either against one global
 * entitlement or as the user's global preferences. The sender builds it with the authenticated
 * constructor, and packVipaBody writes the fields. A receiving instance is filled by
 * unpackVipaBody, and processMessage then obtains a servlet request for the user SID. It calls the
 * desktop or the global blob setter depending on whether globalEntitlementId is present. The
 * result goes back in a SetUserSettingsBlobVipaReply, whose processMessage combines the answers
 * from all endpoints.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Request sent to update the Global or Desktop User Blob Preferences
 */
public class SetUserSettingsBlobVipaRequest extends VipaAuthenticatedRequest {
    private static final Logger logger                     = Logger.getLogger(SetUserSettingsBlobVipaRequest.class);
    
    public  static final String MESSAGE_TYPE               = "setUserSettingsBlob";

    private final String userSidKey                      = "userSid";
    private final String globalEntitlementIdKey          = "globalEntitlementId";
    private final String userSettingsBlobKey             = "userSettingsBlob";
    private final String scopeKey                        = "scope";

    private String userSid;
    private String globalEntitlementId;
    private String userSettingsBlob;
    private GlobalEntitlement.Scope  scope;

    public SetUserSettingsBlobVipaRequest(LinkedModeAuthenticationContext authenticationContext, String globalEntitlementId, String userSettingsBlob,
            String userSid, boolean isRequestNeeded, GlobalEntitlement.Scope scope,
            Target target, String targetId) {
        super(MESSAGE_TYPE, authenticationContext, isRequestNeeded, target, targetId);
        this.globalEntitlementId = globalEntitlementId;
        this.userSettingsBlob = userSettingsBlob;
        this.userSid = userSid;
        this.scope = scope;
    }

    public SetUserSettingsBlobVipaRequest() throws VipaException {
        super(MESSAGE_TYPE);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> map = super.packVipaBody();
        // The entitlement id and blob keys are left out when null, so the receiver's map.get
        // returns null for them. A null entitlement id is what selects the global path in
        // processMessage.
        if (null != globalEntitlementId) {
            map.put(globalEntitlementIdKey, globalEntitlementId);
        }
        if (null != userSettingsBlob) {
            map.put(userSettingsBlobKey, userSettingsBlob);
        }
        // userSid and scope are written even when null. A scope that arrives as null makes valueOf
        // throw NullPointerException, which unpackVipaBody turns into LOCAL.
        map.put(userSidKey, userSid);
        map.put(scopeKey, scope);
        return map;
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> map) throws VipaException {
        super.unpackVipaBody(map);
        globalEntitlementId = (String) map.get(globalEntitlementIdKey);
        userSettingsBlob    = (String) map.get(userSettingsBlobKey);
        userSid             = (String) map.get(userSidKey);
        // An unrecognised or missing scope name is logged and treated as LOCAL instead of failing
        // the request.
        try {
            scope               = GlobalEntitlement.Scope.valueOf((String) map.get(scopeKey));
        }
        catch (IllegalArgumentException | NullPointerException e) {
            logger.error("LMV: Invalid scope for " + MESSAGE_TYPE);
            scope = GlobalEntitlement.Scope.LOCAL;
        }
    }

    @Override
    public VipaReply processMessage(IVipaServer vipaServer) {
        SetUserSettingsBlobVipaReply reply = new SetUserSettingsBlobVipaReply(isBreadcrumbTrail());
        
        // Only userSid is required; a null blob or entitlement id is passed on as is.
        if (StringUtils.isEmpty(userSid)) {
        	return reply.markAsFailed("userSid missing");
        }
        try {
            // The servlet request that both setters act on is obtained for userSid; failures here
            // are caught below like any other.
            VipaHttpServletRequest servletRequest = getServletRequest(vipaServer, userSid, null, null);
            boolean rc = false;

			// A present entitlement id stores the blob as that desktop's preferences. Otherwise it
			// is stored as the user's global preferences, and both calls get the scope and the
			// reply.
			if (null != globalEntitlementId) {
				rc = vipaServer.getServerUtils().setUserDesktopBlobPreferences(
						servletRequest, globalEntitlementId, userSettingsBlob, scope, reply);
			}
			else {
				rc = vipaServer.getServerUtils().setUserGlobalBlobPreferences(
						servletRequest, userSettingsBlob, scope, reply);
			}
			
            // A false return from either setter becomes a generic failure, while an exception's
            // own message becomes the failure text in the catch.
            if (rc) {
                reply.setReplyStatus("OK");
            }
            else {
            	reply.markAsFailed("Unable to set user settings blob.");
            }
         }
         catch (Exception e) {
        	if (logger.isDebugEnabled()) {
    	        logger.debug("LMV: Failed to setUserSettingsBlob: " + e.getMessage());
    		}
        	return reply.markAsFailed(e.getMessage());
         }
    	return reply;
    }
    
    @Override
    public String toString() {
        // The string includes the whole blob, so log lines using it can be long.
        return "SetUserSettingsBlobVipaRequest [userSid=" + userSid + ", entitlementId=" + globalEntitlementId +", blob=" + userSettingsBlob + "]";
    }
}
