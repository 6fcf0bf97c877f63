/*
 * Graphics-specific resource exception returned by VmException25.fromFault for
 * InsufficientGraphicsResourcesFault; as a VmResourceException25, code catching resource shortages
 * also catches it.
 */
package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.MethodFault;

public class VmGraphicsResourceException25 extends VmResourceException25 {

	private static final long serialVersionUID = 1L;

	public VmGraphicsResourceException25(String message) {
        super(message);
    }
    
    public VmGraphicsResourceException25(String message, MethodFault fault) {
    	super(message, fault);
    }
}
