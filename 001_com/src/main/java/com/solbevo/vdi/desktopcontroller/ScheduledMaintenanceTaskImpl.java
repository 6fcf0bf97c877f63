package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.coreadmin.dc.ScheduledMaintenanceTask;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;

/**
 * The desktop controller's side of scheduled maintenance: puts a managed machine into maintenance
 * (no new sessions go to it while e.g. its agent is upgraded) and takes it out again, through the
 * driver of the vCenter its pool uses.
 */
public class ScheduledMaintenanceTaskImpl implements ScheduledMaintenanceTask {

    private static final Logger log = Logger.getLogger(ScheduledMaintenanceTaskImpl.class);

    /**
     * Makes this the handler of maintenance requests in this process.
     */
    public static void register() {
        ScheduledMaintenanceTaskBuilder.register(new ScheduledMaintenanceTaskImpl());
    }

    @Override
    public void submit(String machineDn, String vcDn, boolean enter) throws ScheduledMaintenanceTaskException {
        VirtualCenterDriver driver = PoolManager.GetPoolManager().GetVirtualCenterDriver(vcDn);
        if (driver == null) {
            throw new ScheduledMaintenanceTaskException("No driver for vCenter " + vcDn);
        }
        MachineInformation machine = DesktopTracker.getInstance().getMachineInfoByNormalisedDn(machineDn);
        if (!(machine instanceof VmInformation)) {
            throw new ScheduledMaintenanceTaskException("No managed machine " + machineDn);
        }
        VmInformation vm = (VmInformation) machine;
        try {
            if (enter) {
                log.debug("Putting machine {} into maintenance", machineDn);
                vm.publishStateChangeForced(VmInformation.VmState.MAINTENANCE);
            } else if (vm.getState() == VmInformation.VmState.MAINTENANCE) {
                log.debug("Taking machine {} out of maintenance", machineDn);
                vm.publishStateChangeForced(VmInformation.VmState.READY);
            }
        } catch (Exception e) {
            throw new ScheduledMaintenanceTaskException("Cannot change the maintenance state of " + machineDn, e);
        }
    }
}
