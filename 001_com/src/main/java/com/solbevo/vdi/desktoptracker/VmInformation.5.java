package com.solbevo.vdi.desktoptracker;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.VmResourceException25;
import com.solbevo.vim25hic.DeviceNotSupported;
import com.solbevo.vim25hic.ManagedObjectReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Information about a VM
 */
public class VmInformation extends MachineInformation
{
    private static final Logger a = Logger.getLogger(VmInformation.class);
    private static final EventLogger c = new EventLogger();
    // all configuration parameter names: own, common and unmanaged machine ones
    private static final String[] e = (String[]) ArrayUtils.addAll((String[]) ArrayUtils.addAll(VmInformation.d,
            VmInformation.commonConfigurationParams), UnManagedMachineInformation.ConfigurationParams.getNames());

    /**
     * States are stored in pae-VmState by constant name through toString(), so renaming a constant
     * changes what is written and read back.
     */
    public enum VmState {
        UNDEFINED, PRE_PROVISIONED, CLONING, CLONINGERROR, POWERING_ON, CUSTOMIZING, READY,
        DELETING, MAINTENANCE, MAINTENANCE_INTERNAL, MAINTENANCE_ADMIN, ERROR, LOGOUT, ARCHIVEERROR
    };

    private String h = "";                      //VM moid
    private String i = "";
    private Map<String, String> j = null;
    private List<String> s = new ArrayList<String>();
    private VmState u = VmState.UNDEFINED;
    private long x = 0;

    private boolean z = false;      //VM is powered on
    private boolean A = false;      //VM is suspended
    private boolean B = false;      //VM is in transition

    private String D = "";          //VM path
    private String H = "";          //customization spec
    private String M = "";          //suspend timestamp

    private SVIConstants.SviOperationStatus P = null;
    private boolean Q = false;
 
    /**
     * Only CURRENT and OUTOFDATE lead to a digest check at power-off.
     */
    public static enum CBRC_STATUS
    {
      OFF, 
      CURRENT,
      OUTOFDATE,
      ERROR
    }

    private String ah = null;
    private int aj = VM.ImageType.UNSET_IMAGE.getType();
    private SVIConstants.SviOperationPolicy av = null;
    private boolean aw = false;

    private String aA = null;
    private long aB = 0; //seconds since epoch

    /**
     * P is assigned before the LDAP read and write, so an exception from either leaves the local
     * value changed while the stored one is not.
     */
    public void setSviOperationStatus(SVIConstants.SviOperationStatus status) throws Exception {
        P = status;
        //Add LDAP notification
        VM adamVm = this.getAdamVm();
        adamVm.setSviOperationStatus(status);
        updateAdamVm(adamVm);
    }

    //Updates the local value only, without LDAP
    public void updateSviOperationStatus(SVIConstants.SviOperationStatus status){
        P = status;
    }
    
    public void updateSviOperationError(String aA) {
        this.aA = aA;
        // Integer division truncates to whole seconds. For example, 12,999 ms becomes 12.
        aB = System.currentTimeMillis() / 1000;
    }
 
    /**
     * Matches toString() exactly and case-sensitively. A null or unknown string yields undefined,
     * never null.
     */
    private static SVIConstants.SviOperationStatus h(String s) {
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
            if(a.isDebugEnabled())
                a.debug("Error getting VM from ADAM:", e);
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
            if(a.isDebugEnabled())
                a.debug("Error getting VM from ADAM:", e);
        }
        return null;
    }

    /**
     * Unlike setSviPendingOperationPolicy, null is not filtered. It is stored locally and passed
     * to the VM record.
     */
    public void setSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy av) throws Exception{
        this.av = av;

        VM adamVm = this.getAdamVm();
        adamVm.setSviPendingAutoRefreshPolicy(av);

        updateAdamVm(adamVm);
    }

    //Updates the local value only, without LDAP
    public void updateSviPendingAutoRefreshPolicy(SVIConstants.SviOperationPolicy av){
        this.av = av;
    }

    /**
     * Reads the stored flag, not aw. Any failure yields false.
     */
    public boolean getSviPendingRefitQueuedToRunSoon(){
        try {
            VM adamVm = this.getAdamVm();
            return adamVm.isSviPendingRefitQueuedToRunSoon();
        } catch (Exception e) {
            if(a.isDebugEnabled())
                a.debug("Error getting VM from ADAM:", e);
        }
        return false;
    }

    public void setSviPendingRefitQueuedToRunSoon(boolean aw) throws Exception{
        this.aw = aw;
        //LDAP for pending policy
        VM adamVm = this.getAdamVm();
        adamVm.setSviPendingRefitQueuedToRunSoon(aw);
        updateAdamVm(adamVm);
    }

    //Updates the local value only, without LDAP
    public void updateSviPendingRefitQueuedToRunSoon(boolean aw){
        this.aw = aw;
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

    public void setSviVmCurrentImage(int aj) throws Exception {
        this.aj = aj;
        VM adamVm = this.getAdamVm();
        adamVm.setSviCurrentImage(aj);
        updateAdamVm(adamVm);
    }

    public String getSviVmSnapshot() throws Exception {
        VM adamVm = this.getAdamVm();
        return adamVm.getSviSnapshotPath();
    }

    public void setSviVmSnapshot(String ah) throws Exception {
        this.ah = ah;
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
            a.debug("::Publishing new VM " + this.D);
            DirContext ctx = null;
            try {
                Attributes attrs = new BasicAttributes();
                attrs.put(new BasicAttribute("objectClass", "pae-VM"));
                attrs.put(new BasicAttribute("pae-WinDomain", "NA"));
                attrs.put(new BasicAttribute("cn", getCn()));
                attrs.put(new BasicAttribute("pae-VmPath", this.D));
                // A null state is written as UNDEFINED.
                attrs.put(new BasicAttribute("pae-VmState", (u == null ? VmState.UNDEFINED : u).toString()));
                // Optional attributes such as this one are written only when they have a non-blank
                // or non-empty value.
                if (StringUtils.isNotBlank(getIpHostNumber())) {
                    attrs.put(new BasicAttribute("ipHostNumber", getIpHostNumber()));
                }
                attrs.put(new BasicAttribute("pae-thinproto", "XP_RDP"));
                attrs.put(new BasicAttribute("pae-disabled", "0"));
                attrs.put(new BasicAttribute("pae-DisplayName", getName()));
                if (this.h != null && this.h.length() > 0) {
                    attrs.put(new BasicAttribute("pae-MOID", this.h));
                }
                attrs.put(new BasicAttribute("description", getName() + " created by View Pool Controller"));

                attrs.put(new BasicAttribute("pae-VmCreated", Util.dateTimeStamp()));
                if (this.getPoolInformation().getVmTemplateName() != null && this.getPoolInformation().getVmTemplateName().length() > 0) {
                    attrs.put(new BasicAttribute("pae-VmTemplateName", this.getPoolInformation().getVmTemplateName()));
                }
                if (this.H != null && this.H.length() > 0) {
                    attrs.put(new BasicAttribute("pae-VmTemplateCustomizeSpec", this.H));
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
                if (a.isDebugEnabled()) {
                    if (this.getPoolInformation().getVmFolder() != null) {
                        a.debug("Published new VM {}{}", this.getPoolInformation().getVmFolder(), this.getName());
                    } else {
                        a.debug("Published new VM {}", this.getName());
                    }
                }
            } catch (Exception e) {
                a.debug("Unable to publish VM", e);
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
            a.debug("::updating VM " + this.D);
            DirContext ctx = null;
            try {
                ctx = this.ldap.getLdapContext();
                String vmDN = Util.dnToRdn(getItemDn(), this.ldap.getBaseDN());

                Attributes attrs = new BasicAttributes();
                if (StringUtils.isNotBlank(getIpHostNumber())) {
                    attrs.put(new BasicAttribute("ipHostNumber", getIpHostNumber()));
                }
                
                if (this.h != null && this.h.length() > 0) {
                    attrs.put(new BasicAttribute("pae-MOID", this.h));
                }
                attrs.put(new BasicAttribute("description", getName() + " created by View Pool Controller"));

                attrs.put(new BasicAttribute("pae-VmCreated", Util.dateTimeStamp()));
                if (this.getPoolInformation().getVmTemplateName() != null && this.getPoolInformation().getVmTemplateName().length() > 0) {
                    attrs.put(new BasicAttribute("pae-VmTemplateName", this.getPoolInformation().getVmTemplateName()));
                }
                if (this.H != null && this.H.length() > 0) {
                    attrs.put(new BasicAttribute("pae-VmTemplateCustomizeSpec", this.H));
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

                // The state is forced to CLONING whatever u holds locally. Display name and path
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
                if (a.isDebugEnabled()) {
                    // The folder and name are joined with no separator. For example, folder "F/"
                    // and name "N" give "F/N".
                    String fullPath = isPreProvisionedVm ? this.D : this.getPoolInformation().getVmFolder() + this.getName();
                    a.debug("Updated VM {} ", fullPath);
                }
            } catch (Exception e) {
                a.debug("Unable to update VM", e);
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
            a.debug("::Publishing new VM (with UDD)" + this.D);
            DirContext ctx = null;
            try {
                ArrayList<ModificationItem> mods = new ArrayList<ModificationItem>();
                ModificationItem mi = null;
                mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-WinDomain", "NA"));
                mods.add(mi);
                mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmPath", this.D));
                mods.add(mi);
                mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmState", (u == null ? VmState.UNDEFINED : u).toString()));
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
                if (this.h != null && this.h.length() > 0) {
                    mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-MOID", this.h));
                    mods.add(mi);
                }

                mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmCreated", Util.dateTimeStamp()));
                mods.add(mi);
                if (this.getPoolInformation().getVmTemplateName() != null && this.getPoolInformation().getVmTemplateName().length() > 0) {
                    mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmTemplateName", this.getPoolInformation().getVmTemplateName()));
                    mods.add(mi);
                }
                if (this.H != null && this.H.length() > 0) {
                    mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmTemplateCustomizeSpec", this.H));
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
                if (a.isDebugEnabled()) {
                    a.debug("Published new VM " + this.getPoolInformation().getVmFolder() + this.getName());
                }
            } catch (Exception e) {
                a.debug("Unable to publish VM", e);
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
     * Acts only on an actual change. While customizing, any power change restamps x in
     * milliseconds. A power-off also runs the CBRC digest check.
     */
    public void setPoweredOn(boolean z)
    {
        if (this.z != z)
        {
            if (a.isTraceEnabled())
                a.trace(getName() + " (" + getFormattedIpHostNumber() + ") isPoweredOn " + z);

            this.z = z;
            if (isCustomizing())
                x = System.currentTimeMillis();

            if (!z)
                j();
        }
    }
    
    // validates the CBRC digests of the cached disks when the VM is powered off
    private void j() {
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
        return z;
    }

    public void setSuspended(boolean z)
    {
        if (A != z)
        {
            if (a.isTraceEnabled())
                a.trace(getName() + " (" + getFormattedIpHostNumber() + ") isSuspended " + z);

            A = z;
        }
    }

    public boolean isSuspended()
    {
        return A;
    }

    /**
     * The early return compares against isVmSuspended(), which reads M, not the A flag that
     * setSuspended changes below.
     */
    public void setVmSuspended(boolean suspend) {
        if (isVmSuspended() == suspend)
            return;

        synchronized (ldapWriteLock) {
            // A timestamp marks a suspend and null marks a resume. The same value drives the local
            // flag and the stored attribute.
            String suspendValue = suspend ? Util.dateTimeStamp() : null;
            a.debug("Updating VM {} to be in suspended state of {} with value {}", getName(), suspend, suspendValue);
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
                a.error("Unable to update suspend state to {} with value {} for VM {}", suspend, suspendValue, getName(), e);
            } finally {
                // cleanup logic
                Util.closeContext(ctx, false);
            }
        }
    }

    public boolean isVmSuspended() {
        // Any non-empty suspend timestamp counts as suspended, and both null and "" count as not
        // suspended.
        return StringUtils.isNotEmpty(M);
    }

    public void setInTransition(boolean z)
    {
        if (B != z)
        {
            if (a.isTraceEnabled())
                a.trace(getName() + " (" + getFormattedIpHostNumber() + ") isInTransition " + z);

            B = z;
        }
    }

    public boolean isInTransition()
    {
        return B;
    }

    @Override
    public void setAlive(boolean z)
    {
        // Becoming alive clears the in-transition flag only when i() returns true. Going dead
        // leaves it untouched.
        super.setAlive(z);
        if (z && i())
            setInTransition(false);
    }
    
    /**
     * Indicates whether VM is being created or cloned: true when the state is CLONING, CLONINGERROR, UNDEFINED or PRE_PROVISIONED
     * @return whether VM is being created or cloned
     */
    public boolean isBeingCreated(){
        // u starts as UNDEFINED, so a newly made object counts as being created until its state is
        // set.
        return VmState.CLONING.equals(u) || VmState.CLONINGERROR.equals(u)
                || VmState.UNDEFINED.equals(u) || VmState.PRE_PROVISIONED.equals(u);
    }
    
    public boolean isCustomizing(){
        return VmState.CUSTOMIZING.equals(u);
    }
    
    /**
     * Indicates whether VM is being cloned: true when the state is CLONING, UNDEFINED or PRE_PROVISIONED
     * @return whether VM is being cloned
     */
    public boolean isBeingCloned(){
        return VmState.CLONING.equals(u) || VmState.UNDEFINED.equals(u) || VmState.PRE_PROVISIONED.equals(u);
    }
    
    public boolean isCloningError(){
        return VmState.CLONINGERROR.equals(u);
    }

    public boolean isInError(){
        return VmState.ERROR.equals(u);
    }

    public boolean isArchiveError() {
        return VmState.ARCHIVEERROR.equals(u);
    }

    public boolean isBeingMaintained(){
        return VmState.MAINTENANCE.equals(u) || VmState.MAINTENANCE_INTERNAL.equals(u) || VmState.MAINTENANCE_ADMIN.equals(u);
    }

    public boolean isPreProvisioned() {
        return VmState.PRE_PROVISIONED.equals(u);
    }

    public boolean isMissing() {
        return this.Q;
    }

    public void setMissing(boolean z) {
        this.Q = z;
    }

    /**
     * The pool id is sent as null when the VM has no pool.
     */
    public void logRecoveryEvent(EventType type) {
        Event event = c.create(type);
        event.put(EventAttribute.PROP_POOL_ID, getPoolInformation() != null ? getPoolInformation().getName() : null);
        event.put(EventAttribute.PROP_MACHINE_NAME, getName());
        event.put(EventAttribute.PROP_MACHINE_ID, getCn());
        c.send(event);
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
                Event event = c.create(EventType.BROKER_PROVISIONING_ERROR_VM_CLONING);
                event.put(EventAttribute.PROP_MACHINE_ID, getCn());
                event.put(EventAttribute.PROP_MACHINE_NAME, getName());
                c.send(event);
                this.publishStateChange(VmState.CLONINGERROR, msg);
            } catch (Exception excep) {
                a.error("Failed set cloning error state for a VM: {}: {}", this.D, excep.getMessage(), excep);
            }
        } else if (e instanceof VmResourceException25) {
            // A DeviceNotSupported fault marks the pool with "config". Every other fault marks it
            // with "resource". Exceptions of any other type are only logged.
            if (((VmResourceException25) e).getVCFault() instanceof DeviceNotSupported) {
                a.trace("Setting config error: {}", e.getMessage());
                getPoolInformation().setError("config");
            } else {
                a.trace("Setting resource error: {}", e.getMessage());
                getPoolInformation().setError("resource");
            }
        } else {
            a.error("Unexpected cloning error: {}", e.getMessage());
        }
    }

}
