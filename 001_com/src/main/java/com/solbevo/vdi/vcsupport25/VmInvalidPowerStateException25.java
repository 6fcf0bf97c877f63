/*
 * Exception subtype that VmException25.fromFault returns for an InvalidPowerState fault, with
 * "Invalid powerstate: " before the message.
 */
package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.MethodFault;

public class VmInvalidPowerStateException25 extends VmException25 {

	private static final long serialVersionUID = 1L;

	public VmInvalidPowerStateException25(String msg) {
        super(msg);
    }

    public VmInvalidPowerStateException25(String msg, MethodFault fault) {
    	super(msg, fault);
    }
}
