/*
 * Describes an entitlement to a published application. It adds executable, publisher, icon,
 * file-extension and session settings to the shared entitlement state that the superclass builds,
 * and it reports its session type as APPLICATION. Every field is final and set once in the
 * constructor. An instance therefore changes only through the mutable state the superclass keeps:
 * members, local desktops, pods and backup links.
 */
package com.solbevo.vdi.linkedmode.data;

import com.solbevo.vdi.sessionclientapi.SessionType;

import java.util.List;

/**
 * A global entitlement to a published application.
 */
public class GlobalApplicationEntitlement extends GlobalEntitlement {

    private final List<String> icons;
    private final String executablePath;
    private final String executableLaunchPath;
    private final String publisher;
    private final String version;
    private final boolean preLaunchAllowed;
    private final List<String> extensions;
    private final int multiSessionMode;
    private final boolean appLaunchLimitEnabled;
    private final boolean isolatedSession;

    /**
     * Passes the settings common to all entitlements to the superclass. The superclass turns a
     * null member list into an empty one, copies localDesktops, defaults a null load balancing
     * policy to SESSION and registers each member DN. The application-specific arguments are then
     * stored without null checks.
     */
    public GlobalApplicationEntitlement(String id, String friendlyName, List<String> memberDNs, Scope visibility, Scope placement,
                                        boolean disabled, boolean fromHome, boolean requireHomeSite,
                                        boolean multipleSessionAutoClean, List<String> localDesktops, String serverProtocolDefault,
                                        boolean serverProtocolAllowOverride, List<String> serverProtocolLevel, List<String> icons,
                                        String executablePath, String executableLaunchPath, String publisher, String version,
                                        boolean htmlAccessEnabled, List<String> entitlementsTagString, boolean preLaunchAllowed,
                                        String categoryFolderName, boolean clientRestrictions, List<String> extensions,
                                        List<String> shortcutLocations, int multiSessionMode, String backupGeDN, String objectGUID,
                                        String adminFolderDn, GELoadBalancingType loadBalancingPolicy,
                                        boolean appLaunchLimitEnabled, boolean machineSelectionAllowed, boolean usePreferredSites,
                                        boolean ignorePreferredSitesWithHighLoad, boolean entraSsoEnabled, boolean isolatedSession) {
        super(id, friendlyName, memberDNs, visibility, placement, disabled, fromHome, requireHomeSite, multipleSessionAutoClean,
                localDesktops, serverProtocolDefault, serverProtocolAllowOverride, serverProtocolLevel, htmlAccessEnabled,
                entitlementsTagString, categoryFolderName, clientRestrictions, shortcutLocations, backupGeDN, objectGUID,
                adminFolderDn, loadBalancingPolicy, machineSelectionAllowed, usePreferredSites, ignorePreferredSitesWithHighLoad,
                entraSsoEnabled);
        // The superclass copies localDesktops, but icons and extensions are kept by reference, so
        // later changes to the passed lists show through the getters.
        this.icons = icons;
        this.executablePath = executablePath;
        this.executableLaunchPath = executableLaunchPath;
        this.publisher = publisher;
        this.version = version;
        this.preLaunchAllowed = preLaunchAllowed;
        this.extensions = extensions;
        // Stored as the raw number given; no range is checked here.
        this.multiSessionMode = multiSessionMode;
        this.appLaunchLimitEnabled = appLaunchLimitEnabled;
        this.isolatedSession = isolatedSession;
    }

    /**
     * The superclass pairs backups only between entitlements whose types match, so an application
     * entitlement can only back up, or be backed up by, another APPLICATION entitlement.
     */
    @Override
    public SessionType getEntitlementType() {
        return SessionType.APPLICATION;
    }

    /**
     * @return DNs of the application's icons
     */
    public List<String> getIcons() {
        return icons;
    }

    public String getExecutablePath() {
        return executablePath;
    }

    public String getExecutableLaunchPath() {
        return executableLaunchPath;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getVersion() {
        return version;
    }

    public boolean isPreLaunchAllowed() {
        return preLaunchAllowed;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    /**
     * Returns the stored number unchanged; what each value means is decided by the code that reads
     * it.
     */
    public int getMultiSessionMode() {
        return multiSessionMode;
    }

    public boolean isAppLaunchLimitEnabled() {
        return appLaunchLimitEnabled;
    }

    public boolean isIsolatedSession() {
        return isolatedSession;
    }
}
