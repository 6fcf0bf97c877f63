/*
 * Follows status callbacks for one VC service URL and reports it usable only after it has stayed
 * UP through a 90-second grace period. Callbacks for other URLs, compared case-insensitively, are
 * ignored. Both methods are synchronized over the shared status and timestamp.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceStatusListener;

public class VCServiceStatusListener
		implements ServiceStatusListener {

	protected static final Logger log = Logger.getLogger(VCServiceStatusListener.class);
	private static final long VC_STABILIZING_GRACE_PERIOD = 90000;

	private Status vcStatus = Status.STATUS_UNKNOWN;
	private long vcFirstUpTimestamp;
	private final String vcServiceUrl;

	public VCServiceStatusListener(String vcServiceUrl) {
		this.vcServiceUrl = vcServiceUrl;
	}

	@Override
	public synchronized void setStatus(String serviceUrl, Status status, String description,
			Object context) {
		if (serviceUrl.equalsIgnoreCase(vcServiceUrl)) {
			if (vcStatus != status) {
				if (vcStatus == Status.STATUS_UP || status == Status.STATUS_UP) {
					if (log.isDebugEnabled()) {
						log.debug(
								"The VC service url: " + serviceUrl + " changed its status from " + vcStatus + " to "
										+ status);
					}
				}
				
				// Only a change into UP restarts the grace clock; repeated UP callbacks do not.
				if (status == Status.STATUS_UP) {
					vcFirstUpTimestamp = System.currentTimeMillis();
				}
		
				vcStatus = status;
			}
		}
	}

	// Up only once the grace period since the last transition to UP has passed
	public synchronized boolean isVCServiceUp() {
		// Example: UP at 0 s reads false at 60 s and true at 90 s; a drop at 100 s followed by UP
		// again at 120 s keeps it false until 210 s.
		return (vcStatus == Status.STATUS_UP) 
				&& ((System.currentTimeMillis() - vcFirstUpTimestamp) >= VC_STABILIZING_GRACE_PERIOD)
				;
	}
	
	@Override
	public String toString() {
		return "VCServiceStatusListener [vcServiceUrl=" + vcServiceUrl + ", vcStatus=" + vcStatus + "]";
	}

}
