/*
 * Checks and changes one desktop pool during machine cleanup. The static findPoolInformation looks
 * up a pool by name and returns null, after logging why, unless the pool is vCenter provisioned,
 * the given machine record belongs to it, and, for pools that are not on-request, the machine name
 * fits the pool's naming prefix. Instance methods share the command options and one pool.
 * promptDisablePool stores in poolWasDisabled whether the pool was already disabled, and
 * promptEnablePool reads that flag later, so the disable step must come first. removeSingleMachine
 * removes a machine through its LDAP record and falls back to removal by name in vCenter.
 */
package com.solbevo.vdi.horizondbchk.command;

import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.horizondbchk.desktop.MiniDesktopTracker;
import com.solbevo.vdi.horizondbchk.desktop.MiniPoolInformation;
import com.solbevo.vdi.horizondbchk.desktop.MiniVCDriver;
import com.solbevo.vdi.horizondbchk.desktop.MiniVmInformation;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PoolHelper {

    protected final static HorizonDbLog log = HorizonDbLog.getInstance();

    private final HorizonDbCmd cmd;
    private final MiniPoolInformation poolInfo;
    /**
     * Set only by promptDisablePool; until that runs it stays false, so promptEnablePool always
     * prompts.
     */
    private boolean poolWasDisabled = false;
    
    /**
     * Uses find rather than matches, so the prefix pattern only has to match somewhere in vmName
     * unless the pattern is anchored itself.
     */
    public static boolean machineMatchesPoolNamingPattern(String vmNamePrefix, String vmName) {
        Pattern vmPrefixPattern = VirtualCenterDriver.getVmPrefixPattern(vmNamePrefix);
        Matcher matcher = vmPrefixPattern.matcher(vmName);
        return matcher.find();
    }

    /**
     * Find information about the pool requested
     *
     * @return
     * @throws Exception
     */
    public static MiniPoolInformation findPoolInformation(String desktop, String machine, MiniVmInformation vmInfo) throws Exception {
        MiniDesktopTracker tracker = MiniDesktopTracker.getInstance();
        MiniPoolInformation poolInfo = null;
        
        // Get info for the desktop pool that this machine is supposed to be in
        log.printMessage(Messages.MsgCheckingDesktopPool, desktop);
        try (HorizonDbLog.Indent i = log.indent()) {
            try {
                poolInfo = tracker.getPoolByName(desktop);
                if (poolInfo != null) {
                    // With a null vmInfo the pool-membership checks are skipped, and only the pool
                    // type and naming pattern are validated.
                    if (vmInfo != null) {
                        // If we have information about the machine, make sure we have useful information about that machine's pool
                        MiniPoolInformation vmPoolInfo = tracker.getPoolInformation(vmInfo.getPoolDn());
                        // Each rejection returns null just after logging its reason, so callers
                        // only learn the reason from the log.
                        if (vmPoolInfo == null) {
                            log.printMessage(Messages.ErrFailedToFindPool, vmInfo.getPoolDn());
                            return null;
                        }
                        // make sure the machine is from the pool requested
                        if (!vmPoolInfo.getNormalizedItemDn().equals(poolInfo.getNormalizedItemDn())) {
                            log.printMessage(Messages.ErrMachineNotFromPool, machine, desktop);
                            return null;
                        }
                    }
                    // Only vCenter provisioned pools are supported
                    if (!poolInfo.getPoolType().isVcProvisioned()) {
                        log.printMessage(Messages.ErrOnlyVcProvisionedPoolsSupported, desktop);
                        return null;
                    }
                    // On-request pools skip the naming check, so any machine name is accepted for
                    // them.
                    if (!poolInfo.getPoolType().isOnRequest()) {
                        boolean match = machineMatchesPoolNamingPattern(poolInfo.getVmNamePrefix(), machine);
                        if (!match) {
                            log.printMessage(Messages.ErrMachineDoesNotMatchPoolNamingPattern, machine, desktop);
                            return null;
                        }
                    }
                    log.LogPoolInfo(poolInfo);
                } else {
                    // An unknown pool falls through and returns the still-null poolInfo without a
                    // separate return.
                    log.printMessage(Messages.ErrFailedToFindPool, desktop);
                }
            } catch (Exception e) {
                log.printMessage(Messages.ErrException, e.getLocalizedMessage());
                // Any lookup failure is reported the same way as a rejection, by returning null.
                return null;
            }
        }
        return poolInfo;
    }

    PoolHelper(HorizonDbCmd cmd, MiniPoolInformation poolInfo) {
        this.cmd = cmd;
        this.poolInfo = poolInfo;
    }

    /**
     * Returns whether removal was attempted, not whether it succeeded; with the force option no
     * prompt is shown.
     */
    public boolean promptRemoveMachine(String desktop, String machine) throws Exception {
        boolean removeMachine;
        // Ask the user if they're sure they want to remove this machine
        if (cmd.optValueForce) {
            removeMachine = true;
        } else {
            removeMachine = log.confirmAction(
                    "com.solbevo.vdi.horizondbchk.MessageBundle",
                    Messages.PromptRemoveMachine,
                    Messages.ActionYes,
                    machine);
        }

        // If they said yes, remove the machine
        if (removeMachine) {
            removeSingleMachine(desktop, machine);
        }
        return removeMachine;
    }

    public void promptEnableProvisioning() throws Exception {
        // Nothing happens when provisioning is on and no provisioning error is recorded; otherwise
        // enableProvisioning gets the user's answer, so answering no passes false.
        if (poolInfo.isProvisioningEnabled() && StringUtils.isBlank(poolInfo.getProvisioningError())) {
            ;
        } else {
            boolean enable;

            if (cmd.optValueForce) {
                enable = true;
            } else {
                enable = log.confirmAction(
                        "com.solbevo.vdi.horizondbchk.MessageBundle",
                        Messages.PromptEnableProvisioning,
                        Messages.ActionYes,
                        poolInfo.getName());
            }

            poolInfo.enableProvisioning(enable);
        }
    }

    /**
     * Skipped only when the pool was already disabled before promptDisablePool ran and modified is
     * false; in every other case the user is asked, and answering no calls
     * disableDesktopAndPool(true), leaving the pool disabled.
     */
    public void promptEnablePool(boolean modified) throws Exception {
        // If we disabled this pool before, reenable it
        if (poolWasDisabled && !modified) {
            ;
        } else {
            boolean enable;

            if (cmd.optValueForce) {
                enable = true;
            } else {
                enable = log.confirmAction(
                        "com.solbevo.vdi.horizondbchk.MessageBundle",
                        Messages.PromptEnableDesktopPool,
                        Messages.ActionYes,
                        poolInfo.getName());
            }

            poolInfo.disableDesktopAndPool(!enable);
        }
    }

    public boolean promptDisablePool() throws Exception {
        // Starts true so that an already disabled pool is reported as disabled without prompting.
        boolean disable = true;

        // If this pool is already disabled, don't worry about it.
        poolWasDisabled = poolInfo.isDisabled();
        // The flag is recorded before any change, so it describes the pool's state as it was on
        // entry.
        if (poolWasDisabled) {
            ;
        } else {
            if (cmd.optValueForce) {
                disable = true;
            } else {
                disable = log.confirmAction(
                        "com.solbevo.vdi.horizondbchk.MessageBundle",
                        Messages.PromptDisableDesktopPool,
                        Messages.ActionYes,
                        poolInfo.getName());
            }

            if (disable) {
                poolInfo.disableDesktopAndPool(true);
            }
        }
        return disable;
    }

    /**
     * Given the desktop and machine name, remove that machine
     *
     * @param desktop
     * @param machine
     * @throws Exception
     */
    public int removeSingleMachine(String desktop, String machine) throws Exception {
        MiniDesktopTracker tracker = MiniDesktopTracker.getInstance();

        // get the information about this virtual machine
        MiniVmInformation vmInfo = tracker.getMachineInfoByName(machine);
        // Stays true when the LDAP record is missing or incomplete or its pool cannot be found;
        // only MachineHelper.removeMachine can set it to false and so skip the by-name fallback.
        boolean fDeleteByName = true;
        if (vmInfo == null) {
            log.printMessage(Messages.MsgLDAPDataNotFound, machine);
        } else if (StringUtils.isEmpty(vmInfo.getPoolDn()) || StringUtils.isEmpty(vmInfo.getMoid()) || StringUtils.isEmpty(vmInfo.getVmPath())) {
            log.printMessage(Messages.MsgLDAPDataIncomplete, machine);
        } else {
            //If we have LDAP data for the machine, we need to remove the machine from LDAP and VC, then clean up
            MiniPoolInformation poolInfo = tracker.getPoolInformation(vmInfo.getPoolDn());
            if (poolInfo == null) {
                log.printMessage(Messages.ErrFailedToFindPool, desktop);
            } else {
                MachineHelper helper = new MachineHelper(this.cmd, poolInfo, vmInfo);
                fDeleteByName = helper.removeMachine();
            }
        }
        // We were unable to delete by looking up the database, search VC to find this machine specifically
        if (fDeleteByName) {
            //If we don't have LDAP data for the machine, we need to remove machine from VC specifically.
            MiniPoolInformation poolInfo = tracker.getPoolByName(desktop);
            log.printMessage(Messages.MsgRemovingByName);
            // The fallback finds the pool by the desktop name given, not by the record's pool DN,
            // and builds the path by plain concatenation: a folder of "/vms/PoolA/" and machine
            // "m01" give "/vms/PoolA/m01".
            if (poolInfo == null) {
                log.printMessage(Messages.ErrFailedToFindPool, desktop);
            } else {
                String vmPath = poolInfo.getVmFolder() + machine;
                // vmInfo may be null here, in which case MachineHelper skips the delete-machine
                // scripts after the by-name removal.
                MachineHelper helper = new MachineHelper(this.cmd, poolInfo, vmInfo);
                helper.removeMachineByName(vmPath, machine);
            }
        }
        // Always returns 0; results are only reported through the log.
        return 0;
    }

    /**
     * Returns a list of machines that are in error state
     *
     * @return
     * @throws Exception
     */
    public static HashMap<String, List<MiniVmInformation>> getErrorMachines() throws Exception {
        MiniDesktopTracker tracker = MiniDesktopTracker.getInstance();

        HashMap<String, List<MiniVmInformation>> errorMachineMap = new HashMap<>();

        int machineErrors = 0;
        log.printMessage(Messages.MsgCheckingForMachineErrors);
        try (HorizonDbLog.Indent i = log.indent()) {
            try {

                // check for machines in error state
                for (MiniVmInformation vmInfo : tracker.getAllMachines()) {
                    String poolDn = vmInfo.getPoolDn();
                    MiniPoolInformation poolInfo = tracker.getPoolInformation(poolDn);
                    if (poolInfo == null) {
                        log.printMessage(Messages.ErrFailedToFindPool, poolDn);
                    } else {
                        MiniVCDriver vcDriver = poolInfo.getDriver();
                        // The set of VM MOIDs known to the pool's vCenter driver is fetched inside
                        // the loop, once for each machine.
                        Set<String> moids = vcDriver.getAllVmMoids();
                        VM.VmState state = vmInfo.getVmState();
                        boolean missing = false;
                        // A machine with an empty MOID is never treated as missing, so only its
                        // state can mark it as an error.
                        if (StringUtils.isNotEmpty(vmInfo.getMoid())) {
                            missing = !moids.contains(vmInfo.getMoid());
                        }
                        // A machine is collected when vCenter lacks its MOID or its state is
                        // CLONINGERROR or ERROR; lists are created lazily per pool DN.
                        if (missing || state == VM.VmState.CLONINGERROR || (state == VM.VmState.ERROR)) {
                            List<MiniVmInformation> poolErrorVms = errorMachineMap.get(poolDn);
                            if (poolErrorVms == null) {
                                poolErrorVms = new ArrayList<>();
                                errorMachineMap.put(poolDn, poolErrorVms);
                            }
                            // The missing flag is written only on collected machines, and other
                            // records keep whatever flag they had.
                            vmInfo.setMissing(missing);
                            poolErrorVms.add(vmInfo);
                            machineErrors++;
                        }
                    }
                }
                // Logs the total machine count and the number of pools, for example three error
                // machines spread over two pools log 3 and 2.
                log.printMessage(Messages.MsgMachineErrorCount, machineErrors, errorMachineMap.size());
            } catch (Exception e) {
                // An exception ends the scan, and the map built so far is still returned.
                log.printMessage(Messages.ErrException, e.getLocalizedMessage());
            }
        }
        return errorMachineMap;
    }

    /**
     * Try connecting to the vcenter
     *
     * @return
     */

    public boolean checkConnectivity() {
        // ok becomes false when getServiceConnection returns null or throws; only the exception
        // case is logged here.
        boolean ok = true;
        MiniVCDriver vcDriver = this.poolInfo.getDriver();
         
        // try to create a connection to vcenter
        log.printMessage(Messages.MsgCheckingConnectivity);
        try (HorizonDbLog.Indent i = log.indent()) {
            try {
                ServiceConnection25 serviceConnection = vcDriver.getServiceConnection();
                if (serviceConnection == null) {
                    ok = false;
                }
            } catch (Exception e) {
                log.printMessage(Messages.ErrException, e.getLocalizedMessage());
                ok = false;
            }
        }
        return ok;
    }
}
