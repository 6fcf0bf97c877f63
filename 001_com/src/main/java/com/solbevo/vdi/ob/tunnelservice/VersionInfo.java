package com.solbevo.vdi.ob.tunnelservice;

import com.solbevo.vdi.commonutils.Version;

/**
 * The version of the tunnel service.
 */
public final class VersionInfo {

    /** Version and build, e.g. "8.0.0 build-1234". */
    public static final String version = Version.getVersion() + " build-" + Version.getBuild();

    private VersionInfo() {
    }
}
