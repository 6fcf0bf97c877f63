/*
 * Exception subtype that VmException25.fromFault returns for a FileLocked fault, with "File
 * locked: " placed before the message.
 */
package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.MethodFault;

public class VmFileLockedException25 extends VmException25 {

	private static final long serialVersionUID = 1L;

	public VmFileLockedException25(String msg) {
    	super(msg);
    }

    public VmFileLockedException25(String msg, MethodFault fault) {
    	super(msg, fault);
    }
}
