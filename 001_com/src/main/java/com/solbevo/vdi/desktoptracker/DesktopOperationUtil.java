/*
 * Runs a reset or restart of a desktop virtual machine, given by its DN, through the tracker's
 * default control provider.
 */
package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.sessionclientapi.DesktopOperationType;

/**
 * Services for dealing with in agent session desktop operations
 */
public class DesktopOperationUtil {

    public static void executeOperation(DesktopOperationType operation, String vmDN) throws Exception {

        IVMControlProvider controller = DesktopTracker.getDefaultControlProvider();

        // A missing provider throws before the operation type is even checked.
        if (controller == null) {
            throw new Exception("Connection server has not started properly");
        }

        // Only RESET and RESTART are handled; any other operation type throws.
        switch (operation) {
            case RESET:
                controller.resetVm(vmDN, false);
                break;
            case RESTART:
                controller.restartVm(vmDN, false);
                break;
            default:
                throw new Exception("Desktop Operation Type not supported. ");
        }
    }
}
