/*
 * Runnable that updates one user's FSP from a shared, reference-counted user context, holding its
 * own reference from construction until run ends.
 */
package com.solbevo.vdi.common.fsp;

import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.commonutils.RefCount;
import com.solbevo.vdi.logger.Logger;

/**
 * Updates the FSP of the user held by a reference counted user context.
 * 
 */
public class UpdateUserCtxFSPRequest implements Runnable {
    private static final Logger LOG = Logger.getLogger(UpdateUserCtxFSPRequest.class);
    private RefCount<UserContext> refCountedUserContext;

    public UpdateUserCtxFSPRequest(RefCount<UserContext> refCountedUserContext) {
        this.refCountedUserContext = refCountedUserContext;
        // Taking a reference here keeps the context alive while the request waits in a queue. If
        // run is never called, whoever built the request must release it.
        this.refCountedUserContext.incRef();
    }

    @Override
    public void run() {
        // The finally releases that reference exactly once, whether the context is gone, the SID
        // lookup fails or the update throws.
        try {
            UserContext ctx = this.refCountedUserContext.get();
            if (ctx != null) {
                LOG.trace("Received FSP update request for: " + ctx.getUserDisplayName());
                // Start fsp update
                String sid = null;
                try {
                    // A SID lookup failure is logged and skips the update instead of ending the
                    // run.
                    sid = ctx.getUserSID();
                }
                catch (WinAuthException e) {
                    String errorMsg = "Error getting SID for FSP update for " + ctx.getUserDisplayName();            
                    LOG.error(errorMsg + ":" + e);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(errorMsg + ":" + e, e);
                    }                    
                }
                if (sid != null) {
                    try {
                        // The update is passed the SID and the context's getUserCtxCopy result; an
                        // AdminException is only logged.
                        AdminUtils.updateSingleUserFSP(null, sid, false, ctx.getUserCtxCopy(), null, false);
                    }
                    catch (AdminException e) {
                        String errorMsg = "Error updating FSP for SID " + sid;            
                        LOG.error(errorMsg + ":" + e);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(errorMsg + ":" + e, e);
                        }
                    }
                }                
            }
        } finally {
            // Decrement the usage count on refCountedUserContext
            RefCount.decRef(this.refCountedUserContext);
        }
    }
}
