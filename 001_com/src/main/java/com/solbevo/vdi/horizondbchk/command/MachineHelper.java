package com.solbevo.vdi.horizondbchk.command;

import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.horizondbchk.desktop.MiniDesktopTracker;
import com.solbevo.vdi.horizondbchk.desktop.MiniPoolInformation;
import com.solbevo.vdi.horizondbchk.desktop.MiniVCDriver;
import com.solbevo.vdi.horizondbchk.desktop.MiniVmInformation;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.ManagedObjectReference;

import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs the per-machine cleanup steps against vCenter and LDAP for one pool. When built with the
 * two-argument constructor vmInfo is null, and shutdownVm(), removeVm() and
 * runDeleteMachineScripts() then do nothing.
 */
public class MachineHelper {

    protected final static HorizonDbLog log = HorizonDbLog.getInstance();
    private final static LdapContextManager LDAP = LdapContextManager.getInstance();
    private final HorizonDbCmd cmd;
    private final MiniPoolInformation poolInfo;
    private final MiniVmInformation vmInfo;
    /**
     * Values collect here across calls and are handed to the delete-machine scripts. MAC addresses
     * and error notes come from the vCenter steps, and machine identity is added in
     * runDeleteMachineScripts, so the vCenter steps must run first for their entries to reach the
     * scripts.
     */
    private PropertyBag scriptParams = new PropertyBag();
    
    /**
     * The stored full DN is made relative to the base DN before deletion. The context is closed in
     * finally so a failed delete still releases it. Failures propagate to the caller.
     */
    private static void removeFromLdap(MiniVmInformation vmInfo) throws Exception {
        DirContext context = null;
        try {
            String vmRdn = Util.dnToRdn(vmInfo.getItemDn(), LDAP.getBaseDN());
            context = LDAP.getLdapContext();
            context.destroySubcontext(vmRdn);
        } finally {
            Util.closeContext(context, false);
        }
    }

    /**
     * Escape the characters that have a special meaning in an LDAP search
     * filter value.
     */
    private static String escapeLdapFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // Single pass, each special character becoming a backslash and two hex digits, so a
        // backslash added here is never escaped again. Example: "a*(b)" becomes "a\2a\28b\29", up
        // to three times the input length.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }
    
    private static String removeFromLdapByPath(String vmPath) throws Exception {
        DirContext context = null;
        NamingEnumeration<SearchResult> serverQuery = null;
        String error = null;
        try {
            context = LDAP.getLdapContext();

            // Query the LDAP directory for the machine with the given vm path
            SearchControls controls = new SearchControls();
            // A null list returns all attributes, but only the entry name is used below.
            controls.setReturningAttributes(null);
            // Only direct children of ou=Servers are searched, not deeper levels.
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

            // define the query. 
            String searchString = "(&(objectClass=pae-VM)(pae-VMPath=" + escapeLdapFilterValue(vmPath) + "))";

            // perform the query against LDAP					
            serverQuery = context.search("ou=Servers", searchString, controls);

            // Make sure we received at least one result. If we didn't, log an error.
            if (serverQuery != null && serverQuery.hasMoreElements()) {
                // Only the first match is deleted; any further entries with the same path stay.
                SearchResult searchResult = serverQuery.next();
                // Made relative to the base DN in the same way as
                // removeFromLdap(MiniVmInformation).
                String machineDn = Util.normaliseDN(searchResult.getNameInNamespace());
                String baseDN = LDAP.getBaseDN();
                String vmRdn = Util.dnToRdn(machineDn, baseDN);
                context.destroySubcontext(vmRdn);
            } else {
                // A missing entry is only logged, not thrown, so callers still count the removal
                // as done.
                log.printMessage(Messages.ErrNotFound);
            }
        } finally {
            try {
                if (serverQuery != null) {
                    serverQuery.close();
                }
            } finally {
                Util.closeContext(context, false);
            }
        }
        return error;
    }
    
    MachineHelper(HorizonDbCmd cmd, MiniPoolInformation poolInfo, MiniVmInformation vmInfo) {
        this.cmd = cmd;
        this.poolInfo = poolInfo;
        this.vmInfo = vmInfo;
    }

    MachineHelper(HorizonDbCmd cmd, MiniPoolInformation poolInfo) {
        this.cmd = cmd;
        this.poolInfo = poolInfo;
        this.vmInfo = null;
    }

    /**
     * Check wehther we can find the virtuam machine referenced in the database,
     * in the vcenter server. If found, stop the vm.
     *
     * @return
     */
    public boolean shutdownVm() {
        if (this.vmInfo != null) {
            return shutdownVm(this.vmInfo.getMoid(), this.vmInfo.getVmPath());
        }
        return false;
    }
    
    /**
     * MAC addresses are recorded as VmMac.0, VmMac.1, ... in set iteration order before the
     * shutdown, so they reach the scripts even if the shutdown fails. Any exception makes the
     * result false; only NotFound also records an Error value.
     */
    public boolean shutdownVm(String moid, String vmPath) {
        boolean ok = false;
        MiniVCDriver vcDriver = poolInfo.getDriver();

        // Try and find the vm in VC. If we find it, shut it down.
        log.printMessage(Messages.MsgShuttingDownVm, vmPath);
        try (HorizonDbLog.Indent i = log.indent()) {
            try {
                VmController25 vm = new VmController25(moid, vmPath, vcDriver.getServiceConnection());
                Set<String> macs = vcDriver.getServiceConnection().fetchVmMacAddresses(moid);
                int idx = 0;
                for (String mac : macs) {
                    this.scriptParams.add("VmMac." + idx++, mac);
                }
                // Waits up to 60,000 ms (60 * 1000).
                vm.shutdown(60 * 1000L, true);
                ok = true;
            } catch (Exception e) {
                if (e instanceof VmException25.NotFound) {
                    this.scriptParams.add("Error", "VM not found in VC");
                }
                log.printMessage(Messages.ErrException, e.getLocalizedMessage());
            }
        }
        return ok;
    }
    
    /**
     * Check whether we can find this vm in vCenter server linked to this
     * database. If found, read the machine-id and print the status . Also print
     * the moid.
     *
     * @throws Exception
     */
    public String findInVC() throws Exception {
        MiniVCDriver vcDriver = poolInfo.getDriver();
        // The machine name is appended to the folder with no separator added.
        String vmPath = poolInfo.getVmFolder() + cmd.optValueMachine;        
        String vcVmMOID = null;
        
        // Try and find the vm in VC.
        log.printMessage(Messages.MsgCheckingVCenterVm, cmd.optValueMachine);
        try (HorizonDbLog.Indent i = log.indent()) {
            try {
                // See if we can find the object in VC
                ManagedObjectReference vmRef = vcDriver.getServiceConnection().findManagedObject(vmPath);
                if (vmRef != null) {
                    vcVmMOID = vmRef.getValue();
                }
                // The machine.id lookup is only for display; a missing or empty id is logged and
                // the MOID is still returned.
                if (vcVmMOID != null) {
                    log.printMessage(Messages.MsgMOID, vcVmMOID);
                    String[] confItems = new String[1];
                    confItems[0] = "machine.id";
                    Map<String, String> config = VmController25.getConfigurationInfoByMoid(vcVmMOID, confItems, vcDriver.getServiceConnection());
                    if (config != null) {
                        String machineId = config.get("machine.id");

                        // Ensure a machine id was retrieved
                        if (!StringUtils.isEmpty(machineId)) {
                            log.printMessage(Messages.MsgMachineId, machineId);
                        } else {
                            log.printMessage(Messages.ErrNotFound);
                        }
                    }
                } else{ 
                   log.printMessage(Messages.ErrNotFound);
                }
            } catch (VmException25.NotFound e) {
                log.printMessage(Messages.ErrNotFound);
            } catch (Exception e) {
                log.printMessage(Messages.ErrException, e.getLocalizedMessage());
            }
        }
        return vcVmMOID;
    }
    
    /**
     * Returns null when the VM is not found or the lookup throws; removeMachineByName relies on
     * that null to skip the vCenter steps.
     */
    public String getVmMoid(String vmPath) {
        MiniVCDriver vcDriver = poolInfo.getDriver();
        ManagedObjectReference vmRef = null;

        // Try and find the vm in VC.
        log.printMessage(Messages.MsgCheckingVCenterVm, vmPath);
        try (HorizonDbLog.Indent i = log.indent()) {
            try {
                // See if we can find the object in VC
                vmRef = vcDriver.getServiceConnection().findManagedObject(vmPath);
                if (vmRef == null) {
                    log.printMessage(Messages.ErrNotFound);
                }
            } catch (Exception e) {
                log.printMessage(Messages.ErrException, e.getLocalizedMessage());
            }
        }
        if (vmRef != null) {
            return vmRef.getValue();
        } else {
            return null;
        }
    }
    
    /**
     * Power off and unregister the vm referenced in the database from the
     * vCenter server.
     *
     * @return
     */
    public boolean removeVm() {
       boolean ok = false;
       if (vmInfo != null) {
            MiniVCDriver vcDriver = poolInfo.getDriver();

            // Try and find the vm in VC. If we find it, proceed with deleting it.
            log.printMessage(Messages.MsgUnregisterVm, vmInfo.getVmPath());
            try (HorizonDbLog.Indent i = log.indent()) {
                try {
                    // See if we can find the object in VC
                    VmController25 vm = new VmController25(vmInfo.getMoid(), vmInfo.getVmPath(), vcDriver.getServiceConnection());
                    vm.powerOffAndUnregisterVm();
                    ok = true;
                } catch (Exception e) {
                    this.scriptParams.add("Error", "Exception: " + e.getMessage());
                    log.printMessage(Messages.ErrException, e.getLocalizedMessage());
                }
            }
        }
       return ok;
    }

    /**
     * Power off and unregister the given vm from the vCenter server.
     */
    public void unregisterVm(String moid, String vmPath) {
        MiniVCDriver vcDriver = poolInfo.getDriver();

        // Try and find the vm in VC. If we find it, proceed with deleting it.
        log.printMessage(Messages.MsgUnregisterVm, vmPath);
        try (HorizonDbLog.Indent i = log.indent()) {
            try {
                // See if we can find the object in VC
                VmController25 vm = new VmController25(moid, vmPath, vcDriver.getServiceConnection());
                vm.powerOffAndUnregisterVm();
            } catch (Exception e) {
                // Errors are ignored for SVI provisioned pools
                if (!poolInfo.getPoolType().isSviProvisioned()) {
                    this.scriptParams.add("Error", "Exception: " + e.getMessage());
                    log.printMessage(Messages.ErrException, e.getLocalizedMessage());
                }
            }
        }
    }
    
    /**
     * Adds the machine identity to the values gathered so far, then calls the scripts. Script
     * failures are logged, not thrown.
     */
    public void runDeleteMachineScripts() {
        if (vmInfo != null) {
            log.printMessage(Messages.MsgRunningDeleteMachineScripts, vmInfo.getVmPath());
            try (HorizonDbLog.Indent i = log.indent()) {
                try {
                    scriptParams.add("VmName", vmInfo.getName());
                    scriptParams.add("VmDnsName", vmInfo.getIpHostNumber());
                    scriptParams.add("VmDn", vmInfo.getItemDn());
                    scriptParams.add("VmPath", vmInfo.getVmPath());
                    scriptParams.add("PoolDn", poolInfo.getItemDn());
                    scriptParams.add("VcDn", poolInfo.getDriver().getVcDn());
                    PendingOperation.callDeleteVmScript(scriptParams);
                } catch (Exception e) {
                    log.printMessage(Messages.ErrException, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Call the service to get information about this vm, and print the results
     *
     * @param vcVmMOID
     * @throws Exception
     */
    public void findInLDAP(String vcVmMOID) throws Exception {
        MiniDesktopTracker tracker = MiniDesktopTracker.getInstance();
        
        // get the information about this virtual machine
        log.printMessage(Messages.MsgCheckingLdapVm, cmd.optValueMachine);
        try (HorizonDbLog.Indent i = log.indent()) {
            try {
                MiniVmInformation vmInfo = tracker.getMachineInfoByName(cmd.optValueMachine);
                if (vmInfo != null) {
                    if (StringUtils.isEmpty(vcVmMOID)) {
                        vmInfo.setMissing(true);
                    }
                    log.LogVmInfo(vmInfo);
                    if (StringUtils.isNotEmpty(vmInfo.getMoid()) && StringUtils.isNotEmpty(vcVmMOID)
                            && (vcVmMOID != null) && !vcVmMOID.equals(vmInfo.getMoid())) {
                        log.printMessage(Messages.ErrVcLdapMOIDMismatch);
                    }
                } else {
                    log.printMessage(Messages.ErrNotFound);
                }
            } catch (Exception e) {
                log.printMessage(Messages.ErrException, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Remove this info from the database
     *
     * @return
     * @throws Exception
     */
    public boolean removeFromLdap() throws Exception {
        boolean ok = false;
        
        // remove machine from LDAP database
        log.printMessage(Messages.MsgRemovingMachineFromLDAP, vmInfo.getVmPath());
        try (HorizonDbLog.Indent i = log.indent()) {
            try {
                removeFromLdap(vmInfo);
                ok = true;
            } catch (Exception e) {
                log.printMessage(Messages.ErrException, e.getLocalizedMessage());
            }
        }
        return ok;
    }
    
    /**
     * Remove this info from the database
     *
     * @return
     */
    public boolean removeFromLdap(String vmPath) {
        boolean ok = false;

        // remove machine from LDAP database
        log.printMessage(Messages.MsgRemovingMachineFromLDAP, vmPath);
        try (HorizonDbLog.Indent i = log.indent()) {
            try {
                removeFromLdapByPath(vmPath);
                ok = true;
            } catch (Exception e) {
                log.printMessage(Messages.ErrException, e.getLocalizedMessage());
            }
        }
        return ok;
    }

    /**
     * Remove this machine, including database entries and storage files. If we
     * remove the machine, we find, do what we can to remove machine from LDAP
     * database as well. But, if -force is specified, we will remove machine
     * entry from LDAP no matter what (but we check it differently for different
     * pool types).
     *
     * @return
     * @throws Exception
     */
    public boolean removeMachine() throws Exception {
        boolean fDeleteByName = true;

        // By default, we will clean up our databases, since this is an expected operation
        boolean fDeleteLdapRecord = true;

        // Try to shutdown the vm
        if (!shutdownVm() && !vmInfo.isMissing()) {
            fDeleteLdapRecord = false;
        }
        // Proceed with deleting the VM
        if (!removeVm() && !vmInfo.isMissing()) {
            fDeleteLdapRecord = false;
        }
        if (!fDeleteLdapRecord && !cmd.optValueForce) {
            fDeleteByName = false;
            log.printMessage(Messages.WarnNotRemovingMachineFromLDAP, vmInfo.getVmPath(),
                    I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionForce));
        } else {
            // Proceed to delete the vm's record in the ldap server
            if (removeFromLdap()) {
                fDeleteByName = false;
            }
            // Run the delete machine scripts
            runDeleteMachineScripts();
        }
        return fDeleteByName;
    }

    /**
     * The vCenter steps are skipped when no MOID is found, while removal from LDAP by path is
     * always attempted. Scripts run only when the helper holds a vmInfo.
     */
    public void removeMachineByName(String vmPath, String machine) {
        String moid = getVmMoid(vmPath);
        if (moid != null) {
           shutdownVm(moid, vmPath);
        }

        if (moid != null) {
            unregisterVm(moid, vmPath);
        }
        removeFromLdap(vmPath);
        if (vmInfo != null) {
            runDeleteMachineScripts();
        }
    }
}
