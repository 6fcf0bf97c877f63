package com.solbevo.vdi.commonutils;

import com.solbevo.vdi.logger.Logger;

/**
 * The profiling log: timings of operations, one line each, in a logger of its own
 * ("profiling." + class name) so they can be switched on separately.
 */
public final class ProfilingLog {

    public static final String PREFIX = "profiling.";

    private ProfilingLog() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(PREFIX + clazz.getName());
    }

    /**
     * @return the name of an operation qualified by its kind, e.g. "runTheOp@PendingOperation[Clone]"
     */
    public static String operationName(String operation, String qualifier) {
        return qualifier == null ? operation : operation + "[" + qualifier + "]";
    }

    /**
     * @return a profiling line: "operation key=value took=Nms"
     */
    public static String message(String operation, String key, String value, long durationMillis) {
        return operation + " " + key + "=" + value + " took=" + durationMillis + "ms";
    }
}
