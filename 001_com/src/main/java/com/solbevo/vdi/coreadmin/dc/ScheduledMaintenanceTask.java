package com.solbevo.vdi.coreadmin.dc;

/**
 * Puts a machine into, or takes it out of, maintenance mode on its vCenter. The desktop controller
 * registers its implementation with {@link ScheduledMaintenanceTaskBuilder#register}; other
 * components submit requests through {@link ScheduledMaintenanceTaskBuilder#submit}.
 */
public interface ScheduledMaintenanceTask {

    /**
     * @param machineDn normalized DN of the machine
     * @param vcDn DN of the vCenter the machine's pool uses
     * @param enter true to enter maintenance mode, false to leave it
     */
    void submit(String machineDn, String vcDn, boolean enter) throws ScheduledMaintenanceTaskException;

    /**
     * A maintenance request could not be taken.
     */
    class ScheduledMaintenanceTaskException extends Exception {
        private static final long serialVersionUID = 1L;

        public ScheduledMaintenanceTaskException(String message) {
            super(message);
        }

        public ScheduledMaintenanceTaskException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Holds the registered implementation.
     */
    final class ScheduledMaintenanceTaskBuilder {

        private static volatile ScheduledMaintenanceTask instance;

        private ScheduledMaintenanceTaskBuilder() {
        }

        public static void register(ScheduledMaintenanceTask task) {
            instance = task;
        }

        /**
         * Fails when no implementation has been registered in this process.
         */
        public static void submit(String machineDn, String vcDn, boolean enter)
                throws ScheduledMaintenanceTaskException {
            ScheduledMaintenanceTask task = instance;
            if (task == null) {
                throw new ScheduledMaintenanceTaskException("No maintenance task handler registered");
            }
            task.submit(machineDn, vcDn, enter);
        }
    }
}
