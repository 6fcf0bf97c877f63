package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.MethodFault;

/**
 * Created by fromFault for configuration and customization faults, which it keeps.
 */
public class VmConfigException25 extends VmException25 {

	private static final long serialVersionUID = 1L;

	public VmConfigException25(String msg) {
    	super(msg);
    }

    public VmConfigException25(String msg, MethodFault fault) {
    	super(msg, fault);
    }
}
