package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.MethodFault;

/**
 * Raised when the disposable (throw-away) disk of a VM cannot be reconfigured.
 */
public class VmDisposableDiskReconfigException25 extends VmException25 {

	private static final long serialVersionUID = 1L;

	public VmDisposableDiskReconfigException25(String msg) {
    	super(msg);
    }

    public VmDisposableDiskReconfigException25(String msg, MethodFault fault) {
    	super(msg, fault);
    }
}
