package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.mfwj.PropertyBag;

/**
 * Interface implemented by all monitor classes so that we can have different monitors to monitor different properties.
 *
 */
public interface Monitor {

    /**
     * Shared string values that monitors write into their output. MonitorUtil returns
     * UNKNOWN_VALUE when tracker data is absent.
     */
    public static final String HEALTH_LAST_UPDATE_TIME = "HEALTH_LAST_UPDATE_TIME";

    public static final String ERROR_VALUE = "ERROR";

    public static final String UNKNOWN_VALUE = "UNKNOWN";

    public static final String TRUE_VALUE = "true";

    public static final String FALSE_VALUE = "false";

    /**
     * Each monitor reports through a PropertyBag, which may be empty.
     */
    PropertyBag toPropertyBag();

}
