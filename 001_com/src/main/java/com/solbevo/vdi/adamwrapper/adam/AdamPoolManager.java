/*
 * Maps desktop pool records to and from directory attributes, and offers narrow updates and
 * lookups on single pool entries. One shared instance holds converters that turn enum settings
 * such as pool type, policies, image state, session type and protocol into stored strings and
 * back. serialize and deserialize use these converters for a whole record. Most public update
 * methods build a small attribute set and pass it to replace, append or remove from the base
 * manager, so only the named attributes take part in the call. Lookups first resolve related ids
 * to DNs through the other Adam managers and then search on one pool attribute. Reading a pool can
 * also open the default context to look up protocol settings, and postDeserialize writes a pool
 * back when an old individual pool type was converted on load.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.DeletePolicy;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.Image;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.ImageState;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.NgvcOperation;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.NgvcOperationType;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.PowerPolicy;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.SupportedSessionType;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.TransparentPageSharingScope;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.Type;
import com.solbevo.vdi.adamwrapper.objects.NetworkLabelSpec;
import com.solbevo.vdi.adamwrapper.objects.PushImageAttributes;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants.SviOperationPolicy;
import com.solbevo.vdi.adamwrapper.objects.SVIDataStoreSpec;
import com.solbevo.vdi.adamwrapper.objects.SVIOperationFlags;
import com.solbevo.vdi.adamwrapper.objects.SVIPersistentDiskSpec;
import com.solbevo.vdi.adamwrapper.objects.SVIRefreshPolicy;
import com.solbevo.vdi.adamwrapper.objects.VM.VmState;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Plugs pool handling into the generic entity manager: it supplies the object class, the root DN,
 * the entity id and the two attribute mapping hooks, and adds pool-specific update and query
 * methods on top.
 */
public class AdamPoolManager extends AdamEntityManager<DesktopPool>
{
	private static final Logger log = Logger.getLogger(AdamPoolManager.class);
	// Common Constants
	public static final String ATTR_PAEDISPLAYNAME = "pae-DisplayName";
	public static final String ATTR_DISABLED = "pae-Disabled";
	public static final String ATTR_POOLTYPE = "pae-ServerPoolType";
	/**
	 * A multi-valued attribute holding the DNs of the machines that belong to a pool. The append,
	 * remove and replace member methods edit it, and getByMachineDn searches on it to find the
	 * pool that owns a machine.
	 */
	public static final String ATTR_VMDNS = "pae-MemberDN";
	/**
	 * Holds the DN of the virtual center a pool belongs to. getByVC searches on it, and
	 * GetSviPersistentPoolsUsingSnapshot wraps it in a one-element list to use it as a filter.
	 */
	public static final String ATTR_VCDN = "pae-VCDN";
	/**
	 * Holds the DN of the admin folder a pool sits in. getByFolderDN searches on it and
	 * updateFolderDN replaces it.
	 */
	public static final String ATTR_ADMIN_FOLDER_DN="pae-AdminFolderDN";
	public static final String ATTR_DIRECTORY = "pae-Directory";
	public static final String ATTR_BUNDLE = "pae-Bundle";

	// Provisioned Constants
	public static final String ATTR_MINIMUMCOUNT = "pae-VmMinimumCount";
	public static final String ATTR_MAXIMUMCOUNT = "pae-VmMaximumCount";
	public static final String ATTR_HEADROOMCOUNT = "pae-VmHeadroomCount";
	public static final String ATTR_DELETEPOLICY = "pae-VmDeletePolicy";
	public static final String ATTR_DSNSUFFIX = "pae-VmDnsSuffix";
	/**
	 * The VM name prefix. getByPrefixName matches it exactly and returns the first pool found.
	 */
	public static final String ATTR_NAMEPREFIX = "pae-VmNamePrefix";
	public static final String ATTR_TEMPLATEPATH = "pae-VmTemplateName";
	public static final String ATTR_VMFOLDERPATH = "pae-VmPath";
	public static final String ATTR_RESOURCEPOOLPATH = "pae-VmResourcePool";
	/**
	 * Multi-valued list of datastore paths. updateAutoPool and serialize write it as a list,
	 * updateAdditionalPendingAttributes overwrites it from push-image storages, and
	 * getPoolsByDatastorePath matches a single path against it.
	 */
	public static final String ATTR_DATASTOREPATH = "pae-VmDatastore";
	/**
	 * Holds the current image's customization spec name. updateAutoPool writes it directly and
	 * addImageAttributes writes it from the current image, so both paths set the same value.
	 */
	public static final String ATTR_CUSTOMSPECNAME = "pae-VmTemplateCustomizeSpec";
	public static final String ATTR_PENDING_CUSTOMSPECNAME = "pae-PendingVmTemplateCustomizeSpec";
	public static final String ATTR_COMPUTE_PROFILE = "pae-ComputeProfile";
	public static final String ATTR_PENDING_COMPUTE_PROFILE = "pae-PendingComputeProfile";
	public static final String ATTR_POWERPOLICY = "pae-VmPowerPolicy";
	public static final String ATTR_PROVENABLED = "pae-VmProvEnabled";
	/**
	 * ATTR_PROVERROR and ATTR_PROVERROR_TIME are reset to an empty string and 0 each time
	 * provisioning is switched on, through enableProvision or updateAutoPool.
	 */
	public static final String ATTR_PROVERROR = "pae-VmProvError";
	public static final String ATTR_PROVERROR_TIME = "pae-VmProvErrorTime";
	public static final String ATTR_PROVSUSPENDONERROR = "pae-VmProvSuspendOnError";
	public static final String ATTR_ADD_VIRTUAL_TPM = "pae-AddVirtualTPM";
	public static final String ATTR_STARTCLONE = "pae-VmStartClone";
	public static final String ATTR_CALCULATEDVALUES = "pae-VmPoolCalculatedValues";
	public static final String ATTR_MULTISESSIONALLOWED = "pae-MultiSessionAllowed";
	public static final String ATTR_USERRESETALLOWED="pae-UserResetAllowed";
	public static final String ATTR_EMPTYSESSIONTIMEOUT = "pae-OptEmptyLimitTimeout";
	public static final String ATTR_LOGOFFAFTERTIMEOUT = "pae-OptLogoffEmptySessionOnTimeout";
	public static final String ATTR_AUTOLOGOFFTIME="pae-OptDisconnectLimitTimeout";

	/**
	 * A single deployment group id. The list of groups in use is kept separately in
	 * ATTR_SVI_DGS_IN_USE.
	 */
	public static final String ATTR_SVIDEPLOYMENTGROUP = "pae-SVIVmDeploymentGroup";

	//Instant Clone CustomAttributes
	public static final String ATTR_SVIPARENTVM = "pae-SVIVmParentVM";
	/**
	 * ATTR_SVIPARENTVM, ATTR_SVISNAPSHOT and ATTR_SVISNAPSHOT_MOID double as the current image's
	 * parent VM path, snapshot path and snapshot MOID in getImage and addImageAttributes, so
	 * writing a current image overwrites the values updateAutoPool stores here.
	 */
	public static final String ATTR_SVISNAPSHOT = "pae-SVIVmSnapshot";
	/**
	 * Each value is the string form of one SVIPersistentDiskSpec. It is parsed back one entry at a
	 * time in getSVIPersistentDiskSpecAttr.
	 */
	public static final String ATTR_SVIPERSISTENTDISKSPEC = "pae-SVIVmPersistentDiskSpec";
	public static final String ATTR_SVISNAPSHOT_MOID = "pae-SVIVmSnapshotMOID";
	public static final String ATTR_SVI_REFRESH_POLICY = "pae-SVIVmRefreshPolicy";
	public static final String ATTR_SVI_DATASTORE_SPEC = "pae-SVIVmDatastore";
	public static final String ATTR_SVI_DGS_IN_USE = "pae-SVIVmDeploymentGroupsInUse";

	public static final String ATTR_TRANSFER_PACKAGE_CHAIN_DN = "pae-TransferPackageChainDN";
	public static final String ATTR_POST_PROVISION_STATE = "pae-ServerPoolPostProvisioningState";
	public static final String ATTR_ASSIGN_ON_FIRST_LOGON = "pae-ServerPoolAssignOnFirstLogon";
	public static final String ATTR_USE_NATIVE_SNAPSHOT = "pae-UseNativeSnapshot";
	public static final String ATTR_CBRC_ENABLE = "pae-CBRCEnable";
	public static final String ATTR_CBRC_CACHE_REFRESH_INTERVAL = "pae-CBRCCacheRefreshInterval";
	public static final String ATTR_CBRC_CACHE_REFRESH_BLACKOUT = "pae-CBRCCacheRefreshBlackout";
	public static final String ATTR_CBRC_CACHED_DISK_TYPES = "pae-CBRCCachedDiskTypes";
	public static final String ATTR_USE_SESPARSE_FORMAT = "pae-UseSeSparseFormat";
	public static final String ATTR_SESPARSE_THRESHOLD = "pae-SeSparseThreshold";
	public static final String ATTR_SVI_ROLLING_REFIT_MINIMUM_READY_VMS = "pae-SVIRollingRefitMinReadyVM";
	/**
	 * ATTR_NETWORK_LABELS stores the de-duplicated normalized label names, while
	 * ATTR_NETWORK_LABEL_SPEC stores one full spec string per label. Both are written together by
	 * addNetworkLabelAttributes and addNetworkLabelSpecAttr.
	 */
	public static final String ATTR_NETWORK_LABELS = "pae-VMNetworkLabel";
	public static final String ATTR_NETWORK_LABEL_SPEC = "pae-VMNetworkLabelAttributes";
	public static final String ATTR_SPBM_PROFILE_ID = "pae-SpbmProfileId";
	public static final String ATTR_USE_VSAN = "pae-UseVSAN";
	public static final String ATTR_TRANSPARENT_PAGE_SHARING_SCOPE = "pae-TransparentPageSharingScope";
	/**
	 * Holds the DN of a capacity provider. getByCapacityProvider resolves a provider id to this DN
	 * and then searches on it.
	 */
	public static final String ATTR_CAPACITY_PROVIDER_DN = "pae-CapacityServerDN";

	// Desktop Pool types
	private static final String POOLTYPE_INDIVIDUAL_VC                         = "9";
	private static final String POOLTYPE_INDIVIDUAL_UNMANAGED                  = "10";
	private static final String POOLTYPE_PROVISIONED_VC_PERSISTENT             = "1";
	private static final String POOLTYPE_PROVISIONED_VC_NONPERSISTENT          = "2";
	private static final String POOLTYPE_PROVISIONED_SVI_PERSISTENT            = "3";
	private static final String POOLTYPE_PROVISIONED_SVI_NONPERSISTENT         = "4";
	private static final String POOLTYPE_MANUAL_VC_PERSISTENT                  = "5";
	private static final String POOLTYPE_MANUAL_VC_NONPERSISTENT               = "0";
	private static final String POOLTYPE_MANUAL_UNMANAGED_PERSISTENT           = "6";
	private static final String POOLTYPE_MANUAL_UNMANAGED_NONPERSISTENT        = "7";
	private static final String POOLTYPE_TERMINALSERVICE                       = "8";
	private static final String POOLTYPE_TRANSFERSERVER                        = "11";
	private static final String POOLTYPE_ONREQUEST_VC_PERSISTENT               = "12";
	private static final String POOLTYPE_ONREQUEST_VC_NONPERSISTENT            = "13";
	private static final String POOLTYPE_ONREQUEST_SVI_PERSISTENT              = "14";
	private static final String POOLTYPE_ONREQUEST_SVI_NONPERSISTENT           = "15";
	private static final String POOLTYPE_TERMINALSERVICE_SVI_NONPERSISTENT     = "16";
	private static final String POOLTYPE_INSTANT_PERSISTENT                    = "17";
	private static final String POOLTYPE_INSTANT_NONPERSISTENT                 = "18";
	private static final String POOLTYPE_TERMINALSERVICE_INSTANT_NONPERSISTENT = "19";
	private static final String POOLTYPE_ONREQUEST_INSTANT_PERSISTENT          = "20";
	private static final String POOLTYPE_ONREQUEST_INSTANT_NONPERSISTENT       = "21";
	private static final String POOLTYPE_AWS_CORE_NONPERSISTENT                = "22";
	private static final String POOLTYPE_AWS_CORE_PERSISTENT                   = "23";
	private static final String POOLTYPE_AWS_TERMINALSERVICE_INSTANT_NONPERSISTENT = "24";
	

	/**
	 * A fixed name prefix, kept here as a public constant.
	 */
	public static final String TRANSFER_SERVER_POOL_PREFIX   = "TransferServer-";

	// Desktop Pool Session Type
	private static final String SESSION_TYPE_DESKTOP = "0";
	private static final String SESSION_TYPE_APPLICATION = "1";
	private static final String SESSION_TYPE_DESKTOP_AND_APPLICATION = "2";

	// DeletePolicy values
	private static final String DELETEPOLICY_DEFAULT = "";
	private static final String DELETEPOLICY_DELETEONUSE = "deleteonuse";
	private static final String DELETEPOLICY_REFRESHONUSE = "refreshonuse";

	// PowerPolicy values
	private static final String POWERPOLICY_ALWAYSON = "alwayson";
	private static final String POWERPOLICY_SUSPEND = "suspend";
	private static final String POWERPOLICY_POWEROFF = "poweroff";
	private static final String POWERPOLICY_REMAINON = "remainon";
	private static final String POWERPOLICY_SCHEDULE = "schedule";

	/**
	 * Stored as a name/value map. It is written through the Map overload of addAttribute and read
	 * back with getNamePairAttr.
	 */
	public static final String ATTR_POOL_FLAGS = "pae-ServerPoolFlags";

	// Graphics 3D Type
	public static final int VIRTUAL_GPU_GRAPHICS_TYPE = 0;
	/**
	 * Written to ATTR_POOL_VCENTER_GRAPHICS_TYPE. On read, only the value 1 makes GRID enabled; a
	 * missing value defaults to 0, and any other number also reads as not GRID.
	 */
	public static final int GRID_GRAPHICS_TYPE = 1;

	/**
	 * Name/value map of extra VM configuration. The update methods only write it when the map they
	 * receive is not null.
	 */
	public static final String ATTR_POOL_VCENTER_CONFIG = "pae-VirtualCenterExtraConfig";
	public static final String ATTR_POOL_VCENTER_GRAPHICS_TYPE = "pae-VirtualCenterGraphicsType";

	public static final String ATTR_MIRAGE_OVERRIDE_SERVER_URL = "pae-MirageOverrideURL";
	public static final String ATTR_MIRAGE_SERVER_URL = "pae-MirageServerURL";

	/**
	 * Read as a list into the pool's supported protocols and written from getServerProtocolLevel.
	 * It is private because no other class refers to it by name.
	 */
	private static final String ATTR_SERVERPROTOCOLLEVEL = "pae-ServerProtocolLevel";
	public static final String ATTR_SERVERPROTOCOLDEFAULT = "pae-ServerProtocolDefault";
	public static final String ATTR_SERVERPROTOCOLALLOWOVERRIDE = "pae-ServerProtocolAllowOverride";

	private static final String ATTR_HTML_ACCESS_ENABLED = "pae-HTMLAccessEnabled";

	private static final String ATTR_SESSION_COLLABORATION_ENABLED = "pae-SessionCollaborationEnabled";

	/**
	 * The current parent image fields that have no SVI counterpart. getImage(attributes, true)
	 * combines these with the shared SVI attributes to rebuild the current image.
	 */
	public static final String ATTR_CURRENT_PARENT_VM_INSTANCE_UUID = "pae-CurrentParentVmInstanceUuid";
	public static final String ATTR_CURRENT_PARENT_VM_MOID = "pae-CurrentParentVmMOID";
	public static final String ATTR_CURRENT_PARENT_SNAPSHOT_ID = "pae-CurrentParentSnapshotId";
	public static final String ATTR_CURRENT_PARENT_IMAGE_STATE = "pae-CurrentParentImageState";

	/**
	 * The pending parent image fields. Each has its own attribute, unlike the current image, which
	 * reuses the SVI parent VM and snapshot attributes.
	 */
	public static final String ATTR_PENDING_PARENT_VM_INSTANCE_UUID = "pae-PendingParentVmInstanceUuid";
	public static final String ATTR_PENDING_PARENT_VM_MOID = "pae-PendingParentVmMOID";
	public static final String ATTR_PENDING_PARENT_VM_PATH = "pae-PendingParentVMPath";
	public static final String ATTR_PENDING_PARENT_SNAPSHOT_ID = "pae-PendingParentSnapshotId";
	public static final String ATTR_PENDING_PARENT_SNAPSHOT_MOID = "pae-PendingParentVMSnapshotMOID";
	public static final String ATTR_PENDING_PARENT_SNAPSHOT_PATH = "pae-PendingParentVMSnapshotPath";
	public static final String ATTR_PENDING_PARENT_IMAGE_ERR_MSG = "pae-PendingParentImageErrorMessage";

	public static final String ATTR_PENDING_PARENT_IMAGE_STATE = "pae-PendingParentImageState";
	/**
	 * The held flag comes from the NgvcOperation, not from the Image, even though its name sits
	 * with the pending image fields.
	 */
	public static final String ATTR_PENDING_PARENT_IMAGE_HELD = "pae-PendingParentImageHeld";
	public static final String ATTR_PENDING_IMAGE_PROGRESS = "pae-PendingImageProgress";

	/**
	 * ATTR_PENDING_IMAGE_MANAGEMENT_STREAM_ID and ATTR_PENDING_IMAGE_MANAGEMENT_TAG_ID hold DNs,
	 * as the stored attribute names end in DN, and mirror the current stream and tag attributes
	 * below.
	 */
	public static final String ATTR_PENDING_IMAGE_MANAGEMENT_STREAM_ID = "pae-PendingImageStreamDN";
	public static final String ATTR_PENDING_IMAGE_MANAGEMENT_TAG_ID = "pae-PendingImageTagDN";

	public static final String ATTR_CURRENT_IMAGE_MANAGEMENT_STREAM_ID = "pae-CurrentImageStreamDN";
	public static final String ATTR_CURRENT_IMAGE_MANAGEMENT_TAG_ID = "pae-CurrentImageTagDN";
	public static final String ATTR_CURRENT_CUSTOMIZATION_STRATEGY = "pae-CurrentCustomizationStrategy";
	public static final String ATTR_PENDING_CUSTOMIZATION_STRATEGY = "pae-PendingCustomizationStrategy";

	/**
	 * The attribute name is kept exactly as it is spelled, because it has to match the stored
	 * attribute. updateAdditionalPendingAttributes also fills it from the push-image AD container.
	 */
	public static final String ATTR_CONTAINTER_PATH = "pae-ContainterPath";
	public static final String ATTR_POST_SYNC_SCRIPT = "pae-PostSyncScriptAndParams";
	public static final String ATTR_POWER_OFF_SCRIPT = "pae-PowerOffScriptAndParams";

	// Instant Clone Pool Constants
	public static final String ATTR_NGVC_PENDING_OPERATION                     = "pae-NgvcPoolPendingOperation";
	public static final String ATTR_NGVC_PENDING_OPERATION_POLICY              = "pae-SVIVmPendingOperationPolicy";
	public static final String ATTR_NGVC_OPERATION_SCHEDULE                    = "pae-SVIVmOperationSchedule";
	public static final String ATTR_NGVC_OPERATION_FLAGS                       = "pae-SVIVmOperationFlags";
	/**
	 * The recurring maintenance attributes are written only from an NgvcOperation in
	 * addNgvcOperationAttributes. A null period is stored as null; otherwise its toString form is
	 * stored.
	 */
	public static final String ATTR_NGVC_RECURRING_MAINT_PERIOD                = "pae-RecurringMaintenancePeriod";
	public static final String ATTR_NGVC_RECURRING_MAINT_START_TIME            = "pae-RecurringMaintenanceStartTime";
	public static final String ATTR_NGVC_RECURRING_MAINT_START_INT             = "pae-RecurringMaintenanceStartInt";
	public static final String ATTR_NGVC_RECURRING_MAINT_EVERY_INT             = "pae-RecurringMaintenanceEveryInt";

	// Automated Desktop Pool Constant
	public static final String ATTR_VMNAME_REUSE_ALLOWED = "pae-VmNameReuseAllowed";

	public static final String ATTR_PROVISION_SCHEME = "pae-ProvisionScheme";
	public static final String ATTR_SYSPREP_DOMAIN_JOIN_ENABLED = "pae-icSysprepDomainJoinEnabled";
	/**
	 * A name/value map that updatePendingPushImageAttributes stores.
	 * updateAdditionalPendingAttributes sets it to null after copying the push values onto the
	 * pool.
	 */
	public static final String ATTR_PENDING_PUSH_IMAGE_ATTRIBUTES = "pae-PendingPushImageAttributes";
	public static final String ATTR_PENDING_SERVER_POOL_FLAGS = "pae-PendingServerPoolFlags";
	/**
	 * updateMachinePassword writes a password string to the pending attribute or the current
	 * attribute, chosen by its isPending flag.
	 */
	public static final String ATTR_PENDING_IMAGE_PASSWORD = "pae-PendingImagePasswordAttr";
	public static final String ATTR_CURRENT_IMAGE_PASSWORD = "pae-PasswordAttr";
	public static final String ATTR_UNPRIMED_IT_VM_DETAILS = "pae-UnprimedItVmDetails";

	public static final String ATTR_VGPU_RAM_THRESHOLD  = "pae-HostRamThresholdForVgpuPool";

	public static final String ATTR_PRIMING_COMPUTER_ACCOUNT = "pae-PrimingComputerAccount";
	/**
	 * Read by deserialize and written both by serialize and from the compute profile DN in
	 * updateAdditionalPendingAttributes.
	 */
	public static final String ATTR_COMPUTE_CONFIGURATION_DN = "pae-ComputeConfigurationDN";
	
	// Application Remoting Constant.
	public static final String ATTR_APPLICATION_REMOTING_ENABLED = "pae-ApplicationRemotingEnabled";

	//Use to pick VM in specific cluster
	public static final String ATTR_VM_SDRS_CLUSTER = "pae-VmSdrsCluster";

	/**
	 * ATTR_UNPRIMED_CLUSTER and ATTR_UNPRIMED_DATSTORES are written only by
	 * updateUnprimeAttributes. The second name is kept as it is spelled in the store.
	 */
	public static final String ATTR_UNPRIMED_CLUSTER = "pae-UnprimedCluster";
	public static final String ATTR_UNPRIMED_DATSTORES = "pae-UnprimedDatastores";
	
	public static final String ATTR_CLOUD_MANAGED = "pae-CloudManaged";

	/**
	 * ATTR_CUSTOM_SPEC_DN, ATTR_DOMAIN_ACCOUNT_DN and ATTR_AD_SITE are set only from push-image
	 * attributes. Each one is skipped when its value is null.
	 */
	public static final String ATTR_CUSTOM_SPEC_DN = "pae-CustomizationSpecificationDN";
	public static final String ATTR_DOMAIN_ACCOUNT_DN = "pae-NgvcAdDN";
	
	public static final String ATTR_AD_SITE = "pae-AdDomainSite";

	/**
	 * addCustomizationTypeAttribute maps an incoming SYS_PREP to SYSPREP_DOMAIN_JOIN, and maps any
	 * other non-null value to CLONEPREP.
	 */
	public static final String SYS_PREP = "SYS_PREP";
	public static final String SYSPREP_DOMAIN_JOIN = "SYSPREP_DOMAIN_JOIN";
	public static final String CLONEPREP = "CLONEPREP";

	/**
	 * Prefix joined to a value with a colon in addAttributeIfNotNull. For example, a value x
	 * becomes network_id:x.
	 */
	public static final String NETWORK_ID = "network_id";
	/**
	 * The protocol constants equal the enum constant names, so a stored default protocol such as
	 * BLAST can be read back with Desktop.Protocols.valueOf in deserialize.
	 */
	public static final String RDP = Desktop.Protocols.RDP.name();
	public static final String RGS = Desktop.Protocols.RGS.name();
	public static final String PCOIP =Desktop.Protocols.PCOIP.name();
	public static final String BLAST = Desktop.Protocols.BLAST.name();
	public static final String ICA = Desktop.Protocols.ICA.name();
	public static final String CONSOLE = Desktop.Protocols.CONSOLE.name();
	public static final String LOCALVM = Desktop.Protocols.LOCALVM.name();
	public static final String UNKNOWN = Desktop.Protocols.UNKNOWN.name();
	public static final String ULTRA = Desktop.Protocols.ULTRA.name();
	/**
	 * Created eagerly when the class is first loaded. Because the constructor is private,
	 * getInstance is the only way to reach the converters.
	 */
	private static AdamPoolManager instance = new AdamPoolManager();

	/**
	 * The converters are assigned once in the constructor and then used only for lookups. Every
	 * enum value written to or read from a pool goes through one of them.
	 */
	private StateConverter<Type> poolTypeConverter = null;

	private StateConverter<DeletePolicy> deletePolicyConverter = null;

	private StateConverter<PowerPolicy> powerPolicyConverter = null;

	private StateConverter<VmState> vmStateConverter = null;

	private StateConverter<TransparentPageSharingScope> transparentPageSharingScopeConverter = null;

	private StateConverter<ImageState> imageStateConverter = null;

	private StateConverter<NgvcOperationType> ngvcOperationConverter = null;

	private StateConverter<SviOperationPolicy> ngvcOperationPolicyConverter = null;

	private StateConverter<SupportedSessionType> supportedSessionTypeConverter = null;

	private StateConverter<Desktop.Protocols> protocolConverter = null;

	private String computeConfigurationDN;

	/**
	 * Builds every converter before the singleton is published, so no method can meet a null
	 * converter.
	 */
	private AdamPoolManager()
	{
		// The list of codes is passed alongside Type.values(), so its order must stay in step with
		// the enum's declaration order when a pool type is added. Type.Manual is the last argument
		// the converter receives.
		poolTypeConverter = new StateConverter<Type>(Type.values(),
				new String[]
						{POOLTYPE_INDIVIDUAL_VC,
						POOLTYPE_INDIVIDUAL_UNMANAGED,
						POOLTYPE_PROVISIONED_VC_PERSISTENT,
						POOLTYPE_PROVISIONED_VC_NONPERSISTENT,
						POOLTYPE_PROVISIONED_SVI_PERSISTENT,
						POOLTYPE_PROVISIONED_SVI_NONPERSISTENT,
						POOLTYPE_MANUAL_VC_PERSISTENT,
						POOLTYPE_MANUAL_VC_NONPERSISTENT,
						POOLTYPE_MANUAL_UNMANAGED_PERSISTENT,
						POOLTYPE_MANUAL_UNMANAGED_NONPERSISTENT,
						POOLTYPE_TERMINALSERVICE,
						POOLTYPE_TRANSFERSERVER,
						POOLTYPE_ONREQUEST_VC_PERSISTENT,
						POOLTYPE_ONREQUEST_VC_NONPERSISTENT,
						POOLTYPE_ONREQUEST_SVI_PERSISTENT,
						POOLTYPE_ONREQUEST_SVI_NONPERSISTENT,
						POOLTYPE_TERMINALSERVICE_SVI_NONPERSISTENT,
						POOLTYPE_INSTANT_PERSISTENT,
						POOLTYPE_INSTANT_NONPERSISTENT,
						POOLTYPE_TERMINALSERVICE_INSTANT_NONPERSISTENT,
						POOLTYPE_ONREQUEST_INSTANT_PERSISTENT,
						POOLTYPE_ONREQUEST_INSTANT_NONPERSISTENT,
						POOLTYPE_AWS_CORE_PERSISTENT,
						POOLTYPE_AWS_CORE_NONPERSISTENT,
						POOLTYPE_AWS_TERMINALSERVICE_INSTANT_NONPERSISTENT},
				Type.Manual);

		// The default delete policy is stored as an empty string, next to the two named policies.
		deletePolicyConverter = new StateConverter<DeletePolicy>(DeletePolicy.values(),
				new String[] {DELETEPOLICY_DEFAULT, DELETEPOLICY_DELETEONUSE, DELETEPOLICY_REFRESHONUSE},
				DeletePolicy.Default);

		// Five stored strings for PowerPolicy.values(). AlwaysOn is given to the converter as its
		// last argument.
		powerPolicyConverter = new StateConverter<PowerPolicy>(
				PowerPolicy.values(),
				new String[] {
						POWERPOLICY_ALWAYSON,
						POWERPOLICY_SUSPEND,
						POWERPOLICY_POWEROFF,
						POWERPOLICY_REMAINON,
						POWERPOLICY_SCHEDULE
				},
				PowerPolicy.AlwaysOn);

		// No string list is given here, unlike the converters above. Only the enum values and
		// VmState.READY are passed.
		vmStateConverter = new StateConverter<VmState>(VmState.values(), VmState.READY);

		transparentPageSharingScopeConverter = new StateConverter<TransparentPageSharingScope>(
				TransparentPageSharingScope.values(), TransparentPageSharingScope.VM);

		// The image state, NGVC operation and operation policy converters are given only the enum
		// values, with no string list and no extra argument.
		imageStateConverter = new StateConverter<ImageState>(ImageState.values());

		ngvcOperationConverter = new StateConverter<NgvcOperationType>(NgvcOperationType.values());

		ngvcOperationPolicyConverter = new StateConverter<SviOperationPolicy>(SviOperationPolicy.values());

		// Session types are stored as the codes 0, 1 and 2 and written to
		// ATTR_APPLICATION_REMOTING_ENABLED. Desktop is the converter's last argument.
		supportedSessionTypeConverter = new StateConverter<SupportedSessionType>(SupportedSessionType.values(), new String[]{SESSION_TYPE_DESKTOP, SESSION_TYPE_APPLICATION, SESSION_TYPE_DESKTOP_AND_APPLICATION}, SupportedSessionType.Desktop);

		// The strings are the enum names themselves, in the order RDP through ULTRA. serialize
		// uses this converter to write the default protocol.
		protocolConverter = new StateConverter<Desktop.Protocols>(Desktop.Protocols.values(), new String[]{RDP, RGS, PCOIP, BLAST, ICA, CONSOLE, LOCALVM, UNKNOWN, ULTRA}, Desktop.Protocols.RDP);
	}

	/**
	 * Returns the eagerly created shared instance. Since nothing else creates one, every caller
	 * shares the same converters.
	 */
	public static AdamPoolManager getInstance()
	{
		return instance;
	}

	/**
	 * The get*(String) helpers below pass a stored string to the matching converter and return the
	 * enum it gives back. getNgvcOperation uses two of them to rebuild an operation.
	 */
	public VmState getVmState(String state)
	{
		return vmStateConverter.getState(state);
	}

	public Type getPoolType(String state)
	{
		return poolTypeConverter.getState(state);
	}

	public DeletePolicy getDeletePolicy(String state)
	{
		return this.deletePolicyConverter.getState(state);
	}

	public PowerPolicy getPowerPolicy(String state)
	{
		return this.powerPolicyConverter.getState(state);
	}

	public ImageState getImageState(String state)
	{
		return imageStateConverter.getState(state);
	}

	public NgvcOperationType getNgvcPoolOperation(String state)
	{
		return ngvcOperationConverter.getState(state);
	}

	public SviOperationPolicy getNgvcPoolOperationPolicy(String state)
	{
		return ngvcOperationPolicyConverter.getState(state);
	}

	public SupportedSessionType getSupportedSessionType(String state)
	{
		return supportedSessionTypeConverter.getState(state);
	}

	/**
	 * Resolves the machine id to its DN through AdamPMManager. It then sends a single-valued
	 * member DN set to remove, so only that one DN is taken from the pool's member list.
	 */
	public void removeMemberMachine(VDIContext ctx, String poolId, String machineId)
			throws ADAMServerException
	{
		String machineDN = AdamPMManager.getInstance().getDN(ctx, machineId);

		Attributes attributes = new BasicAttributes(true);

		addAttribute(attributes, ATTR_VMDNS, machineDN);

		remove(ctx, poolId, attributes);
	}

	/**
	 * Resolves every id to a DN in list order and hands the DN list to appendMemberMachinesByDN.
	 * An empty id list therefore leads to an append with an empty value list.
	 */
	public void appendMemberMachines(VDIContext ctx, String poolId, List<String> machineIds)
			throws ADAMServerException
	{
		List<String> machineDNs = new ArrayList<String>();
		for (String machineId : machineIds)
		{
			String machineDN = AdamPMManager.getInstance().getDN(ctx, machineId);
			machineDNs.add(machineDN);
		}
		appendMemberMachinesByDN(ctx, poolId, machineDNs);
	}

	/**
	 * Sends the given DNs as one multi-valued member attribute to append, so the pool's existing
	 * members are not part of the call.
	 */
	public void appendMemberMachinesByDN(VDIContext ctx, String poolId, List<String> machineDNs)
			throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_VMDNS, machineDNs);
		append(ctx, poolId, attributes);
	}

	/**
	 * Resolves ids the same way as appendMemberMachines, but hands the list to replace, so the
	 * resulting member list is exactly the given machines.
	 */
	public void replaceMemberMachines(VDIContext ctx, String poolId, List<String> machineIds)
			throws ADAMServerException
	{
		List<String> machineDNs = new ArrayList<String>();
		for (String machineId : machineIds)
		{
			String machineDN = AdamPMManager.getInstance().getDN(ctx, machineId);
			machineDNs.add(machineDN);
		}

		Attributes attributes = new BasicAttributes(true);

		addAttribute(attributes, ATTR_VMDNS, machineDNs);

		replace(ctx, poolId, attributes);
	}

	/**
	 * Turns the VC id into its DN first, because pools store the VC DN rather than the id, and
	 * then returns every pool whose VC DN matches.
	 */
	public List<DesktopPool> getByVC(VDIContext ctx, String vcId)
			throws ADAMServerException
	{
		String vcDN = AdamVCManager.getInstance().getDN(ctx, vcId);

		return search(ctx, ATTR_VCDN, vcDN);
	}

	/**
	 * Resolves the id through AdamVMManager and then delegates to getByMachineDn.
	 */
	public DesktopPool getByMachineId(VDIContext ctx, String vmId)
			throws ADAMServerException
	{
		String vmDN = AdamVMManager.getInstance().getDN(ctx, vmId);

		return getByMachineDn(ctx, vmDN);
	}

	/**
	 * findFirst returns a single pool, the first whose member DN list contains this DN.
	 */
	public DesktopPool getByMachineDn(VDIContext ctx, String vmDN)
			throws ADAMServerException
	{
		return findFirst(ctx, ATTR_VMDNS, vmDN);
	}

	/**
	 * An exact match on the stored name prefix. Only the first matching pool is returned.
	 */
	public DesktopPool getByPrefixName(VDIContext ctx, String prefixName)
			throws ADAMServerException
	{
		return findFirst(ctx, ATTR_NAMEPREFIX, prefixName);
	}

	// Fetch desktop pools associated with a capacity provider.
	public List<DesktopPool> getByCapacityProvider(VDIContext ctx, String capProviderId)
			throws ADAMServerException
	{
		// The provider id is resolved to its DN, because pools store the DN in
		// ATTR_CAPACITY_PROVIDER_DN.
		String capProviderDn = AdamCapacityProviderManager.getInstance().getDN(ctx, capProviderId);
		return search(ctx, ATTR_CAPACITY_PROVIDER_DN, capProviderDn);
	}

	/**
	 * Replaces the provisioning-enabled flag. Turning it on also clears the stored error text and
	 * sets the error time to 0, so a previous failure no longer shows; turning it off keeps
	 * whatever error was recorded.
	 */
	public void enableProvision(VDIContext ctx, String poolId, boolean enabled)
			throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_PROVENABLED, enabled);

		if (enabled)
		{
			addAttribute(attributes, ATTR_PROVERROR, "");
			addAttribute(attributes, ATTR_PROVERROR_TIME, 0);
		}

		replace(ctx, poolId, attributes);
	}

	/**
	 * Replaces only the suspend-on-error flag and leaves the enabled flag and the error fields
	 * untouched.
	 */
	public void enableSuspendProvisionOnError(VDIContext ctx, String poolId, boolean enabled)
			throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_PROVSUSPENDONERROR, enabled);

		replace(ctx, poolId, attributes);
	}


	/**
	 * The stored attribute records the disabled state, so the flag is inverted: enablePool(true)
	 * writes false.
	 */
	public void enablePool(VDIContext ctx, String poolId, boolean enabled) throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_DISABLED, !enabled);

		replace(ctx, poolId, attributes);
	}

	/**
	 * Replaces the common fields of an individual pool. The power policy and the extra
	 * configuration map are sent only when they are not null, so a null argument leaves the stored
	 * value out of the call.
	 */
	public void updateIndividualPool(VDIContext ctx, String poolId,
			String description, String displayName, boolean disabled,int autoLogOffTime,
			PowerPolicy powerPolicy, boolean isUserResetAllowed, Map<String,String>multiMonSetting)
					throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, "Description", description);
		addAttribute(attributes, ATTR_PAEDISPLAYNAME, displayName);
		addAttribute(attributes, ATTR_DISABLED, disabled);
		addAttribute(attributes, ATTR_AUTOLOGOFFTIME, autoLogOffTime);

		if (powerPolicy != null)
		{
			addAttribute(attributes, powerPolicyConverter, ATTR_POWERPOLICY, powerPolicy);
		}
		addAttribute(attributes,ATTR_USERRESETALLOWED,isUserResetAllowed);

		if(multiMonSetting != null)
		{
			addAttribute(attributes, ATTR_POOL_VCENTER_CONFIG, multiMonSetting);
		}
		replace(ctx, poolId, attributes);
	}

	/**
	 * Updates only the description, display name, disabled flag and auto-logoff time. A terminal
	 * service pool has no provisioning or image attributes to send.
	 */
	public void updateTSPool(VDIContext ctx, String poolId, String description, String displayName, boolean disabled, int autoLogOffTime) throws ADAMServerException {
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, "Description", description);
		addAttribute(attributes, ATTR_PAEDISPLAYNAME, displayName);
		addAttribute(attributes, ATTR_DISABLED, disabled);
		addAttribute(attributes, ATTR_AUTOLOGOFFTIME, autoLogOffTime);
		replace(ctx, poolId, attributes);
	}

	/**
	 * Builds the full set of manual-pool settings and replaces them in one call. Optional parts
	 * are sent only in certain cases: the power policy, extra config, page sharing scope and
	 * session type only when they are non-null, and the CBRC details only when CBRC is enabled.
	 */
	public void updateManualPool(VDIContext ctx, String poolId,
			String description, String displayName, boolean disabled,int autoLogOffTime,
			PowerPolicy powerPolicy, boolean isUserResetAllowed,
			boolean allowMultipleSession, boolean assignOnFirstLogon, Map<String, String> multiMonSetting,
			boolean enableGRID,boolean cbrcEnable, int cbrcCacheRefreshIntervalInMin, List<String> cbrcCacheRefreshBlackouts,
			List<String> cbrcCachedDiskTypes, boolean isMirageOverrideServerURL, String mirageServerURL, 
			TransparentPageSharingScope transparentPageSharingScope, boolean htmlAccessEnabled,
			boolean collaborationEnabled, SupportedSessionType supportedSessionType, int emptySessionTimeout, boolean logoffAfterEmptySessionTimeout)
					throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, "Description", description);
		addAttribute(attributes, ATTR_PAEDISPLAYNAME, displayName);
		addAttribute(attributes, ATTR_DISABLED, disabled);
		addAttribute(attributes, ATTR_AUTOLOGOFFTIME, autoLogOffTime);
		addAttribute(attributes, ATTR_EMPTYSESSIONTIMEOUT, emptySessionTimeout);
		addAttribute(attributes, ATTR_LOGOFFAFTERTIMEOUT, logoffAfterEmptySessionTimeout);

		if (powerPolicy != null)
		{
			addAttribute(attributes, powerPolicyConverter, ATTR_POWERPOLICY, powerPolicy);
		}
		addAttribute(attributes, ATTR_USERRESETALLOWED, isUserResetAllowed);
		addAttribute(attributes, ATTR_MULTISESSIONALLOWED, allowMultipleSession);
		if (multiMonSetting != null)
		{
			addAttribute(attributes, ATTR_POOL_VCENTER_CONFIG, multiMonSetting);
		}

		// The boolean is stored as a graphics type number, 1 for GRID and 0 otherwise, which
		// deserialize turns back into a boolean.
		if (enableGRID) {
			addAttribute(attributes, ATTR_POOL_VCENTER_GRAPHICS_TYPE, GRID_GRAPHICS_TYPE);
		}else {
			addAttribute(attributes, ATTR_POOL_VCENTER_GRAPHICS_TYPE, VIRTUAL_GPU_GRAPHICS_TYPE);
		}
		addAttribute(attributes, ATTR_ASSIGN_ON_FIRST_LOGON, assignOnFirstLogon);
		addAttribute(attributes, ATTR_CBRC_ENABLE, cbrcEnable);
		// With CBRC off, the interval, blackout and disk-type attributes are not sent, so any
		// values already stored are not part of this replace.
		if(cbrcEnable) {
			addAttribute(attributes, ATTR_CBRC_CACHE_REFRESH_INTERVAL, cbrcCacheRefreshIntervalInMin);
			addAttribute(attributes, ATTR_CBRC_CACHE_REFRESH_BLACKOUT, cbrcCacheRefreshBlackouts);
			addAttribute(attributes, ATTR_CBRC_CACHED_DISK_TYPES, cbrcCachedDiskTypes);
		}
		addAttribute(attributes, ATTR_MIRAGE_OVERRIDE_SERVER_URL, isMirageOverrideServerURL);
		// When the override is off, the server URL is sent as an empty string rather than left
		// out, so the stored URL is replaced even though the caller gave none.
		if (isMirageOverrideServerURL) {
			addAttribute(attributes, ATTR_MIRAGE_SERVER_URL, mirageServerURL);
		} else {
			addAttribute(attributes, ATTR_MIRAGE_SERVER_URL, "");
		}
		if (transparentPageSharingScope != null)
		{
			addAttribute(attributes, transparentPageSharingScopeConverter, ATTR_TRANSPARENT_PAGE_SHARING_SCOPE, transparentPageSharingScope);
		}
		// HTML access is stored as true on every update, and deserialize also sets it to true.
		addAttribute(attributes, ATTR_HTML_ACCESS_ENABLED, true);
		addAttribute(attributes, ATTR_SESSION_COLLABORATION_ENABLED, collaborationEnabled);

		if (supportedSessionType != null)
		{
			addAttribute(attributes, supportedSessionTypeConverter, ATTR_APPLICATION_REMOTING_ENABLED, supportedSessionType);
		}
		replace(ctx, poolId, attributes);
	}

	/**
	 * Replaces every automated-pool setting in a single call. Unlike updateManualPool, it always
	 * sends the power policy, delete policy and CBRC values, and it sends the provisioning error
	 * reset whenever provisioning is enabled.
	 */
	public void updateAutoPool(VDIContext ctx, String poolId,
			String description, String displayName, boolean disabled,
			String resourcePoolPath, String templatePath, List<String> datastorePaths,String vmSDRSClusterPath,
			String customizationSpecName, int minimumCount, int maximumCount, int headroomCount,
			DeletePolicy deletePolicy, String dsnSuffix, String namePrefix,
			PowerPolicy powerPolicy, boolean isProvEnabled, boolean isProvSuspendOnError,
			boolean addVirtualTPM, boolean isStartClone, boolean calculatedValues,boolean isMultiSessionAllowed,
			boolean isUserResetAllowed,int autoLogOffTime, String sviParentVM,
			String sviParentSnapshot, String sviParentSnapshotMoid,
			String sviDeploymentGroupId,
			List<SVIPersistentDiskSpec> sviPersistentDiskSpecs,
			SVIRefreshPolicy sviRefreshPolicy, List<SVIDataStoreSpec> sviDatastoreSpecs,
			boolean reuseVMNameAllowed, List<String> deploymentGroupsInUse, Map<String,String> poolFlags,
			VmState postProvisionState, boolean assignOnFirstLogon,Map<String,String> multiMonSetting,
			boolean enableGRID,boolean useNativeSnapshot,boolean cbrcEnable,int cbrcCacheRefreshIntervalInMin,
			List<String> cbrcCacheRefreshBlackouts, List<String> cbrcCachedDiskTypes, boolean useSeSparseFormat,
			long seSparseThreshold, int minReadyVmsForRefit,List<NetworkLabelSpec> netLabelSpecs,boolean useVSAN, 
			boolean isMirageOverrideServerURL, String mirageServerURL, 
			TransparentPageSharingScope transparentPageSharingScope,
			boolean htmlAccessEnabled, boolean collaborationEnabled, SupportedSessionType supportedSessionType, int emptySessionTimeout, boolean logoffAfterEmptySessionTimeout)
					throws ADAMServerException {
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, "Description", description);
		addAttribute(attributes, ATTR_PAEDISPLAYNAME, displayName);
		addAttribute(attributes, ATTR_DISABLED, disabled);
		addAttribute(attributes, ATTR_MINIMUMCOUNT, minimumCount);
		addAttribute(attributes, ATTR_MAXIMUMCOUNT, maximumCount);
		addAttribute(attributes, ATTR_HEADROOMCOUNT, headroomCount);
		addAttribute(attributes, deletePolicyConverter, ATTR_DELETEPOLICY, deletePolicy);
		addAttribute(attributes, ATTR_DSNSUFFIX, dsnSuffix);
		addAttribute(attributes, ATTR_NAMEPREFIX, namePrefix);
		addAttribute(attributes, ATTR_TEMPLATEPATH, templatePath);
		addAttribute(attributes, ATTR_RESOURCEPOOLPATH, resourcePoolPath);
		addAttribute(attributes, ATTR_DATASTOREPATH, datastorePaths);
		addAttribute(attributes, AdamPoolManager.ATTR_VM_SDRS_CLUSTER, vmSDRSClusterPath);

		addAttribute(attributes, ATTR_CUSTOMSPECNAME, customizationSpecName);

		addAttribute(attributes, powerPolicyConverter, ATTR_POWERPOLICY, powerPolicy);
		addAttribute(attributes, ATTR_PROVENABLED, isProvEnabled);
		addAttribute(attributes, ATTR_PROVSUSPENDONERROR, isProvSuspendOnError);
		addAttribute(attributes, ATTR_ADD_VIRTUAL_TPM, addVirtualTPM);
		addAttribute(attributes, ATTR_STARTCLONE, isStartClone);
		addAttribute(attributes, ATTR_CALCULATEDVALUES, calculatedValues);
		addAttribute(attributes, ATTR_MULTISESSIONALLOWED, isMultiSessionAllowed);
		addAttribute(attributes, ATTR_USERRESETALLOWED, isUserResetAllowed);
		addAttribute(attributes, ATTR_EMPTYSESSIONTIMEOUT, emptySessionTimeout);
		addAttribute(attributes, ATTR_LOGOFFAFTERTIMEOUT, logoffAfterEmptySessionTimeout);
		addAttribute(attributes, ATTR_AUTOLOGOFFTIME, autoLogOffTime);

		// Matches enableProvision: enabling provisioning in this update also clears the last
		// provisioning error and its time.
		if (isProvEnabled)
		{
			addAttribute(attributes, ATTR_PROVERROR, "");
			addAttribute(attributes, ATTR_PROVERROR_TIME, 0);
		}

		addAttribute(attributes, ATTR_SVIPARENTVM, sviParentVM);
		addAttribute(attributes, ATTR_SVISNAPSHOT, sviParentSnapshot);
		addAttribute(attributes, ATTR_SVISNAPSHOT_MOID, sviParentSnapshotMoid);
		addAttribute(attributes, ATTR_SVIDEPLOYMENTGROUP, sviDeploymentGroupId);
		addAttribute(attributes, ATTR_SVI_DGS_IN_USE, deploymentGroupsInUse);

		// The persistent disk specs are turned into their string forms. A null list still sends an
		// empty list, so the attribute is always part of this replace.
		ArrayList<String> diskList = new ArrayList<>();
		if (sviPersistentDiskSpecs != null) {
			for (SVIPersistentDiskSpec persistentDiskSpec : sviPersistentDiskSpecs) {
				diskList.add(persistentDiskSpec.getADAMStringRepresentation());
			}
		}
		addAttribute(attributes, ATTR_SVIPERSISTENTDISKSPEC, diskList);

		// Same handling for the datastore specs: a null input sends an empty list rather than
		// leaving the attribute out.
		ArrayList<String> datastoreList = new ArrayList<>();
		if (sviDatastoreSpecs != null) {
			for (SVIDataStoreSpec datastoreSpec : sviDatastoreSpecs) {
				datastoreList.add(datastoreSpec.getADAMStringRepresentation());
			}
		}
		addAttribute(attributes, ATTR_SVI_DATASTORE_SPEC, datastoreList);
		// The refresh policy is sent only when it is present, so a null keeps it out of the call.
		if (sviRefreshPolicy != null) {
			addAttribute(attributes, ATTR_SVI_REFRESH_POLICY, sviRefreshPolicy.getADAMStringRepresentation());
		}

		if (poolFlags != null){
			addAttribute(attributes, ATTR_POOL_FLAGS, poolFlags);
		}
		// The post-provision state is converted through the VM state converter, like the other
		// enum-valued attributes.
		addAttribute(attributes, vmStateConverter, ATTR_POST_PROVISION_STATE, postProvisionState);
		addAttribute(attributes, ATTR_ASSIGN_ON_FIRST_LOGON, assignOnFirstLogon);

		if(multiMonSetting != null)
		{
			addAttribute(attributes, ATTR_POOL_VCENTER_CONFIG, multiMonSetting);
		}
		if (enableGRID) {
			addAttribute(attributes, ATTR_POOL_VCENTER_GRAPHICS_TYPE, GRID_GRAPHICS_TYPE);
		}else {
			addAttribute(attributes, ATTR_POOL_VCENTER_GRAPHICS_TYPE, VIRTUAL_GPU_GRAPHICS_TYPE);
		}
		// These CBRC values are sent even when CBRC is off, which differs from updateManualPool
		// and serialize.
		addAttribute(attributes, ATTR_USE_NATIVE_SNAPSHOT, useNativeSnapshot);
		addAttribute(attributes, ATTR_CBRC_ENABLE, cbrcEnable);
		addAttribute(attributes, ATTR_CBRC_CACHE_REFRESH_INTERVAL, cbrcCacheRefreshIntervalInMin);
		addAttribute(attributes, ATTR_CBRC_CACHE_REFRESH_BLACKOUT, cbrcCacheRefreshBlackouts);
		addAttribute(attributes, ATTR_CBRC_CACHED_DISK_TYPES, cbrcCachedDiskTypes);
		addAttribute(attributes, ATTR_USE_SESPARSE_FORMAT,useSeSparseFormat);
		addAttribute(attributes, ATTR_SESPARSE_THRESHOLD,seSparseThreshold);
		addAttribute(attributes, ATTR_SVI_ROLLING_REFIT_MINIMUM_READY_VMS, minReadyVmsForRefit);
		// Adds the label names and full specs only when netLabelSpecs is not null. Null entries in
		// the list are skipped.
		addNetworkLabelAttributes(attributes, netLabelSpecs);
		addAttribute(attributes, ATTR_USE_VSAN, useVSAN);
		addAttribute(attributes, ATTR_MIRAGE_OVERRIDE_SERVER_URL, isMirageOverrideServerURL);
		if (isMirageOverrideServerURL) {
			addAttribute(attributes, ATTR_MIRAGE_SERVER_URL, mirageServerURL);
		} else {
			addAttribute(attributes, ATTR_MIRAGE_SERVER_URL, "");
		}
		if (transparentPageSharingScope != null)
		{
			addAttribute(attributes, transparentPageSharingScopeConverter, ATTR_TRANSPARENT_PAGE_SHARING_SCOPE, transparentPageSharingScope);
		}
		addAttribute(attributes, ATTR_HTML_ACCESS_ENABLED, true);
		addAttribute(attributes, ATTR_SESSION_COLLABORATION_ENABLED, collaborationEnabled);

		if (supportedSessionType != null)
		{
			addAttribute(attributes, supportedSessionTypeConverter, ATTR_APPLICATION_REMOTING_ENABLED, supportedSessionType);
		}

		// The name-reuse flag is sent only when no SVI parent VM is given.
		if(sviParentVM == null)
			addAttribute(attributes,ATTR_VMNAME_REUSE_ALLOWED,reuseVMNameAllowed);

		replace(ctx, poolId, attributes);
	}

	/**
	 * Every pool entry is created with the single object class pae-ServerPool.
	 */
	@Override
	protected List<String> getObjectClass()
	{
		return Utility.makeStringList("pae-ServerPool");
	}

	/**
	 * Pools live under the pool base DN taken from the context.
	 */
	@Override
	protected String getRootDir(VDIContext ctx)
	{
		return ctx.getDesktopPoolBaseDN();
	}

	/**
	 * The pool's id identifies its entry. deserialize reads that id back from CN.
	 */
	@Override
	protected String getEntityId(DesktopPool pool)
	{
		return pool.getId();
	}

	/**
	 * Rebuilds a DesktopPool from one entry's attributes. Missing booleans and numbers fall back
	 * to the defaults given in each getter call. Two individual pool types are mapped to manual
	 * types and marked as converted, image and NGVC data are rebuilt by helper methods, and
	 * protocol settings that are missing from the entry are looked up from a desktop of the same
	 * pool name.
	 */
	@Override
	protected DesktopPool deserialize(Attributes attributes) throws ADAMServerException
	{
		boolean hasConverted = false;

		// CN holds the pool id that getEntityId returns.
		String id = getAttribute(attributes, "CN");
		String description = getAttribute(attributes, "Description");
		String displayName = getAttribute(attributes, ATTR_PAEDISPLAYNAME);
		boolean disabled = getBoolAttr(attributes, ATTR_DISABLED);

		// The raw type is read here and may be rewritten below, before the pool is built.
		Type type = getStateAttr(attributes, poolTypeConverter, ATTR_POOLTYPE);
		String adminFolderDN = getAttribute(attributes,ATTR_ADMIN_FOLDER_DN);
		List<String> vmDNs = getListAttr(attributes, ATTR_VMDNS);

		// The boolean flags below use explicit defaults when the attribute is missing.
		// Multi-session, user reset and logoff-after-timeout default to false, and the
		// empty-session timeout defaults to 1.
		boolean multiSessionAllowed = getBoolAttr(attributes, ATTR_MULTISESSIONALLOWED, false);
		boolean userResetAllowed = getBoolAttr(attributes, ATTR_USERRESETALLOWED, false);
		int emptySessionTimeout = getIntAttr(attributes, ATTR_EMPTYSESSIONTIMEOUT, 1);
		boolean logoffAfterEmptySessionTimeout = getBoolAttr(attributes, ATTR_LOGOFFAFTERTIMEOUT, false);
		int autoLogOffTime=getIntAttr(attributes, ATTR_AUTOLOGOFFTIME);

		String vcDN = getAttribute(attributes, ATTR_VCDN);

		int minimumCount = getIntAttr(attributes, ATTR_MINIMUMCOUNT);
		int maximumCount = getIntAttr(attributes, ATTR_MAXIMUMCOUNT);
		int headroomCount = getIntAttr(attributes, ATTR_HEADROOMCOUNT);

		DeletePolicy deletePolicy = getStateAttr(attributes, deletePolicyConverter, ATTR_DELETEPOLICY);
		String dsnSuffix = getAttribute(attributes, ATTR_DSNSUFFIX);
		String namePrefix = getAttribute(attributes, ATTR_NAMEPREFIX);
		String templatePath = getAttribute(attributes, ATTR_TEMPLATEPATH);
		String vmFolderPath = getAttribute(attributes, ATTR_VMFOLDERPATH);
		String resourcePoolPath = getAttribute(attributes, ATTR_RESOURCEPOOLPATH);
		List<String> datastorePaths = getListAttr(attributes, ATTR_DATASTOREPATH);
		String customSpecName = getAttribute(attributes, ATTR_CUSTOMSPECNAME);

		PowerPolicy powerPolicy = getStateAttr(attributes, powerPolicyConverter, ATTR_POWERPOLICY);
		// Provisioning enabled, suspend on error, start clone and calculated values all default to
		// true when absent. The error time defaults to 0.
		boolean provEnabled = getBoolAttr(attributes, ATTR_PROVENABLED, true);
		String provError = getAttribute(attributes, ATTR_PROVERROR);
		long provErrorTime = getLongAttr(attributes, ATTR_PROVERROR_TIME, 0);
		boolean provSuspendOnError = getBoolAttr(attributes, ATTR_PROVSUSPENDONERROR, true);
		boolean startClone = getBoolAttr(attributes, ATTR_STARTCLONE, true);
		boolean calculatedValues = getBoolAttr(attributes, ATTR_CALCULATEDVALUES, true);

		String parentVM = getAttribute(attributes, ATTR_SVIPARENTVM);
		String parentSnapshot = getAttribute(attributes, ATTR_SVISNAPSHOT);
		String parentSnapshotMoid = getAttribute(attributes, ATTR_SVISNAPSHOT_MOID);
		String deploymentGroupId = getAttribute(attributes, ATTR_SVIDEPLOYMENTGROUP);
		List<SVIPersistentDiskSpec> specList = getSVIPersistentDiskSpecAttr(attributes, ATTR_SVIPERSISTENTDISKSPEC);
		List<SVIDataStoreSpec> datastoreSpecList = getSVIDatastoreSpecList(attributes, ATTR_SVI_DATASTORE_SPEC);
		List<String> deploymentGroupsInUse = getListAttr(attributes, ATTR_SVI_DGS_IN_USE);
		SVIRefreshPolicy sviRefreshPolicy = getSVIRefreshPolicyFromAttributes(attributes, ATTR_SVI_REFRESH_POLICY);
		Map<String, String> poolFlags = getNamePairAttr(attributes,ATTR_POOL_FLAGS);

		String transferPackageChainDN = getAttribute(attributes, ATTR_TRANSFER_PACKAGE_CHAIN_DN);
		VmState postProvisionState = getStateAttr(attributes, vmStateConverter, ATTR_POST_PROVISION_STATE);
		boolean assignOnFirstLogon = getBoolAttr(attributes, ATTR_ASSIGN_ON_FIRST_LOGON, true);

		Map<String, String> multiMonSetting = getNamePairAttr(attributes, ATTR_POOL_VCENTER_CONFIG);
		// Compares the stored graphics type with GRID_GRAPHICS_TYPE, using 0 when the attribute is
		// missing. For example, a stored 1 gives true, while a missing value, 0 or 2 gives false.
		boolean enableGRID = getIntAttr(attributes, ATTR_POOL_VCENTER_GRAPHICS_TYPE, VIRTUAL_GPU_GRAPHICS_TYPE) == GRID_GRAPHICS_TYPE;
		// Old individual pool types are mapped forward: IndividualVC becomes Manual and
		// IndividualUnmanaged becomes ManualUnmanagedNonPersistent. hasConverted is passed into
		// the pool so postDeserialize knows to save the new type.
		if (type == Type.IndividualVC)
		{
			type = Type.Manual;
			hasConverted = true;
		}
		else if (type == Type.IndividualUnmanaged)
		{
			type = Type.ManualUnmanagedNonPersistent;
			hasConverted = true;
		}
		boolean useNativeSnapshot = getBoolAttr(attributes,ATTR_USE_NATIVE_SNAPSHOT);
		boolean cbrcEnable = getBoolAttr(attributes, ATTR_CBRC_ENABLE, false);
		// The default refresh interval is 24 × 60 × 7 = 10080 minutes.
		int cbrcCacheRefreshInterval = getIntAttr(attributes, ATTR_CBRC_CACHE_REFRESH_INTERVAL, 24*60*7); // one week
		List<String> cbrcCacheRefreshBlackout = getListAttr(attributes, ATTR_CBRC_CACHE_REFRESH_BLACKOUT);
		List<String> cbrcCachedDiskTypes = getListAttr(attributes, ATTR_CBRC_CACHED_DISK_TYPES);
		boolean useSeSparseFormat = getBoolAttr(attributes,ATTR_USE_SESPARSE_FORMAT,false);
		long seSparseThreshold = getLongAttr(attributes,ATTR_SESPARSE_THRESHOLD,0L);
		int minReadyVmsForRefit = getIntAttr(attributes,ATTR_SVI_ROLLING_REFIT_MINIMUM_READY_VMS,0);
		// The network label specs come back sorted, so the order they were stored in does not
		// affect the pool.
		List<NetworkLabelSpec> netLabelSpecs = getNetworkLabelSpecList(attributes, ATTR_NETWORK_LABEL_SPEC);
		boolean useVSAN = getBoolAttr(attributes, ATTR_USE_VSAN, false);
		boolean mirageOverrideServerURL = getBoolAttr(attributes, ATTR_MIRAGE_OVERRIDE_SERVER_URL, false);
		String mirageServerURL = getAttribute(attributes, ATTR_MIRAGE_SERVER_URL);
		// The page sharing scope is read for every pool type, while serialize writes it only for
		// VC or SVI pools.
		TransparentPageSharingScope transparentPageSharingScope = getStateAttr(attributes, transparentPageSharingScopeConverter, ATTR_TRANSPARENT_PAGE_SHARING_SCOPE);
		String containterPath = getAttribute(attributes,ATTR_CONTAINTER_PATH);
		String postSyncScript = getAttribute(attributes,ATTR_POST_SYNC_SCRIPT);
		String powerOffScript = getAttribute(attributes,ATTR_POWER_OFF_SCRIPT);
		// HTML access is fixed to true, matching the constant true that the update methods and
		// serialize write.
		boolean htmlAccessEnabled = true;
		// Only the exact string 1 enables collaboration; an absent attribute or any other value
		// gives false.
		boolean collaborationEnabled = isCollaborationEnabled(id, attributes);

		// Both images are always built, even for pools that are not instant clone pools. Their
		// fields stay null where the attributes are missing.
		DesktopPool.Image currentImage = getImage(attributes, true);
		DesktopPool.Image pendingImage = getImage(attributes, false);
		NgvcOperation ngvcOperation = getNgvcOperation(attributes);
		boolean reuseVMNameAllowed = getBoolAttr(attributes, ATTR_VMNAME_REUSE_ALLOWED, false);

		String vmSDRSClusterPath = getAttribute(attributes, ATTR_VM_SDRS_CLUSTER);
		boolean addVirtualTPM = getBoolAttr(attributes, ATTR_ADD_VIRTUAL_TPM);

		String provisionScheme = getAttribute(attributes, ATTR_PROVISION_SCHEME);
		String primingComputerAccount = getAttribute(attributes, ATTR_PRIMING_COMPUTER_ACCOUNT);
		String computeConfigurationDN = getAttribute(attributes, ATTR_COMPUTE_CONFIGURATION_DN);
		List<String> supportedProtocols = getListAttr(attributes, ATTR_SERVERPROTOCOLLEVEL);
		String pendingImageError = getAttribute(attributes, ATTR_PENDING_PARENT_IMAGE_ERR_MSG);

		// Application Remoting
		SupportedSessionType supportedSessionType = getStateAttr(attributes, supportedSessionTypeConverter, ATTR_APPLICATION_REMOTING_ENABLED);

		String vgpuRamThreshold = getAttribute(attributes, ATTR_VGPU_RAM_THRESHOLD);
		// The context is opened here only for the desktop lookups below, and the finally block
		// releases it on every path.
		VDIContext ctx = null;
		boolean allowOverrideProtocol = false;
		Desktop.Protocols defaultProtocol = null;
		// Takes the protocol settings from the pool's own attributes when they are present. For
		// each one that is missing, it fetches the desktop with the pool's id once and reuses that
		// desktop for both settings.
		try {
			ctx = VDIContext.getDefaultContext();
			String isAllowOverrideProtocol = getAttribute(attributes, ATTR_SERVERPROTOCOLALLOWOVERRIDE);
			Desktop pool = null;
			// The stored override flag counts as true only when it equals 1. If it is absent, the
			// desktop's setting is used, and without a desktop it stays false.
			if(isAllowOverrideProtocol != null) {
				allowOverrideProtocol = isAllowOverrideProtocol.equals("1");
			} else {
				pool = AdamDesktopManager.getInstance().getByPool(ctx, id);
				if(pool != null) {
					allowOverrideProtocol = pool.isAllowOverrideProtocol();
				}
			}

			// The stored name is turned into an enum with valueOf. For example, BLAST becomes
			// Desktop.Protocols.BLAST, and an unknown name throws, which the catch below handles.
			String serverProtocolDefault = getAttribute(attributes, ATTR_SERVERPROTOCOLDEFAULT);
			if(serverProtocolDefault != null) {
				defaultProtocol =  Desktop.Protocols.valueOf(serverProtocolDefault);
			} else {
				if(pool == null) {
					pool = AdamDesktopManager.getInstance().getByPool(ctx, id);
				}
				if(pool != null) {
					defaultProtocol =  pool.getDefaultProtocol();
				}
			}
		} catch (Exception e) {
			// Any failure in the lookup or in valueOf is only logged at debug level. The pool is
			// still built, with allowOverrideProtocol false and defaultProtocol null unless they
			// were set before the failure.
			log.debug("Failed to get desktop by pool name: "+ id , e);
		}finally {
			// The release runs even when getDefaultContext itself failed and ctx is still null.
			VDIContext.release(ctx);
			ctx = null;
		}

		boolean cloudManaged = getBoolAttr(attributes, ATTR_CLOUD_MANAGED);
		String directory = getAttribute(attributes, ATTR_DIRECTORY);
		String bundle = getAttribute(attributes, ATTR_BUNDLE);

		// The constructor is positional with dozens of arguments, so any new field needs the
		// argument order here to match DesktopPool's constructor exactly.
		DesktopPool pool = new DesktopPool(id, description, displayName, 
				disabled, type, vmDNs, multiSessionAllowed, userResetAllowed,
				autoLogOffTime, vcDN,
				minimumCount, maximumCount,headroomCount,
				deletePolicy, dsnSuffix, namePrefix, templatePath, 
				vmFolderPath, resourcePoolPath, datastorePaths, vmSDRSClusterPath,
				customSpecName, powerPolicy, provEnabled, provError, provErrorTime,
				provSuspendOnError, addVirtualTPM, startClone, calculatedValues,
				parentVM, parentSnapshot, parentSnapshotMoid, deploymentGroupId,
				specList, sviRefreshPolicy, datastoreSpecList, deploymentGroupsInUse, poolFlags,
				adminFolderDN,transferPackageChainDN, postProvisionState,
				assignOnFirstLogon,multiMonSetting,enableGRID,hasConverted,
				useNativeSnapshot,cbrcEnable,cbrcCacheRefreshInterval,cbrcCacheRefreshBlackout,cbrcCachedDiskTypes, 
				useSeSparseFormat, seSparseThreshold, minReadyVmsForRefit, netLabelSpecs, useVSAN,
				mirageOverrideServerURL, mirageServerURL, transparentPageSharingScope,
				containterPath,postSyncScript,powerOffScript,
				currentImage, pendingImage, ngvcOperation, vgpuRamThreshold, htmlAccessEnabled, reuseVMNameAllowed, collaborationEnabled, provisionScheme,
				supportedProtocols, primingComputerAccount, pendingImageError, supportedSessionType, emptySessionTimeout, logoffAfterEmptySessionTimeout, defaultProtocol, allowOverrideProtocol, cloudManaged, 
				directory, bundle );
		// The compute configuration DN is set after construction because the constructor takes no
		// parameter for it.
		pool.setComputeConfigurationDN(computeConfigurationDN);
		return pool;
	}

	/**
	 * Reads collaboration only from the pool's own attribute. A missing attribute leaves it false.
	 */
	private boolean isCollaborationEnabled(String poolId, Attributes attributes) throws ADAMServerException 
	{
		boolean collaborationEnabled = false;
		String collaborationEnabledStr = getAttribute(attributes, ATTR_SESSION_COLLABORATION_ENABLED);

		if (collaborationEnabledStr != null) 
		{
			collaborationEnabled = collaborationEnabledStr.equals("1");
		} 
		return collaborationEnabled;
	}

	/**
	 * When deserialize mapped an individual pool type forward, the pool is saved back through
	 * update, so the stored type changes after the first read.
	 */
	@Override
	protected void postDeserialize(VDIContext ctx, DesktopPool pool, Attributes attributes) throws ADAMServerException
	{
		if (pool.hasConverted())
		{
			update(ctx, pool);
		}
	}

	/**
	 * The attribute names requested for each pool entry. They cover both the current and the
	 * pending image fields so getImage can rebuild both images from a single read.
	 */
	@Override
	protected String[] getEntityAttributes()
	{
		return new String[]
				{
				"CN", "Description", ATTR_PAEDISPLAYNAME, ATTR_DISABLED, ATTR_POOLTYPE,
				ATTR_VMDNS, ATTR_VCDN,
				ATTR_MINIMUMCOUNT, ATTR_MAXIMUMCOUNT, ATTR_HEADROOMCOUNT, ATTR_DELETEPOLICY,
				ATTR_DSNSUFFIX, ATTR_NAMEPREFIX, ATTR_TEMPLATEPATH,
				ATTR_VMFOLDERPATH, ATTR_RESOURCEPOOLPATH, ATTR_DATASTOREPATH, ATTR_CUSTOMSPECNAME, ATTR_POWERPOLICY,
				ATTR_PROVENABLED, ATTR_PROVERROR, ATTR_PROVERROR_TIME, ATTR_PROVSUSPENDONERROR, ATTR_ADD_VIRTUAL_TPM, ATTR_STARTCLONE, ATTR_CALCULATEDVALUES,
				ATTR_MULTISESSIONALLOWED,ATTR_USERRESETALLOWED,ATTR_AUTOLOGOFFTIME,
				ATTR_SVIDEPLOYMENTGROUP, ATTR_SVIPARENTVM, ATTR_SVISNAPSHOT, ATTR_SVISNAPSHOT_MOID, ATTR_SVIPERSISTENTDISKSPEC,
				ATTR_SVI_REFRESH_POLICY, ATTR_SVI_DATASTORE_SPEC, ATTR_SVI_DGS_IN_USE, ATTR_POOL_FLAGS,
				ATTR_ADMIN_FOLDER_DN,ATTR_TRANSFER_PACKAGE_CHAIN_DN,ATTR_POST_PROVISION_STATE, ATTR_ASSIGN_ON_FIRST_LOGON, ATTR_POOL_VCENTER_CONFIG, ATTR_POOL_VCENTER_GRAPHICS_TYPE,
				ATTR_SVI_ROLLING_REFIT_MINIMUM_READY_VMS,ATTR_NETWORK_LABELS, ATTR_NETWORK_LABEL_SPEC,ATTR_USE_NATIVE_SNAPSHOT,ATTR_CBRC_ENABLE,
				ATTR_CBRC_CACHE_REFRESH_INTERVAL, ATTR_CBRC_CACHE_REFRESH_BLACKOUT,ATTR_CBRC_CACHED_DISK_TYPES,
				ATTR_USE_SESPARSE_FORMAT,ATTR_SESPARSE_THRESHOLD, ATTR_SPBM_PROFILE_ID, ATTR_USE_VSAN, ATTR_MIRAGE_SERVER_URL, ATTR_MIRAGE_OVERRIDE_SERVER_URL,
				ATTR_TRANSPARENT_PAGE_SHARING_SCOPE, ATTR_CONTAINTER_PATH,ATTR_POST_SYNC_SCRIPT,ATTR_POWER_OFF_SCRIPT,
				ATTR_CURRENT_PARENT_VM_INSTANCE_UUID, ATTR_CURRENT_PARENT_VM_MOID,
				ATTR_CURRENT_PARENT_SNAPSHOT_ID, ATTR_CURRENT_PARENT_IMAGE_STATE,
				ATTR_CURRENT_IMAGE_MANAGEMENT_STREAM_ID, ATTR_CURRENT_IMAGE_MANAGEMENT_TAG_ID,
				ATTR_PENDING_PARENT_VM_INSTANCE_UUID, ATTR_PENDING_PARENT_VM_MOID,
				ATTR_PENDING_PARENT_VM_PATH, ATTR_PENDING_PARENT_SNAPSHOT_ID,
				ATTR_PENDING_PARENT_SNAPSHOT_MOID, ATTR_PENDING_PARENT_SNAPSHOT_PATH, 
				ATTR_PENDING_PARENT_IMAGE_STATE, ATTR_PENDING_PARENT_IMAGE_HELD, ATTR_PENDING_PARENT_IMAGE_ERR_MSG, 
				ATTR_PENDING_IMAGE_MANAGEMENT_STREAM_ID, ATTR_PENDING_IMAGE_MANAGEMENT_TAG_ID, ATTR_PENDING_IMAGE_PROGRESS,
				ATTR_PENDING_CUSTOMSPECNAME, ATTR_NGVC_PENDING_OPERATION, ATTR_NGVC_PENDING_OPERATION_POLICY,ATTR_NGVC_OPERATION_SCHEDULE,ATTR_NGVC_OPERATION_FLAGS, ATTR_HTML_ACCESS_ENABLED,
				ATTR_SESSION_COLLABORATION_ENABLED, 
				ATTR_PROVISION_SCHEME, ATTR_CURRENT_CUSTOMIZATION_STRATEGY, ATTR_PENDING_CUSTOMIZATION_STRATEGY, ATTR_COMPUTE_PROFILE, ATTR_PENDING_COMPUTE_PROFILE,
				ATTR_PRIMING_COMPUTER_ACCOUNT, ATTR_COMPUTE_CONFIGURATION_DN, ATTR_APPLICATION_REMOTING_ENABLED, 
				ATTR_EMPTYSESSIONTIMEOUT, ATTR_LOGOFFAFTERTIMEOUT, ATTR_CLOUD_MANAGED, ATTR_VGPU_RAM_THRESHOLD, ATTR_DIRECTORY, ATTR_BUNDLE
				};


	}

	/**
	 * Builds the full attribute set for a pool. The id is not written here. Some groups are added
	 * only for the pool types that use them: page sharing for VC or SVI pools, image and NGVC data
	 * for instant pools, and name reuse and SDRS cluster for VC pools.
	 */
	@Override
	protected Attributes serialize(DesktopPool pool)
	{
		// The true flag makes attribute names case-insensitive, so Description and a lower-case
		// form name the same attribute.
		Attributes attributes = new BasicAttributes(true);

		addAttribute(attributes, "Description", pool.getDescription());
		addAttribute(attributes, ATTR_PAEDISPLAYNAME, pool.getDisplayName());
		addAttribute(attributes, ATTR_DISABLED, pool.isDisabled());
		// The pool type is written as its converter string, the form getPoolType and deserialize
		// expect.
		addAttribute(attributes, poolTypeConverter, ATTR_POOLTYPE, pool.getType());
		addAttribute(attributes, ATTR_VMDNS, pool.getVmDNs());
		addAttribute(attributes, ATTR_MULTISESSIONALLOWED, pool.isMultiSessionAllowed());
		addAttribute(attributes, ATTR_USERRESETALLOWED, pool.isUserResetAllowed());
		addAttribute(attributes, ATTR_AUTOLOGOFFTIME, pool.getAutoLogOffTime());
		addAttribute(attributes, ATTR_EMPTYSESSIONTIMEOUT, pool.getEmptySessionTimeoutTime());
		addAttribute(attributes, ATTR_LOGOFFAFTERTIMEOUT, pool.isLogoffAfterEmptySessionTimeout());
		addAttribute(attributes, ATTR_VCDN, pool.getVcDN());

		addAttribute(attributes, ATTR_MINIMUMCOUNT, pool.getMinimumCount());
		addAttribute(attributes, ATTR_MAXIMUMCOUNT, pool.getMaximumCount());
		addAttribute(attributes, ATTR_HEADROOMCOUNT, pool.getHeadroomCount());
		addAttribute(attributes, deletePolicyConverter, ATTR_DELETEPOLICY, pool.getDeletePolicy());

		addAttribute(attributes, ATTR_DSNSUFFIX, pool.getDsnSuffix());
		addAttribute(attributes, ATTR_NAMEPREFIX, pool.getNamePrefix());
		addAttribute(attributes, ATTR_TEMPLATEPATH, pool.getTemplatePath());
		addAttribute(attributes, ATTR_VMFOLDERPATH, pool.getVmFolderPath());
		addAttribute(attributes, ATTR_RESOURCEPOOLPATH, pool.getResourcePoolPath());
		addAttribute(attributes, ATTR_DATASTOREPATH, pool.getDatastorePaths());

		addAttribute(attributes, ATTR_CUSTOMSPECNAME, pool.getCustomizationSpecName());
		addAttribute(attributes, powerPolicyConverter, ATTR_POWERPOLICY, pool.getPowerPolicy());
		addAttribute(attributes, ATTR_PROVENABLED, pool.isProvisionEnabled());
		addAttribute(attributes, ATTR_PROVSUSPENDONERROR, pool.isProvisionSuspendOnError());
		addAttribute(attributes, ATTR_ADD_VIRTUAL_TPM, pool.isAddVirtualTPM());
		addAttribute(attributes, ATTR_STARTCLONE, pool.isStartClone());
		addAttribute(attributes, ATTR_CALCULATEDVALUES, pool.isCalculatedValues());

		addAttribute(attributes, ATTR_SVIPARENTVM, pool.getParentVM());
		addAttribute(attributes, ATTR_SVISNAPSHOT, pool.getParentVMSnapshot());
		addAttribute(attributes, ATTR_SVISNAPSHOT_MOID, pool.getParentVMSnapshotMoid());
		addAttribute(attributes, ATTR_SVIDEPLOYMENTGROUP, pool.getDeploymentGroupId());
		addSVIPersistentDiskSpecAttr(attributes, AdamPoolManager.ATTR_SVIPERSISTENTDISKSPEC, pool.getPersistentDiskSpecs());
		addSVIDatastoreSpecAttr(attributes, AdamPoolManager.ATTR_SVI_DATASTORE_SPEC, pool.getSviDataStoreSpecs());
		addSVIRefreshPolicy(attributes, AdamPoolManager.ATTR_SVI_REFRESH_POLICY, pool.getSviRefreshPolicy());
		addAttribute(attributes, AdamPoolManager.ATTR_SVI_DGS_IN_USE, pool.getSviDeploymentGroupsInUse());
		addAttribute(attributes,AdamPoolManager.ATTR_POOL_FLAGS,pool.getPoolFlags());
		addAttribute(attributes, ATTR_TRANSFER_PACKAGE_CHAIN_DN, pool.getTransferPackageChainDN());
		addAttribute(attributes, vmStateConverter, ATTR_POST_PROVISION_STATE, pool.getPostProvisionState());
		addAttribute(attributes, ATTR_ASSIGN_ON_FIRST_LOGON, pool.isAssignOnFirstLogon());
		addAttribute(attributes, ATTR_POOL_VCENTER_CONFIG, pool.getMultiMonSetting());
		// GRID is stored as 1 and anything else as 0, which matches the comparison in deserialize.
		addAttribute(attributes, AdamPoolManager.ATTR_POOL_VCENTER_GRAPHICS_TYPE,pool.isGRIDEnabled()?GRID_GRAPHICS_TYPE:VIRTUAL_GPU_GRAPHICS_TYPE);
		addAttribute(attributes, ATTR_USE_NATIVE_SNAPSHOT,pool.isUseNativeSnapshot());
		addAttribute(attributes, ATTR_CBRC_ENABLE,pool.isCBRCEnable());
		// With CBRC off, the interval, blackout and disk types are left out of the set.
		if(pool.isCBRCEnable()) {
			addAttribute(attributes,ATTR_CBRC_CACHE_REFRESH_INTERVAL,pool.getCBRCCacheRefreshInterval());
			addAttribute(attributes,ATTR_CBRC_CACHE_REFRESH_BLACKOUT,pool.getCBRCCacheRefreshBlackout());
			addAttribute(attributes,ATTR_CBRC_CACHED_DISK_TYPES,pool.getCBRCCachedDiskTypes());
		}
		addAttribute(attributes, ATTR_USE_SESPARSE_FORMAT,pool.isUseSeSparseFormat());
		// The SE sparse threshold is written only when the sparse format is in use.
		if(pool.isUseSeSparseFormat()) {
			addAttribute(attributes,ATTR_SESPARSE_THRESHOLD,pool.getSeSparseThreshold());
		}
		addAttribute(attributes,ATTR_SVI_ROLLING_REFIT_MINIMUM_READY_VMS,pool.getMinReadyVmsForRefit());
		addNetworkLabelSpecAttr(attributes, pool.getNetworkLabelSpecs());
		addAttribute(attributes,ATTR_USE_VSAN,pool.isUseVSAN());
		addAttribute(attributes, ATTR_MIRAGE_OVERRIDE_SERVER_URL, pool.isMirageOverrideServerURL());
		if (pool.isMirageOverrideServerURL()) {
			addAttribute(attributes, ATTR_MIRAGE_SERVER_URL, pool.getMirageServerURL());
		} else {
			addAttribute(attributes, ATTR_MIRAGE_SERVER_URL, "");
		}
		// Page sharing scope is written only for VC or SVI pools, even though deserialize reads it
		// for every pool.
		if(pool.isVcOrSviPool()) {
			addAttribute(attributes, transparentPageSharingScopeConverter, ATTR_TRANSPARENT_PAGE_SHARING_SCOPE, pool.getTransparentPageSharingScope());
		}
		addAttribute(attributes,ATTR_CONTAINTER_PATH,pool.getContainterPath());
		addAttribute(attributes, ATTR_HTML_ACCESS_ENABLED, true);
		addAttribute(attributes, ATTR_SESSION_COLLABORATION_ENABLED, pool.isCollaborationEnabled());
		addAttribute(attributes, AdamPoolManager.ATTR_POST_SYNC_SCRIPT, pool.getPostSyncScript());
		addAttribute(attributes, AdamPoolManager.ATTR_POWER_OFF_SCRIPT, pool.getPowerOffScript());
		// Image and NGVC operation attributes are written only for instant pools, using the same
		// mapping as the narrower update methods.
		if(pool.isInstantPool())
		{
			addImageAttributes(attributes, pool.getCurrentImage(), pool.getPendingImage());
			addNgvcOperationAttributes(attributes, pool.getNgvcOperation());
		}
		// Name reuse and the SDRS cluster path are written only for VC pools.
		if(pool.isVcPool())
		{
			addAttribute(attributes, ATTR_VMNAME_REUSE_ALLOWED, pool.isReuseVMNameAllowed());
			addAttribute(attributes, ATTR_VM_SDRS_CLUSTER, pool.getVmSDRSClusterPath());
		}
		addAttribute(attributes, ATTR_PROVISION_SCHEME, pool.getProvisionScheme());
		addAttribute(attributes, ATTR_PRIMING_COMPUTER_ACCOUNT, pool.getPrimingComputerAccount());
		addAttribute(attributes, AdamPoolManager.ATTR_COMPUTE_CONFIGURATION_DN, pool.getComputeConfigurationDN());
		// The supported session type is not stored for physical machine and terminal server pools.
		if(!pool.isPmOrTsPool())
		{
			addAttribute(attributes, supportedSessionTypeConverter, ATTR_APPLICATION_REMOTING_ENABLED, pool.getSupportedSessionType());
		}
		addAttribute(attributes, protocolConverter, ATTR_SERVERPROTOCOLDEFAULT, pool.getDefaultProtocol());
		addAttribute(attributes, ATTR_SERVERPROTOCOLALLOWOVERRIDE,pool.isAllowOverrideProtocol());
		addAttribute(attributes, ATTR_SERVERPROTOCOLLEVEL, pool.getServerProtocolLevel());
		addAttribute(attributes, ATTR_VGPU_RAM_THRESHOLD, pool.getVgpuRamThreshold());
		addAttribute(attributes, ATTR_DIRECTORY, pool.getDirectory());
		addAttribute(attributes, ATTR_BUNDLE, pool.getBundle());
		return attributes;
	}

	/**
	 * Parses each stored string into an SVIPersistentDiskSpec, keeping the stored order. If
	 * getListAttr returns an empty list, the result is also empty.
	 */
	private List<SVIPersistentDiskSpec> getSVIPersistentDiskSpecAttr(Attributes attributes, String name) throws ADAMServerException
	{
		List<String> specStrings = getListAttr(attributes, name);

		List<SVIPersistentDiskSpec> specs = new ArrayList<>();

		for (String specString : specStrings)
		{

			SVIPersistentDiskSpec spec = new SVIPersistentDiskSpec(specString);

			specs.add(spec);
		}
		return specs;
	}

	/**
	 * Writes each spec's string form. A null list still writes an empty list, so the attribute is
	 * always in the set.
	 */
	private void addSVIPersistentDiskSpecAttr(Attributes attributes,
			String name, List<SVIPersistentDiskSpec> sviPersistentDiskSpecs)
	{
		ArrayList<String> diskList = new ArrayList<>();

		if (sviPersistentDiskSpecs != null)
		{
			for (SVIPersistentDiskSpec diskSpec : sviPersistentDiskSpecs)
			{
				diskList.add(diskSpec.getADAMStringRepresentation());
			}
		}

		addAttribute(attributes, name, diskList);
	}

	/**
	 * Same parsing as the disk specs, but for datastore specs, one spec per stored value.
	 */
	private List<SVIDataStoreSpec> getSVIDatastoreSpecList(Attributes attributes, String name) throws ADAMServerException
	{
		List<String> specStrings = getListAttr(attributes, name);

		List<SVIDataStoreSpec> specs = new ArrayList<>();

		for (String specString : specStrings)
		{
			SVIDataStoreSpec spec = new SVIDataStoreSpec(specString);
			specs.add(spec);
		}
		return specs;
	}

	/**
	 * Writes each datastore spec's string form. A null list writes an empty list.
	 */
	private void addSVIDatastoreSpecAttr(Attributes attributes, String name, List<SVIDataStoreSpec> sviDatastoreSpecList)
	{
		ArrayList<String> datastoreList = new ArrayList<>();
		if (sviDatastoreSpecList != null) {
			for (SVIDataStoreSpec datastoreSpec : sviDatastoreSpecList) {
				datastoreList.add(datastoreSpec.getADAMStringRepresentation());
			}
		}
		addAttribute(attributes, name, datastoreList);
	}

	/**
	 * Writes both network attributes only when the list is not null, and skips null entries. Label
	 * names go into a LinkedHashSet, so duplicates collapse and first-seen order is kept. For
	 * example, two specs that both normalize to net-a give one name but two spec strings.
	 */
	public void addNetworkLabelAttributes(Attributes attributes, List<NetworkLabelSpec> netLabelSpecs)
	{
		if (netLabelSpecs != null)
		{
			Set<String> networkLabelNames = new LinkedHashSet<String>();
			List<String> networkLabelSpecs = new ArrayList<String>();

			for (NetworkLabelSpec netLabelSpec : netLabelSpecs)
			{
				if(netLabelSpec != null)
				{

					// The name and the spec are added as a pair, so every non-null spec
					// contributes to both attributes.
					networkLabelNames.add(netLabelSpec.getADAMNormalizedLabelName());
					networkLabelSpecs.add(netLabelSpec.getADAMStringRepresentation());
				}
			}
			addAttribute(attributes, ATTR_NETWORK_LABELS, networkLabelNames);
			addAttribute(attributes, ATTR_NETWORK_LABEL_SPEC, networkLabelSpecs);
		}
	}

	/**
	 * Replaces both network attributes with an empty string, emptying labels and specs together so
	 * they stay consistent.
	 */
	public void clearNetworkLabelAttributes(VDIContext ctx, String poolId) throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_NETWORK_LABELS, "");
		addAttribute(attributes, ATTR_NETWORK_LABEL_SPEC, "");

		replace(ctx, poolId,attributes);
	}

	/**
	 * Builds the refresh policy from the stored string, and the result is never null. Any handling
	 * of a missing string is left to the SVIRefreshPolicy constructor.
	 */
	private SVIRefreshPolicy getSVIRefreshPolicyFromAttributes(Attributes attributes, String name) throws ADAMServerException {
		String refreshString = getAttribute(attributes,ATTR_SVI_REFRESH_POLICY);
		SVIRefreshPolicy sviRefreshPolicy = new SVIRefreshPolicy(refreshString);
		return sviRefreshPolicy;
	}

	/**
	 * Public parse helper for callers that hold a refresh policy string.
	 */
	public SVIRefreshPolicy getSviRefreshPolicy(String refreshString)
	{
		return new SVIRefreshPolicy(refreshString);
	}

	/**
	 * Writes the policy's string form only when a policy is present, so a null policy leaves the
	 * attribute out of the set.
	 */
	private void addSVIRefreshPolicy(Attributes attributes, String name, SVIRefreshPolicy sviRefreshPolicy) {
		if (sviRefreshPolicy != null)
		{
			String policy = sviRefreshPolicy.getADAMStringRepresentation();
			addAttribute(attributes,ATTR_SVI_REFRESH_POLICY, policy);
		}
	}

	/**
	 * Replaces the full list of deployment groups in use for the pool.
	 */
	public void updateSviDeploymentGroupsInUse(VDIContext ctx, String poolId,
			List<String> deploymentGroupsInUse) throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_SVI_DGS_IN_USE, deploymentGroupsInUse);
		replace(ctx, poolId, attributes);
	}

	/**
	 * Writes only the current image fields, because the pending argument to upgradeImage is null.
	 */
	public void updateCurrentImage(VDIContext ctx, String poolId, Image image) throws ADAMServerException {
		upgradeImage(ctx, poolId, image, null);
	}

	/**
	 * Writes only the pending image fields, leaving the current image out of the call.
	 */
	public void updatePendingImage(VDIContext ctx, String poolId, Image image) throws ADAMServerException {
		upgradeImage(ctx, poolId, null, image);
	}

	/**
	 * Sends whichever images are non-null through addImageAttributes in one replace. When both are
	 * null, replace receives an empty set.
	 */
	public void upgradeImage(VDIContext ctx, String poolId, Image currentImage, Image pendingImage) throws ADAMServerException {
		Attributes attributes = new BasicAttributes(true);
		addImageAttributes(attributes, currentImage, pendingImage);
		replace(ctx, poolId, attributes);
	}

	/**
	 * A narrower image update than upgradeImage. It sends only the parent VM MOID, snapshot, state
	 * and customization strategy for each image that is present. The states go through
	 * imageStateConverter.getString.
	 */
	public void updateImage(VDIContext ctx, String poolId, Image currentImage, Image pendingImage) throws ADAMServerException {
		Attributes attributes = new BasicAttributes(true);
		if (pendingImage != null) {
			addAttribute(attributes, ATTR_PENDING_PARENT_VM_MOID, pendingImage.getParentVmMOID());
			addAttribute(attributes, ATTR_PENDING_PARENT_SNAPSHOT_MOID, pendingImage.getParentVMSnapshotId());
			addAttribute(attributes, ATTR_PENDING_PARENT_IMAGE_STATE, imageStateConverter.getString(pendingImage.getParentImageState()));
			addAttribute(attributes, ATTR_PENDING_CUSTOMIZATION_STRATEGY, pendingImage.getCustomizationStrategy());
		}
		if (currentImage != null) {
			addAttribute(attributes, ATTR_CURRENT_PARENT_VM_MOID, currentImage.getParentVmMOID());
			addAttribute(attributes, ATTR_SVISNAPSHOT_MOID, currentImage.getParentVMSnapshotMOID());
			addAttribute(attributes, ATTR_CURRENT_PARENT_IMAGE_STATE, imageStateConverter.getString(currentImage.getParentImageState()));
			addAttribute(attributes, ATTR_CURRENT_CUSTOMIZATION_STRATEGY, currentImage.getCustomizationStrategy());
		}
		replace(ctx, poolId, attributes);
	}
	
	/**
	 * Copies push-image settings onto the pool and clears the stored pending push map, all in one
	 * replace. Each string setting is skipped when it is null, and networks and storages are sent
	 * only in the cases tested below.
	 */
	public void updateAdditionalPendingAttributes(VDIContext ctx, String poolId, PushImageAttributes pushImageAttributes, Map<String, String> poolFlags) throws ADAMServerException {
		log.debug("Updating pending push image attributes for pool: {} ", poolId);
		
		Attributes attributes = new BasicAttributes(true);

		addAttributeIfNotNull(attributes, ATTR_RESOURCEPOOLPATH, pushImageAttributes.getResourcePool());
		
		// parseBoolean is true only for the text true, in any letter case. A null or any other
		// text falls through to the non-empty network check.
		if(Boolean.parseBoolean(pushImageAttributes.getUseParentImageNetwork())) {
            addAttribute(attributes, ATTR_NETWORK_LABEL_SPEC, pushImageAttributes.getNetworks());
		} else if(pushImageAttributes.getNetworks() != null && !pushImageAttributes.getNetworks().isEmpty()) {
            addAttribute(attributes, ATTR_NETWORK_LABEL_SPEC, pushImageAttributes.getNetworks());
        }
		
		// Storages replace the datastore paths only when the list has entries, so an empty or null
		// list keeps the current paths out of the call.
		if(pushImageAttributes.getStorages() != null && !pushImageAttributes.getStorages().isEmpty()) {
            addAttribute(attributes, ATTR_DATASTOREPATH, pushImageAttributes.getStorages());
        }
		
		addAttributeIfNotNull(attributes, ATTR_CUSTOM_SPEC_DN, pushImageAttributes.getSysprepCustomSpecDn());
		
		addCustomizationTypeAttribute(attributes, pushImageAttributes.getCustomizationType());
		addAttributeIfNotNull(attributes, ATTR_DOMAIN_ACCOUNT_DN, pushImageAttributes.getDomainAccountId());
		addAttributeIfNotNull(attributes, ATTR_COMPUTE_CONFIGURATION_DN, pushImageAttributes.getComputeProfileDn());
		addAttributeIfNotNull(attributes, ATTR_AD_SITE, pushImageAttributes.getAdSite());
		addAttributeIfNotNull(attributes, ATTR_CONTAINTER_PATH, pushImageAttributes.getAdContainer());
		addAttributeIfNotNull(attributes, ATTR_PRIMING_COMPUTER_ACCOUNT, pushImageAttributes.getPrimingComputerAccount());
		addAttributeIfNotNull(attributes, ATTR_VMNAME_REUSE_ALLOWED, pushImageAttributes.getReusePreExistingAccounts());
		
		// Clear the pending push image attributes.
		Map<String, String> pendingImageAttributeMap = null;
		// The map is null on purpose, so this attribute is sent with no value.
		addAttribute(attributes, ATTR_PENDING_PUSH_IMAGE_ATTRIBUTES, pendingImageAttributeMap);

		replace(ctx, poolId, attributes);
	}
	
	/**
	 * Writes the bundle directly to ATTR_BUNDLE; a null bundle leaves replace with an empty set.
	 */
	public void updateAwsPendingBundleAttribute(VDIContext ctx, String poolId, String pendingBundle) throws ADAMServerException {
		Attributes attributes = new BasicAttributes(true);
		addAttributeIfNotNull(attributes, ATTR_BUNDLE, pendingBundle);
		replace(ctx, poolId, attributes);
	}
	
	/**
	 * Adds a string attribute only when the value is not null. For the network label spec
	 * attribute, the value is first given the network_id: prefix.
	 */
	private void addAttributeIfNotNull(Attributes attributes, String attributeName, String value) {
		if(value != null) {

			// Handling special case for network id
			if(attributeName.equals(ATTR_NETWORK_LABEL_SPEC)) {
				// For example, a value v becomes network_id:v before it is stored.
				value = NETWORK_ID + ":" + value;
			}

			addAttribute(attributes, attributeName, value);
		}
		
	}
	
	/**
	 * Maps the incoming customization type to a stored strategy and writes it as the current
	 * strategy. A null type writes nothing.
	 */
	private void addCustomizationTypeAttribute(Attributes attributes, String customizationType) {
		if(customizationType != null) {
			// For example, SYS_PREP becomes SYSPREP_DOMAIN_JOIN, while CLONEPREP or any other
			// non-null text becomes CLONEPREP.
			customizationType = SYS_PREP.equals(customizationType) ? SYSPREP_DOMAIN_JOIN : CLONEPREP;
			addAttribute(attributes, ATTR_CURRENT_CUSTOMIZATION_STRATEGY, customizationType);
		}
	}

	/**
	 * Writes each non-null image. The current image uses the shared SVI parent VM, snapshot and
	 * customization spec attributes, and the pending image uses its own pending attributes, which
	 * is the same mapping getImage reads.
	 */
	private void addImageAttributes(Attributes attributes, Image currentImage, Image pendingImage) {
		if (currentImage != null) {
			addAttribute(attributes, ATTR_CURRENT_PARENT_VM_INSTANCE_UUID, currentImage.getParentVmInstanceUuid());
			addAttribute(attributes, ATTR_CURRENT_PARENT_VM_MOID, currentImage.getParentVmMOID());
			addAttribute(attributes, ATTR_SVIPARENTVM, currentImage.getParentVMPath());
			addAttribute(attributes, ATTR_CURRENT_PARENT_SNAPSHOT_ID, currentImage.getParentVMSnapshotId());
			addAttribute(attributes, ATTR_SVISNAPSHOT_MOID, currentImage.getParentVMSnapshotMOID());
			addAttribute(attributes, ATTR_SVISNAPSHOT, currentImage.getParentVMSnapshotPath());
			addAttribute(attributes, imageStateConverter, ATTR_CURRENT_PARENT_IMAGE_STATE, currentImage.getParentImageState());
			addAttribute(attributes, ATTR_CURRENT_IMAGE_MANAGEMENT_STREAM_ID, currentImage.getImageManagementStreamId());
			addAttribute(attributes, ATTR_CURRENT_IMAGE_MANAGEMENT_TAG_ID, currentImage.getImageManagementTagId());
			addAttribute(attributes, ATTR_CUSTOMSPECNAME, currentImage.getVmTemplateCustomizeSpec());
			addAttribute(attributes, ATTR_CURRENT_CUSTOMIZATION_STRATEGY, currentImage.getCustomizationStrategy());
			addAttribute(attributes, ATTR_COMPUTE_PROFILE, currentImage.getComputeProfile());
		}
		if (pendingImage != null) {
			addAttribute(attributes, ATTR_PENDING_PARENT_VM_INSTANCE_UUID, pendingImage.getParentVmInstanceUuid());
			addAttribute(attributes, ATTR_PENDING_PARENT_VM_MOID, pendingImage.getParentVmMOID());
			addAttribute(attributes, ATTR_PENDING_PARENT_VM_PATH, pendingImage.getParentVMPath());
			addAttribute(attributes, ATTR_PENDING_PARENT_SNAPSHOT_ID, pendingImage.getParentVMSnapshotId());
			addAttribute(attributes, ATTR_PENDING_PARENT_SNAPSHOT_MOID, pendingImage.getParentVMSnapshotMOID());
			addAttribute(attributes, ATTR_PENDING_PARENT_SNAPSHOT_PATH, pendingImage.getParentVMSnapshotPath());
			addAttribute(attributes, imageStateConverter, ATTR_PENDING_PARENT_IMAGE_STATE, pendingImage.getParentImageState());
			addAttribute(attributes, ATTR_PENDING_PARENT_IMAGE_ERR_MSG, pendingImage.getParentImageErrorMessage());
			addAttribute(attributes, ATTR_PENDING_IMAGE_MANAGEMENT_STREAM_ID, pendingImage.getImageManagementStreamId());
			addAttribute(attributes, ATTR_PENDING_IMAGE_MANAGEMENT_TAG_ID, pendingImage.getImageManagementTagId());
			addAttribute(attributes, ATTR_PENDING_CUSTOMSPECNAME, pendingImage.getVmTemplateCustomizeSpec());
			addAttribute(attributes, ATTR_PENDING_CUSTOMIZATION_STRATEGY, pendingImage.getCustomizationStrategy());
			addAttribute(attributes, ATTR_PENDING_COMPUTE_PROFILE, pendingImage.getComputeProfile());
		}
	}

	/**
	 * Replaces the unprimed cluster and datastore list together.
	 */
	public void updateUnprimeAttributes(VDIContext ctx, String poolId, String unprimedCluser,
			List<String> datastores) throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);

		addAttribute(attributes, ATTR_UNPRIMED_CLUSTER,  unprimedCluser);
		addAttribute(attributes, ATTR_UNPRIMED_DATSTORES,  datastores);

		replace(ctx, poolId, attributes);
	}

	/**
	 * Replaces the NGVC operation attributes. A null operation sends an empty set.
	 */
	public void updateScheduledNgvcOperationAttributes(VDIContext ctx, String poolId, NgvcOperation op)
			throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addNgvcOperationAttributes(attributes, op);
		replace(ctx, poolId, attributes);
	}

	/**
	 * Stores the operation and the pending image in one replace, so the two are written in a
	 * single call.
	 */
	public void updateScheduledNgvcOperationAndImageAttributes(VDIContext ctx, String poolId, NgvcOperation op, Image pendingImage)
			throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addNgvcOperationAttributes(attributes, op);
		addImageAttributes(attributes, null, pendingImage);
		replace(ctx, poolId, attributes);
	}

	/**
	 * A null map sends an empty set, so the stored extra config is not part of the call.
	 */
	public void updateVirtualCenterExtraConfig(VDIContext ctx, String poolId, Map<String, String> poolExtraConfig) throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		if(poolExtraConfig!=null) {
			addAttribute(attributes, AdamPoolManager.ATTR_POOL_VCENTER_CONFIG, poolExtraConfig);
		}
		replace(ctx, poolId, attributes);
	}

	/**
	 * Same pattern as the extra config: null flags send an empty set.
	 */
	public void updateDesktopPoolFlags(VDIContext ctx, String poolId, Map<String, String> poolFlags) throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		if(poolFlags!=null){
			addAttribute(attributes, AdamPoolManager.ATTR_POOL_FLAGS,poolFlags);
		}
		replace(ctx,poolId,attributes);
	}

	/**
	 * Writes an operation's type, policy, schedule, flags, held state and recurring maintenance
	 * fields. A null operation writes nothing.
	 */
	private void addNgvcOperationAttributes(Attributes attributes, NgvcOperation op) {
		if (op != null) {
			addAttribute(attributes, ngvcOperationConverter, ATTR_NGVC_PENDING_OPERATION, op.getOperationType());
			addAttribute(attributes, ngvcOperationPolicyConverter, ATTR_NGVC_PENDING_OPERATION_POLICY, op.getOperationPolicy());
			addAttribute(attributes, ATTR_NGVC_OPERATION_SCHEDULE, op.getOperationSchedule());
			// getOperationFlags() is used without a null check, so a non-null operation must carry
			// flags.
			addAttribute(attributes, ATTR_NGVC_OPERATION_FLAGS, op.getOperationFlags().getADAMStringRepresentation());
			addAttribute(attributes, ATTR_PENDING_PARENT_IMAGE_HELD, op.isPendingParentImageHeld());
			// The maintenance period is stored as its toString form, or as null when it is absent.
			addAttribute(attributes, ATTR_NGVC_RECURRING_MAINT_PERIOD,
					op.getNgvcRecurringMaintenancePeriod() == null ? null : op.getNgvcRecurringMaintenancePeriod().toString());
			addAttribute(attributes, ATTR_NGVC_RECURRING_MAINT_START_TIME, op.getNgvcRecurringMaintenanceStartTime());
			addAttribute(attributes, ATTR_NGVC_RECURRING_MAINT_START_INT, op.getNgvcRecurringMaintenanceStartInt());
			addAttribute(attributes, ATTR_NGVC_RECURRING_MAINT_EVERY_INT, op.getNgvcRecurringMaintenanceEveryInt());
		}
	}
	
	/**
	 * Returns every pool whose admin folder DN matches.
	 */
	public List<DesktopPool> getByFolderDN(VDIContext ctx, String folderDN) throws ADAMServerException
	{
		return search(ctx, ATTR_ADMIN_FOLDER_DN, folderDN);
	}
	
	/**
	 * Replaces only the admin folder DN of the pool.
	 */
	public void updateFolderDN(VDIContext ctx, String poolId, String folderDN) throws ADAMServerException
	{
		replace(ctx, poolId, ATTR_ADMIN_FOLDER_DN, folderDN);
	}

	/**
	 * Stores the progress as text. For example, 42 becomes "42", and a null progress is passed as
	 * a null value.
	 */
	public void updatePendingImageProgress(VDIContext ctx, String poolId, Integer progress) throws ADAMServerException
	{
		String value = progress != null ? Integer.toString(progress) : null;
		replace(ctx, poolId, ATTR_PENDING_IMAGE_PROGRESS, value);
	}

	/**
	 * Searches by the converter string for Type.SviPersistent in the pool type attribute.
	 */
	public List<DesktopPool> getSviPersistentPools(VDIContext ctx)
			throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, poolTypeConverter, ATTR_POOLTYPE, Type.SviPersistent);
		return search(ctx, attributes, null);
	}

	/**
	 * Same search as getSviPersistentPools, but for the on-request SVI persistent type.
	 */
	public List<DesktopPool> getOnRequestSviPersistentPools(VDIContext ctx)
			throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, poolTypeConverter, ATTR_POOLTYPE, Type.OnRequestSviPersistent);
		return search(ctx, attributes, null);
	}

	/**
	 * Replaces the transfer package chain DN with a single value.
	 */
	public void replaceTransferPackageChainDNForPool(VDIContext ctx, String poolId,
			String transferPackageChainDN) throws ADAMServerException {
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_TRANSFER_PACKAGE_CHAIN_DN, transferPackageChainDN);
		replace(ctx, poolId, attributes);
	}

	/**
	 * Returns every pool that references the given transfer package chain DN.
	 */
	public List<DesktopPool> getByTransferPackageChainDN(VDIContext ctx, String transferPackageChainDN) throws ADAMServerException
	{
		return search(ctx, ATTR_TRANSFER_PACKAGE_CHAIN_DN, transferPackageChainDN);
	}

	/**
	 * Sends only that one DN to remove, so the chain reference is taken off this pool alone.
	 */
	public void removeTransferPackageChainDNFromPool(VDIContext ctx, String poolId, String transferPackageChainDN) throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_TRANSFER_PACKAGE_CHAIN_DN, transferPackageChainDN);
		remove(ctx, poolId, attributes);
	}

	/**
	 * Builds a search set from the SVI persistent type, the parent VM path, the snapshot MOID and
	 * the VC DN. The VC DN is wrapped in a one-element list before it is added.
	 */
	public List<DesktopPool> GetSviPersistentPoolsUsingSnapshot(VDIContext ctx, String vmPath, String snapshotMoid, String vcDn)
			throws ADAMServerException
	{
		List<String> listVcDn = new ArrayList<String>();
		listVcDn.add(vcDn);

		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, poolTypeConverter, ATTR_POOLTYPE, Type.SviPersistent);
		addAttribute(attributes, ATTR_SVIPARENTVM, vmPath);
		addAttribute(attributes, ATTR_SVISNAPSHOT_MOID, snapshotMoid);
		addAttribute(attributes, ATTR_VCDN, listVcDn);
		return search(ctx, attributes, null);
	}

	/**
	 * Matches one datastore path against the pool's multi-valued datastore attribute.
	 */
	public List<DesktopPool> getPoolsByDatastorePath(VDIContext ctx, String datastorePath) throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_DATASTOREPATH, datastorePath);
		return search(ctx, attributes, null);
	}


	/**
	 * Parses each stored spec string and sorts the result, so callers get the labels in the specs'
	 * natural order.
	 */
	private List<NetworkLabelSpec> getNetworkLabelSpecList(Attributes attributes, String name)
			throws ADAMServerException
	{
		List<String> specStrings = getListAttr(attributes, name);
		List<NetworkLabelSpec> specs = new ArrayList<NetworkLabelSpec>();

		for (String specString : specStrings)
		{
			NetworkLabelSpec spec = new NetworkLabelSpec(specString);
			specs.add(spec);
		}
		// Collections.sort relies on NetworkLabelSpec being Comparable.
		Collections.sort(specs);
		return specs;
	}

	/**
	 * Unlike addNetworkLabelAttributes, this always writes both attributes, as empty collections
	 * when the list is null, and it does not skip null entries.
	 */
	private void addNetworkLabelSpecAttr(Attributes attributes, List<NetworkLabelSpec> networkLabelSpecs)
	{
		Set<String> networkLabelNameList = new LinkedHashSet<String>();
		List<String> networkLabelSpecList = new ArrayList<String>();

		if (networkLabelSpecs != null)
		{
			for (NetworkLabelSpec networkLabelSpec : networkLabelSpecs)
			{
				networkLabelNameList.add(networkLabelSpec.getADAMNormalizedLabelName());
				networkLabelSpecList.add(networkLabelSpec.getADAMStringRepresentation());
			}
		}
		addAttribute(attributes, ATTR_NETWORK_LABELS, networkLabelNameList);
		addAttribute(attributes, ATTR_NETWORK_LABEL_SPEC, networkLabelSpecList);

	}

	/**
	 * Builds an Image from the current or the pending attribute names, chosen by isCurrent.
	 * Current parent VM, snapshot MOID, snapshot path and customization spec come from the shared
	 * SVI attributes, and the compute profile is read as a list.
	 */
	private Image getImage(Attributes attr, boolean isCurrent) throws ADAMServerException {
		Image image = new Image();
		image.setParentVmInstanceUuid(getAttribute(attr, isCurrent ? ATTR_CURRENT_PARENT_VM_INSTANCE_UUID : ATTR_PENDING_PARENT_VM_INSTANCE_UUID));
		image.setParentVmMOID(getAttribute(attr, isCurrent ? ATTR_CURRENT_PARENT_VM_MOID : ATTR_PENDING_PARENT_VM_MOID));
		image.setParentVMPath(getAttribute(attr, isCurrent ? ATTR_SVIPARENTVM : ATTR_PENDING_PARENT_VM_PATH));
		image.setParentVMSnapshotId(getAttribute(attr, isCurrent ? ATTR_CURRENT_PARENT_SNAPSHOT_ID : ATTR_PENDING_PARENT_SNAPSHOT_ID));
		image.setParentVMSnapshotMOID(getAttribute(attr, isCurrent ? ATTR_SVISNAPSHOT_MOID : ATTR_PENDING_PARENT_SNAPSHOT_MOID));
		image.setParentVMSnapshotPath(getAttribute(attr, isCurrent ? ATTR_SVISNAPSHOT : ATTR_PENDING_PARENT_SNAPSHOT_PATH));
		image.setParentImageState(getStateAttr(attr, imageStateConverter, isCurrent ? ATTR_CURRENT_PARENT_IMAGE_STATE : ATTR_PENDING_PARENT_IMAGE_STATE));
		image.setImageManagementStreamId(getAttribute(attr, isCurrent ? ATTR_CURRENT_IMAGE_MANAGEMENT_STREAM_ID : ATTR_PENDING_IMAGE_MANAGEMENT_STREAM_ID));
		image.setImageManagementTagId(getAttribute(attr, isCurrent ? ATTR_CURRENT_IMAGE_MANAGEMENT_TAG_ID : ATTR_PENDING_IMAGE_MANAGEMENT_TAG_ID));
		image.setVmTemplateCustomizeSpec(getAttribute(attr, isCurrent ? ATTR_CUSTOMSPECNAME : ATTR_PENDING_CUSTOMSPECNAME));
		image.setCustomizationStrategy(getAttribute(attr, isCurrent ? ATTR_CURRENT_CUSTOMIZATION_STRATEGY : ATTR_PENDING_CUSTOMIZATION_STRATEGY));
		image.setComputeProfile(getListAttr(attr, isCurrent ? ATTR_COMPUTE_PROFILE : ATTR_PENDING_COMPUTE_PROFILE));
		return image;
	}

	/**
	 * Rebuilds the NGVC operation from its type, policy, schedule, held flag and flags. The two
	 * enum fields go through getNgvcPoolOperation and getNgvcPoolOperationPolicy.
	 */
	private NgvcOperation getNgvcOperation(Attributes attr) throws ADAMServerException
	{
		NgvcOperation ngvcOperation = new NgvcOperation();
		ngvcOperation.setOperationType(getNgvcPoolOperation(getAttribute(attr, ATTR_NGVC_PENDING_OPERATION)));
		ngvcOperation.setOperationPolicy(getNgvcPoolOperationPolicy(getAttribute(attr, ATTR_NGVC_PENDING_OPERATION_POLICY)));
		ngvcOperation.setOperationSchedule(getDateAttr(attr, ATTR_NGVC_OPERATION_SCHEDULE));
		ngvcOperation.setPendingParentImageHeld(getBoolAttr(attr, ATTR_PENDING_PARENT_IMAGE_HELD));
		String flagString = getAttribute(attr, ATTR_NGVC_OPERATION_FLAGS);
		// The flags are built from the stored string even when it is missing.
		ngvcOperation.setOperationFlags(new SVIOperationFlags(flagString));
		return ngvcOperation;
	}

	/**
	 * Replaces only the virtual TPM flag.
	 */
	public void updateAddVTPM(VDIContext ctx, String poolId, boolean addVTPM) throws ADAMServerException {
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_ADD_VIRTUAL_TPM, addVTPM);
		replace(ctx, poolId, attributes);
		
	}
	
	/**
	 * Replaces the pending customization strategy with the string exactly as given.
	 */
	public void updatePendingCustomizationStrategy(VDIContext ctx, String poolId, String custStrategy) throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_PENDING_CUSTOMIZATION_STRATEGY, custStrategy);
		replace(ctx, poolId, attributes);
	}

	/**
	 * Stores the push-image attributes as a name/value map. updateAdditionalPendingAttributes
	 * later applies them and sets this attribute to null.
	 */
	public void updatePendingPushImageAttributes(VDIContext ctx, String poolId,
			Map<String, String> pendingImageAttributeMap) throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_PENDING_PUSH_IMAGE_ATTRIBUTES, pendingImageAttributeMap);
		replace(ctx, poolId, attributes);
	}
	/**
	 * Stores the unprimed VM details as a name/value map.
	 */
	public void updateUnPrimeItVMDetails(VDIContext ctx, String poolId, Map<String, String> unprimeItVMDetails)
			throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_UNPRIMED_IT_VM_DETAILS, unprimeItVMDetails);
		replace(ctx,poolId,attributes);
	}
	/**
	 * Stores pending server pool flags in their own attribute, separate from ATTR_POOL_FLAGS.
	 */
	public void updatePendingServerPoolFlags(VDIContext ctx, String poolId,
			Map<String, String> pendingServerFlags) throws ADAMServerException
	{
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_PENDING_SERVER_POOL_FLAGS, pendingServerFlags);
		replace(ctx,poolId,attributes);
	}

	/**
	 * Writes the given password string to the pending or the current password attribute, and
	 * replace receives only that one attribute.
	 */
	public void updateMachinePassword(VDIContext ctx, String poolId, String encryptedPassword, boolean isPending) throws ADAMServerException {
		Attributes attributes = new BasicAttributes(true);
		if(isPending) {
			addAttribute(attributes, ATTR_PENDING_IMAGE_PASSWORD, encryptedPassword);
		} else {
			addAttribute(attributes, ATTR_CURRENT_IMAGE_PASSWORD, encryptedPassword);
		}
		replace(ctx,poolId,attributes);
	}
}
