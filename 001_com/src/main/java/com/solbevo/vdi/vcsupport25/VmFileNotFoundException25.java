/*
 * Exception subtype that VmException25.fromFault returns for a FileNotFound fault, with "File Not
 * Found: " placed before the message.
 */
package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.MethodFault;

public class VmFileNotFoundException25 extends VmException25 {

	private static final long serialVersionUID = 1L;

	public VmFileNotFoundException25(String msg) {
    	super(msg);
    }

    public VmFileNotFoundException25(String msg, MethodFault fault) {
    	super(msg, fault);
    }
}
