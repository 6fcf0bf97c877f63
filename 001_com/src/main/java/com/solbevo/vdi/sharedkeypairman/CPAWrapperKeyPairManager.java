package com.solbevo.vdi.sharedkeypairman;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;

/**
 * Each method sends one command to the CPAKeyManager queue and waits for its reply. Every method
 * except the scenario query turns a nonzero result into a SharedKeyPairException whose message is
 * the command name plus the formatted error.
 */
public class CPAWrapperKeyPairManager {
	private static final Logger log = Logger
			.getLogger(CPAWrapperKeyPairManager.class);

	// Queue name of the key pair manager
	private static final String CPAKEYMGR_QUEUE_NAME = "CPAKeyManager";
	
	// message handler command names
	private static final String CMD_CPA_INIT = "InitCPAKeyPair";
	private static final String CMD_CPA_CLEAR = "ClearCPAKeyPair";
	private static final String CMD_CPA_ROTATE = "RotateCPAKeyPair";
	private static final String CMD_CPA_PUBLISH = "PublishToGlobalLdap";
	private static final String CMD_CPA_DIAG = "diag";

	// input parameter to CPAKeyManager RotateCPAKeyPair message handler command
	private static final String KEYS_TO_RETAIN = "keysToRetain";

	// output parameter from CPAKeyManager diag message handler command
	private static final String SCENARIO = "Scenario";

	/**
	 * Initialize CPA wrapping key
	 * 
	 * @throws SharedKeyPairException
	 */
	public static void cpaWrappingKeyInit() throws SharedKeyPairException {

		PropertyBag msg = new PropertyBag();
		PropertyBag response = new PropertyBag();

		int result = MessageHandler.SendMsg(CPAKEYMGR_QUEUE_NAME,
				CMD_CPA_INIT, msg, response);
		if (result != 0) {
			throw new SharedKeyPairException(CMD_CPA_INIT + ": "
					+ response.formatError(result));
		}
	}

	/**
	 * Rotate CPA wrapping key
	 * 
	 * @param retainLatestKeyPair
	 *            Number of keys to retain during rotation
	 * @throws SharedKeyPairException
	 */
	public static void cpaWrappingKeyRotate(int retainLatestKeyPair)
			throws SharedKeyPairException {

		PropertyBag msg = new PropertyBag();
		PropertyBag response = new PropertyBag();
		// The count is passed on unchecked, so the key manager alone decides what zero or a
		// negative value means.
		msg.addInt(KEYS_TO_RETAIN, retainLatestKeyPair);

		int result = MessageHandler.SendMsg(CPAKEYMGR_QUEUE_NAME,
				CMD_CPA_ROTATE, msg, response);
		if (result != 0) {
			throw new SharedKeyPairException(CMD_CPA_ROTATE + ": "
					+ response.formatError(result));
		}
	}

	/**
	 * Publish CPA wrapping key to global LDAP
	 * 
	 * @throws SharedKeyPairException
	 */
	public static void cpaWrappingKeyPublish() throws SharedKeyPairException {

		PropertyBag msg = new PropertyBag();
		PropertyBag response = new PropertyBag();

		int result = MessageHandler.SendMsg(CPAKEYMGR_QUEUE_NAME,
				CMD_CPA_PUBLISH, msg, response);
		if (result != 0) {
			throw new SharedKeyPairException(CMD_CPA_PUBLISH + ": "
					+ response.formatError(result));
		}
	}

	/**
	 * Clear CPA wrapping key
	 * 
	 * @throws SharedKeyPairException
	 */
	public static void cpaWrappingKeyClear() throws SharedKeyPairException {

		PropertyBag msg = new PropertyBag();
		PropertyBag response = new PropertyBag();

		int result = MessageHandler.SendMsg(CPAKEYMGR_QUEUE_NAME,
				CMD_CPA_CLEAR, msg, response);
		if (result != 0) {
			throw new SharedKeyPairException(CMD_CPA_CLEAR + ": "
					+ response.formatError(result));
		}
	}

	/**
	 * Query CPA wrapping key pair scenario
	 * 
	 * @return the scenario reported by the key manager, or 0 on failure
	 */
	public static int cpaWrappingKeyPairScenario() {

		PropertyBag request = new PropertyBag();
		PropertyBag reply = new PropertyBag();

		int result = MessageHandler.SendMsg(CPAKEYMGR_QUEUE_NAME,
				CMD_CPA_DIAG, request, reply);

		// A failed query is logged only at debug level and reported as 0, so callers cannot tell a
		// failure from a reply that reports scenario 0.
		if (result != 0) {
			log.debug("An exception occurred in CMD_CPA_DIAGRAM : "
					+ reply.formatError(result));
			return 0;
		}
		// A reply without a Scenario entry also yields 0.
		int status = reply.getInt(SCENARIO, 0);
		return status;
	}

}
