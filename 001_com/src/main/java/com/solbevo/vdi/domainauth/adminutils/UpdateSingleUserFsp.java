package com.solbevo.vdi.domainauth.adminutils;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.domainauth.DomainAuthOperation;

// wraps the AdminUtils function as a fail fast
// operation that can be tryed multiple times

// errors of attempts other than the final one
// are logged at a lower priority
public class UpdateSingleUserFsp extends DomainAuthOperation<AdminException>{
   
    // the arguments are kept so that
    // the operation can be re-tryed many times.
    private String sid;
    private boolean forceUpdate;
    
    /**
     * The values are fixed at construction, so every retry repeats the same update.
     */
    public UpdateSingleUserFsp(VDIContext ctx, String sid, boolean forceUpdate){
        super(ctx);
        this.sid = sid; 
        this.forceUpdate = forceUpdate;
    }

    // main operation of our class
    @Override
    public void doOperation(boolean finalAttempt) throws AdminException {
        // Secondary context tokens are read again per attempt. Lower-priority logging is on except
        // on the final attempt, unless logAllErrorsAsInfo is set.
        AdminUtils.updateSingleUserFSP(null, this.sid, this.forceUpdate, ctx.getUserContextToken(), ctx.getSecondaryContextTokens(), this.logAllErrorsAsInfo || (!finalAttempt));
    }
}
