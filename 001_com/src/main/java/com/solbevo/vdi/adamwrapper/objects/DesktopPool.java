/*
 * Holds the settings of one desktop pool as a mostly read-only value object, filled by one of five
 * constructors. It classifies the pool from a single Type constant. Each Type fixes a delivery
 * model, a desktop source and a persistence. The many isXxx predicates answer their questions by
 * reading those axes through getDeliveryModel, getDesktopSource and getPersistence, which pass a
 * null type to Utility.validateArgument. The nested Image records a parent VM and snapshot, in raw
 * or key-value form, and derives a lock id from them when asked. The nested NgvcOperation carries
 * the settings of one image operation, and the pool keeps a current image, a pending image and
 * such an operation side by side.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Most fields have only a getter and are fixed by whichever constructor built the pool, so a
 * pool's classification never changes after construction. List and map arguments are stored by
 * reference, so later changes a caller makes to those collections show through the getters. A
 * group of fields, such as the images, the NGVC operation, the protocol settings, the cloud flag
 * and the directory and bundle strings, also have setters that replace the stored value.
 */
public class DesktopPool {

    /**
     * First of the three axes that together select a Type; getDeliveryModel reads it from the
     * pool's Type, and isTsPool, isIndividualPool, isProvisionedPool, isOnRequestPool,
     * isListBasedPool and isManualPool compare against it.
     */
    public enum DeliveryModel {
        Individual,
        Provisioned,
        Manual,
        TerminalService,
        TransferServer,
        OnRequest,
        AWSCORE,
    }

    /**
     * Second axis of a Type, read through getDesktopSource; TerminalServiceSVI appears only in
     * TerminalServiceSviNonPersistent, and AWSCORE appears in the three AWSCore types, which is
     * what isAWSPool tests for.
     */
    public enum DesktopSource {
        VC,
        SVI,
        INSTANT,
        UNMANAGED,
        TerminalService,
        TerminalServiceSVI,
        AWSCORE,
    }

    /**
     * Third axis, carried by every Type and every GenericType; isPersistentPool and
     * isNonPersistentPool split the 25 Type constants into 9 persistent and 16 non-persistent
     * ones.
     */
    public enum Persistence {
        Persistent,
        NonPersistent,
    }

    private static final Logger log = Logger.getLogger(DesktopPool.class);

    /**
     * The logoff and empty-session constants use -1 and 0 as markers; the autoLogOffTime and
     * emptySessionTimeoutTime fields start at their DISABLED value of 0 until a constructor
     * overwrites them.
     */
    public static final int AUTO_LOGOFF_IMMEDIATELY = -1;
    public static final int AUTO_LOGOFF_DISABLED = 0;
    public static final int EMPTY_SESSION_TIMEOUT_IMMEDIATE = -1;
    public static final int EMPTY_SESSION_TIMEOUT_DISABLED = 0;
    public static final String POOL_FLAG_USE40API = "usesvi40api";
    /**
     * Key looked up in poolFlags by isReuseComputerAccount; the flag is on only when its value
     * parses as the boolean true.
     */
    public static final String REUSE_COMPUTER_ACCOUNT = "ReuseComputerAccount";
    public static final String KEY_MAX_MONITOR = "svga.numDisplays";
    public static final String KEY_MAX_WIDTH = "svga.maxWidth";
    public static final String KEY_MAX_HEIGHT = "svga.maxHeight";
    public static final String KEY_VRAM_SIZE = "svga.vramSize";
    public static final String KEY_ENABLE_3D = "mks.enable3d";
    public static final String KEY_RENDERER_3D = "mks.use3dRenderer";
    public static final String KEY_VGPU_PROFILE = "vgpu.Profile";

    /**
     * Each of the 25 constants pairs a delivery model, a source and a persistence, and no two
     * constants share the same triple, so a lookup by triple finds at most one match. For example,
     * OnRequest with INSTANT and NonPersistent selects only OnRequestInstantNonPersistent, while
     * TerminalService with VC and NonPersistent selects none. The constants are the single source
     * for every classification predicate on the pool.
     */
    public enum Type {
        IndividualVC(DeliveryModel.Individual, DesktopSource.VC, Persistence.NonPersistent),
        IndividualUnmanaged(DeliveryModel.Individual, DesktopSource.UNMANAGED, Persistence.NonPersistent),
        Persistent(DeliveryModel.Provisioned, DesktopSource.VC, Persistence.Persistent),
        NonPersistent(DeliveryModel.Provisioned, DesktopSource.VC, Persistence.NonPersistent),
        SviPersistent(DeliveryModel.Provisioned, DesktopSource.SVI, Persistence.Persistent),
        SviNonPersistent(DeliveryModel.Provisioned, DesktopSource.SVI, Persistence.NonPersistent),
        ManualVCPersistent(DeliveryModel.Manual, DesktopSource.VC, Persistence.Persistent),
        Manual(DeliveryModel.Manual, DesktopSource.VC, Persistence.NonPersistent),
        ManualUnmanagedPersistent(DeliveryModel.Manual, DesktopSource.UNMANAGED, Persistence.Persistent),
        ManualUnmanagedNonPersistent(DeliveryModel.Manual, DesktopSource.UNMANAGED, Persistence.NonPersistent),
        TerminalService(DeliveryModel.TerminalService, DesktopSource.TerminalService, Persistence.NonPersistent),
        TransferServer(DeliveryModel.TransferServer, DesktopSource.VC, Persistence.NonPersistent),
        OnRequestVcPersistent(DeliveryModel.OnRequest, DesktopSource.VC, Persistence.Persistent),
        OnRequestVcNonPersistent(DeliveryModel.OnRequest, DesktopSource.VC, Persistence.NonPersistent),
        OnRequestSviPersistent(DeliveryModel.OnRequest, DesktopSource.SVI, Persistence.Persistent),
        OnRequestSviNonPersistent(DeliveryModel.OnRequest, DesktopSource.SVI, Persistence.NonPersistent),
        TerminalServiceSviNonPersistent(DeliveryModel.TerminalService, DesktopSource.TerminalServiceSVI, Persistence.NonPersistent),
        InstantPersistent(DeliveryModel.Provisioned, DesktopSource.INSTANT, Persistence.Persistent),
        InstantNonPersistent(DeliveryModel.Provisioned, DesktopSource.INSTANT, Persistence.NonPersistent),
        InstantTerminalServiceNonPersistent(DeliveryModel.TerminalService, DesktopSource.INSTANT, Persistence.NonPersistent),
        OnRequestInstantPersistent(DeliveryModel.OnRequest, DesktopSource.INSTANT, Persistence.Persistent),
        OnRequestInstantNonPersistent(DeliveryModel.OnRequest, DesktopSource.INSTANT, Persistence.NonPersistent),
        AWSCorePersistent(DeliveryModel.Provisioned, DesktopSource.AWSCORE, Persistence.Persistent),
        AWSCoreNonPersistent(DeliveryModel.Provisioned, DesktopSource.AWSCORE, Persistence.NonPersistent),
        AWSCoreInstantTerminalServiceNonPersistent(DeliveryModel.TerminalService, DesktopSource.AWSCORE, Persistence.NonPersistent);

        private DeliveryModel model;
        private DesktopSource source;
        private Persistence persistence;

        /**
         * Enum constructor run once per constant; the three fields are never reassigned
         * afterwards, and every constant passes three non-null values.
         */
        Type(DeliveryModel model, DesktopSource source, Persistence persistence) {
            this.model = model;
            this.source = source;
            this.persistence = persistence;
        }

        /**
         * Scans the constants in declaration order and returns the one whose three axes all equal
         * the arguments; because the triples are unique, order does not change the answer. A null
         * argument never matches, since equals on an enum is false for null, so it ends in the
         * IllegalArgumentException that names the requested triple.
         */
        public static Type getType(DeliveryModel model, DesktopSource source, Persistence persistence) {
            Type[] values = Type.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].model.equals(model) && values[i].source.equals(source)
                        && values[i].persistence.equals(persistence)) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("No type found for: " + model + "," + source + "," + persistence);
        }

        public DeliveryModel getModel() {
            return model;
        }

        public DesktopSource getSource() {
            return source;
        }

        public Persistence getPersistence() {
            return persistence;
        }
    }

    /**
     * Second axis of GenericType only; the Type enum does not carry a user assignment.
     */
    public enum UserAssignment {
        DEDICATED,
        FLOATING
    }

    /**
     * Fourth axis of GenericType, distinguishing full clones from linked clones.
     */
    public enum DiskType {
        FULL_CLONE,
        LINKED_CLONE
    }

    /**
     * Ten constants. The eight Provisioned ones cover every mix of DEDICATED or FLOATING,
     * Persistent or NonPersistent, and FULL_CLONE or LINKED_CLONE. The two TerminalService ones
     * are both DEDICATED and NonPersistent and differ only in disk type. So a TerminalService
     * lookup with FLOATING or with Persistent finds nothing.
     */
    public enum GenericType {
        FULL_CLONE_PROVISIONED_DEDICATED_PERSISTENCE(DeliveryModel.Provisioned, UserAssignment.DEDICATED, Persistence.Persistent, DiskType.FULL_CLONE),
        FULL_CLONE_PROVISIONED_DEDICATED_NON_PERSISTENCE(DeliveryModel.Provisioned, UserAssignment.DEDICATED, Persistence.NonPersistent, DiskType.FULL_CLONE),
        FULL_CLONE_PROVISIONED_FLOATING_PERSISTENCE(DeliveryModel.Provisioned, UserAssignment.FLOATING, Persistence.Persistent, DiskType.FULL_CLONE),
        FULL_CLONE_PROVISIONED_FLOATING_NON_PERSISTENCE(DeliveryModel.Provisioned, UserAssignment.FLOATING, Persistence.NonPersistent, DiskType.FULL_CLONE),
        LINKED_CLONE_PROVISIONED_DEDICATED_PERSISTENCE(DeliveryModel.Provisioned, UserAssignment.DEDICATED, Persistence.Persistent, DiskType.LINKED_CLONE),
        LINKED_CLONE_PROVISIONED_DEDICATED_NON_PERSISTENCE(DeliveryModel.Provisioned, UserAssignment.DEDICATED, Persistence.NonPersistent, DiskType.LINKED_CLONE),
        LINKED_CLONE_PROVISIONED_FLOATING_PERSISTENCE(DeliveryModel.Provisioned, UserAssignment.FLOATING, Persistence.Persistent, DiskType.LINKED_CLONE),
        LINKED_CLONE_PROVISIONED_FLOATING_NON_PERSISTENCE(DeliveryModel.Provisioned, UserAssignment.FLOATING, Persistence.NonPersistent, DiskType.LINKED_CLONE),
        LINKED_CLONE_RDS_DEDICATED_NON_PERSISTENCE(DeliveryModel.TerminalService, UserAssignment.DEDICATED, Persistence.NonPersistent, DiskType.LINKED_CLONE),
        FULL_CLONE_RDS_DEDICATED_NON_PERSISTENCE(DeliveryModel.TerminalService, UserAssignment.DEDICATED, Persistence.NonPersistent, DiskType.FULL_CLONE);

        private DeliveryModel model;
        private UserAssignment userAssignment;
        private Persistence persistence;
        private DiskType diskType;

        GenericType(DeliveryModel model, UserAssignment userAssignment, Persistence persistence, DiskType diskType) {
            this.model = model;
            this.userAssignment = userAssignment;
            this.persistence = persistence;
            this.diskType = diskType;
        }

        public DeliveryModel getModel() {
            return model;
        }

        public UserAssignment getUserAssignment() {
            return userAssignment;
        }

        public Persistence getPersistence() {
            return persistence;
        }

        public DiskType getDiskType() {
            return diskType;
        }
    }

    /**
     * isAllowResetVMs treats DeleteOnUse specially; the field holding this policy starts null and
     * stays null in the constructors that take no delete policy.
     */
    public enum DeletePolicy {
        Default,
        DeleteOnUse,
        RefreshOnUse
    }

    /**
     * isAllowResetVMs treats AlwaysOn specially; a null power policy counts as different from
     * AlwaysOn there.
     */
    public enum PowerPolicy {
        AlwaysOn,
        Suspend,
        PowerOff,
        RemainOn,
        Schedule
    }

    public enum TransparentPageSharingScope {
        VM,
        POOL,
        POD,
        GLOBAL
    }

    public enum ImageState {
        PENDING_PUBLISH,
        PUBLISHING,
        INTERNAL_VM_CREATED,
        PENDING_UNPUBLISH,
        UNPUBLISHING,
        READY,
        READY_HELD,
        FAILED
    }

    public enum NgvcOperationType {
        InitialPublish,
        SchedulePushImage,
        CancelScheduledPushImage,
        InfrastructureChange,
        NgvcFinalUnpublish,
        RecurringSchedulePushImage
    }

    /**
     * isAppRemotingEnabled is true for Application and DesktopAndApplication and false for Desktop
     * or a null value.
     */
    public enum SupportedSessionType {
        Desktop,
        Application,
        DesktopAndApplication
    }


    /**
     * Describes one parent image: the VM and snapshot in identifier and path form, its publish
     * state and error, customization and compute-profile data, and a lockId. The lockId is derived
     * from parentVmMOID and parentVMSnapshotMOID and is cached in the object once computed.
     */
    public static class Image {
        private String parentVmInstanceUuid;
        private String parentVmMOID;
        private String parentVMPath;
        private String parentVMSnapshotId;
        private String parentVMSnapshotMOID;
        private String parentVMSnapshotPath;
        private String imageManagementStreamId;
        private String imageManagementTagId;
        private String vmTemplateCustomizeSpec;
        private String customizationStrategy;
        private List<String> computeProfile;
        private Map<String, String> computeProfileMap;
        private String lockId;

        /**
         * Sets the listed fields to null explicitly; computeProfileMap, parentImageState and
         * parentImageErrorMessage are not listed but start null as Java object fields do.
         */
        public Image() {
            parentVmInstanceUuid = null;
            parentVmMOID = null;
            parentVMPath = null;
            parentVMSnapshotId = null;
            parentVMSnapshotMOID = null;
            parentVMSnapshotPath = null;
            imageManagementStreamId = null;
            imageManagementTagId = null;
            vmTemplateCustomizeSpec = null;
            customizationStrategy = null;
            computeProfile = null;
            lockId = null;
        }

        /**
         * Only the state is set; lockId stays null, and getLockId computes it later once
         * parentVmMOID has been set.
         */
        public Image(ImageState state) {
            this.parentImageState = state;
        }

        /**
         * Copies every field except parentImageErrorMessage, which starts null in the copy.
         * computeProfile and computeProfileMap are copied as references, so the copy and the
         * source share the same list and map, and changes through one are seen through the other.
         */
        public Image(Image image) {
            this.parentVmInstanceUuid = image.parentVmInstanceUuid;
            this.parentVmMOID = image.parentVmMOID;
            this.parentVMPath = image.parentVMPath;
            this.parentVMSnapshotId = image.parentVMSnapshotId;
            this.parentVMSnapshotMOID = image.parentVMSnapshotMOID;
            this.parentVMSnapshotPath = image.parentVMSnapshotPath;
            this.parentImageState = image.parentImageState;
            this.imageManagementStreamId = image.imageManagementStreamId;
            this.imageManagementTagId = image.imageManagementTagId;
            this.vmTemplateCustomizeSpec = image.vmTemplateCustomizeSpec;
            this.customizationStrategy = image.customizationStrategy;
            this.computeProfile = image.computeProfile;
            this.computeProfileMap = image.computeProfileMap;
            // The lock id is recomputed from the copied MOIDs, not taken from the source. Because
            // populateLockId can throw IllegalStateException, copying an image whose key-value
            // parentVmMOID holds neither an image id nor a name fails here.
            this.lockId = (parentVmMOID != null) ? populateLockId() : null;
        }

        /**
         * Set by the one-argument constructor, by the copy constructor and by setParentImageState;
         * shown by toString as State.
         */
        private ImageState parentImageState;
        private String parentImageErrorMessage;

        public String getParentVmInstanceUuid() {
            return parentVmInstanceUuid;
        }

        public String getParentVmMOID() {
            return parentVmMOID;
        }

        public String getParentVMPath() {
            return parentVMPath;
        }

        public String getParentVMSnapshotId() {
            return parentVMSnapshotId;
        }

        public String getParentVMSnapshotMOID() {
            return parentVMSnapshotMOID;
        }

        public String getParentVMSnapshotPath() {
            return parentVMSnapshotPath;
        }

        public ImageState getParentImageState() {
            return parentImageState;
        }

        public String getParentImageErrorMessage() {
            return parentImageErrorMessage;
        }

        public String getImageManagementStreamId() {
            return imageManagementStreamId;
        }

        public String getImageManagementTagId() {
            return imageManagementTagId;
        }

        public String getVmTemplateCustomizeSpec() {
            return vmTemplateCustomizeSpec;
        }

        public String getCustomizationStrategy() {
            return customizationStrategy;
        }

        public List<String> getComputeProfile() {
            return computeProfile;
        }

        public void setParentVmInstanceUuid(String parentVmInstanceUuid) {
            this.parentVmInstanceUuid = parentVmInstanceUuid;
        }

        /**
         * Replacing the VM MOID does not clear a lockId already cached, so getLockId keeps
         * returning the earlier value until setLockId is called.
         */
        public void setParentVmMOID(String parentVmMOID) {
            this.parentVmMOID = parentVmMOID;
        }

        public void setParentVMPath(String parentVMPath) {
            this.parentVMPath = parentVMPath;
        }

        public void setParentVMSnapshotId(String parentVMSnapshotId) {
            this.parentVMSnapshotId = parentVMSnapshotId;
        }

        /**
         * As with the VM MOID, a lockId already cached stays in place after this change until
         * setLockId recomputes it.
         */
        public void setParentVMSnapshotMOID(String parentVMSnapshotMOID) {
            this.parentVMSnapshotMOID = parentVMSnapshotMOID;
        }

        public void setParentVMSnapshotPath(String parentVMSnapshotPath) {
            this.parentVMSnapshotPath = parentVMSnapshotPath;
        }

        public void setParentImageState(ImageState parentImageState) {
            this.parentImageState = parentImageState;
        }

        public void setParentImageErrorMessage(String errorMessage) {
            this.parentImageErrorMessage = errorMessage;
        }

        public void setImageManagementStreamId(String imageManagementStreamId) {
            this.imageManagementStreamId = imageManagementStreamId;
        }

        public void setImageManagementTagId(String imageManagementTagId) {
            this.imageManagementTagId = imageManagementTagId;
        }

        public void setVmTemplateCustomizeSpec(String vmTemplateCustomizeSpec) {
            this.vmTemplateCustomizeSpec = vmTemplateCustomizeSpec;
        }

        public void setCustomizationStrategy(String customizationStrategy) {
            this.customizationStrategy = customizationStrategy;
        }

        public void setComputeProfile(List<String> computeProfile) {
            this.computeProfile = computeProfile;
        }

        public Map<String, String> getComputeProfileMap() {
            return computeProfileMap;
        }

        public void setComputeProfileMap(Map<String, String> computeProfileMap) {
            this.computeProfileMap = computeProfileMap;
        }

        /**
         * Computes the lock id on the first call after parentVmMOID is set and caches it, so later
         * calls return the stored value. It returns null while parentVmMOID is null, and any
         * IllegalStateException from populateLockId passes through to the caller.
         */
        public String getLockId() {
            if (lockId == null && parentVmMOID != null) {
                setLockId();
            }
            log.debug("Returning lockId : {}", lockId);
            return lockId;
        }

        /**
         * Forces a fresh computation from the current MOIDs. When parentVmMOID is null it returns
         * early and leaves any earlier lockId as it was.
         */
        public void setLockId() {
            if (parentVmMOID == null) {
                log.debug("Skipping lockId computation as parentVmMOID is null");
                return;
            }
            lockId = populateLockId();
            log.debug("Computed lockId : {} from parentVmMOID: {} and parentVMSnapshotMOID: {} ", lockId, parentVmMOID, parentVMSnapshotMOID);
        }

        /**
         * Accepts each MOID either as a raw value, meaning one with no equals sign, or as a
         * key-value string read through Utility.parseKeyValuePairs. It returns the image part
         * alone, or the image part and the snapshot part joined by a colon.
         */
        private String populateLockId() {
            // Fast path when both values are raw: for parentVmMOID "vm-42" and
            // parentVMSnapshotMOID "snapshot-7" the result is "vm-42:snapshot-7", with no parsing.
            if (isRawValue(parentVmMOID) && parentVMSnapshotMOID != null && isRawValue(parentVMSnapshotMOID)) {
                return parentVmMOID + ":" + parentVMSnapshotMOID;
            }
            String vmMoId = null;
            String vmName = null;
            // A raw VM value is used whole as the id. Otherwise the image_id and name entries are
            // read from the parsed map and cleaned by trimDelimiter; either may come back null
            // when its key is absent.
            if (isRawValue(parentVmMOID)) {
                vmMoId = parentVmMOID;
            } else {
                Map<String, String> vmMap = Utility.parseKeyValuePairs(parentVmMOID);
                vmMoId = trimDelimiter(vmMap.get(IMAGE_ID_KEY));
                vmName = trimDelimiter(vmMap.get(NAME_KEY));
            }

            String snapshotId = null;
            String snapshotName = null;
            // The snapshot is optional; a raw snapshot value is used whole, otherwise its
            // image_snapshot_id and name entries are read the same way as on the VM side.
            if (parentVMSnapshotMOID != null) {
                if (isRawValue(parentVMSnapshotMOID)) {
                    snapshotId = parentVMSnapshotMOID;
                } else {
                    Map<String, String> snapshotMap = Utility.parseKeyValuePairs(parentVMSnapshotMOID);
                    snapshotId = trimDelimiter(snapshotMap.get(IMAGE_SNAPSHOT_ID_KEY));
                    snapshotName = trimDelimiter(snapshotMap.get(NAME_KEY));
                }
            }

            // Ids win over names on both sides; a name is used only when the id entry is missing
            // from the parsed map.
            String imagePart = (vmMoId != null) ? vmMoId : vmName;
            String snapshotPart = (snapshotId != null) ? snapshotId : snapshotName;

            // With neither an id nor a name on the VM side there is nothing to lock on, so the
            // method throws rather than return a partial key; this is the failure the copy
            // constructor and getLockId pass on.
            if (imagePart == null) {
                throw new IllegalStateException("Unable to derive lockId from parentVmMOID: " + parentVmMOID
                        + " and parentVMSnapshotMOID: " + parentVMSnapshotMOID);
            }

            // If the snapshot string exists but yields neither id nor name, the result falls back
            // to the image part alone. For example, a raw VM value "vm-42" with a parsed snapshot
            // map lacking both snapshot keys gives "vm-42".
            if (parentVMSnapshotMOID != null && snapshotPart != null) {
                return imagePart + ":" + snapshotPart;
            } else {
                return imagePart;
            }

        }

        /**
         * Checks if the input is raw value, such as vm name or vm moid.
         * A value is raw when it does not have "=" delimiter.
         */
        private static boolean isRawValue(String value) {
            // A null value counts as not raw. For example "vm-42" is raw, while "image_id=vm-42"
            // is not and goes through key-value parsing.
            return (value != null && !value.contains("="));
        }

        /**
         * Removes every semicolon anywhere in the value, not only at the ends, then trims
         * surrounding whitespace; " vm-42; " becomes "vm-42". A null value, such as a key missing
         * from the parsed map, passes through as null.
         */
        private static String trimDelimiter(String value) {
            if (value == null) {
                return null;
            }
            return value.replace(";", "").trim();
        }

        @Override
        public String toString() {
            // Prefers the stored paths for display and falls back to a name pulled out of the
            // matching MOID, so either side can print as null when both its path and its MOID are
            // null.
            String vmDisplay = (parentVMPath != null) ? parentVMPath : extractNameFromMOID(parentVmMOID);
            String snapshotDisplay = (parentVMSnapshotPath != null) ? parentVMSnapshotPath : extractNameFromMOID(parentVMSnapshotMOID);
            return "Image [VM=" + vmDisplay + ", Snapshot=" + snapshotDisplay + ", State=" + parentImageState + "]";
        }

        /**
         * A raw MOID is returned whole. A key-value MOID yields its name entry first, then
         * image_id, then image_snapshot_id, so one helper serves both the VM and the snapshot
         * strings. It returns null when none of the three keys is present.
         */
        private static String extractNameFromMOID(String moid) {
            if (moid == null) {
                return null;
            }
            if (isRawValue(moid)) {
                return moid;
            }
            Map<String, String> parsed = Utility.parseKeyValuePairs(moid);
            String name = trimDelimiter(parsed.get(NAME_KEY));
            if (name != null) {
                return name;
            }
            String id = trimDelimiter(parsed.get(IMAGE_ID_KEY));
            if (id != null) {
                return id;
            }
            return trimDelimiter(parsed.get(IMAGE_SNAPSHOT_ID_KEY));
        }

    }

    /**
     * Bundles the settings of one image operation: its type, its policy, an optional schedule
     * date, operation flags, a pending-held marker and the recurring-maintenance fields.
     */
    public static class NgvcOperation {

        private NgvcOperationType operationType;
        private SVIConstants.SviOperationPolicy operationPolicy;
        private Date operationSchedule;
        private SVIOperationFlags operationFlags;
        private boolean pendingParentImageHeld;
        /**
         * The recurring-maintenance start time and the two interval fields below are held as
         * strings exactly as set; nothing in this class parses or checks them.
         */
        private String ngvcRecurringMaintenanceStartTime;

        public enum NgvcRecurringMaintenancePeriod {
            DAILY,
            WEEKLY,
            MONTHLY
        }
        private NgvcRecurringMaintenancePeriod ngvcRecurringMaintenancePeriod;
        private String ngvcRecurringMaintenanceStartInt;
        private String ngvcRecurringMaintenanceEveryInt;

        /**
         * Unlike the other fields, the operation flags start as a fresh SVIOperationFlags, so
         * getOperationFlags returns an object until setOperationFlags replaces it;
         * pendingParentImageHeld starts false.
         */
        public NgvcOperation() {
            operationType = null;
            operationPolicy = null;
            operationSchedule = null;
            operationFlags = new SVIOperationFlags();
            ngvcRecurringMaintenanceStartTime = null;
            ngvcRecurringMaintenancePeriod = null;
            ngvcRecurringMaintenanceStartInt = null;
            ngvcRecurringMaintenanceEveryInt = null;
        }

        public NgvcOperationType getOperationType() {
            return operationType;
        }

        public void setOperationType(NgvcOperationType operationType) {
            this.operationType = operationType;
        }

        public SVIConstants.SviOperationPolicy getOperationPolicy() {
            return operationPolicy;
        }

        public void setOperationPolicy(SVIConstants.SviOperationPolicy operationPolicy) {
            this.operationPolicy = operationPolicy;
        }

        public Date getOperationSchedule() {
            return operationSchedule;
        }

        public void setOperationSchedule(Date operationSchedule) {
            this.operationSchedule = operationSchedule;
        }

        public SVIOperationFlags getOperationFlags() {
            return operationFlags;
        }

        public void setOperationFlags(SVIOperationFlags operationFlags) {
            this.operationFlags = operationFlags;
        }

        public boolean isPendingParentImageHeld() {
            return pendingParentImageHeld;
        }

        public void setPendingParentImageHeld(boolean pendingParentImageHeld) {
            this.pendingParentImageHeld = pendingParentImageHeld;
        }

        public String getNgvcRecurringMaintenanceStartTime() {
            return ngvcRecurringMaintenanceStartTime;
        }

        public void setNgvcRecurringMaintenanceStartTime(String ngvcRecurringMaintenanceStartTime) {
            this.ngvcRecurringMaintenanceStartTime = ngvcRecurringMaintenanceStartTime;
        }

        public NgvcRecurringMaintenancePeriod getNgvcRecurringMaintenancePeriod() {
            return ngvcRecurringMaintenancePeriod;
        }

        public void setNgvcRecurringMaintenancePeriod(NgvcRecurringMaintenancePeriod ngvcRecurringMaintenancePeriod) {
            this.ngvcRecurringMaintenancePeriod = ngvcRecurringMaintenancePeriod;
        }

        public String getNgvcRecurringMaintenanceStartInt() {
            return ngvcRecurringMaintenanceStartInt;
        }

        public void setNgvcRecurringMaintenanceStartInt(String ngvcRecurringMaintenanceStartInt) {
            this.ngvcRecurringMaintenanceStartInt = ngvcRecurringMaintenanceStartInt;
        }

        public String getNgvcRecurringMaintenanceEveryInt() {
            return ngvcRecurringMaintenanceEveryInt;
        }

        public void setNgvcRecurringMaintenanceEveryInt(String ngvcRecurringMaintenanceEveryInt) {
            this.ngvcRecurringMaintenanceEveryInt = ngvcRecurringMaintenanceEveryInt;
        }

    }

    private static final String DELIMITER_COLON = ":";
    /**
     * Keys read from key-value MOID strings by Image.populateLockId and Image.extractNameFromMOID.
     */
    public static final String NAME_KEY = "name";
    public static final String IMAGE_ID_KEY = "image_id";
    public static final String IMAGE_SNAPSHOT_ID_KEY = "image_snapshot_id";

    /**
     * The pool id: returned by getId and used by getDisplayName when no display name is stored.
     */
    private String cn = null;
    private String description = null;
    private String displayName = null;
    private boolean disabled = false;
    /**
     * Every constructor overwrites this default with its type argument. A pool built with a null
     * type makes getDeliveryModel, getDesktopSource and getPersistence hand a failed check to
     * Utility.validateArgument, while the exact-type predicates and isTransferServerPool just
     * return false.
     */
    private Type type = Type.Manual;
    private String adminFolderDN;
    /**
     * Starts as an empty list, but every constructor replaces it with the list it is given, which
     * may be null.
     */
    private List<String> vmDNs = new ArrayList<String>();
    private boolean multiSessionAllowed = false;
    private boolean userResetAllowed = false;
    private int autoLogOffTime = AUTO_LOGOFF_DISABLED;
    private int emptySessionTimeoutTime = EMPTY_SESSION_TIMEOUT_DISABLED;
    private boolean logoffAfterEmptySessionTimeout = false;
    private String vcDN = null;
    private int minimumCount = 0;
    private int maximumCount = 0;
    private int headroomCount = 0;
    private DeletePolicy deletePolicy = null;
    private String dsnSuffix = null;
    private String namePrefix = null;
    private String templatePath = null;
    private String vmFolderPath = null;
    private String resourcePoolPath = null;
    /**
     * Replaced by the list passed to the full and provisioned constructors; the other constructors
     * keep this empty list, which getDatastoreDisplayPaths can iterate.
     */
    private List<String> datastorePaths = new ArrayList<>();
    private String customizationSpecName = null;
    private PowerPolicy powerPolicy = null;
    private boolean provisionEnabled = true;
    private String provisionError = null;
    private String pendingImageError = null;
    /**
     * Stored as a raw number; getLocalizedProvisionErrorWithTime multiplies it by 1000 before
     * formatting.
     */
    private long provisionErrorTime = 0;
    /**
     * Defaults to true, but the 21-argument constructor, and through it the 29-argument one, and
     * the 15-argument constructor all set it to false explicitly.
     */
    private boolean provisionSuspendOnError = true;
    private boolean addVirtualTPM = false;
    private boolean startClone = true;
    private boolean calculatedValues = true;
    private String parentVM;
    private String parentVMSnapshot;
    private String parentVMSnapshotMoid;
    private String deploymentGroupId;
    private List<SVIPersistentDiskSpec> persistentDiskSpecs;
    private SVIRefreshPolicy sviRefreshPolicy;
    private List<SVIDataStoreSpec> sviDatastoreSpecList;
    private List<String> sviDeploymentGroupsInUse = new ArrayList<>();
    private String transferPackageChainDN = null;
    /**
     * Default kept by the constructors that take no post-provision state.
     */
    private VM.VmState postProvisionState = VM.VmState.READY;
    private boolean assignOnFirstLogon = true;
    /**
     * Free-form string flags; isReuseComputerAccount tolerates a null map, since the full
     * constructors may store one.
     */
    private Map<String, String> poolFlags = new HashMap<>();
    private Map<String, String> multiMonSetting = new HashMap<>();
    private boolean enableGRID = false;
    private boolean hasConverted = false;
    private boolean useNativeSnapshot = false;
    private boolean cbrcEnable = false;
    private int cbrcCacheRefreshInterval = 0;
    private List<String> cbrcCacheRefreshBlackout = new ArrayList<>();
    private List<String> cbrcCachedDiskTypes = new ArrayList<>();
    private boolean useSeSparseFormat = false;
    private long seSparseThreshold = 0;
    private int minReadyVmsForRefit = 0;
    /**
     * Only assigned by this initializer and by setNetworkLabelSpecs, which turns null into an
     * empty list, so getNetworkLabelSpecs never returns null.
     */
    private List<NetworkLabelSpec> networkLabelSpecs = new ArrayList<>();
    private boolean useVSAN = false;
    private boolean mirageOverrideServerURL;
    private String mirageServerURL;
    private TransparentPageSharingScope transparentPageSharingScope;
    private String containterPath;
    private String postSyncScript;
    private String powerOffScript;
    /**
     * The current image and the pending image below are independent Image objects; the
     * constructors that take no images leave both null.
     */
    private Image currentImage;
    private Image pendingImage;
    private NgvcOperation ngvcOperation;
    private boolean htmlAccessEnabled = true;
    private List<String> supportedProtocols = null;
    private boolean collaborationEnabled = false;
    private String computeConfigurationDN;
    private boolean reuseVMNameAllowed = false;
    private String vmSDRSClusterPath;
    private String provisionScheme;
    private String primingComputerAccount;
    /**
     * With this default isAppRemotingEnabled is false; constructors that take a session type
     * overwrite it, possibly with null, which also gives false.
     */
    private SupportedSessionType supportedSessionType = SupportedSessionType.Desktop;
    private Desktop.Protocols defaultProtocol;
    private boolean allowOverrideProtocol;
    /**
     * Starts empty and is filled by setServerProtocolLevel when a constructor passes it this list.
     * A pool built by the 21-argument constructor alone keeps it empty, because that constructor
     * does not call the setter.
     */
    private List<String> serverProtocolLevel = new ArrayList<>();
    private boolean cloudManaged;
    private String vgpuRamThreshold;
    private String directory;
    private String bundle;


    /**
     * Sets every field except computeConfigurationDN, which stays null until its setter is called.
     * The numeric markers next to the parameters match those on the assignments below and on the
     * getters, pairing each argument with its field and accessor. Collections are stored as given,
     * without copying.
     */
    public DesktopPool(
            String cn,                  //0
            String description,         //1
            String displayName,         //2
            boolean disabled,           //3
            Type type,                  //4
            List<String> vmDNs,         //5
            boolean multiSessionAllowed,    //6
            boolean userResetAllowed,   //7
            int autoLogOffTime,         //8
            String vcDN,                //9
            int minimumCount,           //10
            int maximumCount,           //11
            int headroomCount,          //12
            DeletePolicy deletePolicy,  //13
            String dsnSuffix,           //14
            String namePrefix,          //15
            String templatePath,        //16
            String vmFolderPath,        //17
            String resourcePoolPath,    //18
            List<String> datastorePaths,//19
            String vmSDRSClusterPath,            //20
            String customizationSpecName, //21
            PowerPolicy powerPolicy,     //22
            boolean provisionEnabled,   //23
            String provisionError,      //24
            long provisionErrorTime,    //25
            boolean provisionSuspendOnError,    //26
            boolean addVirtualTPM,      //27
            boolean startClone,         //28
            boolean calculatedValues,    //29
            String parentVM,   //30
            String parentVMSnapshot,    //31
            String parentVMSnapshotMoid,    //32
            String deploymentGroupId,   //33
            List<SVIPersistentDiskSpec> persistentDiskSpecs,    //34
            SVIRefreshPolicy sviRefreshPolicy,  //35
            List<SVIDataStoreSpec> sviDataStoreSpecList,    //36
            List<String> sviDeploymentGroupsInUse,//37
            Map<String, String> poolFlags,  //38
            String adminFolderDN,                //39
            String transferPackageChainDN,          //40
            VM.VmState postProvisionState,             //41
            boolean assignOnFirstLogon,             //42
            Map<String, String> multiMonSetting,    //43
            boolean enableGRID,                 //44
            boolean hasConverted,               //45
            boolean useNativeSnapshot,          //46
            boolean cbrcEnable,                 //47
            int cbrcCacheRefreshInterval,       //48
            List<String> cbrcCacheRefreshBlackout,      //49
            List<String> cbrcCachedDiskTypes,   //50
            boolean useSeSparseFormat,          //51
            long seSparseThreshold,
            int minReadyVmsForRefit,            //53
            List<NetworkLabelSpec> netLabelSpecs,//54
            boolean useVSAN,                   //55
            boolean mirageOverrideServerURL,
            String mirageServerURL,
            TransparentPageSharingScope transparentPageSharingScope,
            String containterPath,
            String postSyncScript,
            String powerOffScript,
            Image currentImage,
            Image pendingImage,
            NgvcOperation ngvcOperation,
            String vgpuRamThreshold,
            boolean htmlAccessEnabled,
            boolean reuseVMNameAllowed,
            boolean collaborationEnabled,
            String provisionScheme,
            List<String> supportedProtocols,
            String primingComputerAccount,
            String pendingImageError,
            SupportedSessionType supportedSessionType,
            int emptySessionTimeoutTime,
            boolean logoffAfterEmptySessionTimeout,
            Desktop.Protocols defaultProtocol,
            boolean allowOverrideProtocol,
            boolean cloudManaged,
            String directory,
            String bundle) {
        this.cn = cn;                                                       //0
        this.description = description;                                     //1
        this.displayName = displayName;                                 //2
        this.disabled = disabled;                                           //3
        this.type = type;                                                   //4
        this.vmDNs = vmDNs;                                                 //5
        this.multiSessionAllowed = multiSessionAllowed;         //6
        this.userResetAllowed = userResetAllowed;               //7
        this.autoLogOffTime = autoLogOffTime;                   //8
        this.vcDN = vcDN;                                                   //9
        this.minimumCount = minimumCount;                           //10
        this.maximumCount = maximumCount;                           //11
        this.headroomCount = headroomCount;                         //12
        this.deletePolicy = deletePolicy;                           //13
        this.dsnSuffix = dsnSuffix;                                         //14
        this.namePrefix = namePrefix;                                       //15
        this.templatePath = templatePath;                           //16
        this.vmFolderPath = vmFolderPath;                           //17
        this.resourcePoolPath = resourcePoolPath;               //18
        this.datastorePaths = datastorePaths;                       //19
        this.vmSDRSClusterPath = vmSDRSClusterPath;                                      //20
        this.customizationSpecName = customizationSpecName; //21
        this.powerPolicy = powerPolicy;                             //22
        this.provisionEnabled = provisionEnabled;               //23
        this.provisionError = provisionError;                       //24
        this.provisionErrorTime = provisionErrorTime;           //25
        this.provisionSuspendOnError = provisionSuspendOnError; //26
        this.addVirtualTPM = addVirtualTPM;                         //27
        this.startClone = startClone;                               //28
        this.calculatedValues = calculatedValues;                //29
        this.parentVM = parentVM;                                       //30
        this.parentVMSnapshot = parentVMSnapshot;                   //31
        this.parentVMSnapshotMoid = parentVMSnapshotMoid;           //32
        this.deploymentGroupId = deploymentGroupId;                 //33
        this.persistentDiskSpecs = persistentDiskSpecs;             //34
        this.sviRefreshPolicy = sviRefreshPolicy;                   //35
        this.sviDatastoreSpecList = sviDataStoreSpecList;                   //36
        this.sviDeploymentGroupsInUse = sviDeploymentGroupsInUse;                   //37
        this.poolFlags = poolFlags;                                 //38
        this.adminFolderDN = adminFolderDN;                                 //39
        this.transferPackageChainDN = transferPackageChainDN;       //40
        this.postProvisionState = postProvisionState;               //41
        this.assignOnFirstLogon = assignOnFirstLogon;               //42
        this.multiMonSetting = multiMonSetting;                     //43
        this.enableGRID = enableGRID;                               //44
        this.hasConverted = hasConverted;                           //45
        this.useNativeSnapshot = useNativeSnapshot;                 //46
        this.cbrcEnable = cbrcEnable;                               //47
        this.cbrcCacheRefreshInterval = cbrcCacheRefreshInterval;                        //48
        this.cbrcCacheRefreshBlackout = cbrcCacheRefreshBlackout;   //49
        this.cbrcCachedDiskTypes = cbrcCachedDiskTypes;             //50
        this.useSeSparseFormat = useSeSparseFormat;                 //51
        this.seSparseThreshold = seSparseThreshold;
        this.minReadyVmsForRefit = minReadyVmsForRefit;             //53
        // Goes through the setter so that a null list becomes an empty one.
        setNetworkLabelSpecs(netLabelSpecs);                        //54
        this.useVSAN = useVSAN;                                         //55
        this.mirageOverrideServerURL = mirageOverrideServerURL;
        this.mirageServerURL = mirageServerURL;
        this.transparentPageSharingScope = transparentPageSharingScope;
        this.containterPath = containterPath;
        this.postSyncScript = postSyncScript;
        this.powerOffScript = powerOffScript;
        this.currentImage = currentImage;
        this.pendingImage = pendingImage;
        this.ngvcOperation = ngvcOperation;
        this.vgpuRamThreshold = vgpuRamThreshold;
        this.htmlAccessEnabled = htmlAccessEnabled;
        this.reuseVMNameAllowed = reuseVMNameAllowed;
        this.collaborationEnabled = collaborationEnabled;
        this.provisionScheme = provisionScheme;
        this.supportedProtocols = supportedProtocols;
        this.primingComputerAccount = primingComputerAccount;
        this.pendingImageError = pendingImageError;
        this.supportedSessionType = supportedSessionType;
        this.emptySessionTimeoutTime = emptySessionTimeoutTime;
        this.logoffAfterEmptySessionTimeout = logoffAfterEmptySessionTimeout;
        this.defaultProtocol = defaultProtocol;
        this.allowOverrideProtocol = allowOverrideProtocol;

        // Passes the pool's own list, so the four protocol names are appended to this pool's
        // serverProtocolLevel.
        setServerProtocolLevel(serverProtocolLevel);
        this.cloudManaged = cloudManaged;
        this.directory = directory;
        this.bundle = bundle;
    }

    /**
     * Short form that sets the identity, type, session, logoff, power, multi-monitor and
     * protocol-display settings. Provisioning counts stay 0, delete policy and paths stay null,
     * poolFlags and networkLabelSpecs stay empty, and provisionEnabled stays true.
     * serverProtocolLevel stays empty unless a chaining constructor fills it.
     */
    public DesktopPool(
            String id,
            String description,
            String displayName,
            boolean disabled,
            PowerPolicy powerPolicy,
            List<String> vmDNs,
            String vcDN,
            boolean userResetAllowed,
            int autoLogOffTime,
            int headroomCount,
            boolean allowMultileSessions,
            Type type,
            boolean assignOnFirstLogon,
            Map<String, String> multiMonSetting,
            boolean enableGRID,
            TransparentPageSharingScope transparentPageSharingScope,
            boolean htmlAccessEnabled,
            boolean collaborationEnabled,
            SupportedSessionType supportedSessionType,
            int emptySessionTimeoutTime,
            boolean logoffAfterEmptySessionTimeout) {
        this.cn = id;
        this.description = description;
        this.displayName = displayName;
        this.disabled = disabled;
        this.type = type;
        this.powerPolicy = powerPolicy;
        this.vmDNs = vmDNs;
        this.vcDN = vcDN;
        this.userResetAllowed = userResetAllowed;
        this.autoLogOffTime = autoLogOffTime;
        this.headroomCount = headroomCount;
        this.multiSessionAllowed = allowMultileSessions;
        // Overrides the field default of true, so pools built this way are not marked to suspend
        // provisioning on error.
        this.provisionSuspendOnError = false;
        this.multiMonSetting = multiMonSetting;
        this.enableGRID = enableGRID;
        this.assignOnFirstLogon = assignOnFirstLogon;
        this.transparentPageSharingScope = transparentPageSharingScope;
        this.htmlAccessEnabled = htmlAccessEnabled;
        this.collaborationEnabled = collaborationEnabled;
        this.supportedSessionType = supportedSessionType;
        this.emptySessionTimeoutTime = emptySessionTimeoutTime;
        this.logoffAfterEmptySessionTimeout = logoffAfterEmptySessionTimeout;
    }

    /**
     * Builds the short form first and then adds the CBRC, mirage and protocol settings. Because
     * the chained constructor does not fill the protocol list, the call at the end is what gives
     * pools built here their four server protocol names.
     */
    public DesktopPool(
            String id,
            String description,
            String displayName,
            boolean disabled,
            PowerPolicy powerPolicy,
            List<String> vmDNs,
            String vcDN,
            boolean userResetAllowed,
            int autoLogOffTime,
            int headroomCount,
            boolean allowMultileSessions,
            Type type,
            boolean assignOnFirstLogon,
            Map<String, String> multiMonSetting,
            boolean enableGRID,
            boolean cbrcEnable,
            int cbrcCacheRefreshInterval,
            List<String> cbrcCacheRefreshBlackout,
            List<String> cbrcCachedDiskTypes,
            boolean mirageOverrideServerURL,
            String mirageServerURL,
            TransparentPageSharingScope transparentPageSharingScope,
            boolean htmlAccessEnabled,
            boolean collaborationEnabled,
            SupportedSessionType supportedSessionType,
            int emptySessionTimeoutTime,
            boolean logoffAfterEmptySessionTimeout,
            Desktop.Protocols defaultProtocol,
            boolean allowOverrideProtocol) {
        this(id, description, displayName, disabled, powerPolicy, vmDNs, vcDN, userResetAllowed, autoLogOffTime, headroomCount, allowMultileSessions,
                type, assignOnFirstLogon, multiMonSetting, enableGRID, transparentPageSharingScope, htmlAccessEnabled, collaborationEnabled,
                supportedSessionType, emptySessionTimeoutTime, logoffAfterEmptySessionTimeout);
        this.cbrcEnable = cbrcEnable;
        this.cbrcCacheRefreshInterval = cbrcCacheRefreshInterval;
        this.cbrcCacheRefreshBlackout = cbrcCacheRefreshBlackout;
        this.cbrcCachedDiskTypes = cbrcCachedDiskTypes;
        this.mirageOverrideServerURL = mirageOverrideServerURL;
        this.mirageServerURL = mirageServerURL;
        this.defaultProtocol = defaultProtocol;
        this.allowOverrideProtocol = allowOverrideProtocol;
        setServerProtocolLevel(serverProtocolLevel);
    }

    /**
     * Form that keeps vcDN, powerPolicy and headroomCount at their defaults. The machine DN list
     * is stored in vmDNs, the same field getVmDNs returns, and provisionSuspendOnError is set to
     * false as in the short form.
     */
    public DesktopPool(
            String id,
            String description,
            String displayName,
            boolean disabled,
            List<String> pmDNs,
            boolean isMultipleSessionPerUserAllowed,
            int autoLogOffTime,
            Type type,
            boolean assignOnFirstLogon,
            boolean mirageOverrideServerURL,
            String mirageServerURL,
            boolean htmlAccessEnabled,
            boolean collaborationEnabled,
            Desktop.Protocols defaultProtocol,
            boolean allowOverrideProtocol) {
        this.cn = id;
        this.description = description;
        this.displayName = displayName;
        this.disabled = disabled;
        this.type = type;
        this.vmDNs = pmDNs;
        this.multiSessionAllowed = isMultipleSessionPerUserAllowed;
        this.autoLogOffTime = autoLogOffTime;
        this.type = type;
        this.assignOnFirstLogon = assignOnFirstLogon;
        this.provisionSuspendOnError = false;
        this.mirageOverrideServerURL = mirageOverrideServerURL;
        this.mirageServerURL = mirageServerURL;
        this.htmlAccessEnabled = htmlAccessEnabled;
        this.collaborationEnabled = collaborationEnabled;
        this.defaultProtocol = defaultProtocol;
        this.allowOverrideProtocol = allowOverrideProtocol;
        setServerProtocolLevel(serverProtocolLevel);
    }

    /**
     * Provisioned-pool form covering counts, paths, SVI parent and deployment data, and CBRC and
     * sparse-disk settings. It leaves hasConverted false and leaves the admin folder, transfer
     * chain, container path, scripts, images, NGVC operation, supported protocols, provision
     * scheme and priming account at their defaults, which are null except hasConverted.
     */
    public DesktopPool(
            String id,
            String description,
            String displayName,
            boolean disabled,
            Type type,
            List<String> vmDNs,
            String vcDN,
            String vmFolderPath,
            String resourcePoolPath,
            String templatePath,
            List<String> datastorePaths,
            String vmSDRSClusterPath,
            String customizationSpecName,
            int minimumCount,
            int maximumCount,
            int headroomCount,
            DeletePolicy deletePolicy,
            String dsnSuffix,
            String namePrefix,
            PowerPolicy powerPolicy,
            boolean provEnabled,
            String provError,
            long provisionErrorTime,
            boolean provSuspendOnError,
            boolean addVirtualTPM,
            boolean startClone,
            boolean calculatedValues,
            boolean multiSessionAllowed,
            boolean userResetAllowed,
            int autoLogOffTime,
            String sviParentVM,
            String sviParentSnapshot,
            String sviParentSnapshotMoid,
            String sviDeploymentGroupId,
            List<SVIPersistentDiskSpec> sviPersistentDiskSpecs,
            SVIRefreshPolicy sviRefreshPolicy,
            List<SVIDataStoreSpec> sviDatastoreSpecList,
            List<String> sviDeploymentGroupsInUse,
            Map<String, String> poolFlags,
            VM.VmState postProvisionState,
            boolean assignOnFirstLogon,
            Map<String, String> multiMonSetting,
            boolean enableGRID,
            boolean useNativeSnapshot,
            boolean cbrcEnable,
            int cbrcCacheRefreshInterval,
            List<String> cbrcCacheRefreshBlackout,
            List<String> cbrcCachedDiskTypes,
            boolean useSeSparseFormat,
            long seSparseThreshold,
            int minReadyVmsForRefit,
            List<NetworkLabelSpec> netLabelSpecs,
            boolean useVSAN,
            boolean mirageOverrideServerURL,
            String mirageServerURL,
            TransparentPageSharingScope transparentPageSharingScope,
            boolean htmlAccessEnabled,
            boolean reuseVMNameAllowed,
            boolean collaborationEnabled,
            SupportedSessionType supportedSessionType,
            int emptySessionTimeoutTime,
            boolean logoffAfterEmptySessionTimeout,
            Desktop.Protocols defaultProtocol,
            boolean allowOverrideProtocol) {
        this.cn = id;
        this.description = description;
        this.displayName = displayName;
        this.disabled = disabled;
        this.type = type;
        this.vmDNs = vmDNs;
        this.vcDN = vcDN;
        this.vmFolderPath = vmFolderPath;
        this.resourcePoolPath = resourcePoolPath;
        this.templatePath = templatePath;
        this.datastorePaths = datastorePaths;
        this.vmSDRSClusterPath = vmSDRSClusterPath;
        this.customizationSpecName = customizationSpecName;
        this.minimumCount = minimumCount;
        this.maximumCount = maximumCount;
        this.headroomCount = headroomCount;
        this.deletePolicy = deletePolicy;
        this.dsnSuffix = dsnSuffix;
        this.namePrefix = namePrefix;
        this.powerPolicy = powerPolicy;
        this.provisionEnabled = provEnabled;
        this.provisionError = provError;
        this.provisionErrorTime = provisionErrorTime;
        this.provisionSuspendOnError = provSuspendOnError;
        this.addVirtualTPM = addVirtualTPM;
        this.startClone = startClone;
        this.calculatedValues = calculatedValues;
        this.multiSessionAllowed = multiSessionAllowed;
        this.userResetAllowed = userResetAllowed;
        this.autoLogOffTime = autoLogOffTime;
        this.parentVM = sviParentVM;
        this.parentVMSnapshot = sviParentSnapshot;
        this.parentVMSnapshotMoid = sviParentSnapshotMoid;
        this.deploymentGroupId = sviDeploymentGroupId;
        this.persistentDiskSpecs = sviPersistentDiskSpecs;
        this.sviRefreshPolicy = sviRefreshPolicy;
        this.sviDatastoreSpecList = sviDatastoreSpecList;
        this.sviDeploymentGroupsInUse = sviDeploymentGroupsInUse;
        this.postProvisionState = postProvisionState;
        this.assignOnFirstLogon = assignOnFirstLogon;
        this.poolFlags = poolFlags;
        this.multiMonSetting = multiMonSetting;
        this.enableGRID = enableGRID;
        this.useNativeSnapshot = useNativeSnapshot;
        this.cbrcEnable = cbrcEnable;
        this.cbrcCacheRefreshInterval = cbrcCacheRefreshInterval;
        this.cbrcCacheRefreshBlackout = cbrcCacheRefreshBlackout;
        this.cbrcCachedDiskTypes = cbrcCachedDiskTypes;
        this.useSeSparseFormat = useSeSparseFormat;
        this.seSparseThreshold = seSparseThreshold;
        this.minReadyVmsForRefit = minReadyVmsForRefit;
        // As in the full constructor, a null spec list is stored as an empty list.
        setNetworkLabelSpecs(netLabelSpecs);
        this.useVSAN = useVSAN;
        this.mirageOverrideServerURL = mirageOverrideServerURL;
        this.mirageServerURL = mirageServerURL;
        this.transparentPageSharingScope = transparentPageSharingScope;
        this.htmlAccessEnabled = htmlAccessEnabled;
        this.reuseVMNameAllowed = reuseVMNameAllowed;
        this.collaborationEnabled = collaborationEnabled;
        this.supportedSessionType = supportedSessionType;
        this.emptySessionTimeoutTime = emptySessionTimeoutTime;
        this.logoffAfterEmptySessionTimeout = logoffAfterEmptySessionTimeout;
        this.defaultProtocol = defaultProtocol;
        this.allowOverrideProtocol = allowOverrideProtocol;
        setServerProtocolLevel(serverProtocolLevel);
    }

    public String getId() {                      //0
        return cn;
    }

    public String getDescription() {             //1
        return description;
    }

    public boolean isDisabled() {    //3
        return disabled;
    }

    /**
     * Falls back to the id when the display name is null or has zero length; a display name made
     * only of spaces counts as not empty and is returned as is.
     */
    public String getDisplayName() {
        if (StringUtils.isNotEmpty(displayName)) {
            return displayName;
        }
        return cn;
    }                   //2

    public List<String> getVmDNs() {             //5
        return vmDNs;
    }

    public String getVcDN() {                            //9
        return vcDN;
    }
    public Type getType() {                      //4
        return type;
    }
    public String getCustomizationSpecName() {   //21
        return customizationSpecName;
    }
    public void setCustomizationSpecName(String customizationSpecName) {
        //21
    }

    public List<String> getDatastorePaths() {                //19
        return datastorePaths;
    }
    /**
     * Builds a new list on each call by running every stored path through
     * Utility.unescapeVCEntityName, leaving the stored paths unchanged. datastorePaths must not be
     * null here, since the for-each loop would throw a NullPointerException.
     */
    public List<String> getDatastoreDisplayPaths() {            //19
        List<String> displayPaths = new ArrayList<>();
        for (String datastorePath : datastorePaths) {
            String displayPath = Utility.unescapeVCEntityName(datastorePath);
            displayPaths.add(displayPath);
        }
        return displayPaths;
    }

    public DeletePolicy getDeletePolicy() {      //13
        return deletePolicy;
    }
    public String getDsnSuffix() {                       //14
        return dsnSuffix;
    }
    public int getHeadroomCount() {              //12
        return headroomCount;
    }

    public int getMaximumCount() {               //11
        return maximumCount;
    }
    public int getMinimumCount() {               //10
        return minimumCount;
    }
    public String getNamePrefix() {              //15
        return namePrefix;
    }
    public void setNamePrefix(String namePrefix) {      //15
    }

    public String getResourcePoolPath() {          //18
        return resourcePoolPath;
    }
    /**
     * Like the other display-path getters, this returns the stored path passed through
     * Utility.unescapeVCEntityName; the stored escaped form is what getResourcePoolPath returns.
     */
    public String getResourcePoolDisplayPath() {  //18
        return Utility.unescapeVCEntityName(getResourcePoolPath());
    }
    public void setResourcePoolDisplayPath(String resourcePoolDisplayPath) {
        //18
    }

    public String getTemplatePath() {            //16
        return templatePath;
    }

    public String getTemplateDisplayPath() {        //16
        return Utility.unescapeVCEntityName(getTemplatePath());
    }

    public void setTemplateDisplayPath(String templateDisplayPath) {   //16
    }

    public String getVmFolderPath() {                //17
        return vmFolderPath;
    }
    public String getVmFolderDisplayPath() {        //17
        return Utility.unescapeVCEntityName(getVmFolderPath());
    }
    public void setVmFolderDisplayPath(String vmFolderDisplayPath) {
        //17
    }

    public PowerPolicy getPowerPolicy() {        //22
        return powerPolicy;
    }
    public boolean isProvisionEnabled() {        //23
        return provisionEnabled;
    }
    public void setProvisionEnabled(boolean provisionEnabled) {
        //23
    }

    public String getProvisionError() {          //24
        return provisionError;
    }
    public void setProvisionError(String provisionError) {
        //24
    }

    public long getProvisionErrorTime() {                //25
        return provisionErrorTime;
    }
    public void setProvisionErrorTime(long provisionErrorTime) {
        //25
    }

    public boolean isProvisionSuspendOnError() { //26
        return provisionSuspendOnError;
    }
    public void setProvisionSuspendOnError(boolean provisionSuspendOnError) {
        //26
    }

    public boolean isAddVirtualTPM() {        //27
        return addVirtualTPM;
    }
    public void setAddVirtualTPM(boolean addVirtualTPM) {
        this.addVirtualTPM = addVirtualTPM;        //27
    }

    public boolean isStartClone() {                      //28
        return startClone;
    }

    public boolean isCalculatedValues() {                     //29
        return calculatedValues;
    }

    public boolean isMultiSessionAllowed() {     //6
        return multiSessionAllowed;
    }

    public boolean isUserResetAllowed() {                //7
        return userResetAllowed;
    }

    public int getAutoLogOffTime() {                     //8
        return autoLogOffTime;
    }

    public String getDeploymentGroupId() {              //33
        return deploymentGroupId;
    }

    public void setDeploymentGroupId(String deploymentGroup)
    {               //33
        this.deploymentGroupId = deploymentGroup;
    }

    public String getParentVM() {                        //30
        return parentVM;
    }
    public String getParentVmDisplayPath() {            //30
        return Utility.unescapeVCEntityName(getParentVM());
    }
    public void setParentVmDisplayPath(String parentVmDisplayPath) {
        //30
    }

    /**
     * Writes the parentVM field, the same value getParentVM and getParentVmDisplayPath read.
     */
    public void setParentVMPath(String path)                    //30
    {
        parentVM = path;
    }

    public String getParentVMSnapshot() {        //31
        return parentVMSnapshot;
    }
    public String getParentVmSnapshotDisplayPath() {  //31
        return Utility.unescapeVCEntityName(getParentVMSnapshot());
    }
    public void setParentVmSnapshotDisplayPath(String parentVmSnapshotDisplayPath) {
        //31
    }

    /**
     * Writes the parentVMSnapshot field read by getParentVMSnapshot and
     * getParentVmSnapshotDisplayPath; the snapshot MOID is held separately in
     * parentVMSnapshotMoid.
     */
    public void setParentVMSnapshotPath(String path)            //31
    {
        parentVMSnapshot = path;
    }

    public String getParentVMSnapshotMoid() {
        return parentVMSnapshotMoid;
    }

    public void setParentVMSnapshotMoid(String parentVMSnapshotMoid)
    {
        this.parentVMSnapshotMoid = parentVMSnapshotMoid;
    }

    public List<SVIPersistentDiskSpec> getPersistentDiskSpecs() {   //34
        return persistentDiskSpecs;
    }

    public SVIRefreshPolicy getSviRefreshPolicy() {         //35
        return sviRefreshPolicy;
    }

    /**
     * Same triple lookup as Type.getType, stopping at the first match. A miss, including any null
     * argument, is handed to Utility.validateArgument with an "Invalid combination" message
     * instead of throwing here.
     */
    public static Type buildType(DeliveryModel model, DesktopSource source, Persistence persistence) {
        Type type = null;
        for (Type atype : Type.values()) {
            if (atype.getModel().equals(model) &&
                    atype.getSource().equals(source) &&
                    atype.getPersistence().equals(persistence)) {
                type = atype;
                break;
            }
        }

        Utility.validateArgument(type != null, "Invalid combination:  delivery model=" + model + " desktop source=" + source + " desktop persistence=" + persistence);
        return type;
    }

    /**
     * Four-way lookup over GenericType, with a miss reported through Utility.validateArgument. For
     * example, Provisioned, NonPersistent, FLOATING and LINKED_CLONE gives
     * LINKED_CLONE_PROVISIONED_FLOATING_NON_PERSISTENCE, while TerminalService with FLOATING
     * matches nothing because both TerminalService constants are DEDICATED.
     */
    public static GenericType buildType(DeliveryModel model, Persistence persistence, UserAssignment userAssignment, DiskType diskType) {
        GenericType type = null;
        for (GenericType atype : GenericType.values()) {
            if (atype.getModel().equals(model) &&
                    atype.getPersistence().equals(persistence) &&
                    atype.getUserAssignment().equals(userAssignment) &&
                    atype.getDiskType().equals(diskType)) {
                type = atype;
                break;
            }
        }

        Utility.validateArgument(type != null, "Invalid combination:  delivery model=" + model
                + " desktop persistence=" + persistence + " user assignment" + userAssignment + " disk type" + diskType);
        return type;
    }

    /**
     * Every Type constant carries a non-null model, so the check can only fail when the pool's
     * type is null; the message then shows type as null.
     */
    public DeliveryModel getDeliveryModel() {
        DeliveryModel model = null;
        if (getType() != null) {
            model = getType().getModel();
        }
        Utility.validateArgument(model != null, "Model not found for type: " + type);
        return model;
    }

    /**
     * Same pattern for the source axis: the check fails only for a pool without a type, and every
     * source-based predicate inherits that behavior.
     */
    public DesktopSource getDesktopSource() {
        DesktopSource source = null;
        if (getType() != null) {
            source = getType().getSource();
        }
        Utility.validateArgument(source != null, "Source not found for type: " + type);
        return source;
    }

    /**
     * Same pattern for the persistence axis, used by isPersistentPool and isNonPersistentPool.
     */
    public Persistence getPersistence() {
        Persistence persistence = null;
        if (getType() != null) {
            persistence = getType().getPersistence();
        }
        Utility.validateArgument(persistence != null, "Persistence not found for type: " + type);
        return persistence;
    }

    /**
     * The predicates from here to the OnRequest SVI ones compare the pool's type with one exact
     * constant; the equals call is made on the constant, so a null type gives false without any
     * validation.
     */
    public boolean isIndividualVcPool() {
        return Type.IndividualVC.equals(getType());
    }
    public void setIndividualVcPool(boolean individualVcPool) {}

    public boolean isIndividualPmPool() {
        return Type.IndividualUnmanaged.equals(getType());
    }
    public void setIndividualPmPool(boolean individualPmPool) {}

    public boolean isProvisionedVcPersistentPool() {
        return Type.Persistent.equals(getType());
    }

    public boolean isProvisionedVcNonpersistentPool() {
        return Type.NonPersistent.equals(getType());
    }

    public boolean isProvisionedSviPersistentPool() {
        return Type.SviPersistent.equals(getType());
    }
    public void setProvisionedSviPersistentPool(boolean val) {}

    /**
     * True only for SviNonPersistent; the OnRequest SVI non-persistent type is checked separately
     * by isOnRequestSviNonpersistentPool.
     */
    public boolean isProvisionedSviNonpersisetntPool() {
        return Type.SviNonPersistent.equals(getType());
    }

    public boolean isManualVcPersistentPool() {
        return Type.ManualVCPersistent.equals(getType());
    }

    public boolean isManualVcNonpersistentPool() {
        return Type.Manual.equals(getType());
    }

    public boolean isManualPmPersistentPool() {
        return Type.ManualUnmanagedPersistent.equals(getType());
    }

    public boolean isManualPmNonpersistentPool() {
        return Type.ManualUnmanagedNonPersistent.equals(getType());
    }

    public boolean isOnReqeustVcPersistentPool() {
        return Type.OnRequestVcPersistent.equals(getType());
    }

    public boolean isOnRequestVcNonpersistentPool() {
        return Type.OnRequestVcNonPersistent.equals(getType());
    }

    public boolean isOnRequestSviPersistentPool() {
        return Type.OnRequestSviPersistent.equals(getType());
    }
    public void setOnRequestSviPersistentPool(boolean val) {}

    public boolean isOnRequestSviNonpersistentPool() {
        return Type.OnRequestSviNonPersistent.equals(getType());
    }

    /**
     * Based on delivery model, so it is true for four types: TerminalService,
     * TerminalServiceSviNonPersistent, InstantTerminalServiceNonPersistent and
     * AWSCoreInstantTerminalServiceNonPersistent. isTerminalService, by contrast, looks at the
     * source.
     */
    public boolean isTsPool() {
        return DeliveryModel.TerminalService.equals(getDeliveryModel());
    }
    public void setTsPool(boolean tsPool) {}

    /**
     * True for IndividualVC and IndividualUnmanaged, the only two Individual types.
     */
    public boolean isIndividualPool() {
        return DeliveryModel.Individual.equals(getDeliveryModel());
    }
    public void setIndividualPool(boolean individualPool) {}

    /**
     * True for eight types: the VC, SVI, Instant and AWSCore persistent and non-persistent
     * provisioned pools. Instant and AWSCore pools pass this test too, not only VC and SVI ones.
     */
    public boolean isProvisionedPool() {
        return DeliveryModel.Provisioned.equals(getDeliveryModel());
    }
    public void setProvisionedPool(boolean provisionedPool) {}

    /**
     * Needs both the Provisioned model and the VC source, which leaves exactly Persistent and
     * NonPersistent.
     */
    public boolean isProvisionedVcPool() {
        return isProvisionedPool() && isVcPool();
    }

    /**
     * Provisioned plus SVI source, which is exactly SviPersistent and SviNonPersistent.
     */
    public boolean isProvisionedSviPool() {
        return isProvisionedPool() && isSviPool();
    }

    /**
     * True for the six OnRequest types across the VC, SVI and Instant sources; isListBasedPool
     * runs the same test.
     */
    public boolean isOnRequestPool() {
        return DeliveryModel.OnRequest.equals(getDeliveryModel());
    }
    public void setOnRequestPool(boolean onRequestPool) {}

    /**
     * Combines the two model checks; a pool with a null type fails validation in the first one
     * before the second is reached.
     */
    public boolean isProvisionedOrOnRequest() {
        return isProvisionedPool() || isOnRequestPool();
    }
    public void setProvisionedOrOnRequest(boolean provisionedOrOnRequest) {}

    public boolean isManualPool() {
        return DeliveryModel.Manual.equals(getDeliveryModel());
    }
    public void setManualPool(boolean manualPool) {}

    /**
     * Manual model with VC source, which is exactly ManualVCPersistent and Manual.
     */
    public boolean isManualVcPool() {
        return isManualPool() && isVcPool();
    }

    /**
     * Manual model with UNMANAGED source, which is exactly the two ManualUnmanaged types.
     */
    public boolean isManualPmPool() {
        return isManualPool() && isPmPool();
    }

    public boolean isIndividualOrManualPool() {
        return isIndividualPool() || isManualPool();
    }

    /**
     * Individual or Manual model with VC source: IndividualVC, ManualVCPersistent and Manual.
     */
    public boolean isIndividaulOrManualVcPool() {
        return isIndividualOrManualPool() && isVcPool();
    }

    /**
     * Individual or Manual model with UNMANAGED source: IndividualUnmanaged and the two
     * ManualUnmanaged types, which is the same set isPmPool gives.
     */
    public boolean isIndividualOrManualPmPool() {
        return isIndividualOrManualPool() && isPmPool();
    }

    /**
     * True for the four types whose source is SVI; TerminalServiceSviNonPersistent uses the
     * separate TerminalServiceSVI source and is not counted.
     */
    public boolean isSviPool() {
        return DesktopSource.SVI.equals(getDesktopSource());
    }
    public void setSviPool(boolean sviPool) {}

    /**
     * True for the five INSTANT-source types, including InstantTerminalServiceNonPersistent and
     * the two OnRequest Instant types. The AWSCore types use their own source and are not counted.
     */
    public boolean isInstantPool() {
        return DesktopSource.INSTANT.equals(getDesktopSource());
    }

    /**
     * Compares the source, not the model, so only Type.TerminalService matches; the other
     * terminal-service types answer true to isTsPool but false here.
     */
    public boolean isTerminalService() {
        return DesktopSource.TerminalService.equals(getDesktopSource());
    }
    public void setInstantPool(boolean instantPool) {}

    public boolean isSviOrInstantPool() {
        return isSviPool() || isInstantPool();
    }
    public void setSviOrInstantPool(boolean sviOrInstantPool) {}

    /**
     * True for the eight VC-source types, TransferServer among them.
     */
    public boolean isVcPool() {
        return DesktopSource.VC.equals(getDesktopSource());
    }
    public void setVcPool(boolean vcPool) {}

    public boolean isVcOrSviPool() {
        return isVcPool() || isSviPool();
    }
    public void setVcOrSviPool(boolean vcOrSviPool) {}

    /**
     * Union of the VC, SVI and Instant sources; it excludes UNMANAGED, TerminalService,
     * TerminalServiceSVI and AWSCORE types.
     */
    public boolean isVcOrSviOrInstantPool() {
        return isVcPool() || isSviPool() || isInstantPool();
    }
    public void setVcOrSviOrInstantPool(boolean vcOrSviOrInstantPool) {}

    /**
     * The UNMANAGED source: IndividualUnmanaged, ManualUnmanagedPersistent and
     * ManualUnmanagedNonPersistent.
     */
    public boolean isPmPool() {
        return DesktopSource.UNMANAGED.equals(getDesktopSource());
    }
    public void setPmPool(boolean pmPool) {}

    /**
     * Unmanaged source or TerminalService model, so it covers three unmanaged types and four
     * terminal-service types.
     */
    public boolean isPmOrTsPool() {
        return isPmPool() || isTsPool();
    }
    public void setPmOrTsPool(boolean pmOrTsPool) {}

    /**
     * Nine of the 25 types are persistent; isNonPersistentPool covers the other sixteen, and
     * together they cover every pool that has a type.
     */
    public boolean isPersistentPool() {
        return Persistence.Persistent.equals(getPersistence());
    }
    public void setPersistentPool(boolean persistentPool) {}

    public boolean isNonPersistentPool() {
        return Persistence.NonPersistent.equals(getPersistence());
    }
    public void setNonPersistentPool(boolean nonPersitentPool) {}

    /**
     * Compares the type reference directly, so a null type simply gives false without the
     * validation the model-based predicates perform.
     */
    public boolean isTransferServerPool() {
        return (type == Type.TransferServer);
    }

    public boolean isListBasedPool() {
        return DeliveryModel.OnRequest.equals(getDeliveryModel());
    }
    public void setListBasedPool(boolean deliveryModel) {}

    public List<SVIDataStoreSpec> getSviDataStoreSpecs() {      //36
        return sviDatastoreSpecList;
    }
    public void setSviDataStoreSpecs(List<SVIDataStoreSpec> sviDataStoreSpecs) {
        this.sviDatastoreSpecList = sviDataStoreSpecs;  //36
    }

    public List<String> getSviDeploymentGroupsInUse() {         //37
        return sviDeploymentGroupsInUse;
    }
    public void setSviDeploymentGroupsInUse(List<String> sviDeploymentGroupsInUse) {
        this.sviDeploymentGroupsInUse = sviDeploymentGroupsInUse;                   //37
    }

    public Map<String, String> getPoolFlags() {               //38
        return poolFlags;
    }

    /**
     * Fixed answer; no field or argument affects it.
     */
    public boolean isVSphereMode() {
        return true;
    }

    public String getAdminFolderDN() {
        return adminFolderDN;
    }

    public String getTransferPackageChainDN() {         //40
        return transferPackageChainDN;
    }

    public VM.VmState getPostProvisionState() {            //41
        return postProvisionState;
    }

    public boolean isAssignOnFirstLogon() {             //42
        return assignOnFirstLogon;
    }

    public Map<String, String> getMultiMonSetting() {   //43
        return multiMonSetting;
    }

    public boolean isGRIDEnabled() {                    //44
        return enableGRID;
    }
    public void setGRIDEnabled(boolean dummy) {
        //44
    }

    /**
     * Only the full constructor sets this field; pools from the other constructors report false.
     */
    public boolean hasConverted() {                     //45
        return hasConverted;
    }

    public boolean isUseNativeSnapshot() {                //46
        return useNativeSnapshot;
    }
    public void setUseNativeSnapshot(boolean useNativeSnapshot) {
        //46
    }

    public boolean isCBRCEnable() {                     //47
        return cbrcEnable;
    }
    public void setCBRCEnable(boolean dummy) {
        //47
    }

    public int getCBRCCacheRefreshInterval() {          //48
        return cbrcCacheRefreshInterval;
    }
    public void setCBRCCacheRefreshInterval(int dummy) {
        //48
    }

    public List<String> getCBRCCacheRefreshBlackout() {         //49
        return cbrcCacheRefreshBlackout;
    }
    public void setCBRCCacheRefreshBlackout(List<String> dummy) {
        //49
    }

    public List<String> getCBRCCachedDiskTypes() {              //50
        return cbrcCachedDiskTypes;
    }
    public void setCBRCCachedDiskTypes(List<String> dummy) {
        //50
    }

    /**
     * Multiplies the stored provisionErrorTime by 1000 before passing it to
     * Utility.formatTimedString with the error text and locale, so a stored 5 reaches the
     * formatter as 5000. The multiplication is done in long arithmetic, matching the field type.
     */
    public String getLocalizedProvisionErrorWithTime(Locale locale) {
        return Utility.formatTimedString(getProvisionErrorTime() * 1000, getProvisionError(), locale);
    }

    /**
     * Boolean.parseBoolean ignores case and gives false for null, so "TRUE" turns the flag on
     * while "yes", an absent key or a null flag map all leave it off.
     */
    public boolean isReuseComputerAccount() {
        Map<String, String> poolFlags = getPoolFlags();
        if (poolFlags != null) {
            String reuseFlag = poolFlags.get(REUSE_COMPUTER_ACCOUNT);
            return Boolean.parseBoolean(reuseFlag);
        }
        return false;
    }

    public boolean isUseSeSparseFormat() {
        return useSeSparseFormat;
    }
    public void setUseSeSparseFormat(boolean dummy) {}

    public long getSeSparseThreshold() {
        return seSparseThreshold;
    }
    public void setSeSparseThreshold(long dummy) {}

    public int getMinReadyVmsForRefit() {
        return minReadyVmsForRefit;
    }
    public void setMinReadyVmsForRefit(int dummy) {}

    public List<NetworkLabelSpec> getNetworkLabelSpecs() {
        return networkLabelSpecs;
    }
    /**
     * Replaces a null list with an empty one, which keeps getNetworkLabelSpecs from ever returning
     * null. A non-null list is kept by reference, not copied.
     */
    public void setNetworkLabelSpecs(List<NetworkLabelSpec> specs) {
        this.networkLabelSpecs = (null == specs ? new ArrayList<NetworkLabelSpec>() : specs);
    }
    public boolean isUseVSAN() {
        return useVSAN;
    }

    public void setUseVSAN(boolean useVSAN) {}

    public boolean isMirageOverrideServerURL() {
        return mirageOverrideServerURL;
    }

    public void setMirageOverrideServerURL(boolean mirageOverrideServerURL) {
        this.mirageOverrideServerURL = mirageOverrideServerURL;
    }

    public String getMirageServerURL() {
        return mirageServerURL;
    }

    public void setMirageServerURL(String mirageServerURL) {
        this.mirageServerURL = mirageServerURL;
    }

    public TransparentPageSharingScope getTransparentPageSharingScope() {
        return transparentPageSharingScope;
    }

    public void setTransparentPageSharingScope(TransparentPageSharingScope transparentPageSharingScope) {
        this.transparentPageSharingScope = transparentPageSharingScope;
    }

    public String getContainterPath() {
        return containterPath;
    }

    public String getPostSyncScript() {
        return postSyncScript;
    }

    public String getPowerOffScript() {
        return powerOffScript;
    }


    public Image getCurrentImage() {
        return currentImage;
    }


    public void setCurrentImage(Image currentImage) {
        this.currentImage = currentImage;
    }


    public Image getPendingImage() {
        return pendingImage;
    }


    public void setPendingImage(Image pendingImage) {
        this.pendingImage = pendingImage;
    }


    public NgvcOperation getNgvcOperation() {
        return ngvcOperation;
    }


    public void setNgvcOperation(NgvcOperation ngvcOperation) {
        this.ngvcOperation = ngvcOperation;
    }

    public boolean isHtmlAccessEnabled() {
        return htmlAccessEnabled;
    }

    public void setHtmlAccessEnabled(boolean htmlAccessEnabled) {
        this.htmlAccessEnabled = htmlAccessEnabled;
    }

    public boolean isCollaborationEnabled() {
        return collaborationEnabled;
    }

    public void setCollaborationEnabled(boolean collaborationEnabled) {
        this.collaborationEnabled = collaborationEnabled;
    }

    public String getComputeConfigurationDN() {
        return computeConfigurationDN;
    }

    public void setComputeConfigurationDN(String computeConfigurationDN) {
        this.computeConfigurationDN = computeConfigurationDN;
    }

    public boolean isReuseVMNameAllowed() {
        return reuseVMNameAllowed;
    }

    public void setReuseVMNameAllowed(boolean reuseVMNameAllowed) {
        this.reuseVMNameAllowed = reuseVMNameAllowed;
    }

    /**
     * Instant pools always allow resets. Otherwise resets are refused only when the power policy
     * is AlwaysOn and the delete policy is DeleteOnUse at the same time. For example, AlwaysOn
     * with RefreshOnUse gives true, AlwaysOn with DeleteOnUse gives false, and null policies count
     * as different from both constants, giving true.
     */
    public boolean isAllowResetVMs() {
        if (isInstantPool()) {
            return true;
        }

        return (getPowerPolicy() != PowerPolicy.AlwaysOn) || (getDeletePolicy() != DeletePolicy.DeleteOnUse);
    }

    public String getVmSDRSClusterPath() {
        return vmSDRSClusterPath;
    }

    public void setVmSDRSClusterPath(String vmSDRSClusterPath) {
        this.vmSDRSClusterPath = vmSDRSClusterPath;
    }

    public String getProvisionScheme() {
        return provisionScheme;
    }


    public List<String> getSupportedProtocols() {
        return supportedProtocols;
    }

    public void setSupportedProtocols(List<String> supportedProtocols) {
        this.supportedProtocols = supportedProtocols;
    }

    public String getPrimingComputerAccount() {
        return primingComputerAccount;
    }

    public String getPendingImageError() {
        return pendingImageError;
    }

    public void setPendingImageError(String pendingImageError) {
        this.pendingImageError = pendingImageError;
    }

    public SupportedSessionType getSupportedSessionType() {
        return supportedSessionType;
    }

    public void setSupportedSessionType(SupportedSessionType supportedSessionType) {
        this.supportedSessionType = supportedSessionType;
    }

    /**
     * Checks for null first, so a pool whose session type was set to null is treated like a
     * Desktop-only pool.
     */
    public boolean isAppRemotingEnabled() {
        return (supportedSessionType != null) && (supportedSessionType != SupportedSessionType.Desktop);
    }
    public void setAppRemotingEnabled(boolean appRemotingEnabled) {}

    public int getEmptySessionTimeoutTime() {
        return emptySessionTimeoutTime;
    }

    public boolean isLogoffAfterEmptySessionTimeout() {
        return logoffAfterEmptySessionTimeout;
    }

    public void setLogoffAfterEmptySessionTimeout(boolean logoffAfterEmptySessionTimeout) {
        this.logoffAfterEmptySessionTimeout = logoffAfterEmptySessionTimeout;
    }

    public Desktop.Protocols getDefaultProtocol() {
        return defaultProtocol;
    }

    public void setDefaultProtocol(Desktop.Protocols defaultProtocol) {
        this.defaultProtocol = defaultProtocol;
    }

    public boolean isAllowOverrideProtocol() {
        return allowOverrideProtocol;
    }

    public void setAllowOverrideProtocol(boolean allowOverrideProtocol) {
        this.allowOverrideProtocol = allowOverrideProtocol;
    }

    public List<String> getServerProtocolLevel() {
        return serverProtocolLevel;
    }

    /**
     * Appends BLAST, PCOIP, RDP and ULTRA, by enum name, to whatever list it is given and does not
     * assign the field. Constructors pass the pool's own serverProtocolLevel, which is how that
     * list gets filled. It needs a non-null, modifiable list.
     */
    public void setServerProtocolLevel(List<String> serverProtocolLevel) {
        serverProtocolLevel.add(Desktop.Protocols.BLAST.name());
        serverProtocolLevel.add(Desktop.Protocols.PCOIP.name());
        serverProtocolLevel.add(Desktop.Protocols.RDP.name());
        serverProtocolLevel.add(Desktop.Protocols.ULTRA.name());
    }

    public boolean isCloudManaged() {
        return cloudManaged;
    }

    public void setCloudManaged(boolean cloudManaged) {
        this.cloudManaged = cloudManaged;
    }

    public String getVgpuRamThreshold() {
        return vgpuRamThreshold;
    }

    public void setVgpuRamThreshold(String vgpuRamThreshold) {
        this.vgpuRamThreshold = vgpuRamThreshold;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getBundle() {
        return bundle;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    /**
     * True for the three AWSCORE-source types; like the other source checks, it sends a null type
     * to Utility.validateArgument through getDesktopSource.
     */
    public boolean isAWSPool() {
        return DesktopSource.AWSCORE.equals(getDesktopSource());
    }
}
