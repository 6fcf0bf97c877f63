/*
 * Runnable that updates one user's FSP by SID, for work queued by the FSP update task.
 */
package com.solbevo.vdi.common.fsp;

import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.logger.Logger;

import java.util.Set;

public class UpdateUserFSPRequest implements Runnable {
	private static final Logger LOG = Logger.getLogger(UpdateUserFSPRequest.class);
	private final String username;
	private final String domain;
	private final String userSid;
	private final boolean forceUpdate;
	private final Set<String> sids;

	public UpdateUserFSPRequest(String username, String domain, String userSid, Set<String> sids, boolean forceUpdate) {
		this.username = username;
		this.domain = domain;
		this.userSid = userSid;
		this.sids = sids;
		this.forceUpdate = forceUpdate;
	}

	@Override
	public void run() {
		// A request missing the domain or username is dropped without logging, even though the
		// update itself uses only userSid.
		if (this.domain == null || this.username == null) {
			return;
		}
		LOG.debug("Received FSP update request for: " + this.domain + "\\" + this.username);
		// Start fsp update
		try {
			// An AdminException is logged and the run ends normally. Other runtime exceptions
			// propagate out of run to whatever thread executes it.
			AdminUtils.updateSingleUserFSP(null, this.userSid, this.forceUpdate, null, null, false);
		} catch (AdminException e) {
			String errorMsg = "Error updating FSP for SID " + this.userSid;
			LOG.error(errorMsg + ":" + e);
			if (LOG.isDebugEnabled()) {
				LOG.debug(errorMsg + ":" + e, e);
			}
		}
	}
}
