package com.solbevo.vdi.desktoptracker;
import com.solbevo.vdi.adamwrapper.adam.AdamDataDiskManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DataDisk;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.PendingOperationSet;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.generic.logoff.LogoffActionPolicy;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vim25hic.ManagedObjectReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class VmInformation extends MachineInformation {
   private static final Logger a = Logger.getLogger(VmInformation.class);
   private static final Logger b = ProfilingLog.getLogger(VmInformation.class);
   private static final EventLogger c = new EventLogger();
   private static final String[] d = new String[0];
   private static final String[] e;
   private static final String[] f;
   private boolean g = false;
   private String h = "";
   private String i = "";
   private Map<String, String> j = null;
   private String l = null;
   private String m = null;
   private long n = 0L;
   private List<String> s = new ArrayList<>();
   private String D = "";
   private CBRC_STATUS W = null;
   private long Z = 0L;
   private long aa = 0L;
   private SeSparseReclamationStatus aM = null;
   private Date aN = null;
   private long aO = 0L;
   private long aP = 0L;
   private long aQ = 0L;
   private long aR = 0L;
   private Map<String, String> aS = null;
   private boolean aT = false;

   /**
    * The fields are cleared only after the LDAP removal succeeds. A failure is logged and the
    * in-memory CBRC state stays as it was.
    */
   public void resetCbrcStatus() {
      if (a.isTraceEnabled()) {
         a.trace("Resetting CBRC status for VM: " + this.getItemDn());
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
         a.error("Problem removing VM's CBRC status from LDAP: " + e.getMessage());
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
         a.error("Problem updating VM's AD Server Name and SiteName: " + e.getMessage());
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

      if (a.isTraceEnabled()) {
         a.trace("Updating CBRC attrs for " + this.getName() + ": " + updates);
      }

      try {
         this.updateMachineAttrInLdap(updates);
         this.setCbrcStatus(status);
         if (refreshTime != null) {
            this.setCbrcCacheRefreshLastTime(refreshTime);
         }
      } catch (Exception e) {
         a.error("Problem updating VM's CBRC status in LDAP: " + e.getMessage());
      }

   }

   /**
    * Derives the CBRC status from the disk sets. An error wins and stamps Z with the current time.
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
      // aa is set before the LDAP write, so it changes even when that write fails.
      if (isChecking) {
         this.aa = now;
      } else {
         this.aa = 0L;
      }

      if (hasError) {
         newStatus = CBRC_STATUS.ERROR;
         this.Z = now;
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

      if (a.isTraceEnabled()) {
         a.trace("Updating CBRC attrs for " + this.getName() + ": " + updates);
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
         a.error("Problem updating VM's CBRC status in LDAP: " + e.getMessage());
      }

   }

   public void setCbrcStatus(CBRC_STATUS newValue) {
      this.W = newValue;
   }

   /**
    * Returns null when findManagedObject finds nothing; vCenter failures propagate to the caller.
    */
   public String getVmVersion() throws Exception {
      VirtualCenterDriver vc = PoolManager.GetPoolManager().GetVirtualCenterDriver(this.getPoolInformation().getVmVCDN());
      ServiceConnection25 service = vc.getServiceConnection25();
      ManagedObjectReference moRef = service.findManagedObject(this.D);
      return moRef == null ? null : (String)service.getProperty(moRef, "config.version");
   }

   /**
    * A missing timestamp resets the time to 0, which makes the next interval check due at once. A
    * non-numeric value throws NumberFormatException; it is logged and the field keeps its old
    * value.
    */
   private void g(Attributes attrs) {
      try {
         String timestamp = Util.processStringAttr(attrs, this.getItemDn(), "pae-networkLabelLastUpdatedTime", false);
         if (timestamp == null) {
            this.a(0L);
         } else {
            this.a(Long.parseLong(timestamp));
            this.refreshVCenterUpdateForNetworkLabels(false);
         }
      } catch (Exception e) {
         a.error("Unable to set netwotk labels {}", e);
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
            this.n();
         }

         long networklabelInterval = CommonConfigCache.getInstance().getNetworklabelUpdateInterval();
         long currentTime = System.currentTimeMillis();
         long lastNetworkUpdate = this.getLastNetworkLabelUpdatedTime();
         if (currentTime - lastNetworkUpdate >= networklabelInterval) {
            this.n();
         }
      } else {
         a.trace("Skipping NetworkLabelSync for vm {} in {}", new Object[]{this.getName(), this.getState()});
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
            a.error("Unable to update pae-networkLabelLastUpdatedTime, {}", e);
         } finally {
            Util.closeContext(ctx, false);
         }

      }
   }

   /**
    * A null amount or datastore leaves that attribute off the event.
    */
   public void logSpaceReclamationEvent(EventType event, String amount, String datastoreName) {
      Event eventObj = c.create(event);
      if (amount != null) {
         eventObj.put(EventAttribute.PROP_MACHINE_RECLAIMED_SPACE_AMOUNT_UNIT, amount);
      }

      if (datastoreName != null) {
         eventObj.put(EventAttribute.PROP_MACHINE_RECLAIMED_SPACE_DATASTORE, datastoreName);
      }

      eventObj.put(EventAttribute.PROP_MACHINE_NAME, this.getName());
      eventObj.put(EventAttribute.PROP_POOL_ID, this.getPoolInformation().getName());
      c.send(eventObj);
   }

   /**
    * An unrecognised status string is logged and the previous status is kept. Missing numeric
    * attributes become 0.
    */
   private void h(Attributes attrs) {
      String status = Util.processStringAttr(attrs, this.getItemDn(), LdapSeSparseAttribute.STATUS.toString(), false);
      if (status == null) {
         this.a((SeSparseReclamationStatus)null);
      } else {
         try {
            this.a(SeSparseReclamationStatus.valueOf(status));
         } catch (IllegalArgumentException e) {
            a.error("Invalid value for " + LdapSeSparseAttribute.STATUS.toString() + " : " + status);
         }
      }

      String reclamationTime = Util.processStringAttr(attrs, this.getItemDn(), LdapSeSparseAttribute.LAST_RECLAMATION_TIME.toString(), false);
      if (reclamationTime == null) {
         this.a((Date)null);
      } else {
         this.a(parseLdapDate(reclamationTime));
      }

      Long defaultValue = 0L;
      this.b(Util.parseLongAttribute(attrs, LdapSeSparseAttribute.LAST_RECLAMATION_AMOUNT.toString(), defaultValue).longValue());
      defaultValue = 0L;
      this.c(Util.parseLongAttribute(attrs, LdapSeSparseAttribute.BASELINE_HYPERVISOR_DISKUSAGE.toString(), defaultValue).longValue());
      defaultValue = 0L;
      this.d(Util.parseLongAttribute(attrs, LdapSeSparseAttribute.BASELINE_GUEST_DISKUSAGE.toString(), defaultValue).longValue());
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
            this.a(status);
         }

         if (reclaimedGb != null) {
            this.a(now);
            this.b(reclaimedGb.longValue());
         }

         if (baselineHypervisorDiskUsage != null) {
            if (a.isDebugEnabled()) {
               a.debug("vm:" + this.h + " update baseline hypervisor disk usage:" + baselineHypervisorDiskUsage);
            }

            this.c(baselineHypervisorDiskUsage.longValue());
         }

         if (baselineGuestDiskUsage != null) {
            if (a.isDebugEnabled()) {
               a.debug("vm:" + this.h + " update baseline guest disk usage:" + baselineGuestDiskUsage);
            }

            this.d(baselineGuestDiskUsage.longValue());
         }
      } catch (Exception e) {
         a.error("Exception while updating SE sparse information for VM: " + this.h + " ," + e);
         if (a.isDebugEnabled()) {
            a.debug("Exception while updating SE sparse information.", e);
         }
      }

   }

   public SeSparseReclamationStatus getSpaceReclamationStatus() {
      return this.aM;
   }

   private void a(SeSparseReclamationStatus status) {
      this.aM = status;
   }

   public Date getLastSpaceReclamationTime() {
      return this.aN;
   }

   private void a(Date time) {
      this.aN = time;
   }

   public long getLastNetworkLabelUpdatedTime() {
      return this.aR;
   }

   private void a(long time) {
      this.aR = time;
   }

   public long getLastSpaceReclamationAmount() {
      return this.aO;
   }

   private void b(long amount) {
      this.aO = amount;
   }

   public long getBaselineHypervisorDiskUsage() {
      return this.aP;
   }

   private void c(long usage) {
      this.aP = usage;
   }

   public long getBaselineGuestDiskUsage() {
      return this.aQ;
   }

   private void d(long usage) {
      this.aQ = usage;
   }

   public Map<String, String> getNetworkLabelsByNic() {
      return this.aS;
   }

   public void setNetworkLabelsByNic(Map<String, String> networkLabelsByNic) {
      this.aS = networkLabelsByNic;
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
            a.error("No VC driver for VM " + this.getVmPath());
            return false;
         } else {
            PendingOperationSet opSet = vcDriver.getPendingOperationSet();
            if (opSet == null) {
               a.error("No pending operation set for VC: " + vcDriver.getVcDn());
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
   private void l() {
      PoolInformation pool = this.getPoolInformation();
      if (LogoffActionPolicy.isApplicable(pool)) {
         a.debug("CPE pool {}: deferring logoff evaluation for VM {} to LogoffHandler", new Object[]{pool.getName(), this.getName()});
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
               a.warn("Fail to publish VM state to DELETING", e);
            }
         } else if ("refreshonuse".equalsIgnoreCase(deletePolicy)) {
            this.refreshVM();
         }
      }

   }

   public boolean isHoldCustomization() {
      return this.aT;
   }

   public void setHoldCustomization(boolean value) {
      this.setHoldCustomization(value, false);
   }

   /**
    * Logs only on a real change of value. The in-memory flag is set even when the LDAP write fails
    * or is skipped.
    */
   public void setHoldCustomization(boolean value, boolean noLdap) {
      if (a.isInfoEnabled()) {
         if (this.aT && !value) {
            a.info(this.getName() + " (" + this.getCn() + "): Held VM now released, customization will continue.");
         }

         if (!this.aT && value) {
            a.info(this.getName() + " (" + this.getCn() + "): VM will be held before customization.");
         }
      }

      if (!noLdap && !this.isLocalNotInLDAP()) {
         try {
            this.updateToLdap("pae-HoldCustomization", value);
         } catch (Exception e) {
            String message = "Failed to update LDAP with hold customization change: setting to: " + value + ": " + e;
            a.error(message);
            if (a.isDebugEnabled()) {
               a.debug(message, e);
            }
         }
      }

      this.aT = value;
   }

   /**
    * Unmanaged VMs get the common plus unmanaged parameter names; vCenter-managed ones get the
    * common names only.
    */
   protected String[] getConfigParams() {
      return this.m() ? e : f;
   }

   /**
    * Managed VMs get "" instead of null for an unset common parameter.
    */
   protected String getConfigurationValue(String configParameter) {
      if (this.m()) {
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
      if (this.m()) {
         this.configInSync = false;
      }

   }

   // True when the VM is not managed by vCenter.
   private boolean m() {
      return !this.isVCManaged();
   }

   /**
    * The base handler runs first, then sync is decided by needReconfiguration.
    */
   protected void onReconfigureDone(EventData ed) {
      super.onReconfigureDone(ed);
      if (this.needReconfiguration(ed)) {
         if (a.isDebugEnabled()) {
            a.debug("RECONFIGUREDONE received with incorrect configuration, marked as out of sync for next loop: " + this.getName());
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
      if (this.m()) {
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
         this.i(AdamDataDiskManager.getInstance().getDN(context, dataDisk.getId()));
      } catch (Exception e) {
         a.error("failed to set data disk DN in VM entry");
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
         this.j(AdamDataDiskManager.getInstance().getDN(context, dataDisk.getId()));
      } catch (Exception e) {
         a.error("failed to remove data disk DN from VM entry");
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
         this.j(AdamDataDiskManager.getInstance().getDN(context, dataDisk.getId()));
         AdamDataDiskManager.getInstance().delete(context, dataDisk.getId());
      } catch (Exception e) {
         a.error("failed to remove data disk DN in VM entry");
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
            a.error("Failed to remove user data disk");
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
         result = (DataDisk)AdamDataDiskManager.getInstance().getById(context, this.getSviOperationFlags().getDataDiskId());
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
   private void i(String uddDn) throws Exception {
      VM vm = this.getAdamVm();
      a.debug("Disk entry for {} on VM {} was successfully added to LDAP", new Object[]{uddDn, this.getName()});
      vm.addSviUddDN(uddDn);
      this.updateAdamVm(vm);
   }

   /**
    * toString returns the LDAP attribute name used as the update key. Changing it changes which
    * attribute is read and written.
    */
   public enum LdapSeSparseAttribute {
      STATUS("pae-SeSparseStatus"),
      LAST_RECLAMATION_TIME("pae-SeSparseReclamationTime"),
      LAST_RECLAMATION_AMOUNT("pae-SeSparseReclamationAmount64"),
      BASELINE_HYPERVISOR_DISKUSAGE("pae-BaselineHypervisorDiskUsage"),
      BASELINE_GUEST_DISKUSAGE("pae-BaselineGuestDiskUsage");

      private final String ldapAttr;

      private LdapSeSparseAttribute(String ldapAttr) {
         this.ldapAttr = ldapAttr;
      }

      @Override
      public String toString() {
         return this.ldapAttr;
      }
   }

   /**
    * Constant names are stored in LDAP through toString, so renaming one changes the values
    * written.
    */
   public static enum CBRC_STATUS {
      OFF,
      CURRENT,
      OUTOFDATE,
      ERROR;
   }

   public static enum VmState {
      UNDEFINED,
      PRE_PROVISIONED,
      CLONING,
      CLONINGERROR,
      POWERING_ON,
      CUSTOMIZING,
      READY,
      DELETING,
      MAINTENANCE,
      MAINTENANCE_INTERNAL,
      MAINTENANCE_ADMIN,
      ERROR,
      LOGOUT,
      ARCHIVEERROR;
   }

   /**
    * Stored values are read back with valueOf, so renaming a constant makes existing entries fail
    * to parse.
    */
   public static enum SeSparseReclamationStatus {
      OFF,
      CURRENT,
      NEEDED,
      ERROR,
      NEEDED_EXPLICIT;
   }

   static {
      // Adding to the empty array d makes ArrayUtils.addAll return new arrays, so e and f never
      // share storage with the source lists.
      e = (String[])ArrayUtils.addAll((String[])ArrayUtils.addAll(d, MachineInformation.commonConfigurationParams), UnManagedMachineInformation.ConfigurationParams.getNames());
      f = (String[])ArrayUtils.addAll(d, MachineInformation.commonConfigurationParams);
   }
}
