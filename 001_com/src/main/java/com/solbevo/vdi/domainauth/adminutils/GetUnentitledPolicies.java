package com.solbevo.vdi.domainauth.adminutils;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminPolicyInfo;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.domainauth.DomainAuthOperation;

import java.util.Collections;
import java.util.List;

// wraps the AdminUtils function as a fail fast
// operation that can be tryed multiple times

// errors of attempts other than the final one
// are logged at a lower priority
public class GetUnentitledPolicies extends DomainAuthOperation<AdminException>{
   
    /**
     * Stays null until an attempt completes without throwing.
     */
    private List<AdminPolicyInfo> results; // the unentitled policies found
    
    public GetUnentitledPolicies(VDIContext ctx){
        super(ctx);
    }

    // main operation of our class
    @Override
    public void doOperation(boolean finalAttempt) throws AdminException {
        // Secondary context tokens are read again on each attempt, so a context created by the
        // retry loop is used on the next try. Lower-priority logging is on for every non-final
        // attempt.
        this.results = AdminUtils.getUnentitledPolicies(null, ctx.getUserContextToken(), ctx.getSecondaryContextTokens(), this.logAllErrorsAsInfo || (!finalAttempt));
    }
    
    // get the final outcome
    public List<AdminPolicyInfo> getResults(){
        // Null means no attempt has succeeded. An empty list is returned instead.
        if (this.results == null){
            return Collections.emptyList();
        } else {
            return this.results;
        }
    }       
}
