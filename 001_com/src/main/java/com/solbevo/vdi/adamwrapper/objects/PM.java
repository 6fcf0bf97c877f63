package com.solbevo.vdi.adamwrapper.objects;

/**
 * A physical or unmanaged machine registered with the broker (an entry of class pae-PM under the
 * machine container).
 */
public class PM {

    /**
     * Operating system reported by the machine's agent.
     */
    public enum OSVersion {
        UNKNOWN, XP, VISTA, SERVER2003, SERVER2008, WIN7, WIN8, SERVER2008R2, SERVER2012, SERVER2012R2, WIN10,
        SERVER10, SERVER2016_OR_ABOVE, WIN11, LINUX_GENERIC;

        /**
         * @return true for the Windows server versions, which host terminal service sessions
         */
        public boolean isServer() {
            switch (this) {
            case SERVER2003:
            case SERVER2008:
            case SERVER2008R2:
            case SERVER2012:
            case SERVER2012R2:
            case SERVER10:
            case SERVER2016_OR_ABOVE:
                return true;
            default:
                return false;
            }
        }
    }

    /**
     * State of the machine as seen by the broker.
     */
    public enum PmState {
        UNDEFINED, VALIDATING, AGENT_UNREACHABLE, RDP_DISABLED, TS_DISABLED, ASSIGNED, AVAILABLE
    }

    private final String id;
    private final String description;
    private final String displayName;
    private final String ipHostNumber;
    private final String macAddressIPv4;
    private final String subnetBroadcastAddress;
    private final OSVersion os;
    private final String sid;
    private final PmState state;
    private final String memberDNOf;
    private final String adminFolderDN;
    private final boolean serverInDesktopMode;
    private String objectGuid;

    public PM(String id, String description, String displayName, String ipHostNumber, String macAddressIPv4,
            String subnetBroadcastAddress, OSVersion os, String sid, PmState state, String memberDNOf,
            String adminFolderDN, boolean serverInDesktopMode) {
        this.id = id;
        this.description = description;
        this.displayName = displayName;
        this.ipHostNumber = ipHostNumber;
        this.macAddressIPv4 = macAddressIPv4;
        this.subnetBroadcastAddress = subnetBroadcastAddress;
        this.os = os;
        this.sid = sid;
        this.state = state;
        this.memberDNOf = memberDNOf;
        this.adminFolderDN = adminFolderDN;
        this.serverInDesktopMode = serverInDesktopMode;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIpHostNumber() {
        return ipHostNumber;
    }

    public String getMacAddressIPv4() {
        return macAddressIPv4;
    }

    public String getSubnetBroadcastAddress() {
        return subnetBroadcastAddress;
    }

    public OSVersion getOs() {
        return os;
    }

    /**
     * @return the SID of the user the machine is assigned to, null when unassigned
     */
    public String getSid() {
        return sid;
    }

    /**
     * The user of a machine in a persistent pool is the one it is assigned to.
     */
    public String getPermanentUser() {
        return sid;
    }

    public PmState getState() {
        return state;
    }

    /**
     * @return the DN of the pool holding the machine, null when none does
     */
    public String getMemberDNOf() {
        return memberDNOf;
    }

    public String getAdminFolderDN() {
        return adminFolderDN;
    }

    public boolean isServerInDesktopMode() {
        return serverInDesktopMode;
    }

    public String getObjectGuid() {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    /**
     * A server that is not run in desktop mode serves terminal service sessions.
     */
    public boolean isTSPm() {
        return os != null && os.isServer() && !serverInDesktopMode;
    }

    /**
     * Workstations, and servers run in desktop mode, serve desktops.
     */
    public boolean isWSPm() {
        return !isTSPm();
    }

    public boolean isNotAssignedToPool() {
        return memberDNOf == null || memberDNOf.isEmpty();
    }
}
