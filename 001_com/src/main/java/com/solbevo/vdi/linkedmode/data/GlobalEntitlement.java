package com.solbevo.vdi.linkedmode.data;

import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.sessionclientapi.SessionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A global entitlement: a desktop or application resource offered to users across the pods of
 * the federation, backed on each pod by local pools (its local desktops). Users are entitled
 * through the entitlement's members and its assignments.
 */
public abstract class GlobalEntitlement {

    /**
     * Where a user may be sent for the entitlement: only the local pod, the pods of the user's
     * site, or any pod.
     */
    public enum Scope {
        LOCAL, SITE, ANY
    }

    /**
     * Whether users keep the machine they were given (DEDICATED) or get any free one (FLOATING).
     */
    public enum Type {
        DEDICATED, FLOATING
    }

    /**
     * How a pod is chosen among those that can serve the entitlement: by session count or by
     * load index. The names match the load balancing strategies of the local broker.
     */
    public enum GELoadBalancingType {
        SESSION(0), LOAD(1);

        private final int value;

        GELoadBalancingType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @param value the stored policy number
         * @return LOAD for 1, SESSION for any other number
         */
        public static GELoadBalancingType getGELoadBalancingType(int value) {
            return value == LOAD.value ? LOAD : SESSION;
        }
    }

    private final String id;
    private final String friendlyName;
    private final List<String> memberDNs;
    private final Scope visibility;
    private final Scope placement;
    private final boolean disabled;
    private final boolean fromHome;
    private final boolean requireHomeSite;
    private final boolean multipleSessionAutoClean;
    private final List<String> localDesktops;
    private final String serverProtocolDefault;
    private final boolean serverProtocolAllowOverride;
    private final List<String> serverProtocolLevel;
    private final boolean htmlAccessEnabled;
    private final List<String> entitlementsTagString;
    private final String categoryFolderName;
    private final boolean clientRestrictions;
    private final List<String> shortcutLocations;
    private final String backupGeDN;
    private final String objectGUID;
    private final String adminFolderDn;
    private final GELoadBalancingType loadBalancingPolicy;
    private final boolean machineSelectionAllowed;
    private final boolean usePreferredSites;
    private final boolean ignorePreferredSitesWithHighLoad;
    private final boolean entraSsoEnabled;

    /**
     * SIDs of the members, from the entitlement's member DNs and its member assignments.
     */
    private final Set<String> memberSids = new HashSet<String>();
    /**
     * Ids of the pods holding desktops that back the entitlement.
     */
    private final Set<String> assignedPods = new LinkedHashSet<String>();
    private GlobalEntitlement backupGE;
    private GlobalEntitlement primaryGE;

    protected GlobalEntitlement(String id, String friendlyName, List<String> memberDNs, Scope visibility, Scope placement,
                                boolean disabled, boolean fromHome, boolean requireHomeSite, boolean multipleSessionAutoClean,
                                List<String> localDesktops, String serverProtocolDefault, boolean serverProtocolAllowOverride,
                                List<String> serverProtocolLevel, boolean htmlAccessEnabled, List<String> entitlementsTagString,
                                String categoryFolderName, boolean clientRestrictions, List<String> shortcutLocations,
                                String backupGeDN, String objectGUID, String adminFolderDn, GELoadBalancingType loadBalancingPolicy,
                                boolean machineSelectionAllowed, boolean usePreferredSites,
                                boolean ignorePreferredSitesWithHighLoad, boolean entraSsoEnabled) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.memberDNs = memberDNs == null ? Collections.<String>emptyList() : memberDNs;
        this.visibility = visibility;
        this.placement = placement;
        this.disabled = disabled;
        this.fromHome = fromHome;
        this.requireHomeSite = requireHomeSite;
        this.multipleSessionAutoClean = multipleSessionAutoClean;
        this.localDesktops = localDesktops == null ? new ArrayList<String>() : new ArrayList<String>(localDesktops);
        this.serverProtocolDefault = serverProtocolDefault;
        this.serverProtocolAllowOverride = serverProtocolAllowOverride;
        this.serverProtocolLevel = serverProtocolLevel;
        this.htmlAccessEnabled = htmlAccessEnabled;
        this.entitlementsTagString = entitlementsTagString;
        this.categoryFolderName = categoryFolderName;
        this.clientRestrictions = clientRestrictions;
        this.shortcutLocations = shortcutLocations;
        this.backupGeDN = backupGeDN;
        this.objectGUID = objectGUID;
        this.adminFolderDn = adminFolderDn;
        this.loadBalancingPolicy = loadBalancingPolicy == null ? GELoadBalancingType.SESSION : loadBalancingPolicy;
        this.machineSelectionAllowed = machineSelectionAllowed;
        this.usePreferredSites = usePreferredSites;
        this.ignorePreferredSitesWithHighLoad = ignorePreferredSitesWithHighLoad;
        this.entraSsoEnabled = entraSsoEnabled;
        for (String memberDN : this.memberDNs) {
            addMember(memberDN);
        }
    }

    /**
     * @return DESKTOP or APPLICATION
     */
    public abstract SessionType getEntitlementType();

    public String getId() {
        return id;
    }

    /**
     * @return DN of the entitlement's entry in the global LDAP
     */
    public String getDn() {
        return LdapUtil.constructGlobalEntitlementDN(id);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public List<String> getMemberDNs() {
        return memberDNs;
    }

    public Scope getVisibility() {
        return visibility;
    }

    public Scope getPlacement() {
        return placement;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isFromHome() {
        return fromHome;
    }

    public boolean isRequireHomeSite() {
        return requireHomeSite;
    }

    public boolean isMultipleSessionAutoClean() {
        return multipleSessionAutoClean;
    }

    /**
     * @return ids of the local pools of this pod that back the entitlement; never null
     */
    public List<String> getLocalDesktops() {
        return localDesktops;
    }

    /**
     * Records a local pool of this pod backing the entitlement.
     */
    public void addLocalDesktop(String localDesktopId) {
        if (localDesktopId != null && !localDesktops.contains(localDesktopId)) {
            localDesktops.add(localDesktopId);
        }
    }

    public String getServerProtocolDefault() {
        return serverProtocolDefault;
    }

    public boolean isServerProtocolAllowOverride() {
        return serverProtocolAllowOverride;
    }

    public List<String> getServerProtocolLevel() {
        return serverProtocolLevel;
    }

    public boolean isHtmlAccessEnabled() {
        return htmlAccessEnabled;
    }

    public List<String> getEntitlementsTagString() {
        return entitlementsTagString;
    }

    public String getCategoryFolderName() {
        return categoryFolderName;
    }

    public boolean isClientRestrictions() {
        return clientRestrictions;
    }

    public List<String> getShortcutLocations() {
        return shortcutLocations;
    }

    /**
     * @return DN of the entitlement that backs this one up, or null
     */
    public String getBackupGeDN() {
        return backupGeDN;
    }

    public String getObjectGUID() {
        return objectGUID;
    }

    public String getAdminFolderDN() {
        return adminFolderDn;
    }

    /**
     * The admin folder DN is kept against the global partition; local folders live in the
     * application partition.
     *
     * @return the admin folder DN moved to the application partition, normalised; null without a
     *         folder
     */
    public String getTransformedAdminFolderDN() {
        if (adminFolderDn == null) {
            return null;
        }
        LdapPartitionUtil partitions = LdapPartitionUtil.getInstance();
        String global = partitions.getGlobalApplicationPartition();
        String dn = adminFolderDn;
        if (global != null && dn.toLowerCase().endsWith(global.toLowerCase())) {
            dn = dn.substring(0, dn.length() - global.length()) + partitions.getApplicationPartition();
        }
        return Util.normaliseDN(dn);
    }

    public GELoadBalancingType getLoadBalancingPolicy() {
        return loadBalancingPolicy;
    }

    public boolean isMachineSelectionAllowed() {
        return machineSelectionAllowed;
    }

    public boolean isUsePreferredSites() {
        return usePreferredSites;
    }

    public boolean isIgnorePreferredSitesWithHighLoad() {
        return ignorePreferredSitesWithHighLoad;
    }

    public boolean isEntraSsoEnabled() {
        return entraSsoEnabled;
    }

    /**
     * @return DEDICATED or FLOATING; an application entitlement is FLOATING
     */
    public Type getType() {
        return Type.FLOATING;
    }

    public boolean isFloating() {
        return getType() == Type.FLOATING;
    }

    /**
     * Adds a member, given as the DN of its (foreign security principal) entry or as a SID.
     */
    public void addMember(String memberDnOrSid) {
        String sid = Util.nameFromDn(memberDnOrSid);
        if (sid != null) {
            memberSids.add(sid.toUpperCase());
        }
    }

    /**
     * @return the SIDs of the members, in upper case
     */
    public Set<String> getMemberSids() {
        return Collections.unmodifiableSet(memberSids);
    }

    /**
     * @param sids the SIDs of a user and its groups
     * @return true when any of them is a member, compared ignoring case
     */
    public boolean isUserEntitled(Set<String> sids) {
        if (sids == null) {
            return false;
        }
        for (String sid : sids) {
            if (sid != null && memberSids.contains(sid.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a pod that holds desktops backing the entitlement.
     */
    public void addAssignedDesktop(String podId) {
        if (podId != null) {
            assignedPods.add(podId);
        }
    }

    /**
     * @return ids of the pods holding desktops backing the entitlement
     */
    public Set<String> getAssignedPods() {
        return Collections.unmodifiableSet(assignedPods);
    }

    /**
     * @return the known pods holding desktops backing the entitlement
     */
    public Set<Pod> getPods() {
        Set<Pod> pods = new HashSet<Pod>();
        TopologyManager topologyManager = new TopologyManager();
        for (String podId : assignedPods) {
            Pod pod = topologyManager.getPod(podId);
            if (pod != null) {
                pods.add(pod);
            }
        }
        return pods;
    }

    /**
     * Makes the given entitlement this one's backup, when it can be: it must be another
     * entitlement of the same type that is not already the backup of a different one.
     *
     * @return true when it became the backup
     */
    public boolean validateAndSetBackupGE(GlobalEntitlement backup) {
        if (backup == null || backup == this || backup.getEntitlementType() != getEntitlementType()) {
            return false;
        }
        if (backup.primaryGE != null && backup.primaryGE != this) {
            return false;
        }
        if (this.backupGE != null && this.backupGE != backup && this.backupGE.primaryGE == this) {
            this.backupGE.primaryGE = null;
        }
        this.backupGE = backup;
        backup.primaryGE = this;
        return true;
    }

    /**
     * @return the entitlement backing this one up, or null
     */
    public GlobalEntitlement getBackupGE() {
        return backupGE;
    }

    /**
     * @return true when this entitlement is another one's backup
     */
    public Boolean isBackupGe() {
        return primaryGE != null;
    }

    /**
     * @return the entitlement this one backs up, or null
     */
    public GlobalEntitlement getPrimaryGE() {
        return primaryGE;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + ", name=" + friendlyName + ", disabled=" + disabled
                + ", localDesktops=" + localDesktops + ", pods=" + assignedPods + "]";
    }
}
