package com.solbevo.vdi.sso.service.impl;

import com.solbevo.vdi.common.winauth.WinAuthUtils;

/**
 * Helpers shared by the broker's JWT handlers.
 */
public final class CommonJwtUtil {

    private CommonJwtUtil() {
    }

    /**
     * @return the name of this broker as its tokens name it (issuer and broker id): the
     *         computer's fully qualified name, else its NetBIOS name
     */
    public static String getComputerName() {
        String name = WinAuthUtils.getLocalComputerName();
        if (name == null || name.isEmpty()) {
            name = WinAuthUtils.getNetBIOSComputerName();
        }
        return name;
    }
}
