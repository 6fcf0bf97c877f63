package com.solbevo.vdi.desktoptracker;
import com.solbevo.vdi.adamwrapper.adam.AdamVMManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.SVIOperationFlags;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.generic.operation.handlers.CpeOpHelper;
import com.solbevo.vdi.generic.operation.handlers.PowerOperationHandler;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.vcsupport25.VmException25;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
   private VmInformation.VmState u = VmInformation.VmState.UNDEFINED;
   private VmInformation.VmState v = VmInformation.VmState.UNDEFINED;
   private long w;
   private long x = 0L;
   private String D = "";
   private String E;
   private String F;
   private String G = "";
   private String H = "";
   private String I = "";
   private String J = "";
   private String K;
   private String L;
   private String M = "";
   private String O = null;
   private SVIConstants.SviOperationStatus P = null;
   private String ae = null;
   private String af = null;
   private String ag = null;
   private String ah = null;
   private String ai = null;
   private String ak = null;
   private String al = null;
   private String am = null;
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
   private long aB = 0L;
   private int aC = 0;
   private Date aD = null;
   private SVIOperationFlags aE = null;
   private List<String> aF = new ArrayList<>();
   private Map<String, String> aG = new HashMap<>();
   private Map<String, String> aH = new HashMap<>();
   private String aK = null;
   private Map<String, String> aS = null;
   private boolean aT = false;

   @Override
   public boolean onLdapUpdate(final Attributes attributes) {
      if (a.isTraceEnabled()) {
         a.trace("onLdapUpdate " + this.getItemDn());
      }

      // An empty or absent status clears the local status and ends any maintenance disablement.
      String opStatus = Util.processStringAttr(attributes, this.getItemDn(), "pae-SVIVmOperationStatus", false);
      if (opStatus == null || opStatus.length() == 0) {
         this.P = null;
         if (this.isDisabledForMaintenance()) {
            this.changeMachineStatusForMaintenance(false);
         }
      } else {
         this.P = h(opStatus);
      }

      VmInformation.VmState newState = this.stringToState(Util.processStringAttr(attributes, this.getItemDn(), "pae-VmState", false));
      this.D = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmPath", true);
      String origPath;
      // A missing vmPath is tolerated only while a create is in progress or the VM is
      // pre-provisioned. Any other entry is rejected, although this.P has already been updated
      // above.
      if (this.D == null) {
         if (this.P != SVIConstants.SviOperationStatus.create && newState != VmInformation.VmState.PRE_PROVISIONED) {
            a.debug("VM entry missing vmPath, ignoring update: " + this.getItemDn());
            return false;
         }

         origPath = "unknown";
         this.D = origPath;
         this.setName(origPath);
      } else {
         // lastIndexOf takes a char code, and 47 is '/'. For example "vms/pool1/desk-01" gives the
         // name "desk-01". A path with no '/' gives -1 + 1 = 0, so the whole path is used.
         origPath = this.D.substring(this.D.lastIndexOf(47) + 1);
         this.setName(origPath);
      }

      this.aF = Util.processMultiStringAttrNonNull(attributes, this.getItemDn(), "pae-DataDiskDN", false);
      this.aG = Util.processNameValuePairAttr(attributes, this.getItemDn(), "pae-MACAddress", false);
      this.d(attributes);
      this.memberDnOf = Util.processMultiStringAttrNonNull(attributes, this.getItemDn(), "pae-MemberDNOf", false);
      this.processLdapUpdate(attributes);
      String moid = Util.processStringAttr(attributes, this.getItemDn(), "pae-MOID", false);
      if (moid != null && moid.length() > 0) {
         this.h = moid;
      }

      this.J = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmCreated", false);
      this.K = Util.processStringAttr(attributes, this.getItemDn(), "pae-PasswordAttr", false);
      this.L = Util.processStringAttr(attributes, this.getItemDn(), "pae-Name", false);
      if (this.L != null) {
         a.debug("processLdapVmAttributes: read pae-Name={} for vm={}", new Object[]{this.L, this.getItemDn()});
      }

      // MAC addresses map back to this VM only while it has no IP host number. Once an IP is
      // known, the mapping is removed again.
      if (this.aG != null) {
         if (StringUtils.isBlank(this.getIpHostNumber())) {
            this.getDesktopTracker().putMacToVmInfoMapping(new ArrayList<>(this.aG.values()), this);
         } else {
            this.getDesktopTracker().removeVmInfoByMacAddress(new ArrayList<>(this.aG.values()));
         }
      }

      this.F = Util.processStringAttr(attributes, this.getItemDn(), "pae-AdDomainSite", false);
      this.g = Util.parseBooleanAttr(attributes, this.getItemDn(), "pae-DirtyForNewSessions", false, false);
      // A VM entering CUSTOMIZING must not stay dirty for new sessions.
      if (this.g && VmInformation.VmState.CUSTOMIZING.equals(newState)) {
         if (a.isDebugEnabled()) {
            a.debug("DirtyForNewSessions attribute for " + this.getName() + " explicitly set to false during VM refresh.");
         }

         this.setDirtyForNewSessions(false);
      }

      // When the attribute is absent, the current this.aT value is kept as the default.
      this.setHoldCustomization(Util.parseBooleanAttr(attributes, this.getItemDn(), "pae-HoldCustomization", false, this.aT), true);
      this.a(attributes);
      this.b(attributes);
      this.c(attributes);
      this.f(attributes);
      this.h(attributes);
      this.g(attributes);
      // Both customization timers restart from now when the newly read state is no longer
      // CUSTOMIZING.
      if (this.isCustomizing() && !VmInformation.VmState.CUSTOMIZING.equals(newState)) {
         a.debug("Re-setting inCustomization counters. VM state changed");
         this.w = System.currentTimeMillis();
         this.x = System.currentTimeMillis();
      }

      // Only NGVC- or CPE-provisioned pools start the customization timer on entry and clear the
      // missing flag.
      if (VmInformation.VmState.CUSTOMIZING.equals(newState)
         && !this.isCustomizing()
         && this.getPoolInformation() != null
         && (this.getPoolInformation().getPoolType().isNgvcProvisioned() || this.getPoolInformation().getPoolType().isCpeProvisioned())) {
         this.w = System.currentTimeMillis();
         this.setMissing(false);
      }

      // Runs only for non-AWS pools whose VM reports POWERING_ON, and only on the node managing
      // the pool's VC driver. After the power-on request, a failure to publish READY is logged and
      // does not stop the update.
      if (!this.i()
         && VmInformation.VmState.POWERING_ON.equals(newState)
         && this.getDesktopTracker()
            .isManagingThisDriver(PoolManager.GetPoolManager().GetVirtualCenterDriver(this.getPoolInformation().getVmVCDN()))) {
         this.getDesktopTracker().controlProvider.powerOnVm(this.getItemDn(), this.getPoolInformation().getVmVCDN(), true);

         try {
            this.publishStateChange(VmInformation.VmState.READY);
         } catch (Exception ex) {
            a.warn("Failed to publish VM state of VM: {} to READY", new Object[]{this.getMoid()});
         }
      }

      // An absent state is taken as READY. UNDEFINED is kept but logged.
      this.u = newState == null ? VmInformation.VmState.READY : newState;
      if (this.u.equals(VmInformation.VmState.UNDEFINED)) {
         a.warn("Found a VM with state UNDEFINED: " + this.getItemDn());
      }

      VmInformation.VmState newPostProvisioningState = this.stringToState(
         Util.processStringAttr(attributes, this.getItemDn(), "pae-VmPostProvisioningState", false)
      );
      this.v = newPostProvisioningState == null ? VmInformation.VmState.UNDEFINED : newPostProvisioningState;
      this.M = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmSuspended", false);
      // For AWS and CPE pools, suspension depends only on whether pae-VmSuspended is non-empty.
      // The suspended and powered-on flags are always set to opposite values.
      if (this.getPoolInformation() != null
         && (this.getPoolInformation().isAwsProvisioned() || this.getPoolInformation().isCpeProvisioned())) {
         this.setSuspended(StringUtils.isNotEmpty(this.M));
         this.setPoweredOn(!StringUtils.isNotEmpty(this.M));
      }

      this.H = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmTemplateCustomizeSpec", false);
      this.G = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmTemplateName", false);
      this.I = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmTemplateUpdatePolicy", false);
      this.l = Util.processStringAttr(attributes, this.getItemDn(), "pae-PreProvisionedDataDiskDN", false);
      this.m = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmCloneError", false);
      this.O = Util.processStringAttr(attributes, this.getItemDn(), "pae-SVIVmCloneId", false);
      String strVal = Util.processStringAttr(attributes, this.getItemDn(), "pae-VmCloneErrorTime", false);

      // An absent time gives 0. A malformed one also gives 0 and is logged as an error.
      try {
         this.n = null == strVal ? 0L : Long.parseLong(strVal);
      } catch (NumberFormatException ex) {
         this.n = 0L;
         a.error(this.getItemDn() + ": failed to convert " + strVal + " to long: " + ex.getMessage(), ex);
      }

      // origPath is reused here for the pool DN. It is normalised so it can be compared with
      // getNormalizedItemDn below.
      origPath = Util.normaliseDN(Util.processStringAttr(attributes, this.getItemDn(), "pae-MemberDNOf", true, "ou=server groups"));
      PoolInformation pj = this.getPoolInformation();
      // Returning false here keeps every field already read above.
      if (origPath == null) {
         a.debug("Pool not currently specified by pae-MemberDNOf for machine: " + this.getItemDn());
         return false;
      }

      // On a pool change the machine only leaves its old pool in this pass and returns false.
      // Joining the new pool happens only when no pool is currently set.
      if (pj == null || !pj.getNormalizedItemDn().equals(origPath)) {
         if (pj != null) {
            if (a.isDebugEnabled()) {
               a.debug("Moved pools: " + pj.getNormalizedItemDn() + " -> " + origPath);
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
            a.error("No PoolInformation found for specified pool " + origPath);
            this.onDeleted();
            return false;
         }

         if (a.isDebugEnabled()) {
            a.debug("PoolInformation found for specified pool " + origPath);
         }

         this.addToPool();
      }

      List<String> adDomainControllers = Util.processMultiStringAttrNonNull(attributes, this.getItemDn(), "pae-AdDomainControllers", false);
      // Only the first listed domain controller is tracked. A change clears the pool's MAC
      // mapping, passing whether a PENDING_IMAGE pair is present.
      if (!adDomainControllers.isEmpty()) {
         String adDomainController = adDomainControllers.get(0);
         if (!adDomainController.equals(this.E)) {
            this.getPoolInformation()
               .removeMacAddressToPoolMapping(this.aH != null && this.aH.containsKey("PENDING_IMAGE"));
            this.E = adDomainController;
         }
      }

      this.aK = Util.processStringAttr(attributes, this.getItemDn(), "pae-VMInitialSnapshotMOID", false);
      this.processOwnerSid(attributes);
      this.processMachineAlias(attributes);
      this.j = this.e(attributes);
      Map<String, String> initialNetworks = Util.processNameValuePairAttr(attributes, this.getItemDn(), "pae-AutoAssignedNetworkLabels", false);
      // Copied into a TreeMap so the labels iterate in sorted key order. An absent attribute gives
      // an immutable empty map, never null.
      this.aS = initialNetworks == null ? Collections.<String,String>emptyMap() : new TreeMap<>(initialNetworks);
      if (this.m() && (this.getPoolInformation().isPoolConfigChanged() || this.getDesktopTracker().isGlobalConfigChanged())) {
         this.configInSync = false;
      }

      // Reconfiguration is queued only by the cluster controller node. It is skipped when the
      // machine must be alive and appears offline.
      if (!this.configInSync) {
         if (this.requireAliveForLdapReconfigure && !this.isAlive()) {
            if (a.isTraceEnabled()) {
               a.trace("Will not queue reconfigure message on ldap update, machine appears to be offline: {}", new Object[]{this.getName()});
            }
         } else if (this.taskController.isNodeClusterController()) {
            this.sendAsyncReconfig(false);
         }
      }

      return true;
   }

   /**
    * The new pairs are compared with the previous this.aH before it is overwritten, so the notify
    * call must stay ahead of the assignment. Otherwise a directory-driven operation would never be
    * detected.
    */
   private void d(final Attributes attributes) {
      Map<String, String> updatedNameValuePairs = Util.processNameValuePairAttr(attributes, this.getItemDn(), "pae-NameValuePair", false);
      boolean ldapOpTriggered = CpeOpHelper.notifyLdapTriggeredOp(updatedNameValuePairs, this.aH, this.getName());
      this.aH = updatedNameValuePairs;
      if (ldapOpTriggered) {
         PowerOperationHandler.handleLdapDrivenPowerOperation(this.getPoolInformation(), this);
      }
   }

   /**
    * Returns false when no pool is set.
    */
   private boolean i() {
      PoolInformation pj = this.getPoolInformation();
      return pj != null && pj.isAwsProvisioned();
   }

   @Override
   protected boolean isReadyAndPoweredOn(final boolean startup, final TimingProfiler tp) {
      boolean launch = false;
      if (startup && this.i()) {
         if (this.isReady() && this.isAlive() && !this.isVmSuspended()) {
            a.trace(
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
      a.warn("Marking " + this.getFormattedIpHostNumber() + " as missing as " + this.getItemDn() + " is no longer present in VC (" + this.h + ", " + this.D + ")");

      try {
         this.setMissing(true);
      } catch (Exception ex) {
         a.error("Could not update VM state for: " + this.getItemDn() + " to MISSING: " + ex);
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
            Event event = c.create(EventType.BROKER_MACHINE_OPERATION_DELETED);
            event.put(EventAttribute.PROP_MACHINE_ID, this.getCn());
            event.put(EventAttribute.PROP_MACHINE_NAME, this.getName());
            // The cluster GUID and CN are joined with '/', for example "guid1/vm-7".
            event.put(EventAttribute.PROP_VM_ID, String.join("/", this.getDesktopTracker().getClusterGuid(), this.getCn()));
            if (poolInformation != null) {
               event.put(EventAttribute.PROP_POOL_ID, poolInformation.getCn());
               event.put(EventAttribute.PROP_POOL_TYPE, poolInformation.isFarm() ? "Farm" : "Desktop");
               event.put(EventAttribute.PROP_POOL_GUID, poolInformation.getDesktopPoolObjectGUID());
            }

            c.send(event);
         }
      }

      this.b();
      super.onDeleted();
   }

   /**
    * Writes are serialised on ldapWriteLock. The context is closed on every path, and failures are
    * logged and rethrown.
    */
   public void updateVmMoidInLdap(final String moid) throws Exception {
      synchronized(ldapWriteLock) {
         if (a.isDebugEnabled()) {
            a.debug("Updating VM MOID: " + this.getItemDn() + ". New MOID: " + moid);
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
            a.debug("Unable to update VM with MOID: " + this.getItemDn(), ex);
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
         v = (VM)AdamVMManager.getInstance().getByDN(ctx, this.getItemDn());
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
      if (this.O != null) {
         return this.O;
      } else {
         PoolType pt = this.getPoolInformation().getPoolType();
         if (!pt.isSviProvisioned() && !pt.isCpeProvisioned()) {
            return null;
         } else {
            VM v = this.getAdamVm();
            this.O = v.getSviCloneId();
            return this.O;
         }
      }
   }

   /**
    * The local value changes before the directory read. If the read or the update fails, the two
    * can differ.
    */
   public void setSviCloneId(final String cloneId) throws Exception {
      this.O = cloneId;
      VM v = this.getAdamVm();
      v.setSviCloneId(cloneId);
      this.updateAdamVm(v);
   }

   /**
    * Changes only the local value and writes nothing to the directory.
    */
   public void updateSviCloneId(final String cloneId) {
      this.O = cloneId;
   }

   public void setVmInitialSnapshotMoid(final String vmSnapshotMoid) throws Exception {
      this.aK = vmSnapshotMoid;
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
      return this.P;
   }

   public String localSviDeploymentGroup() {
      return this.ae;
   }

   public String localSviCloneId() {
      return this.af;
   }

   public String localSviParentVm() {
      return this.ag;
   }

   public String localSviSnapshot() {
      return this.ah;
   }

   public String localSviSnapshotMoid() {
      return this.ai;
   }

   public String localSviPendingParentVm() {
      return this.ak;
   }

   public String localSviPendingSnapshot() {
      return this.al;
   }

   public String localSviPendingSnapshotMoid() {
      return this.am;
   }

   public String localSviPendingIMStreamDN() {
      return this.ao;
   }

   public String localSviPendingIMTagDN() {
      return this.ap;
   }

   public String localSviCurrentIMStreamDN() {
      return this.aq;
   }

   public String localSviCurrentIMTagDN() {
      return this.ar;
   }

   public String localSviPendingDeploymentGroup() {
      return this.as;
   }

   public SVIConstants.SviOperation localSviPendingOperation() {
      return this.at;
   }

   public SVIConstants.SviOperationPolicy localSviPendingOperationPolicy() {
      return this.au;
   }

   public SVIConstants.SviOperationPolicy localSviPendingAutoRefreshPolicy() {
      return this.av;
   }

   public boolean localSviPendingRefitQueuedToRunSoon() {
      return this.aw;
   }

   public String localSviOperationId() {
      return this.ax;
   }

   public Date localSviOperationStartTime() {
      return this.ay;
   }

   public Date localSviOperationSchedule() {
      return this.az;
   }

   public String localSviOperationLastError() {
      return this.aA;
   }

   public long localSviOperationLastErrorTime() {
      return this.aB;
   }

   public int localSviOperationProgress() {
      return this.aC;
   }

   public Date localSviLastRefreshTime() {
      return this.aD;
   }

   public SVIOperationFlags localSviOperationFlags() {
      return this.aE;
   }

   public List<String> localDataDiskDn() {
      return this.aF;
   }

   public void setInterfaceIdToMacMap(final Map<String, String> macAddressMap) throws Exception {
      this.aG = macAddressMap;
   }

   public Map<String, String> getMacAddressMap() {
      return this.aG;
   }

   public void setNameValuePairs(final Map<String, String> nameValuePairs) throws Exception {
      this.aH = nameValuePairs;
   }

   @Override
   public Map<String, String> getNameValuePairs() {
      return this.aH;
   }

   /**
    * If the read fails, the last known local status is returned unchanged.
    */
   public SVIConstants.SviOperationStatus getSviOperationStatus() throws Exception {
      try {
         this.P = this.getAdamVm().getSviOperationStatus();
      } catch (Exception ex) {
         if (a.isDebugEnabled()) {
            a.debug("Error getting VM from ADAM:", ex);
         }
      }

      return this.P;
   }

   /**
    * Any read failure is logged at debug level and reported as null.
    */
   public String getSviOperationError() {
      try {
         VM v = this.getAdamVm();
         return v.getSviOperationError();
      } catch (Exception ex) {
         a.debug("Error getting VM from ADAM:", ex);
         return null;
      }
   }

   static {
      // The empty array d seeds both concatenations. e holds the common parameters followed by the
      // unmanaged machine parameter names, while f holds the common parameters only.
      e = (String[])ArrayUtils.addAll((String[])ArrayUtils.addAll(d, commonConfigurationParams), UnManagedMachineInformation.ConfigurationParams.getNames());
      f = (String[])ArrayUtils.addAll(d, commonConfigurationParams);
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

      private VmState() {
      }
   }
}
