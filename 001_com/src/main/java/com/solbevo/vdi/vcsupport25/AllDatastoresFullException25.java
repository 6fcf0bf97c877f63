package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.MethodFault;

/**
 * Raised when no datastore of a pool has room for another VM.
 */
public class AllDatastoresFullException25 extends VmException25 {

	private static final long serialVersionUID = 1L;

	public AllDatastoresFullException25(String msg) {
    	super(msg);
    }

    public AllDatastoresFullException25(String msg, MethodFault fault) {
    	super(msg, fault);
    }
}
