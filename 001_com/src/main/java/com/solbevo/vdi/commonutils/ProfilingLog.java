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

    /**
     * Starts timing an operation on the given item, e.g. an LDAP search of a filter in a
     * container.
     */
    public static Message beginMessage(String operation, String key, String value) {
        return new Message(operation, key, value);
    }

    /**
     * One timed operation: started when made, written to a profiling logger when finished.
     */
    public static final class Message {
        private final String operation;
        private final String key;
        private final String value;
        private final long start = System.currentTimeMillis();

        private Message(String operation, String key, String value) {
            this.operation = operation;
            this.key = key;
            this.value = value;
        }

        /**
         * Writes the operation with the time it took to the given logger, at debug level.
         */
        public void finishAndLog(Logger logger) {
            if (logger.isDebugEnabled()) {
                logger.debug(message(operation, key, value, System.currentTimeMillis() - start));
            }
        }
    }
}
