package com.solbevo.vdi.horizondbchk.desktop;

import com.solbevo.vdi.adamwrapper.adam.AdamVMManager;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attributes;

/**
 * Cached view of one VM entry from LDAP. The DN, its normalised form and cn are fixed at
 * construction. All other fields are refreshed from each update the sync thread delivers.
 */
public class MiniVmInformation {

   /**
    * HorizonDbLog.
    */
   protected static final HorizonDbLog log = HorizonDbLog.getInstance();

   /**
    * LdapContextManager instance.
    */
   public final LdapContextManager ldap = LdapContextManager.getInstance();

   /**
    * Entry DN.
    */
   private final String itemDn;

   /**
    * Entry DN in normalized format.
    */
   private final String normalizedItemDn;

   /**
    * Entry vm name or identifier.
    */
   private final String cn;

   // state as per ldap sync thread
   /**
    * State as per ldap sync thread
    */
   private VM.VmState vmState = VM.VmState.UNDEFINED;

   /**
    * ldap sync thread on vmclone state change - from ADAM.
    */
   private String vmCloneError = "";

   /**
    * ldap sync thread on vmcloneerrortime - from ADAM.
    */
   private long vmCloneErrorTime = 0;

   /**
    * ldap sync thread on sviOperationLastError change - from ADAM.
    */
   private String sviOperationLastError = "";

   /**
    * machine pool dn - from ADAM.
    */
   private String poolDn = "";

   /**
    * machine name - taken from the VM path.
    */
   private String name = "";

   /**
    * Virtual machine path.
    */
   private String vmPath = "";


   /**
    * Moid.
    */
   private String moid = "";

   /**
    * vmcreated from pae-VmCreated - from ADAM.
    */
   private String vmCreated = "";

   /**
    * ipHostNumber - from ADAM.
    */
   private String ipHostNumber = "";

   /**
    * MemberDNOf entries - from ADAM.
    */
   private List<String> memberDnOf = new ArrayList<String>();

   // SVI related LDAP attributes
   /**
    * pae-SVIVmDeploymentGroup attribute values - from ADAM.
    */
   private String sviDeploymentGroup = null;
   /**
    * pae-SVIVmCloneId attribute values - from ADAM.
    */
   private String sviCloneId = null;
   /**
    * pae-SVIVmParentVM attribute values - from ADAM.
    */
   private String sviParentVm = null;
   /**
    * pae-SVIVmSnapshot attribute values - from ADAM.
    */
   private String sviSnapshot = null;
   /**
    * pae-SVIVmSnapshotMOID attribute values - from ADAM.
    */
   private String sviSnapshotMoid = null;

   /**
    * Flag to indicate if the VM is missing.
    */
   private boolean missing = false;

   /**
    * Process relevant LDAP attributes related to this VM entry which require a
    * subscription to Ldap events for pae-VM* objectClass objects. VM entries are
    * a subset of endpoint entries.
    *
    * @param machineEntry
    * @return Sync(Update) succeeded or not
    */
   protected boolean processLdapUpdate(final Attributes machineEntry) {
      // A missing ipHostNumber sets the field to null, replacing the "" default. So after an
      // update, callers must expect null here as well as a name.
      final String tempServerDnsName = Util.processStringAttr(machineEntry, this.getItemDn(), "ipHostNumber", false);
      if (tempServerDnsName != null) {
         // The value is lowercased before fixUpDnsName, so stored host names compare equal
         // regardless of the case LDAP returned.
         this.setIpHostNumber(Util.fixUpDnsName(tempServerDnsName.toLowerCase()));
      } else {
         this.setIpHostNumber(null);
      }
      // This method always returns true; onLdapUpdate ignores the result.
      return true;
   }

   /**
    * Process relevant LDAP attributes related to this VM entry which require a
    * subscription to Ldap events for pae-VM* objectClass objects. VM entries are
    * a subset of endpoint entries
    *
    * @param vmEntry
    */
   private void processLdapUpdateForSvi(final Attributes vmEntry) {
      // Every SVI field is overwritten, including with null when the attribute is absent, so stale
      // SVI values do not survive an update.
      this.sviDeploymentGroup = Util.processStringAttr(vmEntry, this.getItemDn(), "pae-SVIVmDeploymentGroup", false);
      this.setSviCloneId(Util.processStringAttr(vmEntry, this.getItemDn(), "pae-SVIVmCloneId", false));
      this.sviParentVm = Util.processStringAttr(vmEntry, this.getItemDn(), "pae-SVIVmParentVM", false);
      this.sviSnapshot = Util.processStringAttr(vmEntry, this.getItemDn(), "pae-SVIVmSnapshot", false);
      this.sviSnapshotMoid = Util.processStringAttr(vmEntry, this.getItemDn(), "pae-SVIVmSnapshotMOID", false);
   }

   /**
    * Process relevant LDAP attributes related to this VM entry which require a
    * subscription to Ldap events for pae-VM* objectClass objects. VM entries are
    * a subset of endpoint entries
    *
    * @param vmEntry
    * @return sync(Update) succeeded or not
    */
   public boolean onLdapUpdate(final Attributes vmEntry) {
      // A missing pae-VmState passes null to getVmState; the resulting state is whatever that
      // lookup maps null to.
      final String stateString = Util.processStringAttr(vmEntry, this.getItemDn(), "pae-VmState", false);
      this.setVmState(AdamVMManager.getInstance().getVmState(stateString));
      this.setVmCloneError(Util.processStringAttr(vmEntry, this.getItemDn(), "pae-VmCloneError", false));
      final String vmCloneErrorTimeString = Util.processStringAttr(vmEntry, this.getItemDn(), "pae-VmCloneErrorTime",
            false);
      try {
         // A missing or non-numeric pae-VmCloneErrorTime both yield 0, so 0 means "no usable time"
         // rather than the epoch.
         vmCloneErrorTime = (null == vmCloneErrorTimeString ? 0 : Long.parseLong(vmCloneErrorTimeString));
      } catch (final NumberFormatException numberFormatException) {
         this.vmCloneErrorTime = 0;
      }
      this.setSviOperationLastError(Util.processStringAttr(vmEntry, this.getItemDn(), "pae-SVIVmOperationLastError",
            false));

      // Unlike the other reads here, this one passes true as the last argument, as does the pool
      // DN read below.
      this.setVmPath(Util.processStringAttr(vmEntry, getItemDn(), "pae-VMPath", true));
      if (getVmPath() == null) {
         // The name is left unchanged when the path is missing, so it keeps its previous value (""
         // on a fresh object).
         setVmPath("unknown");
      } else {
         // name is the last path segment
         setName(getVmPath().substring(getVmPath().lastIndexOf('/') + 1));
      }

      // Keep track of machine pools to which the VM belongs
      this.memberDnOf = Util.processMultiStringAttrNonNull(vmEntry, this.getItemDn(), "pae-MemberDNOf", false);

      // The result is not checked; this step only refreshes ipHostNumber.
      processLdapUpdate(vmEntry);

      final String ldapMOID = Util.processStringAttr(vmEntry, this.getItemDn(), "pae-MOID", false);
      // The MOID is only overwritten with a non-empty value, so an absent or empty pae-MOID keeps
      // the last known MOID.
      if (ldapMOID != null && ldapMOID.length() > 0) {
         this.setMoid(ldapMOID);
      }

      this.setVmCreated(Util.processStringAttr(vmEntry, this.getItemDn(), "pae-VmCreated", false));

      // The SVI attributes are read after the common VM attributes. A false return below still
      // leaves them refreshed.
      processLdapUpdateForSvi(vmEntry);

      // save pool dn - could have changed
      this.setPoolDn(Util.normaliseDN(Util.processStringAttr(vmEntry, getItemDn(), "pae-MemberDNOf", true)));

      // Every other field has already been updated by this point. A false return only signals that
      // the single pae-MemberDNOf value was missing, not that nothing was synced.
      if (this.getPoolDn() == null) {
         // log missing member of dn
         log.printMessage(Messages.MsgMachinePoolNotSpecified, this.getItemDn());
         return false;
      }
      return true;
   }

   /**
    *
    * @return DN of the entry
    */
   @Deprecated
   public String getItemDn() {
      return itemDn;
   }

   /**
    *
    * @return DN of the entry in normalized format
    */
   public String getNormalizedItemDn() {
      return normalizedItemDn;
   }

   /**
    * Set the name.
    *
    * @param name
    */
   public void setName(final String name) {
      this.name = name;
   }

   /**
    * @return the name of the VM
    */
   public String getName() {
      return name;
   }

   /**
    * Constructor for mini VM information.
    *
    * @param pItemDn
    */
   protected MiniVmInformation(final String pItemDn) {
      this.itemDn = pItemDn;
      // Normalised once here, because the DN is final and the getter is called far more often than
      // the constructor.
      this.normalizedItemDn = Util.normaliseDN(pItemDn);
      // cn is derived from the DN and never changes, even if the VM path or name in LDAP does.
      this.cn = Util.nameFromDn(pItemDn);
   }

   /**
    * @return the moid
    */
   public String getMoid() {
      return moid;
   }

   /**
    * @param moid the moid to set
    */
   private void setMoid(final String moid) {
      this.moid = moid;
   }

   /**
    * @return the vmPath
    */
   public String getVmPath() {
      return vmPath;
   }

   /**
    * @param vmPath the vmPath to set
    */
   private void setVmPath(final String vmPath) {
      this.vmPath = vmPath;
   }

   /**
    * @return the poolDn
    */
   public String getPoolDn() {
      return poolDn;
   }

   /**
    * @param poolDn the poolDn to set
    */
   public void setPoolDn(final String poolDn) {
      this.poolDn = poolDn;
   }

   /**
    * @return the sviCloneId
    */
   public String getSviCloneId() {
      return sviCloneId;
   }

   /**
    * @param sviCloneId the sviCloneId to set
    */
   public void setSviCloneId(final String sviCloneId) {
      this.sviCloneId = sviCloneId;
   }

   /**
    * @return the vmState
    */
   public VM.VmState getVmState() {
      return vmState;
   }

   /**
    * @param vmState the vmState to set
    */
   public void setVmState(final VM.VmState vmState) {
      this.vmState = vmState;
   }

   /**
    * @return the vmCloneError
    */
   public String getVmCloneError() {
      return vmCloneError;
   }

   /**
    * @param vmCloneError the vmCloneError to set
    */
   public void setVmCloneError(final String vmCloneError) {
      this.vmCloneError = vmCloneError;
   }

   /**
    * @return the sviOperationLastError
    */
   public String getSviOperationLastError() {
      return sviOperationLastError;
   }

   /**
    * @param sviOperationLastError the sviOperationLastError to set
    */
   public void setSviOperationLastError(final String sviOperationLastError) {
      this.sviOperationLastError = sviOperationLastError;
   }

   /**
    * @return the cn
    */
   public String getCn() {
      return cn;
   }

   /**
    * @return the ipHostNumber
    */
   public String getIpHostNumber() {
      return ipHostNumber;
   }

   /**
    * @param ipHostNumber the ipHostNumber to set
    */
   public void setIpHostNumber(final String ipHostNumber) {
      this.ipHostNumber = ipHostNumber;
   }

   /**
    * @return the vmCreated
    */
   public String getVmCreated() {
      return vmCreated;
   }

   /**
    * @param vmCreated the vmCreated to set
    */
   public void setVmCreated(final String vmCreated) {
      this.vmCreated = vmCreated;
   }

   /**
    * @return the vmCloneErrorTime
    */
   public long getVmCloneErrorTime() {
      return vmCloneErrorTime;
   }

   /**
    *
    * @param vmCloneErrorTime the vmCloneErrorTime to set
    */
   public void setVmCloneErrorTime(final long vmCloneErrorTime) {
      this.vmCloneErrorTime = vmCloneErrorTime;
   }

   /**
    * @return the missing
    */
   public boolean isMissing() {
      return missing;
   }

   /**
    * @param missing the missing to set
    */
   public void setMissing(final boolean missing) {
      this.missing = missing;
   }

}
