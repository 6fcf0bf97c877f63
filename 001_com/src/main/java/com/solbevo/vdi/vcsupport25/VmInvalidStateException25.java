/*
 * Exception subtype that VmException25.fromFault returns for InvalidState faults that match none
 * of the more specific branches checked before it.
 */
package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.MethodFault;

public class VmInvalidStateException25 extends VmException25 {

    	private static final long serialVersionUID = 1L;

	public VmInvalidStateException25(String msg) {
    	super(msg);        
    }

    public VmInvalidStateException25(String msg, MethodFault mf) {
    	super(msg, mf);
    }
    
}
