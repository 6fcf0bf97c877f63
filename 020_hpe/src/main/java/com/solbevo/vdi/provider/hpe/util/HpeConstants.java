/*
 * Gathers fixed values for the VM provider: accepted versions, KVM provisioning and zone types,
 * power states, paging defaults, process codes, power-operation names, and the wait limits for
 * power operations.
 */
package com.solbevo.vdi.provider.hpe.util;

import java.time.Duration;
import java.util.List;

/**
 * Constants for the HPE VME provider.
 */
public final class HpeConstants {

    private HpeConstants() {}

    /**
     * List.of gives an unmodifiable list, so adding or removing a version at runtime throws
     * UnsupportedOperationException.
     */
    public static final List<String> SUPPORTED_VERSIONS = List.of("8.0.11", "8.0.13");
    /**
     * Provisioning type for creating VMs (KVM hypervisor).
     */
    public static final String KVM_PROVISIONING_TYPE = "kvm";

    /**
     * Zone type for standard zones.
     */
    public static final String KVM_ZONE_TYPE = "standard";

    /**
     * VM power state values.
     */
    public static final String POWER_STATE_ON = "ON";
    public static final String POWER_STATE_OFF = "OFF";

    /**
     * Default pagination values.
     */
    public static final int DEFAULT_PAGE_SIZE = 25;
    public static final int DEFAULT_PAGE = 0;

    /**
     * Virtual Machine Events
     */
    public static final String START_PROCESS_CODE = "startup";
    public static final String STOP_PROCESS_CODE = "shutdown";
    public static final String RESTART_PROCESS_CODE = "restart";

    public static final String POWER_ON_OPERATION = "power on";
    public static final String POWER_OFF_OPERATION = "power off";
    public static final String RESTART_OPERATION = "restart";
    public static final String SHUTDOWN_OPERATION = "shutdown";
    public static final String RESET_OPERATION = "reset";

    /**
     * Paired with the two-second interval below, a five-minute wait allows about 150 checks (300 s
     * / 2 s).
     */
    public static final Duration POWER_OP_TIMEOUT = Duration.ofMinutes(5);
    public static final Duration POWER_OP_INTERVAL = Duration.ofSeconds(2);
    public static final String COMPLETE_STATUS = "complete";

}
