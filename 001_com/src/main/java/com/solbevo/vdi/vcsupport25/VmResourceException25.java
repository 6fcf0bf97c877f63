/*
 * Exception subtype that VmException25.fromFault returns for InsufficientResourcesFault; it is
 * also the parent of the graphics resource exception.
 */
package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.MethodFault;

public class VmResourceException25 extends VmException25 {

	private static final long serialVersionUID = 1L;

	public VmResourceException25(String msg) {
        super(msg);
    }
    
    public VmResourceException25(String message, MethodFault fault) {
    	super(message, fault);
    }
}
