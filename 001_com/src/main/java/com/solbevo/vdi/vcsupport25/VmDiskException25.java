package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.MethodFault;

/**
 * Created by fromFault when a datastore has no space left, keeping the fault.
 */
public class VmDiskException25 extends VmException25 {

	private static final long serialVersionUID = 1L;

	public VmDiskException25(String msg) {
    	super(msg);
    }

    public VmDiskException25(String msg, MethodFault fault) {
    	super(msg, fault);
    }
}
