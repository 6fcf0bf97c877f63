/*
 * Converts between VM objects and the attribute sets of directory machine entries, and offers
 * narrow updates to single entries. The overridden hooks give the inherited manager the object
 * class, the root DN and the entity id. The inherited manager then uses deserialize when reading
 * entries and serialize when writing them. Enum-valued attributes pass through four StateConverter
 * fields that both directions share, so a name written here reads back as the same constant. The
 * targeted update methods build a partial attribute set and pass only those attributes to replace.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants.SviOperation;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants.SviOperationPolicy;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants.SviOperationStatus;
import com.solbevo.vdi.adamwrapper.objects.SVIOperationFlags;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.adamwrapper.objects.VM.VmState;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.Date;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Singleton that maps the virtual machines of provisioned pools (pae-VM entries under the machine
 * container). States and operation values are stored by name.
 */
public class AdamVMManager extends AdamAbstractMachineManager<VM> {

    /**
     * Directory attribute names for machine entries. deserialize reads every one of them, but
     * serialize writes only a subset: the member-of and admin folder attributes are read and never
     * written.
     */
    public static final String ATTR_DISPLAYNAME = "pae-DisplayName";
    public static final String ATTR_VMPATH = "pae-VmPath";
    public static final String ATTR_VMSTATE = "pae-VmState";
    public static final String ATTR_MOID = "pae-MOID";
    public static final String ATTR_IPHOSTNUMBER = "ipHostNumber";
    public static final String ATTR_MAC_ADDRESSES = "pae-MACAddress";
    public static final String ATTR_NAME_VALUE_PAIR = "pae-NameValuePair";
    public static final String ATTR_PASSWORD = "pae-PasswordAttr";
    public static final String ATTR_PUBLIC_KEY = "pae-DataEncPublicKey";
    public static final String ATTR_IMAGE_NAME = "pae-Name";
    public static final String ATTR_MEMBERDNOF = "pae-MemberDNOf";
    public static final String ATTR_ADMIN_FOLDER_DN = "pae-AdminFolderDN";
    public static final String ATTR_DATA_DISK_DN = "pae-DataDiskDN";

    /**
     * Each current image attribute (parent VM, snapshot, snapshot MOID, image, deployment group,
     * image stream DN and tag DN) has a pending twin. updateNgvcVMOperationAttributes writes only
     * the pending twins, together with the operation fields.
     */
    public static final String ATTR_SVI_DEPLOYMENT_GROUP = "pae-SVIVmDeploymentGroup";
    public static final String ATTR_SVI_CLONE_ID = "pae-SVIVmCloneId";
    public static final String ATTR_SVI_PARENT_VM = "pae-SVIVmParentVM";
    public static final String ATTR_SVI_SNAPSHOT = "pae-SVIVmSnapshot";
    public static final String ATTR_SVI_SNAPSHOT_MOID = "pae-SVIVmSnapshotMOID";
    public static final String ATTR_SVI_CURRENT_IMAGE = "pae-SVIVmCurrentImage";
    public static final String ATTR_SVI_PENDING_PARENT_VM = "pae-SVIVmPendingParentVM";
    public static final String ATTR_SVI_PENDING_SNAPSHOT = "pae-SVIVmPendingSnapshot";
    public static final String ATTR_SVI_PENDING_SNAPSHOT_MOID = "pae-SVIVmPendingSnapshotMOID";
    public static final String ATTR_SVI_PENDING_IMAGE = "pae-SVIVmPendingImage";
    public static final String ATTR_SVI_PENDING_DEPLOYMENT_GROUP = "pae-SVIVmPendingDeploymentGroup";
    public static final String ATTR_SVI_PENDING_OPERATION = "pae-SVIVmPendingOperation";
    public static final String ATTR_SVI_PENDING_OPERATION_POLICY = "pae-SVIVmPendingOperationPolicy";
    public static final String ATTR_SVI_PENDING_AUTO_REFRESH_POLICY = "pae-SVIVmPendingAutoRefreshPolicy";
    public static final String ATTR_SVI_PENDING_REFIT_QUEUED = "pae-SVIVmPendingRefitQueuedToRunSoon";
    public static final String ATTR_SVI_OPERATION_ID = "pae-SVIVmOperationId";
    public static final String ATTR_SVI_OPERATION_START_TIME = "pae-SVIVmOperationStartTime";
    public static final String ATTR_SVI_OPERATION_SCHEDULE = "pae-SVIVmOperationSchedule";
    public static final String ATTR_SVI_OPERATION_STATUS = "pae-SVIVmOperationStatus";
    public static final String ATTR_SVI_OPERATION_LAST_ERROR = "pae-SVIVmOperationLastError";
    public static final String ATTR_SVI_REFRESHED = "pae-SVIVmRefreshed";
    public static final String ATTR_SVI_OPERATION_FLAGS = "pae-SVIVmOperationFlags";
    public static final String ATTR_PENDING_IM_STREAM_DN = "pae-PendingImageStreamDN";
    public static final String ATTR_PENDING_IM_TAG_DN = "pae-PendingImageTagDN";
    public static final String ATTR_CURRENT_IM_STREAM_DN = "pae-CurrentImageStreamDN";
    public static final String ATTR_CURRENT_IM_TAG_DN = "pae-CurrentImageTagDN";

    /**
     * Offline names are built by concatenation, so ATTR_OFFLINE_USER is "pae-mVDIOfflineUser".
     * deserialize reads all of these attributes, and serialize writes none of them.
     */
    private static final String OFFLINE = "pae-mVDIOffline";
    public static final String ATTR_OFFLINE_USER = OFFLINE + "User";
    public static final String ATTR_OFFLINE_HOSTNAME = OFFLINE + "Hostname";
    public static final String ATTR_OFFLINE_STATE = OFFLINE + "State";
    public static final String ATTR_OFFLINE_CHECKIN_TYPE = OFFLINE + "CheckinType";
    public static final String ATTR_OFFLINE_PENDING_ROLLBACK = OFFLINE + "PendingRollback";
    public static final String ATTR_OFFLINE_LAST_PING = OFFLINE + "LastPing";
    public static final String ATTR_OFFLINE_REQUESTED_REPLICATION = OFFLINE + "RequestedReplicationTime";
    public static final String ATTR_OFFLINE_LAST_BACKUP = OFFLINE + "LastBackup";
    public static final String ATTR_OFFLINE_CHECKOUT_TIME = OFFLINE + "CheckoutTime";
    public static final String ATTR_OFFLINE_AUTH_KEY = OFFLINE + "AuthKey";
    public static final String ATTR_OFFLINE_DATA_KEY = OFFLINE + "DataKey";
    public static final String ATTR_OFFLINE_OBFUSCATION_KEY = OFFLINE + "ObfuscationKey";
    public static final String ATTR_OFFLINE_GUID = OFFLINE + "GUID";
    public static final String ATTR_OFFLINE_IP_ADDRESS = OFFLINE + "IPAddress";
    public static final String ATTR_OFFLINE_ANCHOR_SNAPSHOT_MOID = OFFLINE + "AnchorSnapshotMOID";
    public static final String ATTR_OFFLINE_PREV_ANCHOR_SNAPSHOT_MOID = OFFLINE + "PrevAnchorSnapshotMOID";
    public static final String ATTR_OFFLINE_ANCHOR_DISK_CIDS = OFFLINE + "AnchorDiskCIDs";
    public static final String ATTR_OFFLINE_ENDPOINT_DN = OFFLINE + "EndpointDN";

    /**
     * Created eagerly during class initialization, which the JVM performs once and thread-safely,
     * so getInstance needs no locking.
     */
    private static AdamVMManager instance = new AdamVMManager();

    /**
     * Only this converter gets a second argument, VmState.UNDEFINED. The other three are built
     * from their enum values alone.
     */
    private final StateConverter<VmState> vmStateConverter = new StateConverter<VmState>(VmState.values(),
            VmState.UNDEFINED);
    private final StateConverter<SviOperation> operationConverter = new StateConverter<SviOperation>(
            SviOperation.values());
    /**
     * A single policy converter serves both the pending operation policy and the auto-refresh
     * policy, so both attributes use the same set of names.
     */
    private final StateConverter<SviOperationPolicy> policyConverter = new StateConverter<SviOperationPolicy>(
            SviOperationPolicy.values());
    private final StateConverter<SviOperationStatus> statusConverter = new StateConverter<SviOperationStatus>(
            SviOperationStatus.values());

    /**
     * Private, so the static field holds the only instance this class creates.
     */
    private AdamVMManager() {
    }

    public static AdamVMManager getInstance() {
        return instance;
    }

    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-VM");
    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        // The subtree root comes from the context's VM base DN rather than a constant, so it
        // follows whatever each VDIContext supplies.
        return ctx.getVMBaseDN();
    }

    @Override
    protected String getEntityId(VM vm) {
        // The entity id is the VM id, the same string that callers pass as id to markVMForDelete
        // and the update methods.
        return vm.getId();
    }

    @Override
    protected VM deserialize(Attributes attrs) throws ADAMServerException {
        // CN and Description go to the constructor; every other field is then set from one
        // attribute each.
        VM vm = new VM(getAttribute(attrs, "CN"), getAttribute(attrs, "Description"));
        vm.setDisplayName(getAttribute(attrs, ATTR_DISPLAYNAME));
        vm.setVmPath(getAttribute(attrs, ATTR_VMPATH));
        // The stored state name is mapped back to a VmState through the same converter that
        // serialize writes with.
        vm.setState(getStateAttr(attrs, vmStateConverter, ATTR_VMSTATE));
        vm.setMoid(getAttribute(attrs, ATTR_MOID));
        vm.setIpHostNumber(getAttribute(attrs, ATTR_IPHOSTNUMBER));
        // MAC addresses and name-value settings are read as name pairs, not as single strings.
        vm.setInterfaceMacAddresses(getNamePairAttr(attrs, ATTR_MAC_ADDRESSES));
        vm.setNameValuePairSettings(getNamePairAttr(attrs, ATTR_NAME_VALUE_PAIR));
        vm.setPasswordAttr(getAttribute(attrs, ATTR_PASSWORD));
        vm.setPublicKey(getAttribute(attrs, ATTR_PUBLIC_KEY));
        vm.setImageName(getAttribute(attrs, ATTR_IMAGE_NAME));
        // ATTR_PAE_SID_STRING is inherited rather than declared here. The user SID is read, but
        // serialize does not write it back.
        vm.setUserSid(getAttribute(attrs, ATTR_PAE_SID_STRING));
        vm.setMemberDNOf(getAttribute(attrs, ATTR_MEMBERDNOF));
        vm.setAdminFolderDN(getAttribute(attrs, ATTR_ADMIN_FOLDER_DN));
        // Data disk DNs can have several values, so they are read as a list.
        vm.setSviUddDNs(getListAttr(attrs, ATTR_DATA_DISK_DN));

        vm.setSviDeploymentGroup(getAttribute(attrs, ATTR_SVI_DEPLOYMENT_GROUP));
        vm.setSviCloneId(getAttribute(attrs, ATTR_SVI_CLONE_ID));
        vm.setSviParentVMPath(getAttribute(attrs, ATTR_SVI_PARENT_VM));
        vm.setSviSnapshotPath(getAttribute(attrs, ATTR_SVI_SNAPSHOT));
        vm.setSviSnapshotMOID(getAttribute(attrs, ATTR_SVI_SNAPSHOT_MOID));
        // getIntAttr is given the UNSET_IMAGE type code as its default, and the pending image
        // below uses the same default.
        vm.setSviCurrentImage(getIntAttr(attrs, ATTR_SVI_CURRENT_IMAGE, VM.ImageType.UNSET_IMAGE.getType()));
        vm.setSviPendingVM(getAttribute(attrs, ATTR_SVI_PENDING_PARENT_VM));
        vm.setSviPendingSnapshotPath(getAttribute(attrs, ATTR_SVI_PENDING_SNAPSHOT));
        vm.setSviPendingSnapshotMOID(getAttribute(attrs, ATTR_SVI_PENDING_SNAPSHOT_MOID));
        vm.setSviPendingImage(getIntAttr(attrs, ATTR_SVI_PENDING_IMAGE, VM.ImageType.UNSET_IMAGE.getType()));
        vm.setSviPendingDeploymentGroup(getAttribute(attrs, ATTR_SVI_PENDING_DEPLOYMENT_GROUP));
        vm.setSviPendingOperation(getStateAttr(attrs, operationConverter, ATTR_SVI_PENDING_OPERATION));
        vm.setSviPendingOperationPolicy(getStateAttr(attrs, policyConverter, ATTR_SVI_PENDING_OPERATION_POLICY));
        // The auto-refresh policy is decoded with policyConverter, the same converter as the
        // operation policy.
        vm.setSviPendingAutoRefreshPolicy(getStateAttr(attrs, policyConverter, ATTR_SVI_PENDING_AUTO_REFRESH_POLICY));
        vm.setSviPendingRefitQueuedToRunSoon(getBoolAttr(attrs, ATTR_SVI_PENDING_REFIT_QUEUED));
        vm.setSviOperationId(getAttribute(attrs, ATTR_SVI_OPERATION_ID));
        vm.setSviOperationStartTime(getDateAttr(attrs, ATTR_SVI_OPERATION_START_TIME));
        vm.setSviOperationSchedule(getDateAttr(attrs, ATTR_SVI_OPERATION_SCHEDULE));
        vm.setSviOperationStatus(getStateAttr(attrs, statusConverter, ATTR_SVI_OPERATION_STATUS));
        vm.setSviOperationError(getAttribute(attrs, ATTR_SVI_OPERATION_LAST_ERROR));
        vm.setSviLastRefresh(getDateAttr(attrs, ATTR_SVI_REFRESHED));
        // The flags object is built from the stored string in every case. serialize turns it back
        // into a string with getADAMStringRepresentation.
        vm.setSviOperationFlags(new SVIOperationFlags(getAttribute(attrs, ATTR_SVI_OPERATION_FLAGS)));
        vm.setSviPendingIMStreamDN(getAttribute(attrs, ATTR_PENDING_IM_STREAM_DN));
        vm.setSviPendingIMTagDN(getAttribute(attrs, ATTR_PENDING_IM_TAG_DN));
        vm.setSviCurrentIMStreamDN(getAttribute(attrs, ATTR_CURRENT_IM_STREAM_DN));
        vm.setSviCurrentIMTagDN(getAttribute(attrs, ATTR_CURRENT_IM_TAG_DN));

        // The offline block from here to the end is read-only in this class; serialize omits it.
        vm.setOfflineUser(getAttribute(attrs, ATTR_OFFLINE_USER));
        vm.setOfflineHostname(getAttribute(attrs, ATTR_OFFLINE_HOSTNAME));
        vm.setOfflineState(getAttribute(attrs, ATTR_OFFLINE_STATE));
        vm.setOfflineCheckinType(getAttribute(attrs, ATTR_OFFLINE_CHECKIN_TYPE));
        vm.setOfflinePendingRollback(getBoolAttr(attrs, ATTR_OFFLINE_PENDING_ROLLBACK));
        vm.setOfflineLastPing(getDateAttr(attrs, ATTR_OFFLINE_LAST_PING));
        vm.setOfflineRequestedReplicationTime(getDateAttr(attrs, ATTR_OFFLINE_REQUESTED_REPLICATION));
        vm.setOfflineLastBackup(getDateAttr(attrs, ATTR_OFFLINE_LAST_BACKUP));
        vm.setCheckoutTime(getDateAttr(attrs, ATTR_OFFLINE_CHECKOUT_TIME));
        vm.setOfflineAuthKey(getAttribute(attrs, ATTR_OFFLINE_AUTH_KEY));
        vm.setOfflineDataKey(getAttribute(attrs, ATTR_OFFLINE_DATA_KEY));
        vm.setOfflineObfuscationKey(getAttribute(attrs, ATTR_OFFLINE_OBFUSCATION_KEY));
        vm.setOfflineGUID(getAttribute(attrs, ATTR_OFFLINE_GUID));
        vm.setOfflineIPAddress(getAttribute(attrs, ATTR_OFFLINE_IP_ADDRESS));
        vm.setOfflineAnchorSnapshotMOID(getAttribute(attrs, ATTR_OFFLINE_ANCHOR_SNAPSHOT_MOID));
        // The previous anchor snapshot MOIDs form a list, while the current anchor MOID is a
        // single value.
        vm.setOfflinePrevAnchorSnapshotMOID(getListAttr(attrs, ATTR_OFFLINE_PREV_ANCHOR_SNAPSHOT_MOID));
        vm.setOfflineAnchorDiskCIDs(getAttribute(attrs, ATTR_OFFLINE_ANCHOR_DISK_CIDS));
        vm.setOfflineEndpointDN(getAttribute(attrs, ATTR_OFFLINE_ENDPOINT_DN));
        return vm;
    }

    /**
     * Writes what the broker changes on a machine. The pool membership, folder, user and offline
     * attributes belong to the operations that set them and are not written here.
     */
    @Override
    protected Attributes serialize(VM vm) {
        // Passing true makes attribute IDs case-insensitive in this BasicAttributes set.
        Attributes attrs = new BasicAttributes(true);
        // CN is not written; of the two constructor values, only the description goes back.
        addAttribute(attrs, "Description", vm.getDescription());
        addAttribute(attrs, ATTR_DISPLAYNAME, vm.getDisplayName());
        addAttribute(attrs, ATTR_VMPATH, vm.getVmPath());
        // The state is written as its converter name, so deserialize's getStateAttr maps it back
        // to the same VmState.
        addAttribute(attrs, vmStateConverter, ATTR_VMSTATE, vm.getState());
        addAttribute(attrs, ATTR_MOID, vm.getMoid());
        addAttribute(attrs, ATTR_IPHOSTNUMBER, vm.getIpHostNumber());
        addAttribute(attrs, ATTR_MAC_ADDRESSES, vm.getInterfaceMacAddresses());
        addAttribute(attrs, ATTR_NAME_VALUE_PAIR, vm.getNameValuePairSettings());
        addAttribute(attrs, ATTR_PASSWORD, vm.getPasswordAttr());
        addAttribute(attrs, ATTR_PUBLIC_KEY, vm.getPublicKey());
        addAttribute(attrs, ATTR_IMAGE_NAME, vm.getImageName());
        // The list of data disk DNs goes through the list overload of addAttribute.
        addAttribute(attrs, ATTR_DATA_DISK_DN, vm.getSviUddDNs());

        addAttribute(attrs, ATTR_SVI_DEPLOYMENT_GROUP, vm.getSviDeploymentGroup());
        addAttribute(attrs, ATTR_SVI_CLONE_ID, vm.getSviCloneId());
        addAttribute(attrs, ATTR_SVI_PARENT_VM, vm.getSviParentVMPath());
        addAttribute(attrs, ATTR_SVI_SNAPSHOT, vm.getSviSnapshotPath());
        addAttribute(attrs, ATTR_SVI_SNAPSHOT_MOID, vm.getSviSnapshotMOID());
        // Current and pending images are written as their int type codes, matching getIntAttr on
        // the read side.
        addAttribute(attrs, ATTR_SVI_CURRENT_IMAGE, vm.getSviCurrentImage());
        addAttribute(attrs, ATTR_SVI_PENDING_PARENT_VM, vm.getSviPendingVM());
        addAttribute(attrs, ATTR_SVI_PENDING_SNAPSHOT, vm.getSviPendingSnapshotPath());
        addAttribute(attrs, ATTR_SVI_PENDING_SNAPSHOT_MOID, vm.getSviPendingSnapshotMOID());
        addAttribute(attrs, ATTR_SVI_PENDING_IMAGE, vm.getSviPendingImage());
        addAttribute(attrs, ATTR_SVI_PENDING_DEPLOYMENT_GROUP, vm.getSviPendingDeploymentGroup());
        // The pending operation, the two policies and the status are all converted to names here,
        // mirroring getStateAttr in deserialize.
        addAttribute(attrs, operationConverter, ATTR_SVI_PENDING_OPERATION, vm.getSviPendingOperation());
        addAttribute(attrs, policyConverter, ATTR_SVI_PENDING_OPERATION_POLICY, vm.getSviPendingOperationPolicy());
        addAttribute(attrs, policyConverter, ATTR_SVI_PENDING_AUTO_REFRESH_POLICY,
                vm.getSviPendingAutoRefreshPolicy());
        // The boolean goes through its own addAttribute overload, mirroring getBoolAttr.
        addAttribute(attrs, ATTR_SVI_PENDING_REFIT_QUEUED, vm.isSviPendingRefitQueuedToRunSoon());
        addAttribute(attrs, ATTR_SVI_OPERATION_ID, vm.getSviOperationId());
        addAttribute(attrs, ATTR_SVI_OPERATION_START_TIME, vm.getSviOperationStartTime());
        addAttribute(attrs, ATTR_SVI_OPERATION_SCHEDULE, vm.getSviOperationSchedule());
        addAttribute(attrs, statusConverter, ATTR_SVI_OPERATION_STATUS, vm.getSviOperationStatus());
        addAttribute(attrs, ATTR_SVI_OPERATION_LAST_ERROR, vm.getSviOperationError());
        addAttribute(attrs, ATTR_SVI_REFRESHED, vm.getSviLastRefresh());
        // A null flags object is passed on as a null value instead of being dereferenced.
        // Otherwise its string form is written.
        addAttribute(attrs, ATTR_SVI_OPERATION_FLAGS,
                vm.getSviOperationFlags() == null ? null : vm.getSviOperationFlags().getADAMStringRepresentation());
        addAttribute(attrs, ATTR_PENDING_IM_STREAM_DN, vm.getSviPendingIMStreamDN());
        addAttribute(attrs, ATTR_PENDING_IM_TAG_DN, vm.getSviPendingIMTagDN());
        addAttribute(attrs, ATTR_CURRENT_IM_STREAM_DN, vm.getSviCurrentIMStreamDN());
        addAttribute(attrs, ATTR_CURRENT_IM_TAG_DN, vm.getSviCurrentIMTagDN());
        return attrs;
    }

    /**
     * Decodes a name with the same converter used for the stored state, so any string read from
     * ATTR_VMSTATE maps back to a VmState.
     */
    public VmState getVmState(String state) {
        return vmStateConverter.getState(state);
    }

    public SviOperation getSviOperation(String operation) {
        return operationConverter.getState(operation);
    }

    public SviOperationPolicy getSviOperationPolicy(String policy) {
        return policyConverter.getState(policy);
    }

    /**
     * Gives the same result as getSviOperationPolicy, because both policies share policyConverter.
     */
    public SviOperationPolicy getSviAutoRefreshPolicy(String policy) {
        return policyConverter.getState(policy);
    }

    /**
     * @return the machines whose vCenter path is the given one
     */
    public List<VM> getVMsByPath(VDIContext ctx, String vmPath) throws ADAMServerException {
        // Delegates to the inherited search, using ATTR_VMPATH as the attribute and vmPath as the
        // value. The result is a list because more than one machine may match.
        return search(ctx, ATTR_VMPATH, vmPath);
    }

    /**
     * Sets the state to DELETING; the desktop controller then removes the machine.
     */
    public void markVMForDelete(VDIContext ctx, String id) throws ADAMServerException {
        // Only the state attribute is replaced. Its value is the converter's name for DELETING, so
        // a later read returns VmState.DELETING.
        replace(ctx, id, ATTR_VMSTATE, vmStateConverter.getString(VmState.DELETING));
    }

    /**
     * Schedules an operation on the machine by setting its status and pending operation only.
     */
    public void updateSviVMOperations(VDIContext ctx, String id, String status, SviOperation operation)
            throws ADAMServerException {
        // A fresh case-insensitive set holding just the two attributes to replace.
        Attributes attrs = new BasicAttributes(true);
        // The status is written as the raw string it arrives as, without statusConverter. The
        // caller must therefore pass a name that statusConverter can decode when the entry is
        // read.
        addAttribute(attrs, ATTR_SVI_OPERATION_STATUS, status);
        // The operation, unlike the status, is converted to its stored name.
        addAttribute(attrs, operationConverter, ATTR_SVI_PENDING_OPERATION, operation);
        replace(ctx, id, attrs);
    }

    /**
     * Schedules an instant clone image operation on the machine: the pending image (parent VM and
     * snapshot), the image management stream and tag, and when and how the operation runs.
     */
    public void updateNgvcVMOperationAttributes(VDIContext ctx, String id, SviOperation operation,
            SviOperationPolicy policy, String parentVMPath, String snapshotPath, String snapshotMOID,
            String imageStreamDN, String imageTagDN, Date schedule, String operationId, String status,
            boolean stopOnError, boolean immediateMaintenance) throws ADAMServerException {
        // A new flags object is built, so the stored flags are fully overwritten, not merged. For
        // example, stopOnError true and immediateMaintenance false give stop-on-error with a null
        // maintenance mode.
        SVIOperationFlags flags = new SVIOperationFlags();
        flags.setMaintenanceMode(immediateMaintenance ? SVIOperationFlags.MAINTENANCE_IMMEDIATE : null);
        flags.setStopOnError(stopOnError);
        Attributes attrs = new BasicAttributes(true);
        addAttribute(attrs, operationConverter, ATTR_SVI_PENDING_OPERATION, operation);
        addAttribute(attrs, policyConverter, ATTR_SVI_PENDING_OPERATION_POLICY, policy);
        addAttribute(attrs, ATTR_SVI_PENDING_PARENT_VM, parentVMPath);
        addAttribute(attrs, ATTR_SVI_PENDING_SNAPSHOT, snapshotPath);
        addAttribute(attrs, ATTR_SVI_PENDING_SNAPSHOT_MOID, snapshotMOID);
        addAttribute(attrs, ATTR_PENDING_IM_STREAM_DN, imageStreamDN);
        addAttribute(attrs, ATTR_PENDING_IM_TAG_DN, imageTagDN);
        // The schedule Date goes through the date overload, the counterpart of getDateAttr.
        addAttribute(attrs, ATTR_SVI_OPERATION_SCHEDULE, schedule);
        addAttribute(attrs, ATTR_SVI_OPERATION_ID, operationId);
        // As in updateSviVMOperations, the status string is stored unconverted.
        addAttribute(attrs, ATTR_SVI_OPERATION_STATUS, status);
        // The flags are serialized with getADAMStringRepresentation, the same form serialize
        // writes and deserialize parses.
        addAttribute(attrs, ATTR_SVI_OPERATION_FLAGS, flags.getADAMStringRepresentation());
        // One replace call carries all eleven attributes built above.
        replace(ctx, id, attrs);
    }
}
