package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.adamwrapper.adam.AdamDesktopManager;
import com.solbevo.vdi.adamwrapper.adam.AdamFolderManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vim25hic.ManagedObjectReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.directory.Attributes;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.Partial;

public class PoolInformation extends InformationBase {

   private static final Logger log = Logger.getLogger(PoolInformation.class);

   public enum CBRC_DISK_TYPE {
                          OS,
                          UDD
                          };

   public enum TpsScope {
                         VM,
                         POOL,
                         POD,
                         GLOBAL
                         };

   /**
    * Member VMs of this pool, keyed by name.
    */
   private final Map<String, VmInformation> memberVms =
         Collections.synchronizedMap(new HashMap<String, VmInformation>());

   /**
    * A pool with no type set is treated as free, unmanaged and not a farm.
    */
   private PoolType poolType = PoolType.FREE_UNMANAGED_TYPE;
   private boolean holdCustomization = false;
   /**
    * null means the value is not computed yet. onMembershipChange resets it whenever a machine is
    * added or removed. It is volatile so the reset is visible to other threads.
    */
   private volatile Boolean isLinuxOnly = null;
   private String accessGroupObjectGUID = null;
   private String desktopPoolObjectGUID = null;
   private String desktopPoolCN = null;
   private int vmDirtyPolicy = 0;              // Whether we are deleting unknown VMs or not.
   private String vmResourcePool = "";            // vc
   private String rpMoid = null;
   private boolean isRpMoidInitialized = false;
   private String vmSDRSCluster = null;
   private List<String> memberDns = new ArrayList<String>(); // List of members of a floating pool.
   private int vmDisconnectTimeout = 0;
   private boolean addVirtualTPM = false;
   private String vgpuRamThreshold;
   private String provisionScheme;             // 'NGVC' | 'CPE'
   private String itTemplatePassword;
   private String pendingImagePassword;
   private String primingComputerAccount;

   // VAAI settings
   private boolean cbrcEnable = false;          // Disabled by default
   private boolean vaaiEnable = false;          // Disabled by default
   private int cbrcCacheRefreshInterval = 10080; // 7days
   private String description = null;
   private String displayName = null;
   private boolean multiSessionAllowed = false;
   private boolean userResetAllowed = false;
   private String vmDnsSuffix = null;
   private String vmProvError = null;
   private String pendingImageError = null;
   private long vmProvErrorTime = 0L;
   private boolean vmPoolCalculatedValues = false;
   private Map<String, String> serverPoolFlagsMap = new HashMap<String, String>();
   private String postProvisionState = null;
   private String rdsMaxSessions = null;
   private int supportedSessionType = SESSION_TYPE_DESKTOP;
   private boolean serverProtocolAllowOverride = false;
   private String serverProtocolDefault = null;

   // Disk types cached by CBRC; only OS disks by default.
   private Set<PoolInformation.CBRC_DISK_TYPE> cbrcCachedDiskTypes = new HashSet<PoolInformation.CBRC_DISK_TYPE>() {
                                                                         {
                                                                            // Only OS disks are cached by CBRC unless the pool
                                                                            // says otherwise.
                                                                            add(CBRC_DISK_TYPE.OS);
                                                                         }
                                                                      };

   private TpsScope tpsScope = DEFAULT_TPS_SCOPE;
   private String poolTpsSalt = null;
   private boolean markedForDelete = false;
   private List<PartialInterval> blackouts;
   private Set<String> rawBlackouts;
   private boolean vmNameReuseAllowed = false; // By default don't reuse VM names.
   private boolean seSparseFormatEnable = false;
   private long seSparseThreshold = 0;
   private int sviRollingRefitMinReadyVM = 0;
   private final NetworkLabelAssigner netLabelAssigner = new NetworkLabelAssigner();
   private boolean useVSAN = false;            // VSAN not used by default
   private String spbmProfileId = null;
   private boolean htmlAccessEnabled = true;      // html access enable
   private boolean collaborationEnabled = false; // collaboration feature
   private boolean isPre16H1Pool = false;         // is pre-16.0H1 pool
   private Map<String, String> rdsLBSettings = new HashMap<String, String>();
   private long lbSettingsLastUpdated = System.currentTimeMillis();
   private String capacityProviderDN;
   private String source;

   public class SpaceReclamationStats {

      int numReclaimed = 0;
      double reclaimedTotalGB = 0.0;
      public SpaceReclamationStats(int reclaimed, double reclaimedGB) {
         numReclaimed = reclaimed;
         reclaimedTotalGB = reclaimedGB;
      }

      public int getNumReclaimed() {
         return numReclaimed;
      }

      public double getTotalSpaceReclaimedGB() {
         return reclaimedTotalGB;
      }

      @Override
      public String toString() {
         StringBuffer sb = new StringBuffer();
         sb.append("num reclaimed = ");
         sb.append(numReclaimed);
         sb.append(", total reclaimed: ");
         sb.append(reclaimedTotalGB);
         sb.append(" GB");
         return sb.toString();
      }
   }

   /**
    * Replaces the parsed blackout windows. A null or empty set clears them, and a set equal to the
    * last one is not parsed again. Each bad entry is logged and skipped, and the valid entries are
    * still applied.
    */
   void setBlackoutPeriods(Set<String> defs) {
      if (defs == null || defs.isEmpty()) {
         rawBlackouts = null;
         blackouts = null;
         return;
      }
      if (defs.equals(rawBlackouts)) {
         return;
      }
      // Recorded before parsing, so a set whose entries are all rejected leaves an empty list and
      // is still not parsed again on the next call.
      rawBlackouts = defs;
      List<PartialInterval> newBlackouts = new LinkedList<PartialInterval>();
      for (String def: defs) {
         // Format of input is either: weekday (1-7), hour (0-23), minute(0-59), duration -- or,
         // the weekday is omitted, and the blackout applies every day.
         String[] s = def.split(":|;");
         // Fields are separated by ':' or ';'. Three fields mean hour, minute and duration in
         // minutes, applied to every day. Four fields put a weekday from 1 to 7 in front.
         if (s.length < 3 || s.length > 4) {
            log.error("Invalid blackout period definition for pool " + this.getItemDn() + ": " + def);
            continue;
         }
         int[] ints = new int[s.length];
         try {
            for (int i = 0; i < s.length; i++) {
               ints[i] = Integer.parseInt(s[i]);
            }
         }
         catch (NumberFormatException e) {
            log.error("Invalid number in blackout period definition for pool " + this.getItemDn() + ": " + def);
            continue;
         }
         // Without a weekday, the loop below adds one interval for each of days 1 to 7.
         int dayStart = 1;
         int dayEnd = 7;
         int offset = 0;
         if (s.length == 4) {
            if (ints[0] < 1 || ints[0] > 7) {
               log.error("Invalid day of week in blackout period definition for pool " + this.getItemDn() + ": " + def
                         + ", day of week=" + ints[0]);
               continue;
            }
            dayStart = dayEnd = ints[0];
            offset = 1;
         }
         int duration = ints[offset + 2];
         // 10080 minutes is a full week, so the longest allowed window is one minute short of a
         // week. Negative values are not rejected here.
         if (duration > 10079) {
            log.error("Invalid duration in blackout period definition for pool " + this.getItemDn() + ": " + def + ", duration=" + duration);
            continue;
         }
         // Joda dayOfWeek uses ISO numbering, so 1 is Monday and 7 is Sunday.
         for (int i = dayStart; i <= dayEnd; i++) {
            Partial start = new Partial().with(DateTimeFieldType.dayOfWeek(), i)
                                         .with(DateTimeFieldType.hourOfDay(), ints[offset])
                                         .with(DateTimeFieldType.minuteOfHour(), ints[offset + 1]);
            // Minutes left until Sunday 23:59. For example, a window starting on day 7 at 23:00
            // has 59 minutes left.
            int toWeekEnd = Minutes.minutesBetween(start, PartialInterval.END_OF_WEEK).getMinutes();
            // The wrapped add carries past Sunday back into Monday. Day 7 at 23:00 plus 120
            // minutes ends on day 1 at 01:00, which is earlier than the start.
            Partial end = start.withFieldAddWrapped(DurationFieldType.minutes(), duration);
            // A window whose end wrapped would otherwise have its end before its start and could
            // never match. It is split into start to END_OF_WEEK and START_OF_WEEK to end, for
            // example 7 23:00–7 23:59 and 1 00:00–1 01:00. A duration exactly equal to toWeekEnd
            // ends on END_OF_WEEK and needs no split.
            if (duration > toWeekEnd) {
               // This blackout period spans the week boundary.
               newBlackouts.add(new PartialInterval(start,
                                                    PartialInterval.END_OF_WEEK));
               if (log.isTraceEnabled()) {
                  log.trace("For pool " + this.getName() +
                            " adding CBRC blackout interval from " +
                            start + " to " + PartialInterval.END_OF_WEEK);
               }
               start = PartialInterval.START_OF_WEEK;
            }
            newBlackouts.add(new PartialInterval(start, end));
            if (log.isTraceEnabled()) {
               log.trace("For pool " + this.getName() +
                         " adding CBRC blackout interval from " +
                         start + " to " + end);
            }
         }
      }
      // The new list is assigned only once it is complete, so readers that copy the field see
      // either the old list or the new one, never a partial list.
      blackouts = newBlackouts;
   }

   public boolean isCurrentlyBlackedOut() {
      // Copied to a local so a concurrent setBlackoutPeriods cannot change the list between the
      // null check and the use.
      List<PartialInterval> currentBlackouts = blackouts;
      if (currentBlackouts == null || currentBlackouts.isEmpty()) {
         return false;
      } else {
         // Uses the JVM's default time zone. Only weekday, hour and minute are compared, so
         // seconds are ignored.
         LocalDateTime l = new LocalDateTime();
         Partial current = new Partial().with(DateTimeFieldType.dayOfWeek(), l.getDayOfWeek())
                                        .with(DateTimeFieldType.hourOfDay(), l.getHourOfDay())
                                        .with(DateTimeFieldType.minuteOfHour(), l.getMinuteOfHour());
         return isBlackedOut(current);
      }
   }

   /**
    * Takes a weekday/hour/minute Partial like the one built above, which lets a caller test a
    * chosen time.
    */
   protected boolean isBlackedOut(Partial timeToCheck) {
      List<PartialInterval> currentBlackouts = blackouts;
      if (currentBlackouts == null || currentBlackouts.isEmpty()) {
         return false;
      } else {
         return PartialInterval.anyMatches(currentBlackouts, timeToCheck);
      }
   }

   /**
    * A weekly window made of weekday, hour and minute. Its start must not be after its end.
    * setBlackoutPeriods splits windows that cross the week boundary to keep this true.
    */
   private static class PartialInterval {

      /**
       * Monday 00:00 and Sunday 23:59 are the bounds used to split windows that cross the week
       * boundary.
       */
      private static final Partial START_OF_WEEK = new Partial().with(DateTimeFieldType.dayOfWeek(), 1)
                                                                .with(DateTimeFieldType.hourOfDay(), 0)
                                                                .with(DateTimeFieldType.minuteOfHour(), 0);
      private static final Partial END_OF_WEEK = new Partial().with(DateTimeFieldType.dayOfWeek(), 7)
                                                              .with(DateTimeFieldType.hourOfDay(), 23)
                                                              .with(DateTimeFieldType.minuteOfHour(), 59);
      private final Partial start;
      private final Partial end;

      private PartialInterval(Partial start, Partial end) {
         this.start = start;
         this.end = end;
      }

      /**
       * Both ends are inclusive, so a window of 0 minutes still matches its single minute.
       */
      private boolean matches(Partial toTest) {
         return toTest.isAfter(start) && toTest.isBefore(end)
                || toTest.isMatch(start) || toTest.isMatch(end);
      }

      private static boolean anyMatches(List<PartialInterval> list, Partial toTest) {
         for (PartialInterval interval: list) {
            if (interval.matches(toTest)) {
               return true;
            }
         }
         return false;
      }
   }

   /////////////////////
   //  Pool functions //
   /////////////////////

   public boolean isVaaiEnabled() {
      return this.vaaiEnable;
   }

   public boolean isCbrcEnabled() {
      return this.cbrcEnable;
   }

   public Set<CBRC_DISK_TYPE> getCbrcCachedDiskTypes() {
      return cbrcCachedDiskTypes;
   }

   public List<String> getCbrcCachedDiskTypesAsList() {
      List<String> diskTypes = new ArrayList<String>();

      for (CBRC_DISK_TYPE diskType : cbrcCachedDiskTypes) {
         diskTypes.add(diskType.toString());
      }

      return diskTypes;
   }

   public int getCbrcCacheRefreshInterval() {
      return cbrcCacheRefreshInterval;
   }

   public TpsScope getTpsScope() {
      return tpsScope;
   }

   public String getPoolTpsSalt() {
      return poolTpsSalt;
   }

   public boolean getMarkedForDelete() {
      return markedForDelete;
   }

   public boolean isVmNameReuseAllowed() {
      return vmNameReuseAllowed;
   }

   public boolean isSeSparseFormatEnabled() {
      return seSparseFormatEnable;
   }

   public long getSeSparseThreshold() {
      return seSparseThreshold;
   }

   public int getSviRollingRefitMinReadyVM() {
      return sviRollingRefitMinReadyVM;
   }
   // Others

   public String getDescription() {
      return description;
   }

   public String getDisplayName() {
      return displayName;
   }

   public List<String> getMemberDns() {
      return memberDns;
   }

   public boolean getMultiSessionAllowed() {
      return multiSessionAllowed;
   }

   public boolean getUserResetAllowed() {
      return userResetAllowed;
   }

   @Deprecated
   public int getAutoLogOffTime() {
      return vmDisconnectTimeout;
   }

   public String getVmDnsSuffix() {
      return vmDnsSuffix;
   }

   public String getVmProvError() {
      return vmProvError;
   }

   public String getPendingImageError() {
      return pendingImageError;
   }

   public long getVmProvErrorTime() {
      return vmProvErrorTime;
   }

   public boolean getVmPoolCalculatedValues() {
      return vmPoolCalculatedValues;
   }

   public Map<String, String> getServerPoolFlagsMap() {
      return serverPoolFlagsMap;
   }

   public NetworkLabelAssigner getNetworkLabelAssigner() {
      return netLabelAssigner;
   }

   public String getPostProvisionState() {
      return postProvisionState;
   }

   public int getVmDirtyPolicy() {
      return vmDirtyPolicy;
   }

   public boolean isHoldCustomization() {
      return holdCustomization;
   }

   /* Returns stats for member VMs whose space was reclaimed at or after
    * startTime, or null if there are none.
    */
   public SpaceReclamationStats getReclamationStats(long startTime) {
      double totalReclaimedSpaceGB = 0;
      int numReclaimed = 0;

      // Returns null both when SE sparse is off and when no member VM reclaimed space at or after
      // startTime. Callers cannot tell these two cases apart.
      if (!isSeSparseFormatEnabled()) {
         return null;
      }

      Collection<VmInformation> vms = memberVms.values();

      for (VmInformation vmInfo : vms) {
         Date lastReclamationTime = vmInfo.getLastSpaceReclamationTime();
         // The comparison includes the boundary, so a reclamation at exactly startTime is counted.
         if (lastReclamationTime != null && (lastReclamationTime.getTime() >= startTime)) {
            numReclaimed++;
            // Bytes to GiB: 1073741824 is 2^30. For example, 536870912 bytes adds 0.5.
            double reclaimedGB = vmInfo.getLastSpaceReclamationAmount() / 1073741824.0;   // GB
            totalReclaimedSpaceGB += reclaimedGB;
         }
      }

      if (numReclaimed > 0) {
         SpaceReclamationStats stats = new SpaceReclamationStats(numReclaimed, totalReclaimedSpaceGB);
         log.debug("Reclamation stats for pool: " + getItemDn() + ", " + stats.toString());
         return stats;
      }
      else {
         return null;
      }
   }

   public String getSpbmProfileId() {
      return spbmProfileId;
   }

   public boolean isUseVSAN() {
      return useVSAN;
   }

   //////////////////////////////
   //  Internal member logic   //
   //////////////////////////////

   private void onMembershipChange(MachineInformation machine, boolean add) {
      // Executed whenever a machine is added to or removed from the pool.
      isLinuxOnly = null;
   }

   //////////////////////////////////
   // Object differentiation logic //
   //////////////////////////////////

   /**
    * Returns: True if the pool is an auto-managed linked clone farm, false otherwise
    */
   public boolean isAutomatedLinkedCloneFarm() {
      return poolType == PoolType.AUTO_WTS_LC_TYPE;
   }

   /**
    * Returns: True if the pool is an automated farm, false otherwise
    */
   public boolean isAutomatedFarm() {
      return isFarm() && !isManualFarm();
   }

   /**
    * Returns: True if the pool is an auto-managed instant clone pool, false otherwise
    */
   public boolean isAutomatedInstantCloneFarm() {
      return poolType == PoolType.AUTO_INSTANT_WTS_LC_TYPE;
   }

   /**
    * Returns: True if the pool is an auto-managed AWS Core Workspace Farm, false otherwise
    */
   public boolean isAutomatedAWSFarm() {
      return poolType == PoolType.AUTO_AWS_CORE_WORKSPACE_WTS_TYPE;
   }

   /**
    * Returns: True if the pool is a farm, false otherwise
    */
   public boolean isFarm() {
      return poolType.isFarm();
   }

   /**
    * Returns: True if the pool is a manual farm, false otherwise
    */
   public boolean isManualFarm() {
      return poolType == PoolType.FREE_UNMANAGED_WTS_TYPE;
   }

   /**
    * Returns: True if the pool contains floating machines, false otherwise
    */
   public boolean isFloating() {
      // Any pool that is not dedicated counts as floating, whatever its provisioning.
      return !isDedicated();
   }

   /**
    * Returns: True if the pool contains dedicated machines, false otherwise
    */
   public boolean isDedicated() {
      return poolType.isDedicated();
   }

   /**
    * Returns: True if the pool is a persistent pool, false otherwise
    */
   public boolean isPersistent() {
      return poolType.isPersistent();
   }

   /**
    * Returns: True if pool is persistent NGVC pool, false otherwise
    */
   public boolean isPersistentNgvcPool() {
      return this.poolType.isNgvcProvisioned() && isDedicated();
   }

   /**
    * Returns: True if the pool is a Persistent NGVC or CPE pool
    */
   public boolean isDedicatedNgvcOrCpePool() {
      return this.poolType.isNgvcOrCpeProvisioned() && isDedicated();
   }

   /**
    * Returns: True if the pool is a CPE floating, non-persistent pool
    */
   public boolean isCpeFloatingNonPersistent() {
      return isCpeProvisioned() && !isPersistent() && !isDedicated();
   }

   /**
    * Returns: True if pool is a Floating and NGVC pool, false otherwise
    */
   public boolean isFloatingNgvcPool() {
      return this.poolType.isNgvcProvisioned() && isFloating();
   }

   /**
    * Returns: True if pool is sysprep NGVC pool, false otherwise
    */
   public boolean isSysprepNgvcPool() {
      // The NGVC check runs first, so the current image is only consulted for NGVC pools.
      return this.poolType.isNgvcProvisioned() && getCurrentImage().getVmTemplateCustomizeSpec() != null;
   }

   /**
    * Returns: No of RDS Sessions per RDS host allowed for a farm. null is returned if
    * the farm does not have a value set for this.
    */
   public String getRdsMaxSessions() {
      return rdsMaxSessions;
   }

   /**
    * Returns: True if the pool is managed by the vCenterDriver (Screen DMA), false otherwise
    */
   public boolean isScreenDMAManaged() {
      // vCenter-managed pools are handled here except automated linked-clone farms and
      // NGVC-provisioned pools.
      return poolType.isVcManaged()
             && !isAutomatedLinkedCloneFarm()
             && !poolType.isNgvcProvisioned();
   }

   /**
    * Returns: True if the pool is an pre-16.0H1 pool, false otherwise
    */
   public boolean isPre16H1Pool() {
      return isPre16H1Pool;
   }

   public boolean isHtmlAccessEnabled() {
      return htmlAccessEnabled;
   }

   public boolean isCollaborationEnabled() {
      return collaborationEnabled;
   }

   public void setCollaborationEnabled(boolean collaborationEnabled) {
      this.collaborationEnabled = collaborationEnabled;
   }

   public String getVmSDRSCluster() {
      return vmSDRSCluster;
   }

   public void setVmSDRSCluster(String vmSDRSCluster) {
      this.vmSDRSCluster = vmSDRSCluster;
   }

   public boolean isAddVirtualTPM() {
      return addVirtualTPM;
   }

   public String getVgpuRamThreshold() {
      return vgpuRamThreshold;
   }

   public void setAddVirtualTPM(boolean addVirtualTPM) {
      this.addVirtualTPM = addVirtualTPM;
   }

   public String getProvisionScheme() {
      return provisionScheme;
   }

   public String getItTemplatePassword() {
      return itTemplatePassword;
   }

   public String getPendingImagePassword() {
      return pendingImagePassword;
   }

   public String getPrimingComputerAccount() {
      return primingComputerAccount;
   }

   public String getCapacityProviderDN() {
      return capacityProviderDN;
   }

   public String getSource() {
      return source;
   }

   public Map<String, String> getRdsLBSettings() {
      return rdsLBSettings;
   }

   public void setRdsLBSettings(Map<String, String> rdsLBSettings) {
      this.rdsLBSettings = rdsLBSettings;
   }

   public String getRpMoid() {
      // Resolved lazily. A failed lookup leaves the flag unset, so the next call tries again.
      if (!isRpMoidInitialized) {
         updateRpMoid();
      }

      return rpMoid;
   }

   private void updateRpMoid() {
      try {
         // A missing driver for the pool's vCenter returns early, and rpMoid stays unresolved.
         VirtualCenterDriver vcd = PoolManager.GetPoolManager().GetVirtualCenterDriver(getVmVCDN());
         if (vcd == null) {
            return;
         }
         ServiceConnection25 serviceConnection = vcd.getServiceConnection();

         // The lookup runs only when both the connection and the resource pool path exist. In
         // every other case the flag stays false.
         if (serviceConnection != null && vmResourcePool != null) {
            ManagedObjectReference poolRef = serviceConnection.findManagedObject(vmResourcePool);

            // A pool path that is not found stores null and still marks the value as resolved, so
            // it is not looked up again.
            rpMoid = (poolRef != null) ? poolRef.getValue() : null;
            isRpMoidInitialized = true;
         }
      }
      catch (Exception e) {
         // A lookup exception is only logged at debug level, and the next getRpMoid call retries.
         if (log.isDebugEnabled()) {
            log.debug("Unable to query Resource pool " + vmResourcePool, e);
         }
      }
   }

   public boolean isApplicationRemotingEnabled() {
      return supportedSessionType > 0;
   }

   public int getSupportedSessionType() {
      return supportedSessionType;
   }

   public long getLbSettingsLastUpdated() {
      return lbSettingsLastUpdated;
   }

   /**
    * On failure the previous GUID is kept. The context is released in finally whether or not the
    * lookup worked.
    */
   private void setAccessGroupObjectGUID(String folderDN) {
      VDIContext defaultCtx = null;
      try {
         defaultCtx = VDIContextFactory.defaultVDIContext();
         accessGroupObjectGUID = AdamFolderManager.getInstance().getFolderObjectGUID(defaultCtx, folderDN);

      } catch (Exception e) {
         log.debug("Failed to get objectGUID by folderDN: " + folderDN, e);
      } finally {
         VDIContext.release(defaultCtx);
         defaultCtx = null;
      }
   }

   private void setDesktopPoolObjectGUID(javax.naming.directory.Attributes poolEntry) {
      String cn = getName();

      VDIContext defaultCtx = null;
      try {
         defaultCtx = VDIContextFactory.defaultVDIContext();
         // The pool's desktop object is found by the pool's name. If none is found, the GUID and
         // CN keep their previous values.
         Desktop desktop = AdamDesktopManager.getInstance().getByPool(defaultCtx, cn);
         if (desktop != null) {
            desktopPoolObjectGUID = desktop.getObjectGUID();
            desktopPoolCN = desktop.getId();
         }
      } catch (Exception e) {
         log.debug("Failed to get desktop by pool name: " + cn, e);
      } finally {
         VDIContext.release(defaultCtx);
         defaultCtx = null;
      }
   }

   private void setAllowOverrideProtocol(javax.naming.directory.Attributes poolEntry) {

      String attr = "pae-ServerProtocolAllowOverride";
      // A missing attribute marks an older pool entry. Its setting is then read from the desktop
      // object instead of the pool entry.
      boolean isOldPool = Util.processBooleanAttr(poolEntry, attr) == null ? true : false ;
      if(isOldPool) {

         String cn = getName();
         VDIContext defaultCtx = null;
         // Reset first, so any failure, including getByPool returning null and the dereference
         // throwing, leaves the setting false.
         serverProtocolAllowOverride = false;
         try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            Desktop desktop = AdamDesktopManager.getInstance().getByPool(defaultCtx, cn);
            serverProtocolAllowOverride = desktop.isAllowOverrideProtocol();
         }
         catch (Exception e) {
            log.debug("Failed to get desktop by pool name: " + cn, e);
         } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
         }
      }
      else {
         // Read from the pool entry, with false as the default.
         serverProtocolAllowOverride = parseBooleanAttr(poolEntry, attr, false, serverProtocolAllowOverride);
      }
   }

   public boolean isAllowOverrideProtocol() {
      return serverProtocolAllowOverride;
   }

   private void setServerDefaultProtocol(javax.naming.directory.Attributes poolEntry) {

      String attr = "pae-ServerProtocolDefault";
      // Same old-pool rule as setAllowOverrideProtocol: without the attribute, the desktop object
      // is used.
      boolean isOldPool = Util.processStringAttr(poolEntry, attr) == null ? true : false;
      if (isOldPool) {
         String cn = getName();
         VDIContext defaultCtx = null;
         try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            Desktop desktop = AdamDesktopManager.getInstance().getByPool(defaultCtx, cn);
            // Unlike setAllowOverrideProtocol, nothing is reset beforehand. A failed lookup or a
            // null desktop or protocol leaves the previous default in place.
            serverProtocolDefault = desktop.getDefaultProtocol().toString();
         }
         catch (Exception e) {
            log.debug("Failed to get desktop by pool name: " + cn, e);
         } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
         }
      }
      else {
         // Read from the pool entry, with null as the default.
         serverProtocolDefault = parseStringAttr(poolEntry, attr, null, serverProtocolDefault);
      }
   }

}
