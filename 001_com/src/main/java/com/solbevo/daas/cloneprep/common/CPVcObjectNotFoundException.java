package com.solbevo.daas.cloneprep.common;

import com.solbevo.daas.cloneprep.service.Fault;

/**
 * The vCenter object (for example a VM moid) no longer exists.
 */
public class CPVcObjectNotFoundException extends CPVcSubsystemException {
    private static final long serialVersionUID = 1L;

    public CPVcObjectNotFoundException(String message) {
        super(message);
        setFaultType(Fault.FaultType.ENTITY_NOT_FOUND);
    }
}
