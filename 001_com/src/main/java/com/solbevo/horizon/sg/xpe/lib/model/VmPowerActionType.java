package com.solbevo.horizon.sg.xpe.lib.model;

import com.solbevo.horizon.sg.xpe.model.VmTask;

import lombok.RequiredArgsConstructor;

/**
 * A v4 VM power action: the task operation it reports and the "$actions/&lt;route&gt;" segment
 * of its URL.
 */
@RequiredArgsConstructor
public enum VmPowerActionType {
    POWER_ON(VmTask.VmOperation.POWER_ON, "power-on"),
    POWER_OFF(VmTask.VmOperation.POWER_OFF, "power-off");

    public final VmTask.VmOperation operation;
    public final String route;
}
