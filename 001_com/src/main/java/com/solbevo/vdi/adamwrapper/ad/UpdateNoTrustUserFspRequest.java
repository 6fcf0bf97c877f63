/*
 * Runnable that refreshes one user's foreign security principal entry by calling
 * updateSingleUserOrGroupFsp without forcing, so the entry is rewritten only when it is missing or
 * its sync token is out of date.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.logger.Logger;

public class UpdateNoTrustUserFspRequest implements Runnable {
    private static final Logger LOG = Logger.getLogger(UpdateNoTrustUserFspRequest.class);

    private VDIContext vdiContext;
    private String userSid;

    public UpdateNoTrustUserFspRequest(VDIContext vdiContext, String userSid) {
        this.vdiContext = vdiContext;
        this.userSid = userSid;
    }

    @Override
    public void run() {
        // A null SID makes the run a no-op. The boolean result is discarded, and any exception is
        // logged without being rethrown, so nothing escapes run().
        if (userSid != null) {
            LOG.debug("Received No Trust FSP update request for: " + userSid);
            try {
                NoTrustFspUtil.getInstance().updateSingleUserOrGroupFsp(vdiContext, userSid, false);
            } catch (Exception e) {
                String errorMsg = "Error updating No Trust FSP for SID " + userSid;

                LOG.error(errorMsg + ":" + e);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(errorMsg + ":" + e, e);
                }
            }
        }
    }

}
