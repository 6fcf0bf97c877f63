package com.solbevo.vdi.domainauth;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;

// represents code that can be executed in a fail fast
// mode where exceptions can be raised and re-tryed
//
public abstract class DomainAuthOperation<T extends Exception> {

    protected VDIContext ctx;               // the context we run in
    /**
     * Subclasses pass this to their calls as the flag for lower-priority logging.
     */
    protected boolean logAllErrorsAsInfo;   // by default we only log the terminal error operation

    /**
     * When true, errors are logged at lower priority even on the final attempt.
     */
    public DomainAuthOperation(VDIContext ctx, boolean logAllErrorsAsInfo) {
        this.ctx = ctx;
        this.logAllErrorsAsInfo = logAllErrorsAsInfo;
    }

    public DomainAuthOperation(VDIContext ctx) {
        // by default only errors of the final attempt
        // are logged at full level
        this(ctx, false);
    }

    // performs the work; finalAttempt tells whether this is the last try
    public abstract void doOperation(boolean finalAttempt) throws T;
}
