package com.solbevo.vdi.sso.util;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sso.service.adminSSOImpl.JwtConfig;
import com.solbevo.vdi.sso.service.impl.CommonJwtHandler;
import com.solbevo.vdi.sso.service.impl.CommonJwtUtil;

import java.util.Map;

/**
 * Admin single sign-on: an administrator logged in on one connection server carries a signed
 * token (subject "adminSSO", the user's SID and name among its claims) to the API of any server
 * of the cluster.
 */
public final class AdminSSOUtil {
    private static final Logger log = Logger.getLogger(AdminSSOUtil.class);

    private AdminSSOUtil() {
    }

    /**
     * Checks the token's signature (by the keys the issuing server published), expiry, subject and
     * type.
     *
     * @return the token's claims, or null when the token is not a valid admin SSO access token
     */
    public static Map<String, Object> parseSidJwtToken(String jwt) {
        try {
            CommonJwtHandler handler = new CommonJwtHandler(CommonJwtUtil.getComputerName(), JwtConfig.getCommonJwtConfig());
            Map<String, Object> claims = handler.parseAndValidateToken(jwt);
            if (!JwtConfig.getJwtSubject().equals(claims.get("sub"))) {
                log.warn("Admin SSO token refused: subject " + claims.get("sub"));
                return null;
            }
            Object type = claims.get(JwtConfig.getJwtClaimTokenType());
            if (type != null && !JwtConfig.getJwtClaimTokenTypeAccessToken().equals(type)) {
                log.warn("Admin SSO token refused: not an access token");
                return null;
            }
            if (!(claims.get(JwtConfig.getJwtClaimSid()) instanceof String)) {
                log.warn("Admin SSO token refused: no SID");
                return null;
            }
            return claims;
        } catch (Exception e) {
            log.warn("Admin SSO token refused: " + e.getMessage());
            return null;
        }
    }
}
