/*
 * Holds one pool machine as a mutable bean: only the id and description are fixed, by the
 * constructor, and every other field is filled in afterwards through its setter, staying null,
 * false or 0 until then. The user data disk DN list is the one field with rules of its own: it is
 * never null, and the add method skips null and duplicate DNs. isVmEligibleForScheduledOps
 * combines the provisioning state with the operation status and the pending auto refresh policy to
 * decide whether the machine qualifies for scheduled operations. Image numbers use the values of
 * ImageType and start as unset.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A virtual machine of a provisioned pool (an entry of class pae-VM under the machine
 * container): where it lives in vCenter, its state, its composer (SVI) and instant clone
 * operation attributes and, for machines checked out to a client, its offline (local mode)
 * attributes.
 */
public class VM {

    /**
     * Provisioning state of the machine; stored by name in pae-VmState.
     */
    public enum VmState {
        /**
         * Only READY, CUSTOMIZING, ERROR and the three MAINTENANCE states can qualify in
         * isVmEligibleForScheduledOps; every other state, such as CLONING or DELETING, never does.
         */
        UNDEFINED, PRE_PROVISIONED, CLONING, CLONINGERROR, POWERING_ON, CUSTOMIZING, READY, DELETING, MAINTENANCE,
        MAINTENANCE_INTERNAL, MAINTENANCE_ADMIN, ERROR, LOGOUT, ARCHIVEERROR
    }

    /**
     * Which image of its pool the machine runs; stored as the number of getType().
     */
    public enum ImageType {
        /**
         * The stored numbers come from getType, not the ordinal, so each constant's number must
         * stay fixed even if constants are reordered.
         */
        UNSET_IMAGE(0), DEFAULT_IMAGE(1), PENDING_IMAGE(2);

        private final int type;

        ImageType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * id and description have no setters, so they keep the values given to the constructor.
     */
    private String id;
    private String description;
    private String displayName;
    private String vmPath;
    private VmState state;
    private String moid;
    private String ipHostNumber;
    /**
     * Maps and lists set through setters are kept by reference, not copied, except the user data
     * disk list.
     */
    private Map<String, String> interfaceMacAddresses;
    private Map<String, String> nameValuePairSettings;
    private String passwordAttr;
    private String publicKey;
    private String imageName;
    private String userSid;
    private String memberDNOf;
    private String adminFolderDN;
    /**
     * Never null: the constructor creates it and setSviUddDNs replaces null with an empty list.
     */
    private List<String> sviUddDNs;
    private String sviDeploymentGroup;
    private String sviCloneId;
    private String sviParentVMPath;
    private String sviSnapshotPath;
    private String sviSnapshotMOID;
    /**
     * Holds an ImageType number: 0 unset, 1 default, 2 pending.
     */
    private int sviCurrentImage;
    private String sviPendingVM;
    private String sviPendingSnapshotPath;
    private String sviPendingSnapshotMOID;
    private int sviPendingImage;
    private String sviPendingDeploymentGroup;
    /**
     * Null until set, meaning no operation or policy is recorded.
     */
    private SVIConstants.SviOperation sviPendingOperation;
    private SVIConstants.SviOperationPolicy sviPendingOperationPolicy;
    private SVIConstants.SviOperationPolicy sviPendingAutoRefreshPolicy;
    private boolean sviPendingRefitQueuedToRunSoon;
    private String sviOperationId;
    private Date sviOperationStartTime;
    private Date sviOperationSchedule;
    /**
     * Null until set; isVmEligibleForScheduledOps then treats it as neither scheduled nor
     * cancelling.
     */
    private SVIConstants.SviOperationStatus sviOperationStatus;
    private String sviOperationError;
    private Date sviLastRefresh;
    /**
     * Null until set; no empty flags object is created by default.
     */
    private SVIOperationFlags sviOperationFlags;
    private String sviPendingIMStreamDN;
    private String sviPendingIMTagDN;
    private String sviCurrentIMStreamDN;
    private String sviCurrentIMTagDN;
    /**
     * The offline fields below are plain values with no defaults or checks; they stay null, or
     * false for the rollback flag, until set.
     */
    private String offlineUser;
    private String offlineHostname;
    private String offlineState;
    private String offlineCheckinType;
    private boolean offlinePendingRollback;
    private Date offlineLastPing;
    private Date offlineRequestedReplicationTime;
    private Date offlineLastBackup;
    private Date checkoutTime;
    private String offlineAuthKey;
    private String offlineDataKey;
    private String offlineObfuscationKey;
    private String offlineGUID;
    private String offlineIPAddress;
    private String offlineAnchorSnapshotMOID;
    /**
     * Stays null until set, unlike the user data disk list, which starts empty.
     */
    private List<String> offlinePrevAnchorSnapshotMOID;
    private String offlineAnchorDiskCIDs;
    private String offlineEndpointDN;

    /**
     * Sets both image numbers from UNSET_IMAGE explicitly, so they follow that constant's number
     * rather than relying on the int default.
     */
    public VM(String id, String description) {
        this.id = id;
        this.description = description;
        this.sviUddDNs = new ArrayList<String>();
        this.sviCurrentImage = ImageType.UNSET_IMAGE.getType();
        this.sviPendingImage = ImageType.UNSET_IMAGE.getType();
    }

    /**
     * Adds the DN of a user data disk attached to the machine; a DN already there is not added
     * twice.
     */
    public void addSviUddDN(String dn) {
        // contains compares with String.equals, so a DN that differs only in letter case is added
        // as a second entry. Example: adding "cn=a" twice leaves one entry; adding "CN=a" after
        // "cn=a" leaves two.
        if (dn != null && !sviUddDNs.contains(dn)) {
            sviUddDNs.add(dn);
        }
    }

    public void removeSviUddDN(String dn) {
        // Removes the first equal entry only; a DN not in the list leaves it unchanged.
        sviUddDNs.remove(dn);
    }

    public void setSviUddDNs(List<String> dns) {
        // Copies the given list, so later changes to the caller's list do not reach this one;
        // unlike addSviUddDN, the copy keeps any duplicates or nulls it contains.
        this.sviUddDNs = dns == null ? new ArrayList<String>() : new ArrayList<String>(dns);
    }

    /**
     * Same rule as the tracker applies to its copy of the machine: in a ready, customizing, error
     * or maintenance state, with an operation scheduled or being cancelled, or an auto refresh
     * pending.
     */
    public boolean isVmEligibleForScheduledOps() {
        // A null state matches none of these and gives false.
        if (state == VmState.MAINTENANCE || state == VmState.MAINTENANCE_INTERNAL || state == VmState.READY
                || state == VmState.CUSTOMIZING || state == VmState.ERROR || state == VmState.MAINTENANCE_ADMIN) {
            // Example: READY with status completed and no auto refresh policy gives false;
            // MAINTENANCE_ADMIN with a null status but an auto refresh policy of nextLogoff gives
            // true.
            return sviOperationStatus == SVIConstants.SviOperationStatus.scheduled
                    || sviOperationStatus == SVIConstants.SviOperationStatus.cancelling
                    || sviPendingAutoRefreshPolicy != null;
        }
        return false;
    }

    @Override
    public String toString() {
        // Null fields print as "null", as in "VM(id, null, null)" for a machine whose path and
        // state were never set.
        return "VM(" + id + ", " + vmPath + ", " + state + ")";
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

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getVmPath() {
        return vmPath;
    }

    /**
     * The path is also printed by toString.
     */
    public void setVmPath(String vmPath) {
        this.vmPath = vmPath;
    }

    public VmState getState() {
        return state;
    }

    /**
     * The state drives the first test of isVmEligibleForScheduledOps and is printed by toString.
     */
    public void setState(VmState state) {
        this.state = state;
    }

    public String getMoid() {
        return moid;
    }

    public void setMoid(String moid) {
        this.moid = moid;
    }

    public String getIpHostNumber() {
        return ipHostNumber;
    }

    public void setIpHostNumber(String ipHostNumber) {
        this.ipHostNumber = ipHostNumber;
    }

    public Map<String, String> getInterfaceMacAddresses() {
        return interfaceMacAddresses;
    }

    /**
     * Keeps the given map itself; changes made through either reference show in both.
     */
    public void setInterfaceMacAddresses(Map<String, String> interfaceMacAddresses) {
        this.interfaceMacAddresses = interfaceMacAddresses;
    }

    public Map<String, String> getNameValuePairSettings() {
        return nameValuePairSettings;
    }

    public void setNameValuePairSettings(Map<String, String> nameValuePairSettings) {
        this.nameValuePairSettings = nameValuePairSettings;
    }

    public String getPasswordAttr() {
        return passwordAttr;
    }

    public void setPasswordAttr(String passwordAttr) {
        this.passwordAttr = passwordAttr;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getUserSid() {
        return userSid;
    }

    public void setUserSid(String userSid) {
        this.userSid = userSid;
    }

    public String getMemberDNOf() {
        return memberDNOf;
    }

    public void setMemberDNOf(String memberDNOf) {
        this.memberDNOf = memberDNOf;
    }

    public String getAdminFolderDN() {
        return adminFolderDN;
    }

    public void setAdminFolderDN(String adminFolderDN) {
        this.adminFolderDN = adminFolderDN;
    }

    /**
     * Returns the live list, so additions made through it skip the null and duplicate checks of
     * addSviUddDN.
     */
    public List<String> getSviUddDNs() {
        return sviUddDNs;
    }

    /**
     * Deployment group, clone id and the snapshot fields are plain values with no checks or
     * defaults; each stays null until set.
     */
    public String getSviDeploymentGroup() {
        return sviDeploymentGroup;
    }

    public void setSviDeploymentGroup(String sviDeploymentGroup) {
        this.sviDeploymentGroup = sviDeploymentGroup;
    }

    public String getSviCloneId() {
        return sviCloneId;
    }

    public void setSviCloneId(String sviCloneId) {
        this.sviCloneId = sviCloneId;
    }

    public String getSviParentVMPath() {
        return sviParentVMPath;
    }

    public void setSviParentVMPath(String sviParentVMPath) {
        this.sviParentVMPath = sviParentVMPath;
    }

    public String getSviSnapshotPath() {
        return sviSnapshotPath;
    }

    public void setSviSnapshotPath(String sviSnapshotPath) {
        this.sviSnapshotPath = sviSnapshotPath;
    }

    public String getSviSnapshotMOID() {
        return sviSnapshotMOID;
    }

    public void setSviSnapshotMOID(String sviSnapshotMOID) {
        this.sviSnapshotMOID = sviSnapshotMOID;
    }

    public int getSviCurrentImage() {
        return sviCurrentImage;
    }

    /**
     * No range check: any int is stored, including numbers that match no ImageType.
     */
    public void setSviCurrentImage(int sviCurrentImage) {
        this.sviCurrentImage = sviCurrentImage;
    }

    public String getSviPendingVM() {
        return sviPendingVM;
    }

    public void setSviPendingVM(String sviPendingVM) {
        this.sviPendingVM = sviPendingVM;
    }

    public String getSviPendingSnapshotPath() {
        return sviPendingSnapshotPath;
    }

    public void setSviPendingSnapshotPath(String sviPendingSnapshotPath) {
        this.sviPendingSnapshotPath = sviPendingSnapshotPath;
    }

    public String getSviPendingSnapshotMOID() {
        return sviPendingSnapshotMOID;
    }

    public void setSviPendingSnapshotMOID(String sviPendingSnapshotMOID) {
        this.sviPendingSnapshotMOID = sviPendingSnapshotMOID;
    }

    public int getSviPendingImage() {
        return sviPendingImage;
    }

    /**
     * Same unchecked rule as setSviCurrentImage.
     */
    public void setSviPendingImage(int sviPendingImage) {
        this.sviPendingImage = sviPendingImage;
    }

    public String getSviPendingDeploymentGroup() {
        return sviPendingDeploymentGroup;
    }

    public void setSviPendingDeploymentGroup(String sviPendingDeploymentGroup) {
        this.sviPendingDeploymentGroup = sviPendingDeploymentGroup;
    }

    public SVIConstants.SviOperation getSviPendingOperation() {
        return sviPendingOperation;
    }

    public void setSviPendingOperation(SVIConstants.SviOperation sviPendingOperation) {
        this.sviPendingOperation = sviPendingOperation;
    }

    public SVIConstants.SviOperationPolicy getSviPendingOperationPolicy() {
        return sviPendingOperationPolicy;
    }

    public void setSviPendingOperationPolicy(SVIConstants.SviOperationPolicy sviPendingOperationPolicy) {
        this.sviPendingOperationPolicy = sviPendingOperationPolicy;
    }

    public SVIConstants.SviOperationPolicy getSviPendingAutoRefreshPolicy() {
        return sviPendingAutoRefreshPolicy;
    }

    /**
     * In an eligible state, a non-null policy alone is enough for isVmEligibleForScheduledOps to
     * return true, whatever the operation status.
     */
    public void setSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy sviPendingAutoRefreshPolicy) {
        this.sviPendingAutoRefreshPolicy = sviPendingAutoRefreshPolicy;
    }

    public boolean isSviPendingRefitQueuedToRunSoon() {
        return sviPendingRefitQueuedToRunSoon;
    }

    public void setSviPendingRefitQueuedToRunSoon(boolean sviPendingRefitQueuedToRunSoon) {
        this.sviPendingRefitQueuedToRunSoon = sviPendingRefitQueuedToRunSoon;
    }

    public String getSviOperationId() {
        return sviOperationId;
    }

    /**
     * Operation id, start time, schedule and error are independent fields; setting the status does
     * not touch them.
     */
    public void setSviOperationId(String sviOperationId) {
        this.sviOperationId = sviOperationId;
    }

    public Date getSviOperationStartTime() {
        return sviOperationStartTime;
    }

    /**
     * Dates are kept by reference; java.util.Date is mutable, so changing the passed object later
     * changes the value seen here.
     */
    public void setSviOperationStartTime(Date sviOperationStartTime) {
        this.sviOperationStartTime = sviOperationStartTime;
    }

    public Date getSviOperationSchedule() {
        return sviOperationSchedule;
    }

    public void setSviOperationSchedule(Date sviOperationSchedule) {
        this.sviOperationSchedule = sviOperationSchedule;
    }

    public SVIConstants.SviOperationStatus getSviOperationStatus() {
        return sviOperationStatus;
    }

    /**
     * Only scheduled and cancelling count as active in isVmEligibleForScheduledOps, so other
     * statuses leave eligibility to the auto refresh policy.
     */
    public void setSviOperationStatus(SVIConstants.SviOperationStatus sviOperationStatus) {
        this.sviOperationStatus = sviOperationStatus;
    }

    public String getSviOperationError() {
        return sviOperationError;
    }

    public void setSviOperationError(String sviOperationError) {
        this.sviOperationError = sviOperationError;
    }

    public Date getSviLastRefresh() {
        return sviLastRefresh;
    }

    public void setSviLastRefresh(Date sviLastRefresh) {
        this.sviLastRefresh = sviLastRefresh;
    }

    public SVIOperationFlags getSviOperationFlags() {
        return sviOperationFlags;
    }

    /**
     * Keeps the given object itself, so later setter calls on it are seen through this machine.
     */
    public void setSviOperationFlags(SVIOperationFlags sviOperationFlags) {
        this.sviOperationFlags = sviOperationFlags;
    }

    public String getSviPendingIMStreamDN() {
        return sviPendingIMStreamDN;
    }

    /**
     * The pending and current stream and tag DNs are separate fields; no method here moves a
     * pending value into the current one.
     */
    public void setSviPendingIMStreamDN(String sviPendingIMStreamDN) {
        this.sviPendingIMStreamDN = sviPendingIMStreamDN;
    }

    public String getSviPendingIMTagDN() {
        return sviPendingIMTagDN;
    }

    public void setSviPendingIMTagDN(String sviPendingIMTagDN) {
        this.sviPendingIMTagDN = sviPendingIMTagDN;
    }

    public String getSviCurrentIMStreamDN() {
        return sviCurrentIMStreamDN;
    }

    public void setSviCurrentIMStreamDN(String sviCurrentIMStreamDN) {
        this.sviCurrentIMStreamDN = sviCurrentIMStreamDN;
    }

    public String getSviCurrentIMTagDN() {
        return sviCurrentIMTagDN;
    }

    public void setSviCurrentIMTagDN(String sviCurrentIMTagDN) {
        this.sviCurrentIMTagDN = sviCurrentIMTagDN;
    }

    public String getOfflineUser() {
        return offlineUser;
    }

    public void setOfflineUser(String offlineUser) {
        this.offlineUser = offlineUser;
    }

    public String getOfflineHostname() {
        return offlineHostname;
    }

    public void setOfflineHostname(String offlineHostname) {
        this.offlineHostname = offlineHostname;
    }

    /**
     * Offline state and check-in type are free text, not enum values, so any String is accepted.
     */
    public String getOfflineState() {
        return offlineState;
    }

    public void setOfflineState(String offlineState) {
        this.offlineState = offlineState;
    }

    public String getOfflineCheckinType() {
        return offlineCheckinType;
    }

    public void setOfflineCheckinType(String offlineCheckinType) {
        this.offlineCheckinType = offlineCheckinType;
    }

    public boolean getOfflinePendingRollback() {
        return offlinePendingRollback;
    }

    public void setOfflinePendingRollback(boolean offlinePendingRollback) {
        this.offlinePendingRollback = offlinePendingRollback;
    }

    public Date getOfflineLastPing() {
        return offlineLastPing;
    }

    public void setOfflineLastPing(Date offlineLastPing) {
        this.offlineLastPing = offlineLastPing;
    }

    public Date getOfflineRequestedReplicationTime() {
        return offlineRequestedReplicationTime;
    }

    public void setOfflineRequestedReplicationTime(Date offlineRequestedReplicationTime) {
        this.offlineRequestedReplicationTime = offlineRequestedReplicationTime;
    }

    public Date getOfflineLastBackup() {
        return offlineLastBackup;
    }

    public void setOfflineLastBackup(Date offlineLastBackup) {
        this.offlineLastBackup = offlineLastBackup;
    }

    public Date getCheckoutTime() {
        return checkoutTime;
    }

    public void setCheckoutTime(Date checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    public String getOfflineAuthKey() {
        return offlineAuthKey;
    }

    /**
     * Held as the String given, with nothing in this class transforming it.
     */
    public void setOfflineAuthKey(String offlineAuthKey) {
        this.offlineAuthKey = offlineAuthKey;
    }

    public String getOfflineDataKey() {
        return offlineDataKey;
    }

    public void setOfflineDataKey(String offlineDataKey) {
        this.offlineDataKey = offlineDataKey;
    }

    public String getOfflineObfuscationKey() {
        return offlineObfuscationKey;
    }

    public void setOfflineObfuscationKey(String offlineObfuscationKey) {
        this.offlineObfuscationKey = offlineObfuscationKey;
    }

    public String getOfflineGUID() {
        return offlineGUID;
    }

    public void setOfflineGUID(String offlineGUID) {
        this.offlineGUID = offlineGUID;
    }

    public String getOfflineIPAddress() {
        return offlineIPAddress;
    }

    public void setOfflineIPAddress(String offlineIPAddress) {
        this.offlineIPAddress = offlineIPAddress;
    }

    public String getOfflineAnchorSnapshotMOID() {
        return offlineAnchorSnapshotMOID;
    }

    public void setOfflineAnchorSnapshotMOID(String offlineAnchorSnapshotMOID) {
        this.offlineAnchorSnapshotMOID = offlineAnchorSnapshotMOID;
    }

    public List<String> getOfflinePrevAnchorSnapshotMOID() {
        return offlinePrevAnchorSnapshotMOID;
    }

    /**
     * Stores the given list itself, null included.
     */
    public void setOfflinePrevAnchorSnapshotMOID(List<String> offlinePrevAnchorSnapshotMOID) {
        this.offlinePrevAnchorSnapshotMOID = offlinePrevAnchorSnapshotMOID;
    }

    public String getOfflineAnchorDiskCIDs() {
        return offlineAnchorDiskCIDs;
    }

    public void setOfflineAnchorDiskCIDs(String offlineAnchorDiskCIDs) {
        this.offlineAnchorDiskCIDs = offlineAnchorDiskCIDs;
    }

    public String getOfflineEndpointDN() {
        return offlineEndpointDN;
    }

    public void setOfflineEndpointDN(String offlineEndpointDN) {
        this.offlineEndpointDN = offlineEndpointDN;
    }
}
