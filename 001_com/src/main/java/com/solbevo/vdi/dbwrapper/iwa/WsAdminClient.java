package com.solbevo.vdi.dbwrapper.iwa;

import com.solbevo.vdi.dbwrapper.DatabaseAuthMode;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.onramp.MessageHandlerException;

import java.util.Locale;
import java.util.Objects;

public final class WsAdminClient {

	private WsAdminClient()
	{
		// do nothing
	}
	
	private static final Logger LOG = Logger.getLogger(WsAdminClient.class);

	/**
	 * Queue name passed to MessageHandler.SendMsg by send for every operation in this class.
	 */
	private static final String WS_ADMIN_QUEUE = "ws_admin";

	// Retry configuration for transient errors
	private static final long RETRY_DELAY_MS = 3000;
	/**
	 * With one retry, ensureServiceForConfigWithRetry makes at most two attempts, sleeping
	 * RETRY_DELAY_MS between them.
	 */
	private static final int MAX_TRANSIENT_RETRIES = 1;

	/**
	 * Operation names sent as the message type on the ws_admin queue; they have to match what the
	 * remote handler dispatches on.
	 */
	private static final String OP_GET_SERVICE_INFO = "getServiceInfo";
	private static final String OP_SET_LOGON_GMSA_AND_START = "setServiceLogonGmsaAndStart";
	private static final String OP_RESET_LOCAL_SYSTEM_DISABLED = "resetServiceToLocalSystemDisabled";
	private static final String OP_SET_LOGON_USER_AND_START = "setServiceLogonUserAndStart";
	private static final String OP_VALIDATE_ACCOUNT_NAME = "validateAccountName";
	private static final String OP_VALIDATE_SERVICE_ACCOUNT = "validateServiceAccount";

	/**
	 * Property keys written to requests and read from replies; KEY_ERROR_TEXT is also where send
	 * looks for the remote error text.
	 */
	private static final String KEY_SERVICE_STATUS = "SERVICE_STATUS";
	private static final String KEY_ACCOUNT_APPLIED = "ACCOUNT_APPLIED";
	private static final String KEY_START_NAME = "START_NAME";
	private static final String KEY_ACCOUNT_NAME = "ACCOUNT_NAME";
	private static final String KEY_RESTARTED = "RESTARTED";
	private static final String KEY_DOMAIN = "DOMAIN";
	private static final String KEY_GMSA_NAME = "GMSA_NAME";
	private static final String KEY_PASSWORD = "PASSWORD";
	private static final String KEY_VALID = "VALID";
	private static final String KEY_RESOLVED_NAME = "RESOLVED_NAME";
	private static final String KEY_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	private static final String KEY_ERROR_TEXT = "ErrorText";

	/** Returns best-effort SERVICE_STATUS + START_NAME from wsdbconfig. */
	public static ServiceOpResult getDBConfigServiceInfo() {
		// The info operation sends an empty request bag.
		PropertyBag requestParams = new PropertyBag();

		PropertyBag response;
		try {
			response = send(OP_GET_SERVICE_INFO, requestParams);
		} catch (MessageHandlerException e) {
			// Best-effort probe; callers must not break on IPC errors.
			return new ServiceOpResult(ServiceStatus.UNKNOWN.wireValue(), null, false);
		}

		// Missing keys come back as empty strings, so an absent status reaches ServiceOpResult as
		// "" rather than null; restarted is always passed as false here.
		String serviceStatus = response.get(KEY_SERVICE_STATUS, "");
		String startAccount = response.get(KEY_START_NAME, "");
		return new ServiceOpResult(serviceStatus, startAccount, false);
	}

	/** Configures the wsdbconfig service to logon as DOMAIN\\gMSA$. Skips if already running with matching gMSA account. */
	public static ServiceOpResult setServiceLogonGmsaAndStart(String domain, String gmsaUser) throws MessageHandlerException {
		// Only the user name is null-checked; a null domain is allowed and is sent as an empty
		// string further down.
		Objects.requireNonNull(gmsaUser, "gMSA service account name invalid.");

		// Validation and matching use the "$"-suffixed form while the set-logon request carries
		// the bare name; for example "svc" and "svc$" both give "svc$" here and "svc" below.
		String gmsaWithDollar = ensureDollar(gmsaUser);
		String gmsaWithoutDollar = stripDollar(gmsaUser);

		// No password is passed, so no PASSWORD key is sent. A false answer returns UNKNOWN
		// without touching the service, while an IPC failure propagates as an exception.
		if (!validateAccountName(gmsaWithDollar, domain, null)) {
			// Validation failed.
			return new ServiceOpResult(ServiceStatus.UNKNOWN.wireValue(), null, false);
		}

		// Check if service is already configured with this gMSA account
		ServiceOpResult current = getDBConfigServiceInfo();
		// getDBConfigServiceInfo never throws, so an unreachable queue yields an UNKNOWN probe. A
		// match only counts when isRunning() is true, so a stopped service that already has the
		// right account is still reconfigured.
		boolean sameAccount = current.isRunning() && isMatchingAccount(current.getAccountApplied(), domain, gmsaWithDollar);

		if (sameAccount) {
			LOG.debug("wsdbconfig service already running with gMSA {}, skipping reconfiguration", new Object[] { gmsaWithDollar });
			// Returns the probe result unchanged, so restarted is false in this case.
			return current;
		}

		// The reset runs before the set-logon request and its result is ignored, but a failure
		// throws and stops the method before the new logon is sent.
		resetServiceToLocalSystemDisabled();

		PropertyBag requestParams = new PropertyBag();
		// DOMAIN is always present in this request: an empty string when no domain was given.
		requestParams.set(KEY_DOMAIN, domain == null ? "" : domain);
		requestParams.set(KEY_GMSA_NAME, gmsaWithoutDollar);

		PropertyBag response = send(OP_SET_LOGON_GMSA_AND_START, requestParams);

		String serviceStatus = response.get(KEY_SERVICE_STATUS, "");
		String appliedAccount = response.get(KEY_ACCOUNT_APPLIED, "");
		// Only the exact string "true" counts; a missing key falls back to "false".
		boolean restarted = "true".equals(response.get(KEY_RESTARTED, "false"));

		return new ServiceOpResult(serviceStatus, appliedAccount, restarted);
	}

	/** Resets wsdbconfig to LocalSystem + disabled start type. */
	public static ServiceOpResult resetServiceToLocalSystemDisabled() throws MessageHandlerException {
		PropertyBag requestParams = new PropertyBag();

		// Unlike getDBConfigServiceInfo, an IPC failure here propagates instead of degrading to
		// UNKNOWN.
		PropertyBag response = send(OP_RESET_LOCAL_SYSTEM_DISABLED, requestParams);

		String serviceStatus = response.get(KEY_SERVICE_STATUS, "");
		String startAccount = response.get(KEY_START_NAME, "");
		return new ServiceOpResult(serviceStatus, startAccount, false);
	}

	/** Configures the wsdbconfig service to logon as a domain user with password. Skips the reset if already running with same account. */
	public static ServiceOpResult setServiceLogonUserAndStart(String accountName, String domain, String encryptedStr)
			throws MessageHandlerException {
		Objects.requireNonNull(accountName, KEY_ACCOUNT_NAME);
		Objects.requireNonNull(encryptedStr, KEY_PASSWORD);

		// Unlike the gMSA path, the encrypted password is forwarded to validation along with the
		// name.
		if (!validateAccountName(accountName, domain, encryptedStr)) {
			// Validation failed.
			return new ServiceOpResult(ServiceStatus.UNKNOWN.wireValue(), null, false);
		}

		// Check if service is already configured with this account
		ServiceOpResult current = getDBConfigServiceInfo();
		// A match does not short-circuit here: only the reset is skipped, and the set-logon
		// request is still sent.
		boolean sameAccount = current.isRunning() && isMatchingAccount(current.getAccountApplied(), domain, accountName);

		if (!sameAccount) {
			resetServiceToLocalSystemDisabled();
		}

		PropertyBag requestParams = new PropertyBag();
		requestParams.set(KEY_ACCOUNT_NAME, accountName);
		// DOMAIN is omitted when null or empty, unlike the gMSA request, which always sends it.
		if (domain != null && !domain.isEmpty()) {
			requestParams.set(KEY_DOMAIN, domain);
		}
		requestParams.set(KEY_PASSWORD, encryptedStr);

		PropertyBag response = send(OP_SET_LOGON_USER_AND_START, requestParams);

		String serviceStatus = response.get(KEY_SERVICE_STATUS, "");
		String appliedAccount = response.get(KEY_ACCOUNT_APPLIED, "");
		boolean restarted = "true".equals(response.get(KEY_RESTARTED, "false"));

		return new ServiceOpResult(serviceStatus, appliedAccount, restarted);
	}

	/* Used to split a "DOMAIN\\user" string into (domain,user). */
	private static String[] splitDomainAndUser(String serviceAccountName) {
		if (serviceAccountName == null)
			return new String[] { null, null };
		String trimmedValue = serviceAccountName.trim();
		if (trimmedValue.isEmpty())
			return new String[] { null, null };

		String domain = null;
		String user;

		// Splits on the first backslash only, and only when it is not the first character. "
		// CORP\svc " gives {"CORP","svc"}, "svc" gives {null,"svc"}, "CORP\" gives {"CORP",null},
		// and "\svc" is not split, giving {null,"\svc"}.
		int separatorIndex = trimmedValue.indexOf('\\');
		if (separatorIndex > 0) {
			domain = trimmedValue.substring(0, separatorIndex).trim();
			user = trimmedValue.substring(separatorIndex + 1).trim();
		} else {
			user = trimmedValue;
		}

		if (domain != null && domain.isEmpty())
			domain = null;
		if (user.isEmpty())
			user = null;
		return new String[] { domain, user };
	}

	/**
	 * Configures the wsdbconfig service logon for the given auth mode. Returns null for SQL auth, where no service changes are made.
	 */
	public static ServiceOpResult ensureServiceForConfig(String serviceAccountName, String ssoEncryptedPassword, DatabaseAuthMode authMode)
			throws MessageHandlerException {
		// No service changes needed for SQL auth
		if (authMode == DatabaseAuthMode.SQL_USER_AUTH) {
			// Callers must handle a null result for SQL auth.
			return null;
		}

		// A null or blank account name yields a null user, which fails with NullPointerException
		// in the requireNonNull checks of either setup. That is not a MessageHandlerException, so
		// the retry wrapper does not catch it.
		String[] domainAndUser = splitDomainAndUser(serviceAccountName);
		String domain = domainAndUser[0];
		String user = domainAndUser[1];

		// Any other non-SQL mode falls through to the domain-user path, which requires a password.
		if (authMode == DatabaseAuthMode.MANAGED_SA_AUTH) {
			return setServiceLogonGmsaAndStart(domain, user);
		}

		// Windows Auth
		if (ssoEncryptedPassword == null || ssoEncryptedPassword.isEmpty()) {
			// Thrown before any IPC. Its message contains "password", so isTransientFailure
			// classifies it as permanent and the retry wrapper rethrows it at once.
			throw new MessageHandlerException("Password required for DOMAIN_USER_AUTH");
		}
		return setServiceLogonUserAndStart(user, domain, ssoEncryptedPassword);
	}

	/** Retries ensureServiceForConfig once on transient errors (3s delay); gives up immediately on permanent errors. */
	public static ServiceOpResult ensureServiceForConfigWithRetry(String serviceAccountName, String ssoEncryptedPassword, DatabaseAuthMode authMode)
			throws MessageHandlerException {

		MessageHandlerException lastFailure = null;
		int attempt = 1;
		// With MAX_TRANSIENT_RETRIES = 1 this allows attempts 1 and 2. A transient failure on
		// attempt 1 logs, sleeps 3000 ms and moves to attempt 2; a transient failure on attempt 2
		// reaches the else branch, breaks, and lastFailure is rethrown.
		while (attempt <= MAX_TRANSIENT_RETRIES + 1) {
			try {
				ServiceOpResult result = ensureServiceForConfig(serviceAccountName, ssoEncryptedPassword, authMode);
				if (attempt > 1) {
					LOG.info("wsdbconfig service configured on attempt " + attempt);
				}
				return result;
			} catch (MessageHandlerException ex) {
				if (!isTransientFailure(ex)) {
					// Permanent error — rethrow immediately
					throw ex;
				}
				lastFailure = ex;
				if (attempt <= MAX_TRANSIENT_RETRIES) {
					LOG.warn("Transient failure configuring wsdbconfig service (attempt " + attempt + "/" + (MAX_TRANSIENT_RETRIES + 1)
							+ "), retrying in 3s: " + ex.getMessage());
					try {
						Thread.sleep(RETRY_DELAY_MS);
					} catch (InterruptedException ie) {
						// The interrupt flag is restored and the original MessageHandlerException
						// is rethrown, not the InterruptedException.
						Thread.currentThread().interrupt();
						throw ex;
					}
					attempt++;
				} else {
					break;
				}
			}
		}

		if (lastFailure != null) {
			throw lastFailure;
		}
		// Fallback for a loop exit with no recorded exception.
		throw new MessageHandlerException("wsdbconfig service configuration failed without a captured cause");
	}

	/** Returns true when the error message looks like a transient condition (timeout, race). */
	static boolean isTransientFailure(MessageHandlerException ex) {
		if (ex == null || ex.getMessage() == null) {
			return false;
		}
		// Lowercasing with Locale.ROOT keeps the substring checks independent of the default
		// locale.
		String msg = ex.getMessage().toLowerCase(Locale.ROOT);

		// Permanent conditions should NOT be retried
		boolean isPermanent = msg.contains("invalid credentials") || msg.contains("account not found") || msg.contains("logon failure")
				|| msg.contains("password") || msg.contains("access denied") || msg.contains("not supported")
				|| msg.contains("validation failed");
		// Permanent markers are checked first and win. For example "ws_admin op 'x' failed (rc=5):
		// Logon failure, timed out" contains "logon failure" and is not retried. A message such as
		// "...: Service control request timed out" reaches the transient list and returns true.
		if (isPermanent) {
			return false;
		}

		// Transient conditions worth retrying — service control timing/race errors
		return msg.contains("timeout") || msg.contains("timed out") || msg.contains("service control") || msg.contains("race")
				|| msg.contains("shutdown") || msg.contains("not ready") || msg.contains("stopping") || msg.contains("starting")
				|| msg.contains("pending") || msg.contains("try again") || msg.contains("temporarily");
	}

	/**
	 * Validates an account via ws_admin. Returns true if valid, false otherwise. Used early in service configuration flow to catch invalid
	 * inputs before attempting service changes.
	 */
	public static boolean validateAccountName(String accountName, String domain, String ssoEncryptedPassword) throws MessageHandlerException {
		Objects.requireNonNull(accountName, KEY_ACCOUNT_NAME);

		PropertyBag requestParams = new PropertyBag();
		// The account name is trimmed; the domain is sent trimmed and only when not blank; the
		// password is sent only when non-empty.
		requestParams.set(KEY_ACCOUNT_NAME, accountName.trim());
		if (domain != null && !domain.isBlank()) {
			requestParams.set(KEY_DOMAIN, domain.trim());
		}
		if (ssoEncryptedPassword != null && !ssoEncryptedPassword.isEmpty()) {
			requestParams.set(KEY_PASSWORD, ssoEncryptedPassword);
		}

		PropertyBag response = send(OP_VALIDATE_ACCOUNT_NAME, requestParams);
		// Only an exact "true" is valid; an IPC failure throws rather than returning false.
		return "true".equals(response.get(KEY_VALID, "false"));
	}

	/**
	 * Validates a service account (gMSA or regular user). Returns detailed result including resolved account name and type. Pass isGmsa=true for gMSA
	 * accounts, false for regular user accounts.
	 */
	public static ServiceAccountValidationResult validateServiceAccount(String accountName, String domain, String ssoEncryptedPassword, boolean isGmsa)
			throws MessageHandlerException {
		Objects.requireNonNull(accountName, KEY_ACCOUNT_NAME);

		PropertyBag requestParams = new PropertyBag();
		requestParams.set(KEY_ACCOUNT_NAME, accountName.trim());
		if (domain != null && !domain.isBlank()) {
			requestParams.set(KEY_DOMAIN, domain.trim());
		}
		requestParams.set("IS_GMSA", isGmsa ? "true" : "false");
		if (ssoEncryptedPassword != null && !ssoEncryptedPassword.isEmpty()) {
			requestParams.set(KEY_PASSWORD, ssoEncryptedPassword);
		}

		PropertyBag response = send(OP_VALIDATE_SERVICE_ACCOUNT, requestParams);
		boolean valid = "true".equals(response.get(KEY_VALID, "false"));
		// A null default keeps absent reply fields null in the result instead of empty strings.
		String resolvedName = response.get(KEY_RESOLVED_NAME, null);
		String accountTypeStr = response.get(KEY_ACCOUNT_TYPE, null);
		String errorMessage = response.get(KEY_ERROR_TEXT, null);

		DatabaseAuthMode accountType = null;
		if (accountTypeStr != null && !accountTypeStr.isEmpty()) {
			try {
				// ACCOUNT_TYPE must equal a DatabaseAuthMode constant name exactly, including
				// case; an unknown value yields a null type instead of failing the call.
				accountType = DatabaseAuthMode.valueOf(accountTypeStr);
			} catch (IllegalArgumentException e) {
				accountType = null; // Unknown account type
			}
		}

		return new ServiceAccountValidationResult(valid, resolvedName, accountType, errorMessage);
	}

	/**
	 * Validates a gMSA account for service logon.
	 */
	public static ServiceAccountValidationResult validateGmsaAccount(String accountName, String domain) throws MessageHandlerException {
		// gMSA validation sends no password.
		return validateServiceAccount(accountName, domain, null, true);
	}

	/**
	 * Low-level IPC to ws_admin. Builds a descriptive exception with remote error text and status code.
	 */
	private static PropertyBag send(String operation, PropertyBag requestParams) throws MessageHandlerException {
		PropertyBag response = new PropertyBag();
		// Any non-zero result code is a failure; the reply bag may then carry ErrorText.
		int resultCode = MessageHandler.SendMsg(WS_ADMIN_QUEUE, operation, requestParams, response);
		if (resultCode != 0) {
			String serverMessage = response.get(KEY_ERROR_TEXT, "");
			// Example: operation "validateAccountName", rc 5, text "Access denied" gives "ws_admin
			// op 'validateAccountName' failed (rc=5): Access denied", which isTransientFailure
			// treats as permanent.
			throw new MessageHandlerException(buildError(operation, serverMessage, resultCode));
		}
		return response;
	}

	private static String buildError(String operation, String serverMessage, int resultCode) {
		StringBuilder errorMessage = new StringBuilder(128);
		errorMessage.append("ws_admin op '").append(operation).append("' failed (rc=").append(resultCode).append(")");
		// With no remote text the message ends at "(rc=N)".
		if (serverMessage != null && !serverMessage.isEmpty()) {
			errorMessage.append(": ").append(serverMessage);
		}
		return errorMessage.toString();
	}

	/** Strip the gMSA trailing '$' (e.g., "VDMS_GMSA_TEST$" -> "VDMS_GMSA_TEST"). */
	private static String stripDollar(String value) {
		if (value == null)
			return null;
		// No trimming, unlike ensureDollar, and only one "$" is removed: "svc$$" becomes "svc$".
		return value.endsWith("$") ? value.substring(0, value.length() - 1) : value;
	}

	/** Ensure gMSA names have a trailing '$'. */
	private static String ensureDollar(String value) {
		if (value == null)
			return null;
		// Input is trimmed first, and blank input returns "" without gaining a "$"; " svc "
		// becomes "svc$".
		String trimmed = value.trim();
		if (trimmed.isEmpty())
			return trimmed;
		return trimmed.endsWith("$") ? trimmed : (trimmed + "$");
	}

	/* ---------- Account matching ---------- */

	/** Case-insensitive match of PropertyBag START_NAME vs. desired domain/user. */
	static boolean isMatchingAccount(String currentAccount, String requestedDomain, String requestedUser) {
		if (currentAccount == null || requestedUser == null)
			return false;
		String current = currentAccount.trim().toLowerCase(Locale.ROOT);
		if (current.isEmpty())
			return false;

		String user = requestedUser.trim().toLowerCase(Locale.ROOT);
		String expected;
		if (requestedDomain != null && !requestedDomain.isBlank()) {
			// Example: current "CORP\Svc$" with domain "corp" and user "SVC$" lowercases to
			// "corp\svc$" on both sides and matches here.
			expected = requestedDomain.trim().toLowerCase(Locale.ROOT) + "\\" + user;
		} else {
			expected = user;
		}

		// Exact match first
		if (current.equals(expected)) {
			return true;
		}

		// Fallback when the exact form differs. With a requested domain, the domain and the user
		// parts must both match; without one, "CORP\svc" matches user "svc" whatever its domain.
		int sep = current.indexOf('\\');
		if (sep >= 0) {
			String currentUser = current.substring(sep + 1);
			if (requestedDomain != null && !requestedDomain.isBlank()) {
				String currentDomain = current.substring(0, sep);
				return currentDomain.equals(requestedDomain.trim().toLowerCase(Locale.ROOT)) && currentUser.equals(user);
			} else {
				return currentUser.equals(user);
			}
		}

		// Reached when the current account has no backslash. It is compared with the bare user, so
		// current "svc$" matches domain "CORP", user "svc$"; forms such as "svc@corp" are compared
		// as plain strings.
		return current.equals(user);
	}

}
