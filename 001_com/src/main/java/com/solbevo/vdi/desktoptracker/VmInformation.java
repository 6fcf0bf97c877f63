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

/**
 * Tracks information about (virtual) machines
 */
public class VmInformation extends MachineInformation {

   private static final Logger a = Logger.getLogger(VmInformation.class);
   private static final Logger b = ProfilingLog.getLogger(VmInformation.class);
   /**
    * Logger that sends log events to the event server.
    */
   private static final EventLogger c = new EventLogger();
   /**
    * Empty seed array. ArrayUtils.addAll always returns a new array, so the arrays below are
    * copies, not the shared commonConfigurationParams array.
    */
   private static final String[] d = new String[]{};

   // Common configuration params plus those of unmanaged machines
   private static final String[] e = (String[]) ArrayUtils.addAll((String[]) ArrayUtils.addAll(d, commonConfigurationParams), UnManagedMachineInformation.ConfigurationParams.getNames());
   /**
    * Only the common parameters; e also adds the unmanaged-machine parameter names after them.
    */
   private static final String[] f = (String[]) ArrayUtils.addAll(d, commonConfigurationParams);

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
   
   // dirty for new sessions
   private boolean g = false;
   
   private String h = ""; // moid, used for svi-enabled Vm
   private String i = "";         // display text, used for removing a vm

   /** Configuration of the Virtual Machine to be restored.  */
   private Map<String, String> j = null;
   
   // a modification to the machine to be applied the next time it powers on
   private Boolean k = null;

   private String l = null;
   private String m = null;    // vm clone error
   private long n = 0L;        // vm clone error time

   /**
    * All of the SIDs that have been assigned to the desktop. Includes both pending and active sessions. 
    */
   private List<String> o = new ArrayList<String>();
   /**
    * All of the SIDs that have been asigned to the desktop and have an active session 
    * on the desktop.
    */
   private List<String> p = new ArrayList<String>();
   private List<String> q = new ArrayList<String>();
   private List<String> r = new ArrayList<String>();
   private List<String> s = new ArrayList<String>();
   private List<String> t = new ArrayList<String>();

   private VmState u = VmState.UNDEFINED;    // current state
   private VmState v = VmState.UNDEFINED;    // previous state
   private long w;           // Time of last state change
   
   private long x = 0;
   private long y = 0;
   private boolean z = false;
   private boolean A = false;

   private boolean B = false;
   private boolean C = false;

   private String D = "";    // vm path


   private String E;
   private String F;

   private String G = "";    // vm template name
   private String H = "";    // vm template customization spec
   private String I = "";    // vm template update policy

   private String J = "";    // vm created
   private String K;
   private String L;
   private String M = "";    // vm suspended

   // for SVI
   private VmInfoTimerHandler N;
   private String O = null;
   private SVIConstants.SviOperationStatus P = null;   
   private boolean Q = false;
   private int R = 0;
   private int S = -1;
   private long T = 0;
   private long U = 0;
   private boolean V = false;

   public enum CBRC_STATUS{OFF, CURRENT, OUTOFDATE, ERROR }
   private CBRC_STATUS W = null;
   private Set<Integer> X = null;
   private Date Y;
   private long Z = 0;
   private long aa = 0;

   private volatile long ab;  
   private volatile boolean ac = false;
   private volatile boolean ad = false;

   public Map<String, String> agentStatusValues = new HashMap<String, String>();

   private String ae = null;
   private String af = null;
   private String ag = null;
   private String ah = null;
   private String ai = null;

   /**
    * Underlying image details for svi enabled machine
    */
   private int aj = VM.ImageType.UNSET_IMAGE.getType();
   private String ak = null;
   private String al = null;
   private String am = null;

   private int an = VM.ImageType.UNSET_IMAGE.getType();
   private String ao = null;
   private String ap = null;
   private String aq = null;

   private String ar = null;
   private String as = null;

   private SVIConstants.SviOperation at = null;
   private SVIConstants.SviOperationPolicy au = null;
   private SVIConstants.SviOperationPolicy av = null;
   private boolean aw = false;
   private String ax = null;
   private Date ay = null;
   private Date az = null;
   private String aA = null;
   private long aB = 0;
   private int aC = 0;
   private Date aD = null;
   private SVIOperationFlags aE = null;
   private List<String> aF = new ArrayList<String>();

   private Map<String, String> aG = new HashMap<String, String>();
   private Map<String, String> aH = new HashMap<String, String>();
   private Map<String, String> aI = new HashMap<String, String>();
   private Map<String, String> aJ = new HashMap<String, String>();

   //to store moid of initial checkpoint
   private String aK = null;

   private final List<String> aL = new ArrayList<>();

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

   private SeSparseReclamationStatus aM = null;    // space reclamation status
   private Date aN = null;                         // last space reclamation time
   private long aO = 0;                            // last space reclamation amount
   private long aP = 0;                            // baseline hypervisor disk usage
   private long aQ = 0;                            // baseline guest disk usage
   private long aR = 0;

   public static final String ATTR_NETWORK_LABELS = "pae-AutoAssignedNetworkLabels";
   public static final String ATTR_NETWORK_LABEL_LAST_UPDATED_TIME = "pae-networkLabelLastUpdatedTime";

   private Map<String, String> aS = null;          // network label map
   private boolean aT = false;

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
         e(name);
      else
      {
          // A false return from the pool means it did not apply the rename itself, so the name is
          // set here. On a true return this method leaves the stored name alone and logs nothing.
          if (!poolInfo.onVmNameChange(this, name))
          {
              e(name);
              if (a.isDebugEnabled())
                a.debug("Changed name of VmInformation from " + oldName + " to " + name);
          }
      }
   }

   /**
    * Sets the name directly and skips the pool notification in setName, so calling it does not
    * trigger onVmNameChange again.
    */
   void e(String name)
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
      sb.append("\n\tmoid:"); sb.append(h);
      sb.append("\n\tipHostNumber:"); sb.append(getIpHostNumberCached());
      sb.append("\n\tipHostNumberOverride:"); sb.append(getIpHostNumberOverride());
      sb.append("\n\tserverPoolDn:"); sb.append(getServerPoolDn());
      sb.append("\n\tstate:"); sb.append(u);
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
      sb.append("\n\tvmPath:"); sb.append(D);
      sb.append("\n\tmemberDnOf:"); sb.append((memberDnOf == null ? "" : memberDnOf.toString()));
      sb.append("\n\tvmTemplateName:");
      sb.append(G);
      sb.append("\n\tvmTemplateCustomizationSpec:");
      sb.append(H);
      sb.append("\n\tvmTemplateUpdatePolicy:");
      sb.append(I);
      sb.append("\n\tvmCloneError:");
      sb.append((m == null ? "" : m));
      sb.append("\n\tvmCloneErrorTime:");
      sb.append((n == 0 ? "" : Long.toString(n)));
      sb.append("\n\tvmInitialSnapshotMoid:");
      sb.append((aK == null ? "" : aK));

      sb.append("\n\tvmCreated:");
      sb.append(J);
      sb.append("\n\tvmSuspended:");
      sb.append(M);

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
      sb.append("\n\tspaceReclamationStatus:"); sb.append((aM == null ? "" : aM.toString()));
      sb.append("\n\tlastSpaceReclamationTime:"); sb.append((aN == null ? "" : aN.toString()));
      sb.append("\n\tlastSpaceReclamationAmount:"); sb.append((aO == 0 ? "" : Long.toString(aO)));
      sb.append("\n\tbaselineHypervisorDiskUsage:"); sb.append((aP == 0 ? "" : Long.toString(aP)));
      sb.append("\n\tbaselineGuestDiskUsage:"); sb.append((aQ == 0 ? "" : Long.toString(aQ)));
      sb.append("\n\tnetworkLabelMap:"); sb.append((aS == null ? "" : aS.toString()));  
      sb.append("\n\tMsgSecMode:"); sb.append(getMsMode());

      return sb.toString();
   }

   @Override
   public Element getStateXml()
   {
      Element root = super.getStateXml();

      // moid
      addTextElement(root, "moid", h);

      // state
      addTextElement(root, "state", u);

      // flags
      addTextElement(root, "isBeingCloned", isBeingCloned());
      addTextElement(root, "isReady", isReady());
      addTextElement(root, "isPoweredOn", isPoweredOn());
      addTextElement(root, "isSuspended", isSuspended());
      addTextElement(root, "isInTransition", isInTransition());
      addTextElement(root, "isBeingCreated", isBeingCreated());
      addTextElement(root, "isMissing", isMissing());
      addTextElement(root, "isHoldCustomization", isHoldCustomization());

      addTextElement(root, "vmPath", D);     

      // metadata
      addTextElement(root, "vmTemplateName", G);            
      addTextElement(root, "vmTemplateCustomizationSpec", H);
      addTextElement(root, "vmTemplateUpdatePolicy", I); 
      addTextElement(root, "vmCreated", J);
      addTextElement(root, "vmSuspended", M); 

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
      if(j != null)
      {
         Iterator<Entry<String, String>> iteratorExtraConfig = j.entrySet().iterator();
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
      if (this.g != isDirty) {
         this.g = isDirty;
         try {
            updateMachineAttrInLdap("pae-DirtyForNewSessions", Boolean.valueOf(g));
         } catch (Exception e) {
            a.warn("Unable to set isDirtyForNewSessions for " + this.getName() + " to " + this.g + " in ldap");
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
         a.debug("Adding VM {} with moid {} and DN {} to HeldResources", getName(), getMoid(), getNormalizedItemDn());
      } catch (Exception e) {
         ret = false;
         a.error("Unable to add VM {} to HeldResources", h, e);
      } finally {
         Util.closeContext(ldapContext, false);
      }
      return ret;
   }
   
   public boolean addVmToForensicHold(String userSid) {
      boolean success = true;
      a.debug("Adding VM {} with moid {} used by user with SID {} to forensic hold.", getName(), getMoid(), userSid);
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
            a.debug("Resetting single use policy for held VM {}", getName());
            setDirtyForNewSessions(false);
         }
         try {
            // A failed assignment is logged and reported through the result, but tagging and
            // protection are still attempted.
            assignVmInLdap(userSid);
         } catch (Exception e) {
            success = false;
            a.error("Failed to assign VM {} to connected user with SID {}", h, userSid, e);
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
            a.debug("Setting dirty policy for the desktop {}", getName());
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
            a.error("Failed to unassign user from VM {} ", h, e);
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

}
