package com.solbevo.vdi.desktoptracker;
import com.solbevo.vdi.adamwrapper.adam.AdamVMManager;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.SVIOperationFlags;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.exception.ConfigurationException;
import com.solbevo.vdi.exception.DesktopControllerFault;
import com.solbevo.vdi.exception.PendingOperationException;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.DisabledMethodRequest;
import com.solbevo.vim25hic.ManagedObjectReference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class used to represent a provisioned vm
 */
public class VmInformation extends MachineInformation {

    private static final Logger a = Logger.getLogger(VmInformation.class);
    private static final Logger b = ProfilingLog.getLogger(VmInformation.class);

    private static final EventLogger c = new EventLogger();

    /**
     * The combined array keeps its order: the entries of d first, then the common parameters, then
     * the unmanaged-machine parameter names.
     */
    private static final String[] e = ArrayUtils.addAll(ArrayUtils.addAll(
            VmInformation.d, VmInformation.commonConfigurationParams),
                    UnManagedMachineInformation.ConfigurationParams.getNames());

    /**
     * This is used to track the status of the vm as it goes through the provisioning phase
     */
    public enum VmState {
        UNDEFINED, PRE_PROVISIONED, CLONING, CLONINGERROR, POWERING_ON, CUSTOMIZING,
        READY, DELETING, MAINTENANCE, MAINTENANCE_INTERNAL, MAINTENANCE_ADMIN, ERROR,
        LOGOUT, ARCHIVEERROR
    }

    /**
     * Enumeration for tagging operation.
     */
    public enum TaggingOpType {
        attachTag,
        detachTag
    }
    
    private String h = "";
    private String i = "";
    private Boolean k = null;
    private String l = null;
    // ThinApp package state
    private List<String> o = new ArrayList<>();
    private List<String> p = new ArrayList<>();
    private List<String> q = new ArrayList<>();
    private List<String> r = new ArrayList<>();
    private List<String> s = new ArrayList<>();
    private List<String> t = new ArrayList<>();
    
    /**
     * UNDEFINED means there is no pending post-provisioning state, and configPostProvisioningState
     * then publishes READY.
     */
    private VmState v = VmState.UNDEFINED;

    private String D = "";

    private SVIConstants.SviOperationStatus P = null;

    // Recovery state
    private long U = 0L;
    private boolean V = false;

    // LDAP settings
    private String ae = null;
    private String af = null;
    private String ag = null;
    private String ah = null;
    private String ai = null;
    /**
     * This stays at the unset image type until the SVI attributes are loaded.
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
    private long aB = 0L;
    private int aC = 0;
    private Date aD = null;

    private SVIOperationFlags aE = null;
    
    private Map<String, String> aI = new HashMap<>();
    private Map<String, String> aJ = new HashMap<>();

    /**
     * Disabled HIC methods on the vm
     */
    public static final String[] protectionMethod = new String[] {"Destroy_Task"};

    /**
     * Logs the shutdown of the VM and then runs the generic shutdown handling.
     *
     * @param  evd  - the event representing the VM shutdown
     */
    @Override
    protected void onShutdown(EventData evd) {
        a.trace("onShutdown(name:{}, moid:{})", getName(), getMoid());

        if (a.isDebugEnabled()) {
            PoolInformation pool = getPoolInformation();
            // The pool can be null. Only pools whose type reports AWS core provisioning log the
            // shutdown.
            if (pool != null && pool.getPoolType().isAwsCoreProvisioned()) {
                a.debug("Machine {} from pool {} has shutdown", getName(), pool.getName());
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
            P = SVIConstants.SviOperationStatus.scheduled;
            vm.setSviOperationStatus(SVIConstants.SviOperationStatus.scheduled);
            vm.setSviPendingOperationPolicy(SVIConstants.SviOperationPolicy.immediate);
            vm.setSviOperationSchedule(new Date());

            updateAdamVm(vm);
            a.debug("NGVC Finalize operation scheduled for vm {}", vm.getDisplayName());

            // Have this VM handled ahead of less urgent work
            raiseSchedulingPriority();
        } catch (Exception ex) {
            a.error("Unable to schedule NGVC Finalize operation: {}", ex.getMessage());
            a.debug("Unable to schedule NGVC Finalize operation", ex);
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
            a.error("Unable to schedule archive operation: {}", ex.getMessage());
            a.debug("Unable to schedule archive operation", ex);

        }

        // Verify if archival location is available.
        if (archivalDatastores == null || archivalDatastores.size() == 0) {
            String msg = String.format(
                        "Failed to schedule archive operation on vm %s as archival datastores not set",
                        getName());

            a.error(msg);
            throw new ConfigurationException(msg, DesktopControllerFault.FaultType.INVALID_DATASTORE);
        }

        // verify if archive operation is in progress for the vm.
        if (hasPendingOp
                || vm.getSviPendingOperation() == SVIConstants.SviOperation.archive) {

            String msg = String.format("Archive operation already scheduled for vm %s", getName());
            a.error(msg);
            throw new PendingOperationException(msg, DesktopControllerFault.FaultType.PO_ALREADY_SCHEDULED);
        }

        try {
            // Same staging as the finalize operation, but it runs only after both checks above
            // have passed.
            vm.setSviPendingOperation(SVIConstants.SviOperation.archive);
            P = SVIConstants.SviOperationStatus.scheduled;
            vm.setSviOperationStatus(SVIConstants.SviOperationStatus.scheduled);
            vm.setSviPendingOperationPolicy(SVIConstants.SviOperationPolicy.immediate);
            vm.setSviOperationSchedule(new Date());

            updateAdamVm(vm);
            a.debug("archive operation scheduled for vm {}", vm.getDisplayName());

            // Have this VM handled ahead of less urgent work
            raiseSchedulingPriority();
        } catch (Exception ex) {
            a.error("Unable to schedule archive operation: {}", ex.getMessage());
            a.debug("Unable to schedule archive operation", ex);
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
                a.warn(msg);
                return result;
            }
                     
            vm.setSviPendingOperation(SVIConstants.SviOperation.tagging);
            P = SVIConstants.SviOperationStatus.scheduled;
            vm.setSviOperationStatus(SVIConstants.SviOperationStatus.scheduled);
            vm.setSviPendingOperationPolicy(SVIConstants.SviOperationPolicy.immediate);
            vm.setSviOperationSchedule(new Date());
            // The flags are read from the VM, updated with the enum constant name ("attachTag" or
            // "detachTag"), and then written back. This keeps the other flags unchanged.
            SVIOperationFlags flags = vm.getSviOperationFlags();
            flags.setTaggingOperationType(tagOpType.toString());
            vm.setSviOperationFlags(flags);
            
            updateAdamVm(vm);

            a.debug("Tagging operation: {} scheduled for the vm {}",
                    tagOpType.toString(), vm.getDisplayName());
        } catch (Exception ex) {
            result = false;
            a.error("Unable to schedule tagging operation: {} for the vm {}",
                    tagOpType.toString(), ex.getMessage());
            a.debug("Unable to schedule tagging operation: ", ex);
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
        ManagedObjectReference vmReference[] = {k()};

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
            a.error("Unable to protect the held vm: {}", getMoid(), e);
            result = false;
        }

        a.debug("Forensic protection enabled for the vm: {}", getMoid());
        return result;
    }

    /**
     * Removes the protection from the vm
     * @return True if successful otherwise false
     */
    public boolean forensicUnprotectVm() {
        boolean result = true;

        ManagedObjectReference vmReference[] = {k()};

        ServiceConnection25 scf = PoolManager.GetPoolManager()
                .GetVirtualCenterDriver(getPoolInformation().getVmVCDN())
                .getServiceConnection();

                // enableMethods takes plain method names, so protectionMethod is reused directly
                // and unprotecting mirrors exactly what forensicProtectVm disabled.
                String[] method = protectionMethod;

        try {
            scf.enableMethods(vmReference, method, "horizon.daas");
        } catch (VmException25 e) {
            a.error("Unable to remove protection on the vm: {}", getMoid(), e);
            result = false;
        }

        a.debug("Forensic protection removed for the vm: {}", getMoid());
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
            // through h(). If publishing throws, v and the LDAP attribute are kept, so a later
            // call publishes the same state again.
            if (v.equals(VmState.UNDEFINED)) {
                publishStateChange(targetVmState);
                if (isDirtyForNewSessions()) {
                    a.debug("Tracking vm in ready state {}", getName());
                }
            } else {
                targetVmState = v;
                publishStateChange(targetVmState);
                v = VmState.UNDEFINED;
                h();
            }
        } catch (Exception e) {
            // targetVmState names whichever state was being published when the failure happened.
            a.error("Unable to mark VM as " + targetVmState + ": " + D + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Logs how long the VM took to initialize.
     */
    private void a(final EventData data) {
        // Nothing is computed unless the class logger or the profiling logger has debug enabled.
        if (a.isDebugEnabled() || b.isDebugEnabled()) {
            // waited is in milliseconds, and the division below truncates it to whole seconds,
            // e.g. 2500 ms is logged as 2.
            long waited = System.currentTimeMillis() - getPoweredOnForCustomizationTS();
            if (a.isDebugEnabled()) {
                a.debug(
                        "The VM " + D + " initialization successfully (agent waited "
                                + data.sviCustomizingWaited + " seconds, server waited "
                                + (waited / 1000) + " seconds)");
            }
            // A timestamp of 0 means power-on was never recorded. Profiling is skipped then,
            // because waited would be the whole epoch time in milliseconds.
            if (b.isDebugEnabled() && getPoweredOnForCustomizationTS() != 0) {
                b.debug(ProfilingLog.message("PreparingVm", "VmPath", D, waited));
            }
        }
    }

    /**
     * Remove the post provisioning state attribute from LDAP for the VM.
     */
    private void h() throws Exception {
        // The read and the removal run under ldapWriteLock, so other holders of the lock cannot
        // write between them.
        synchronized (ldapWriteLock) {
            a.debug("::removing post provisioning state from VM " + D);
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
                a.debug("Unable to remove post provisioning state from VM " + D, e);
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
            a.debug("Parsing generalized time failed: " + dateTime, e);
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
    private void a(final Attributes attributes) {
        this.ae = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.DEPLOYMENT_GROUP.toString(), false);
        this.af = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.CLONE_ID.toString(), false);
        this.ag = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PARENT_VM.toString(), false);
        this.ah = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.SNAPSHOT.toString(), false);
        this.ai = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.SNAPSHOT_MOID.toString(), false);
        this.aj = Util.attrIntValue(attributes.get(LdapSviAttribute.CURRENT_IMAGE.toString()));

        this.ak = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_PARENT_VM.toString(), false);
        this.al = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_SNAPSHOT.toString(), false);
        this.am = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_SNAPSHOT_MOID.toString(), false);
        this.an = Util.attrIntValue(
                attributes.get(LdapSviAttribute.PENDING_IMAGE.toString()));
        this.ao = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_IM_STREAM_DN.toString(), false);
        this.ap = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_IM_TAG_DN.toString(), false);
        this.aq = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.CURRENT_IM_STREAM_DN.toString(), false);
        this.ar = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.CURRENT_IM_TAG_DN.toString(), false);

        this.as = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_DEPLOYMENT_GROUP.toString(), false);
        String tmp = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_OPERATION.toString(), false);
        // The raw strings are mapped to SVI enums by AdamVMManager.
        this.at = AdamVMManager.getInstance().getSviOperation(tmp);
        tmp = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_OPERATION_POLICY.toString(), false);
        this.au = AdamVMManager.getInstance().getSviOperationPolicy(tmp);

        tmp = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_AUTO_REFRESH_POLICY.toString(), false);
        this.av = AdamVMManager.getInstance().getSviAutoRefreshPolicy(tmp);

        this.aw = Util.parseBooleanAttr(attributes, getItemDn(),
                LdapSviAttribute.PENDING_REFIT_QUEUED_TO_RUN_SOON.toString(), false, false);

        this.ax = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.OPERATION_ID.toString(), false);
        // The date attributes go through parseLdapDate, so a missing or malformed value becomes
        // null rather than an error.
        this.ay = parseLdapDate(Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.OPERATION_START_TIME.toString(), false));
        this.az = parseLdapDate(Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.OPERATION_SCHEDULE.toString(), false));
        this.aA = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.OPERATION_LAST_ERROR.toString(), false);
        this.aB = Util.parseLongAttribute(attributes,
                LdapSviAttribute.OPERATION_LAST_ERROR_TIME.toString(), 0L);
        this.aC = Util.attrIntValue(
                attributes.get(LdapSviAttribute.OPERATION_PROGRESS.toString()));
        this.aD = parseLdapDate(Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.REFRESHED.toString(), false));

        tmp = Util.processStringAttr(attributes, getItemDn(),
                LdapSviAttribute.OPERATION_FLAGS.toString(), false);
        // aE is always built, even when the attribute is absent, so it is non-null after loading.
        this.aE = new SVIOperationFlags(tmp);
    }

    private void b(final Attributes attributes) {
        // The recovery-failed flag defaults to false when the attribute is absent.
        this.V = Util.parseBooleanAttr(attributes, getItemDn(), "pae-RecoveryFailed",
                false, false);
        String recoveryStartTimeStr = Util.processStringAttr(attributes, getItemDn(),
                "pae-RecoveryStartTime", false);
        try {
            // Long.parseLong throws NumberFormatException on null as well as on non-numeric text,
            // so a missing start time also becomes 0.
            this.U = Long.parseLong(recoveryStartTimeStr);
        } catch (NumberFormatException e) {
            this.U = 0;
        }
    }

    /**
     * All six ThinApp lists and both maps are replaced from the same attribute set, so no value
     * from an earlier load survives.
     */
    private void c(final Attributes attributes) {
        this.o = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackageEntitled", false);
        this.p = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackagePendingInstallDN", false);
        this.q = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackagePendingUninstallDN", false);
        this.r = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackageDN", false);
        this.s = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackageErrors", false);
        this.t = Util.processMultiStringAttrNonNull(attributes, getItemDn(),
                "pae-ThinAppMSIPackageUninstallError", false);
        this.aI = Util.processNameValuePairsAttr(attributes, getItemDn(),
                "pae-ThinAppInstallTypes", false);
        this.aJ = Util.processNameValuePairsAttr(attributes, getItemDn(),
                "pae-ThinAppOpErrorDetails", false);
    }
}
