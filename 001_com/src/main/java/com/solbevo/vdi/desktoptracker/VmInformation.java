package com.solbevo.vdi.desktoptracker;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.SVIOperationFlags;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import com.solbevo.daas.cloneprep.service.CustomizationStrategy;
import com.solbevo.vdi.adamwrapper.objects.SVIRefreshPolicy;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VmThinDiskUtil25;
import com.solbevo.vdi.adamwrapper.adam.AdamVMManager;
import com.solbevo.vdi.exception.ConfigurationException;
import com.solbevo.vdi.exception.DesktopControllerFault;
import com.solbevo.vdi.exception.PendingOperationException;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.DisabledMethodRequest;
import com.solbevo.vim25hic.ManagedObjectReference;
import java.text.ParseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.generic.operation.handlers.CpeOpHelper;
import com.solbevo.vdi.generic.operation.handlers.PowerOperationHandler;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import java.util.Collections;
import java.util.TreeMap;
import com.solbevo.vdi.vcsupport25.VmResourceException25;
import com.solbevo.vim25hic.DeviceNotSupported;
import java.util.UUID;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttributes;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.vdi.adamwrapper.objects.DataDisk;
import com.solbevo.vdi.vcsupport25.TaggedManagedObjectReference;
import com.solbevo.vim25hic.InvalidPropertyFaultMsg;
import com.solbevo.vim25hic.VirtualDeviceConfigSpec;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import java.util.Arrays;
import java.util.HashSet;
import javax.naming.NamingException;
import com.solbevo.vdi.adamwrapper.adam.AdamDataDiskManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.PendingOperationSet;
import com.solbevo.vdi.generic.logoff.LogoffActionPolicy;
import java.util.Optional;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.coreadmin.vccache.CachedDatastore;
import com.solbevo.vdi.coreadmin.vccache.CachedResourcePool;
import com.solbevo.vdi.desktopcontroller.AmazonWorkspaceDriver;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vim25hic.VirtualDeviceBackingInfo;
import com.solbevo.vim25hic.VirtualEthernetCard;
import com.solbevo.vim25hic.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.solbevo.vim25hic.VirtualEthernetCardNetworkBackingInfo;
import com.solbevo.vim25hic.VirtualEthernetCardOpaqueNetworkBackingInfo;
import java.time.ZonedDateTime;

/**
 * Tracks information about (virtual) machines
 */
public class VmInformation extends MachineInformation {

   private static final Logger log = Logger.getLogger(VmInformation.class);
   private static final Logger profiling = ProfilingLog.getLogger(VmInformation.class);
   /**
    * Logger that sends log events to the event server.
    */
   private static final EventLogger events = new EventLogger();
   /**
    * Empty seed array. ArrayUtils.addAll always returns a new array, so the arrays below are
    * copies, not the shared commonConfigurationParams array.
    */
   private static final String[] noConfigurationParams = new String[]{};

   // Common configuration params plus those of unmanaged machines
   private static final String[] e = ArrayUtils.addAll(ArrayUtils.addAll(noConfigurationParams, commonConfigurationParams), UnManagedMachineInformation.ConfigurationParams.getNames());
   /**
    * Only the common parameters; e also adds the unmanaged-machine parameter names after them.
    */
   private static final String[] f = ArrayUtils.addAll(noConfigurationParams, commonConfigurationParams);

   /**
    * The current state of the VM
    */
   public enum VmState {UNDEFINED, PRE_PROVISIONED, CLONING, CLONINGERROR, POWERING_ON, CUSTOMIZING, READY, DELETING,
      MAINTENANCE, MAINTENANCE_INTERNAL, MAINTENANCE_ADMIN, ERROR,LOGOUT, ARCHIVEERROR}

   /**
    * Cached once, because each VmState.values() call allocates a new array.
    */
   public static final VmState[] VM_STATES = VmState.values();

   public static final int POWERON_TIMEOUT = 300000;            // 5 minutes in ms
   public static final long SYSPREP_CUSTOMIZATION_TIMEOUT = 7200000; // 2 hours in ms
   public static final long KWIKPREP_CUSTOMIZATION_POWERON_TIMEOUT = 3600000; // 1 hours in ms
   // Customization timeout for instant/linked clones
   public static final long CLONEPREP_CUSTOMIZATION_TIMEOUT = 600000; // 10 minutes in ms

   // Timeout values for NGVC desktops
   public static final long NGVC_SYSPREP_CUSTOMIZATION_TIMEOUT = 3600000; // 1 hour in ms

   public static final String ATTR_RECOVERY_FAILED = "pae-RecoveryFailed";
   public static final String ATTR_RECOVERY_START_TIME = "pae-RecoveryStartTime";

   /**
    * Vm initial snapshot name
    */
   public static final String CHECKPOINT_SNAPSHOT_NAME = "vdm-initial-checkpoint";

   /**
    * Vm System disposable disk name
    */
   public static final String SYSDISPOSABLE_DISK_NAME_TOKEN = "-vdm-disposable-";

   /**
    * Vm persistent disk name
    */
   public static final String USER_DISK_NAME_TOKEN = "-vdm-user-disk-";
   /* The disks that are internal such as vdm-disposable, vdm-user-disk*/
   
   public static final String INTERNAL_DISK_NAME_TOKEN = "-internal";

   // ThinApp attribute for Machine objects
   public static final String THIN_APP_ENTITLED = "pae-ThinAppMSIPackageEntitled";
   public static final String THIN_APP_PENDING_INSTALL_DN = "pae-ThinAppMSIPackagePendingInstallDN";
   public static final String THIN_APP_PENDING_UNINSTALL_DN = "pae-ThinAppMSIPackagePendingUninstallDN";
   public static final String THIN_APP_DN = "pae-ThinAppMSIPackageDN";
   public static final String THIN_APP_ERRORS = "pae-ThinAppMSIPackageErrors";
   public static final String THIN_APP_UNINSTALL_ERROR = "pae-ThinAppMSIPackageUninstallError";

   // ThinApp install types for Machine objects
   public static final String THIN_APP_INSTALL_TYPES = "pae-ThinAppInstallTypes";

   // ThinApp operation error details
   public static final String THIN_APP_OP_ERROR_DETAILS = "pae-ThinAppOpErrorDetails";

   public static final String DATA_DISK_DN = "pae-DataDiskDN";

   // Error when cloning vm. Maintained in LDAP for setting provisioning status.
   public static final String VM_CLONE_ERROR = "pae-VmCloneError";
   public static final String VM_CLONE_ERROR_TIME = "pae-VmCloneErrorTime";

   public static final String VM_INITIAL_SNAPSHOT_MOID = "pae-VMInitialSnapshotMOID";

   public static final String CBRC_CACHED_DISK_TYPES = "pae-CBRCCachedDiskTypes";

   public static final String INTERFACE_MAC_ADDRESSES = "pae-MACAddress";

   public static final String NAME_VALUE_PAIR = "pae-NameValuePair";
   public static final String IMAGE_NAME = "pae-Name";

   /**
    * LDAP attributes of svi enabled VMs
    */
   public enum LdapSviAttribute
   {
      DEPLOYMENT_GROUP("pae-SVIVmDeploymentGroup"),
      CLONE_ID("pae-SVIVmCloneId"),
      PARENT_VM("pae-SVIVmParentVM"),
      SNAPSHOT("pae-SVIVmSnapshot"),
      SNAPSHOT_MOID("pae-SVIVmSnapshotMOID"),
      CURRENT_IMAGE("pae-SVIVmCurrentImage"), 
      PENDING_PARENT_VM("pae-SVIVmPendingParentVM"),
      PENDING_SNAPSHOT("pae-SVIVmPendingSnapshot"),
      PENDING_SNAPSHOT_MOID("pae-SVIVmPendingSnapshotMOID"),
      PENDING_IMAGE("pae-SVIVmPendingImage"),
      PENDING_DEPLOYMENT_GROUP("pae-SVIVmPendingDeploymentGroup"),
      PENDING_OPERATION("pae-SVIVmPendingOperation"),
      PENDING_OPERATION_POLICY("pae-SVIVmPendingOperationPolicy"),
      PENDING_AUTO_REFRESH_POLICY("pae-SVIVmPendingAutoRefreshPolicy"),
      PENDING_REFIT_QUEUED_TO_RUN_SOON("pae-SVIVmPendingRefitQueuedToRunSoon"),
      OPERATION_ID("pae-SVIVmOperationId"),
      OPERATION_START_TIME("pae-SVIVmOperationStartTime"),
      OPERATION_SCHEDULE("pae-SVIVmOperationSchedule"),
      OPERATION_STATUS("pae-SVIVmOperationStatus"),
      OPERATION_LAST_ERROR("pae-SVIVmOperationLastError"),
      OPERATION_LAST_ERROR_TIME("pae-SVIVmOperationLastErrorTime"),
      OPERATION_PROGRESS("pae-SVIVmOperationProgress"),
      REFRESHED("pae-SVIVmRefreshed"),
      OPERATION_FLAGS("pae-SVIVmOperationFlags"),
      PENDING_IM_STREAM_DN("pae-PendingImageStreamDN"),      /* LDAP attribute for pending image streamDn */
      PENDING_IM_TAG_DN("pae-PendingImageTagDN"),            /* LDAP attribute for pending image tagDn */
      CURRENT_IM_STREAM_DN("pae-CurrentImageStreamDN"),      /* LDAP attribute for current image streamDn */
      CURRENT_IM_TAG_DN("pae-CurrentImageTagDN");            /* LDAP attribute for current image tagDn */
      
      /**
       * toString returns the LDAP attribute name, so a constant can be passed or concatenated
       * wherever an attribute name is expected. name() still gives the Java constant name.
       */
      private String ldapAttr = null;
      
      private LdapSviAttribute(String _ldapAttr)
      {
         ldapAttr = _ldapAttr;
      }

      @Override
      public String toString()
      {
         return ldapAttr;
      }
   }

   public enum TaggingOpType {
      attachTag,
      detachTag
   }

   public enum LdapSeSparseAttribute
   {
      STATUS("pae-SeSparseStatus"),
      LAST_RECLAMATION_TIME("pae-SeSparseReclamationTime"),
      LAST_RECLAMATION_AMOUNT("pae-SeSparseReclamationAmount64"),
      BASELINE_HYPERVISOR_DISKUSAGE("pae-BaselineHypervisorDiskUsage"),
      BASELINE_GUEST_DISKUSAGE("pae-BaselineGuestDiskUsage");

      /**
       * Same convention as LdapSviAttribute: toString yields the LDAP attribute name.
       */
      private final String ldapAttr;

      private LdapSeSparseAttribute(String ldapAttr)
      {
         this.ldapAttr = ldapAttr;
      }

      @Override
      public String toString()
      {
         return ldapAttr;
      }
   }
   
   
   private String moid = ""; // moid, used for svi-enabled Vm
   private String displayText = "";         // display text, used for removing a vm

   



   private VmState state = VmState.UNDEFINED;    // current state
   
   private long y = 0;
   private boolean poweredOn = false;
   private boolean suspended = false;

   private boolean inTransition = false;
   private boolean C = false;

   private String vmPath = "";    // vm path


   private String adDomainController;
   private String adDomainSite;

   private String vmTemplateUpdatePolicy = "";    // vm template update policy

   private String vmSuspended = "";    // vm suspended

   // for SVI
   private VmInfoTimerHandler timerHandler;
   private String sviCloneId = null;
   private boolean missing = false;

   public enum CBRC_STATUS{OFF, CURRENT, OUTOFDATE, ERROR }


   public Map<String, String> agentStatusValues = new HashMap<String, String>();

   private String localSviDeploymentGroup = null;
   private String localSviCloneId = null;
   private String localSviParentVm = null;
   private String localSviSnapshot = null;
   private String localSviSnapshotMoid = null;

   /**
    * Underlying image details for svi enabled machine
    */
   private int localSviCurrentImage = VM.ImageType.UNSET_IMAGE.getType();
   private String localSviPendingParentVm = null;
   private String localSviPendingSnapshot = null;
   private String localSviPendingSnapshotMoid = null;

   private int localSviPendingImage = VM.ImageType.UNSET_IMAGE.getType();
   private String localSviPendingIMStreamDN = null;
   private String localSviPendingIMTagDN = null;
   private String localSviCurrentIMStreamDN = null;

   private String localSviCurrentIMTagDN = null;
   private String localSviPendingDeploymentGroup = null;

   private SVIConstants.SviOperation localSviPendingOperation = null;
   private SVIConstants.SviOperationPolicy localSviPendingOperationPolicy = null;
   private boolean localSviPendingRefitQueuedToRunSoon = false;
   private String localSviOperationId = null;
   private Date localSviOperationStartTime = null;
   private Date localSviOperationSchedule = null;
   private String localSviOperationLastError = null;
   private long localSviOperationLastErrorTime = 0;
   private int localSviOperationProgress = 0;
   private Date localSviLastRefreshTime = null;
   private SVIOperationFlags localSviOperationFlags = null;
   private List<String> localDataDiskDn = new ArrayList<String>();

   private Map<String, String> macAddressMap = new HashMap<String, String>();
   private Map<String, String> nameValuePairs = new HashMap<String, String>();



   public enum AgentAttribute
   {
      ERROR_CODE("agentErrorCode"),
      ERROR_TEXT("agentErrorText"),
      ACTIVE_BROKER("agentActiveBroker"),
      CUSTOMIZATIONSTATE("customizationState");

      private String name = null;

      /**
       * toString returns this key text rather than the constant name.
       */
      private AgentAttribute(String _name)
      {
         name = _name;
      }

      @Override
      public String toString()
      {
         return name;
      }
   }

   public enum SeSparseReclamationStatus
   {
      OFF,
      CURRENT,
      NEEDED,
      ERROR,
      NEEDED_EXPLICIT
   }

   private SeSparseReclamationStatus spaceReclamationStatus = null;    // space reclamation status
   private Date lastSpaceReclamationTime = null;                         // last space reclamation time
   private long lastSpaceReclamationAmount = 0;                            // last space reclamation amount
   private long baselineHypervisorDiskUsage = 0;                            // baseline hypervisor disk usage
   private long baselineGuestDiskUsage = 0;                            // baseline guest disk usage
   private long lastNetworkLabelUpdatedTime = 0;

   public static final String ATTR_NETWORK_LABELS = "pae-AutoAssignedNetworkLabels";
   public static final String ATTR_NETWORK_LABEL_LAST_UPDATED_TIME = "pae-networkLabelLastUpdatedTime";

   private Map<String, String> networkLabelsByNic = null;          // network label map
   private boolean holdCustomization = false;

   public static final String UNKNOWN_VM = "unknown";
   public static final String[] protectionMethod = {"Destroy_Task"};
   public static final String TOGGLE_PROTECTION_SOURCE_ID = "horizon.daas";

   /**
    * Constructs a VmInformation object and links it to its parent.
    * @param parent DesktopTracker managing the containing tracker
    * @param itemDn The DN of the LDAP object representing this machine
    */
   public VmInformation(DesktopTracker parent, String itemDn)
   {
      super(parent, itemDn);
   }

   @Override
   public void setName(String name)
   {
      String oldName = getName();
      // Equal names, including both null, return at once, so the pool is never told about a no-op
      // rename.
      if (StringUtils.equals(oldName, name))
         return;
      PoolInformation poolInfo = getPoolInformation();
      if (poolInfo == null)
         setNameWithoutNotification(name);
      else
      {
          // A false return from the pool means it did not apply the rename itself, so the name is
          // set here. On a true return this method leaves the stored name alone and logs nothing.
          if (!poolInfo.onVmNameChange(this, name))
          {
              setNameWithoutNotification(name);
              if (log.isDebugEnabled())
                log.debug("Changed name of VmInformation from " + oldName + " to " + name);
          }
      }
   }

   /**
    * Sets the name directly and skips the pool notification in setName, so calling it does not
    * trigger onVmNameChange again.
    */
   void setNameWithoutNotification(String name)
   {
      super.setName(name);
   }

   /**
    * Creates a detailed textual representation of this machine
    */
   @Override
   public String toString()
   {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.S'Z'");
      StringBuilder sb = new StringBuilder();
      sb.append("\n\titemDn:"); sb.append(getItemDn());
      sb.append("\n\tname:"); sb.append(getName());       
      sb.append("\n\tmoid:"); sb.append(moid);
      sb.append("\n\tipHostNumber:"); sb.append(getIpHostNumberCached());
      sb.append("\n\tipHostNumberOverride:"); sb.append(getIpHostNumberOverride());
      sb.append("\n\tserverPoolDn:"); sb.append(getServerPoolDn());
      sb.append("\n\tstate:"); sb.append(state);
      sb.append("\n\tFlags:");
      // A flag line is appended only when it is true, so absent flags are simply not listed.
      sb.append((isBeingCloned() ? "\n\tisBeingCloned" : ""));
      sb.append((isLocalNotInLDAP() ? "\n\tisLocalNotInLDAP" : ""));
      sb.append((isReady() ? "\n\tisReady" : ""));
      sb.append((isBusy() ? "\n\tisBusy" : ""));
      sb.append((isPoweredOn() ? "\n\tisPoweredOn" : ""));
      sb.append((isSuspended() ? "\n\tisSuspended" : ""));
      sb.append((isInTransition() ? "\n\tisInTransistion" : ""));
      sb.append((isBeingCreated() ? "\n\tisBeingCreated" : ""));
      sb.append((isAlive() ? "\n\tisAlive" : ""));
      sb.append((isMissing() ? "\n\tisMissing" : ""));
      sb.append((isHoldCustomization() ? "\n\tisHoldCustomizaton" : ""));
      sb.append("\n\tvmPath:"); sb.append(vmPath);
      sb.append("\n\tmemberDnOf:"); sb.append((memberDnOf == null ? "" : memberDnOf.toString()));
      sb.append("\n\tvmTemplateName:");
      sb.append(vmTemplateName);
      sb.append("\n\tvmTemplateCustomizationSpec:");
      sb.append(vmTemplateCustomizationSpec);
      sb.append("\n\tvmTemplateUpdatePolicy:");
      sb.append(vmTemplateUpdatePolicy);
      sb.append("\n\tvmCloneError:");
      sb.append((vmCloneError == null ? "" : vmCloneError));
      sb.append("\n\tvmCloneErrorTime:");
      sb.append((vmCloneErrorTime == 0 ? "" : Long.toString(vmCloneErrorTime)));
      sb.append("\n\tvmInitialSnapshotMoid:");
      sb.append((vmInitialSnapshotMoid == null ? "" : vmInitialSnapshotMoid));

      sb.append("\n\tvmCreated:");
      sb.append(vmCreated);
      sb.append("\n\tvmSuspended:");
      sb.append(vmSuspended);

      sb.append("\n\tvmOwnerSid:");
      // Shows the owner SID list when it is non-null, otherwise the single owner SID. The Object
      // casts give both branches one type for append.
      sb.append((getOwnerSids() != null ? (Object) getOwnerSids() : (Object) getOwnerSid()));            
      if (getPoolInformation() != null)
      {
         sb.append("\n\tPool Object:");        
         sb.append(getPoolInformation().getItemDn());
      }
      else
      {
         sb.append("\n\tNO POOL");
      }         
      // Null or zero values print as empty text rather than "null" or "0".
      sb.append("\n\tspaceReclamationStatus:"); sb.append((spaceReclamationStatus == null ? "" : spaceReclamationStatus.toString()));
      sb.append("\n\tlastSpaceReclamationTime:"); sb.append((lastSpaceReclamationTime == null ? "" : lastSpaceReclamationTime.toString()));
      sb.append("\n\tlastSpaceReclamationAmount:"); sb.append((lastSpaceReclamationAmount == 0 ? "" : Long.toString(lastSpaceReclamationAmount)));
      sb.append("\n\tbaselineHypervisorDiskUsage:"); sb.append((baselineHypervisorDiskUsage == 0 ? "" : Long.toString(baselineHypervisorDiskUsage)));
      sb.append("\n\tbaselineGuestDiskUsage:"); sb.append((baselineGuestDiskUsage == 0 ? "" : Long.toString(baselineGuestDiskUsage)));
      sb.append("\n\tnetworkLabelMap:"); sb.append((networkLabelsByNic == null ? "" : networkLabelsByNic.toString()));  
      sb.append("\n\tMsgSecMode:"); sb.append(getMsMode());

      return sb.toString();
   }

   @Override
   public Element getStateXml()
   {
      Element root = super.getStateXml();

      // moid
      addTextElement(root, "moid", moid);

      // state
      addTextElement(root, "state", state);

      // flags
      addTextElement(root, "isBeingCloned", isBeingCloned());
      addTextElement(root, "isReady", isReady());
      addTextElement(root, "isPoweredOn", isPoweredOn());
      addTextElement(root, "isSuspended", isSuspended());
      addTextElement(root, "isInTransition", isInTransition());
      addTextElement(root, "isBeingCreated", isBeingCreated());
      addTextElement(root, "isMissing", isMissing());
      addTextElement(root, "isHoldCustomization", isHoldCustomization());

      addTextElement(root, "vmPath", vmPath);     

      // metadata
      addTextElement(root, "vmTemplateName", vmTemplateName);            
      addTextElement(root, "vmTemplateCustomizationSpec", vmTemplateCustomizationSpec);
      addTextElement(root, "vmTemplateUpdatePolicy", vmTemplateUpdatePolicy); 
      addTextElement(root, "vmCreated", vmCreated);
      addTextElement(root, "vmSuspended", vmSuspended); 

      // SVI Operation Status
      Element nodeElement = DocumentHelper.createElement("vmSviOperationStatus");
      SVIConstants.SviOperationStatus status;
      // Any exception while reading the status becomes the text "null", so building the state XML
      // never fails on it.
      try
      {
         status = getSviOperationStatus();
      }
      catch (Exception e)
      {
         status = null;
      }
      nodeElement.setText(status == null ? "null" : status.toString());
      root.add(nodeElement);

      // SVI Pending Operation
      Element nodeElementPendingOp = DocumentHelper.createElement("vmSviPendingOperation");
      SVIConstants.SviOperation pendingOp;
      // Same rule as the status above: a failure to read the pending operation is shown as "null".
      try
      {
         pendingOp = getSviPendingOperation();
      }
      catch (Exception e)
      {
         pendingOp = null;
      }
      nodeElementPendingOp.setText(pendingOp == null ? "null" : pendingOp.toString());
      root.add(nodeElementPendingOp);
      
      // Config params used for restore
      Element nodeExtraConfig = DocumentHelper.createElement("extraConfig");
      // The extraConfig element is always added, and stays empty when no restore configuration is
      // held.
      if(extraConfig != null)
      {
         Iterator<Entry<String, String>> iteratorExtraConfig = extraConfig.entrySet().iterator();
         while(iteratorExtraConfig.hasNext())
         {
            Map.Entry<String, String> tmpConfigItem = iteratorExtraConfig.next();
            Element nodeConfigItem = DocumentHelper.createElement("configItem");
            addTextElement(nodeConfigItem, "name", tmpConfigItem.getKey());
            addTextElement(nodeConfigItem, "value", tmpConfigItem.getValue());
            nodeExtraConfig.add(nodeConfigItem);
         }
      }      
      root.add(nodeExtraConfig);

      Date cbrcRefreshLastTime = getCbrcCacheRefreshLastTime();
      Element nodeCacheRefreshTime = DocumentHelper.createElement("cbrcCacheRefreshLastTime");
      // A missing refresh time or CBRC status shows as "not set", unlike the SVI fields above,
      // which show "null".
      nodeCacheRefreshTime.setText((cbrcRefreshLastTime == null ? "not set" : cbrcRefreshLastTime.toString()));
      root.add(nodeCacheRefreshTime);

      Element nodeCbrcStatus = DocumentHelper.createElement("cbrcStatus");
      nodeCbrcStatus.setText((getCbrcStatus() == null ? "not set" : getCbrcStatus().toString()));
      root.add(nodeCbrcStatus);


      return root;
   }

   /**
    * Returns the status of the VM.
    * @return Text description of the virtual machine's status.
    */
   @Override
   public String getStatusText()
   {
      StringBuilder sb = new StringBuilder();
      sb.append(getName());
      sb.append(" (");
      sb.append(getFormattedIpHostNumber());
      sb.append(", DN=");
      sb.append(getItemDn());
      sb.append(") ");
      sb.append(isAlive() ? "online" : "offline");
      sb.append(" - ");
      // Shows "unassigned" when not assigned, otherwise the owners, using the same SID-list-first
      // rule as toString.
      sb.append((!isAssigned() ? "unassigned" :
         (getOwnerSids() != null ? (Object) getOwnerSids() : (Object) getOwnerSid())));
      return sb.toString();
   }

   @Override
   protected void doRemoveFromPool()
   {
      // Requires a pool; with no pool information this throws NullPointerException.
      getPoolInformation().removeVm(this);
   }

   @Override
   protected void addToPool()
   {
      // Same precondition as doRemoveFromPool: a pool must be set.
      getPoolInformation().addVm(this);
   }

   /** Determines if the VM's IP address or host name matches a specified value
    * @param name The host's name or address to check against
    * @return Whether the values match (ignoring case)
    */
   public boolean checkDnsName(String name)
   {
      // Comparison ignores case and is null-tolerant: two null values match, and null never
      // matches a non-null name.
      String hostName = getIpHostNumber();
      return StringUtils.equalsIgnoreCase(hostName, name);
   }
   
   public void setDirtyForNewSessions(boolean isDirty)
   {
      // LDAP is written only when the value actually changes. The field is updated first and keeps
      // the new value even if the LDAP write throws; that failure is only logged as a warning.
      if (this.dirty != isDirty) {
         this.dirty = isDirty;
         try {
            updateMachineAttrInLdap("pae-DirtyForNewSessions", Boolean.valueOf(dirty));
         } catch (Exception e) {
            log.warn("Unable to set isDirtyForNewSessions for " + this.getName() + " to " + this.dirty + " in ldap");
         }
      }
   
   }   
   
   public boolean isMachineHeld()
   {
      return getDesktopTracker().isMachineHeld(getCn());
   }
   
   /**
    * Adds this machine's normalized DN as a pae-MemberDN value on the forensic held-resources
    * object. Any exception gives false, and the context is closed in every case.
    */
   public boolean addHeldUserVmToLdap() {
      boolean ret = true;
      LdapContext ldapContext = null;
      try {
         ldapContext = ldap.getLdapContext();
         Util.modifyAttribute(ldapContext, 
               Util.dnToRdn(DesktopTracker.getForensicHeldResourcesDn(), ldap.getBaseDN()), 
               "pae-MemberDN", this.getNormalizedItemDn(), false);
         log.debug("Adding VM {} with moid {} and DN {} to HeldResources", getName(), getMoid(), getNormalizedItemDn());
      } catch (Exception e) {
         ret = false;
         log.error("Unable to add VM {} to HeldResources", moid, e);
      } finally {
         Util.closeContext(ldapContext, false);
      }
      return ret;
   }
   
   public boolean addVmToForensicHold(String userSid) {
      boolean success = true;
      log.debug("Adding VM {} with moid {} used by user with SID {} to forensic hold.", getName(), getMoid(), userSid);
      // adding check to ensure VM is not processed again and again for same user
      if (isMachineHeld()) {
         return true;
      }
      // The held-resources entry is written before any forensic property. If it fails, nothing
      // else is changed and false is returned.
      if (!addHeldUserVmToLdap()) {
         return false;
      }
      return setForensicProperties(userSid);
   }

   /**
    * Every step runs even if an earlier one fails, and the result is false if any step failed. The
    * user assignment and dirty-flag reset apply only to floating NGVC pools; tagging and
    * protection apply to all machines.
    */
   public boolean setForensicProperties(final String userSid)
   {
      boolean success = true;
      // confirm the single use policy once more and prevent future sessions for NGVC desktop
      final PoolInformation pool = getPoolInformation();
      if (pool != null && getPoolInformation().isFloatingNgvcPool()) {
         // The dirty flag is cleared only for single-use pools that currently have it set, before
         // the VM is assigned to the held user.
         if (isDirtyForNewSessions() && pool.isSingleUse()) {
            log.debug("Resetting single use policy for held VM {}", getName());
            setDirtyForNewSessions(false);
         }
         try {
            // A failed assignment is logged and reported through the result, but tagging and
            // protection are still attempted.
            assignVmInLdap(userSid);
         } catch (Exception e) {
            success = false;
            log.error("Failed to assign VM {} to connected user with SID {}", moid, userSid, e);
         }
      }
      // attach tag
      if (scheduleTaggingOp(TaggingOpType.attachTag) == false) {
         success = false;
      }
      // protect vm
      if (forensicProtectVm() == false) {
         success = false;
      }
      return success;
   }

   /**
    * Undoes setForensicProperties. Unprotect runs first, then the NGVC dirty flag and assignment
    * are restored, and the tag is detached last. Each step is still tried after a failure, and the
    * result is false if any step failed.
    */
   public boolean removeForensicProperties()
   {
      boolean success = true;
      // unprotect vm
      if (forensicUnprotectVm() == false) {
         success = false;
      }
      final PoolInformation pool = getPoolInformation();
      if (pool != null && pool.isFloatingNgvcPool())
      {
         // if desktop is not marked dirty for session then mark dirty.
         if (!isDirtyForNewSessions() && pool.isSingleUse()) {
            log.debug("Setting dirty policy for the desktop {}", getName());
            setDirtyForNewSessions(true);
         }
         try {
            // The owner SID is read here, before assignVmInLdap(null) runs, and the pool mapping
            // is removed before the LDAP assignment. If the pool call throws, the LDAP assignment
            // is left in place.
            pool.unSetMachineForUser(this, getOwnerSid());
            assignVmInLdap(null);
         } catch (Exception e) {
            success = false;
            log.error("Failed to unassign user from VM {} ", moid, e);
         }
         // The VM is refreshed only when no session is active, so a user still connected to it is
         // not disturbed.
         if (getActiveSessionId() == null) {
            refreshVM();
         }
      }
      // detach tag
      if (scheduleTaggingOp(TaggingOpType.detachTag) == false) {
         success = false;
      }
      
      return success;
   }


   /**
 * Standard handler for Virtual Machine (VM) events.
 *
 */

	/**
	 * Empty base array for the configuration parameter concatenations below.
	 */
	/*

	/*


	/**
	 * Starts as UNSET_IMAGE; isSysPrep compares it with PENDING_IMAGE.
	 */

	@Override
	protected void sessionConnected(EventData eventData) {
		String brokerUserSid = ((SessionEventData) eventData).userSid;

		// A new connection cancels any timer started at a previous logoff or disconnect.
		cancelTimerHandler();
		PoolInformation pool = getPoolInformation();
		if (pool != null) {
			// These branches are exclusive: a held user's forensic hold takes precedence over
			// proactive data collection and dirty marking.
			if (pool.getPoolType().isNgvcProvisioned() && !pool.isFarm() && getDesktopTracker().isUserOrGroupHeld(brokerUserSid)) {
				addVmToForensicHold(brokerUserSid);
			}
			else if (pool.isFloatingNgvcPool() && pool.isProactiveDataCollection()) {
				try {
					if (taskController.isNodeClusterController()) {
						scheduleProActiveDataOp();
					} else {
						log.trace("This node is not managing VM {} on VC {} driver, not scheduling proactive data OP", getNormalizedItemDn(), getPoolInformation().getVmVCDN());
					}
				} catch (Exception e) {
					log.error("Failed to schedule  the proactive data collection operations. Error was: {}", e.getLocalizedMessage());
					log.debug("Failed to schedule  the proactive data collection operations. Attached exception: ", e);
				}
			}
			else if (pool.isSingleUse() && pool.getVmDirtyPolicy() != 1) {
				setDirtyForNewSessions(true);
			}
		}

		appCheckOperationsSessionConnected(pool);
		super.sessionConnected(eventData);
	}
	
	protected void appCheckOperationsSessionConnected(PoolInformation pool) {
		try {
			if (pool != null && pool.isAwsProvisioned())
			{
				return;
			}
			String vcdn = getPoolInformation().getVmVCDN();
			Driver driver = PoolManager.GetPoolManager().getDriver(vcdn);
			if (driver != null) {
				if (getDesktopTracker().isManagingThisDriver(driver)) {
					log.debug("This node is managing VM {} on Driver {}, propagating app Op: {}", getNormalizedItemDn(), vcdn, driver.getControllerId());
				} else {
					log.debug("This node is not managing VM {} on Driver {}, not propagating app Op: {}", getNormalizedItemDn(), vcdn, driver.getControllerId());
				}
			} else {
				log.warn("Failed to get driver for {}", vcdn);
			}
		} catch (Exception e) {
			log.error("Failed to start pending application operations. Error was: {}", e.getLocalizedMessage());
			log.debug("Failed to start pending application operations. Attached exception: ", e);
		}				
	}

	/**
	 * Logout the session-id of this Virtual Machine.
	 */
	public void logoutSession(boolean terminateLockedSession) {
		final int MESSAGE_TIMEOUT_SECONDS = 120;

		String sessionID = getActiveSessionId();
		// Without an active session no message is sent.
		if (sessionID == null) {
			return;
		}

		String message;
		HashMap<String, String> messageParams = new HashMap<String, String>();

		messageParams.put("SESSIONID", sessionID);

		// KillSession needs at least one of the user DN or SID. If both are blank, nothing is
		// sent.
		if (terminateLockedSession) {
			// We must pass user information to kill an existing session that is locked
			message = "KillSession";
			SessionInformation session = findSession(sessionID);
			String userDn = session != null ? session.getUserDn() : null;
			String userSid = session != null ? session.getSessionSID() : null;

			if (StringUtils.isNotBlank(userDn)) {
				messageParams.put("USERDN", userDn);
			}
			if (StringUtils.isNotBlank(userSid)) {
				messageParams.put("USERSID", userSid);
			}
			if (StringUtils.isBlank(userDn) && StringUtils.isBlank(userSid)) {
				log.warn("Cannot force-kill locked session {} on machine {}: no UserDn/UserSid available on session",
						sessionID, getName());
				return;
			}
		} else {
			message = "LogoutSession";
		}

		log.debug("{} user with sessionId {} on machine {} (terminateLockedSession={})",
				(terminateLockedSession ? "Force logging out" : "Logging out"), sessionID, getName(), terminateLockedSession);

		Object resp = sendMessageToVm(message, messageParams, MESSAGE_TIMEOUT_SECONDS, true);
		if (resp != null) {
			log.debug("Session {} on machine {}: {}",
					(terminateLockedSession ? "force logout" : "logout"), getName(), resp.toString());
		}
	}
	

	/**
	 * Attempts to find the specified session from the current state of this VM
	 *
	 * @param sessionId Session id to search for
	 * @return SessionInformation for the specified session id, or null if session not found
	 */
	private SessionInformation findSession(String sessionId) {
		MachineState currentState = getCurrentState();
		if (currentState == null) {
			return null;
		}

		// Returns the first session with a matching id; the caller always passes a non-null id.
		return currentState.getSessions().stream()
				.filter(s -> sessionId.equals(s.getSessionId()))
				.findFirst()
				.orElse(null);
	}

	public void logoutSession() {
		logoutSession(false);
	}

	/**
	 * Does nothing for a null session id. The reply from sendMessage is not read.
	 */
	public void sendMessageBox(String sessionID, String message, int timeoutSeconds) {
		if (sessionID == null) {
			return;
		}

		final String MESSAGE_NAME = "MessageBox";
		SDMessageManager messageManager = createSDMessageManager(timeoutSeconds);
		HashMap<String, String> messageParams = new HashMap<String, String>();

		messageParams.put("SESSIONID", sessionID);
		messageParams.put("TEXT", message);
		messageParams.put("ICON", "WARNING");
		messageParams.put("AsyncRespMsgName", "");
		messageManager.sendMessage(MESSAGE_NAME, messageParams);
	}

	/**
	 * Sends a session agent message to the VM tracked within this object.<br>
	 *
	 * @param messageName message name to send
	 * @param messageParams message parameters
	 * @param timeoutSeconds message timeout
	 * @param logParams if true, parameters will be logged
	 * @return message response, null if error occurred
	 */
	@SuppressWarnings("unchecked")
	protected Object sendMessageToVm(String messageName, HashMap<?, ?> messageParams, int timeoutSeconds, boolean logParams) {
		if (log.isDebugEnabled()) {
			StringBuilder message = new StringBuilder();
			message.append("sendMessageToVm ").append(getNormalizedItemDn()).append(": ").append(messageName);
			if (logParams && !messageParams.isEmpty()) {
				message.append(", params=").append(messageParams);
			}
			log.debug(message);
		}
		String vmDn = getNormalizedItemDn();
		String poolDn = getServerPoolDn();
		// Falls back to the pool DN when no server pool DN is set.
		if (poolDn == null && getPoolInformation() != null) {
			poolDn = getPoolInformation().getNormalizedItemDn();
		}
		SDMessageManager messageManager = new SDMessageManager(vmDn, timeoutSeconds, poolDn);
		HashMap<?, ?> result = messageManager.sendMessage(messageName, messageParams);
		// The response map is keyed by VM DN, so only this VM's entry is returned.
		return result != null ? result.get(vmDn) : null;
	}

	@Override
	protected void sessionEnded(EventData eventData) {
		SessionEventData evt = (SessionEventData) eventData;
		PoolInformation poolInfo = getPoolInformation();
		this.getDesktopTracker();
		// The logoff timer is not set up for deleteonuse pools or pools whose SVI refresh policy
		// is Always.
		if (needsPowerPolicyTimer() && (!"deleteonuse".equalsIgnoreCase(poolInfo.getVmDeletePolicy()))
				&& !"Always".equals(new SVIRefreshPolicy(poolInfo.getSviVmRefreshPolicy()).getRefreshPolicyType())) {
			schedulePowerPolicyTimer(poolInfo.getVmPowerPolicy());
		} else {
			log.trace("VmInfoTimerHandler is not setup because of policy set for Pool: {}", poolInfo.getNormalizedItemDn());
		}
		if (!isMachineHeld()) {
			if (poolInfo.isSingleUse()) {
				applyLogoffActionPolicy();
			} else {
				setDirtyForNewSessions(false);
				VM.VmState vmState = getVmState();
				if (vmState == VM.VmState.LOGOUT)
				{
					//Set VM state to READY
					try {
						//Wait briefly, then re-check the state before publishing
						Thread.sleep(5l);
						// The state is read again after the pause, so a change made meanwhile is
						// not overwritten with READY.
						if (getVmState() == VM.VmState.LOGOUT) {
							publishStateChange(VmInformation.VmState.READY);
						}
					} catch (Exception e) {
						log.warn("Fail to publish VM state to READY", e);
					}
				} else if (vmState != VM.VmState.DELETING) {
					markForRefreshOnLogoffIfDue();
				}
			}
		}

		super.sessionEnded(eventData);
	}

	/**
	 * Cancels and clears the pending timer handler; does nothing if none is set.
	 */
	private void cancelTimerHandler() {
		if (timerHandler != null) {
			timerHandler.cancel();
			timerHandler = null;
			if (log.isDebugEnabled()) {
				log.debug("Cancelled timer handler for " + getName());
			}
		}
	}

	private void schedulePowerPolicyTimer(String vmpowerpolicy) {
		if (getDesktopTracker().isManagedByThisNode(getNormalizedItemDn())) {
			// Any earlier handler is cancelled first, so at most one timer is pending per VM.
			// Nothing is scheduled on nodes that do not manage this VM.
			cancelTimerHandler();
			timerHandler = new VmInfoTimerHandler(this, vmpowerpolicy);
			// The grace period is scaled by 1000 before scheduling, e.g. 300 becomes 300000.
			getDesktopTracker().poolTimer.schedule(timerHandler, getPoolInformation().getVmGracePeriod() * 1000);
		}
	}


	/**
	 * True for assigned, persistent, VC-managed VMs and for individual manual pools; only these
	 * get a power-policy timer.
	 */
	private boolean needsPowerPolicyTimer() {
		PoolInformation poolInformation = getPoolInformation();
		final PoolType poolType = poolInformation.getPoolType();
		if (poolType.isVcManaged() && poolType.isPersistent() && isAssigned()) {
			return true;
		}
		if (poolInformation.isIndividualManualPool()) {
			return true;
		}

		return false;
	}

	private boolean isSuspendOnDisconnect() {
		return getDesktopTracker().getSuspendOnDisconnect();
	}


	/**
	 * Marks a persistent NGVC or CPE clone for refresh on logoff when the pool's SVI refresh
	 * policy says it is due. Any exception is logged and not rethrown.
	 */
	private void markForRefreshOnLogoffIfDue() {
		try {
			//Check the pool
			PoolType poolType = getPoolInformation().getPoolType();
			boolean isNgvc = poolType.isNgvcProvisioned();
			boolean isCpe = poolType.isCpeProvisioned();
			boolean isPersistent = poolType.isPersistent();

			//Skip unless the VM is CPE provisioned, or NGVC provisioned and persistent
			if ((isCpe || (isNgvc && isPersistent)) == false) {
				return;
			}

			//If in maintenance, skip
			if (isBeingMaintained() || isDeleting()) {
				return;
			}

			//If pool SVIVMREFRESHPOLICY in empty, skip
			if (getPoolInformation().getSviVmRefreshPolicy() == null) {
				return;
			}

			SVIRefreshPolicy policy = new SVIRefreshPolicy(getPoolInformation().getSviVmRefreshPolicy());
			// This default reason is only logged for the Always policy; Conditional overwrites it.
			String refreshReason = "(policy: always refresh on logoff)";
			//Skip if pool SVIVMREFRESHPOLICY is never
			if ("Never".equals(policy.getRefreshPolicyType())) {
				return;
			}

			if ("Conditional".equals(policy.getRefreshPolicyType())) {
				//Check how long ago it was refreshed

				if (policy.getRefreshPolicyDays() != null) {
					Date lastRefresh = getSviLastRefresh();
					// A VM with no recorded last refresh is never refreshed under the day rule.
					if (lastRefresh == null) {
						return;
					}

					Date now = new Date();
					long secondsSinceLastRefresh = (now.getTime() - lastRefresh.getTime()) / 1000;
					// The day count is widened to long before multiplying, e.g. 7 days gives 7 *
					// 24 * 3600 = 604800 seconds.
					long policyInSeconds = policy.getRefreshPolicyDays().longValue() * 24 * 3600;
					if (secondsSinceLastRefresh < policyInSeconds) {
						return;
					}
					refreshReason = "(policy: refresh after " + policy.getRefreshPolicyDays() + " days)";
				} //Check how much OS disk is in use
				else if (policy.getRefreshPolicyUsage() != null) {
					String vmPath = moid;
					String vmName = this.vmPath;

					VirtualCenterDriver driver = PoolManager.GetPoolManager().GetVirtualCenterDriver(getPoolInformation().getVmVCDN());
					Double percentOSDiskUsage = new Double(0);
					ServiceConnection25 connection = driver.getServiceConnection();

					VmThinDiskUtil25 thinDiskUtil25 = null;
					if (getPoolInformation().getPoolType().isNgvcProvisioned()) {
						thinDiskUtil25 = new VmThinDiskUtil25(vmPath, vmName, getPoolInformation().getVmResourcePool(),
								connection, getICOsDiskKeys(connection), -1);
					}
					if (thinDiskUtil25 != null) {
						percentOSDiskUsage = thinDiskUtil25.getOSDiskUsage();
					}
					
					// The usage stays 0 for pools that are not NGVC provisioned, so those skip the
					// refresh unless the threshold is 0 or below.
					if (percentOSDiskUsage < policy.getRefreshPolicyUsage()) {
						return;
					}
					refreshReason = "(policy: disk usage exceeds " + policy.getRefreshPolicyUsage() + "% usage.)";
				} else {
					return;
				}
			} else if (!"Always".equals(policy.getRefreshPolicyType())) {
				return;
			}

			//Here means the clone is due for refresh.  Early return if it is already scheduled.
			if (isScheduledOperationDue()) {
				return;
			}

			//Mark for refresh on next logoff
			setSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy.nextLogoff);
			log.debug("Clone " + this.vmPath + " is scheduled for refresh on logoff " + refreshReason);

			//call SviRefresh if it is a CPE VM
			if (poolType.isCpeProvisioned()) {
				log.debug("Initiating the refresh operation for the CPE-provisioned VM {} as the scheduled time has been reached.", this.vmPath);
				refreshVM();
			}
		} catch (Exception e) {
			log.error("Unable to refresh clone on logoff: ", e);
		}
	}


	public void refreshVM() {
		PoolType poolType = getPoolInformation().getPoolType();
		boolean isNgvc = poolType.isNgvcProvisioned();
		boolean isPersistent = poolType.isPersistent();
		boolean isCpe = poolType.isCpeProvisioned();

		// This reads as isNgvc || (isCpe && !isPersistent), so persistent CPE VMs fall through to
		// linkedCloneRefreshOnUse() unless the pool is AWS core provisioned.
		if (isNgvc || isCpe && !isPersistent) {
			ngvcResyncOnUse();
		} else if (poolType.isAwsCoreProvisioned()) {
			log.warn("Refresh amazon workspace not supported. Ignoring refresh call for workspace {}.", getName());
		} else {
			linkedCloneRefreshOnUse();
		}
	}

	private void linkedCloneRefreshOnUse() {
		try {
			VM.VmState vmState = getVmState();
			if (vmState == VM.VmState.MAINTENANCE || vmState == VM.VmState.MAINTENANCE_INTERNAL || vmState == VM.VmState.DELETING) {
				return;
			}

			// When an operation is already due, only the MAINTENANCE state is published and the
			// pending policy is left unchanged.
			if (isScheduledOperationDue()) {
				publishStateChange(VmState.MAINTENANCE);
				return;
			}

			publishStateChange(VmState.MAINTENANCE);
			setSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy.immediate);
		} catch (Exception e) {
			log.error("Failed to refresh linked clone " + getVmPath() + " after use: " + e.getMessage(), e);
		}
	}

	public void ngvcResyncOnUse() {
		try {
			VM.VmState vmState = getVmState();
			// Unlike linkedCloneRefreshOnUse(), this also skips VMs in MAINTENANCE_ADMIN.
			if (vmState == VM.VmState.MAINTENANCE || vmState == VM.VmState.MAINTENANCE_INTERNAL || vmState == VM.VmState.DELETING
					|| vmState == VM.VmState.MAINTENANCE_ADMIN) {
				return;
			}

			// As in linkedCloneRefreshOnUse(), an operation that is already due keeps its pending policy.
			if (isScheduledOperationDue()) {
				publishStateChange(VmState.MAINTENANCE);
				return;
			}

			publishStateChange(VmState.MAINTENANCE);
			setSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy.immediate);

			//CPE provisioned VMs also get a pending refresh operation
			if (getPoolInformation().getPoolType().isCpeProvisioned()) {
				setSviPendingOperation(SVIConstants.SviOperation.refresh);
			}
		} catch (Exception e) {
			log.error("Failed to resync instant clone " + getVmPath() + " after use: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns true only when an operation is scheduled, its time is known and already past, and it
	 * is either queued to run soon or set for next logoff; every other case returns false.
	 */
	private boolean isScheduledOperationDue() throws Exception {
		//If clone already marked for auto refresh, skip
		if (getSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled) {
			Date clonePlannedTime = getSviOperationSchedule();
			if (clonePlannedTime != null) {
				//If it is due now, refresh immediately
				if (new Date().after(clonePlannedTime)) {
					if (getSviPendingRefitQueuedToRunSoon() || getSviPendingOperationPolicy() == SVIConstants.SviOperationPolicy.nextLogoff) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	protected void sessionDisconnected(EventData eventData) {
		// The timer starts on disconnect only if suspend on disconnect is enabled and the power
		// policy is not poweroff.
		if (needsPowerPolicyTimer()
				&& isSuspendOnDisconnect()
				&& !"poweroff".equalsIgnoreCase(getPoolInformation().getVmPowerPolicy())) {
			schedulePowerPolicyTimer(getPoolInformation().getVmPowerPolicy());
		}
		super.sessionDisconnected(eventData);
	}

	@Override
	protected void sessionPending(EventData eventData) {
		cancelTimerHandler();

		super.sessionPending(eventData);
	}

	@Override
	protected void sessionReconnected(EventData eventData) {
		cancelTimerHandler();

		PoolInformation pool = getPoolInformation();
		if (pool != null && pool.isSingleUse() && pool.getVmDirtyPolicy() != 1 && !isMachineHeld()) {
			setDirtyForNewSessions(true);
		}
		appCheckOperationsSessionConnected(pool);
		super.sessionReconnected(eventData);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onSessionInformation(List sessionList, Map userSettings) {
		PoolInformation pool = getPoolInformation();
		if (sessionList != null && pool != null && pool.isSingleUse() && userSettings != null) {
			int dirtyPolicy = pool.getVmDirtyPolicy();

			// With dirty policy 0 or 2, a clean VM is marked dirty on its first valid session.
			// Once no sessions remain, policy 2 calls applyLogoffActionPolicy(), policy 1 clears the flag, and policy 0
			// leaves it set.
			if ((!isDirtyForNewSessions()) && (dirtyPolicy == 0 || dirtyPolicy == 2)) {
				markDirtyIfUserInSessions(sessionList);
			} else if (isDirtyForNewSessions() && sessionList.isEmpty()) {
				//Once all sessions gone, reset dirty flag depending on policy
				if (dirtyPolicy == 2) {
					applyLogoffActionPolicy();
				} else if (dirtyPolicy == 1) {
					setDirtyForNewSessions(false);
				}
			}
		} else if (pool != null && !pool.isSingleUse() && isDirtyForNewSessions()) {
			//Reset dirty flag because pool may have changed from single use to multi use
			log.debug("Clear \"dirty for new sessions\" flag as pool is no longer configured for a single use");
			setDirtyForNewSessions(false);
		}

		boolean continueUpdate = super.onSessionInformation(sessionList, userSettings);
		suspendIfIdle(pool);
		return continueUpdate;
	}

	/**
	 * Marks this VM as dirty, if and only if the logged in user is found in the session list
	 *
	 * @param sessionList list of sessions
	 */
	private void markDirtyIfUserInSessions(List<?> sessionList) {
		// Entries with a blank SID or a session id that is not a non-negative integer are skipped.
		// Only the first valid entry is used, and a held machine is never marked dirty.
		for (Map sessionInfo : (List<Map>) sessionList) {
			String brokerUserSid = (String) sessionInfo.get("BROKERUSERSID");
			String sessionId = (String) sessionInfo.get("SESSIONID");

			if (StringUtils.isNotBlank(sessionId) && StringUtils.isNotBlank(brokerUserSid)) {
				int sessionIdA = -1;
				try {
					sessionIdA = Integer.parseInt(sessionId);
				} catch (NumberFormatException ex) {
				}
				if (sessionIdA < 0) {
					continue;
				}

				//If this VM is held for the user, dirty flag not set. Normal logic for dirty policy when not held
				boolean dirtyFlag = !isMachineHeld();
				if (dirtyFlag) {
					log.debug("User found on single use machine {} for broker user SID {} and session {}", getName(), brokerUserSid, sessionId);
					setDirtyForNewSessions(dirtyFlag);
				}

				break; //Only the first valid session is checked
			}
		}
	}

	@Override
	protected void onStartup(EventData eventData) {
		super.onStartup(eventData);
		setAlive(true);
		setPoweredOn(true);
		setSuspended(false);
		setBusy(false);
		setInTransition(false);

		PoolInformation poolInformation = getPoolInformation();
		// AWS core VMs return early after propagating, so the NGVC and CPE handling below never
		// runs for them.
		if (poolInformation.getPoolType().isAwsCoreProvisioned()) {
			log.debug("onStartup {}", eventData);
			setAgentEnabled(true);
			VM.VmState currentVmState = getVmState();
			log.debug("VmState {}", currentVmState);
			if (currentVmState == VM.VmState.CUSTOMIZING || currentVmState == VM.VmState.ERROR) {
				configPostProvisioningState();
			}
			propagate();
			return;
		}

		// Startup data is handled only for CPE pools or VmEventData; anything else is logged and
		// dropped.
		if (poolInformation.isCpeProvisioned() || eventData instanceof VmEventData) {
			VM.VmState currentVmState = getVmState();
			boolean sysPrep = isSysPrep();

			if (poolInformation.getPoolType().isNgvcOrCpeProvisioned()) {
				// A nonzero customizing status raises an event, marks the VM ERROR and returns
				// without propagating.
				if (eventData.sviCustomizingStatus != 0) {
					try {
						String msg = "Instant Clone agent initialization state error (" + eventData.sviCustomizingStatus + "): "
								+ eventData.sviCustomizingStatusText + " (waited " + eventData.sviCustomizingWaited + " seconds)";
						log.error("The VM: " + vmPath + " - encountered an error: " + msg);

						Event event = events.create(EventType.BROKER_PROVISIONING_NGVC_ERROR_COMPOSER_AGENT_INIT_FAILED);
						event.put(EventAttribute.PROP_MACHINE_ID, getCn());
						event.put(EventAttribute.PROP_MACHINE_NAME, getName());
						events.send(event);

						setSviOperationError(msg);
						publishStateChange(VmState.ERROR, msg);
					} catch (Exception e) {
						log.error("Unable to mark VM as error: " + vmPath + ": " + e.getMessage());
						if (log.isDebugEnabled()) {
							log.debug("Unable to mark VM as error: " + vmPath, e);
						}
					}

					return;
				} else if (sysPrep && eventData.sviCheckpointSupported && (currentVmState == VM.VmState.CUSTOMIZING || currentVmState == VM.VmState.ERROR)) {
					log.debug("NGVC SVICHECKPOINTSUPPORTED=1. Scheduling ngvcFinalize op for vm {}.", vmPath);
					// An ERROR VM is moved back to CUSTOMIZING before the finalize operation is
					// scheduled.
					if (currentVmState == VM.VmState.ERROR) {
						try {
							publishStateChange(VmState.CUSTOMIZING);
						} catch (Exception e) {
							if (log.isDebugEnabled()) {
								log.warn("Fail to publish VM state to CUSTOMIZING: " + vmPath, e);
							}
						}
					}
					scheduleNgvcFinalizeOp();
					return;
				}

				logInitializationTime(eventData);

				// Assigned dedicated clones that are still customizing get a poweroff timer when
				// the power policy is suspend or poweroff.
				if (poolInformation.isDedicatedNgvcOrCpePool() && isAssigned()) {
					if (currentVmState == VM.VmState.CUSTOMIZING || currentVmState == VM.VmState.MAINTENANCE_INTERNAL) {
						String powerPolicy = poolInformation.getVmPowerPolicy();
						if ("suspend".equalsIgnoreCase(powerPolicy) || "poweroff".equalsIgnoreCase(powerPolicy)) {
							if (log.isDebugEnabled()) {
								log.debug(poolInformation.getItemDn() + "::stopVMs: Attempting stop assigned dedicated instant clone " + getName() + " with power policy " + powerPolicy);
							}
							schedulePowerPolicyTimer("poweroff");
						}
					}
				}
			}

			setAgentEnabled(true);

			// Because && binds tighter than ||, CUSTOMIZING and ERROR always qualify here, while
			// CLONING and MAINTENANCE_INTERNAL qualify only for NGVC or CPE pools that lack either
			// SysPrep or checkpoint support.
			if (currentVmState == VM.VmState.CUSTOMIZING || currentVmState == VM.VmState.ERROR
					|| (poolInformation.getPoolType().isNgvcOrCpeProvisioned()
					&& (!sysPrep || !eventData.sviCheckpointSupported))
					&& (currentVmState == VM.VmState.CLONING || currentVmState == VM.VmState.MAINTENANCE_INTERNAL)) {
				// When this test setting is on, the event is dropped before post-provisioning
				// state is configured or propagated.
				if (CommonConfigCache.getInstance().getBoolNVP("test-simulate-startup-miss", false)) {
					log.warn("test-simulate-startup-miss is enabled - dropping STARTUP event for VM {}", getName());
					return;
				}
				configPostProvisioningState();
				
				if (poolInformation.getPoolType().isNgvcOrCpeProvisioned()) {
					setMissing(false);
				}
			}

			propagate();
		} else {
			log.error("Dropping onStartup data since it is not VmEventData");
		}
	}

	/**
	 * Checks if the VM is using SysPrep
	 *
	 * @return true if the VM is using SysPrep
	 */
	public boolean isSysPrep() {
		PoolInformation pool = getPoolInformation();
		if (pool.isCpeProvisioned()) {
			// CPE pools read the customization strategy from the pending image when this VM is on
			// the pending image type, and from the current image otherwise. Other pools count as
			// SysPrep when a customize spec is set.
			String customizationStrategy = localSviPendingImage == VM.ImageType.PENDING_IMAGE.getType() ? pool.getPendingImage().getCustomizationStrategy() : pool.getCurrentImage().getCustomizationStrategy();
			return CustomizationStrategy.SYSPREP_DOMAIN_JOIN.name().equals(customizationStrategy);
		}

		return pool.getCurrentImage().getVmTemplateCustomizeSpec() != null;
	}


   /**
 * Class used to represent a provisioned vm
 */



    /**
     * The combined array keeps its order: the entries of noConfigurationParams first, then the
     * common parameters, then the unmanaged-machine parameter names.
     */


    
    // ThinApp package state
    
    /**
     * UNDEFINED means there is no pending post-provisioning state, and configPostProvisioningState
     * then publishes READY.
     */



    // Recovery state

    // LDAP settings
    /**
     * This stays at the unset image type until the SVI attributes are loaded.
     */




    

    /**
     * Disabled HIC methods on the vm
     */

    /**
     * Logs the shutdown of the VM and then runs the generic shutdown handling.
     *
     * @param  evd  - the event representing the VM shutdown
     */
    @Override
    protected void onShutdown(EventData evd) {
        log.trace("onShutdown(name:{}, moid:{})", getName(), getMoid());

        if (log.isDebugEnabled()) {
            PoolInformation pool = getPoolInformation();
            // The pool can be null. Only pools whose type reports AWS core provisioning log the
            // shutdown.
            if (pool != null && pool.getPoolType().isAwsCoreProvisioned()) {
                log.debug("Machine {} from pool {} has shutdown", getName(), pool.getName());
            }
        }

        // generic shutdown handling
        super.onShutdown(evd);
    }

    /**
     * Kicks off finalize operation.
     */
    public void scheduleNgvcFinalizeOp() {

        // Every exception is logged and swallowed, so the caller gets no signal that scheduling
        // failed.
        try {
            VM vm = getAdamVm();

            // The operation, its status, an immediate policy and a schedule of "now" are all
            // staged on the ADAM VM and then written together by updateAdamVm.
            vm.setSviPendingOperation(SVIConstants.SviOperation.finalize);
            vmSviOperationStatus = SVIConstants.SviOperationStatus.scheduled;
            vm.setSviOperationStatus(SVIConstants.SviOperationStatus.scheduled);
            vm.setSviPendingOperationPolicy(SVIConstants.SviOperationPolicy.immediate);
            vm.setSviOperationSchedule(new Date());

            updateAdamVm(vm);
            log.debug("NGVC Finalize operation scheduled for vm {}", vm.getDisplayName());

            // Have this VM handled ahead of less urgent work
            raiseSchedulingPriority();
        } catch (Exception ex) {
            log.error("Unable to schedule NGVC Finalize operation: {}", ex.getMessage());
            log.debug("Unable to schedule NGVC Finalize operation", ex);
        }

    }

    /**
     * Kicks off archive operation.
     * @throws ConfigurationException if no archival datastores are set
     * @throws PendingOperationException if an archive operation is already scheduled
     */
    public void scheduleArchiveOp() throws ConfigurationException, PendingOperationException {

        // These start as null/false so the checks after the try still run when the lookup fails. A
        // failure before the datastores are read surfaces as a ConfigurationException.
        List<String> archivalDatastores = null;
        VM vm = null;
        boolean hasPendingOp = false;

        try {
            vm = getAdamVm();

            // Check if archival datastores are set for VC
            VirtualCenterDriver vcd  = PoolManager.GetPoolManager().GetVirtualCenterDriver(getPoolInformation().getVmVCDN());

            if (vcd != null) {
                archivalDatastores = vcd.getArchivalDatastores();
            }

            hasPendingOp = vcd.hasCurrentPO(vm.getVmPath(), "ArchiveNGVC");
        } catch (Exception ex) {
            log.error("Unable to schedule archive operation: {}", ex.getMessage());
            log.debug("Unable to schedule archive operation", ex);

        }

        // Verify if archival location is available.
        if (archivalDatastores == null || archivalDatastores.size() == 0) {
            String msg = String.format(
                        "Failed to schedule archive operation on vm %s as archival datastores not set",
                        getName());

            log.error(msg);
            throw new ConfigurationException(msg, DesktopControllerFault.FaultType.INVALID_DATASTORE);
        }

        // verify if archive operation is in progress for the vm.
        if (hasPendingOp
                || vm.getSviPendingOperation() == SVIConstants.SviOperation.archive) {

            String msg = String.format("Archive operation already scheduled for vm %s", getName());
            log.error(msg);
            throw new PendingOperationException(msg, DesktopControllerFault.FaultType.PO_ALREADY_SCHEDULED);
        }

        try {
            // Same staging as the finalize operation, but it runs only after both checks above
            // have passed.
            vm.setSviPendingOperation(SVIConstants.SviOperation.archive);
            vmSviOperationStatus = SVIConstants.SviOperationStatus.scheduled;
            vm.setSviOperationStatus(SVIConstants.SviOperationStatus.scheduled);
            vm.setSviPendingOperationPolicy(SVIConstants.SviOperationPolicy.immediate);
            vm.setSviOperationSchedule(new Date());

            updateAdamVm(vm);
            log.debug("archive operation scheduled for vm {}", vm.getDisplayName());

            // Have this VM handled ahead of less urgent work
            raiseSchedulingPriority();
        } catch (Exception ex) {
            log.error("Unable to schedule archive operation: {}", ex.getMessage());
            log.debug("Unable to schedule archive operation", ex);
        }
    }

    /**
     * Kicks off tagging/detagging operation.
     * @param tagOpType Tag operation need to be performed on the VM.
     * @return false if the operation could not be scheduled, otherwise true
     */
    public boolean scheduleTaggingOp(TaggingOpType tagOpType) {
        boolean result = true;
        
        try {
            VM vm = getAdamVm();

            // verify if tagging operation is in progress for the vm.
            VirtualCenterDriver vcd  = PoolManager.GetPoolManager().GetVirtualCenterDriver(getPoolInformation().getVmVCDN());
            
            // A duplicate is not treated as a failure: true is returned without touching the VM,
            // so callers cannot tell it apart from a newly scheduled operation.
            if (vcd.hasCurrentPO(vm.getVmPath(), "TaggingNGVC")
                    || vm.getSviPendingOperation() == SVIConstants.SviOperation.tagging) {

                String msg = String.format(
                        "Tagging operation is already scheduled for vm %s", getName());
                log.warn(msg);
                return result;
            }
                     
            vm.setSviPendingOperation(SVIConstants.SviOperation.tagging);
            vmSviOperationStatus = SVIConstants.SviOperationStatus.scheduled;
            vm.setSviOperationStatus(SVIConstants.SviOperationStatus.scheduled);
            vm.setSviPendingOperationPolicy(SVIConstants.SviOperationPolicy.immediate);
            vm.setSviOperationSchedule(new Date());
            // The flags are read from the VM, updated with the enum constant name ("attachTag" or
            // "detachTag"), and then written back. This keeps the other flags unchanged.
            SVIOperationFlags flags = vm.getSviOperationFlags();
            flags.setTaggingOperationType(tagOpType.toString());
            vm.setSviOperationFlags(flags);
            
            updateAdamVm(vm);

            log.debug("Tagging operation: {} scheduled for the vm {}",
                    tagOpType.toString(), vm.getDisplayName());
        } catch (Exception ex) {
            result = false;
            log.error("Unable to schedule tagging operation: {} for the vm {}",
                    tagOpType.toString(), ex.getMessage());
            log.debug("Unable to schedule tagging operation: ", ex);
        }
        
        return result;
    }

    /**
     * Disables the protected methods on the vm
     * @return True if successful otherwise false
     */
    public boolean forensicProtectVm() {
        boolean result = true;

        // The call targets a single VM, so the array has one element.
        ManagedObjectReference vmReference[] = {createTaggedVmReference()};

        ServiceConnection25 scf = PoolManager.GetPoolManager()
                .GetVirtualCenterDriver(getPoolInformation().getVmVCDN())
                .getServiceConnection();

        // Each name in protectionMethod gets its own request, and all requests share the same
        // reason id.
        DisabledMethodRequest[] methodRequests = new DisabledMethodRequest[protectionMethod.length];

        for (int i = 0; i < protectionMethod.length; i++) {
            methodRequests[i] = new DisabledMethodRequest();
            methodRequests[i].setMethod(protectionMethod[i]);
            methodRequests[i].setReasonId("Horizon Forensics Hold");
        }

        try {
            // The source id "horizon.daas" must match the one used in forensicUnprotectVm for the
            // methods to be paired.
            scf.disableMethods(vmReference, methodRequests, "horizon.daas");
        } catch (VmException25 e) {
            log.error("Unable to protect the held vm: {}", getMoid(), e);
            result = false;
        }

        log.debug("Forensic protection enabled for the vm: {}", getMoid());
        return result;
    }

    /**
     * Removes the protection from the vm
     * @return True if successful otherwise false
     */
    public boolean forensicUnprotectVm() {
        boolean result = true;

        ManagedObjectReference vmReference[] = {createTaggedVmReference()};

        ServiceConnection25 scf = PoolManager.GetPoolManager()
                .GetVirtualCenterDriver(getPoolInformation().getVmVCDN())
                .getServiceConnection();

                // enableMethods takes plain method names, so protectionMethod is reused directly
                // and unprotecting mirrors exactly what forensicProtectVm disabled.
                String[] method = protectionMethod;

        try {
            scf.enableMethods(vmReference, method, "horizon.daas");
        } catch (VmException25 e) {
            log.error("Unable to remove protection on the vm: {}", getMoid(), e);
            result = false;
        }

        log.debug("Forensic protection removed for the vm: {}", getMoid());
        return result;
    }

    /**
     * This routine is called when the VM has completed the full provisioning sequence. It
     * publishes the ready state, or the tracked state, which is then cleared.
     */
    public void configPostProvisioningState() {
        VmState targetVmState = VmState.READY;

        try {
            // UNDEFINED means no state is being tracked, so READY is published. Otherwise the
            // tracked state is published first and only then cleared, both in memory and in LDAP
            // through removePostProvisioningState(). If publishing throws, postCloneState and the LDAP attribute are kept, so a later
            // call publishes the same state again.
            if (postCloneState.equals(VmState.UNDEFINED)) {
                publishStateChange(targetVmState);
                if (isDirtyForNewSessions()) {
                    log.debug("Tracking vm in ready state {}", getName());
                }
            } else {
                targetVmState = postCloneState;
                publishStateChange(targetVmState);
                postCloneState = VmState.UNDEFINED;
                removePostProvisioningState();
            }
        } catch (Exception e) {
            // targetVmState names whichever state was being published when the failure happened.
            log.error("Unable to mark VM as " + targetVmState + ": " + vmPath + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Logs how long the VM took to initialize.
     */
    private void logInitializationTime(final EventData data) {
        // Nothing is computed unless the class logger or the profiling logger has debug enabled.
        if (log.isDebugEnabled() || profiling.isDebugEnabled()) {
            // waited is in milliseconds, and the division below truncates it to whole seconds,
            // e.g. 2500 ms is logged as 2.
            long waited = System.currentTimeMillis() - getPoweredOnForCustomizationTS();
            if (log.isDebugEnabled()) {
                log.debug(
                        "The VM " + vmPath + " initialization successfully (agent waited "
                                + data.sviCustomizingWaited + " seconds, server waited "
                                + (waited / 1000) + " seconds)");
            }
            // A timestamp of 0 means power-on was never recorded. Profiling is skipped then,
            // because waited would be the whole epoch time in milliseconds.
            if (profiling.isDebugEnabled() && getPoweredOnForCustomizationTS() != 0) {
                profiling.debug(ProfilingLog.message("PreparingVm", "VmPath", vmPath, waited));
            }
        }
    }

    /**
     * Remove the post provisioning state attribute from LDAP for the VM.
     */
    private void removePostProvisioningState() throws Exception {
        // The read and the removal run under ldapWriteLock, so other holders of the lock cannot
        // write between them.
        synchronized (ldapWriteLock) {
            log.debug("::removing post provisioning state from VM " + vmPath);
            DirContext ldapServerContext = null;
            try {
                ldapServerContext = ldap.getLdapContext();

                String itemDnStringRdn = Util.dnToRdn(getItemDn(), ldap.getBaseDN());
                Attributes attributes = ldapServerContext.getAttributes(itemDnStringRdn,
                        new String[] {"pae-VmPostProvisioningState"});

                // Pre-check: only update LDAP if the attribute exists
                Object attr = attributes.get("pae-VmPostProvisioningState");
                // LDAP rejects removing an attribute the entry does not have, so the attribute is
                // read first and removed only when present. This keeps repeated calls from
                // failing.
                if (attr != null) {
                    ModificationItem modItem = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                            new BasicAttribute("pae-VmPostProvisioningState"));
                    ModificationItem[] modArray = new ModificationItem[] { modItem };
                    ldapServerContext.modifyAttributes(itemDnStringRdn, modArray);
                }
            } catch (Exception e) {
                log.debug("Unable to remove post provisioning state from VM " + vmPath, e);
                // The exception is rethrown so configPostProvisioningState logs it, and the
                // context is still closed in the finally block.
                throw e;
            } finally {
                Util.closeContext(ldapServerContext, false);
            }
        }
    }

    /**
     * Propagates the suspend of the vm.
     *
     * @param  evd  the event data
     */
    @Override
    protected void onSuspend(EventData evd) {
        propagate();
    }

    /**
     * Parse the supplied dateTime string into a Date
     */
    public static Date parseLdapDate(String dateTime) {
        Date dt = null;
        // A new SimpleDateFormat is built on every call because instances are not thread-safe.
        // Null or blank input returns null. Unparseable input is logged at debug level and also
        // returns null.
        SimpleDateFormat dtDateFormat = new SimpleDateFormat("yyyyMMddHHmmss.S'Z'");
        try {
            if (dateTime != null && dateTime.trim().length() != 0) {
                dt = dtDateFormat.parse(dateTime.trim());
            }
        } catch (ParseException e) {
            log.debug("Parsing generalized time failed: " + dateTime, e);
        }
        return dt;
    }

    /**
     * Format the supplied Date according to the generalized time format.
     */
    public static String formatLdapDate(Date dt) {
        String dateTime = null;
        SimpleDateFormat dtDateFormat = new SimpleDateFormat("yyyyMMddHHmmss.S'Z'");
        // A null date gives a null string.
        if (dt != null) {
            dateTime = dtDateFormat.format(dt);
        }
        return dateTime;
    }

    /**
     * Load SVI attributes of the VM.
     */
    private void loadSviAttributes(final Attributes attributes) {
        this.localSviDeploymentGroup = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.DEPLOYMENT_GROUP.toString(), false);
        this.localSviCloneId = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.CLONE_ID.toString(), false);
        this.localSviParentVm = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PARENT_VM.toString(), false);
        this.localSviSnapshot = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.SNAPSHOT.toString(), false);
        this.localSviSnapshotMoid = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.SNAPSHOT_MOID.toString(), false);
        this.localSviCurrentImage = Util.attrIntValue(attributes.get(LdapSviAttribute.CURRENT_IMAGE.toString()));

        this.localSviPendingParentVm = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_PARENT_VM.toString(), false);
        this.localSviPendingSnapshot = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_SNAPSHOT.toString(), false);
        this.localSviPendingSnapshotMoid = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_SNAPSHOT_MOID.toString(), false);
        this.localSviPendingImage = Util.attrIntValue(
                attributes.get(LdapSviAttribute.PENDING_IMAGE.toString()));
        this.localSviPendingIMStreamDN = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_IM_STREAM_DN.toString(), false);
        this.localSviPendingIMTagDN = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_IM_TAG_DN.toString(), false);
        this.localSviCurrentIMStreamDN = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.CURRENT_IM_STREAM_DN.toString(), false);
        this.localSviCurrentIMTagDN = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.CURRENT_IM_TAG_DN.toString(), false);

        this.localSviPendingDeploymentGroup = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_DEPLOYMENT_GROUP.toString(), false);
        String tmp = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_OPERATION.toString(), false);
        // The raw strings are mapped to SVI enums by AdamVMManager.
        this.localSviPendingOperation = AdamVMManager.getInstance().getSviOperation(tmp);
        tmp = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_OPERATION_POLICY.toString(), false);
        this.localSviPendingOperationPolicy = AdamVMManager.getInstance().getSviOperationPolicy(tmp);

        tmp = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_AUTO_REFRESH_POLICY.toString(), false);
        this.vmSviPendingAutoRefreshPolicy = AdamVMManager.getInstance().getSviAutoRefreshPolicy(tmp);

        this.localSviPendingRefitQueuedToRunSoon = Util.parseBooleanAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_REFIT_QUEUED_TO_RUN_SOON.toString(), false, false);

        this.localSviOperationId = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.OPERATION_ID.toString(), false);
        // The date attributes go through parseLdapDate, so a missing or malformed value becomes
        // null rather than an error.
        this.localSviOperationStartTime = parseLdapDate(Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.OPERATION_START_TIME.toString(), false));
        this.localSviOperationSchedule = parseLdapDate(Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.OPERATION_SCHEDULE.toString(), false));
        this.localSviOperationLastError = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.OPERATION_LAST_ERROR.toString(), false);
        this.localSviOperationLastErrorTime = Util.parseLongAttribute(attributes,
                LdapSviAttribute.OPERATION_LAST_ERROR_TIME.toString(), 0L);
        this.localSviOperationProgress = Util.attrIntValue(
                attributes.get(LdapSviAttribute.OPERATION_PROGRESS.toString()));
        this.localSviLastRefreshTime = parseLdapDate(Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.REFRESHED.toString(), false));

        tmp = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.OPERATION_FLAGS.toString(), false);
        // localSviOperationFlags is always built, even when the attribute is absent, so it is non-null after loading.
        this.localSviOperationFlags = new SVIOperationFlags(tmp);
    }

    private void loadRecoveryAttributes(final Attributes attributes) {
        // The recovery-failed flag defaults to false when the attribute is absent.
        this.recoveryFailed = Util.parseBooleanAttr(attributes, getItemDn(), "pae-RecoveryFailed",
                false, false);
        String recoveryStartTimeStr = Util.processStringAttr(attributes, getItemDn(),
                "pae-RecoveryStartTime", false);
        try {
            // Long.parseLong throws NumberFormatException on null as well as on non-numeric text,
            // so a missing start time also becomes 0.
            this.recoveryStart = Long.parseLong(recoveryStartTimeStr);
        } catch (NumberFormatException e) {
            this.recoveryStart = 0;
        }
    }

    /**
     * All six ThinApp lists and both maps are replaced from the same attribute set, so no value
     * from an earlier load survives.
     */
    private void loadThinAppAttributes(final Attributes attributes) {
        this.appsEntitled = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackageEntitled", false);
        this.appsPendingInstallDNs = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackagePendingInstallDN", false);
        this.appsPendingUninstallDNs = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackagePendingUninstallDN", false);
        this.appsInstalledDNs = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackageDN", false);
        this.appsInErrorState = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackageErrors", false);
        this.appsInUninstalledErrorState = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackageUninstallError", false);
        this.appInstallTypes = Util.processNameValuePairsAttr(attributes, getItemDn(),
                "pae-ThinAppInstallTypes", false);
        this.appOperationErrorDetails = Util.processNameValuePairsAttr(attributes, getItemDn(),
                "pae-ThinAppOpErrorDetails", false);
    }


   @Override
   public boolean onLdapUpdate(final Attributes attributes) {
      if (log.isTraceEnabled()) {
         log.trace("onLdapUpdate " + this.getItemDn());
      }

      // An empty or absent status clears the local status and ends any maintenance disablement.
      String opStatus = Util.processStringAttr(attributes, this.getItemDn(), "pae-SVIVmOperationStatus", false);
      if (opStatus == null || opStatus.length() == 0) {
         this.vmSviOperationStatus = null;
         if (this.isDisabledForMaintenance()) {
            this.changeMachineStatusForMaintenance(false);
         }
      } else {
         this.vmSviOperationStatus = parseSviOperationStatus(opStatus);
      }

      VmInformation.VmState newState = this.stringToState(Util.processStringAttr(attributes, this.getItemDn(), "pae-VmState", false));
      this.vmPath = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmPath", true);
      String origPath;
      // A missing vmPath is tolerated only while a create is in progress or the VM is
      // pre-provisioned. Any other entry is rejected, although this.vmSviOperationStatus has already been updated
      // above.
      if (this.vmPath == null) {
         if (this.vmSviOperationStatus != SVIConstants.SviOperationStatus.create && newState != VmInformation.VmState.PRE_PROVISIONED) {
            log.debug("VM entry missing vmPath, ignoring update: " + this.getItemDn());
            return false;
         }

         origPath = "unknown";
         this.vmPath = origPath;
         this.setName(origPath);
      } else {
         // lastIndexOf takes a char code, and 47 is '/'. For example "vms/pool1/desk-01" gives the
         // name "desk-01". A path with no '/' gives -1 + 1 = 0, so the whole path is used.
         origPath = this.vmPath.substring(this.vmPath.lastIndexOf(47) + 1);
         this.setName(origPath);
      }

      this.localDataDiskDn = Util.processMultiStringAttrNonNull(attributes, this.getItemDn(), "pae-DataDiskDN", false);
      this.macAddressMap = Util.processNameValuePairAttr(attributes, this.getItemDn(), "pae-MACAddress", false);
      this.loadNameValuePairs(attributes);
      this.memberDnOf = Util.processMultiStringAttrNonNull(attributes, this.getItemDn(), "pae-MemberDNOf", false);
      this.processLdapUpdate(attributes);
      String moid = Util.processStringAttr(attributes, this.getItemDn(), "pae-MOID", false);
      if (moid != null && moid.length() > 0) {
         this.moid = moid;
      }

      this.vmCreated = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmCreated", false);
      this.machinePassword = Util.processStringAttr(attributes, this.getItemDn(), "pae-PasswordAttr", false);
      this.imageName = Util.processStringAttr(attributes, this.getItemDn(), "pae-Name", false);
      if (this.imageName != null) {
         log.debug("processLdapVmAttributes: read pae-Name={} for vm={}", new Object[]{this.imageName, this.getItemDn()});
      }

      // MAC addresses map back to this VM only while it has no IP host number. Once an IP is
      // known, the mapping is removed again.
      if (this.macAddressMap != null) {
         if (StringUtils.isBlank(this.getIpHostNumber())) {
            this.getDesktopTracker().putMacToVmInfoMapping(new ArrayList<>(this.macAddressMap.values()), this);
         } else {
            this.getDesktopTracker().removeVmInfoByMacAddress(new ArrayList<>(this.macAddressMap.values()));
         }
      }

      this.adDomainSite = Util.processStringAttr(attributes, this.getItemDn(), "pae-AdDomainSite", false);
      this.dirty = Util.parseBooleanAttr(attributes, this.getItemDn(), "pae-DirtyForNewSessions", false, false);
      // A VM entering CUSTOMIZING must not stay dirty for new sessions.
      if (this.dirty && VmInformation.VmState.CUSTOMIZING.equals(newState)) {
         if (log.isDebugEnabled()) {
            log.debug("DirtyForNewSessions attribute for " + this.getName() + " explicitly set to false during VM refresh.");
         }

         this.setDirtyForNewSessions(false);
      }

      // When the attribute is absent, the current this.holdCustomization value is kept as the default.
      this.setHoldCustomization(Util.parseBooleanAttr(attributes, this.getItemDn(), "pae-HoldCustomization", false, this.holdCustomization), true);
      this.loadSviAttributes(attributes);
      this.loadRecoveryAttributes(attributes);
      this.loadThinAppAttributes(attributes);
      this.readCbrcAttributes(attributes);
      this.loadSpaceReclamationAttributes(attributes);
      this.loadNetworkLabelUpdatedTime(attributes);
      // Both customization timers restart from now when the newly read state is no longer
      // CUSTOMIZING.
      if (this.isCustomizing() && !VmInformation.VmState.CUSTOMIZING.equals(newState)) {
         log.debug("Re-setting inCustomization counters. VM state changed");
         this.customizationStartedTS = System.currentTimeMillis();
         this.poweredOnForCustomizationTS = System.currentTimeMillis();
      }

      // Only NGVC- or CPE-provisioned pools start the customization timer on entry and clear the
      // missing flag.
      if (VmInformation.VmState.CUSTOMIZING.equals(newState)
         && !this.isCustomizing()
         && this.getPoolInformation() != null
         && (this.getPoolInformation().getPoolType().isNgvcProvisioned() || this.getPoolInformation().getPoolType().isCpeProvisioned())) {
         this.customizationStartedTS = System.currentTimeMillis();
         this.setMissing(false);
      }

      // Runs only for non-AWS pools whose VM reports POWERING_ON, and only on the node managing
      // the pool's VC driver. After the power-on request, a failure to publish READY is logged and
      // does not stop the update.
      if (!this.isAwsPool()
         && VmInformation.VmState.POWERING_ON.equals(newState)
         && this.getDesktopTracker()
            .isManagingThisDriver(PoolManager.GetPoolManager().GetVirtualCenterDriver(this.getPoolInformation().getVmVCDN()))) {
         this.getDesktopTracker().controlProvider.powerOnVm(this.getItemDn(), this.getPoolInformation().getVmVCDN(), true);

         try {
            this.publishStateChange(VmInformation.VmState.READY);
         } catch (Exception ex) {
            log.warn("Failed to publish VM state of VM: {} to READY", new Object[]{this.getMoid()});
         }
      }

      // An absent state is taken as READY. UNDEFINED is kept but logged.
      this.state = newState == null ? VmInformation.VmState.READY : newState;
      if (this.state.equals(VmInformation.VmState.UNDEFINED)) {
         log.warn("Found a VM with state UNDEFINED: " + this.getItemDn());
      }

      VmInformation.VmState newPostProvisioningState = this.stringToState(
         Util.processStringAttr(attributes, this.getItemDn(), "pae-VmPostProvisioningState", false)
      );
      this.postCloneState = newPostProvisioningState == null ? VmInformation.VmState.UNDEFINED : newPostProvisioningState;
      this.vmSuspended = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmSuspended", false);
      // For AWS and CPE pools, suspension depends only on whether pae-VmSuspended is non-empty.
      // The suspended and powered-on flags are always set to opposite values.
      if (this.getPoolInformation() != null
         && (this.getPoolInformation().isAwsProvisioned() || this.getPoolInformation().isCpeProvisioned())) {
         this.setSuspended(StringUtils.isNotEmpty(this.vmSuspended));
         this.setPoweredOn(!StringUtils.isNotEmpty(this.vmSuspended));
      }

      this.vmTemplateCustomizationSpec = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmTemplateCustomizeSpec", false);
      this.vmTemplateName = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmTemplateName", false);
      this.vmTemplateUpdatePolicy = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmTemplateUpdatePolicy", false);
      this.preProvisionedDataDiskDn = Util.processStringAttr(attributes, this.getItemDn(), "pae-PreProvisionedDataDiskDN", false);
      this.vmCloneError = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmCloneError", false);
      this.sviCloneId = Util.processStringAttr(attributes, this.getItemDn(), "pae-SVIVmCloneId", false);
      String strVal = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmCloneErrorTime", false);

      // An absent time gives 0. A malformed one also gives 0 and is logged as an error.
      try {
         this.vmCloneErrorTime = null == strVal ? 0L : Long.parseLong(strVal);
      } catch (NumberFormatException ex) {
         this.vmCloneErrorTime = 0L;
         log.error(this.getItemDn() + ": failed to convert " + strVal + " to long: " + ex.getMessage(), ex);
      }

      // origPath is reused here for the pool DN. It is normalised so it can be compared with
      // getNormalizedItemDn below.
      origPath = Util.normaliseDN(Util.processStringAttr(attributes, this.getItemDn(), "pae-MemberDNOf", true, "ou=server groups"));
      PoolInformation pj = this.getPoolInformation();
      // Returning false here keeps every field already read above.
      if (origPath == null) {
         log.debug("Pool not currently specified by pae-MemberDNOf for machine: " + this.getItemDn());
         return false;
      }

      // On a pool change the machine only leaves its old pool in this pass and returns false.
      // Joining the new pool happens only when no pool is currently set.
      if (pj == null || !pj.getNormalizedItemDn().equals(origPath)) {
         if (pj != null) {
            if (log.isDebugEnabled()) {
               log.debug("Moved pools: " + pj.getNormalizedItemDn() + " -> " + origPath);
            }

            // the machine left its pool; stop processing this update
            this.removeFromPool();
            return false;
         }

         PoolInformation pi = this.getDesktopTracker().getPoolByNormalisedDn(origPath);
         this.setPoolInformation(pi);
         // A pool DN that the tracker does not know deletes this machine rather than leaving it
         // without a pool.
         if (pi == null) {
            log.error("No PoolInformation found for specified pool " + origPath);
            this.onDeleted();
            return false;
         }

         if (log.isDebugEnabled()) {
            log.debug("PoolInformation found for specified pool " + origPath);
         }

         this.addToPool();
      }

      List<String> adDomainControllers = Util.processMultiStringAttrNonNull(attributes, this.getItemDn(), "pae-AdDomainControllers", false);
      // Only the first listed domain controller is tracked. A change clears the pool's MAC
      // mapping, passing whether a PENDING_IMAGE pair is present.
      if (!adDomainControllers.isEmpty()) {
         String adDomainController = adDomainControllers.get(0);
         if (!adDomainController.equals(this.adDomainController)) {
            this.getPoolInformation()
               .removeMacAddressToPoolMapping(this.nameValuePairs != null && this.nameValuePairs.containsKey("PENDING_IMAGE"));
            this.adDomainController = adDomainController;
         }
      }

      this.vmInitialSnapshotMoid = Util.processStringAttr(attributes, this.getItemDn(), "pae-VMInitialSnapshotMOID", false);
      this.processOwnerSid(attributes);
      this.processMachineAlias(attributes);
      this.extraConfig = this.buildExtraConfig(attributes);
      Map<String, String> initialNetworks = Util.processNameValuePairAttr(attributes, this.getItemDn(), "pae-AutoAssignedNetworkLabels", false);
      // Copied into a TreeMap so the labels iterate in sorted key order. An absent attribute gives
      // an immutable empty map, never null.
      this.networkLabelsByNic = initialNetworks == null ? Collections.<String,String>emptyMap() : new TreeMap<>(initialNetworks);
      if (this.isNotVCManaged() && (this.getPoolInformation().isPoolConfigChanged() || this.getDesktopTracker().isGlobalConfigChanged())) {
         this.configInSync = false;
      }

      // Reconfiguration is queued only by the cluster controller node. It is skipped when the
      // machine must be alive and appears offline.
      if (!this.configInSync) {
         if (this.requireAliveForLdapReconfigure && !this.isAlive()) {
            if (log.isTraceEnabled()) {
               log.trace("Will not queue reconfigure message on ldap update, machine appears to be offline: {}", new Object[]{this.getName()});
            }
         } else if (this.taskController.isNodeClusterController()) {
            this.sendAsyncReconfig(false);
         }
      }

      return true;
   }

   /**
    * The new pairs are compared with the previous this.nameValuePairs before it is overwritten, so the notify
    * call must stay ahead of the assignment. Otherwise a directory-driven operation would never be
    * detected.
    */
   private void loadNameValuePairs(final Attributes attributes) {
      Map<String, String> updatedNameValuePairs = Util.processNameValuePairAttr(attributes, this.getItemDn(), "pae-NameValuePair", false);
      boolean ldapOpTriggered = CpeOpHelper.notifyLdapTriggeredOp(updatedNameValuePairs, this.nameValuePairs, this.getName());
      this.nameValuePairs = updatedNameValuePairs;
      if (ldapOpTriggered) {
         PowerOperationHandler.handleLdapDrivenPowerOperation(this.getPoolInformation(), this);
      }
   }

   /**
    * Returns false when no pool is set.
    */
   private boolean isAwsPool() {
      PoolInformation pj = this.getPoolInformation();
      return pj != null && pj.isAwsProvisioned();
   }

   @Override
   protected boolean isReadyAndPoweredOn(final boolean startup, final TimingProfiler tp) {
      boolean launch = false;
      if (startup && this.isAwsPool()) {
         if (this.isReady() && this.isAlive() && !this.isVmSuspended()) {
            log.trace(
               "Assigned AWS VM is ready and powered on: {}, alive: {}, in transition: {}, poweredon: {}",
               new Object[]{this.getName(), this.isAlive(), this.isInTransition(), this.isPoweredOn()}
            );

            return !this.isInTransition();
         } else {
            // The condition is true whenever the VM is suspended or not alive.
            if (this.isVmSuspended() || !this.isAlive() && !this.isVmSuspended()) {
               this.addStartVMTimingsToLaunchTimings(this.getCn(), tp);
               this.getPoolInformation().handlePowerOnAction(this);
               launch = true;
            }

            return launch;
         }
      } else {
         if (this.isReady() && !this.isMissing()) {
            if (this.isAlive() && !this.isInTransition()) {
               launch = true;
            }

            if (!this.isPoweredOn()) {
               if (startup) {
                  this.addStartVMTimingsToLaunchTimings(this.getCn(), tp);
                  this.getPoolInformation().handlePowerOnAction(this);
                  launch = true;
               }
            } else if (this.isAlive() && this.isActiveSpaceReclamation()) {
               launch = true;
            }
         }

         return launch;
      }
   }

   @Override
   protected boolean couldHaveUnassignedSession() {
      // A VM in transition can still hold an unassigned session while space reclamation is active.
      if (super.couldHaveUnassignedSession() && (this.isReady() || this.isBeingMaintained()) && (!this.isInTransition() || this.isActiveSpaceReclamation())) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public boolean isAvailable() {
      if (super.isAvailable() && this.isReady() && !this.isInTransition()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * A failure to mark the VM missing is logged, not thrown.
    */
   public void onNoLongerFound() {
      log.warn("Marking " + this.getFormattedIpHostNumber() + " as missing as " + this.getItemDn() + " is no longer present in VC (" + this.moid + ", " + this.vmPath + ")");

      try {
         this.setMissing(true);
      } catch (Exception ex) {
         log.error("Could not update VM state for: " + this.getItemDn() + " to MISSING: " + ex);
      }
   }

   @Override
   public void onDeleted() {
      this.onDeleted(true);
   }

   /**
    * The deleted event is sent only by the node managing this DN, and pool fields are added only
    * when a pool is known. Local cleanup runs in every case.
    */
   public void onDeleted(final boolean queueEvent) {
      if (queueEvent) {
         PoolInformation poolInformation = this.getPoolInformation();
         String dn = this.getNormalizedItemDn();
         if (this.getDesktopTracker().isManagedByThisNode(dn)) {
            Event event = events.create(EventType.BROKER_MACHINE_OPERATION_DELETED);
            event.put(EventAttribute.PROP_MACHINE_ID, this.getCn());
            event.put(EventAttribute.PROP_MACHINE_NAME, this.getName());
            // The cluster GUID and CN are joined with '/', for example "guid1/vm-7".
            event.put(EventAttribute.PROP_VM_ID, String.join("/", this.getDesktopTracker().getClusterGuid(), this.getCn()));
            if (poolInformation != null) {
               event.put(EventAttribute.PROP_POOL_ID, poolInformation.getCn());
               event.put(EventAttribute.PROP_POOL_TYPE, poolInformation.isFarm() ? "Farm" : "Desktop");
               event.put(EventAttribute.PROP_POOL_GUID, poolInformation.getDesktopPoolObjectGUID());
            }

            events.send(event);
         }
      }

      this.cancelTimerHandler();
      super.onDeleted();
   }

   /**
    * Writes are serialised on ldapWriteLock. The context is closed on every path, and failures are
    * logged and rethrown.
    */
   public void updateVmMoidInLdap(final String moid) throws Exception {
      synchronized(ldapWriteLock) {
         if (log.isDebugEnabled()) {
            log.debug("Updating VM MOID: " + this.getItemDn() + ". New MOID: " + moid);
         }

         DirContext context = null;

         try {
            context = ldap.getLdapContext();
            String relativeDn = Util.dnToRdn(this.getItemDn(), ldap.getBaseDN());
            // Modification code 2 is DirContext.REPLACE_ATTRIBUTE, so any existing MOID is
            // overwritten.
            ModificationItem lm1 = new ModificationItem(2, new BasicAttribute("pae-MOID", moid));
            context.modifyAttributes(relativeDn, new ModificationItem[]{lm1});
         } catch (Exception ex) {
            log.debug("Unable to update VM with MOID: " + this.getItemDn(), ex);
            throw ex;
         } finally {
            Util.closeContext(context, false);
         }
      }
   }

   /**
    * The context is released even when the lookup throws. A missing entry raises VmException25
    * instead of returning null.
    */
   public VM getAdamVm() throws Exception {
      VDIContext ctx = null;
      VM v = null;

      try {
         ctx = VDIContextFactory.defaultVDIContext();
         v = AdamVMManager.getInstance().getByDN(ctx, this.getItemDn());
      } finally {
         VDIContext.release(ctx);
         ctx = null;
      }

      if (v == null) {
         throw new VmException25("Unable to retrieve VM information.");
      } else {
         return v;
      }
   }

   public void updateAdamVm(final VM v) throws Exception {
      VDIContext ctx = null;

      try {
         ctx = VDIContextFactory.defaultVDIContext();
         AdamVMManager.getInstance().update(ctx, v);
      } finally {
         VDIContext.release(ctx);
         ctx = null;
      }
   }

   /**
    * A cached clone id is returned without a directory read. Otherwise only SVI- or
    * CPE-provisioned pools read it, and other pools get null.
    */
   public String getSviCloneId() throws Exception {
      if (this.sviCloneId != null) {
         return this.sviCloneId;
      } else {
         PoolType pt = this.getPoolInformation().getPoolType();
         if (!pt.isSviProvisioned() && !pt.isCpeProvisioned()) {
            return null;
         } else {
            VM v = this.getAdamVm();
            this.sviCloneId = v.getSviCloneId();
            return this.sviCloneId;
         }
      }
   }

   /**
    * The local value changes before the directory read. If the read or the update fails, the two
    * can differ.
    */
   public void setSviCloneId(final String cloneId) throws Exception {
      this.sviCloneId = cloneId;
      VM v = this.getAdamVm();
      v.setSviCloneId(cloneId);
      this.updateAdamVm(v);
   }

   /**
    * Changes only the local value and writes nothing to the directory.
    */
   public void updateSviCloneId(final String cloneId) {
      this.sviCloneId = cloneId;
   }

   public void setVmInitialSnapshotMoid(final String vmSnapshotMoid) throws Exception {
      this.vmInitialSnapshotMoid = vmSnapshotMoid;
   }

   /**
    * A null operation is ignored and nothing is read or written.
    */
   public void setSviPendingOperation(final SVIConstants.SviOperation pendingOperation) throws Exception {
      if (pendingOperation == null) {
         return;
      }

      VM v = this.getAdamVm();
      v.setSviPendingOperation(pendingOperation);
      this.updateAdamVm(v);
   }

   public boolean isCpeProvisioned() {
      PoolInformation pool = this.getPoolInformation();
      return pool != null && pool.isCpeProvisioned();
   }

   public SVIConstants.SviOperation getSviPendingOperation() throws Exception {
      VM v = this.getAdamVm();
      return v.getSviPendingOperation();
   }

   public String getSviOperationId() throws Exception {
      VM v = this.getAdamVm();
      return v.getSviOperationId();
   }

   public Date getSviOperationSchedule() throws Exception {
      VM v = this.getAdamVm();
      return v.getSviOperationSchedule();
   }

   public void setSviOperationSchedule(final Date operationSchedule) throws Exception {
      VM v = this.getAdamVm();
      v.setSviOperationSchedule(operationSchedule);
      this.updateAdamVm(v);
   }

   public Date getSviLastRefresh() throws Exception {
      VM v = this.getAdamVm();
      return v.getSviLastRefresh();
   }

   public SVIOperationFlags getSviOperationFlags() throws Exception {
      VM v = this.getAdamVm();
      return v.getSviOperationFlags();
   }

   public void setSviLastRefresh(final Date refreshTime) throws Exception {
      VM v = this.getAdamVm();
      v.setSviLastRefresh(refreshTime);
      this.updateAdamVm(v);
   }

   public void updateSviLastRefresh(final Date refreshTime) throws Exception {
      VM v = this.getAdamVm();
      v.setSviLastRefresh(refreshTime);
   }

   public void setSviOperationError(final String error) throws Exception {
      VM v = this.getAdamVm();
      v.setSviOperationError(error);
      this.updateAdamVm(v);
   }

   public void setSviOperationStartTime(final Date startTime) throws Exception {
      VM v = this.getAdamVm();
      v.setSviOperationStartTime(startTime);
      this.updateAdamVm(v);
   }

   public SVIConstants.SviOperationStatus localSviOperationStatus() {
      return this.vmSviOperationStatus;
   }

   public String localSviDeploymentGroup() {
      return this.localSviDeploymentGroup;
   }

   public String localSviCloneId() {
      return this.localSviCloneId;
   }

   public String localSviParentVm() {
      return this.localSviParentVm;
   }

   public String localSviSnapshot() {
      return this.localSviSnapshot;
   }

   public String localSviSnapshotMoid() {
      return this.localSviSnapshotMoid;
   }

   public String localSviPendingParentVm() {
      return this.localSviPendingParentVm;
   }

   public String localSviPendingSnapshot() {
      return this.localSviPendingSnapshot;
   }

   public String localSviPendingSnapshotMoid() {
      return this.localSviPendingSnapshotMoid;
   }

   public String localSviPendingIMStreamDN() {
      return this.localSviPendingIMStreamDN;
   }

   public String localSviPendingIMTagDN() {
      return this.localSviPendingIMTagDN;
   }

   public String localSviCurrentIMStreamDN() {
      return this.localSviCurrentIMStreamDN;
   }

   public String localSviCurrentIMTagDN() {
      return this.localSviCurrentIMTagDN;
   }

   public String localSviPendingDeploymentGroup() {
      return this.localSviPendingDeploymentGroup;
   }

   public SVIConstants.SviOperation localSviPendingOperation() {
      return this.localSviPendingOperation;
   }

   public SVIConstants.SviOperationPolicy localSviPendingOperationPolicy() {
      return this.localSviPendingOperationPolicy;
   }

   public SVIConstants.SviOperationPolicy localSviPendingAutoRefreshPolicy() {
      return this.vmSviPendingAutoRefreshPolicy;
   }

   public boolean localSviPendingRefitQueuedToRunSoon() {
      return this.localSviPendingRefitQueuedToRunSoon;
   }

   public String localSviOperationId() {
      return this.localSviOperationId;
   }

   public Date localSviOperationStartTime() {
      return this.localSviOperationStartTime;
   }

   public Date localSviOperationSchedule() {
      return this.localSviOperationSchedule;
   }

   public String localSviOperationLastError() {
      return this.localSviOperationLastError;
   }

   public long localSviOperationLastErrorTime() {
      return this.localSviOperationLastErrorTime;
   }

   public int localSviOperationProgress() {
      return this.localSviOperationProgress;
   }

   public Date localSviLastRefreshTime() {
      return this.localSviLastRefreshTime;
   }

   public SVIOperationFlags localSviOperationFlags() {
      return this.localSviOperationFlags;
   }

   public List<String> localDataDiskDn() {
      return this.localDataDiskDn;
   }

   public void setInterfaceIdToMacMap(final Map<String, String> macAddressMap) throws Exception {
      this.macAddressMap = macAddressMap;
   }

   public Map<String, String> getMacAddressMap() {
      return this.macAddressMap;
   }

   public void setNameValuePairs(final Map<String, String> nameValuePairs) throws Exception {
      this.nameValuePairs = nameValuePairs;
   }

   @Override
   public Map<String, String> getNameValuePairs() {
      return this.nameValuePairs;
   }

   /**
    * If the read fails, the last known local status is returned unchanged.
    */
   public SVIConstants.SviOperationStatus getSviOperationStatus() throws Exception {
      try {
         this.vmSviOperationStatus = this.getAdamVm().getSviOperationStatus();
      } catch (Exception ex) {
         if (log.isDebugEnabled()) {
            log.debug("Error getting VM from ADAM:", ex);
         }
      }

      return this.vmSviOperationStatus;
   }

   /**
    * Any read failure is logged at debug level and reported as null.
    */
   public String getSviOperationError() {
      try {
         VM v = this.getAdamVm();
         return v.getSviOperationError();
      } catch (Exception ex) {
         log.debug("Error getting VM from ADAM:", ex);
         return null;
      }
   }



    // all configuration parameter names: own, common and unmanaged machine ones





 



    /**
     * vmSviOperationStatus is assigned before the LDAP read and write, so an exception from either leaves the local
     * value changed while the stored one is not.
     */
    public void setSviOperationStatus(SVIConstants.SviOperationStatus status) throws Exception {
        vmSviOperationStatus = status;
        //Add LDAP notification
        VM adamVm = this.getAdamVm();
        adamVm.setSviOperationStatus(status);
        updateAdamVm(adamVm);
    }

    //Updates the local value only, without LDAP
    public void updateSviOperationStatus(SVIConstants.SviOperationStatus status){
        vmSviOperationStatus = status;
    }
    
    public void updateSviOperationError(String aA) {
        this.localSviOperationLastError = aA;
        // Integer division truncates to whole seconds. For example, 12,999 ms becomes 12.
        localSviOperationLastErrorTime = System.currentTimeMillis() / 1000;
    }
 
    /**
     * Matches toString() exactly and case-sensitively. A null or unknown string yields undefined,
     * never null.
     */
    private static SVIConstants.SviOperationStatus parseSviOperationStatus(String s) {
        for (SVIConstants.SviOperationStatus status: SVIConstants.SviOperationStatus.values()) {
            if (status.toString().equals(s)) {
                return status;
            }
        }
        return SVIConstants.SviOperationStatus.undefined;
    }

    /**
     * Reads the stored policy, not a local field. Any failure is logged at debug level only and
     * turns into null, so callers cannot tell a failure from an unset policy.
     */
    public SVIConstants.SviOperationPolicy getSviPendingOperationPolicy(){
        try {
            VM adamVm = this.getAdamVm();
            return adamVm.getSviPendingOperationPolicy();
        } catch (Exception e) {
            if(log.isDebugEnabled())
                log.debug("Error getting VM from ADAM:", e);
        }
        return null;
    }

    /**
     * A null policy is ignored, with no LDAP write and no local change.
     */
    public void setSviPendingOperationPolicy(SVIConstants.SviOperationPolicy policy) throws Exception{

        if(policy == null)
            return;

        //No local update to the pending policy

        //LDAP for pending policy
        VM adamVm = this.getAdamVm();
        adamVm.setSviPendingOperationPolicy(policy);
        updateAdamVm(adamVm);
    }

    public SVIConstants.SviOperationPolicy getSviPendingAutoRefreshPolicy(){
        try {
            VM adamVm = this.getAdamVm();
            return adamVm.getSviPendingAutoRefreshPolicy();
        } catch (Exception e) {
            if(log.isDebugEnabled())
                log.debug("Error getting VM from ADAM:", e);
        }
        return null;
    }

    /**
     * Unlike setSviPendingOperationPolicy, null is not filtered. It is stored locally and passed
     * to the VM record.
     */
    public void setSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy av) throws Exception{
        this.vmSviPendingAutoRefreshPolicy = av;

        VM adamVm = this.getAdamVm();
        adamVm.setSviPendingAutoRefreshPolicy(av);

        updateAdamVm(adamVm);
    }

    //Updates the local value only, without LDAP
    public void updateSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy av){
        this.vmSviPendingAutoRefreshPolicy = av;
    }

    /**
     * Reads the stored flag, not localSviPendingRefitQueuedToRunSoon. Any failure yields false.
     */
    public boolean getSviPendingRefitQueuedToRunSoon(){
        try {
            VM adamVm = this.getAdamVm();
            return adamVm.isSviPendingRefitQueuedToRunSoon();
        } catch (Exception e) {
            if(log.isDebugEnabled())
                log.debug("Error getting VM from ADAM:", e);
        }
        return false;
    }

    public void setSviPendingRefitQueuedToRunSoon(boolean aw) throws Exception{
        this.localSviPendingRefitQueuedToRunSoon = aw;
        //LDAP for pending policy
        VM adamVm = this.getAdamVm();
        adamVm.setSviPendingRefitQueuedToRunSoon(aw);
        updateAdamVm(adamVm);
    }

    //Updates the local value only, without LDAP
    public void updateSviPendingRefitQueuedToRunSoon(boolean aw){
        this.localSviPendingRefitQueuedToRunSoon = aw;
    }

    /**
     * This getter and the ones below read the stored VM record on each call and let its exceptions
     * propagate.
     */
    public String getSviPendingDeploymentGroup() throws Exception {
        VM adamVm = this.getAdamVm();
        return adamVm.getSviPendingDeploymentGroup();
    }

    public String getSviVmPendingParentVM() throws Exception {
        VM adamVm = this.getAdamVm();
        return adamVm.getSviPendingVM();
    }

    public String getSviVmPendingSnapshot() throws Exception {
        VM adamVm = this.getAdamVm();
        return adamVm.getSviPendingSnapshotPath();
    }

    public String getSviVmPendingSnapshotMOID() throws Exception {
        VM adamVm = this.getAdamVm();
        return adamVm.getSviPendingSnapshotMOID();
    }

    public int getSviVmPendingImage() throws Exception {
        VM adamVm = this.getAdamVm();
        return adamVm.getSviPendingImage();
    }

    public String getSviVmParentVM() throws Exception {
        VM adamVm = this.getAdamVm();
        return adamVm.getSviParentVMPath();
    }
    
    /*
     * Get the parent virtual machine's MOID.
     */
    public String getSviVmParentVMMOID() throws Exception
    {
      return getSviVmParentVMMOID(null);
    }
    /**
     * Throws when no parent path is stored, and returns null when the path resolves to no managed
     * object. With a null driver, the pool's VC DN picks one from the PoolManager.
     */
    public String getSviVmParentVMMOID(VirtualCenterDriver driver) throws Exception
    {
      VM adamVm = this.getAdamVm();
      String sviParentVMPath = adamVm.getSviParentVMPath();
      if (sviParentVMPath == null)
        throw new Exception("null parent vm path.");

      if (driver == null)
      {
        PoolManager poolManager = PoolManager.GetPoolManager();
        driver = poolManager.GetVirtualCenterDriver(this.getPoolInformation().getVmVCDN());
      }
      ManagedObjectReference reference = driver.getServiceConnection().findManagedObject(sviParentVMPath);
      if (reference == null)
        return null;
      return reference.getValue();
    }

    public String getSviVmSnapshotMOID() throws Exception {
        VM adamVm = this.getAdamVm();
        return adamVm.getSviSnapshotMOID();
    }


    /**
     * Returns the stored image, not the local aj.
     */
    public int getSviVmCurrentImage() throws Exception {
        VM adamVm = this.getAdamVm();
        return adamVm.getSviCurrentImage();
    }

    public void setSviVmCurrentImage(int currentImage) throws Exception {
        this.localSviCurrentImage = currentImage;
        VM adamVm = this.getAdamVm();
        adamVm.setSviCurrentImage(currentImage);
        updateAdamVm(adamVm);
    }

    public String getSviVmSnapshot() throws Exception {
        VM adamVm = this.getAdamVm();
        return adamVm.getSviSnapshotPath();
    }

    public void setSviVmSnapshot(String ah) throws Exception {
        this.localSviSnapshot = ah;
        VM adamVm = this.getAdamVm();
        adamVm.setSviSnapshotPath(ah);
        updateAdamVm(adamVm);
    }

    /**
     * Takes this object's monitor and then ldapWriteLock. Any new code that needs both should take
     * them in the same order.
     */
    public synchronized void insertVmIntoLdap() throws Exception {
        synchronized (ldapWriteLock) {
            log.debug("::Publishing new VM " + this.vmPath);
            DirContext ctx = null;
            try {
                Attributes attrs = new BasicAttributes();
                attrs.put(new BasicAttribute("objectClass", "pae-VM"));
                attrs.put(new BasicAttribute("pae-WinDomain", "NA"));
                attrs.put(new BasicAttribute("cn", getCn()));
                attrs.put(new BasicAttribute("pae-VmPath", this.vmPath));
                // A null state is written as UNDEFINED.
                attrs.put(new BasicAttribute("pae-VmState", (state == null ? VmState.UNDEFINED : state).toString()));
                // Optional attributes such as this one are written only when they have a non-blank
                // or non-empty value.
                if (StringUtils.isNotBlank(getIpHostNumber())) {
                    attrs.put(new BasicAttribute("ipHostNumber", getIpHostNumber()));
                }
                attrs.put(new BasicAttribute("pae-thinproto", "XP_RDP"));
                attrs.put(new BasicAttribute("pae-disabled", "0"));
                attrs.put(new BasicAttribute("pae-DisplayName", getName()));
                if (this.moid != null && this.moid.length() > 0) {
                    attrs.put(new BasicAttribute("pae-MOID", this.moid));
                }
                attrs.put(new BasicAttribute("description", getName() + " created by View Pool Controller"));

                attrs.put(new BasicAttribute("pae-VmCreated", Util.dateTimeStamp()));
                if (this.getPoolInformation().getVmTemplateName() != null && this.getPoolInformation().getVmTemplateName().length() > 0) {
                    attrs.put(new BasicAttribute("pae-VmTemplateName", this.getPoolInformation().getVmTemplateName()));
                }
                if (this.vmTemplateCustomizationSpec != null && this.vmTemplateCustomizationSpec.length() > 0) {
                    attrs.put(new BasicAttribute("pae-VmTemplateCustomizeSpec", this.vmTemplateCustomizationSpec));
                }
                if (this.getPoolInformation().getVmTemplateUpdatePolicy()!= null && this.getPoolInformation().getVmTemplateUpdatePolicy().length() > 0) {
                    attrs.put(new BasicAttribute("pae-VmTemplateUpdatePolicy", this.getPoolInformation().getVmTemplateUpdatePolicy()));
                }
                if (!StringUtils.isEmpty(this.getPoolInformation().getAdminFolderDN())) {
                    attrs.put(new BasicAttribute("pae-AdminFolderDN", this.getPoolInformation().getAdminFolderDN()));
                }

                if (isHoldCustomization()) {
                    attrs.put(new BasicAttribute("pae-HoldCustomization", "1"));
                }

                ctx = this.ldap.getLdapContext();
                // The DN is made relative to the base DN because the context is rooted there. The
                // context returned for the new entry is not needed and is closed at once.
                ctx.createSubcontext(Util.dnToRdn(getItemDn(), this.ldap.getBaseDN()), attrs).close();

                // Pool membership is written only after the entry exists. If it fails, the entry
                // stays and the exception propagates.
                this.getPoolInformation().modifyLdapMembership(this.getItemDn(), ctx);
               
                // This is reached only when both the entry and the membership were written, so a
                // failed publish leaves the object marked as not in LDAP.
                setLocalNotInLDAP(false);
                if (log.isDebugEnabled()) {
                    if (this.getPoolInformation().getVmFolder() != null) {
                        log.debug("Published new VM {}{}", this.getPoolInformation().getVmFolder(), this.getName());
                    } else {
                        log.debug("Published new VM {}", this.getName());
                    }
                }
            } catch (Exception e) {
                log.debug("Unable to publish VM", e);
                throw e;
            } finally {
                // cleanup logic
                Util.closeContext(ctx, false);
            }
        }
    }
    
    /**
     * Every attribute gathered in attrs goes to the existing entry through ADD_ATTRIBUTE, which
     * only adds values. LDAP rejects adding a value the attribute already holds, so
     * pae-AdminFolderDN is handled on its own below.
     */
    public synchronized void updatePreProvisionedVmInLdap() throws Exception {
        synchronized (ldapWriteLock) {
            log.debug("::updating VM " + this.vmPath);
            DirContext ctx = null;
            try {
                ctx = this.ldap.getLdapContext();
                String vmDN = Util.dnToRdn(getItemDn(), this.ldap.getBaseDN());

                Attributes attrs = new BasicAttributes();
                if (StringUtils.isNotBlank(getIpHostNumber())) {
                    attrs.put(new BasicAttribute("ipHostNumber", getIpHostNumber()));
                }
                
                if (this.moid != null && this.moid.length() > 0) {
                    attrs.put(new BasicAttribute("pae-MOID", this.moid));
                }
                attrs.put(new BasicAttribute("description", getName() + " created by View Pool Controller"));

                attrs.put(new BasicAttribute("pae-VmCreated", Util.dateTimeStamp()));
                if (this.getPoolInformation().getVmTemplateName() != null && this.getPoolInformation().getVmTemplateName().length() > 0) {
                    attrs.put(new BasicAttribute("pae-VmTemplateName", this.getPoolInformation().getVmTemplateName()));
                }
                if (this.vmTemplateCustomizationSpec != null && this.vmTemplateCustomizationSpec.length() > 0) {
                    attrs.put(new BasicAttribute("pae-VmTemplateCustomizeSpec", this.vmTemplateCustomizationSpec));
                }
                if (this.getPoolInformation().getVmTemplateUpdatePolicy()!= null && this.getPoolInformation().getVmTemplateUpdatePolicy().length() > 0) {
                    attrs.put(new BasicAttribute("pae-VmTemplateUpdatePolicy", this.getPoolInformation().getVmTemplateUpdatePolicy()));
                }
                // pae-AdminFolderDN is read first. When it is absent it joins attrs and is added.
                // When it is present it is replaced at once, before the add call, so the add never
                // meets an existing value for it.
                if (!StringUtils.isEmpty(this.getPoolInformation().getAdminFolderDN())) {
                    Attributes existingAttrs = ctx.getAttributes(vmDN,
                            new String[] { "pae-AdminFolderDN" });
                    Attribute value = existingAttrs.get("pae-AdminFolderDN");
                    if (value == null) {
                        attrs.put(new BasicAttribute("pae-AdminFolderDN", this.getPoolInformation().getAdminFolderDN()));
                    } else {
                        // update the value of the admin folder DN in the existing VM DN.
                        ModificationItem mi[] = { new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                new BasicAttribute("pae-AdminFolderDN", this.getPoolInformation().getAdminFolderDN())) };
                        ctx.modifyAttributes(vmDN, mi);
                    }
                }

                // add the new attributes to the existing vm DN.
                ctx.modifyAttributes(vmDN, DirContext.ADD_ATTRIBUTE, attrs);

                // The state is forced to CLONING whatever state holds locally. Display name and path
                // are replaced rather than added, so these three are overwritten even if the
                // pre-provisioned entry already has them.
                ModificationItem[] swapEntries = {
                        // change the state to CLONING.
                        new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmState", VmState.CLONING.toString())),
                        // set the display name.
                        new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-DisplayName", this.getName())),
                        // correct the VM Path in the ldap.
                        new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmPath", this.getVmPath())) };
                // Read from the local state u, which the write above does not change.
                boolean isPreProvisionedVm = this.isPreProvisioned();
                ctx.modifyAttributes(vmDN, swapEntries);
                if (log.isDebugEnabled()) {
                    // The folder and name are joined with no separator. For example, folder "F/"
                    // and name "N" give "F/N".
                    String fullPath = isPreProvisionedVm ? this.vmPath : this.getPoolInformation().getVmFolder() + this.getName();
                    log.debug("Updated VM {} ", fullPath);
                }
            } catch (Exception e) {
                log.debug("Unable to update VM", e);
                throw e;
            } finally {
                // cleanup logic
                Util.closeContext(ctx, false);
            }
        }
    }

    /**
     * Every change here is a REPLACE, so the entry must already exist. Optional attributes that
     * are empty locally are left out, so their stored values stay as they were. The display name
     * comes from _computerName, not getName(), and no description is written.
     */
    public synchronized void modifyVmInLdap(String _computerName) throws Exception {
        synchronized (ldapWriteLock) {
            log.debug("::Publishing new VM (with UDD)" + this.vmPath);
            DirContext ctx = null;
            try {
                ArrayList<ModificationItem> mods = new ArrayList<ModificationItem>();
                ModificationItem mi = null;
                mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-WinDomain", "NA"));
                mods.add(mi);
                mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmPath", this.vmPath));
                mods.add(mi);
                mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmState", (state == null ? VmState.UNDEFINED : state).toString()));
                mods.add(mi);
                if (StringUtils.isNotBlank(getIpHostNumber())) {
                    mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("ipHostNumber", getIpHostNumber()));
                    mods.add(mi);
                }
                mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-thinproto", "XP_RDP"));
                mods.add(mi);
                mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-disabled", "0"));
                mods.add(mi);
                mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-DisplayName", _computerName));
                mods.add(mi);
                if (this.moid != null && this.moid.length() > 0) {
                    mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-MOID", this.moid));
                    mods.add(mi);
                }

                mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmCreated", Util.dateTimeStamp()));
                mods.add(mi);
                if (this.getPoolInformation().getVmTemplateName() != null && this.getPoolInformation().getVmTemplateName().length() > 0) {
                    mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmTemplateName", this.getPoolInformation().getVmTemplateName()));
                    mods.add(mi);
                }
                if (this.vmTemplateCustomizationSpec != null && this.vmTemplateCustomizationSpec.length() > 0) {
                    mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmTemplateCustomizeSpec", this.vmTemplateCustomizationSpec));
                    mods.add(mi);
                }
                if (this.getPoolInformation().getVmTemplateUpdatePolicy()!= null && this.getPoolInformation().getVmTemplateUpdatePolicy().length() > 0) {
                    mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmTemplateUpdatePolicy", this.getPoolInformation().getVmTemplateUpdatePolicy()));
                    mods.add(mi);
                }
                if (!StringUtils.isEmpty(this.getPoolInformation().getAdminFolderDN())) {
                    mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-AdminFolderDN", this.getPoolInformation().getAdminFolderDN()));
                    mods.add(mi);
                }

                ctx = this.ldap.getLdapContext();
                // All changes go out in one modify request, which LDAP applies to the entry as a
                // whole or not at all.
                ctx.modifyAttributes(Util.dnToRdn(getItemDn(), this.ldap.getBaseDN()), mods.toArray(new ModificationItem[0]));
                setLocalNotInLDAP(false);
                if (log.isDebugEnabled()) {
                    log.debug("Published new VM " + this.getPoolInformation().getVmFolder() + this.getName());
                }
            } catch (Exception e) {
                log.debug("Unable to publish VM", e);
                throw e;
            } finally {
                // cleanup logic
                Util.closeContext(ctx, false);
            }
        }
    }
 
    /**
     * Returns a random version 4 UUID in its 36-character text form.
     */
    public static String allocGUID()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * The action is matched without regard to case. Any value other than suspend or poweroff does
     * nothing.
     */
    public void onTimerTrigger(String action) {
        if ("suspend".equalsIgnoreCase(action)) {
            getDesktopTracker().controlProvider.suspendVm(getItemDn(), this.getPoolInformation().getVmVCDN(), true);
        }
        else if ("poweroff".equalsIgnoreCase(action)) {
            getDesktopTracker().controlProvider.powerOffVm(getItemDn(), this.getPoolInformation().getVmVCDN(), true);
        }
    }

    /**
     * All flags are reset under this object's monitor, so readers that also lock it see the whole
     * change. setPoweredOn(false) may run the CBRC check while the monitor is held.
     */
    public void onFoundSuspended()
    {
        synchronized (this)
        {
            this.setAlive(false);
            this.setBusy(false);
            this.setActiveSessions(0);
            this.setDisconnectedSessions(0);
            this.setInTransition(false);
            this.setPoweredOn(false);
            this.setSuspended(true);
        }
    }

    /**
     * Acts only on an actual change. While customizing, any power change restamps poweredOnForCustomizationTS in
     * milliseconds. A power-off also runs the CBRC digest check.
     */
    public void setPoweredOn(boolean z)
    {
        if (this.poweredOn != z)
        {
            if (log.isTraceEnabled())
                log.trace(getName() + " (" + getFormattedIpHostNumber() + ") isPoweredOn " + z);

            this.poweredOn = z;
            if (isCustomizing())
                poweredOnForCustomizationTS = System.currentTimeMillis();

            if (!z)
                validateCbrcDigests();
        }
    }
    
    // validates the CBRC digests of the cached disks when the VM is powered off
    private void validateCbrcDigests() {
      PoolInformation pool = getPoolInformation();
      if (pool == null)
        return;
      
      if (!pool.isCbrcEnabled())
        return;
      
      if (CBRC_STATUS.CURRENT != this.getCbrcStatus()
          && CBRC_STATUS.OUTOFDATE != this.getCbrcStatus())
        return;
      
      Set<Integer> disks = this.getCbrcCachedDisks();
      if (disks == null || disks.isEmpty())
        return;
      
      PoolManager poolManager = PoolManager.GetPoolManager();
      VirtualCenterDriver vcDriver = poolManager.GetVirtualCenterDriver(pool.getVmVCDN());
      
      if (vcDriver == null)
        return;
            
      vcDriver.cbrcValidateDigests(this);
    }

    public boolean isPoweredOn()
    {
        return poweredOn;
    }

    public void setSuspended(boolean z)
    {
        if (suspended != z)
        {
            if (log.isTraceEnabled())
                log.trace(getName() + " (" + getFormattedIpHostNumber() + ") isSuspended " + z);

            suspended = z;
        }
    }

    public boolean isSuspended()
    {
        return suspended;
    }

    /**
     * The early return compares against isVmSuspended(), which reads vmSuspended, not the suspended flag that
     * setSuspended changes below.
     */
    public void setVmSuspended(boolean suspend) {
        if (isVmSuspended() == suspend)
            return;

        synchronized (ldapWriteLock) {
            // A timestamp marks a suspend and null marks a resume. The same value drives the local
            // flag and the stored attribute.
            String suspendValue = suspend ? Util.dateTimeStamp() : null;
            log.debug("Updating VM {} to be in suspended state of {} with value {}", getName(), suspend, suspendValue);
            // The local flag changes before the LDAP write. Write failures are only logged at
            // error level and never thrown, so the local flag and LDAP can then differ.
            setSuspended(StringUtils.isNotEmpty(suspendValue));
            DirContext ctx = null;
            try {
                ctx = this.ldap.getLdapContext();
                String vmDN = Util.dnToRdn(getItemDn(), this.ldap.getBaseDN());
                // modify the resultant DN
                ModificationItem modifyPassword[] = { new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                        new BasicAttribute("pae-VmSuspended", suspendValue)) };
                ctx.modifyAttributes(vmDN, modifyPassword);
            } catch (Exception e) {
                log.error("Unable to update suspend state to {} with value {} for VM {}", suspend, suspendValue, getName(), e);
            } finally {
                // cleanup logic
                Util.closeContext(ctx, false);
            }
        }
    }

    public boolean isVmSuspended() {
        // Any non-empty suspend timestamp counts as suspended, and both null and "" count as not
        // suspended.
        return StringUtils.isNotEmpty(vmSuspended);
    }

    public void setInTransition(boolean z)
    {
        if (inTransition != z)
        {
            if (log.isTraceEnabled())
                log.trace(getName() + " (" + getFormattedIpHostNumber() + ") isInTransition " + z);

            inTransition = z;
        }
    }

    public boolean isInTransition()
    {
        return inTransition;
    }

    @Override
    public void setAlive(boolean alive)
    {
        // Becoming alive clears the in-transition flag only when isAwsPool() returns true. Going dead
        // leaves it untouched.
        super.setAlive(alive);
        if (alive && isAwsPool())
            setInTransition(false);
    }
    
    /**
     * Indicates whether VM is being created or cloned: true when the state is CLONING, CLONINGERROR, UNDEFINED or PRE_PROVISIONED
     * @return whether VM is being created or cloned
     */
    public boolean isBeingCreated(){
        // u starts as UNDEFINED, so a newly made object counts as being created until its state is
        // set.
        return VmState.CLONING.equals(state) || VmState.CLONINGERROR.equals(state)
                || VmState.UNDEFINED.equals(state) || VmState.PRE_PROVISIONED.equals(state);
    }
    
    public boolean isCustomizing(){
        return VmState.CUSTOMIZING.equals(state);
    }
    
    /**
     * Indicates whether VM is being cloned: true when the state is CLONING, UNDEFINED or PRE_PROVISIONED
     * @return whether VM is being cloned
     */
    public boolean isBeingCloned(){
        return VmState.CLONING.equals(state) || VmState.UNDEFINED.equals(state) || VmState.PRE_PROVISIONED.equals(state);
    }
    
    public boolean isCloningError(){
        return VmState.CLONINGERROR.equals(state);
    }

    public boolean isInError(){
        return VmState.ERROR.equals(state);
    }

    public boolean isArchiveError() {
        return VmState.ARCHIVEERROR.equals(state);
    }

    public boolean isBeingMaintained(){
        return VmState.MAINTENANCE.equals(state) || VmState.MAINTENANCE_INTERNAL.equals(state) || VmState.MAINTENANCE_ADMIN.equals(state);
    }

    public boolean isPreProvisioned() {
        return VmState.PRE_PROVISIONED.equals(state);
    }

    public boolean isMissing() {
        return this.missing;
    }

    public void setMissing(boolean z) {
        this.missing = z;
    }

    /**
     * The pool id is sent as null when the VM has no pool.
     */
    public void logRecoveryEvent(EventType type) {
        Event event = events.create(type);
        event.put(EventAttribute.PROP_POOL_ID, getPoolInformation() != null ? getPoolInformation().getName() : null);
        event.put(EventAttribute.PROP_MACHINE_NAME, getName());
        event.put(EventAttribute.PROP_MACHINE_ID, getCn());
        events.send(event);
    }

    /**
     * The pool is told of every error first, so a pool must be present. With isCEx, the event is
     * sent before the state is published, and failures in either are logged, not thrown.
     */
    public void reportCloningError(Exception e, boolean isCEx) {
        String msg = e.getMessage();
        getPoolInformation().onCloneError(e, msg);
        if (isCEx) {
            try {
                // generating cloning error state for the VM.
                Event event = events.create(EventType.BROKER_PROVISIONING_ERROR_VM_CLONING);
                event.put(EventAttribute.PROP_MACHINE_ID, getCn());
                event.put(EventAttribute.PROP_MACHINE_NAME, getName());
                events.send(event);
                this.publishStateChange(VmState.CLONINGERROR, msg);
            } catch (Exception excep) {
                log.error("Failed set cloning error state for a VM: {}: {}", this.vmPath, excep.getMessage(), excep);
            }
        } else if (e instanceof VmResourceException25) {
            // A DeviceNotSupported fault marks the pool with "config". Every other fault marks it
            // with "resource". Exceptions of any other type are only logged.
            if (((VmResourceException25) e).getVCFault() instanceof DeviceNotSupported) {
                log.trace("Setting config error: {}", e.getMessage());
                getPoolInformation().setError("config");
            } else {
                log.trace("Setting resource error: {}", e.getMessage());
                getPoolInformation().setError("resource");
            }
        } else {
            log.error("Unexpected cloning error: {}", e.getMessage());
        }
    }



	private static final Logger logger = Logger.getLogger(VmInformation.class);

	private static final EventLogger eventLogger = new EventLogger();

	// dirty for new sessions
	private boolean dirty = false;

	// vm attributes

	private String currentConfig = "";

	/** Configuration of the Virtual Machine to be restored.  */
	private Map<String, String> extraConfig = null;

	// a modification to the machine to be applied the next time it powers on
	private Boolean screenDmaConfig = null;

	private String preProvisionedDataDiskDn = null;

	private String vmCloneError = null;

	// when error occurred
	private long vmCloneErrorTime = 0;

	private static final String[] allConfigurationParams =
			ArrayUtils.addAll(ArrayUtils.addAll(noConfigurationParams, commonConfigurationParams), UnManagedMachineInformation.ConfigurationParams.getNames());

	private static final String[] baseConfigurationParams = ArrayUtils.addAll(noConfigurationParams, commonConfigurationParams);

	// --------------------------- VM State related attributes -----------------


	/**
	 * Cached because values() allocates a new array on each call.
	 */

	private List<String> appsEntitled = new ArrayList<>();
	private List<String> appsPendingInstallDNs = new ArrayList<>();
	private List<String> appsPendingUninstallDNs = new ArrayList<>();
	private List<String> appsInstalledDNs = new ArrayList<>();
	private List<String> appsInErrorState = new ArrayList<>();
	private List<String> appsInUninstalledErrorState = new ArrayList<>();

	private VmState postCloneState = VmState.UNDEFINED;
	private long customizationStartedTS;
	private long poweredOnForCustomizationTS = 0;

	private long lastBootTime = 0;
	private boolean configured = false;
	private String vmTemplateName = "";
	private String vmTemplateCustomizationSpec = "";

	private String vmCreated = "";
	private String machinePassword;
	private String imageName;

	private SVIConstants.SviOperationStatus vmSviOperationStatus = null;
	//
	// Vm Failure Recovery
	//

	/**
	 * Scheduling priority. A smaller value means a higher priority; zero is the default.
	 */
	private int schedulingPriority = 0;

	/**
	 * Number of recovery attempts; -1 when no recovery is in progress.
	 */
	private int recoveryCount = -1;

	/**
	 * When the current recovery action was started.
	 */
	private long recoveryActionStart = 0;

	/**
	 * When overall recovery started.
	 */
	private long recoveryStart = 0;

	/**
	 * Indicates if recovery has failed.
	 */
	private boolean recoveryFailed = false;


	private CBRC_STATUS cbrcStatus = null;

	private Set<Integer> cbrcCachedDisks = null;

	private Date cbrcCacheRefreshLastTime;

	/**
	 * When persisting the error state of VM's CBRC was last attempted.
	 */
	private long cbrcTimeOfError = 0L;

	/**
	 * When persisting the incomplete configuration state of VM's CBRC was last attempted.
	 */
	private long cbrcTimeOfIncompleteConfigAttempt = 0;

	private volatile long timeForLogoff;

	// Whether this VM is marked for logoff
	private volatile  boolean markedForLogoff = false;

	/**
	 * Whether the VM is currently in the notification queue.
	 */
	private volatile boolean inNotificationQueue = false;

	private SVIConstants.SviOperationPolicy vmSviPendingAutoRefreshPolicy = null;

	private Map<String, String> appInstallTypes = new HashMap<>();

	private Map<String, String> appOperationErrorDetails = new HashMap<>();

	//to store moid of initial checkpoint
	private String vmInitialSnapshotMoid = null;

	private final List<String> cbrcCachedDiskTypes = new ArrayList<>();

	/**
	 * The parameter selects the error kind and is not a path; it hides no field. Any value
	 * other than "networking" or "timeout" sends the generic customization event with an empty
	 * message. An empty message leaves pae-VmCloneError unwritten.
	 */
	public void reportCustomizationError(String vmPath) {
	    String msg = "";

	    EventType eventType = EventType.BROKER_PROVISIONING_ERROR_VM_CUSTOMIZATION_ERROR;

	    if ( "networking".equals(vmPath) ) {
	      msg = "No network communication between the View Agent and Connection Server. "
	          + "Please verify that the virtual desktop can ping the Connection Server via the FQDN.";
	      eventType = EventType.BROKER_PROVISIONING_ERROR_VM_CUSTOMIZATION_NETWORKING;
	    }

	    if ( "timeout".equals(vmPath) ) {
	      msg = "Customization operation timed out";
	      eventType = EventType.BROKER_PROVISIONING_ERROR_VM_CUSTOMIZATION_TIMEOUT;
	    }

	    // The event is sent before the state change. A failed state change is only logged, so the
	    // event may exist while the state stays as it was.
	    Event event = eventLogger.create(eventType);
	    event.put(EventAttribute.PROP_MACHINE_ID, this.getCn());
	    event.put(EventAttribute.PROP_MACHINE_NAME, this.getName());
	    eventLogger.send(event);

	    try {
	      this.publishStateChange(VmState.ERROR, msg);
	    } catch (Exception e) {
	      // this.vmPath refers to the field, not the reason parameter.
	      logger.error("Failed to set customization error state for a VM: " + this.vmPath + ": " + e.getMessage(), e);
	    }
	}

	//
	// VM state accessories.
	//

	public VmState getState() {
		return state;
	}

	/**
	 * Any failure while reading the VM object yields null instead of an exception.
	 */
	public VM.VmState getVmState() {
		try {
			return getAdamVm().getState();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only updates memory; nothing is written to LDAP. Setting the same state again is a no-op and
	 * keeps the existing customization start time.
	 */
	public void setState(VmState state) {

		if (this.state != state) {

			if (logger.isTraceEnabled()) {
				logger.trace(getName() + " (" + getFormattedIpHostNumber() + ") state " + state);
			}

			this.state = state;

			// Remember when customization started
			if (VmState.CUSTOMIZING.equals(state)) {
				customizationStartedTS = System.currentTimeMillis();
			}
		}
	}

	/**
	 * The first defined state wins; later calls are ignored until postCloneState is UNDEFINED
	 * again.
	 */
	public void setPostCloneStateIfNotSet(VmState state) {

		if (postCloneState == VmState.UNDEFINED) {

			postCloneState = state;

			if (logger.isTraceEnabled()) {
				logger.trace(getName() + " (" + getFormattedIpHostNumber() + ") post clone state " + state);
			}
		}
	}

	public void setConfigured(boolean value) {

		if (configured != value) {
			if (logger.isTraceEnabled()) {
				logger.trace(getName() + " (" + getFormattedIpHostNumber() + ") isConfigured " + value);
			}
			configured = value;
		}
	}

	/* end of vm state accessories */

	public boolean isConfigured() {
		return configured;
	}

	public boolean isReadyForAppOperations() {
		return isAgentEnabled() && isReady() && isAlive();
	}

	/**
	 * Sessions are keyed by this machine's item DN. When there are several, only the first one's
	 * SESSIONID is returned, and null when there are none.
	 */
	@SuppressWarnings("unchecked")
	public String getActiveSessionId() {
		HashMap<?, ?> map = createSDMessageManager(10000).listActiveSessions();

		String sessionId = null;
		if (map != null && !map.isEmpty()) {
			List<HashMap<String, String>> listOfSessions = (List<HashMap<String, String>>) map.get(getItemDn());
			if (listOfSessions != null && !listOfSessions.isEmpty()) {
				// just pick the first one
				HashMap<String, String> sessionData = listOfSessions.get(0);
				if (sessionData != null) {
					sessionId = sessionData.get("SESSIONID");
				}
			}
		}
		return sessionId;
	}

	/**
	 * Never returns null. Null entries and entries without SESSIONID are skipped.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getActiveSessionIds() {

		HashMap<?, ?> map = createSDMessageManager(10000).listActiveSessions();

		List<String> sessionIds = new ArrayList<>();

		if (map != null && !map.isEmpty()) {
			List<HashMap<String, String>> listOfSessions = (List<HashMap<String, String>>) map.get(getItemDn());
			if (listOfSessions != null && !listOfSessions.isEmpty()) {
				for (HashMap<String, String> session : listOfSessions) {
					if (session != null) {
						String sessionId = session.get("SESSIONID");
						if (sessionId != null) {
							sessionIds.add(sessionId);
						}
					}
				}
			}
		}
		return sessionIds;
	}

	public void publishStateChange(VmState state, String message) throws Exception {
		publishStateChange(new ArrayList<ModificationItem>(), state, message);
	}

	/**
	 * Holds both the instance monitor and ldapWriteLock. The local vmPath changes only after the
	 * LDAP modify succeeds. Unlike changeState, this does not bump the LDAP change number.
	 */
	public synchronized void publishVmPathChange(String vmPath) throws Exception {
		synchronized (ldapWriteLock) {
			logger.debug("::Updating VM path " + this.vmPath + " to " + vmPath);
			DirContext context = null;

			try {
				ModificationItem[] mods = new ModificationItem[1];
				mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmPath", vmPath));
				context = this.ldap.getLdapContext();
				context.modifyAttributes(Util.dnToRdn(this.getItemDn(), this.ldap.getBaseDN()), mods);
				logger.debug("Updated VM path " + this.vmPath + " to " + vmPath);
				this.vmPath = vmPath;
			} catch (Exception e) {
				logger.debug("Unable to update VM path: " + e.getMessage(), e);
				throw e;
			} finally {
				// The context is closed on both success and failure.
				Util.closeContext(context, false);
			}

		}
	}

	public void publishStateChange(VmState state) throws Exception {

		publishStateChange(state, null);
	}

	/**
	 * A machine marked missing is not ready even when its state is READY.
	 */
	public boolean isReady() {
		return (VmState.READY.equals(state) && !isMissing());
	}

	public boolean isPoweringOn() {
		return VmState.POWERING_ON.equals(state);
	}

	public boolean isMaintenanceInternal() {
		return (VmState.MAINTENANCE_INTERNAL.equals(state));
	}

	public void publishStateChange(List<ModificationItem> attributesToBeModified, VmState state, String message) throws Exception {
		changeState(attributesToBeModified, state, message, false);

	}

	/**
	 * Will set state to the VM even if it's currently in READY state.
	 * @param state - state to set
	 */
	public void publishStateChangeForced(VmState state) throws Exception {
		changeState(new ArrayList<>(), state, null, true);
	}

	/**
	 * Writes the new state to LDAP under ldapWriteLock, bumps the change number, and only then
	 * changes the in-memory state. If the LDAP write throws, the exception propagates before
	 * setState, so the local state keeps its old value.
	 */
	private void changeState (List<ModificationItem> attributesToBeModified, VmState state, String message, boolean force ) throws Exception {
		synchronized (ldapWriteLock) {

			// Unless forced, a READY machine asked to go to CUSTOMIZING is left alone and the call
			// returns quietly. Nothing is written, and neither the change number nor the local
			// state is touched.
			if (!force && this.state == VmState.READY && state == VmState.CUSTOMIZING) {
				if (logger.isDebugEnabled()) {
					logger.debug("::Ignoring invalid VM state transition from READY->CUSTOMIZING: " + vmPath);
				}
				// can't go back to customizing from ready
				// do not spam with exceptions when this happens
				return;
			}

			logger.debug("::Updating VM state " + vmPath + " " + state
					+ ((message != null && message.length() != 0) ? " ERROR: " + message : ""));

			// Leaving CUSTOMIZING sets both customization timestamps to now. Any later timing
			// measured from them starts from this transition.
			if (isCustomizing() && !VmState.CUSTOMIZING.equals(state)) {
				logger.debug("Re-setting inCustomization counters. VM state changed.");
				customizationStartedTS = System.currentTimeMillis();
				poweredOnForCustomizationTS = System.currentTimeMillis();
			}

			try {
				prepareModification("pae-VmState", state.toString(), attributesToBeModified);

				// A null or empty message writes only pae-VmState. The previous clone error and
				// its time stay as they are in LDAP and in memory.
				if (message != null && message.length() > 0) {
					prepareModification("pae-VmCloneError", message, attributesToBeModified);
					// The error time is stored in whole seconds, not milliseconds. For example,
					// 1700000000123 ms becomes "1700000000".
					prepareModification("pae-VmCloneErrorTime", String.valueOf(System.currentTimeMillis() / 1000), attributesToBeModified);
				}

				updateInLdap(Util.dnToRdn(this.getItemDn(), this.ldap.getBaseDN()), attributesToBeModified.toArray(new ModificationItem[0]));

				// Update state locally.
				if (message != null && message.length() > 0) {
					this.vmCloneError = message;
					this.vmCloneErrorTime = System.currentTimeMillis() / 1000;
				}

				logger.debug("Updated VM state " + vmPath + " " + state);

			} catch (Exception e) {
				logger.debug("Unable to update VM state: " + e.getMessage(), e);
				throw e;
			}
		}

		// This runs outside ldapWriteLock, after the write. It is skipped when the write fails or
		// the transition is ignored.
		updateLdapChangeNumber();

		setState(state);
	}

	public boolean isDeleting() {
		return VmState.DELETING.equals(state);
	}

	/**
	 * When power-on or un-suspend has to be forced here, the result is reported as false even if
	 * the superclass saw a change.
	 */
	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected boolean onAlive(List ipAddresses, Map discoveredBaseConfigurationParams) {

		boolean isChanged = super.onAlive(ipAddresses, discoveredBaseConfigurationParams);

		// if vm is alive and ready to listen, then it is poweredOn
		// (sometimes we don't receive this event)
		if (!isPoweredOn()) {
			setPoweredOn(true);
			isChanged = false;
		}
		// Check if the VM is suspended and un-suspend it
		if (isSuspended()) {
			setSuspended(false);
			isChanged = false;
			// The suspended flag is also cleared through setVmSuspended, but only for AWS- or
			// CPE-provisioned machines.
			if ((getPoolInformation().isAwsProvisioned()) || (isCpeProvisioned())) {
				setVmSuspended(false);
			}
		}
		return isChanged;
	}

	/**
	 * Converts a state name to the virtual machine state.
	 * @param stateName - name of the virtual machine state
	 * @return virtual machine state, or null if the name is unknown
	 */
	public static VmState stringToState(String stateName) {

		// The match is exact and case-sensitive. Null or unknown names return null.
		for (VmState state : VM_STATES) {
			if (state.toString().equals(stateName)) {
				return state;
			}
		}
		return null;
	}

	/**
	 * A null or empty key is ignored silently.
	 */
	public void updateToLdap(String key, Object value) throws Exception {
		if (StringUtils.isEmpty(key)) {
			return;
		}
		Map<String, Object> keyValMap = new HashMap<>(1);
		keyValMap.put(key, value);
		updateToLdap(keyValMap);
	}

	/**
	 * A null or empty map is a no-op and does not bump the change number.
	 */
	public void updateToLdap(Map<String, Object> nameValues) throws Exception {
		if (nameValues == null || nameValues.isEmpty()) {
			return;
		}
		updateMachineAttrInLdap(nameValues);
		updateLdapChangeNumber();
	}

	// VM attribute accessories.

	public String getMoid() {
		return this.moid;
	}

	public String getCurrentConfig() {
		return this.currentConfig;
	}

	public long getCustomizationStartedTS() {
		return customizationStartedTS;
	}

	public long getPoweredOnForCustomizationTS() {
		return poweredOnForCustomizationTS;
	}

	public String getVmPath()
	{
		return this.vmPath;
	}

	public String getVmTemplateCustomizationSpec() {
		return this.vmTemplateCustomizationSpec;
	}

	public String getVmCreated() {
		return this.vmCreated;
	}

	public String getMachinePassword() {
		return machinePassword;
	}

	public String getImageName() {
		return imageName;
	}

	/**
	 * The field is set before the VM object is updated. If updateAdamVm throws, memory and the
	 * stored VM disagree.
	 */
	public void setImageName(String imageName) throws Exception {

		this.imageName = imageName;
		VM vm = getAdamVm();
		vm.setImageName(imageName);
		updateAdamVm(vm);
	}

	public int getSchedulingPriority() {
		return schedulingPriority;
	}

	/**
	 * Each call resets recoveryCount to 0. The start time is recorded and persisted only on the
	 * first call, while recoveryStart is still 0 or less.
	 */
	public void setRecoveryStarted() {
		recoveryCount = 0;
		if (recoveryStart <= 0) {
			recoveryStart = System.currentTimeMillis();
			updateRecoveryInfoToLdap();
		}
	}

	public void setRecoveryActionStarted() {
		recoveryActionStart = System.currentTimeMillis();
	}

	public void incrementRecoveryCount() {
		recoveryCount++;
	}

	public void setRecoveryCountForPoolDeletion() {
		recoveryCount = 1000;
	}

	/**
	 * This is the only shown place that clears recoveryStart, which ends isRecoveryInProgress.
	 */
	public void setRecoverySucceeded() {
		recoveryCount = -1;
		recoveryActionStart = 0;
		recoveryStart = 0;
		recoveryFailed = false;
		updateRecoveryInfoToLdap();
	}

	public void setRecoveryFailed() {
		recoveryFailed = true;
		updateRecoveryInfoToLdap();
	}

	public int getRecoveryCount() {
		return recoveryCount;
	}

	/**
	 * With no action started this returns Integer.MAX_VALUE, so any limit compared against it
	 * counts as exceeded. Otherwise seconds are truncated: 90,900 ms gives 90.
	 */
	public int getRecoveryActionDurSecs() {
		int dur = Integer.MAX_VALUE;
		if (recoveryActionStart > 0) {
			dur = (int) ((System.currentTimeMillis() - recoveryActionStart) / 1000);
		}
		return dur;
	}

	/**
	 * Returns 0 when recovery has not started.
	 */
	public int getRecoveryTotalDurSecs() {
		int dur = 0;
		if (recoveryStart > 0) {
			dur = (int) ((System.currentTimeMillis() - recoveryStart) / 1000);
		}
		return dur;
	}

	public boolean isRecoveryInProgress() {
		return recoveryStart > 0 && recoveryFailed == false;
	}

	public boolean isRecoveryComplete() {
		return isRecoveryInProgress() && isReady();
	}

	public boolean isRecoveryFailed() {
		return recoveryFailed;
	}

	/**
	 * Failures are logged and swallowed, so callers cannot tell whether LDAP holds the recovery
	 * data. The start time is written in milliseconds.
	 */
	public void updateRecoveryInfoToLdap() {
		try {
			Map<String, Object> pendingChanges = new HashMap<>();
			pendingChanges.put("pae-RecoveryFailed", recoveryFailed);
			pendingChanges.put("pae-RecoveryStartTime", String.valueOf(recoveryStart));
			updateToLdap(pendingChanges);
		} catch (Exception e) {
			logger.error("Exception while updating VM recovery information: " + e);
			if (logger.isDebugEnabled()) {
				logger.debug("Exception while updating VM recovery information.", e);
			}

		}
	}

	public List<String> getAppsInstalledDNs() {
		return appsInstalledDNs;
	}

	public List<String> getAppsEntitled() {
		return appsEntitled;
	}

	public List<String> getAppsPendingInstallDNs() {
		return appsPendingInstallDNs;
	}

	public List<String> getAppsPendingUninstallDNs() {
		return appsPendingUninstallDNs;
	}

	public List<String> getAppsInErrorState() {
		return appsInErrorState;
	}

	public List<String> getAppsInUninstalledErrorState() {
		return appsInUninstalledErrorState;
	}

	public Map<String, String> getAppInstallTypes() {
		return appInstallTypes;
	}

	public Map<String, String> getAppOperationErrorDetails() {
		return appOperationErrorDetails;
	}

	public String getVmInitialSnapshotMoid() {
		return this.vmInitialSnapshotMoid;
	}

	public String getPreProvisionedDataDiskDn() {
		return this.preProvisionedDataDiskDn;
	}

	public String getVmCloneError() {
		return this.vmCloneError;
	}

	public String getVmTemplateName() {
		return this.vmTemplateName;
	}

	public long getVmCloneErrorTime() {
		return this.vmCloneErrorTime;
	}

	public void setMoid(String moid) {
		this.moid = moid;
	}

	public void setCurrentConfig(String vmCurrentConfig) {
		this.currentConfig = vmCurrentConfig;
	}

	public void setCustomizationStartedTS(long customizationStartedTS) {
		this.customizationStartedTS = customizationStartedTS;
	}

	public void setPoweredOnForCustomizationTS(long poweredOnForCustomizationTS) {
		this.poweredOnForCustomizationTS = poweredOnForCustomizationTS;
	}

	public long getLastBootTime() {
		return this.lastBootTime;
	}

	public void setLastBootTime( long lastBootTime ) {
		this.lastBootTime = lastBootTime;
	}

	public long getTimeForLogoff() {
		return timeForLogoff;
	}

	public void setTimeForLogoff(long timeForLogoff) {
		this.timeForLogoff = timeForLogoff;
	}

	public void setMarkedForLogoff(boolean value) {
		markedForLogoff = value;
	}

	public boolean isMarkedForLogoff() {
		return markedForLogoff;
	}

	public boolean isInNotificationQueue() {
		return inNotificationQueue;
	}

	public void setInNotificationQueue(boolean state) {
		inNotificationQueue = state;
	}

	public void setVmPath( String vmPath )
	{
		this.vmPath = vmPath;
	}

	public void setVmTemplateCustomizationSpec( String vmTemplateCustomizationSpec ) {
		this.vmTemplateCustomizationSpec = vmTemplateCustomizationSpec;
	}

	public void setVmSviOperationStatus(SVIConstants.SviOperationStatus vmSviOperationStatus) {
		this.vmSviOperationStatus = vmSviOperationStatus;
	}

	public void setVmSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy vmSviPendingAutoRefreshPolicy) {
		this.vmSviPendingAutoRefreshPolicy = vmSviPendingAutoRefreshPolicy;
	}

	/*
	 * Failure recovery scheduling. A smaller schedulingPriority value means
	 * a higher priority; zero is the default.
	 */
	public void raiseSchedulingPriority() {
		schedulingPriority--;
	}

	public void lowerSchedulingPriority() {
		schedulingPriority++;
	}

	public void resetSchedulingPriority() {
		schedulingPriority = 0;
	}

	/**
	 * The result is "<name>.<fqdn>", using the AD connection for a pending image when the
	 * PENDING_IMAGE key is present. It falls back to the pool's normal spec when the pending-image
	 * spec is null. If both are null, the fqdn lookup throws.
	 */
	public String getExpectedDnsName() {
		PoolInformation pool = getPoolInformation();
		if (pool == null) {
			throw new IllegalStateException("VM doesn't belong to any pool");
		}

		Map<String, String> data = getNameValuePairs();
		boolean pendingImage = data != null && data.containsKey("PENDING_IMAGE");

		AdConfig.AdConnectionSpec adConnectionSpec = pendingImage ? pool.getAdConnectionSpecPendingImage() : pool.getAdConnectionSpec();
		if (adConnectionSpec == null) {
			adConnectionSpec = pool.getAdConnectionSpec();
		}

		return String.format("%s.%s", getName(), adConnectionSpec.adConnId.fqdn);
	}

	/**
	 * The VM is assigned first and then each data disk in turn. If one disk update throws, the
	 * earlier disks stay assigned and the later ones are not.
	 */
	@Override
	public void assignVmInLdap(String userSID) throws Exception {

		// assign VM first
		super.assignVmInLdap(userSID);

		// update data disk
		List<DataDisk> dataDisks = getAllAdamDataDisks();
		if (dataDisks != null && !dataDisks.isEmpty()) {
			for (DataDisk dd : dataDisks) {

				// all disks are assigned to the same user
				dd.setUserSID(userSID);
				updateAdamDataDisk(dd);
			}
		}
	}

	/**
	 * Reconfigure a single VM device.
	 * @param statelessServiceConnection - connection to the virtual center
	 * @param vm - reference to the virtual machine
	 * @param deviceSpec - specification for the device change
	 * @throws Exception
	 */
	public static void reconfigDevice(ServiceConnection25 statelessServiceConnection, ManagedObjectReference vm, VirtualDeviceConfigSpec deviceSpec)
	throws Exception {
		reconfigDevices(statelessServiceConnection, vm, new VirtualDeviceConfigSpec[] { deviceSpec });
	}

	/**
	 * Reconfigure devices of VM in the given order and wait for the task.
	 *
	 * @param statelessServiceConnection
	 * @param vm
	 * @param deviceSpecs
	 * @throws Exception
	 */
	public static void reconfigDevices(ServiceConnection25 statelessServiceConnection, ManagedObjectReference vm, VirtualDeviceConfigSpec[] deviceSpecs)
	throws Exception {

		// All specs go into a single reconfigure task in array order. The call blocks until that
		// task completes.
		VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
		vmSpec.getDeviceChange().addAll(Arrays.asList(deviceSpecs));

		ManagedObjectReference vmTask = statelessServiceConnection.reconfigVM_Task(vm, vmSpec);

		statelessServiceConnection.waitForTask(vmTask);
	}

	// Builds a tagged reference to this VM with its inventory path.
	private ManagedObjectReference createTaggedVmReference() {
		ManagedObjectReference vm = new ManagedObjectReference();
		TaggedManagedObjectReference taggedVm = new TaggedManagedObjectReference();
		taggedVm.setValue(moid);
		taggedVm.setType("VirtualMachine");
		taggedVm.setServerGuid(vm.getServerGuid());
		taggedVm.setInventoryPath(vmPath);
		return taggedVm;
	}

	/**
	 * Returns null rather than an empty list when the property cannot be read or is empty. The
	 * value is split on commas: "2000,2001" gives [2000, 2001].
	 */
	public List<Integer> getICOsDiskKeys(ServiceConnection25 sc25) {
		List<Integer> diskKeys = new ArrayList<>();

		ManagedObjectReference vm = new ManagedObjectReference();
		vm.setValue(moid);
		vm.setType("VirtualMachine");

		String imageDetails = "";
		try {
			imageDetails = (String) sc25.getProperty(vm, "config.extraConfig[\"devices.osDiskKeys\"].value");
		} catch (InvalidPropertyFaultMsg | VmException25 e) {
			logger.warn("Failed to retrieve the os disk key list for VM: " + getName());
			return null;
		}

		if (imageDetails == null || imageDetails.isEmpty()) {
			logger.warn("VM " + getName() + " has no os disk known by Instant Clone");
			return null;
		}

		String[] diskKeyList = imageDetails.split(",");

		for (String diskKeyString : diskKeyList) {
			// A non-numeric or space-padded entry such as " 2001" throws NumberFormatException out
			// of this method.
			diskKeys.add(Integer.valueOf(diskKeyString));
		}

		return diskKeys;
	}

	public List<String> getCbrcCachedDiskTypes() {
		return cbrcCachedDiskTypes;
	}

	/**
	 * Get stored configuration parameters for VM.
	 *
	 * @return the stored configuration, or the one built from the pool
	 */
	public Map<String, String> getExtraConfig() {

		// A stored map is returned as is and may be modified by the caller. Otherwise a fresh map
		// is built on every call and not cached.
		if (this.extraConfig != null) {
			return this.extraConfig;
		}

		return buildExtraConfig((Attributes) null);
	}

	// Pool configuration, overridden by the given attributes; svga.autodetect is always false.
	private Map<String, String> buildExtraConfig (Attributes attributes) {
		// The pool map is copied so the caller's edits never reach the pool. Attribute values
		// override pool values. svga.autodetect is set last, so nothing can override it.
		Map<String, String> configMap = new HashMap<>();

		Map<String, String> poolConfig = getPoolInformation().getExtraConfig();
		if (poolConfig != null) {
			configMap = new HashMap<>(poolConfig);

			if (logger.isTraceEnabled()) {
				StringBuilder log = new StringBuilder("extraConfig (from pool) for VM ");
				log.append(getNormalizedItemDn());

				for (Map.Entry<String, String> config : poolConfig.entrySet()) {
					log.append(' ').append(config.getKey());
					log.append('=').append(config.getValue());
				}

				logger.trace(log.toString());
			}
		}

		if (attributes != null) {
			getPoolInformation().readExtraConfig(configMap, attributes, getNormalizedItemDn());
		}

		configMap.put("svga.autodetect", "false");

		return configMap;
	}

	/**
	 * Checks if screen DMA configuration is unset or set to false.
	 *
	 * @return true if unset or disabled
	 */
	public boolean isScreenDMAConfigUnsetOrDisabled() {
		// An unset value counts as both disabled and enabled: with null, both this and
		// isScreenDMAConfigUnsetOrEnabled return true.
		return screenDmaConfig == null ? true : !screenDmaConfig.booleanValue();
	}

	/**
	 * Checks if screen DMA configuration is unset or set to true.
	 *
	 * @return true if unset or enabled
	 */
	public boolean isScreenDMAConfigUnsetOrEnabled() {
		return screenDmaConfig == null ? true : screenDmaConfig.booleanValue();
	}

	public void  setScreenDMAConfig (boolean flag) {
		screenDmaConfig = Boolean.valueOf(flag);
	}

	@Override
	public boolean isDirtyForNewSessions() {

		return this.dirty;
	}

	/**
	 * A missing attribute clears the matching field to null. An unparsable status only logs and
	 * leaves the previous status in place. A NamingException stops the remaining reads, so fields
	 * read before it keep their new values.
	 */
	private void readCbrcAttributes(Attributes attributes) {
		try {

			Attribute attribute = attributes.get("pae-CBRCCachedDisks");

			if (attribute == null) {
				this.setCbrcCachedDisks(null);
			} else {
				Set<Integer> cbrcCachedDisksTmp = new HashSet<>();

				// Values are parsed one by one. A bad entry is logged and skipped without dropping
				// the rest, and duplicate values collapse in the set.
				for (int i = 0; i < attribute.size(); i++) {
					Object rawValue = attribute.get(i);
					if (rawValue != null) {

						String value = rawValue.toString();
						try {
							cbrcCachedDisksTmp.add(Integer.valueOf(value));
						} catch (Exception e) {
							logger.error("Invalid value for pae-CBRCCachedDisks: " + value);
						}
					}
				}

				this.setCbrcCachedDisks(cbrcCachedDisksTmp);
			}

			attribute = attributes.get("pae-CBRCCacheRefreshLastTime");

			if (attribute == null) {
				this.setCbrcCacheRefreshLastTime(null);
			} else {
				// Only the first value of a multi-valued attribute is used.
				this.setCbrcCacheRefreshLastTime(parseLdapDate((attribute.get().toString())));
			}

			attribute = attributes.get("pae-CBRCStatus");

			if (attribute == null) {
				this.setCbrcStatus(null);
			} else {
				String value = attribute.get().toString();
				try {
					this.setCbrcStatus(CBRC_STATUS.valueOf(value));
				} catch (Exception e) {
					logger.error("Invalid value for pae-CBRCStatus: " + value);
				}
			}
		} catch (NamingException e) {

			logger.error("Problem reading VM's CBRC attributes from LDAP: " + e);
		}
	}

	/**
	 * A null status, meaning nothing was read from LDAP, counts as not disabled.
	 */
	public boolean isCbrcDisabled() {

		if (CBRC_STATUS.OFF.equals(getCbrcStatus())) {
			return true;
		}

		return false;
	}

	public CBRC_STATUS getCbrcStatus() {
		return cbrcStatus;
	}

	public long getCbrcTimeOfError() {
		return this.cbrcTimeOfError;
	}

	public long getCbrcTimeOfIncompleteConfigAttempt() {
		return this.cbrcTimeOfIncompleteConfigAttempt;
	}

	public Set<Integer> getCbrcCachedDisks() {
		return cbrcCachedDisks;
	}

	public Date getCbrcCacheRefreshLastTime() {
		return cbrcCacheRefreshLastTime;
	}

	public void setCbrcCachedDisks(Set<Integer> cbrcCachedDisks) {
		this.cbrcCachedDisks = cbrcCachedDisks;
	}

	public void setCbrcCacheRefreshLastTime(Date cbrcCacheRefreshLastTime) {
		this.cbrcCacheRefreshLastTime = cbrcCacheRefreshLastTime;
	}


   /**
    * The fields are cleared only after the LDAP removal succeeds. A failure is logged and the
    * in-memory CBRC state stays as it was.
    */
   public void resetCbrcStatus() {
      if (log.isTraceEnabled()) {
         log.trace("Resetting CBRC status for VM: " + this.getItemDn());
      }

      Set<String> attrNamesToRemove = new HashSet();
      attrNamesToRemove.add("pae-CBRCStatus");
      attrNamesToRemove.add("pae-CBRCCacheRefreshLastTime");
      attrNamesToRemove.add("pae-CBRCCachedDisks");

      try {
         this.removeMachineAttrFromLdap(attrNamesToRemove, false);
         this.setCbrcStatus((CBRC_STATUS)null);
         this.setCbrcCacheRefreshLastTime((Date)null);
         this.setCbrcCachedDisks((Set)null);
      } catch (Exception e) {
         log.error("Problem removing VM's CBRC status from LDAP: " + e.getMessage());
      }

   }

   /**
    * A null or empty site name leaves the site attribute unchanged. List.of throws
    * NullPointerException for a null controller before the try, so that case throws instead of
    * returning false.
    */
   public boolean updateVmAttributes(String adDomainController, String adDomainSiteName, String ipAddress) {
      Map<String, Object> updates = new HashMap();
      if (adDomainSiteName != null && !adDomainSiteName.isEmpty()) {
         updates.put("pae-AdDomainSite", adDomainSiteName);
      }

      updates.put("pae-AdDomainControllers", List.of(adDomainController));
      updates.put("ipHostNumber", ipAddress);

      try {
         this.updateMachineAttrInLdap(updates);
         return true;
      } catch (Exception e) {
         log.error("Problem updating VM's AD Server Name and SiteName: " + e.getMessage());
         return false;
      }
   }

   /**
    * status must not be null, because toString is called on it before the try. A null refreshTime
    * leaves the stored refresh time unchanged.
    */
   public void updateCbrcStatusInLdap(CBRC_STATUS status, Date refreshTime) {
      Map<String, Object> updates = new HashMap();
      updates.put("pae-CBRCStatus", status.toString());
      if (refreshTime != null) {
         updates.put("pae-CBRCCacheRefreshLastTime", formatLdapDate(refreshTime));
      }

      if (log.isTraceEnabled()) {
         log.trace("Updating CBRC attrs for " + this.getName() + ": " + updates);
      }

      try {
         this.updateMachineAttrInLdap(updates);
         this.setCbrcStatus(status);
         if (refreshTime != null) {
            this.setCbrcCacheRefreshLastTime(refreshTime);
         }
      } catch (Exception e) {
         log.error("Problem updating VM's CBRC status in LDAP: " + e.getMessage());
      }

   }

   /**
    * Derives the CBRC status from the disk sets. An error wins and stamps cbrcTimeOfError with the current time.
    * With eligible disks, the status becomes CURRENT only when they equal the active disks and the
    * old status is not OUTOFDATE; otherwise no status is written. For example, eligible {0,1} with
    * active {0} leaves the stored status as it was.
    */
   public void updateCbrcStatusInLdap(Set<Integer> eligibleDisks, Set<Integer> allDisks, Set<Integer> activeDisks, Set<Integer> errorDisks, boolean hasError, boolean isChecking) {
      CBRC_STATUS newStatus = null;
      // Read before anything is written, so OUTOFDATE blocks both CURRENT and the refresh time
      // stamp for this call. Only ERROR or OFF can move a VM out of OUTOFDATE here.
      boolean outOfDate = this.getCbrcStatus() == CBRC_STATUS.OUTOFDATE;
      long now = System.currentTimeMillis();
      // cbrcTimeOfIncompleteConfigAttempt is set before the LDAP write, so it changes even when that write fails.
      if (isChecking) {
         this.cbrcTimeOfIncompleteConfigAttempt = now;
      } else {
         this.cbrcTimeOfIncompleteConfigAttempt = 0L;
      }

      if (hasError) {
         newStatus = CBRC_STATUS.ERROR;
         this.cbrcTimeOfError = now;
      } else if (eligibleDisks != null && !eligibleDisks.isEmpty()) {
         if (eligibleDisks.equals(activeDisks) && !outOfDate) {
            newStatus = CBRC_STATUS.CURRENT;
         }
      } else if (allDisks != null && allDisks.equals(errorDisks)) {
         newStatus = CBRC_STATUS.OFF;
      }

      Map<String, Object> updates = new HashMap();
      if (newStatus != null) {
         updates.put("pae-CBRCStatus", newStatus.toString());
      }

      // The cached-disk attribute is written on every call, whether or not the status changes.
      updates.put("pae-CBRCCachedDisks", activeDisks);
      Date refreshTime = null;
      Set<Integer> prevActiveDisks = this.getCbrcCachedDisks();
      // The refresh time is recorded only when the cache goes from empty to populated.
      if ((prevActiveDisks == null || prevActiveDisks.isEmpty()) && activeDisks != null && !activeDisks.isEmpty() && !outOfDate) {
         refreshTime = new Date(now);
         updates.put("pae-CBRCCacheRefreshLastTime", formatLdapDate(refreshTime));
      }

      if (log.isTraceEnabled()) {
         log.trace("Updating CBRC attrs for " + this.getName() + ": " + updates);
      }

      // The in-memory fields change only after the LDAP write succeeds. A failure is logged and
      // not thrown, so the caller cannot tell.
      try {
         this.updateMachineAttrInLdap(updates);
         this.setCbrcCachedDisks(activeDisks);
         if (newStatus != null) {
            this.setCbrcStatus(newStatus);
         }

         if (refreshTime != null) {
            this.setCbrcCacheRefreshLastTime(refreshTime);
         }
      } catch (Exception e) {
         log.error("Problem updating VM's CBRC status in LDAP: " + e.getMessage());
      }

   }

   public void setCbrcStatus(CBRC_STATUS newValue) {
      this.cbrcStatus = newValue;
   }

   /**
    * Returns null when findManagedObject finds nothing; vCenter failures propagate to the caller.
    */
   public String getVmVersion() throws Exception {
      VirtualCenterDriver vc = PoolManager.GetPoolManager().GetVirtualCenterDriver(this.getPoolInformation().getVmVCDN());
      ServiceConnection25 service = vc.getServiceConnection25();
      ManagedObjectReference moRef = service.findManagedObject(this.vmPath);
      return moRef == null ? null : (String)service.getProperty(moRef, "config.version");
   }

   /**
    * A missing timestamp resets the time to 0, which makes the next interval check due at once. A
    * non-numeric value throws NumberFormatException; it is logged and the field keeps its old
    * value.
    */
   private void loadNetworkLabelUpdatedTime(Attributes attrs) {
      try {
         String timestamp = Util.processStringAttr(attrs, this.getItemDn(), "pae-networkLabelLastUpdatedTime", false);
         if (timestamp == null) {
            this.setLastNetworkLabelUpdatedTime(0L);
         } else {
            this.setLastNetworkLabelUpdatedTime(Long.parseLong(timestamp));
            this.refreshVCenterUpdateForNetworkLabels(false);
         }
      } catch (Exception e) {
         log.error("Unable to set netwotk labels {}", e);
      }

   }

   /**
    * Runs only for a VM that is alive, not deleting and not in error. The stored time is compared
    * with System.currentTimeMillis, so it is in epoch milliseconds. With an interval of 3600000
    * and a stored time of 0, an update is always due.
    */
   public void refreshVCenterUpdateForNetworkLabels(boolean forceUpdate) {
      if (this.isAlive() && !this.isDeleting() && !this.isInError()) {
         if (forceUpdate) {
            this.syncNetworkLabels();
         }

         long networklabelInterval = CommonConfigCache.getInstance().getNetworklabelUpdateInterval();
         long currentTime = System.currentTimeMillis();
         long lastNetworkUpdate = this.getLastNetworkLabelUpdatedTime();
         if (currentTime - lastNetworkUpdate >= networklabelInterval) {
            this.syncNetworkLabels();
         }
      } else {
         log.trace("Skipping NetworkLabelSync for vm {} in {}", new Object[]{this.getName(), this.getState()});
      }

   }

   /**
    * Operation code 2 is DirContext.REPLACE_ATTRIBUTE. Only LDAP changes here, not the in-memory
    * time. The write holds ldapWriteLock, failures are logged, and the context is always closed.
    */
   public void updateLdapWithLastNetworkLabelsRefreshTime(long timeUpdated) {
      ModificationItem modificationItem = null;
      synchronized(this.ldapWriteLock) {
         DirContext ctx = null;

         try {
            ctx = this.ldap.getLdapContext();
            String rdn = Util.dnToRdn(this.getNormalizedItemDn(), this.ldap.getBaseDN());
            modificationItem = new ModificationItem(2, new BasicAttribute("pae-networkLabelLastUpdatedTime", Long.toString(timeUpdated)));
            ctx.modifyAttributes(rdn, new ModificationItem[]{modificationItem});
         } catch (Exception e) {
            log.error("Unable to update pae-networkLabelLastUpdatedTime, {}", e);
         } finally {
            Util.closeContext(ctx, false);
         }

      }
   }

   /**
    * A null amount or datastore leaves that attribute off the event.
    */
   public void logSpaceReclamationEvent(EventType event, String amount, String datastoreName) {
      Event eventObj = events.create(event);
      if (amount != null) {
         eventObj.put(EventAttribute.PROP_MACHINE_RECLAIMED_SPACE_AMOUNT_UNIT, amount);
      }

      if (datastoreName != null) {
         eventObj.put(EventAttribute.PROP_MACHINE_RECLAIMED_SPACE_DATASTORE, datastoreName);
      }

      eventObj.put(EventAttribute.PROP_MACHINE_NAME, this.getName());
      eventObj.put(EventAttribute.PROP_POOL_ID, this.getPoolInformation().getName());
      events.send(eventObj);
   }

   /**
    * An unrecognised status string is logged and the previous status is kept. Missing numeric
    * attributes become 0.
    */
   private void loadSpaceReclamationAttributes(Attributes attrs) {
      String status = Util.processStringAttr(attrs, this.getItemDn(), LdapSeSparseAttribute.STATUS.toString(), false);
      if (status == null) {
         this.setSpaceReclamationStatus((SeSparseReclamationStatus)null);
      } else {
         try {
            this.setSpaceReclamationStatus(SeSparseReclamationStatus.valueOf(status));
         } catch (IllegalArgumentException e) {
            log.error("Invalid value for " + LdapSeSparseAttribute.STATUS.toString() + " : " + status);
         }
      }

      String reclamationTime = Util.processStringAttr(attrs, this.getItemDn(), LdapSeSparseAttribute.LAST_RECLAMATION_TIME.toString(), false);
      if (reclamationTime == null) {
         this.setLastSpaceReclamationTime((Date)null);
      } else {
         this.setLastSpaceReclamationTime(parseLdapDate(reclamationTime));
      }

      Long defaultValue = 0L;
      this.setLastSpaceReclamationAmount(Util.parseLongAttribute(attrs, LdapSeSparseAttribute.LAST_RECLAMATION_AMOUNT.toString(), defaultValue).longValue());
      defaultValue = 0L;
      this.setBaselineHypervisorDiskUsage(Util.parseLongAttribute(attrs, LdapSeSparseAttribute.BASELINE_HYPERVISOR_DISKUSAGE.toString(), defaultValue).longValue());
      defaultValue = 0L;
      this.setBaselineGuestDiskUsage(Util.parseLongAttribute(attrs, LdapSeSparseAttribute.BASELINE_GUEST_DISKUSAGE.toString(), defaultValue).longValue());
   }

   /**
    * A null argument leaves both its LDAP attribute and its field untouched. A non-null
    * reclaimedGb also stamps the reclamation time with now. Fields change only after the single
    * LDAP write succeeds, and exceptions are logged, not thrown.
    */
   public void updateSeSparseInfoInLdap(SeSparseReclamationStatus status, Long reclaimedGb, Long baselineHypervisorDiskUsage, Long baselineGuestDiskUsage) {
      Date now = new Date();

      try {
         Map<String, Object> updates = new HashMap();
         if (status != null) {
            updates.put(LdapSeSparseAttribute.STATUS.toString(), status.toString());
         }

         if (reclaimedGb != null) {
            updates.put(LdapSeSparseAttribute.LAST_RECLAMATION_TIME.toString(), formatLdapDate(now));
            updates.put(LdapSeSparseAttribute.LAST_RECLAMATION_AMOUNT.toString(), reclaimedGb.toString());
         }

         if (baselineHypervisorDiskUsage != null) {
            updates.put(LdapSeSparseAttribute.BASELINE_HYPERVISOR_DISKUSAGE.toString(), baselineHypervisorDiskUsage.toString());
         }

         if (baselineGuestDiskUsage != null) {
            updates.put(LdapSeSparseAttribute.BASELINE_GUEST_DISKUSAGE.toString(), baselineGuestDiskUsage.toString());
         }

         this.updateToLdap((Map)updates);
         if (status != null) {
            this.setSpaceReclamationStatus(status);
         }

         if (reclaimedGb != null) {
            this.setLastSpaceReclamationTime(now);
            this.setLastSpaceReclamationAmount(reclaimedGb.longValue());
         }

         if (baselineHypervisorDiskUsage != null) {
            if (log.isDebugEnabled()) {
               log.debug("vm:" + this.moid + " update baseline hypervisor disk usage:" + baselineHypervisorDiskUsage);
            }

            this.setBaselineHypervisorDiskUsage(baselineHypervisorDiskUsage.longValue());
         }

         if (baselineGuestDiskUsage != null) {
            if (log.isDebugEnabled()) {
               log.debug("vm:" + this.moid + " update baseline guest disk usage:" + baselineGuestDiskUsage);
            }

            this.setBaselineGuestDiskUsage(baselineGuestDiskUsage.longValue());
         }
      } catch (Exception e) {
         log.error("Exception while updating SE sparse information for VM: " + this.moid + " ," + e);
         if (log.isDebugEnabled()) {
            log.debug("Exception while updating SE sparse information.", e);
         }
      }

   }

   public SeSparseReclamationStatus getSpaceReclamationStatus() {
      return this.spaceReclamationStatus;
   }

   private void setSpaceReclamationStatus(SeSparseReclamationStatus status) {
      this.spaceReclamationStatus = status;
   }

   public Date getLastSpaceReclamationTime() {
      return this.lastSpaceReclamationTime;
   }

   private void setLastSpaceReclamationTime(Date time) {
      this.lastSpaceReclamationTime = time;
   }

   public long getLastNetworkLabelUpdatedTime() {
      return this.lastNetworkLabelUpdatedTime;
   }

   private void setLastNetworkLabelUpdatedTime(long time) {
      this.lastNetworkLabelUpdatedTime = time;
   }

   public long getLastSpaceReclamationAmount() {
      return this.lastSpaceReclamationAmount;
   }

   private void setLastSpaceReclamationAmount(long amount) {
      this.lastSpaceReclamationAmount = amount;
   }

   public long getBaselineHypervisorDiskUsage() {
      return this.baselineHypervisorDiskUsage;
   }

   private void setBaselineHypervisorDiskUsage(long usage) {
      this.baselineHypervisorDiskUsage = usage;
   }

   public long getBaselineGuestDiskUsage() {
      return this.baselineGuestDiskUsage;
   }

   private void setBaselineGuestDiskUsage(long usage) {
      this.baselineGuestDiskUsage = usage;
   }

   public Map<String, String> getNetworkLabelsByNic() {
      return this.networkLabelsByNic;
   }

   public void setNetworkLabelsByNic(Map<String, String> networkLabelsByNic) {
      this.networkLabelsByNic = networkLabelsByNic;
   }

   /**
    * AWS-provisioned pools never report active reclamation. The pending operation is looked up by
    * VM path, and the type must match "ReclaimSpace" exactly, case-sensitively.
    */
   public boolean isActiveSpaceReclamation() {
      if (this.getPoolInformation().isAwsProvisioned()) {
         return false;
      } else {
         VirtualCenterDriver vcDriver = PoolManager.GetPoolManager().GetVirtualCenterDriver(this.getPoolInformation().getVmVCDN());
         if (vcDriver == null) {
            log.error("No VC driver for VM " + this.getVmPath());
            return false;
         } else {
            PendingOperationSet opSet = vcDriver.getPendingOperationSet();
            if (opSet == null) {
               log.error("No pending operation set for VC: " + vcDriver.getVcDn());
               return false;
            } else {
               PendingOperation op = opSet.getItem(this.getVmPath());
               if (op == null) {
                  return false;
               } else {
                  return StringUtils.equals("ReclaimSpace", op.operationType) ? true : false;
               }
            }
         }
      }
   }

   /**
    * A null status counts as not needed.
    */
   public boolean needsSpaceReclamation() {
      SeSparseReclamationStatus status = this.getSpaceReclamationStatus();
      return status != SeSparseReclamationStatus.NEEDED && status != SeSparseReclamationStatus.NEEDED_EXPLICIT ? false : true;
   }

   public boolean needsExplicitSpaceReclamation() {
      return this.getSpaceReclamationStatus() == SeSparseReclamationStatus.NEEDED_EXPLICIT;
   }

   // Applies the pool's delete/refresh-on-use policy to this VM.
   private void applyLogoffActionPolicy() {
      PoolInformation pool = this.getPoolInformation();
      if (LogoffActionPolicy.isApplicable(pool)) {
         log.debug("CPE pool {}: deferring logoff evaluation for VM {} to LogoffHandler", new Object[]{pool.getName(), this.getName()});
         this.setDirtyForNewSessions(true);
      } else {
         String deletePolicy = pool.getVmDeletePolicy();
         if ("deleteonuse".equalsIgnoreCase(deletePolicy)) {
            if (this.getPoolInformation().getPoolType().isNgvcOrCpeProvisioned() && this.getPoolInformation().isUpFrontProvisioning()) {
               if (!this.getPoolInformation().isPersistent()) {
                  this.ngvcResyncOnUse();
               }

               return;
            }

            try {
               this.publishStateChange(VmState.DELETING);
               return;
            } catch (Exception e) {
               log.warn("Fail to publish VM state to DELETING", e);
            }
         } else if ("refreshonuse".equalsIgnoreCase(deletePolicy)) {
            this.refreshVM();
         }
      }

   }

   public boolean isHoldCustomization() {
      return this.holdCustomization;
   }

   public void setHoldCustomization(boolean value) {
      this.setHoldCustomization(value, false);
   }

   /**
    * Logs only on a real change of value. The in-memory flag is set even when the LDAP write fails
    * or is skipped.
    */
   public void setHoldCustomization(boolean value, boolean noLdap) {
      if (log.isInfoEnabled()) {
         if (this.holdCustomization && !value) {
            log.info(this.getName() + " (" + this.getCn() + "): Held VM now released, customization will continue.");
         }

         if (!this.holdCustomization && value) {
            log.info(this.getName() + " (" + this.getCn() + "): VM will be held before customization.");
         }
      }

      if (!noLdap && !this.isLocalNotInLDAP()) {
         try {
            this.updateToLdap("pae-HoldCustomization", value);
         } catch (Exception e) {
            String message = "Failed to update LDAP with hold customization change: setting to: " + value + ": " + e;
            log.error(message);
            if (log.isDebugEnabled()) {
               log.debug(message, e);
            }
         }
      }

      this.holdCustomization = value;
   }

   /**
    * Unmanaged VMs get the common plus unmanaged parameter names; vCenter-managed ones get the
    * common names only.
    */
   protected String[] getConfigParams() {
      return this.isNotVCManaged() ? e : f;
   }

   /**
    * Managed VMs get "" instead of null for an unset common parameter.
    */
   protected String getConfigurationValue(String configParameter) {
      if (this.isNotVCManaged()) {
         return this.getUnManagedConfigurationValue(configParameter);
      } else {
         String value = this.getCommonConfig(configParameter);
         return value != null ? value : "";
      }
   }

   /**
    * Only unmanaged VMs are marked for resync on a pool change.
    */
   public void poolConfigChanged() {
      if (this.isNotVCManaged()) {
         this.configInSync = false;
      }

   }

   // True when the VM is not managed by vCenter.
   private boolean isNotVCManaged() {
      return !this.isVCManaged();
   }

   /**
    * The base handler runs first, then sync is decided by needReconfiguration.
    */
   protected void onReconfigureDone(EventData ed) {
      super.onReconfigureDone(ed);
      if (this.needReconfiguration(ed)) {
         if (log.isDebugEnabled()) {
            log.debug("RECONFIGUREDONE received with incorrect configuration, marked as out of sync for next loop: " + this.getName());
         }

         this.configInSync = false;
      } else {
         this.configInSync = true;
      }

   }

   /**
    * The returned map is ed.commonConfig itself, so merging unmanaged entries also changes the
    * event data. An unmanaged VM requires ed to be a ConfigEventData, or the cast throws
    * ClassCastException.
    */
   protected Map<String, String> getAgentConfigs(EventData ed) {
      Map<String, String> res = ed.commonConfig;
      if (this.isNotVCManaged()) {
         res.putAll(((ConfigEventData)ed).unmanagedConfig);
      }

      return res;
   }

   public DataDisk createAdamDataDisk() throws Exception {
      VDIContext context = null;

      DataDisk result;
      try {
         context = VDIContextFactory.defaultVDIContext();
         DataDisk dataDisk = new DataDisk();
         dataDisk.setId(allocGUID());
         AdamDataDiskManager.getInstance().create(context, dataDisk);
         result = dataDisk;
      } finally {
         VDIContext.release(context);
         context = null;
      }

      return result;
   }

   /**
    * The failure is logged and rethrown; the context is released either way.
    */
   public void addUddDN(DataDisk dataDisk) throws Exception {
      VDIContext context = null;

      try {
         context = VDIContextFactory.defaultVDIContext();
         this.addUddDn(AdamDataDiskManager.getInstance().getDN(context, dataDisk.getId()));
      } catch (Exception e) {
         log.error("failed to set data disk DN in VM entry");
         throw e;
      } finally {
         VDIContext.release(context);
         context = null;
      }

   }

   public void removeUddDN(DataDisk dataDisk) throws Exception {
      VDIContext context = null;

      try {
         context = VDIContextFactory.defaultVDIContext();
         this.removeUddDn(AdamDataDiskManager.getInstance().getDN(context, dataDisk.getId()));
      } catch (Exception e) {
         log.error("failed to remove data disk DN from VM entry");
         throw e;
      } finally {
         VDIContext.release(context);
         context = null;
      }

   }

   /**
    * The j step runs before the ADAM delete; if it throws, the disk entry is left in place.
    */
   public void deleteAdamDataDisk(DataDisk dataDisk) throws Exception {
      VDIContext context = null;

      try {
         context = VDIContextFactory.defaultVDIContext();
         this.removeUddDn(AdamDataDiskManager.getInstance().getDN(context, dataDisk.getId()));
         AdamDataDiskManager.getInstance().delete(context, dataDisk.getId());
      } catch (Exception e) {
         log.error("failed to remove data disk DN in VM entry");
         throw e;
      } finally {
         VDIContext.release(context);
         context = null;
      }

   }

   /**
    * A failure on one disk is logged and the loop moves on to the rest.
    */
   public void removeUddsFromLdap() {
      for (DataDisk dataDisk : this.getAllAdamDataDisks()) {
         try {
            this.deleteAdamDataDisk(dataDisk);
         } catch (Exception e) {
            log.error("Failed to remove user data disk");
         }
      }

   }

   public void updateAdamDataDisk(DataDisk dataDisk) throws Exception {
      VDIContext context = null;

      try {
         context = VDIContextFactory.defaultVDIContext();
         AdamDataDiskManager.getInstance().update(context, dataDisk);
      } finally {
         VDIContext.release(context);
         context = null;
      }

   }

   /**
    * Only ADAMServerException yields an empty list; any other exception propagates. Disks are
    * found by this VM's cn.
    */
   public List<DataDisk> getAllAdamDataDisks() {
      VDIContext context = null;

      List result;
      try {
         context = VDIContextFactory.defaultVDIContext();
         result = AdamDataDiskManager.getInstance().getByVMId(context, this.getCn());
      } catch (ADAMServerException e) {
         result = Collections.emptyList();
      } finally {
         VDIContext.release(context);
         context = null;
      }

      return result;
   }

   public DataDisk getAdamDataDiskById(String id) {
      return Optional.ofNullable(this.getAllAdamDataDisks()).orElse(Collections.emptyList()).stream().filter((disk) -> {
         return disk.getId().equals(id);
      }).findFirst().orElse(null);
   }

   /**
    * Any exception gives null, so callers cannot tell a lookup failure from an absent disk.
    */
   public DataDisk getSviOperationAdamDataDisk() {
      VDIContext context = null;

      DataDisk result;
      try {
         context = VDIContextFactory.defaultVDIContext();
         result = AdamDataDiskManager.getInstance().getById(context, this.getSviOperationFlags().getDataDiskId());
      } catch (Exception e) {
         result = null;
      } finally {
         VDIContext.release(context);
         context = null;
      }

      return result;
   }

   /**
    * Reads the ADAM VM entry, adds the DN and writes the whole entry back. Exceptions propagate to
    * the caller.
    */
   private void addUddDn(String uddDn) throws Exception {
      VM vm = this.getAdamVm();
      log.debug("Disk entry for {} on VM {} was successfully added to LDAP", new Object[]{uddDn, this.getName()});
      vm.addSviUddDN(uddDn);
      this.updateAdamVm(vm);
   }






   

    /**
     * Built from three arrays in this order: noConfigurationParams, then commonConfigurationParams,
     * then the UnManagedMachineInformation configuration names. Duplicates across the sources are kept, not
     * merged.
     */





    // last name-value pair settings written by setResolvedNetworkId


    private void removeUddDn(final String diskDn) throws Exception {
        // Read-modify-write of the VM entry. Only the given disk DN is dropped from the attached
        // list.
        VM vm = getAdamVm();
        log.debug("Disk entry for {} on VM {} was successfully removed from LDAP", new Object[]{diskDn, getName()});
        vm.removeSviUddDN(diskDn);
        updateAdamVm(vm);
    }

    public boolean isDetachUdd() throws Exception{
        return getSviPendingOperation() != null && getSviPendingOperation().equals(SVIConstants.SviOperation.detachUdd);
    }

    public boolean isAttachUdd() throws Exception{
        return getSviPendingOperation() != null && getSviPendingOperation().equals(SVIConstants.SviOperation.attachUdd);
    }

    public void markUddAsDetachedInLDAP(final String vcdn)  throws Exception{

        VDIContext context = null;
        DataDisk dataDisk;
        try {
            context = VDIContextFactory.defaultVDIContext();
            dataDisk = AdamDataDiskManager.getInstance()
                    .getById(context, getSviOperationFlags().getDataDiskId());
        } finally {
            VDIContext.release(context);
            context = null;
        }

        if(null != dataDisk) {

            //Build the path of the disk within the datastore
            String datastorePathWithinBaseDir = "[" + CachedDatastore.get(Util.nameFromDn(dataDisk.getVcDN()), vcdn).getSummaryName()
                    + "]" + " DetachedDisks/" + dataDisk.getName();

            dataDisk.setDiskType(DataDisk.DataDiskType.UNATTACHED);
            dataDisk.setDatastorePath(datastorePathWithinBaseDir);
            dataDisk.setLastArchiveTime(new Date());

            log.debug("Marking disk {} as unattached in the datdisk entry", new Object[]{dataDisk.getId()});

            //Remove user dataDisk from vm's attached user data disk list
            removeUddDN(dataDisk);

            //Update user dataDisk with changes
            updateAdamDataDisk(dataDisk);
        }
    }

    public void markUddAsAttachedInLdap(final String datastorePath) throws Exception {

        VDIContext context = null;
        DataDisk dataDisk;
        try {
            context = VDIContextFactory.defaultVDIContext();
            dataDisk = AdamDataDiskManager.getInstance()
                    .getById(context, getSviOperationFlags().getDataDiskId());
        } finally {
            VDIContext.release(context);
            context = null;
        }

        if(null != dataDisk) {
            // The disk takes its owner, pool and admin folder from this VM, so it follows the
            // current assignment.
            dataDisk.setDiskType(DataDisk.DataDiskType.SECONDARY);
            dataDisk.setDatastorePath(datastorePath);
            dataDisk.setUserSID(getOwnerSid());
            dataDisk.setLastArchiveTime(new Date());
            dataDisk.setLastPoolDN(getServerPoolDn());
            dataDisk.setAdminFolderDN(getAdminFolderDn());

            log.debug("Marking disk {} as secondary in the datdisk entry", new Object[]{dataDisk.getId()});

            //Add user dataDisk to vm's attached user data disk list
            addUddDN(dataDisk);

            //Update user dataDisk with changes
            updateAdamDataDisk(dataDisk);
        }
    }

    /**
     * Suspend idle vm if beyond current idle session threshold
     */
    private void suspendIfIdle(final PoolInformation poolInformation) {
        // Idle suspension applies only to AWS pools in manual running mode with a positive idle
        // limit, and only on the node that manages this machine.
        if (poolInformation == null
                || !poolInformation.isAwsManualRunningMode()
                || poolInformation.getMaxIdleSessionTimeMins() <= 0
                || !getDesktopTracker().isManagedByThisNode(getNormalizedItemDn())) {
            return;
        }
        if (suspended) {
            log.trace("VM {} is already suspended, no action needed", new Object[]{getName()});
            return;
        }
        // A machine in transition is skipped. A later call checks again.
        if (!isInTransition() && hasExceededIdleTimeout()) {
            log.debug("AWSCore: The user-session on VM {} has exceeded the idle timeout and will be suspended. VmState: {}",
                    new Object[]{getName(), getState()});
            try {
                ((AmazonWorkspaceDriver) getPoolInformation().getDriver()).suspend(this, true);
            } catch (final Exception exception) {
                String message = String.format("AWSCore: Failed to suspend idle VM %s", getName());
                log.error(message);
                log.debug(message, exception);
            }
        }
    }

    /**
     * Checks whether current idle session exceeds threshold
     *
     */
    public boolean hasExceededIdleTimeout() {
        SessionInformation currentSession = getLastActiveSession();
        boolean exceededIdleDuration = false;

        if (currentSession != null) {
            if (currentSession.isInState(SessionEventData.SessionState.TYPE_DISCONNECT)) { // idle time since client disconnected
                Long disconnectTime = currentSession.getLastDisconnectTimeInMs();
                // Converts the pool's idle limit from minutes to milliseconds. For example, 30
                // minutes gives 1,800,000 ms, so a session that disconnected at or before now
                // minus 1,800,000 counts as idle.
                long threshold = getPoolInformation().getMaxIdleSessionTimeMins() * 60000L; // convert from minutes to millis
                long filterTime = ZonedDateTime.now().toInstant().toEpochMilli() - threshold;
                // A session with no recorded disconnect time is never treated as having exceeded
                // the limit.
                exceededIdleDuration = ((disconnectTime != null) && (disconnectTime <= filterTime));
                log.debug("{} disconnected for: {} ms, max idle time {} ms and is idle -> {}",
                        new Object[]{getName(), disconnectTime, Long.valueOf(filterTime), Boolean.valueOf(exceededIdleDuration)});
            } else if (currentSession.isInState(SessionEventData.SessionState.TYPE_CONNECT)) { // client is connected, compare its idle duration
                long activityIdleTime = currentSession.getIdleDuration();
                long idleTimeout = getPoolInformation().getMaxIdleSessionTimeMins(); // idle timeout from pool settings
                // For a connected session, the idle duration is compared directly with the pool's
                // configured limit value.
                exceededIdleDuration = activityIdleTime >= idleTimeout;
            }
        }
        return exceededIdleDuration;
    }

    /**
     * @return true if this machine is in a state which needs to be cleaned up or reset
     */
    @Override
    public boolean isInErrorState() {
        return isInError() || isCloningError();
    }

    /**
     * @return true if this VM is in a state which allows powering off or suspending
     */
    public boolean canPowerOffOrSuspend() {
        // Power-off or suspend requires an unassigned, alive, idle, ready VM that is running and
        // not suspended.
        return isReady() && !isInTransition() && isPoweredOn() && !isSuspended() && !isBusy() && isAlive() && !isAssigned();
    }

    /**
     * @return true if this machine is in a state where powering on is allowed (and not already running)
     */
    public boolean canPowerOnOrResume() {
        // Covers both a powered-off VM and a suspended one, which still reports powered on.
        return isReady() && (!isInTransition() && !isAssigned()) &&
                (!isPoweredOn() || isSuspended());
    }

    /**
     * @return true if this machine is in a state where resuming is allowed
     */
    public boolean canResume() {
        return isSuspended() && isReady() && !isInTransition() && !isAssigned();
    }

    /**
     * @return true if this machine is in a state where powering on is allowed (and not already running)
     */
    public boolean canPowerOn() {
        return !isPoweredOn() && (isReady() && !isInTransition() && !isAssigned());
    }

    /**
     * Syncs the network labels for this machine with what the backend returns and writes them to LDAP if there are any diffs.
     */
    private void syncNetworkLabels() {
        PoolInformation poolInfo = getPoolInformation();
        if (poolInfo == null) {
            log.trace("Missing pool information for {}, skipping networkLabelSync operation", new Object[]{getName()});
            return;
        }

        VirtualCenterDriver driver = PoolManager.GetPoolManager().GetVirtualCenterDriver(poolInfo.getVmVCDN());

        if (driver == null) {
            log.trace("{} is missing in available vcenter drivers list", new Object[]{poolInfo.getVmVCDN()});
            return;
        }

        ServiceConnection25 serviceConnection25 = driver.getServiceConnection25();

        try {
            VmController25 vmController25 = new VmController25(this.moid, vmPath, driver.getServiceConnection());
            // TreeMap keeps entries sorted by NIC label, so the list written to LDAP comes out in
            // the same order on every sync.
            Map<String, String> networkLabel = new TreeMap<>();
            List<VirtualEthernetCard> designatedNics = new ArrayList<>(
                    driver.getServiceConnection25().getObjectNetworks(getMoid(), "VirtualMachine"));

            for (int nicDeviceNumber = 0; nicDeviceNumber < designatedNics.size(); nicDeviceNumber++) {

                VirtualEthernetCard eth = designatedNics.get(nicDeviceNumber);
                VirtualDeviceBackingInfo backing = eth.getBacking();
                String networkMoId = null;
                if (backing == null) {
                    log.trace("Cannot retrieve the backing for Vm name {}, VMmoid {}", new Object[]{getName(), this.moid});
                    continue;
                }
                // Only these three backing kinds yield a network id. Any other kind leaves
                // networkMoId null, so no available network matches that NIC.
                if (backing instanceof VirtualEthernetCardNetworkBackingInfo) {
                    networkMoId = ((VirtualEthernetCardNetworkBackingInfo) backing).getNetwork().getValue();
                } else if (backing instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
                    networkMoId = ((VirtualEthernetCardDistributedVirtualPortBackingInfo) backing).getPort().getPortgroupKey();
                } else if (backing instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
                    networkMoId = ((VirtualEthernetCardOpaqueNetworkBackingInfo) backing).getOpaqueNetworkId();
                }

                ManagedObjectReference computeResource = null;
                // Manual pools and farms take the cluster from the VM itself. Other pools use the
                // owner of the cached resource pool. If that pool is not cached, an empty
                // reference is passed.
                if (poolInfo.isManualPool() || poolInfo.isManualFarm()) {
                    computeResource = vmController25.getClusterComputeResource();
                } else {
                    CachedResourcePool pool = CachedResourcePool.get(driver.getName(), poolInfo.getRpMoid());
                    ManagedObjectReference ref = new ManagedObjectReference();
                    if (pool != null) {
                        ref.setValue(pool.getOwnerMoid().toString());
                        ref.setType("ComputeResource");
                    }
                    computeResource = ref;
                }
                List<ManagedObjectReference> availableNics = vmController25
                        .getClusterComputeResourceNetworks(computeResource);
                if (availableNics != null) {
                    for (ManagedObjectReference nic : availableNics) {
                        String moid = null;
                        // Only references whose value is a String can be compared with the NIC's
                        // network id. Others are skipped.
                        if (nic.getValue() instanceof String) {
                            moid = nic.getValue();
                        } else {
                            log.trace("Could not get the network name for network moid {}", new Object[]{nic.getValue()});
                            continue;
                        }
                        if (moid.equals(networkMoId)) {
                            Object nicLabel = serviceConnection25.getProperty(nic, "name");
                            if (nicLabel instanceof String) {
                                // Keyed by the NIC device label. If two NICs share a label, the
                                // later one overwrites the earlier.
                                networkLabel.put(eth.getDeviceInfo().getLabel(), String.valueOf(nicLabel));
                            } else {
                                log.trace("Could not get the network label name for network moid {}",
                                        new Object[]{nic.getValue()});
                            }
                        }
                    }

                }
            }
            // An empty result leaves the stored labels untouched, so a VM with no resolvable
            // networks never clears them.
            if (networkLabel == null || networkLabel.isEmpty()) {
                return;
            }
            // LDAP is written only when the labels differ from the cached ones. Map.equals ignores
            // order, so only content changes trigger a write.
            if (!networkLabel.equals(getNetworkLabelsByNic())) {
                setNetworkLabelsByNic(networkLabel);
                updateMachineAttrInLdap("pae-AutoAssignedNetworkLabels",
                        Util.nameValuePairAttrAsStringList(networkLabel, true));
                if (log.isTraceEnabled()) {
                    log.trace("Updated networklabels for machine {}, networkLabelsByNic {}",
                            new Object[]{getName(), networkLabel});
                }
            }
        } catch (Exception ex) {
            log.trace("Could not read networks on target VM {}: {}", new Object[]{getName(), ex});
        }
    }

    /**
     * Schedules the proactive data collection (archive) operation for this VM in ADAM
     */
    public void scheduleProActiveDataOp() throws ConfigurationException, PendingOperationException {
        VM vm = null;
        String proactiveDataDS = null;
        boolean poActive = false;
        try {
            vm = getAdamVm();
            VirtualCenterDriver driver = (VirtualCenterDriver) getPoolInformation().getDriver();
            proactiveDataDS = getPoolInformation().getProactiveDataCollectionDatastore();
            poActive = driver.hasCurrentPO(vm.getVmPath(), "ArchiveNGVC");
        } catch (Exception e) {
            log.error("Unable to schedule proactive data collection operation: {}", new Object[]{e.getMessage()});
            log.debug("Unable to schedule proactive data collection operation", e);
        }

        // A missing archival datastore ends scheduling with a ConfigurationException, whether it
        // is unset in the pool or was never read because of an earlier error.
        if (proactiveDataDS == null) {
            String tmpError = String.format(
                    "Failed to schedule proactive data collection operation on vm %s as archival datastores not set",
                    getName());
            log.error(tmpError);
            throw new ConfigurationException(tmpError, DesktopControllerFault.FaultType.INVALID_DATASTORE);
        }

        // An archive already queued on the backend or already pending in the VM entry makes this
        // call a no-op.
        if (poActive || vm.getSviPendingOperation() == SVIConstants.SviOperation.archive) {
            String tmpError = String.format("Proactive data collection operation already scheduled for vm %s", getName());
            log.debug(tmpError);
            return;
        }

        try {
            vm.setSviPendingOperation(SVIConstants.SviOperation.archive);
            // The local status is set to scheduled together with the VM entry fields. The entry is
            // then written in one update, and priority is raised only after that write.
            vmSviOperationStatus = SVIConstants.SviOperationStatus.scheduled;
            vm.setSviOperationStatus(SVIConstants.SviOperationStatus.scheduled);
            vm.setSviPendingOperationPolicy(SVIConstants.SviOperationPolicy.immediate);
            vm.setSviOperationSchedule(new Date());
            updateAdamVm(vm);
            log.debug("Proactive data collection operation scheduled for vm {}", new Object[]{vm.getDisplayName()});
            raiseSchedulingPriority();
        } catch (Exception e) {
            log.error("Unable to schedule proactive data collection operation: {}", new Object[]{e.getMessage()});
            log.debug("Unable to schedule proactive data collection operation", e);
        }
    }
    /**
     *
     * Checks if vm state is right to execute scheduled operations
     */
    public boolean isVmEligibleForScheduledOps() {
        VmState vmState = getState();
        SVIConstants.SviOperationStatus opStatus;
        SVIConstants.SviOperationPolicy pendingAutoRefreshPolicy;
       // Only these states can run scheduled operations, and only when not in transition.
       if ((vmState == VmState.MAINTENANCE
                || vmState == VmState.MAINTENANCE_INTERNAL
                || vmState == VmState.READY
               || vmState == VmState.CUSTOMIZING
                || vmState == VmState.ERROR
                || vmState == VmState.MAINTENANCE_ADMIN) && !isInTransition()) {
            opStatus = localSviOperationStatus();
            pendingAutoRefreshPolicy = localSviPendingAutoRefreshPolicy();
           // Eligible when an operation is scheduled or being cancelled, or when any auto-refresh
           // policy is pending.
           return ((opStatus == SVIConstants.SviOperationStatus.scheduled ||
                    opStatus == SVIConstants.SviOperationStatus.cancelling) ||
                   pendingAutoRefreshPolicy != null);
        }
        return false;
    }


    /**
     * @return get the pending Image status of this VM
     */
    public boolean hasPendingImage() {
        try {
            return getSviVmPendingImage() == VM.ImageType.PENDING_IMAGE.getType();
        } catch (Exception e) {
            log.debug("Failed to determine pending image for VM {}: {}", new Object[]{getName(), e.getMessage()});
            return false;
        }
    }

    @Override
    public boolean isVCManaged() {
        PoolInformation poolInformation = getPoolInformation();
        return poolInformation != null && poolInformation.getPoolType().isVcManaged();
    }

    /**
     * @return whether the machine has a scheduled operation with stop on error
     */
    public boolean isScheduledWithStopOnError() {
        return localSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled
                && localSviOperationFlags().isStopOnError();
    }

    // Waits until a startup message arrives or the VM is powered on, or the timeout passes
    private boolean waitForStartup(long timeout) {
        try {
            synchronized (startupQueryLock) {
                long initialWaitTime = TimeUtil.getElapsedTimeMillis();
                long waitTime = timeout;
                // Waits in slices of at most 30 s and recomputes the remaining time from the
                // elapsed clock after each wake. For example, a 70,000 ms timeout waits 30,000,
                // then 30,000, then 10,000. This also absorbs early or spurious wakeups.
                while (!startupUpdate && waitTime > 0 && !isPoweredOn()) {
                    long logWait = Math.min(30000L, waitTime);
                    startupQueryLock.wait(logWait);
                    if (startupUpdate || isPoweredOn()) {
                        log.debug("VM {} received startup message: {}, isPoweredOn: {}",
                                new Object[]{getName(), Boolean.valueOf(startupUpdate), Boolean.valueOf(isPoweredOn())});
                        // Returns true only when the startup message or power-on is seen after a
                        // wait. If either already holds on entry, the loop body never runs and
                        // false is returned.
                        return true;
                    }
                    waitTime = timeout - (TimeUtil.getElapsedTimeMillis() - initialWaitTime);
                }
            }
        } catch (Exception ex) {
            log.debug("Caught exception while waiting for startup message: {} exception:{}", new Object[]{getName(), ex});
            return false;
        }
        return false;
    }

    public void powerOnAwsWorkspace(long timeout) {
        long start = TimeUtil.getElapsedTimeMillis();
        // The flag is cleared before waiting, so only a startup message that arrives from here on
        // ends the wait.
        startupUpdate = false;
        if (waitForStartup(timeout)) {
            if (getCurrentState() == null) {
                // The session wait gets only what is left of the overall budget. For example, with
                // a 60,000 ms timeout and 20,000 ms already spent, it waits 40,000 ms.
                long elapsedTime = timeout - (TimeUtil.getElapsedTimeMillis() - start);
                if (!waitSessionUpdate(elapsedTime)) {
                    log.debug("Did not receive session update: AWS Machine {}", new Object[]{getName()});
                }
            }
        } else {
            log.debug("wait ended for powerOn : AWS Machine {}", new Object[]{getName()});
        }
    }

    public boolean isAwsProvisionedNoSpare() {
        PoolInformation poolInformation = getPoolInformation();
        // True only when the headroom count is exactly zero.
        return poolInformation != null && poolInformation.isAwsProvisioned() && poolInformation.getVmHeadroomCount() == 0;
    }

    public void prepareModification(String attrName, String attrValue, List<ModificationItem> modificationItems) {
        BasicAttribute attr = new BasicAttribute(attrName, attrValue);
        modificationItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));
    }

    public void prepareModificationForMultiAttr(
            String attrName,
            List<ModificationItem> modificationItems,
            Map<String, String> nameValuesMap) {

        List<String> nameValuePairs = new ArrayList<String>();

        if (nameValuesMap != null) {
             // A null value is written as "key=". A null or empty map yields an attribute with no
             // values, and an LDAP replace with no values removes the attribute from the entry.
             for(Map.Entry<String,String> entry : nameValuesMap.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();

                if(value == null){
                    value = "";
                }
                String nameValuePair = key + '=' + value;
                nameValuePairs.add(nameValuePair);
             }
        }
        BasicAttribute attr = new BasicAttribute(attrName);
        for (String nameValuePair : nameValuePairs) {
            attr.add(nameValuePair);
        }
        modificationItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));
    }

     /**
     * Update attribute-values at entry in LDAP
     * @throws ADAMServerException
     */
    public void updateInLdap(String dn, ModificationItem[] modificationItems)
            throws ADAMServerException {

        LdapContext ctx = null;

        try {
            // The context is closed in finally on every path. Only NamingException is wrapped;
            // other exceptions pass through unchanged.
            ctx = ldap.getLdapContext();
            ctx.modifyAttributes(dn, modificationItems);
        } catch (NamingException exp) {
            throw new ADAMServerException(
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_REPLACE_ATTRIBUTE_ERROR.getErrorCode(),
                    exp.getMessage(), exp);
        } finally {
            Util.closeContext(ctx, false);
        }
    }

    public boolean  isOnDemandPendingOperation() {
        if (localSviPendingOperation == null) {
            return false;
        }

        return localSviPendingOperation == SVIConstants.SviOperation.powerOn
                || localSviPendingOperation == SVIConstants.SviOperation.powerOff
                || localSviPendingOperation == SVIConstants.SviOperation.shutdown
                || localSviPendingOperation == SVIConstants.SviOperation.restart
                || localSviPendingOperation == SVIConstants.SviOperation.refresh;
    }

    /**
     * Set or reset meta data marking this VM for a pending on-demand operation
     * in ADLDS.
     *
     * @param opMetaData
     * @throws Exception
     */
    public void setCpOpMetaDataInADLDS(CpeOpHelper.CpOpMetaData opMetaData) throws Exception {
        // A non-CPE pool only logs a warning, and the metadata is still written.
        if (!isCpeProvisioned()) {
            log.warn("Not a CPE provisioned pool, still set pending operation and status for VM: {}",
                    new Object[]{getName()});
        }

        Map<String, String> nameValuePairs = null;
        VM vm = null;
        if (opMetaData != null) {
            // The duplicate check uses the locally held operation and status, not the LDAP entry.
            // Only an identical operation that is still scheduled is skipped.
            if (localSviPendingOperation == opMetaData.operation()
                    && vmSviOperationStatus == SVIConstants.SviOperationStatus.scheduled) {
                log.trace("VM: {} already has pending operation {} and status {}, skipping on-demand operation: {}",
                        new Object[]{getName(), localSviPendingOperation, vmSviOperationStatus, opMetaData});
                return;
            }
            vm = getAdamVm();
            nameValuePairs = vm.getNameValuePairSettings();
            CpeOpHelper.CpOpMetaData current = CpeOpHelper.parseAsCpOpMetaData(nameValuePairs);

            // When the metadata already matches, the settings are left as read but are still
            // written back below.
            if (!opMetaData.equals(current)) {
                if (nameValuePairs == null) {
                     nameValuePairs = new HashMap<>();
                }
                nameValuePairs.putAll(opMetaData.toMetadataNVP());
            }
        } else {
            vm = getAdamVm();
            nameValuePairs = vm.getNameValuePairSettings();
            CpeOpHelper.clearCPOpMetadata(nameValuePairs);
        }

        // The VM entry is always rewritten, whether metadata was added, left the same or cleared.
        vm.setNameValuePairSettings(nameValuePairs);
        updateAdamVm(vm);
        if (log.isDebugEnabled()) {
            log.debug("VM: {} has set pending operation {}", new Object[]{getName(), opMetaData});
        }
    }

    /**
     * Get the network id for the VM.
     *
     * @return the network id or null
     */
    public String getResolvedNetworkId() {
        Map<String, String> nameValuePairs = getNameValuePairs();
        if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
            // The value stored in the VM's name-value settings wins. The network_id entry in the
            // NIC label map is only a fallback. Blank values count as absent in both.
            String networkId = nameValuePairs.get("pae-AutoAssignedNetworkLabels");
            if (networkId != null && !networkId.isBlank()) {
                return networkId;
            }
        }

        Map<String, String> networkLabels = getNetworkLabelsByNic();
        if (networkLabels != null && !networkLabels.isEmpty()) {
            String networkId = networkLabels.get("network_id");
            if (networkId != null && !networkId.isBlank()) {
                return networkId;
            }
        }

        return null;
    }

    /**
     * Set the network id for the VM.
     *
     * @param networkId network id
     * @throws Exception when failing to save to ldap
     */
    public void setResolvedNetworkId(String networkId) throws Exception {
        VM vm = getAdamVm();

        Map<String, String> nvp = vm.getNameValuePairSettings();
        if (nvp == null) {
            nvp = new HashMap<>();
        } else {
            // Works on a copy, so the settings map returned by the VM entry is not changed in
            // place before the update.
            nvp = new HashMap<>(nvp);
        }

        Map<String, String> networkLabels = new HashMap<>();
        Map<String, String> currentNetworkLabels = getNetworkLabelsByNic();
        if (currentNetworkLabels != null) {
            networkLabels.putAll(currentNetworkLabels);
        }

        // A null or blank id removes the entry from both maps instead of storing an empty value.
        if (networkId != null && !networkId.isBlank()) {
            nvp.put("pae-AutoAssignedNetworkLabels", networkId);
            networkLabels.put("network_id", networkId);
        } else {
            nvp.remove("pae-AutoAssignedNetworkLabels");
            networkLabels.remove("network_id");
        }

        vm.setNameValuePairSettings(nvp);
        // The VM entry is written before the label attribute. If either write throws, the cached
        // maps below keep their old values.
        updateAdamVm(vm);
        updateMachineAttrInLdap("pae-AutoAssignedNetworkLabels",
                Util.nameValuePairAttrAsStringList(networkLabels, true));
        // The caches are replaced only after both LDAP writes succeed.
        nameValuePairs = nvp;
        networkLabelsByNic = networkLabels;
    }
}
