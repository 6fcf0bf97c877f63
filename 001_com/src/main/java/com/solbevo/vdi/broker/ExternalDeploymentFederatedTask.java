/*
 * Every eight hours, pushes all base64-encoded certificates from its CommonJwtHandler to the
 * external deployments held by ExternalServerHandler, if there are any. startTask registers and
 * starts one instance; each looperContents call does one pass and then waits.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sso.service.impl.CSJwtConfig;
import com.solbevo.vdi.sso.service.impl.CommonJwtHandler;
import com.solbevo.vdi.sso.service.impl.CommonJwtUtil;

import java.util.concurrent.TimeUnit;

/**
 * Pushes signing keys to external deployments on a periodic basis.
 */
public class ExternalDeploymentFederatedTask extends SimpleLooperFederatedTask {
	private static final Logger logger = Logger.getLogger(ExternalDeploymentFederatedTask.class);
	/**
	 * Eight hours is 28,800,000 ms, which fits in an int.
	 */
	private static final int pollIntervalMillis = Math.toIntExact(TimeUnit.HOURS.toMillis(8));
	private final CommonJwtHandler jwtHandler;

	public static void startTask() {
		registerAndStart(new ExternalDeploymentFederatedTask());
	}

	public ExternalDeploymentFederatedTask() {
		jwtHandler = new CommonJwtHandler(CommonJwtUtil.getComputerName(), CSJwtConfig.getCommonJwtConfig());
	}

	@Override
	protected void looperStartup() {
		// nothing needed
	}

	@Override
	protected void looperTeardown() {
		// nothing needed
	}

	@Override
	protected void looperContents() {
		try {
			ExternalServerHandler handler = ExternalServerHandler.getInstance();
			// With no deployments, the certificates are never fetched.
			if (handler.hasExternalDeployments()) {
				handler.pushSigningCertificates(jwtHandler.getAllBase64EncodedCertificates());
			}
		} catch (Exception e) {
			logger.debug("Error during external deployment key exchange", e);
		}
		this.looperWait(pollIntervalMillis);
	}
}
