/*
 * Builds the request specs the clone-prep service needs to prime, unprime and delete instant
 * clones, submits those requests and polls them until they finish. Pool, VM and vCenter driver
 * state is turned into connection, compute, storage, disk, network, advanced-config and
 * guest-customization specs, which buildResourceSpec and deleteVmFromNgvc put together.
 * waitForRequestToComplete is the shared polling loop; it also reports priming percentages back to
 * the pool. A second group of methods schedules image pushes by writing operation attributes onto
 * VM directory entries, and works out the next recurring maintenance time from a pool's daily,
 * weekly or monthly settings. Static state is a set of constants, a Linux guest-ID set loaded once
 * from a properties file, a lowercase datastore-type lookup map and one event logger; storage
 * selection takes the driver's clone lock.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.daas.cloneprep.config.PublicConfigKey;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.solbevo.daas.cloneprep.service.CloneArchiveSpec;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.solbevo.daas.cloneprep.service.ClonePrepService;
import com.solbevo.daas.cloneprep.service.ComputeOverrideSpec;
import com.solbevo.daas.cloneprep.service.CustomizationStrategy;
import com.solbevo.daas.cloneprep.service.DetachDiskSpec;
import com.solbevo.daas.cloneprep.service.DiskInfo;
import com.solbevo.daas.cloneprep.service.ExistingDiskSpec;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.daas.cloneprep.service.GuestCustomizationSpec;
import com.solbevo.daas.cloneprep.service.PersistentDiskActionSpec;
import com.solbevo.daas.cloneprep.service.ProvisioningDiskSpec;
import com.solbevo.daas.cloneprep.service.ProvisioningScheme;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.RequestType;
import com.solbevo.daas.cloneprep.service.ResourceInfo;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.SmartSpec;
import com.solbevo.daas.cloneprep.service.SourceTemplateSpec;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.solbevo.vdi.adamwrapper.adam.AdamDataDiskManager;
import com.solbevo.vdi.adamwrapper.adam.AdamUserManager;
import com.solbevo.vdi.adamwrapper.adam.AdamVMManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DataDisk;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.NetworkLabelSpec;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.coreadmin.vccache.CachedComputeResource;
import com.solbevo.vdi.coreadmin.vccache.CachedDatastore;
import com.solbevo.vdi.coreadmin.vccache.CachedResourcePool;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.exception.PendingOperationException;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.AllDatastoresFullException25;
import com.solbevo.vdi.vcsupport25.DatastoreSelectorCached25;
import com.solbevo.vdi.vcsupport25.SVIDatastore;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vdi.vlsivc.vsansupport.PBMException;
import com.solbevo.vim25hic.ArrayOfManagedObjectReference;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.VirtualDeviceBackingInfo;
import com.solbevo.vim25hic.VirtualEthernetCard;
import com.vmware.vdi.vcsupport.vim.binding.pbm.profile.Profile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Class that contains utility methods for instant clone operations.
 *
 */

public class NgvcHelper {

    private static final Logger log = Logger.getLogger(NgvcHelper.class);
    private static final Logger profilingLog = ProfilingLog.getLogger(NgvcHelper.class);
    /**
     * Seconds passed as the per-call wait to getRequestProgress, but only when the caller gives an
     * overall timeout; with a timeout of zero each poll passes a wait of 0 instead.
     */
    protected static int DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS = 60; // 1 minute wait per progress request
    protected static int ONE_MINUTE_IN_MS = 60 * 1000;
    /**
     * 5 × 60,000 = 300,000 ms. deleteVmFromNgvc passes this as the whole polling budget for a
     * clone deletion request.
     */
    protected static int DELETE_TIMEOUT_MS = 5 * ONE_MINUTE_IN_MS; // 300secs as default timeout
    public static int DEF_UNPRIMING_TIMEOUT_MINS = 30;
    public static int DEF_PRIMING_TIMEOUT_MINS = 90;
    /**
     * With MAX_RETRY_COUNT at 3, unprimeWithRetry makes at most three unprime attempts and sleeps
     * 20,000 ms before the second and third. The sleeps alone add up to 40 s before the final
     * state is reported.
     */
    private static long WAIT_BEFORE_RETRY_MS =  20 * 1000;
    private static long MAX_RETRY_COUNT = 3;
    /**
     * Guest-info keys written into a clone's extra config by
     * buildAdvancedConfigurationSpecForCloning. The script values are copied from the pool
     * settings as they are, and a key is only written when the pool value is non-empty.
     */
    private static String VIEW_POST_SYNC_SCRIPT = "guestinfo.scripts.PostCustomization";
    private static String VIEW_POWER_OFF_SCRIPT = "guestinfo.scripts.PreShutdown";
    /**
     * Always set to "1" for cloned VMs, whatever the pool settings are.
     */
    private static String CLEANUP_ON_SHUTDOWN = "guestinfo.shutdown.cleanup";
    /**
     * Key in the pool's own extra-config map. addVGPUConfiguration falls back to it when the image
     * compute profile names no vGPU profile, and handleVgpuProfileUpdate rewrites it.
     */
    private static String POOL_CONFIG_PROFILE_KEY = "vgpu.Profile";

    /**
     * These strings are compared with the type of the network reference found for a label.
     * buildNetworkSpecs drops any network whose type matches none of the three.
     */
    public static final String DVS_NETWORK_TYPE = "DistributedVirtualPortgroup";
    public static final String OPAQUE_NETWORK_TYPE = "OpaqueNetwork";
    public static final String STANDARD_SWITCH_NETWORK_TYPE = "Network";

    /**
     * Public name for the folder used by clone-prep resync work; no method in this class reads it.
     */
    public static final String CLONEPREP_RESYNC_FOLDER = "ClonePrepResyncVmFolder";
    private static final String PROPERTIES_FILE = "vc_desktopcontroller.properties";
    private static final String PROP_DESKTOP_LINUX_OS = "svi.desktop.linux.GuestOS";
    /**
     * Filled during class initialization from the properties file. Later edits to that file are
     * not seen while this class stays loaded.
     */
    private static final Set<String> linuxOsGuestIdsSet = loadLinuxOsGuestIds();

    /**
     * Splits the configured property on commas and trims each part, so "idA, idB" becomes the set
     * {"idA", "idB"}. A missing or blank property gives an empty set, and then no guest is marked
     * as Linux in the priming config.
     */
    private static Set<String> loadLinuxOsGuestIds() {
        Set<String> linuxOsGuestIdsSet = new HashSet<>();
        Properties properties = Utility.loadProperties(PROPERTIES_FILE);
        String linuxOs = properties.getProperty(PROP_DESKTOP_LINUX_OS);
        if (StringUtils.isNotBlank(linuxOs)) {
            String[] linuxOsGuestIds = linuxOs.split(",");
            for (String linuxOsGuestId : linuxOsGuestIds) {
                linuxOsGuestIdsSet.add(linuxOsGuestId.trim());
            }
        }
        return linuxOsGuestIdsSet;
    }
    /**
     * Keys recognized inside a compute profile string such as "CPU=2,RAM=4096".
     * buildComputeOverrideSpec maps the first three to override fields, and getVgpuProfile reads
     * VGPU_PROFILE.
     */
    public static final String CPU = "CPU";
    public static final String RAM = "RAM";
    public static final String CORES_PER_SOCKET = "CORES_PER_SOCKET";
    public static final String VGPU_PROFILE = "VGPU_PROFILE";
    /**
     * Value placed in the master VM spec's customization type whenever the image names a vCenter
     * customization spec.
     */
    public static final String CUSTOMIZATION_TYPE_SYSPREP = "sysprep";

    /**
     * Enum to indicate primingop
     *
     */
    public enum PrepOp {
        /**
         * Tells the spec builders how strict to be. UNPRIMING falls back when the resource pool or
         * datastores are gone. PARTIAL_UNPRIMING prefers the pool's unprimed cluster and
         * datastores. PRIMING is the only one that adds vSAN storage profiles and advanced
         * configuration.
         */
        PRIMING,
        UNPRIMING,
        PARTIAL_UNPRIMING
    }

    /**
     * Names the datastore summary types returned by the datastore cache. Each constant's
     * constructor registers itself under its lowercased value, which is how getType resolves them;
     * getDeltaDiskFormat uses the result to choose the delta disk format.
     */
    public enum DatastoreType {
        CIFS("CIFS"),
        NFS("NFS"),
        NFS41("NFS41"),
        OTHER("OTHER"),
        VFFS("VFFS"),
        VMFS("VMFS"),
        VSAN("VSAN"),
        VVOL("VVOL");

        String val;
        DatastoreType(String val) {
            this.val = val;
            dsMap.put(val.toLowerCase(), this);
        }

        /**
         * The lookup is case-insensitive because both the stored key and the argument are
         * lowercased, so "vsan" and "VSAN" both give VSAN. A string that matches no constant gives
         * null.
         */
        public static DatastoreType getType(String type) {
            return dsMap.get(type.toLowerCase());
        }
    };

    /**
     * Reverse lookup table from lowercase type string to DatastoreType, filled by the enum
     * constructors rather than in this declaration.
     */
    private static Map<String, DatastoreType> dsMap = new HashMap<>();

    /**
     * One logger instance, shared by every logImageEvent call for publish and unpublish events.
     */
    private static final EventLogger events = new EventLogger();

    /**
     * Takes the AD object DN, container RDN and site from the pool and asks for a decrypted
     * password, the form the clone-prep requests built here use.
     */
    public static AdConfig.AdConnectionSpec buildAdConnectionSpec(PoolInformation poolInfo) throws NamingException {
        return buildAdConnectionSpec(poolInfo.getNgvcDomainConnectionDN(), poolInfo.getContainerPathRDN(),
                                       poolInfo.getAdDomainSite(), false);
    }

    /**
     * Builds AdConnectionSpec based on AD object associated with the pool to be primed
     * @param ngvcAdDN AD object dn
     * @param containerPathRdn rdn of the container
     * @param site AD object associated with the pool to be primed
     * @param requireEncryptedPassword boolean to indicate whether password needs to be plained text or encrypted
     * @return
     * @throws NamingException
     */
    public static AdConfig.AdConnectionSpec buildAdConnectionSpec(String ngvcAdDN,
                                                               String containerPathRdn,
                                                               String site,
                                                               boolean requireEncryptedPassword
    ) throws NamingException {
        // Converts the AD object DN to an RDN under the LDAP base and reads its attributes in one
        // call. The password, FQDN and user name come from that entry. A site passed in by the
        // caller replaces the stored site, and the domain-controller list is copied only when
        // present. The context is closed in the finally block on success and failure; a
        // NamingException is logged and rethrown unchanged.
        Attributes adEntry = null;
        DirContext context = null;
        LdapContextManager ldap = null;
        try {
            ldap = LdapContextManager.getInstance();
            context = ldap.getLdapContext();

            String adRdn = Util.dnToRdn(ngvcAdDN, ldap.getBaseDN());
            adEntry = context.getAttributes(adRdn);

            AdConfig.AdConnectionSpec adConnSpec = new AdConfig.AdConnectionSpec();
            adConnSpec.containerPath = containerPathRdn;

            String password = Util.processStringAttr(adEntry,
                                                    ngvcAdDN,
                                                    "pae-AdDomainPassword",
                                                    true);

            // The directory holds the password encrypted. Callers that pass true get that stored
            // form; all others get the decrypted text.
            adConnSpec.password = (requireEncryptedPassword) ? password : SecurityManagerUtil.decryptAsText(password);

            // The encryption method comes from the global PoolManager setting, not from the AD
            // entry, so every domain gets the same value.
            Integer adEncryptionMode = PoolManager.GetPoolManager().getAdEncryptionMethod();
            adConnSpec.encryptionMethod = adEncryptionMode;

            AdConfig.AdConnectionId adConnId = new AdConfig.AdConnectionId();

            adConnId.fqdn = Util.processStringAttr(adEntry, ngvcAdDN, "pae-AdDomainFQDN", true);
            adConnId.userName = Util.processStringAttr(adEntry, ngvcAdDN, "pae-AdDomainUsername", true);

            if (site == null) {
                adConnId.site = Util.processStringAttr(adEntry, ngvcAdDN, "pae-AdDomainSite", false);
            } else {
                adConnId.site = site;
            }

            List<String> dcs = Util.processMultiStringAttr(adEntry, ngvcAdDN, "pae-AdDomainControllers", false);
            // When the attribute is missing, domainControllers stays unset rather than becoming an
            // empty array.
            if (dcs != null) {
                adConnId.domainControllers = dcs.toArray(new String[dcs.size()]);
            }

            adConnSpec.adConnId = adConnId;

            return adConnSpec;
        } catch(NamingException e) {
            log.error("AD entry for " + ngvcAdDN + " is no longer in LDAP");
            throw e;
        } finally {
            Util.closeContext(context, false);
        }

    }

    /**
     * Builds VcConnectionSpec based on virtual center driver
     * @param vcd virtual center driver
     * @return
     */
    public static VcConfig.VcConnectionSpec buildVcConnectionSpec(VirtualCenterDriver vcd) {
        // Copies the vCenter URL and user name, decrypts the stored password, and carries the
        // driver's feature set, compute policies, parents-disabled flag and instant-clone debug
        // flag into the spec. The certificate thumbprint is set to null. A malformed URL is only
        // logged.
        VcConfig.VcConnectionSpec vcConnSpec = new VcConfig.VcConnectionSpec();

        VcConfig.VcConnectionId vcConnId = new VcConfig.VcConnectionId();
        vcConnId.urlEndPoint = vcd.getVcUrl();
        vcConnId.userName = vcd.getVcUsername();

        vcConnSpec.vcConnId = vcConnId;

        vcConnSpec.password = SecurityManagerUtil.decryptAsText(vcd.getVcPassword());

        vcConnSpec.featureSet = vcd.getFeatureSetVal();
        vcConnSpec.computePolicies = vcd.getComputePolicies();
        vcConnSpec.parentsDisabled = vcd.isParentsDisabled();
        vcConnSpec.instantCloneDebugEnabled = vcd.getInstantCloneDebugEnabled();

        vcConnSpec.sslCertThumbprint = null;

        try {
            // only validates the URL, the spec is returned either way
            URL urlEndPoint = new URL(vcConnId.urlEndPoint);
        } catch (MalformedURLException e) {
            log.error("VC url is invalid", e);
        }
        return vcConnSpec;
    }

    /**
     * Builds source template spec for the pool image
     * @param image image deployed on a pool
     * @return
     */
    public static SourceTemplateSpec buildMasterVmSpec(DesktopPool.Image image) {
        // Names the parent VM by instance UUID together with the snapshot to clone from. When the
        // image has a vCenter customization spec, its name is copied and the type is set to
        // sysprep; otherwise both fields stay unset.
        SourceTemplateSpec masterVmSpec = new SourceTemplateSpec();
        masterVmSpec.vmInstanceUuid = image.getParentVmInstanceUuid();
        masterVmSpec.snapshotId = image.getParentVMSnapshotId();
        if ( image.getVmTemplateCustomizeSpec() != null) {
            masterVmSpec.customizationSpecName = image.getVmTemplateCustomizeSpec();
            masterVmSpec.customizationType = NgvcHelper.CUSTOMIZATION_TYPE_SYSPREP;
        }
        return masterVmSpec;
    }

    /**
     * Builds Compute spec for the image
     * @param vmResourcePool resource pool information
     * @param vcd virtual center driver
     * @param poolInfo pool information
     * @param op prepOp
     * @return
     */
    public static ResourceInfo.ComputeSpec buildComputeSpec(String vmResourcePool,
                                                      VirtualCenterDriver vcd,
                                                      PoolInformation poolInfo,
                                                      PrepOp op) throws Exception {
        // Resolves the resource pool path through the driver's service connection and stores the
        // managed object ID. If the path does not resolve, UNPRIMING gets the placeholder
        // "UnknownResourcePool" so an unprime request can still be built. PRIMING and
        // PARTIAL_UNPRIMING throw instead. The CBRC flag comes from the pool.
        ResourceInfo.ComputeSpec computeSpec = new ResourceInfo.ComputeSpec();

        //resourcePoolMoid etc.
        computeSpec.enableCBRC = poolInfo.isCbrcEnabled();
        ManagedObjectReference resourcePoolMoRef = vcd.getServiceConnection25().findManagedObject(vmResourcePool);
        if (resourcePoolMoRef == null) {
            if (op == PrepOp.UNPRIMING) {
                log.debug("MOR for Resource Pool not found during operation {} for the pool: {}",
                        op.toString(), poolInfo.getName());
                computeSpec.resourcePoolMoId = "UnknownResourcePool";
            } else {
                throw new Exception(String.format("No resource pool available for the pool: %s",poolInfo.getName()));
            }
        } else {
            computeSpec.resourcePoolMoId = resourcePoolMoRef.getValue();
        }

        log.trace("Resource Pool moid for ComputeSpec: {}", computeSpec.resourcePoolMoId);
        return computeSpec;
    }

    /**
     * Used when a partial unprime targets a separate cluster. The cluster path resolves to a
     * compute resource, and that resource's cached root resource-pool ID becomes the target. If
     * the path does not resolve, resourcePoolMoId stays unset. A cache miss throws
     * NotInCacheException, and here the CBRC flag comes from the driver, not the pool.
     */
    public static ResourceInfo.ComputeSpec buildComputeSpecForPartialUnprime(String unprimedClusterPath, VirtualCenterDriver vcd)
                                            throws VmException25, NotInCacheException {
        ResourceInfo.ComputeSpec computeSpec = new ResourceInfo.ComputeSpec();

        //resourcePoolMoid etc.
        computeSpec.enableCBRC = vcd.isCbrcEnabled();
        ManagedObjectReference unprimedClusterMor = vcd.getServiceConnection25().findManagedObject(unprimedClusterPath);
        if (unprimedClusterMor != null) {
            CachedComputeResource cachedCompute =
                  CachedComputeResource.get(vcd.getName(), unprimedClusterMor.getValue());
            computeSpec.resourcePoolMoId = cachedCompute.getResourcePoolMoid();
        }

        return computeSpec;
    }

    /**
     * Builds storage spec for the image
     * @param poolInfo pool information
     * @param vcd virtual center driver
     * @return
     */
    public static ResourceInfo.StorageSpec buildStorageSpec(PoolInformation poolInfo, VirtualCenterDriver vcd,
                                                            NgvcHelper.PrepOp op) throws Exception {
        // All datastore and replica lookups run while vcd.cloneLock is held, and the finally block
        // releases it even when a lookup throws. The result has the clone datastore IDs and, when
        // a replica path is set, the tiering datastore ID.
        ResourceInfo.StorageSpec sSpec = new ResourceInfo.StorageSpec();
        List<SVIDatastore> datastoresList;
        vcd.cloneLock.lock();
        try {
            // A partial unprime uses the pool's unprimed datastores only when that list is
            // non-empty; every other case, including an empty unprimed list, uses the pool's
            // current datastores.
            if (op == PrepOp.PARTIAL_UNPRIMING && poolInfo.getUnprimedDatastores().size() != 0) {
                datastoresList = poolInfo.getUnprimedDatastores();
            } else {
                datastoresList = poolInfo.getSviDatastores();
            }
            sSpec.cloneDatastoreMoIds = DatastoreSelectorCached25.getDatastoreMoids(
                                        datastoresList, vcd.getName());

            // A null ID array means none of the chosen datastores resolved. UNPRIMING then targets
            // every datastore ID cached for this vCenter so cleanup can reach them; PRIMING and
            // PARTIAL_UNPRIMING fail here.
            if (sSpec.cloneDatastoreMoIds == null) {
                if (op == PrepOp.UNPRIMING) {
                    log.debug("No datastore(s) available/found during operation {} for the pool: {}",
                            op.toString(), poolInfo.getName());
                    List<String> allDatastoreMoids = CachedDatastore.getMoids(vcd.getName());
                    sSpec.cloneDatastoreMoIds = allDatastoreMoids.toArray(new String[allDatastoreMoids.size()]);
                } else {
                    throw new Exception("No datastores available for the pool: {}" +poolInfo.getName());
                }
            }

            String replicaDS;
            // The replica datastore follows the same preference as the clone datastores. A null
            // replica path leaves tieringDatastoreMoId unset. A path that is set but cannot be
            // resolved always throws, for every operation.
            if (op == PrepOp.PARTIAL_UNPRIMING && poolInfo.getUnprimedReplicaDatastore() != null) {
                replicaDS = poolInfo.getUnprimedReplicaDatastore();
            } else {
                replicaDS = poolInfo.getSviReplicaDatastore();
            }
            if (replicaDS != null) {
                String replicaMoid = DatastoreSelectorCached25.getDatastoreMoidByPath(
                        replicaDS, vcd.getName());

                if (replicaMoid == null) {
                    throw new Exception("Non-existent replica datasore selected for tiered storage for pool: "
                            +poolInfo.getName());
                }
                sSpec.tieringDatastoreMoId = replicaMoid;
            }
        } finally {
            vcd.cloneLock.unlock();
        }

        return sSpec;
    }

    /**
     * Returns null, meaning no storage policies are applied, when the single-node vSAN feature is
     * supported and the cluster under rpMoid has exactly one host. If the host lookup fails it
     * returns null, which also leads to the policy path. That path needs a PBM client, picks
     * policy types by persistence, and then either creates missing profiles for the cluster GUID
     * (SPBM_RW) or enumerates existing ones against the default storage policy.
     */
    public static Map<VsanPolicyUtil.ViewPolicyTypes, Profile> getProfileMap(VirtualCenterDriver vcd, boolean isPersistent, String rpMoid)
            throws PBMException {
        Map<VsanPolicyUtil.ViewPolicyTypes, Profile> profileMap;
        if (Feature.SINGLE_NODE_VSAN.isSupported(vcd.getFeatureSetVal()) &&
                (getHosts(vcd, rpMoid)!= null && getHosts(vcd, rpMoid).size() == 1)) {
            profileMap = null;
        } else {
            if (vcd.pbmClient == null) {
                throw new PBMException("PBM Subsystem couldn't be initialized.");
            }
            List<VsanPolicyUtil.ViewPolicyTypes> policyTypes = VsanPolicyUtil.getInstance().getViewPolicyTypesForLC(isPersistent);
            if (Feature.SPBM_RW.isSupported(vcd.getFeatureSetVal())) {
                profileMap = SPBMUtils.enumerateAndCreateProfiles(vcd, policyTypes,
                        DesktopTracker.getInstance().getClusterGuid());
            } else {
                profileMap = SPBMUtils.enumerateProfiles(vcd, policyTypes,
                        vcd.GetPoolManager().getDefaultStoragePolicy());
            }
        }
        return profileMap;
    }

    /**
     * Builds Provisioning spec for Os disk
     * @param dsMoid datastore moiid
     * @param vcId vc unique id
     * @param osProfileID OS disk Id
     * @return
     */
    public static ProvisioningDiskSpec buildOsDiskProvisioningSpec(String dsMoid, String vcId, String osProfileID)
                                                                    throws NotInCacheException {
        // Reads the datastore's summary type from the vCenter cache and turns it into a delta disk
        // format with a grain size of 4. For example, a VVOL datastore gives Native. The profile
        // ID is set only when one is given, and a datastore not in the cache throws
        // NotInCacheException.
        CachedDatastore cachedDS = CachedDatastore.get(vcId, dsMoid);
        String datastoreType = cachedDS.getSummaryType();

        // map the datastoreType string into correct enum value
        DiskInfo.DeltaDiskFormatInfo.DeltaDiskFormat format = getDeltaDiskFormat(datastoreType);

        // os disk spec
        ProvisioningDiskSpec diskSpec = new ProvisioningDiskSpec();
        diskSpec.diskType = DiskInfo.DiskType.OS_PERSISTENT;
        DiskInfo.DeltaDiskFormatInfo formatInfo = new DiskInfo.DeltaDiskFormatInfo();
        formatInfo.deltaDiskFormat = format;
        formatInfo.grainSize = 4;
        diskSpec.deltaDiskFormat = formatInfo;
        if (osProfileID != null) {
            diskSpec.diskProfileId = osProfileID;
        }
        return diskSpec;
    }

    /**
     * Describes a new user disk to create. For a VM named "vm1" and mount point "D" the disk name
     * is "vm1-user_disk-D-<random UUID>.vmdk", and the random UUID keeps names from repeating
     * across calls. The size is passed through in whatever unit the caller uses.
     */
    public static ProvisioningDiskSpec buildUserDiskProvisioningSpec(String dsMoid, String vcId,
                                                                     String mountPoint, long diskSize,
                                                                     VmInformation vmInfo)
                                                                    throws NotInCacheException {
        ProvisioningDiskSpec uddSpec = new ProvisioningDiskSpec();
        uddSpec.diskType = DiskInfo.DiskType.USER_DISK;

        uddSpec.deltaDiskFormat = getDeltaDiskFormatInfo(dsMoid, vcId);

        DiskInfo.AttachableDiskInfo attachableDiskInfo = new DiskInfo.AttachableDiskInfo();
        DiskInfo.NewAttacheableDiskInfo newAttacheableDiskInfo = new DiskInfo.NewAttacheableDiskInfo();
        attachableDiskInfo.mountPoint = mountPoint;
        newAttacheableDiskInfo.diskSize = diskSize;
        newAttacheableDiskInfo.diskName = String.format("%s-user_disk-%s-%s.vmdk",
                                                     vmInfo.getName(), mountPoint, UUID.randomUUID());
        attachableDiskInfo.newDiskInfo = newAttacheableDiskInfo;

        uddSpec.attachableDiskInfo = attachableDiskInfo;
        return uddSpec;
    }

    /**
     * Looks up the VM's data disk by the ID in its operation flags and describes it as an existing
     * disk to attach, with mount point "*". The delta format is taken from the pool's first OS
     * datastore path in the disk's vCenter. If the disk is not found, the returned spec has none
     * of its fields set.
     */
    public static ProvisioningDiskSpec buildUserDiskAttachSpec(VmInformation vmInfo, PoolInformation poolInfo) throws Exception{
        ProvisioningDiskSpec attachDiskSpec = new ProvisioningDiskSpec();
        DataDisk disk = AdamDataDiskManager.getInstance().getById(VDIContextFactory.defaultVDIContext(),
                       vmInfo.getSviOperationFlags().getDataDiskId());
        if ( disk != null) {
            DiskInfo.AttachableDiskInfo attachableDiskInfo = new DiskInfo.AttachableDiskInfo();
            attachableDiskInfo.mountPoint = "*";

            String vcId  = Util.nameFromDn(disk.getVcDN());
            String dsMoid  = DatastoreSelectorCached25.getDatastoreMoidByPath(getPoolDataStorePath(poolInfo), vcId);
            attachDiskSpec.deltaDiskFormat = getDeltaDiskFormatInfo(dsMoid, vcId);

            attachableDiskInfo.existingDiskInfo = buildExistingDiskinfo(disk);

            attachDiskSpec.diskType = DiskInfo.DiskType.USER_DISK;
            attachDiskSpec.attachableDiskInfo = attachableDiskInfo;
        }

        return attachDiskSpec;
    }

    /**
     * Describes the VM's operation data disk for detaching. The target datastore is the archive
     * datastore named in the operation flags when that path is non-empty, or else the pool's first
     * OS datastore path. If the disk is not found, the spec is returned with detachableDiskInfo
     * unset.
     */
    public static DetachDiskSpec buildUserDiskDetachSpec(VmInformation vmInfo, PoolInformation poolInfo) throws Exception {

        DetachDiskSpec detachDiskSpec = new DetachDiskSpec();
        DataDisk disk = vmInfo.getAdamDataDiskById(vmInfo.getSviOperationFlags().getDataDiskId());
        String datastorePath = vmInfo.getSviOperationFlags().getArchiveDatastorePath();
        String dsName = null;
        // The name sits between the leading bracket and the first closing bracket: "[dsA]
        // vm/disk.vmdk" gives "dsA". That name is then resolved with getMoidFromName, while the
        // pool fallback path is resolved as a whole path.
        if (!datastorePath.isEmpty()) {
            dsName = datastorePath.substring(1, datastorePath.indexOf("]"));
        } else {
            datastorePath = getPoolDataStorePath(poolInfo);
        }

        if ( disk != null) {
            DiskInfo.DetachableDiskInfo detachableDiskInfo = new DiskInfo.DetachableDiskInfo();
            detachableDiskInfo.datastoreMoid = (dsName != null) ?
                    DatastoreSelectorCached25.getMoidFromName(dsName, Util.nameFromDn(disk.getVcDN())) :
                    DatastoreSelectorCached25.getDatastoreMoidByPath(datastorePath, Util.nameFromDn(disk.getVcDN()));
            detachableDiskInfo.existingDiskInfo = buildExistingDiskinfo(disk);
            detachDiskSpec.detachableDiskInfo = detachableDiskInfo;
        }
        return detachDiskSpec;

    }

    /**
     * Produces one existing user-disk spec per data disk recorded for the VM, in list order. A
     * null disk list gives an empty list, never null.
     */
    public static List<ExistingDiskSpec> buildUserDiskResyncSpec(VmInformation vmInfo) {
        List<DataDisk> dataDisks = vmInfo.getAllAdamDataDisks();

        if (dataDisks == null) {
            return new ArrayList<>();
        }

        return dataDisks.stream().map(NgvcHelper::buildExistingDiskSpec)
                .collect(Collectors.toList());
    }

    private static ExistingDiskSpec buildExistingDiskSpec(DataDisk dataDisk) {
        ExistingDiskSpec existingDiskSpec = new ExistingDiskSpec();

        existingDiskSpec.diskType = DiskInfo.DiskType.USER_DISK;
        existingDiskSpec.existingDiskInfo = buildExistingDiskinfo(dataDisk);

        return existingDiskSpec;
    }

    /**
     * Copies only the disk name and datastore path; the disk type is set by the calling builder.
     */
    private static DiskInfo.ExistingDiskInfo buildExistingDiskinfo(DataDisk dataDisk) {
        DiskInfo.ExistingDiskInfo existingDiskInfo = new DiskInfo.ExistingDiskInfo();

        existingDiskInfo.diskName = dataDisk.getName();
        existingDiskInfo.diskPath = dataDisk.getDatastorePath();

        return existingDiskInfo;
    }

    /**
     * Same datastore-type-to-format mapping and grain size of 4 as the OS disk spec, shared by the
     * user-disk attach and create builders. A datastore missing from the cache throws
     * NotInCacheException.
     */
    private static DiskInfo.DeltaDiskFormatInfo getDeltaDiskFormatInfo(String dsMoid, String vcId)
                                                                       throws NotInCacheException{
        CachedDatastore cachedDS = CachedDatastore.get(vcId, dsMoid);
        String datastoreType = cachedDS.getSummaryType();

        // map the datastoreType string into correct enum value
        DiskInfo.DeltaDiskFormatInfo.DeltaDiskFormat format = getDeltaDiskFormat(datastoreType);

        // user disk spec
        DiskInfo.DeltaDiskFormatInfo uddDiskInfo = new DiskInfo.DeltaDiskFormatInfo();
        uddDiskInfo.deltaDiskFormat = format;
        uddDiskInfo.grainSize = 4;

        return uddDiskInfo;
    }

    /**
     * Returns the path of the first pool datastore that holds OS disks, that is one typed OS or
     * Both, in list order. It returns null when there is none.
     */
    private static String getPoolDataStorePath(PoolInformation poolInfo) {
         return poolInfo.getSviDatastores().stream().
                 filter(dataStore -> dataStore.getDiskType() == SVIDatastore.DiskType.OS  ||
                         dataStore.getDiskType() == SVIDatastore.DiskType.Both).
                 findFirst().map(SVIDatastore::getPath).orElse(null);
    }

    /**
     * VSAN maps to RedoLog and VVOL maps to Native. Every other recognized type, such as VMFS or
     * NFS, gets SeSparse.
     */
    private static DiskInfo.DeltaDiskFormatInfo.DeltaDiskFormat getDeltaDiskFormat(String datastoreType) {
        DiskInfo.DeltaDiskFormatInfo.DeltaDiskFormat format;
        // set the delta disk format appropriately for storage type
        switch(DatastoreType.getType(datastoreType)) {
            case VSAN:
                format = DiskInfo.DeltaDiskFormatInfo.DeltaDiskFormat.RedoLog;
                break;
            case VVOL:
                format = DiskInfo.DeltaDiskFormatInfo.DeltaDiskFormat.Native;
                break;
            default:
                format = DiskInfo.DeltaDiskFormatInfo.DeltaDiskFormat.SeSparse;
        }
        return format;
    }

    /**
     * Create advanced configurations
     * @param vcd virtual center driver
     * @param poolInfo pool information
     * @param vmInfo vm instance information
     * @param rpMoid resource pool managed object id
     * @return
     */
    public static AdvancedConfigurationSpec buildAdvancedConfigurationSpecForCloning(VirtualCenterDriver vcd,
                                                                              PoolInformation poolInfo,
                                                                              VmInformation vmInfo,
                                                                              String rpMoid)
                                                                              throws NotInCacheException {
        // Starts from the priming configuration for the pool's current parent VM, then adds the
        // per-VM settings: machine-identity entries, the managed flag, vGPU settings, shutdown
        // cleanup, post-sync and power-off scripts, and a shutdown timeout. Extra-config entries
        // are merged into configMap last, so they replace any earlier value with the same key.
        String masterVmMoid = poolInfo.getCurrentImage().getParentVmMOID();
        AdvancedConfigurationSpec advConfigs =
                buildAdvancedConfigurationSpecForPriming(vcd, masterVmMoid, poolInfo, vmInfo.getVmPath(), rpMoid);

        // The map from getMachineIdExtraConfig gets further entries written into it directly, so
        // it must be a mutable map.
        Map<String, String> extraConfig = vcd.getMachineIdExtraConfig(vmInfo, null);
        extraConfig.put("guestinfo.inter-agent.view.managed", "1");
        addVGPUConfiguration(poolInfo, extraConfig, vmInfo);

        extraConfig.put(CLEANUP_ON_SHUTDOWN, "1");
        if (StringUtils.isNotEmpty(poolInfo.getPostSyncScriptAndParams())) {
            extraConfig.put(VIEW_POST_SYNC_SCRIPT, poolInfo.getPostSyncScriptAndParams());
        }
        if (StringUtils.isNotEmpty(poolInfo.getPowerOffScriptAndParams())) {
            extraConfig.put(VIEW_POWER_OFF_SCRIPT, poolInfo.getPowerOffScriptAndParams());
        }

        // This value goes into configMap right away. An extra-config entry with the same key,
        // merged afterwards, would replace it.
        if (vcd.getMaxPerfForSingleGpuProfile() != null) {
            advConfigs.configMap.put("cloneprep.vgpu.single.profile.max.performance",
                                   vcd.getMaxPerfForSingleGpuProfile().toString());
        }

        // Update shutdown timeout value during resync operation
        long shutdownTimeoutInMS = vcd.getGuestOsShutdownToolsTimeout();
        // The timeout is written only when it differs from 120,000 ms. It is converted from
        // milliseconds to whole minutes, so 300,000 ms gives "5" and 90,000 ms rounds down to "1".
        if (shutdownTimeoutInMS != 120000L) {
            extraConfig.put("cloneprep.resync.shutdown.wait.timeout",
                            Long.toString((shutdownTimeoutInMS / 60) / 1000));
        }

        advConfigs.configMap.putAll(extraConfig);
        return advConfigs;
    }

    /**
     * Create advanced configurations
     * @param vcd virtual center driver
     * @param masterVmMoid master vm managed object id
     * @param poolInfo pool information
     * @return
     */
    private static AdvancedConfigurationSpec buildAdvancedConfigurationSpecForPriming(VirtualCenterDriver vcd,
                                                              String masterVmMoid, PoolInformation poolInfo,
                                                              String vmPath, String rpMoid) throws NotInCacheException {
        // vm version
        AdvancedConfigurationSpec advConfigs =  new AdvancedConfigurationSpec();
        // Reads the hardware version and guest ID of the parent VM from the vCenter cache and
        // rethrows a cache miss after logging it. HPET and screen-DMA entries and the Linux marker
        // form the extra config. The replica CBRC, vTPM and full-clone-template flags go straight
        // into configMap, and the extra config is merged last so it wins on the same key.
        advConfigs.configMap = new HashMap<>();
        String vmVersion = null;
        String guestId = null;
        try {
            CachedVirtualMachine masterVm = CachedVirtualMachine.get(vcd.getName(), masterVmMoid);
            vmVersion = masterVm.getConfigVersion();
            guestId = masterVm.getGuestId();
            // The guest ID reported by the running guest is preferred. When it is absent, the
            // configured guest ID is used so the Linux check below still has a value.
            if (guestId == null) {
                guestId = masterVm.getConfigGuestId();
            }
        } catch (NotInCacheException e) {
            log.error("Master vm " + masterVmMoid + " not present in cache");
            throw e;
        }

        Map<String, String> extraConfig = new HashMap<>();
        extraConfig.putAll(vcd.getHpetExtraConfig(poolInfo.getName(), vmPath, vmVersion, "true"));
        extraConfig.putAll(vcd.getScreenDmaExtraConfig(true));

        // The Linux marker is added only when the guest ID matches one of the IDs loaded from the
        // properties file; an empty set never matches.
        if (linuxOsGuestIdsSet.contains(guestId)) {
            log.debug("This is a linux based VM. Setting cloneprep.os.linux in extraConfig.");
            extraConfig.put("cloneprep.os.linux", "true");
        }

        if (vcd.getFailReplicaOnCbrcMonf()) {
            advConfigs.configMap.put("cloneprep.replica.cbrc.monf.fail", Boolean.TRUE.toString());
        }

        if (poolInfo.isAddVirtualTPM()) {
            advConfigs.configMap.put("cloneprep.vtpm.enabled", Boolean.TRUE.toString());
        }

        if (PoolManager.GetPoolManager().getFullCloneTemplate()) {
            advConfigs.configMap.put("cloneprep.template.fullclone", Boolean.TRUE.toString());
        }

        advConfigs.configMap.putAll(extraConfig);
        return advConfigs;
    }

    /**
     * Build guest customization spec
     * @param poolInfo pool information
     * @param image image deployed on the pool
     * @return
     */
    public static GuestCustomizationSpec buildGuestCustomizationSpec(PoolInformation poolInfo , DesktopPool.Image image) {
        // Returns a sysprep spec with Microsoft sysprep domain join, or null when sysprep domain
        // join does not apply. When an image is passed, only its customization strategy is
        // checked. With a null image, the pool's pending image decides, and a pool with no pending
        // image gets null.
        GuestCustomizationSpec guestCustSpec = null;
        boolean bSysprepDomainJoinEnabled = false;
        if (image != null) {
            if (CustomizationStrategy.fromString(image.getCustomizationStrategy()).equals(CustomizationStrategy.SYSPREP_DOMAIN_JOIN)) {
                bSysprepDomainJoinEnabled = true;
            }
        } else {
            // For a pending image, a CPE-provisioned pool with the sysprep strategy qualifies
            // directly. Otherwise a pending image that names a customization spec falls back to
            // the global or pool sysprep setting.
            DesktopPool.Image pendingImage = poolInfo.getPendingImage();
            if (pendingImage != null) {
                if (poolInfo.isCpeProvisioned() &&
                    CustomizationStrategy.fromString(pendingImage.getCustomizationStrategy())
                            == CustomizationStrategy.SYSPREP_DOMAIN_JOIN) {
                    bSysprepDomainJoinEnabled = true;
                } else if (pendingImage.getVmTemplateCustomizeSpec() != null) {
                    bSysprepDomainJoinEnabled = isSysprepDomainJoinEnabled(poolInfo);
                }
            }
        }
        if (bSysprepDomainJoinEnabled) {
            guestCustSpec = new GuestCustomizationSpec();
            guestCustSpec.custType = GuestCustomizationSpec.CloneCustomizationType.SYSPREP;
            guestCustSpec.joinType = GuestCustomizationSpec.DomainJoinType.MICROSOFT_SYSPREP;
        }
        return guestCustSpec;
    }

    /**
     * Looks only at the pending-image path, because null is passed as the image, and returns null
     * when no sysprep spec results.
     */
    public static CustomizationStrategy determineCustomizationStrategy(PoolInformation poolInfo) {
        GuestCustomizationSpec guestCustSpec = buildGuestCustomizationSpec(poolInfo, null);
        if (guestCustSpec == null) {
            return null;
        }
        return CustomizationStrategy.determineCustomizationStrategy(guestCustSpec);
    }

    /**
     * A null PoolManager skips the global check, and a null pool then gives false.
     */
    public static boolean isSysprepDomainJoinEnabled(PoolInformation poolInfo) {
        PoolManager poolManager = PoolManager.GetPoolManager();
        // the global setting takes precedence over the pool setting
        if (poolManager != null && poolManager.isSysprepDomainJoinEnabled()) {
            return true;
        }
        return (poolInfo != null) ? poolInfo.isSysprepDomainJoinEnabled() : false;
    }

    /**
     * Does nothing when GRID is disabled for the pool. The profile comes from the compute profile
     * of the image the VM uses, falling back to the pool's "vgpu.Profile" extra-config entry.
     * Entries are added to extraConfig only when the profile is non-blank; the RAM threshold is
     * added only when it is non-empty.
     */
    public static void addVGPUConfiguration(PoolInformation poolInfo, Map<String, String> extraConfig, VmInformation vmInfo){

        Boolean gridEnabled = poolInfo.isGRIDEnabled();
        if(!gridEnabled){
            return;
        }
        DesktopPool.Image currentImage = null;
        try{
            // A failure to work out the VM's image is logged and not rethrown, so the method
            // continues with no image and relies on the pool extra-config fallback.
            currentImage = determineResyncImage(poolInfo, vmInfo);
        } catch(Exception e){
            log.error("Error while determining image for pool: {}. ", poolInfo.getName(), e);
        }
        String vgpuProfile = null;
        if(currentImage != null){
            vgpuProfile = getVgpuProfile(currentImage.getComputeProfile());
        }
        if (vgpuProfile == null) {
            log.debug("No vGPU profile found in compute profile. Checking pool extra config: {}", poolInfo.getName());
            Map<String, String> poolExtraConfig = poolInfo.getExtraConfig();
            if (poolExtraConfig != null) {
                vgpuProfile = poolExtraConfig.get(POOL_CONFIG_PROFILE_KEY);
            }
        }
        if (vgpuProfile != null && !vgpuProfile.trim().isEmpty()) {
            extraConfig.put("cloneprep.vgpu.enabled", gridEnabled.toString());
            extraConfig.put("cloneprep.vgpu.profile.id", vgpuProfile);
            String ramThreshold = poolInfo.getVgpuRamThreshold();
            if (StringUtils.isNotEmpty(ramThreshold)) {
                extraConfig.put("cloneprep.vgpu.ram.threshold", ramThreshold );
            }
        }
    }

    /**
     * Goes from the resource pool to its owning compute resource and returns that resource's host
     * IDs from the vCenter cache. A cache miss at either step gives null.
     */
    private static List<String> getHosts(VirtualCenterDriver vcd, String rpMoid) {
        try {
            CachedResourcePool rp = CachedResourcePool.get(vcd.getName(), rpMoid);
            CachedComputeResource compute = CachedComputeResource.get(vcd.getName(),
                    rp.getOwnerMoid());
            return compute.getHostMoids();
        } catch (NotInCacheException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Return the fault from the RequestProgress
     * @param progress instance of request progress
     * @return
     */
    public static Fault getFault(RequestProgress progress) {
        // Only a FAILED request carries a fault here. The top-level fault is preferred, then the
        // fault of the first clone-progress entry. Any other state, or a failure with neither
        // fault set, gives null.
        if (progress.state == RequestProgress.RequestProgressState.FAILED) {
            return (progress.fault != null ) ?
                    (progress.fault)
                   : ((ArrayUtils.isNotEmpty(progress.cloneProgress) ? progress.cloneProgress[0].fault : null));
        }
        return null;
    }

    /**
     * Wait for the request to complete
     * @param ngvcService instance of clonePrepService
     * @param requestId request id
     * @param poolInfo pool information
     * @param timeout timeout to fetch request progress
     * @return
     * @throws ClonePrepInvalidParamFault
     * @throws ClonePrepProgressTimeoutFault
     * @throws ClonePrepFault
     */
    public static RequestProgress waitForRequestToComplete(ClonePrepService ngvcService, String requestId,
                                                            PoolInformation poolInfo, long timeout)
                                                            throws ClonePrepInvalidParamFault, ClonePrepProgressTimeoutFault,
                                                                    ClonePrepFault {
        // Long-polls the service and passes the last version seen, so each reply can report a
        // newer state. The loop runs while the state is RUNNING and returns the last progress
        // received, even when that is FAILED or CANCELLED. A positive timeout caps the total wait
        // and is checked before each poll; a timeout of 0 or less puts no cap on the loop and
        // passes a per-call wait of 0.
        int hasVersion = 0;
        RequestProgress.RequestProgressState state = RequestProgress.RequestProgressState.RUNNING;

        // ClonePrepProgressTimeoutFault will be thrown after this time.
        int waitTime = 0;
        if (timeout > 0L) {
            waitTime = DEFAULT_WAIT_TIME_FOR_REQUEST_PROGRESS_SECS;
        }
        long startTime = System.currentTimeMillis();
        RequestProgress progress = null;

        int previousProgress = 0;
        long previousUpdateTime = startTime;
        while (state == RequestProgress.RequestProgressState.RUNNING) {
            if ( timeout > 0L && (System.currentTimeMillis() - startTime) > timeout) {
                throw new ClonePrepProgressTimeoutFault("Timed out waiting for operation to complete. Total time waited " +
                        (timeout/ONE_MINUTE_IN_MS) + " mins");
            }
            // A per-poll timeout is treated as "no news yet" unless the whole budget has been used
            // up. In that case progress keeps its value from the previous reply, so the loop polls
            // again with the same state and version.
            try{
                progress = ngvcService.getRequestProgress(requestId, hasVersion, waitTime);
            } catch (ClonePrepProgressTimeoutFault ex) {
                // If the entire time has elapsed, rethrow the progress timeout fault.  otherwise, continue waiting
                if ((System.currentTimeMillis() - startTime) > timeout) {
                    throw new ClonePrepProgressTimeoutFault("Timed out waiting for operation to complete. Total time waited " +
                            (timeout/ONE_MINUTE_IN_MS) + " mins");
                }
            }
            if ( progress != null ) {
                log.debug("Progress report update for " + progress.requestId + " : version=" + progress.version +
                          " : " + progress.state + " : " + progress.overallPercentage + "%");

                state = progress.state; // if succeeded, the while loop will exit and return
                hasVersion = progress.version;

                // For PRIME requests the pool's pending-image progress is pushed on a change of at
                // least 5 points, or at least 1 point once more than a minute has passed since the
                // last push. From 10%: 13% after 30 s is held back, 15% is pushed, and 11% after
                // 70 s is pushed.
                int progressDiff = Math.abs(previousProgress - progress.overallPercentage);
                if (progress.requestType == RequestType.PRIME) {
                    if ( progressDiff >= 5 || (progressDiff >= 1 &&
                                              (System.currentTimeMillis() - previousUpdateTime) > ONE_MINUTE_IN_MS ) ) {
                        poolInfo.updatePendingImageProgress(progress.overallPercentage);
                        previousProgress = progress.overallPercentage;
                        previousUpdateTime = System.currentTimeMillis();
                    }
                }

            }
        }

        return progress;
    }

    /**
     * Initiate delete on Ngvc
     * @param vcd virtual center driver
     * @param poolInfo pool information
     * @param vmInfo vm instance information
     * @throws VmException25
     */
    public static void deleteVmFromNgvc(VirtualCenterDriver vcd, PoolInformation poolInfo,
                                    VmInformation vmInfo) throws VmException25 {
        // Builds a deletion request for the VM's single clone with vCenter and AD connections and
        // the guest-customization spec for the VM's image. A detach-disk action is added when the
        // VM's user disk should be kept. The method waits up to DELETE_TIMEOUT_MS and, on success,
        // records the disk outcome in LDAP. Every exception, including the ones raised inside,
        // reaches the caller wrapped in a VmException25 that starts with "Caught exception
        // deleting VM".
        long taskStarted = TimeUtil.getElapsedTimeMillis();
        try {
            CloneDeleteSpec deleteSpec = new CloneDeleteSpec();
            deleteSpec.vcConnSpec = NgvcHelper.buildVcConnectionSpec(vcd);
            deleteSpec.adConnSpec = NgvcHelper.buildAdConnectionSpec(poolInfo);
            // The AD computer account is kept only when the server pool flags have
            // "ReuseComputerAccount" set to "true". A missing key gives Boolean.valueOf(null),
            // which is false, and the account is deleted.
            if (poolInfo.getServerPoolFlagsMap().isEmpty() == false) {
                deleteSpec.preserveAdAccount = Boolean.valueOf(poolInfo.getServerPoolFlagsMap().get("ReuseComputerAccount"));
            } else {
                //Default is to delete Active directory account for the VM
                deleteSpec.preserveAdAccount = false;
            }
            deleteSpec.cloneUUIDs = new String[]{vmInfo.getSviCloneId()};
            // Only a warning is logged. A null image makes buildGuestCustomizationSpec decide from
            // the pool's pending image instead.
            DesktopPool.Image vmCurrentImage = getCurrentImageForVM(vmInfo);
            if (vmCurrentImage == null) {
                log.warn("Failed to determine current image for VM {} during deletion", vmInfo.getName());
            }
            deleteSpec.guestCustSpec = NgvcHelper.buildGuestCustomizationSpec(poolInfo, vmCurrentImage);

            ClonePrepService ngvcService = ServiceFactory.getInstance().getCloneService();

            if (vmInfo.isDetachUdd()) {
                PersistentDiskActionSpec diskActionSpec = new PersistentDiskActionSpec();
                diskActionSpec.detachDiskSpec = NgvcHelper.buildUserDiskDetachSpec(vmInfo, poolInfo);
                deleteSpec.diskActionSpec =  diskActionSpec;
            }

            String requestId = ngvcService.deleteClones(deleteSpec, null);
            RequestProgress progress = NgvcHelper.waitForRequestToComplete(ngvcService, requestId,
                                                                        poolInfo, DELETE_TIMEOUT_MS);
            // On any final state other than SUCCEEDED, the detach check runs first and throws its
            // own message if the disk is still attached. Otherwise the service fault's type and
            // message, or an unknown-error text, become the exception message.
            if (progress.state != RequestProgress.RequestProgressState.SUCCEEDED) {
                Fault fault = progress.fault;
                handleDetachDiskFailure(vmInfo);
                if (fault != null) {
                    String msg = "Deletion of VM " + vmInfo.getName() + " has failed - " +
                                  fault.type + ": " + fault.message;
                    log.error(msg);
                    if (log.isDebugEnabled()) {
                        log.debug(msg + " : " + fault.stackTrace);
                    }
                    throw new VmException25(msg);
                } else {
                    throw new VmException25("Deletion of VM " + vmInfo.getName() +
                                " has failed - Unknown provisioning error");
                }
            } else {
                // After a successful delete, a detached disk is marked in LDAP with the datastore
                // it was detached to. When no detach was requested, the VM's user-disk entries are
                // removed.
                if (vmInfo.isDetachUdd()) {
                    DiskInfo.DetachableDiskInfo detachableDiskInfo = deleteSpec.diskActionSpec.detachDiskSpec.detachableDiskInfo;
                    if (detachableDiskInfo != null) {
                        vmInfo.markUddAsDetachedInLDAP(detachableDiskInfo.datastoreMoid);
                    }
                } else {
                    vmInfo.removeUddsFromLdap();
                }
            }

            if (profilingLog.isDebugEnabled()) {
                profilingLog.debug(ProfilingLog.message("CloneDeletion",
                                                         "VmPath", vmInfo.getVmPath(),
                            TimeUtil.getElapsedTimeMillis() - taskStarted));
            }
        } catch (Exception e) {
            String msg = "Caught exception deleting VM " + vmInfo.getName() + ". " + e.getMessage();
            log.error(msg);
            if (log.isDebugEnabled()) {
                log.debug(msg + " : ", e);
            }
            throw (new VmException25(msg));
        }
    }

    /**
     * Applies only when a detach was requested. It throws when the VM's operation data disk still
     * exists and is not typed UNATTACHED, and returns normally when the disk is missing.
     */
    private static void handleDetachDiskFailure(VmInformation vmInfo) throws Exception{
        // a disk that was meant to be detached but is still attached means the detach failed
        if (vmInfo.isDetachUdd()) {
            DataDisk disk = vmInfo.getSviOperationAdamDataDisk();
            if (disk != null && disk.getDiskType() != DataDisk.DataDiskType.UNATTACHED) {
                String msg = "Detaching a disk " + disk.getName() + " from the VM " + vmInfo.getName() + " has failed.";
                log.error(msg);
                throw (new VmException25(msg));
            }
        }
    }

    /**
     * Initiate pool unpriming on Ngvc
     * @param ngvcService clonePrepService
     * @param poolInfo pool information
     * @param vcd virtual center driver
     * @param image image
     */
    public static RequestProgress unprimeWithRetry(ClonePrepService ngvcService, PoolInformation poolInfo,
                                     VirtualCenterDriver vcd, DesktopPool.Image image, boolean isPartialUnprime,
                                     String initiatingOp){
        // Stops early on the first SUCCEEDED attempt, otherwise it tries MAX_RETRY_COUNT times in
        // total. Only the last attempt's progress is returned and logged as a success or failure
        // event. A RUNNING or other final state logs no event.
        int count = 0;
        RequestProgress unprimeProgress;
        do {
            if (count > 0) {
                try {
                    Thread.sleep(WAIT_BEFORE_RETRY_MS);
                } catch (InterruptedException e) {
                }
            }
            unprimeProgress = NgvcHelper.unprime(ngvcService, poolInfo, vcd, image, isPartialUnprime);

            if (unprimeProgress.state == RequestProgress.RequestProgressState.SUCCEEDED) {
                break;
            }
            count++;
        } while (count < MAX_RETRY_COUNT);
        switch (unprimeProgress.state) {
            case SUCCEEDED :
                log.info("Successfully {} unprimed pool {}", isPartialUnprime?"partially":"fully",
                        poolInfo.getName());
                logImageEvent(EventType.BROKER_PROVISIONING_UNPUBLISH_IMAGE_SUCCESS,
                        poolInfo.getName(), initiatingOp, image.toString());
                break;
            case FAILED:
            case CANCELLED:
                log.warn("{} Unpriming for pool failed {}", isPartialUnprime?"Partial":"Full", poolInfo.getName());
                logImageEvent(EventType.BROKER_PROVISIONING_UNPUBLISH_IMAGE_FAILED,
                        poolInfo.getName(), initiatingOp, image.toString());
                break;
            default:
                break;
        }
        return unprimeProgress;
    }

    /**
     * Never throws. Spec building, submission and timeout errors are all turned into a FAILED
     * progress by buildRequestProgress. A FAILED or CANCELLED result from the service is logged
     * with its fault and returned as it is.
     */
    private static RequestProgress unprime(ClonePrepService ngvcService, PoolInformation poolInfo,
                                            VirtualCenterDriver vcd, DesktopPool.Image image,
                                            boolean isPartialUnprime) {
        RequestProgress progress;
        try {
            ResourcePrimingSpec unprimeSpec = buildResourceUnprimingSpec(poolInfo, vcd, image, isPartialUnprime);
            String requestId = ngvcService.unprimeResources(unprimeSpec, null);
            // The unprime budget comes from the driver in milliseconds, unlike priming, which
            // converts a pool-manager value in minutes.
            long primingTimeoutMS = vcd.getUnprimeImageTimeoutMillisec();
            try {
                progress
                        = NgvcHelper.waitForRequestToComplete(ngvcService, requestId,
                        poolInfo, primingTimeoutMS);
            } catch ( ClonePrepProgressTimeoutFault e) {
                throw e;
            }

            switch(progress.state) {
                case FAILED:
                case CANCELLED:
                    {
                        Fault fault = getFault(progress);
                        if (fault != null) {
                            String msg = String.format("Unprime of pool %s has failed. - %s: %s",
                                            poolInfo.getName(), fault.type, fault.message);
                            log.error(msg);
                            if (log.isDebugEnabled()) {
                                log.debug("{} : {}", msg, fault.stackTrace);
                            }
                        } else {
                            log.error("Unprime of pool {} has failed. - Unknown unpriming error",
                                    poolInfo.getName());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
         catch (Exception e) {
            String msg = String.format("Unprime of pool %s has failed %s", poolInfo.getName(), e.getMessage());
            log.error(msg);
            if (log.isDebugEnabled()) {
                log.debug(msg, e);
            }
            progress = buildRequestProgress(e);
        }
        return progress;
    }

    /**
     * Initiate pool priming on Ngvc
     * @param ngvcService clonePrepService
     * @param poolInfo pool information
     * @param vcd virtual center driver
     */
    public static RequestProgress prime(ClonePrepService ngvcService, PoolInformation poolInfo, VirtualCenterDriver vcd,
                                        String initiatingOp) {

        // Submits a priming request for the pool's pending image and waits for it. A publish
        // success or failure event is logged from the final state, and any exception becomes a
        // FAILED progress with a failure event instead of being thrown. The failure event reads
        // the pending image, so the pool must still have one at that point.
        RequestProgress progress;
        try {
            ResourcePrimingSpec primeSpec = buildResourcePrimingSpec(poolInfo, vcd);
            String requestId = ngvcService.primeResources(primeSpec, null);
            // The pool manager's publish timeout is in minutes, so a value of 90 gives 90 × 60 ×
            // 1000 = 5,400,000 ms as the total wait.
            int primingTimeoutMS = vcd.GetPoolManager().getPublishImageTimeoutMins() * 60 * 1000;
            try {
                    progress
                            = NgvcHelper.waitForRequestToComplete(ngvcService, requestId,
                                                                  poolInfo, primingTimeoutMS);
            } catch ( ClonePrepProgressTimeoutFault e) {
                throw e;
            } finally {
                // Clears the pending-image progress whether the wait succeeds, times out or fails,
                // so the pool does not keep showing a stale percentage.
                poolInfo.updatePendingImageProgress(null);
            }

            switch (progress.state) {
                case FAILED:
                case CANCELLED:
                {
                    Fault fault = getFault(progress);
                    if (fault != null) {
                        String msg = String.format("Prime of pool %s has failed. - %s: %s",
                                poolInfo.getName(), fault.type, fault.message);
                        log.error(msg);
                        if (log.isDebugEnabled()) {
                            log.debug("{} : {}", msg, fault.stackTrace);
                        }
                    } else {
                        log.error("Prime of pool {} has failed. - Unknown priming error",
                                poolInfo.getName());
                    }
                    logImageEvent(EventType.BROKER_PROVISIONING_PUBLISH_IMAGE_FAILED,
                            poolInfo.getName(), initiatingOp, poolInfo.getPendingImage().toString());
                }
                break;
                case SUCCEEDED:
                {
                    logImageEvent(EventType.BROKER_PROVISIONING_PUBLISH_IMAGE_SUCCESS,
                            poolInfo.getName(), initiatingOp, poolInfo.getPendingImage().toString());
                }
                break;
                default:
            }
        } catch (Exception e) {
            String msg = String.format("Priming of pool %s has failed %s", poolInfo.getName(), e.getMessage());
            log.error(msg);
            if (log.isDebugEnabled()) {
                log.debug(msg, e);
            }
            progress = buildRequestProgress(e);
            logImageEvent(EventType.BROKER_PROVISIONING_PUBLISH_IMAGE_FAILED,
                    poolInfo.getName(), initiatingOp, poolInfo.getPendingImage().toString());
        }
        return progress;
    }

    /**
     * Build priming spec
     * @param poolInfo pool information
     * @param vcd virtual center driver
     */
    private static ResourcePrimingSpec buildResourcePrimingSpec(PoolInformation poolInfo, VirtualCenterDriver vcd) throws Exception {
        // Priming always uses the pool's pending image, not an image passed in.
        ResourcePrimingSpec primeSpec = buildResourceSpec(poolInfo, vcd, poolInfo.getPendingImage(), PrepOp.PRIMING);

        return primeSpec;
    }

    /**
     * build unpriming spec
     * @param poolInfo pool information
     * @param vcd virtual center driver
     * @param image image
     */
    private static ResourcePrimingSpec buildResourceUnprimingSpec(PoolInformation poolInfo, VirtualCenterDriver vcd,
                                                                  DesktopPool.Image image, boolean isPartialUnprime)
                                                                  throws Exception  {
        // The partial flag picks PARTIAL_UNPRIMING over UNPRIMING, which changes the cluster and
        // datastore choice and how missing resources are handled.
        ResourcePrimingSpec unprimeSpec = buildResourceSpec(poolInfo, vcd, image,
                      (isPartialUnprime) ? PrepOp.PARTIAL_UNPRIMING : PrepOp.UNPRIMING);
        return unprimeSpec;
    }

    /**
     * build resource spec
     * @param poolInfo pool information
     * @param vcd virtual center driver
     * @param image image
     */
    private static ResourcePrimingSpec buildResourceSpec(PoolInformation poolInfo, VirtualCenterDriver vcd,
                                                             DesktopPool.Image image, PrepOp op) throws Exception {
        // The steps run in order because later ones read earlier results. Compute comes before
        // storage-policy lookup, which needs its resource-pool ID. Storage comes before the OS
        // disk spec, which needs the first clone datastore. The remaining specs follow: master VM,
        // advanced config for priming only, machine name, networks, compute overrides and guest
        // customization.
        ResourcePrimingSpec resourceSpec = new ResourcePrimingSpec();

        resourceSpec.adConnSpec = NgvcHelper.buildAdConnectionSpec(poolInfo);
        resourceSpec.vcConnSpec = NgvcHelper.buildVcConnectionSpec(vcd);
        // A partial unprime with an unprimed cluster recorded targets that cluster's root resource
        // pool; every other case resolves the pool's own resource-pool path.
        if (op == PrepOp.PARTIAL_UNPRIMING && StringUtils.isNotEmpty(poolInfo.getUnprimedCluster())) {
            resourceSpec.computeSpec = buildComputeSpecForPartialUnprime(poolInfo.getUnprimedCluster(), vcd);
        } else {
            resourceSpec.computeSpec = NgvcHelper.buildComputeSpec(poolInfo.getVmResourcePool(), vcd, poolInfo, op);
        }

        resourceSpec.storageSpec = NgvcHelper.buildStorageSpec(poolInfo, vcd, op);

        // vSAN storage profiles are requested only when priming a vSAN pool. A null profile map
        // leaves the replica, clone and OS profile IDs unset. Persistent pools use the OS_DISK
        // policy for OS disks and other pools use OS_DISK_FLOATING.
        if (op == PrepOp.PRIMING && poolInfo.isUseVSAN()) {
            boolean isPersistent = poolInfo.getPoolType().isPersistent();
            Map<VsanPolicyUtil.ViewPolicyTypes, Profile> profileMap = getProfileMap(vcd, isPersistent,
                    resourceSpec.computeSpec.resourcePoolMoId);
            String osProfileID = null;
            if (profileMap != null) {
                resourceSpec.replicaProfileId = PendingOperation.getProfileID(profileMap, VsanPolicyUtil.ViewPolicyTypes.REPLICA_DISK);
                resourceSpec.cloneProfileId = PendingOperation.getProfileID(profileMap, VsanPolicyUtil.ViewPolicyTypes.VM_HOME);
                osProfileID = PendingOperation.getProfileID(profileMap, isPersistent ? VsanPolicyUtil.ViewPolicyTypes.OS_DISK : VsanPolicyUtil.ViewPolicyTypes.OS_DISK_FLOATING);
            }
            // Only the first clone datastore is looked at to pick the OS disk's delta format, so a
            // mixed set of datastore types is described by its first entry.
            resourceSpec.cloneDiskSpecs = new ProvisioningDiskSpec[] {
                    NgvcHelper.buildOsDiskProvisioningSpec(resourceSpec.storageSpec.cloneDatastoreMoIds[0],
                            vcd.getName(), osProfileID)};
        } else {
            resourceSpec.cloneDiskSpecs = new ProvisioningDiskSpec[] {
                    NgvcHelper.buildOsDiskProvisioningSpec(resourceSpec.storageSpec.cloneDatastoreMoIds[0],
                            vcd.getName(), null)};
        }
        resourceSpec.masterVmSpec = buildMasterVmSpec(image);
        // Only priming gets advanced configuration. It is read from the pending image's parent VM
        // and uses an empty VM path, while unprime specs leave advancedConfig unset.
        if (op == PrepOp.PRIMING) {
            // vmPath is not needed during priming
            resourceSpec.advancedConfig = buildAdvancedConfigurationSpecForPriming(vcd,
                                                                       poolInfo.getPendingImage().getParentVmMOID(),
                                                                       poolInfo,
                                                                      "",
                                                                       resourceSpec.computeSpec.resourcePoolMoId);
        }
        resourceSpec.itMachineName = poolInfo.getPrimingComputerAccount();

        // Can be null when no network labels resolve, and the spec then carries no network
        // override.
        resourceSpec.networkSpecs = buildNetworkSpecs(poolInfo, vcd);
        // Always a one-element array. Its element is null when the image has no usable compute
        // profile.
        resourceSpec.computeOrideSpecs =  new ComputeOverrideSpec[] {buildComputeOverrideSpec(image)};

        resourceSpec.guestCustSpec = buildGuestCustomizationSpec(poolInfo, image);

        if(log.isDebugEnabled() && resourceSpec.guestCustSpec != null) {
            log.debug("Preparing instant clone pool {} for {} operation with {} customization strategy.",
                      poolInfo.getName(),
                      op.toString(),
                      CustomizationStrategy.determineCustomizationStrategy(resourceSpec.guestCustSpec));
        }
        return resourceSpec;
    }

    /**
     * On-request pools size from the computed total of VMs. A pool whose pending image is held in
     * READY_HELD counts the VMs on the image the given VM resyncs to. Every other pool uses its
     * configured maximum. The provisioning scheme is converted from the pool's stored value.
     */
    public static SmartSpec buildSmartSpec(PoolInformation poolInfo, VmInformation vmInfo) throws Exception {
        SmartSpec smartSpec = new SmartSpec();
        // On-request pools take their size from the computed total of VMs.
        smartSpec.isRDSH = poolInfo.isAutomatedInstantCloneFarm();

        if (poolInfo.getPoolType().isOnRequest()) {
            smartSpec.poolSize = poolInfo.calculateTotalVMs();
        }

        else if (poolInfo.getPendingImage() != null && poolInfo.getPendingImage().getParentImageState() ==
                                                  DesktopPool.ImageState.READY_HELD) {
            DesktopPool.Image resyncImage = determineResyncImage(poolInfo, vmInfo);
            smartSpec.poolSize = poolInfo.getVmCountByImage(resyncImage);
        } else {
            smartSpec.poolSize = poolInfo.getVmMaximumCount();
        }
        smartSpec.provisioningScheme = ProvisioningScheme.getProvisioningScheme(poolInfo.getProvisionScheme());
        return smartSpec;
    }

    /**
     * Build compute override spec
     * @param computeImage image
     */

    public static ComputeOverrideSpec buildComputeOverrideSpec(DesktopPool.Image computeImage) throws Exception {
            // Reads only the first compute profile string. CPU, RAM and CORES_PER_SOCKET become
            // the CPU count, memory in MB and cores per socket, and a VGPU_PROFILE entry is
            // skipped. For example, "CPU=2,RAM=4096" gives 2 CPUs and 4096 MB. The method returns
            // null when no field was set, and also when any key is unknown or any value is not an
            // integer.
            ComputeOverrideSpec computeOrideSpec = new ComputeOverrideSpec();
            boolean profilePresent = false;

            if (computeImage.getComputeProfile() != null && !computeImage.getComputeProfile().isEmpty()) {
                String computeProfile = computeImage.getComputeProfile().get(0);
                try {
                    Map<String, String> profileMap = parseComputeProfile(computeProfile);
                    for (String specKey : profileMap.keySet()) {
                        String specDetailValue = profileMap.get(specKey);
                        switch (specKey) {
                            case CPU:
                                computeOrideSpec.numCPU = Integer.valueOf(specDetailValue);
                                profilePresent = true;
                                break;
                            case RAM:
                                computeOrideSpec.memoryInMB = Integer.valueOf(specDetailValue);
                                profilePresent = true;
                                break;
                            case CORES_PER_SOCKET:
                                computeOrideSpec.coresPerSocket = Integer.valueOf(specDetailValue);
                                profilePresent = true;
                                break;
                            case VGPU_PROFILE:
                                break;
                            default:
                                // An unknown key throws, and the catch below then discards the
                                // whole profile, including fields already set from earlier keys.
                                throw new Exception("Undefined compute profile identified");
                        }
                    }
                } catch (Exception e) {
                    // Parse errors, including Integer.valueOf on a value that parseComputeProfile
                    // stored as null, end up here and turn the result into null.
                    profilePresent = false;
                    log.debug("Failed to parse computeProfile {}, {}", computeProfile, e.toString());
                    log.warn("Setting computeOride spec to null for Master VM snapshot {}. {}",
                                        computeImage.getParentVMSnapshotPath(), e.toString());
                }
            }
            if (profilePresent == false) {
                computeOrideSpec = null;
            }
            return computeOrideSpec;
    }

    /**
     * Reads the networks of the compute resource that owns the pool's resource pool directly from
     * vCenter, then returns the first one whose name equals the label exactly. Every failure,
     * including a missing resource pool or an unreadable name, is logged and gives null, the same
     * as when no network has that name.
     */
    private static ManagedObjectReference getTargetNetworkFromLabelName(PoolInformation poolInfo, String labelName,
                                                                        VirtualCenterDriver vcd)
                                                                        throws Exception {
        try {
            ServiceConnection25 serviceConnection = vcd.getServiceConnection25();
            CachedResourcePool rp = CachedResourcePool.get(vcd.getName(), poolInfo.getRpMoid());
            ManagedObjectReference computeResourceMOR = new ManagedObjectReference();

            if (rp != null) {
                computeResourceMOR.setValue(rp.getOwnerMoid().toString());
                computeResourceMOR.setType("ComputeResource");

                Object networkMORArrayObj = serviceConnection.getProperty(computeResourceMOR, "network");

                if (!(networkMORArrayObj instanceof ArrayOfManagedObjectReference)) {
                    throw new VmException25("Could not get networks for compute resource moid " + computeResourceMOR.getValue());
                }
                List<ManagedObjectReference> networkMORArray =
                        ((ArrayOfManagedObjectReference) networkMORArrayObj).getManagedObjectReference();
                if (networkMORArray != null) {
                    for (ManagedObjectReference curNetworkMOR : networkMORArray) {
                        Object curNetworkNameObj = serviceConnection.getProperty(curNetworkMOR, "name");
                        if (!(curNetworkNameObj instanceof String)) {
                            throw new VmException25("Could not get the network name for network moid " + curNetworkMOR.getValue());
                        } else if (((String) curNetworkNameObj).equals(labelName)) {
                            return curNetworkMOR;
                        }
                    }
                }
            } else {
                throw new VmException25("Could not get ResourcePool " + poolInfo.getRpMoid() + " from CachedResourcePool");
            }
        }
        catch (Exception e) {
            log.error("Could not read networks on target cluster: " + e.getMessage());
        }

        return null;
    }

    /**
     * Build network spec object
     * @param poolInfo pool information
     * @param vcd virtual center driver
     */
    public static ResourceInfo.NetworkSpec[] buildNetworkSpecs(PoolInformation poolInfo, VirtualCenterDriver vcd)
                                                               throws Exception {
        // Makes one network spec for each resolvable label of each NIC, so a NIC with two
        // resolvable labels gives two specs. NICs with no labels, labels that do not resolve, and
        // networks of an unsupported type are skipped. Returns null, not an empty array, when the
        // pool has no labels or nothing resolves.
        List<ResourceInfo.NetworkSpec> networkSpecs = new ArrayList<>();
        Map<String, List<NetworkLabelSpec>> specMap = poolInfo.getNetworkLabelAssigner().getNetworkLabelSpecs();
        if (specMap == null || specMap.isEmpty()) {
            log.debug("No network labels defined for pool " + poolInfo.getName());
            return null;
        }
        for (Map.Entry<String, List<NetworkLabelSpec>> entry : specMap.entrySet()) {

            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                log.warn("Invalid NIC configuration for " + entry.getKey() + ", ignoring");
                continue;
            }

            String nicName = entry.getKey();
            log.debug("Processing NIC " + nicName);

            List<NetworkLabelSpec> labelSpecs = entry.getValue();
            for (NetworkLabelSpec labelSpec : labelSpecs) {
                log.debug("Building network spec for " + labelSpec.toString());
                ManagedObjectReference network = getTargetNetworkFromLabelName(poolInfo,labelSpec.getLabelName(), vcd);
                if (network == null) {
                    log.debug("Unable to get network for label " + labelSpec.getLabelName());
                    continue;
                }
                String type = network.getType();
                if (!(DVS_NETWORK_TYPE.equals(type) || OPAQUE_NETWORK_TYPE.equals(type) || STANDARD_SWITCH_NETWORK_TYPE.equals(type))) {
                    log.debug("Network type '" + type + "' is not supported, ignoring");
                    continue;
                }
                String networkMoid = network.getValue();

                log.debug("Using network " + labelSpec.getLabelName() + ", MOID=" + networkMoid +
                        ", NIC=" + nicName);

                ResourceInfo.NetworkSpec networkSpec = new ResourceInfo.NetworkSpec();
                networkSpec.networkMoId = networkMoid;
                networkSpec.nic = nicName;

                networkSpecs.add(networkSpec);
            }
        }

        if (networkSpecs.isEmpty()) {
            return null;
        }
        return networkSpecs.toArray(new ResourceInfo.NetworkSpec[networkSpecs.size()]);
    }

    /**
     * Build request progress instance for task failure
     * @param e throwable exception.
     * @return
     */
    protected static RequestProgress buildRequestProgress(Throwable e) {
        // Makes a local FAILED progress carrying a fatal server fault with the exception's message
        // and full stack trace, so callers handle thrown errors the same way as service failures.
        RequestProgress progress = new RequestProgress();
        progress.state = RequestProgress.RequestProgressState.FAILED;
        Fault fault = new Fault();

        fault.type = Fault.FaultType.SERVER_FAULT_FATAL;
        fault.message = e.getMessage();
        fault.stackTrace = ExceptionUtils.getStackTrace(e);
        progress.fault =  fault;
        return progress;
    }

    /**
     * Build and record event for image
     * @param eventType event type
     * @param poolId pool id
     * @param ngvcOp ngvc operation
     * @param imageStr image string
     */
    protected static void logImageEvent(EventType eventType, String poolId, String ngvcOp, String imageStr) {
        // Sends one event that records the pool, the operation that started it and the image's
        // string form.
        Event event = events.create(eventType);
        event.put(EventAttribute.PROP_POOL_ID, poolId);
        event.put(EventAttribute.PROP_NGVC_OP, ngvcOp);
        event.put(EventAttribute.PROP_IMAGE, imageStr);
        events.send(event);
    }

    /**
     * Get clone prep fault from the fault.
     * @param fault instance of fault.
     * @param messagePrefix message prefix string
     * @return
     */
    public static ClonePrepFault getClonePrepFaultFromFault(Fault fault, String messagePrefix) {
        // Maps known AD and vGPU fault types to fixed messages; only the
        // insufficient-access-rights case also appends the service message. Other types give
        // "Fault type is <type>", plus " - <message>" when there is one, and the prefix is put in
        // front with no separator, so callers include any spacing. For example, a null fault with
        // prefix "Prime failed: " gives "Prime failed: Unknown error, fault not set".
        String message;
        if ( fault == null) {
            message = "Unknown error, fault not set";
        } else if ( fault.type == Fault.FaultType.AD_FAULT_AUTHENTICATION) {
            message = "Could not authenticate with domain administrator credentials";
        } else if ( fault.type == Fault.FaultType.AD_FAULT_CANNOT_MOVE_MACHINE_ACCT) {
            message = "Pre-created machine accounts are not in the correct OU or domain administrator " +
                    "does not have privileges to move them to correct OU.";
        } else if ( fault.type == Fault.FaultType.AD_FAULT_CONSTRAINT_VIOLATION) {
            message = "Could not create Active Directory account (constraint violation), ensure domain administrator " +
                    "has sufficient privileges.";
        } else if ( fault.type == Fault.FaultType.VC_FAULT_INSUFFICIENT_VGPU) {
            message = "Insufficient VGPU capacity in cluster.";
        } else if ( fault.type == Fault.FaultType.AD_FAULT_INSUFFICIENT_ACCESS_RIGHTS ) {
            message = "Ensure that the domain administrator has sufficient privileges for the specified OU. - "
                    + fault.message;
        } else if (!StringUtils.isEmpty(fault.message)) {
            message = "Fault type is " + fault.type + " - " +  fault.message;
        } else {
            message = "Fault type is " + fault.type;
        }

        return new ClonePrepFault(messagePrefix + message);
    }

    /**
     * Builds and creates unprime operation for unpublished golden images under ngvc operation failure
     * @param vcd virtual center driver
     * @param poolInfo pool information
     */
    public static void unprimePendingImage(VirtualCenterDriver vcd, PoolInformation poolInfo) {

        // Starts a full unprime of the pending image and does not wait for it. Only the submission
        // is logged, and the request's outcome is never checked here. Failures while building or
        // submitting are logged and not rethrown, and the pending image must be non-null for the
        // debug message and spec.
        ClonePrepService ngvcService = ServiceFactory.getInstance().getCloneService();
        if (log.isDebugEnabled()) {
            log.debug("Unprime called to clean the pending image " + poolInfo.getPendingImage().toString()
                    + " that failed to publish.");
        }
        try {
            ResourcePrimingSpec unprimeSpec = buildResourceUnprimingSpec(poolInfo, vcd, poolInfo.getPendingImage(),
                    false);
            String requestId = ngvcService.unprimeResources(unprimeSpec, null);
            if (log.isDebugEnabled()) {
                log.debug("Started ngvc task with requestID=" + requestId + " to unprime pending image for pool " +
                        poolInfo.getName());
            }
        } catch (Exception e) {
            String msg = "Unpriming the pending image of pool " + poolInfo.getName() + " failed to launch. " + e.getMessage();
            log.error(msg);
            if (log.isDebugEnabled()) {
                log.debug(msg + " : ", e);
            }
        }
    }

    /**
     * Based on the NgvcOpeartion details and current time determine the next recurring maintenance time
     *
     * @param poolInfo pool information
     * @return scheduled next recurring maintenance time.
     * @throws IllegalArgumentException in case of invalid parameters for generating  time.
     */
    private static Date determineNextRecurringMaintenanceTime(PoolInformation poolInfo)
                                                                     throws IllegalArgumentException {
        // Returns null when neither a start time nor a period is set, which means no schedule.
        // Otherwise the configuration is checked first, so the "HH:MM" split below can rely on two
        // numeric parts. The method then parses the start index and repeat interval and computes
        // the next time from the current local time.
        DesktopPool.NgvcOperation ngvcOp = poolInfo.getNgvcOperation();
        String startTime = ngvcOp.getNgvcRecurringMaintenanceStartTime();
        DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod period = ngvcOp.getNgvcRecurringMaintenancePeriod();
        String startInt = ngvcOp.getNgvcRecurringMaintenanceStartInt();
        String everyInt = ngvcOp.getNgvcRecurringMaintenanceEveryInt();

        if (startTime == null && period == null) {
            // this is valid scenario.. just do not schedule
            return null;
        }
        validateRecurringMaintenanceConfiguration(poolInfo);

        String[] timeSplit = startTime.split(":");
        Integer hours, minutes;
        try {
            hours = Integer.valueOf(timeSplit[0]);
            minutes = Integer.valueOf(timeSplit[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid recurring maintenance start time: " + startTime);
        }

        // The start index only counts for weekly and monthly periods; a daily schedule keeps 0.
        int start = 0;
        if (startInt != null &&
           (period == DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.WEEKLY
          || period == DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.MONTHLY)) {
            try {
                start = Integer.valueOf(startInt);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid recurring maintenance start int: " + startInt);
            }
        }

        // With no repeat interval set, the schedule repeats every period.
        int every = 1; // default

        if (everyInt != null) {
            try {
                every = Integer.valueOf(everyInt);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid recurring maintenance every value: " + everyInt);
            }
        }

        Calendar currentTime = GregorianCalendar.getInstance();
        currentTime.setTime(new Date());
        Calendar scheduleTime =
                determineNextRecurringMaintenanceTime(hours, minutes, period, start, every, currentTime);

        return scheduleTime.getTime();
    }

    /**
     * Based on the recurring maintenance details and current time determine the next recurring maintenance time
     *
     * @param hours hours at which the maintenance has to start
     * @param minutes minutes at which the maintenance has to start
     * @param period enum to indicate the period daily, weekly or monthly
     * @param startIndex start index for the period
     * @param every every i-th period.
     * @param currentTime current time
     * @return scheduled next recurring maintenance time
     * @throws IllegalArgumentException in case of invalid parameters for generating time.
     */
    public static Calendar determineNextRecurringMaintenanceTime(int hours, int minutes,
                                                                 DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod period,
                                                                 int startIndex, int every,
                                                                 Calendar currentTime)
                                                                 throws IllegalArgumentException {
        // Sets the current day to the configured hour and minute, with seconds and milliseconds
        // zeroed, then moves forward by period. For weekly schedules startIndex follows
        // Calendar.DAY_OF_WEEK (1 is Sunday, 7 is Saturday); for monthly it is a day of the month.
        // A time equal to the current instant counts as not passed yet.
        Calendar scheduleTime = GregorianCalendar.getInstance(currentTime.getTimeZone());
        scheduleTime.setTime(currentTime.getTime());
        scheduleTime.set(Calendar.HOUR_OF_DAY, hours);
        scheduleTime.set(Calendar.MINUTE, minutes);
        scheduleTime.set(Calendar.SECOND, 0);
        scheduleTime.set(Calendar.MILLISECOND, 0);

        switch (period) {
            case DAILY:
                // If 02:00 has already passed at 03:00 with every set to 2, the result is 02:00
                // two days later; before 02:00 it stays today.
                if (currentTime.after(scheduleTime)) {
                    // move to every day
                    scheduleTime.add(Calendar.DAY_OF_MONTH, every);
                }
                break;

            case WEEKLY:
                {
                    // From Wednesday (4) to Monday (2), diff is −2, so 7×every−2 days are added,
                    // which is 5 days for every = 1. To Friday (6) 2 days are added, and every is
                    // not applied. On the same day the repeat interval is applied only once the
                    // time has passed.
                    int today = currentTime.get(Calendar.DAY_OF_WEEK);
                    int diff = startIndex - today;
                    // compute difference between today and configured date
                    if (diff < 0) {
                        // add difference to today, and skip and add skipWeeks weeks
                        scheduleTime.add(Calendar.DAY_OF_MONTH, 7 * every + diff);
                    } else if (diff > 0) {
                        scheduleTime.add(Calendar.DAY_OF_MONTH, diff);
                    } else {
                        if (currentTime.after(scheduleTime)) {
                            // move to  every week
                            scheduleTime.add(Calendar.DAY_OF_MONTH, 7 * every);
                        }
                    }
                }
                break;
            case MONTHLY:
                {
                    int today = currentTime.get(Calendar.DAY_OF_MONTH);
                    int lastDayOfThisMonth = currentTime.getActualMaximum(Calendar.DAY_OF_MONTH);

                    int diff = startIndex - today;
                    // When today is the target day and the time has passed, every months are
                    // added. Calendar cuts a too-large day down to the month's last day, so one
                    // day is added to land on the 1st of the next month. From 31 January with
                    // every = 1, Calendar gives 28 February (non-leap) and the result is 1 March.
                    if (diff == 0) {
                        if (currentTime.after(scheduleTime)) {
                            // move every months
                            scheduleTime.add(Calendar.MONTH, every);
                            // if the day is greater then the actual number of
                            // days in the month, add
                            if (scheduleTime.get(Calendar.DAY_OF_MONTH) != startIndex) {
                                scheduleTime.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        }
                        // else it is today
                    } else if (diff > 0) {
                        // A later day this month is used as is. A day this month lacks, such as 31
                        // in a 30-day month, moves to the 1st of next month, and every is not
                        // applied in this branch.
                        if (startIndex <= lastDayOfThisMonth) {
                            scheduleTime.set(Calendar.DAY_OF_MONTH, startIndex);
                        } else {
                            // to the next month
                            scheduleTime.set(Calendar.DAY_OF_MONTH, 1);
                            // move to next month
                            scheduleTime.add(Calendar.MONTH, 1);
                        }
                    } else {
                        // The day has passed this month. From 20 March with day 10 and every = 1,
                        // the result is 10 April. If the target month lacks the day, such as 31 in
                        // April, the 1st of the month after it is used.
                        scheduleTime.set(Calendar.DAY_OF_MONTH,  1); // start of the month
                        scheduleTime.add(Calendar.MONTH, every);     // move every months
                        int lastDayOfMonth = scheduleTime.getActualMaximum(Calendar.DAY_OF_MONTH);

                        if (startIndex <= lastDayOfMonth) {
                            scheduleTime.set(Calendar.DAY_OF_MONTH, startIndex);
                        } else {
                            scheduleTime.add(Calendar.MONTH, 1);
                        }
                    }
                    break;
                }

        }
        return scheduleTime;

    }


    /**
     * Throws IllegalArgumentException with a readable message for each bad setting, and accepts
     * the case where nothing is set at all. It requires both start time and period or neither, an
     * "H:M" start time with two integer parts, a start index for weekly (1–7) and monthly (1–31)
     * schedules, and, when set, a repeat interval of 1–100.
     */
    private static void validateRecurringMaintenanceConfiguration(PoolInformation poolInfo)
                                                                  throws IllegalArgumentException {
        DesktopPool.NgvcOperation ngvcOp = poolInfo.getNgvcOperation();
        String startTime = ngvcOp.getNgvcRecurringMaintenanceStartTime();
        DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod period = ngvcOp.getNgvcRecurringMaintenancePeriod();
        String startInt = ngvcOp.getNgvcRecurringMaintenanceStartInt();
        String everyInt = ngvcOp.getNgvcRecurringMaintenanceEveryInt();

        if (startTime == null && period == null) {
            // this is valid scenario.. just do not schedule
            return;
        }

        if ((startTime == null && period != null) ||
                (period == null && startTime != null))  {
                throw new IllegalArgumentException("Invalid recurring maintenance configuration in " + poolInfo.getName() +
                                                   ": startTime=" + startTime + ", period=" + period);
        }

        // Hour and minute ranges are not checked here; Calendar in the calculation accepts
        // out-of-range values leniently.
        if (!startTime.contains(":")) {
            throw new IllegalArgumentException("Invalid start time: " + startTime);
        }

        String[] timeSplit = startTime.split(":");
        if (timeSplit.length != 2) {
            throw new IllegalArgumentException("Invalid recurring maintenance start time: " + startTime);
        }
        try {
            int hours = Integer.valueOf(timeSplit[0]);
            int minutes = Integer.valueOf(timeSplit[1]);

        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid recurring maintenance start time: " + startTime);
        }

        if (period == DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.WEEKLY
                || period == DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.MONTHLY) {
            if (startInt == null) {
                throw new IllegalArgumentException("Invalid recurring maintenance configuration in " + poolInfo.getName() +
                        ": startInt not defined for " + period.toString() + " schedule");
            }
            try {
                int start = Integer.parseInt(startInt);
                if (period == DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.WEEKLY) {
                    if (start < 1 || start > 7) {
                        throw new IllegalArgumentException("Invalid start int, must be in weekly range 1-7: " + startInt);
                    }

                } else if (period == DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.MONTHLY) {
                    if (start < 1 || start > 31) {
                        throw new IllegalArgumentException("Invalid start int, must be in montly range 1-31: " + startInt);
                    }
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid start int in " + poolInfo.getName() + ": " + startInt);
            }
        }

        if (everyInt != null) {
            try {
                int every = Integer.parseInt(everyInt);
                if (every < 1 || every > 100)  {
                    throw new IllegalArgumentException("Invalid every int, must be in range 1-100: " + everyInt);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid every int in " + poolInfo.getName() + ": " + everyInt);
            }
        }
    }

    /**
     * A VM that is not held always gets pushImage. A held VM is archived to the driver's first
     * archival datastore when one exists, and gets null otherwise, which callers treat as "skip
     * this VM".
     */
    private static SVIConstants.SviOperation determinePushImageSviOperation(PoolInformation poolInfo, VmInformation vmInfo) {
        if (vmInfo.getDesktopTracker().isMachineHeld(vmInfo.getCn())) {
            String vcDn = poolInfo.getVmVCDN();
            VirtualCenterDriver vcDriver = PoolManager.GetPoolManager().GetVirtualCenterDriver(vcDn);
            List<String> archivalDatastores = vcDriver.getArchivalDatastores();
            if (archivalDatastores != null && archivalDatastores.size() > 0) {
                log.debug("Preparing to archive held resource {} in datastore {}", vmInfo.getName(), archivalDatastores.get(0));
                return SVIConstants.SviOperation.archive;
            }
            return null;
        } else {
            return SVIConstants.SviOperation.pushImage;
        }
    }

    /**
     * Copies the pool's VM set under a read lock. If the lock cannot be taken, the scheduled
     * operation is reset and the method returns. Each VM still needing the image then gets the
     * pool's current image, schedule, policy and flags written to its directory entry. All VMs
     * share one task ID, and a directory failure on one VM is logged without stopping the rest.
     */
    public static void initiatePushImageToVms(PoolInformation poolInfo, SVIConstants.SviOperationPolicy operationPolicy) {

        String taskId = Utility.allocGUID();

        // get list of vmInfo objects
        Set<VmInformation> vmInfos;
        if (poolInfo.lockForRead()) {
            try {
                vmInfos = poolInfo.getVms();
            } finally {
                poolInfo.releaseReadLock();
            }
        } else {
            log.warn("Unable to lock pool for read: " + poolInfo.getName());
            poolInfo.resetScheduledNgvcOperation(false);
            return;
        }
        DesktopPool.NgvcOperation ngvcOp = poolInfo.getNgvcOperation();

        DesktopPool.Image newImage = poolInfo.getCurrentImage();
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            for (VmInformation vmInfo: vmInfos) {
                try {
                    // A VM already on the pending image is skipped. Its current-image marker is
                    // set to the default image, and any PENDING_IMAGE name-value pair is removed
                    // from its directory entry.
                    if (!isPushImageRequired(vmInfo))
                    {
                        log.trace("Push image is not required for VM : {}", vmInfo.getName());
                        vmInfo.setSviVmCurrentImage(VM.ImageType.DEFAULT_IMAGE.getType());
                        Map<String, String> map = vmInfo.getNameValuePairs();
                        if (map != null && map.containsKey("PENDING_IMAGE"))
                        {
                            log.trace("clearing the Pending Image flag for VM :  {}", vmInfo.getName());
                            map.remove("PENDING_IMAGE");
                            VM vm = vmInfo.getAdamVm();
                            vm.setNameValuePairSettings(map);
                            vmInfo.updateAdamVm(vm);
                        }
                        continue;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Scheduling " + vmInfo.getName() + " for refit");
                    }
                    SVIConstants.SviOperation sviOp = determinePushImageSviOperation(poolInfo, vmInfo);
                    if (sviOp == null) {
                        log.warn("Archival datastore is not set for held VM {}, push image is being skipped for VM", vmInfo.getName());
                        continue;
                    }
                    // Writes the chosen operation, the policy and the new image's parent VM,
                    // snapshot path, snapshot ID and image-management IDs, along with the
                    // schedule, the shared task ID, a scheduled status, and the stop-on-error and
                    // immediate-maintenance flags.
                    AdamVMManager.getInstance().updateNgvcVMOperationAttributes(
                            defaultCtx,
                            vmInfo.getCn(),
                            sviOp,
                            operationPolicy,
                            newImage.getParentVMPath(),
                            newImage.getParentVMSnapshotPath(),
                            newImage.getParentVMSnapshotMOID(),
                            newImage.getImageManagementStreamId(),
                            newImage.getImageManagementTagId(),
                            ngvcOp.getOperationSchedule(),
                            taskId,
                            SVIConstants.SviOperationStatus.scheduled.toString(),
                            ngvcOp.getOperationFlags().isStopOnError(),
                            ngvcOp.getOperationFlags().isImmediateMaintenance());
                } catch (ADAMServerException ex) {
                    log.warn("Unable to push image " + newImage +
                              " to  vm " + vmInfo.getName() +
                              " in the pool " + poolInfo.getName() +
                              ". " + ex.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("Unable to push image " + newImage +
                     " to all vms in the pool "+ poolInfo.getName() +
                     ". " + e.getMessage());
            if ( log.isDebugEnabled()) {
                log.debug("Push Image failed for pool " + poolInfo.getName(), e);
            }
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
    }



    /**
      * Sets the push image operation for the VMs of the pool in standby state
      */
    public static void initiatePushImageToSelectedVms(PoolInformation poolInfo, SVIConstants.SviOperationPolicy operationPolicy) {

        // get list of vmInfo objects in standby state
        Set<VmInformation> vmInfos;
        // Only VMs whose operation status is standby are selected. They are rescheduled by setting
        // a scheduled status and the push or archive operation, while the image details already on
        // their entries stay as they are.
        if (poolInfo.lockForRead()) {
            try {
                vmInfos = poolInfo.getVMsBySviStatus(SVIConstants.SviOperationStatus.standby);
            } finally {
                poolInfo.releaseReadLock();
            }
        } else {
            log.warn("Unable to lock pool for read: {}", poolInfo.getName());
            poolInfo.resetScheduledNgvcOperation(false);
            return;
        }

        DesktopPool.Image newImage = poolInfo.getPendingImage();
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            for (VmInformation vmInfo: vmInfos) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Scheduling {} for refit", vmInfo.getName());
                    }
                    SVIConstants.SviOperation sviOp = determinePushImageSviOperation(poolInfo, vmInfo);
                    if (sviOp == null) {
                        log.warn("Archival datastore is not set for held VM {}, push image is being skipped for VM", vmInfo.getName());
                        continue;
                    }
                    AdamVMManager.getInstance().updateSviVMOperations(
                            defaultCtx,
                            vmInfo.getCn(),
                            SVIConstants.SviOperationStatus.scheduled.toString(),
                            sviOp);
                } catch (ADAMServerException ex) {
                    log.warn("Unable to push image {} to  vm {} in the pool {}. {}", newImage,
                            vmInfo.getName(), poolInfo.getName(), ex.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("Unable to push image {} to all vms in the pool {}. {}", newImage,
                    poolInfo.getName(), e.getMessage());
            if ( log.isDebugEnabled()) {
                log.debug("Push Image failed for the pool.", e);
            }
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
    }

    /**
      * Schedules AWS Workspace VMs for deletion as part of Push Image
      */
    public static boolean initiatePushImageToWorkspaces(PoolInformation poolInfo, SVIConstants.SviOperationPolicy operationPolicy) {

        // get list of vmInfo objects
        Set<VmInformation> vmInfos;
        // Schedules every VM in the pool for pushImage with the given policy and the current time
        // as schedule. It returns false when the read lock fails or on the first failure of any
        // kind. VMs scheduled before a failure stay scheduled.
        if (poolInfo.lockForRead()) {
            try {
                vmInfos = poolInfo.getVms();
            } finally {
                poolInfo.releaseReadLock();
            }
        } else {
            log.warn("Unable to lock pool for read: {}", poolInfo.getName());
            poolInfo.resetScheduledNgvcOperation(false);
            return false;
        }

        // try-with-resources closes the context on every exit, including the early return from
        // inside the loop.
        try (VDIContext defaultCtx = VDIContextFactory.defaultVDIContext()) {
            for (VmInformation vmInfo: vmInfos) {
                try {
                    log.debug("Scheduling AWS WorkSpace {} for deletion as part of push image with policy {}",
                            vmInfo.getName(), operationPolicy);
                    VM vm = AdamVMManager.getInstance().getByDN(defaultCtx, vmInfo.getNormalizedItemDn());
                    vm.setSviPendingOperation(SVIConstants.SviOperation.pushImage);
                    vm.setSviOperationStatus(SVIConstants.SviOperationStatus.scheduled);
                    vm.setSviPendingOperationPolicy(operationPolicy);
                    vm.setSviOperationSchedule(new Date());
                    AdamVMManager.getInstance().update(defaultCtx, vm);
                } catch (ADAMServerException ex) {
                    log.warn("Unable to schedule workspace {} in pool {} for push image deletion. {}",
                            vmInfo.getName(), poolInfo.getName(), ex.getMessage());
                    return false;
                }
            }
        } catch (Exception e) {
            log.error("Unable to schedule workspaces in pool {} for push image deletion. {}",
                    poolInfo.getName(), e.getMessage());
            log.debug("Push image scheduling failed for pool {}.", poolInfo.getName(), e);
            return false;
        }
        return true;
    }

    /**
      * Push image is required unless the vm is already on the pending image.
    */
    private static boolean isPushImageRequired(VmInformation vmInfo) {
        // Returns false only when the VM's current-image marker equals the pending-image type. A
        // failure reading it is logged and counted as required.
        try {
             // get image information associated with this vm
            if ( vmInfo.getSviVmCurrentImage() != VM.ImageType.PENDING_IMAGE.getType()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log.warn("Unable to retrieve VM {}. {}" ,vmInfo.getName(), e.getMessage());
        }
        return true;
    }

    /**
     * Resets every pending-operation attribute on each VM's directory entry and marks its status
     * completed. An exception on any VM is logged once and ends the loop, so later VMs stay
     * unchanged. The context is released in every case.
     */
    public static void clearPendingOpForSelectedVms(PoolInformation poolInfo, Set<VmInformation> vmInfos) {
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            for (VmInformation vmInfo : vmInfos) {
                if (log.isDebugEnabled()) {
                    log.debug("Clearing pending operations for {}", vmInfo.getName());
                }
                VM vm = AdamVMManager.getInstance().getByDN(defaultCtx, vmInfo.getNormalizedItemDn());
                vm.setSviOperationError(null);
                vm.setSviOperationSchedule(null);
                vm.setSviOperationId(null);
                vm.setSviPendingDeploymentGroup(null);
                vm.setSviPendingOperation(null);
                vm.setSviPendingOperationPolicy(null);
                vm.setSviPendingSnapshotMOID(null);
                vm.setSviPendingSnapshotPath(null);
                vm.setSviPendingVM(null);
                vm.setSviOperationStartTime(null);
                vm.setSviOperationFlags(null);
                vm.setSviOperationStatus(SVIConstants.SviOperationStatus.completed);
                AdamVMManager.getInstance().update(defaultCtx, vm);
            }
        } catch (Exception e) {
            log.error("Unable to clear pending operation for VMs {} in the pool {}. {}", vmInfos.toString(), poolInfo.getName(), e.getMessage());
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
    }

    /**
     * A VM with a pending snapshot gets the pending image only when that snapshot is the pending
     * image's snapshot and its pending-image marker is set. Otherwise the VM's current snapshot is
     * checked the same way against the current-image marker. Every other case gives the pool's
     * current image.
     */
    public static DesktopPool.Image determineResyncImage(PoolInformation poolInfo, VmInformation vmInfo) throws Exception {
        DesktopPool.Image currentImage = poolInfo.getCurrentImage();
        DesktopPool.Image pendingImage = poolInfo.getPendingImage();
        if (vmInfo.getSviVmPendingSnapshotMOID() != null) {
            if (pendingImage != null && vmInfo.getSviVmPendingSnapshotMOID().equals(pendingImage.getParentVMSnapshotMOID())) {
                if(vmInfo.getSviVmPendingImage()
                        == VM.ImageType.PENDING_IMAGE.getType()) {
                    return pendingImage;
                }
            }
            return currentImage;
        } else if (vmInfo.getSviVmSnapshotMOID() != null) {
            if (pendingImage != null && vmInfo.getSviVmSnapshotMOID().equals(pendingImage.getParentVMSnapshotMOID())) {
                if (vmInfo.getSviVmCurrentImage()
                    == VM.ImageType.PENDING_IMAGE.getType()) {
                    return pendingImage;
                }
            }
        }
        return currentImage;
    }

    /**
     * Chooses between the pool's pending and current image from the VM's current-image marker
     * alone. It returns null when the VM has no pool and can return null when the pool lacks the
     * chosen image.
     */
    public static DesktopPool.Image getCurrentImageForVM(VmInformation vmInfo) throws Exception {

        DesktopPool.Image image = null;
        PoolInformation poolInfo = vmInfo.getPoolInformation();
        if(poolInfo == null) {
            return null;
        }

        if (vmInfo.getSviVmCurrentImage() == VM.ImageType.PENDING_IMAGE.getType()) {
            image = poolInfo.getPendingImage();
        } else {
            image = poolInfo.getCurrentImage();
        }
        return image;
    }

    /**
     * Based on the pool configuration determines the next recurring maintenance time.
     *
     * @param poolInfo PoolInformation
     */
    public static void updateNextRecurringMaintenanceTime(PoolInformation poolInfo) {
        // Acts only on pools whose operation type is RecurringSchedulePushImage. No schedule
        // clears the operation, keeping policy and flags only when the pending image is held.
        // Otherwise the new time is saved when it changed, or when the immediate-maintenance flag
        // needs clearing. Configuration errors are logged, not thrown.
        try {
            DesktopPool.NgvcOperation operation = poolInfo.getNgvcOperation();
            DesktopPool.NgvcOperationType ngvcOperationType = operation.getOperationType();
            if (ngvcOperationType == null ||
                ngvcOperationType != DesktopPool.NgvcOperationType.RecurringSchedulePushImage) {
                // not a recurring maintenance pool
                return;
            }
            Date nextTime = determineNextRecurringMaintenanceTime(poolInfo);
            if (nextTime == null) {
                // recurring maintenance was removed
                if (log.isDebugEnabled()) {
                    log.debug("No recurring maintenance configuration for " + poolInfo.getName() + ", clearing schedule.");
                }

                // remove schedule but retain policy and options
                DesktopPool.NgvcOperation newNgvcOp = new DesktopPool.NgvcOperation();

                DesktopPool.Image pendingImage = poolInfo.getPendingImage();
                // A held pending image still needs its policy and flags for the later push, so
                // they are copied into the otherwise empty operation.
                if (operation.isPendingParentImageHeld() ||
                    (pendingImage != null) && DesktopPool.ImageState.READY_HELD
                                   == pendingImage.getParentImageState()) {

                    newNgvcOp.setOperationFlags(operation.getOperationFlags());
                    newNgvcOp.setOperationPolicy(operation.getOperationPolicy());
                }
                poolInfo.updateNgvcOperationInLdap(newNgvcOp);
            } else {
                boolean changed = false;

                if (!nextTime.equals(operation.getOperationSchedule())) {
                    operation.setOperationSchedule(nextTime);
                    changed = true;
                }

                // Setting the maintenance mode to null clears the immediate flag, so the next run
                // follows the recurring schedule.
                if (operation.getOperationFlags().isImmediateMaintenance()) {
                    // clear the immediate maintenance flag
                    operation.getOperationFlags().setMaintenanceMode(null);
                    changed = true;
                }

                if (changed) {
                    poolInfo.updateNgvcOperationInLdap(operation);
                    log.info("Configured next recurring maintenance time for " +
                              poolInfo.getName() + " to " + nextTime);
                } else {
                    log.trace("Recurring maintenance unchanged");
                }
            }
        } catch (IllegalArgumentException e) {
            log.error("Invalid recurring maintenance configuration: " + e.getMessage());
        }
    }

    /**
     * 1. check the current extra config for vgpu profile details
     * 2. get the vgpu profile information from the pendingImage snapshot
     * 3. Compare the profile information to detect the profile change
     * 4. If profile information is changed update the new profile information as extra config
     */
    public static void handleVgpuProfileUpdate(PoolInformation poolInfo, VirtualCenterDriver myVcDriver) {
        // Acts only when the pool's extra config already has a non-blank vGPU profile. The pending
        // image's snapshot is then asked for its profile, and a different non-null name, compared
        // case-insensitively, replaces the stored one and is saved to the pool.
        Map<String, String> poolExtraConfig = poolInfo.getExtraConfig();
        if (poolExtraConfig != null) {
            // get the current vgpu profile details
            String currentProfile = poolExtraConfig.get(POOL_CONFIG_PROFILE_KEY);
            if (currentProfile != null && !currentProfile.trim().isEmpty()) {
                // find the vgpu profile associated with the  pending image
                String newProfile = myVcDriver.getServiceConnection25().getVGpuProfileForSnapshot(
                    poolInfo.getPendingImage().getParentVMSnapshotMOID());
                if ((newProfile != null) && !currentProfile.equalsIgnoreCase(newProfile)) {
                    // reset the profile to the new profile
                    poolExtraConfig.put(POOL_CONFIG_PROFILE_KEY, newProfile);
                    poolInfo.updateExtraConfig(poolExtraConfig);
                }
            }
        }
    }

    /**
     * Flips the pool's vTPM setting when it differs from the flag on the scheduled operation, so
     * the two agree afterwards.
     */
    public static void handleVTPMDeviceUpdate(PoolInformation poolInfo) {
        if (poolInfo.getNgvcOperation().getOperationFlags().isAddVTPM() != poolInfo.isAddVirtualTPM()) {
            poolInfo.flipAddVTPMFlag();
        }
    }

    /**
     * Returns true if the pool is not marked for delete and its current image state is READY.
     *
     * @param poolInfo
     * @return
     */
    public static boolean shouldMarkAsPrimed(PoolInformation poolInfo) {
        if (!poolInfo.getMarkedForDelete()
                && poolInfo.getCurrentImage().getParentImageState() == DesktopPool.ImageState.READY) {
            return true;
        }

        log.debug("Skipping markAsPrimed for {} as MarkForDelete={}, ImageState={}",
                poolInfo.getName(), poolInfo.getMarkedForDelete(), poolInfo.getCurrentImage().getParentImageState());
        return false;
    }

    /**
     * Compares the pending golden image VM's NICs with the current image snapshot's NICs by
     * position. They are compatible only when the counts match and each pair has a backing of the
     * same class. Empty IDs throw IllegalArgumentException, and a missing backing counts as
     * incompatible.
     */
    public static boolean areNicsCompatible(VirtualCenterDriver vcd, String pendImgVmMoid, String currImgSsMoid) throws Exception {
        if (StringUtils.isEmpty(pendImgVmMoid)) {
            log.error("VM MoId of pending golden image is empty/null.");
            throw new IllegalArgumentException("VM MoId of pending golden image is empty/null.");
        }

        if (StringUtils.isEmpty(currImgSsMoid)) {
            log.error("Snapshot MoId of current image is empty/null.");
            throw new IllegalArgumentException("Snapshot MoId of current image is empty/null.");
        }

        List<VirtualEthernetCard> pendImgNics =
                vcd.getServiceConnection25().getObjectNetworks(pendImgVmMoid, "VirtualMachine");
        List<VirtualEthernetCard> currImgSsNics =
                vcd.getServiceConnection25().getObjectNetworks(currImgSsMoid, "VirtualMachineSnapshot");

        if (pendImgNics.size() != currImgSsNics.size()) {
            log.debug("The number of NICs on pending golden image ({}) does not match the number of NICs on current Image snapshot ({}). The network settings will be reset.",
                    pendImgNics.size(), currImgSsNics.size());
            return false;
        }

        for (int i = 0; i < pendImgNics.size(); i++) {
            VirtualEthernetCard vmNic = pendImgNics.get(i);

            VirtualDeviceBackingInfo vmNicBi = vmNic.getBacking();
            if (vmNicBi == null) {
                log.debug("Cannot retrieve the backing of golden image {}'s vNic. The network settings will be reset.", pendImgVmMoid);
                return false;
            }

            VirtualEthernetCard ssNic = currImgSsNics.get(i);
            VirtualDeviceBackingInfo ssNicBi = ssNic.getBacking();
            if (ssNicBi == null) {
                log.debug("Cannot retrieve the backing of current image's snapshot {}'s vNic. The network settings will be reset.", currImgSsMoid);
                return false;
            }

            if (!vmNicBi.getClass().equals(ssNicBi.getClass())) {
                log.debug("Golden image {}'s vNic and current image's snapshot {}'s vNic have different network type. The network settings will be reset."
                    , pendImgVmMoid, currImgSsMoid);
                return false;
            }
        }

        return true;
    }

    /**
     * Looks up the VM owner's security principal, releasing the directory context even if the
     * lookup throws, and uses its display name as the archive user. The archive target is the
     * driver's first archival datastore. It throws IllegalArgumentException when no archival
     * datastore is set or its path does not resolve.
     */
    public static CloneArchiveSpec buildCloneArchiveSpec(VmInformation vmInfo, VirtualCenterDriver vcd)
                                                         throws ADAMServerException, AllDatastoresFullException25,
                                                                IllegalArgumentException {
        VDIContext defaultCtx = VDIContextFactory.defaultVDIContext();
        SecurityPrincipal user;
        try {
            user = AdamUserManager.getInstance().getUpdatedSecurityPrincipal(vmInfo.getOwnerSid(),
                                        defaultCtx);
        } finally {
            VDIContext.release(defaultCtx);
        }
        CloneArchiveSpec cloneArchiveSpec = new CloneArchiveSpec();

        cloneArchiveSpec.userName = user.getDisplayName();
        if (vcd.getArchivalDatastores() != null && vcd.getArchivalDatastores().size() > 0) {
            cloneArchiveSpec.archiveDS = DatastoreSelectorCached25.getDatastoreMoidByPath(
                                vcd.getArchivalDatastores().get(0), vcd.getName());
        }
        if (cloneArchiveSpec.archiveDS == null) {
            throw new IllegalArgumentException("Archival datastores not populated or path could not be resolved");
        }
        return cloneArchiveSpec;
    }

    /**
     * builds CloneArchiveSpec for proactive data collection archival
     * @param vmInfo
     * @param poolInfo
     * @param vcd
     * @return
     * @throws ADAMServerException
     * @throws AllDatastoresFullException25
     * @throws IllegalArgumentException
     * @throws PendingOperationException
     */
    public static CloneArchiveSpec buildCloneArchiveSpec(VmInformation vmInfo, PoolInformation poolInfo, VirtualCenterDriver vcd)
                                                         throws ADAMServerException, AllDatastoresFullException25,
                                                                IllegalArgumentException, PendingOperationException {
        // Archives under the VM's last-session user into the pool's data-collection datastore and
        // folder. An unresolved datastore throws IllegalArgumentException. A datastore at the
        // pool's threshold sets the pool error "disk", reports a clone error and throws
        // PendingOperationException, so no spec is returned.
        VDIContext defaultCtx = VDIContextFactory.defaultVDIContext();
        SecurityPrincipal user;
        try {
            user = AdamUserManager.getInstance().getUpdatedSecurityPrincipal(vmInfo.getLastSessionUserSid(),
                                     defaultCtx);
        } finally {
            VDIContext.release(defaultCtx);
        }
        CloneArchiveSpec cloneArchiveSpec = new CloneArchiveSpec();
        cloneArchiveSpec.userName = user.getDisplayName();
        cloneArchiveSpec.archiveDS = DatastoreSelectorCached25.getDatastoreMoidByPath(poolInfo.getProactiveDataCollectionDatastore(), vcd.getName());
        cloneArchiveSpec.archiveFolderPath = poolInfo.getProactiveDataCollectionFolderPath();
        log.debug("cloneArchiveSpec.archiveDS {}", cloneArchiveSpec.archiveDS);
        log.debug("cloneArchiveSpec.archiveFolderPath {}", cloneArchiveSpec.archiveFolderPath);
        if (cloneArchiveSpec.archiveDS == null) {
            throw new IllegalArgumentException("Archival datastores not populated or path could not be resolved");
        } else if (DatastoreSelectorCached25.isThresholdReached(cloneArchiveSpec.archiveDS, vcd.getName(),
                                poolInfo.getProactiveDataCollectionThreshold())) {
            poolInfo.setError("disk");
            poolInfo.onCloneError(new PendingOperationException("Proactive data collection datastore threshold limit reached"),
                    "Proactive data collection datastore threshold limit reached");
            throw new PendingOperationException("Proactive data collection datastore threshold limit reached");
        }
        return cloneArchiveSpec;
    }

    /**
     * Returns null when no Kerberos setting needs overriding. Automatic krb5 config generation is
     * turned off when the AD service client feature is on or a manual krb5 config is used. The
     * disable-referrals value is passed through when it is enabled.
     */
    public static Map<String, String> getConfigManagerInitMap() {

        PoolManager poolManager = PoolManager.GetPoolManager();
        Map<String, String> initMap = null;
        boolean isNoTrustFeatureEnabled = HorizonAdServiceClient.getInstance().isFeatureEnabled();
        if (isNoTrustFeatureEnabled || poolManager.useManualKrb5Conf() || poolManager.getDisableKrb5Referrals()) {
            initMap = new HashMap<String, String>();
            if (isNoTrustFeatureEnabled || poolManager.useManualKrb5Conf()) {
                initMap.put(PublicConfigKey.AD_AUTO_GENERATE_KRB5_CONF.name(), Boolean.FALSE.toString());
            }
            if (poolManager.getDisableKrb5Referrals()) {
                log.debug("Disable KRB5 Referrals is set to : {}", poolManager.getDisableKrb5Referrals());
                initMap.put(PublicConfigKey.KRB5_DISABLE_REFERRALS.name(), poolManager.getDisableKrb5Referrals().toString());
            }
        }
        return initMap;
    }

    /**
     * Get vGPU profile name from compute profile
     */
    private static String getVgpuProfile(List<String> computeProfiles) {
        // Uses only the first compute profile and returns its VGPU_PROFILE value. It returns null
        // when the list is empty, the key is missing or its value is empty, or parsing fails.
        if (computeProfiles != null && !computeProfiles.isEmpty()) {
            String computeProfile = computeProfiles.get(0);
            try {
                Map<String, String> profileMap = parseComputeProfile(computeProfile);
                return profileMap.get(VGPU_PROFILE);
            } catch (Exception e) {
                log.error("Error getting vGPU profile from compute profile", e);
            }
        }
        return null;
    }

    /**
     * Compares the vGPU profile name for the pending image with the current image.
    */
    public static boolean isVgpuChanged(PoolInformation poolInfo) {
        // Changed when exactly one side names a vGPU profile, or both do with names that differ
        // ignoring case; both absent counts as unchanged.
        String pendingImageVgpuProfile = getVgpuProfile(poolInfo.getPendingComputeProfile());
        String computeProfileVgpuProfile = getVgpuProfile(poolInfo.getComputeProfile());
        // if both are null
        if (pendingImageVgpuProfile == null && computeProfileVgpuProfile == null) {
            return false;
        }
        // If either is null
        if (pendingImageVgpuProfile == null || computeProfileVgpuProfile == null) {
            return true;
        }
        // if profiles (names) are different
        return !pendingImageVgpuProfile.equalsIgnoreCase(computeProfileVgpuProfile);
    }

    /**
     * Splits on commas, then on the first "=" only, so "K=a=b" gives K → "a=b". Pairs with no "="
     * are dropped, and an empty value is stored as null: "CPU=4,RAM=,X" gives CPU → "4" and RAM →
     * null. A later duplicate key replaces an earlier one, and null or empty input gives an empty
     * map.
     */
    private static Map<String, String> parseComputeProfile(String computeProfile) {
        Map<String, String> profileMap = new HashMap<>();
        if (computeProfile != null && !computeProfile.isEmpty()) {
            // split the entire string into  key value pairs
            String[] pairs = computeProfile.split(",");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=",2);
                if (keyValue.length == 2) {
                    // an empty value is stored as null
                    profileMap.put(keyValue[0], StringUtils.isEmpty(keyValue[1])? null:keyValue[1]);
                }
            }
        }
        return profileMap;
    }
}
