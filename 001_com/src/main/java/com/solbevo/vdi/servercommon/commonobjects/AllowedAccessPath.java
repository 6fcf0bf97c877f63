package com.solbevo.vdi.servercommon.commonobjects;

import com.solbevo.vdi.logger.Logger;

public final class AllowedAccessPath {

    private static final Logger log = Logger.getLogger(AllowedAccessPath.class);
    
    /**
     * Bit flags of the ldap entitlement value
     */
    private static final int EXTERNAL_RESTRICTED = 1;
    private static final int INTERNAL_RESTRICTED = 2;

    private AllowedAccessPath() {
    }

    /*
     * ldap entitlement value:
     * 0: means access to the resource is permitted from both internal & external, no restriction
     * 1: means access to the resource is not permitted from EXTERNAL access path
     * 2: means access to the resource is not permitted from INTERNAL access path
     * 3: means access to the resource is not permitted from both INTERNAL & EXTERNAL access path, essentially this resource is not accessible
     * Returns true if the access path is internal or external and its restriction bit is not set,
     * false otherwise.
     * If the access path cannot be parsed, access is allowed (true).
     */
    public static boolean isPathAllowed(int ldapValue, String accessPath) {
        try {
            GatewayInfo.GatewayZone zone = GatewayInfo.GatewayZone.fromString(accessPath);
            return (zone == GatewayInfo.GatewayZone.Internal 
                        && (ldapValue & INTERNAL_RESTRICTED) == 0)
                  || (zone == GatewayInfo.GatewayZone.External 
                        && (ldapValue & EXTERNAL_RESTRICTED) == 0);
        } catch (GatewayInfo.GatewayException e) {
            log.warn("Allowing entitlement for access path {}: {}",
                    accessPath, e.getMessage());
            return true;
        }
    }

}
