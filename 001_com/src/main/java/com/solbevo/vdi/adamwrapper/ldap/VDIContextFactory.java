package com.solbevo.vdi.adamwrapper.ldap;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.utilities.UserContextFromLookup;
import com.solbevo.vdi.adamwrapper.utilities.UserIdType;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUserInfo;
import com.solbevo.vdi.commonutils.Truncate;
import com.solbevo.vdi.logger.Logger;

/**
 * Factory to create wrapper around a DirContext to make interface to ADAM less
 * painful.
 */
public class VDIContextFactory {
	/** Initialize logger. */
	private final static Logger log = Logger.getLogger(VDIContextFactory.class);

	/** Maximum length of a non-UPN user name. */
	public static final int MAX_USERNAME_LENGTH = 20;

	/**
	 * Not assigned or read by the methods shown here.
	 */
	private static VDIContext defaultContext = null;

	/**
	 * Create wrapper VDIContext around DirContext.
	 *
	 * @param username
	 *                 User name.
	 * @param passwd
	 *                 Password.
	 * @param domain
	 *                 Domain.
	 * @return VDIContext
	 * @throws ADAMConnectionFailedException
	 *                                       ADAM conenction failed.
	 */
	public static VDIContext VDIContext(String username, String passwd, String domain)
			throws ADAMConnectionFailedException {
		// Runs before any trimming, so username is known to be non-null below.
		if (!validate(username, passwd, domain)) {
			String error = "Wrong logon parameters for user " + username;
			log.error(error);
			throw new ADAMConnectionFailedException(ADAMConnectionFailedException.ERROR_ADAM_AUTH_BAD_USER_PASSWORD, error);
		}

		String usernameOut = username;
		// Only non-UPN names are cut, to their first 20 characters. For example, a 25-character
		// name loses its last 5. UPNs pass through at full length.
		if (!AdminUtils.isAUpn(username) && username.length() > MAX_USERNAME_LENGTH) {
			usernameOut = username.substring(0, MAX_USERNAME_LENGTH);
			log.debug("Trimming username {} to {} characters, now {}", Truncate.truncateUserName(username),
					MAX_USERNAME_LENGTH, usernameOut);
		}

		String domainOut = domain;
		// Only reachable for UPN logons, because validate rejects a null domain otherwise.
		if (domain == null) {
			domainOut = "";
		}

		return new VDIContext(usernameOut, passwd, domainOut);
	}

	/**
	 * Check username, password and domain name are valid.
	 *
	 * @param username
	 *                 Username.
	 * @param password
	 *                 Password.
	 * @param domain
	 *                 Domain.
	 * @return true, if the supplied values are valid.
	 */
	private static boolean validate(String username, String password, String domain) {
		// A null password is rejected, but an empty one passes.
		if (password == null) {
			return false;
		}

		// Whitespace-only names count as empty.
		if (username == null || username.trim().length() == 0) {
			return false;
		}

		if (!AdminUtils.isAUpn(username)) {
			// A UPN carries its own domain. A plain name needs a non-blank domain.
			if (domain == null || domain.trim().length() == 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Establish a VDIContext as the specified user.
	 *
	 * @param upn
	 *            user principal name
	 * @return VDIContext with the given user's credentials
	 * @throws ADAMConnectionFailedException
	 * 				Exceptions
	 */
	public static VDIContext VDIContext(String upn) throws ADAMConnectionFailedException {
		return createVDIContext(upn, UserIdType.TYPE_UPN);
	}

	private static VDIContext createVDIContext(String id, UserIdType type)
			throws ADAMConnectionFailedException {
		// Blank identifiers fail with 2004 before any directory lookup.
		if (id == null || id.trim().length() <= 0) {
			String error = "No valid " + type + " supplied for VDIContext";
			log.error(error);
			throw new ADAMConnectionFailedException(ADAMConnectionFailedException.ERROR_ADAM_AUTH_BAD_USER_PASSWORD, error);
		}

		try {
			UserContextFromLookup userContext = new UserContextFromLookup(id, type);

			WinAuthUserInfo aui = userContext.getWinAuthUserInfo();
			// Checked in a fixed order, and only the first matching state is reported. For
			// example, a locked-out expired account gets 2012.
			if (aui.isLockedOut()) {
				throw new ADAMConnectionFailedException(ADAMConnectionFailedException.ERROR_ADAM_AUTH_ACCOUNT_LOCKED_OUT, "Account locked out");
			} else if (aui.isExpired()) {
				throw new ADAMConnectionFailedException(ADAMConnectionFailedException.ERROR_ADAM_AUTH_ACCOUNT_EXPIRED, "Account expired");
			} else if (aui.isDisabled()) {
				throw new ADAMConnectionFailedException(ADAMConnectionFailedException.ERROR_ADAM_AUTH_ACCOUNT_DISABLED, "Account disabled");
			} else if (aui.isOutsideLogonHours()) {
				throw new ADAMConnectionFailedException(ADAMConnectionFailedException.ERROR_ADAM_AUTH_TIME_RESTRICTION, "Account outside of logon hours");
			}

			// Credentials come from the lookup, so no password is involved.
			return new VDIContext(userContext);
		} catch (WinAuthException e) {
			// The identifier is logged at error. The stack trace appears only at debug.
			log.error("Unable to create user context from " + type + " lookup: " + id);
			log.debug("Unable to create user context from " + type + " lookup", e);

			throw new ADAMConnectionFailedException(ADAMConnectionFailedException.ERROR_ADAM_AUTH_BAD_USER_PASSWORD, e.getMessage());
		}

	}

	/**
	 * Establish a VDIContext for the user with the given SID.
	 *
	 * @param sid the SID in the authentication token
	 * @return the context of the user based on the given SID
	 * @throws ADAMConnectionFailedException when the user not found
	 *
	 */
	public static VDIContext vdiContextBySid(String sid) throws ADAMConnectionFailedException {
		return createVDIContext(sid, UserIdType.TYPE_SID);
	}

	/**
	 * @return VDIContext with a default context as the current service user
	 * @throws ADAMConnectionFailedException
	 *                                       Exceptions
	 */
	public static VDIContext defaultVDIContext() throws ADAMConnectionFailedException {
		// Pooled context. The caller must release or close it so it can return to the pool.
		return VDIContext.getDefaultContext();
	}

	/** get default VDI context wrapping any exceptions */
	public static VDIContext defaultVDIContextUnchecked() {
		try {
			// Wraps the checked connection failure in a RuntimeException for callers that cannot
			// declare it.
			return defaultVDIContext();
		} catch (ADAMConnectionFailedException e) {
			log.error("FATAL: Cannot get Default VDI Context", e);

			// rethrow as an unchecked exception
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return VDIContext with a default context as the current service user. A new
	 *         VDIContext is always created, so the return value must be closed.
	 */
	public static VDIContext defaultVDIContextUnpooled() {
		try {
			return VDIContext.getDefaultContextUnpooled();
		} catch (ADAMConnectionFailedException e) {
			log.error("FATAL: Cannot get default unpooled VDI Context", e);

			// rethrow as an unchecked exception
			throw new RuntimeException(e);
		}
	}
}
