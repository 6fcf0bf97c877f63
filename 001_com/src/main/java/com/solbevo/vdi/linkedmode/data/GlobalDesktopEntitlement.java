/*
 * Describes an entitlement to desktops. It adds the desktop type and desktop-specific flags to the
 * state built by the superclass and reports its session type as DESKTOP. All of its own fields are
 * final and set in the constructor.
 */
package com.solbevo.vdi.linkedmode.data;

import com.solbevo.vdi.sessionclientapi.SessionType;

import java.util.List;

/**
 * A global entitlement to desktops.
 */
public class GlobalDesktopEntitlement extends GlobalEntitlement {

    private final Type type;
    private final boolean userResetAllowed;
    private final boolean multiSessionAllowed;
    private final boolean collaborationEnabled;
    private final boolean displayAssignedHostname;
    private final boolean displayMachineAlias;

    public GlobalDesktopEntitlement(String id, String friendlyName, List<String> memberDNs, Scope visibility, Scope placement,
                                    boolean disabled, boolean fromHome, boolean requireHomeSite, boolean multipleSessionAutoClean,
                                    Type type, List<String> localDesktops, String serverProtocolDefault,
                                    boolean serverProtocolAllowOverride, List<String> serverProtocolLevel, boolean userResetAllowed,
                                    boolean htmlAccessEnabled, boolean multiSessionAllowed, List<String> entitlementsTagString,
                                    String categoryFolderName, boolean clientRestrictions, boolean collaborationEnabled,
                                    List<String> shortcutLocations, String backupGeDN, boolean displayAssignedHostname,
                                    boolean displayMachineAlias, String objectGUID, String adminFolderDn,
                                    GELoadBalancingType loadBalancingPolicy, boolean machineSelectionAllowed,
                                    boolean usePreferredSites, boolean ignorePreferredSitesWithHighLoad, boolean entraSsoEnabled) {
        // Common settings go to the superclass first. It defaults a null load balancing policy to
        // SESSION and registers every member DN before the desktop fields below are set.
        super(id, friendlyName, memberDNs, visibility, placement, disabled, fromHome, requireHomeSite, multipleSessionAutoClean,
                localDesktops, serverProtocolDefault, serverProtocolAllowOverride, serverProtocolLevel, htmlAccessEnabled,
                entitlementsTagString, categoryFolderName, clientRestrictions, shortcutLocations, backupGeDN, objectGUID,
                adminFolderDn, loadBalancingPolicy, machineSelectionAllowed, usePreferredSites, ignorePreferredSitesWithHighLoad,
                entraSsoEnabled);
        // A null type falls back to FLOATING, so getType never returns null; for example, null
        // gives isFloating() true, while DEDICATED gives false.
        this.type = type == null ? Type.FLOATING : type;
        this.userResetAllowed = userResetAllowed;
        this.multiSessionAllowed = multiSessionAllowed;
        this.collaborationEnabled = collaborationEnabled;
        this.displayAssignedHostname = displayAssignedHostname;
        this.displayMachineAlias = displayMachineAlias;
    }

    @Override
    public SessionType getEntitlementType() {
        // Backup pairing in the superclass needs equal types, so a desktop entitlement can only
        // pair with another DESKTOP entitlement.
        return SessionType.DESKTOP;
    }

    /**
     * Overrides the superclass default of FLOATING, which makes the inherited isFloating follow
     * the type passed to the constructor.
     */
    @Override
    public Type getType() {
        return type;
    }

    /**
     * This flag and the ones after it are returned exactly as passed, with no defaults or
     * cross-checks.
     */
    public boolean isUserResetAllowed() {
        return userResetAllowed;
    }

    public boolean isMultiSessionAllowed() {
        return multiSessionAllowed;
    }

    public boolean isCollaborationEnabled() {
        return collaborationEnabled;
    }

    public boolean isDisplayAssignedHostname() {
        return displayAssignedHostname;
    }

    public boolean isDisplayMachineAlias() {
        return displayMachineAlias;
    }
}
