/*
 * Drives a cluster-key service over the "ClusKeyManager" message queue. cmsInit sends an init
 * command, then polls a DIAG command until its Scenario reply equals the ready value, sleeping
 * between two DIAG checks in each round for at most five rounds. It then either returns or throws,
 * unless the skip setting is 1. cmsRegen sends one regenerate command and throws on any nonzero
 * result.
 */
package com.solbevo.vdi.sharedcredman;

import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.concurrent.TimeUnit;

/**
 * Handles interactions with the CMS for cluster key management.
 */
public class ClusterKeyManager {

	private static final Logger log = Logger.getLogger(ClusterKeyManager.class);

	private static final String QUEUE_NAME = "ClusKeyManager";
	private static final String CMD_CMS_INIT = "InitMasterSecret";
	private static final String CMD_CMS_REGEN = "RegenMasterSecret";
	private static final int CMS_READY_SCENARIO = 5;
	/**
	 * Poll interval used when the setting is absent or not positive.
	 */
	private static final long DEFAULT_WAIT_TIME_MILLIS = TimeUnit.SECONDS.toMillis(30);
	private static final String CMD_CMS_DIAG = "DIAG";
	private static final String SCENARIO = "Scenario";
	private static final String NVP_CMS_READY_POLL_INTERVAL_MS = "cs-cms-ready-poll-interval-ms";
	private static final String NVP_SKIP_CMS_KEY_CHECK = "cs-skip-cms-key-check";
	private static final int RETRY_COUNT = 5;

	public static void cmsInit() throws SharedCredException {
		long startTime = TimeUtil.getElapsedTimeMillis();
		int retryCount = 0;
		int scenario = -1;
		boolean cmsReady = false;

		CommonConfigCache configCache = CommonConfigCache.getInstance();
		long pollIntervalMs = configCache.getLongNVP(NVP_CMS_READY_POLL_INTERVAL_MS, DEFAULT_WAIT_TIME_MILLIS);

		// Zero or negative values are replaced, since Thread.sleep rejects negative times and zero
		// would poll without pause.
		if (pollIntervalMs <= 0) {
			log.warn("cmsInit: Invalid NVP {} value {}. Using default {}",
					NVP_CMS_READY_POLL_INTERVAL_MS, pollIntervalMs, DEFAULT_WAIT_TIME_MILLIS);
			pollIntervalMs = DEFAULT_WAIT_TIME_MILLIS;
		}

		// Both bags are reused for every command; the send helpers clear them first so a stale
		// Scenario from an earlier reply is never read.
		PropertyBag request = new PropertyBag();
		PropertyBag response = new PropertyBag();

		do {
			int initResult = sendInitCommand(request, response);
			if (initResult != 0) {
				log.warn("cmsInit: InitMasterSecret command failed ({}), retrying",
						response.formatError(initResult));
			} else {
				int diagResult = sendDiagnosticsCommand(request, response);
				if (diagResult == 0) {
					// A reply without Scenario reads as 0, which counts as not ready.
					scenario = response.getInt(SCENARIO, 0);
					if (scenario == CMS_READY_SCENARIO) {
						cmsReady = true;
						break;
					}
				} else {
					log.debug("cmsInit: DIAG command failed ({}), retrying",
							response.formatError(diagResult));
				}

				// The sleep only happens after a successful init; a failed init goes straight to
				// the next round.
				try {
					// Interruption restores the interrupt flag and stops polling.
					Thread.sleep(pollIntervalMs);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				//checking the scenario again to react faster
				diagResult = sendDiagnosticsCommand(request, response);

				if (diagResult == 0) {
					scenario = response.getInt(SCENARIO, 0);
					if (scenario == CMS_READY_SCENARIO) {
						cmsReady = true;
						break;
					}
				} else {
					log.warn("cmsInit: DIAG command failed ({}), retrying",
							response.formatError(diagResult));
				}
			}
		} while (++retryCount < RETRY_COUNT);

		if (cmsReady) {
			// A successful break skips the increment in the loop condition, so ready in the first
			// round leaves retryCount at 0 and logs 1 attempt.
			log.debug("cmsInit: CMS keys ready in {} attempts, time taken {} ms", retryCount + 1,
					TimeUtil.getElapsedTimeMillis() - startTime);
		} else {
			// Scenario stays -1 if no DIAG ever succeeded; an interrupt leaves retryCount below
			// five.
			String errorMsg = String.format(
					"cmsInit: Failed after %d attempts waiting for CMS keys (last Scenario=%d, expected=%d)",
					retryCount, scenario, CMS_READY_SCENARIO);

			int skipKeysCheck = configCache.getIntNVP(NVP_SKIP_CMS_KEY_CHECK);
			// Only the exact value 1 turns the failure into a logged error and a normal return.
			if (skipKeysCheck == 1) {
				log.error(errorMsg);
				log.debug("cmsInit: Skipping CMS keys readiness check");
			} else {
				log.fatal(errorMsg);
				throw new SharedCredException(errorMsg);
			}
		}
	}

	private static int sendInitCommand(PropertyBag request, PropertyBag response) {
		request.clear();
		response.clear();
		return MessageHandler.SendMsg(QUEUE_NAME, CMD_CMS_INIT, request, response);
	}

	private static int sendDiagnosticsCommand(PropertyBag request, PropertyBag response) {
		request.clear();
		response.clear();
		return MessageHandler.SendMsg(QUEUE_NAME, CMD_CMS_DIAG, request, response);
	}

	public static void cmsRegen() throws SharedCredException {
		PropertyBag request = new PropertyBag();
		PropertyBag response = new PropertyBag();

		// Single attempt with no retry or readiness check.
		int result = MessageHandler.SendMsg(QUEUE_NAME, CMD_CMS_REGEN, request, response);

		if (result != 0) {
			throw new SharedCredException("cmsRegen: " + response.formatError(result));
		}

	}


}
