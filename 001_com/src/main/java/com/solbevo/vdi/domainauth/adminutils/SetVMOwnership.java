package com.solbevo.vdi.domainauth.adminutils;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.domainauth.DomainAuthOperation;

// wraps the AdminUtils function as a fail fast
// operation that can be tryed multiple times
public class SetVMOwnership extends DomainAuthOperation<AdminException>{
   
    // the arguments are kept so that
    // the operation can be re-tryed many times.
    private String sid;
    private String desktopId;
    private String machineName;
    private String vmMoid;
    private boolean removeAssignment;
    
    /**
     * moId comes last here and is stored as vmMoid, which is also passed last to updateOwner.
     */
    public SetVMOwnership(VDIContext ctx, String sid, String desktopId, String machineName, boolean removeAssignment,
       String moId){
        super(ctx);
        this.sid = sid; 
        this.desktopId = desktopId;
        this.machineName = machineName;
        this.removeAssignment = removeAssignment;
        this.vmMoid = moId;
    }

    // main operation of our class
    @Override
    public void doOperation(boolean finalAttempt) throws AdminException {
        // Every retry sends the same constructor values. Only the context tokens are read again,
        // so a newly created secondary context is included.
        AdminUtils.updateOwner(null, this.sid, null, this.desktopId, this.machineName, this.removeAssignment, ctx.getUserContextToken(), ctx.getSecondaryContextTokens(), this.logAllErrorsAsInfo || (!finalAttempt), this.vmMoid);
    }
}
