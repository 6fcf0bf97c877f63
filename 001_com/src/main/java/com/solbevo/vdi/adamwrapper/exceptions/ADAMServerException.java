package com.solbevo.vdi.adamwrapper.exceptions;

import java.util.HashMap;
import java.util.Map;

/**
 * This Exception represents an error originating from the ADAM LDAP Server.
 */
public class ADAMServerException extends VDIServerException {

    /**
     * ID used for serialiation purposes.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Error code specifying an authorization with the ADAM server using the
     * current credentials was denied.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_ACCESS_DENIED = 2000;
    /**
     * Error code specifying an authorization with the ADAM server using the
     * current credentials was denied.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_ACCESS_DENINED = 2000;
    /**
     * Error code specifying an authorization with the ADAM server using the
     * current credentials failed because the user account is disabled.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_ACCOUNT_DISABLED = 2001;
    /**
     * Error code specifying an authorization with the ADAM server using the
     * current credentials failed because the user account is expired.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_ACCOUNT_EXPIRED = 2002;
    /**
     * Error code specifying an authorization with the ADAM server using the
     * current credentials failed because the account is restricted.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_ACCOUNT_RESTRICTION = 2003;
    /**
     * Error code specifying an authorization with the ADAM server using the
     * current credentials failed because of a bad username or password.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_BAD_USER_PASSWORD = 2004;
    /**
     * Error code specifying an authorization with the ADAM server using the
     * current credentials failed because the user does not have access to the
     * current workstation.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_INVALID_WORKSTATION = 2005;
    /**
     * Error code specifying an authorization with the ADAM server using the
     * current credentials failed because the user's password had expired.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_PASSWORD_EXPIRED = 2006;
    /**
     * Error code specifying an authorization with the ADAM server using the
     * current credentials failed because the user is authenticating outside of
     * allowed time restrictions.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_TIME_RESTRICTION = 2007;
    /**
     * Error code specifying an authorization with the ADAM server using the
     * current credentials failed because of an unknown reason.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_UNKNOWN = 2008;
    /**
     * Error code specifying that the ADAM server could not be located to
     * authenticate the user's request.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_NO_LOGON_SERVERS = 2009;
    /**
     * Error code specifying an authorization with the ADAM server using the
     * current credentials failed because the user's password must be changed.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_PASSWORD_MUST_CHANGE = 2010;
    /**
     * Error code specifying that the user was not authenticated using the
     * provided credentials and the target domain controller could not
     * be located for the provided domain.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_DOMAIN_CONTROLLER_NOT_FOUND = 2011;
    /**
     * Error code specifying that the account was locked.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_ACCOUNT_LOCKED_OUT = 2012;
    /**
     * Error code specifying that the account was locked.
     */
    @Deprecated
    public static final int ERROR_ADAM_AUTH_ACCOUNT_LOGCKED_OUT = 2012;
	/**
	 * Error code specifying that no UI interaction is available.
	 */
	@Deprecated
	public static final int ERROR_ADAM_AUTH_NO_UI_INTERACTION = 2013;
	/**
	 * Error code specifying that the Account requires a smartcard.
	 */
	@Deprecated
	public static final int ERROR_ADAM_AUTH_SMARTCARD_REQUIRED = 2014;
    /**
     * Error code indicating that an object of the same name already exists,
     * which prevents the requested object from being created.
     */
    @Deprecated
    public static final int ERROR_ADAM_OBJECT_ALREADY_EXISTS = 2100;
    /**
     * Error code indicating that the object requested for retrieval or updates
     * could not be found.
     */
    @Deprecated
    public static final int ERROR_ADAM_OBJECT_NOT_FOUND = 2101;
    /**
     * Error code indicating that an error occurred while reading an object from
     * the ADAM LDAP service.
     */
    @Deprecated
    public static final int ERROR_ADAM_QUERY_OBJECT = 2102;
    /**
     * Error code indicating that an error occurred while creating an object
     * with the ADAM LDAP service.
     */
    @Deprecated
    public static final int ERROR_ADAM_CREATE_OBJECT = 2103;
    /**
     * Error code indicating that an error occurred while deleting an object
     * with the ADAM LDAP service.
     */
    @Deprecated
    public static final int ERROR_ADAM_DELETE_OBJECT = 2104;
    /**
     * Error code indicating that an error occurred while querying a list of
     * all entries with a given name.
     */
    @Deprecated
    public static final int ERROR_ADAM_QUERY_ATTRIBUTE = 2105;
    /**
     * Error code indicating that an error occurred while adding an attribute
     * with the ADAM LDAP service.
     */
    @Deprecated
    public static final int ERROR_ADAM_ADD_ATTRIBUTE = 2106;
    /**
     * Error code indicating that an error occurred while replacing an attribute
     * with the ADAM LDAP service.
     */
    @Deprecated
    public static final int ERROR_ADAM_REPLACE_ATTRIBUTE = 2107;
    /**
     * Error code indicating that an exception occurred while removing a value
     * from the ADAM LDAP service.
     */
    @Deprecated
    public static final int ERROR_ADAM_REMOVE_ATTRIBUTE = 2108;
    /**
     * Error code indicating that an exception occurred while removing all
     * administrators from the ADAM LDAP service.
     */
    @Deprecated
    public static final int ERROR_ADAM_REMOVE_ALL_ADMINS = 2109;
    /**
     * Error code indicating that an exception occurred while creating an
     * LDAP compatible object name.
     */
    @Deprecated
    public static final int ERROR_ADAM_INVALID_NAME = 2110;
    /**
     * Error code indicating that the desktop pool prefix entered already exists
     */
    @Deprecated
    public static final int ERROR_ADAM_PREFIX_ALREADY_EXISTS = 2111;
    /**
     * Error code indicating that the desktop pool prefix entered already exists
     * @deprecated
     */
    @Deprecated
    public static final int ERROR_ADAM_PREFIX_ALREADY_EXISSTS = 2111;

    /**
     * Error code indicating that a Virtual Center could not be updated because
     * it is in use by existing pools
     */
    @Deprecated
    public static final int ERROR_ADAM_VC_USED_BY_POOLS = 2112;

    /**
     * Error code indicating that the user has no permission to perform the
     * requested operation. 
     */
    @Deprecated
    public static final int ERROR_ADAM_NO_PERMISSION = 2113;

    /**
     * Error code indicating that the user tried to delete a system role
     */
    @Deprecated
    public static final int ERROR_ADAM_DELETE_SYSTEM_ROLE = 2114;

    /**
     * Error code indicating that the user tried to modify a system role
     */
    @Deprecated
    public static final int ERROR_ADAM_MODIFY_SYSTEM_ROLE = 2115;

    /**
     * Error code indicating that the user tried to rename an object
     */
    @Deprecated
    public static final int ERROR_ADAM_RENAME_OBJECT = 2116;

    /**
     * Error code indicating that the user tried do an illegal folder 
     * operation
     */
    @Deprecated
    public static final int ERROR_ADAM_FOLDER_PERMISSION = 2117;

    /**
     * Error code indicating that the requested permission does not exist.
     */
    @Deprecated
    public static final int ERROR_ADAM_PERMISSION_NOT_FOUND = 2118;

    /**
     * Error code indicating that the requested permission already exists.
     */
    @Deprecated
    public static final int ERROR_ADAM_PERMISSION_ALREAY_EXISTS = 2119;

    /**
     * Error code indicating that the default assigned desktop (Multi-Assign) 
     * could not be modified.
     */
    @Deprecated
    public static final int ERROR_ADAM_UPDATE_DEFAULT_DESKTOP = 2120;

    /**
     * Error code indicating that the desktop ownership could not be updated.
     */
    @Deprecated
    public static final int ERROR_ADAM_UPDATE_DESKTOP_OWNERSHIP = 2121;

    /**
     * Error code indicating that unentitled desktops could not be read.
     */
    @Deprecated
    public static final int ERROR_ADAM_READ_UNENTITLED_DESKTOPS = 2122;

    /**
     * Error code indicating that unentitled policies could not be read.
     */
    @Deprecated
    public static final int ERROR_ADAM_READ_UNENTITLED_POLICIES = 2123;

    /**
     * Error code indicating that parent groups could not be read.
     */
    @Deprecated
    public static final int ERROR_ADAM_READ_PARENT_GROUPS = 2124;

    /**
     * Error code indicating that unassigned FSPs could not be re-synced.
     */
    @Deprecated
    public static final int ERROR_ADAM_RESYNC_FSPS = 2125;
	/**
	 *  Error code indicating an error occured when sending a message to end user
	 */
	@Deprecated
	public static final int ERROR_ADAM_SEND_MESSAGE = 2126;
	/**
	 *  Error code indicating an error occured when reading the child users of a group.
	 */
	@Deprecated
	public static final int ERROR_ADAM_READ_CHILD_USERS = 2127;

	/**
	 *  Error code indicating an error occured when retrieving Event DB config info.
	 */
	@Deprecated
	public static final int ERROR_EVENT_DATABASE_CONFIG = 2128;
   /**
	 *  Error code indicating an error occured when connecting to the Event DB.
	 */
	@Deprecated
	public static final int ERROR_EVENT_DATABASE_CONNECT = 2129;
    /**
     * Error code indicating that there is no ownership of the desktop.
     */
    @Deprecated
    public static final int ERROR_ADAM_NO_DESKTOP_OWNERSHIP = 2130;
    /**
     * Error code indicating that an unexpected pool type was encountered.
     */
    @Deprecated
    public static final int ERROR_ADAM_UNEXPECTED_POOL_TYPE = 2131;
    /**
     * Error code specifying that a backup/protect framework call failed.
     */
    @Deprecated
    public static final int ERROR_BACKUPROTECT_FRAMEWORK_CALL = 3000;
    /**
     * Error code specifying that the backup/protect framework responded with
     * an invalid response.
     */
    @Deprecated
    public static final int ERROR_BACKUPROTECT_INVALID_RESPONSE = 3001;

    /**
     * Instantiate a new <code>ADAMServerException</code> with just an
     * error code value.
     * @param errorCode The error code representing the current exception.
     */
    public ADAMServerException(int errorCode) {
        // No message is passed, so getMessage() returns null and the error code is the only
        // description.
        super(errorCode);
    }

    /**
     * Instantiate a new <code>ADAMServerException</code> with a
     * detailed error code and detail error message describing the reason
     * for this exception
     * @param errorCode The error code representing the current exception.
     * @param message The error message describing the reason for the current
     * exception.
     */
    public ADAMServerException(int errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Instantiate a new <code>ADAMServerException</code> with a
     * detailed error code representing this exception and a parent cause of
     * this throwable.
     * @param errorCode The error code representing the current exception.
     * @param cause The parent throwable cause of this exception.
     */
    public ADAMServerException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    /**
     * Instantiate a new <code>ADAMServerException</code> with a
     * detailed error code and a detailed error message describing the exception,
     * 
     * @param errorCode The error code representing the current exception.
     * @param message The error message describing the reason for the current
     * exception.
     * @param cause The parent throwable cause of this exception.
     */
    public ADAMServerException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    /**
     * Enum form of the deprecated int codes above. Each constant's number must match the int
     * constant of the same meaning, or lookups will name the wrong error. For example,
     * ADAM_AUTH_BAD_USER_PASSWORD_ERROR must stay 2004, like ERROR_ADAM_AUTH_BAD_USER_PASSWORD.
     */
    public enum ADAMServerExceptionsEnum {

        /**
         * UNKNOWN uses -1. That is the starting value of the error code in VDIServerException and
         * the fallback of getExceptionEnum. Each number must appear only once, because the lookup
         * map keeps just one constant per code.
         */
        UNKNOWN(-1), ADAM_AUTH_ACCESS_DENIED_ERROR(2000), ADAM_AUTH_ACCOUNT_DISABLED_ERROR(
            2001), ADAM_AUTH_ACCOUNT_EXPIRED_ERROR(2002), ADAM_AUTH_ACCOUNT_RESTRICTION_ERROR(
            2003), ADAM_AUTH_BAD_USER_PASSWORD_ERROR(2004), ADAM_AUTH_INVALID_WORKSTATION_ERROR(
            2005), ADAM_AUTH_PASSWORD_EXPIRED_ERROR(2006), ADAM_AUTH_TIME_RESTRICTION_ERROR(
            2007), ADAM_AUTH_UNKNOWN_ERROR(2008), ADAM_AUTH_NO_LOGON_SERVERS_ERROR(
            2009), ADAM_AUTH_PASSWORD_MUST_CHANGE_ERROR(2010), ADAM_AUTH_DOMAIN_CONTROLLER_NOT_FOUND_ERROR(
            2011), ADAM_AUTH_ACCOUNT_LOCKED_OUT_ERROR(2012), ADAM_AUTH_NO_UI_INTERACTION_ERROR(
            2013), ADAM_AUTH_SMARTCARD_REQUIRED_ERROR(2014), ADAM_OBJECT_ALREADY_EXISTS_ERROR(
            2100), ADAM_OBJECT_NOT_FOUND_ERROR(2101), ADAM_QUERY_OBJECT_ERROR(
            2102), ADAM_CREATE_OBJECT_ERROR(2103), ADAM_DELETE_OBJECT_ERROR(
            2104), ADAM_QUERY_ATTRIBUTE_ERROR(2105), ADAM_ADD_ATTRIBUTE_ERROR(
            2106), ADAM_REPLACE_ATTRIBUTE_ERROR(2107), ADAM_REMOVE_ATTRIBUTE_ERROR(
            2108), ADAM_REMOVE_ALL_ADMINS_ERROR(2109), ADAM_INVALID_NAME_ERROR(
            2110), ADAM_PREFIX_ALREADY_EXISTS_ERROR(2111), ADAM_VC_USED_BY_POOLS_ERROR(
            2112), ADAM_NO_PERMISSION_ERROR(2113), ADAM_DELETE_SYSTEM_ROLE_ERROR(
            2114), ADAM_MODIFY_SYSTEM_ROLE_ERROR(2115), ADAM_RENAME_OBJECT_ERROR(
            2116), ADAM_FOLDER_PERMISSION_ERROR(2117), ADAM_PERMISSION_NOT_FOUND_ERROR(
            2118), ADAM_PERMISSION_ALREAY_EXISTS_ERROR(2119), ADAM_UPDATE_DEFAULT_DESKTOP_ERROR(
            2120), ADAM_UPDATE_DESKTOP_OWNERSHIP_ERROR(2121), ADAM_READ_UNENTITLED_DESKTOPS_ERROR(
            2122), ADAM_READ_UNENTITLED_POLICIES_ERROR(2123), ADAM_READ_PARENT_GROUPS_ERROR(
            2124), ADAM_RESYNC_FSPS_ERROR(2125), ADAM_SEND_MESSAGE_ERROR(2126), ADAM_READ_CHILD_USERS_ERROR(
            2127), EVENT_DATABASE_CONFIG_ERROR(2128), DATABASE_CONNECT(2129), NO_DESKTOP_OWNERSHIP(
            2130), UNEXPECTED_POOL_TYPE(2131),

        /**
         * 3000 and 3001 are also used by AdminValidationException, and 3000 by
         * DirectoryQueryException. A bare code of 3000 or 3001 therefore resolves to a
         * backup/protect constant, whichever exception carried it.
         */
        BACKUPROTECT_FRAMEWORK_CALL(3000), BACKUPROTECT_INVALID_RESPONSE(3001);

        private final int errorCode;
        /**
         * Written only in the static block below. After class initialization it is only read.
         */
        private static Map<Integer, ADAMServerExceptionsEnum> errorCodeToEnumMap =
            new HashMap<Integer, ADAMServerExceptionsEnum>();

        static {
            // The map is filled here, not in the constructor, because Java does not allow an enum
            // constructor to touch the enum's non-constant static fields. All constants exist
            // before this block runs. values() returns them in declaration order, so if a code
            // were repeated, the later constant would replace the earlier one in the map.
            for (ADAMServerExceptionsEnum e : ADAMServerExceptionsEnum.values())
                errorCodeToEnumMap.put(e.errorCode, e);
        }

        private ADAMServerExceptionsEnum(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Never returns null. Any code without a constant, such as 1000, 4000 or -1, gives
         * UNKNOWN. The int is autoboxed to Integer for the lookup.
         */
        public static ADAMServerExceptionsEnum getExceptionEnum(int errorCode) {
            // Both lookups read the same fixed map, so the null test and the returned value agree.
            return errorCodeToEnumMap.get(errorCode) == null ? UNKNOWN
                : errorCodeToEnumMap.get(errorCode);
        }
    }

    /**
     * Translates a login error code from WinAuth APIs to an ADAM error code
     * This method is called upon a logon attempt failed and is used to determine
     * the cause of logon failure.  The following list is the current mapping
     * between the two error codes:
     * - ERROR_ACCOUNT_DISABLED = ERROR_ADAM_AUTH_ACCOUNT_DISABLED
     * - ERROR_ACCOUNT_EXPIRED = ERROR_ADAM_AUTH_ACCOUNT_EXPIRED
     * - ERROR_ACCOUNT_RESTRICTION = ERROR_ADAM_AUTH_ACCOUNT_RESTRICTION
     * - ERROR_LOGON_FAILURE = ERROR_ADAM_AUTH_BAD_USER_PASSWORD
     * - ERROR_INVALID_LOGON_HOURS = ERROR_ADAM_AUTH_TIME_RESTRICTION
     * - ERROR_INVALID_WORKSTATION= ERROR_ADAM_AUTH_INVALID_WORKSTATION
     * - ERROR_PASSWORD_EXPIRED = ERROR_ADAM_AUTH_PASSWORD_EXPIRED
     * - ERROR_NO_SUCH_DOMAIN = ERROR_ADAM_AUTH_UNKNOWN
     * - ERROR_NO_LOGON_SERVERS = ERROR_ADAM_AUTH_NO_LOGON_SERVERS
     * - ERROR_PASSWORD_MUST_CHANGE = ERROR_ADAM_AUTH_PASSWORD_MUST_CHANGE
     * - ERROR_DOMAIN_CONTROLLER_NOT_FOUND = ERROR_ADAM_AUTH_DOMAIN_CONTROLLER_NOT_FOUND
     * - ERROR_ACCOUNT_LOCKED_OUT = ERROR_ADAM_AUTH_ACCOUNT_LOCKED_OUT
     * All other error code default to ERROR_ADAM_AUTH_UNKNOWN.
     * @param errorCode The Win Auth error code.
     * @return Corresponding ADAM error code.
     */
    public static int convertWinAuthCodeToErrorCode(int errorCode) {
        // Only the codes in the cases below are translated. Everything else ends in
        // ERROR_ADAM_AUTH_UNKNOWN (2008), including ERROR_ACCESS_DENIED (5), ERROR_BAD_USERNAME
        // (2202) and ERROR_NO_SUCH_DOMAIN (1355) from the note. No input returns
        // ERROR_ADAM_AUTH_NO_UI_INTERACTION (2013) or ERROR_ADAM_AUTH_SMARTCARD_REQUIRED (2014).
        // Any new WinAuth code must be added as a case here, or it will silently become 2008.
        switch (errorCode) {
        /*
         * WinError.h
         * ERROR_ACCESS_DENIED   5 L
         * Access is denied.
         * ERROR_ACCOUNT_DISABLED  1331 L
         * The referenced account is currently disabled and can not be logged on to.
         * ERROR_ACCOUNT_EXPIRED   1793 L
         * The user's account has expired.
         * ERROR_ACCOUNT_RESTRICTION   1327 L
         * Indicates a referenced user name and authentication information are valid, but some user account
         * restriction has prevented successful authentication (such as time-of-day restrictions).
         * ERROR_BAD_USERNAME    2202 L
         * The specified username is invalid.
         * ERROR_LOGON_FAILURE   1326   L
         * Logon failure: unknown user name or bad password.
         * ERROR_INVALID_LOGON_HOURS   1328 L
         * Logon failure: user account restriction. Possible reasons are blank passwords not allowed, logon
         * hour restrictions, or a policy restriction has been enforced.
         * ERROR_INVALID_WORKSTATION   1329 L
         * Logon failure: the user account is limited and can only log in from specific workstations.
         * ERROR_PASSWORD_EXPIRED 1330 L
         * Logon failure: the specified account's password has expired.
         * ERROR_NO_SUCH_DOMAIN   1355 L
         * The specified domain either does not exist or could not be contacted.
         * ERROR_NO_LOGON_SERVERS 1311 L
         * There are currently no logon servers available to service the logon request.
         * ERROR_PASSWORD_MUST_CHANGE 1907 L
         * The user's password must be changed before signing in.
         * ERROR_DOMAIN_CONTROLLER_NOT_FOUND  1908 L
         * Could not find domain controller for this domain.
         */

        case -1:
            // -1 gives 2008, the same value an unlisted code gets at the end of the method.
            return ADAMServerException.ERROR_ADAM_AUTH_UNKNOWN;
        case 1330:
            return ADAMServerException.ERROR_ADAM_AUTH_PASSWORD_EXPIRED;
        // Logon-hour failures (1328) map to the time-restriction code 2007. The general account
        // restriction (1327) maps separately to 2003.
        case 1328:
            return ADAMServerException.ERROR_ADAM_AUTH_TIME_RESTRICTION;
        // An unknown user name and a bad password share 1326, so both become 2004 and callers
        // cannot tell which was wrong.
        case 1326:
            return ADAMServerException.ERROR_ADAM_AUTH_BAD_USER_PASSWORD;
        case 1311:
            return ADAMServerException.ERROR_ADAM_AUTH_NO_LOGON_SERVERS;
        case 1327:
            return ADAMServerException.ERROR_ADAM_AUTH_ACCOUNT_RESTRICTION;
        case 1329:
            return ADAMServerException.ERROR_ADAM_AUTH_INVALID_WORKSTATION;
        case 1793:
            return ADAMServerException.ERROR_ADAM_AUTH_ACCOUNT_EXPIRED;
        case 1331:
            return ADAMServerException.ERROR_ADAM_AUTH_ACCOUNT_DISABLED;
        case 1907:
            return ADAMServerException.ERROR_ADAM_AUTH_PASSWORD_MUST_CHANGE;
        case 1908:
            return ADAMServerException.ERROR_ADAM_AUTH_DOMAIN_CONTROLLER_NOT_FOUND;
        // 1909 does not appear in the WinError note above. It is the only code that yields
        // ERROR_ADAM_AUTH_ACCOUNT_LOCKED_OUT (2012).
        case 1909:
            return ADAMServerException.ERROR_ADAM_AUTH_ACCOUNT_LOCKED_OUT;
        }
        // Fallback for every code not listed, including 0 and negative values other than -1.
        return ADAMServerException.ERROR_ADAM_AUTH_UNKNOWN;
    }
}
