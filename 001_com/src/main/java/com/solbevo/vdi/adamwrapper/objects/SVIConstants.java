package com.solbevo.vdi.adamwrapper.objects;

/**
 * Values of the composer (SVI) and instant clone operations run on pools and machines. They are
 * stored by name.
 */
public final class SVIConstants {

    private SVIConstants() {
    }

    /**
     * Operation scheduled on a machine.
     */
    public enum SviOperation {
        refresh, archive, pushImage, restart, powerOn, powerOff, shutdown, finalize, tagging, ngvcSnapshot,
        attachUdd, detachUdd
    }

    /**
     * When a scheduled operation may run on a machine in use.
     */
    public enum SviOperationPolicy {
        immediate, nextLogoff
    }

    /**
     * Progress of the operation of a machine.
     */
    public enum SviOperationStatus {
        undefined, create, scheduled, standby, progressing, holding, cancelling, completed, fault
    }
}
