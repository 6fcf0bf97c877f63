/*
 * Defines the checked exception raised when an Active Directory domain configuration fails
 * validation. It carries an ErrorCode, free-text info, an optional numeric AD error code with its
 * message, and an optional list of detail strings. getMessage assembles all of these, plus the
 * cause's message, into one comma-separated string. fromException turns an arbitrary exception
 * into this type: connectivity problems and null input become
 * UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS, and Kerberos login failures become
 * INVALID_SERVICE_ACCOUNT with the login error's code and message copied in.
 */
package com.jaldetro.directory.exception;

import com.jaldetro.directory.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class InvalidADDomainConfigException extends Exception {
    private static final long
            serialVersionUID = 3420097764116646140L;
    /**
     * Stays null when the no-arg or String constructor is used, and getMessage then prints
     * "errorCode=null".
     */
    private ErrorCode errorCode;
    private String errorInfo;

    /**
     * Zero means no AD error was recorded, and getMessage appends the AD code and message only
     * when this is nonzero.
     */
    private int adErrorCode;

    private String adErrorMessage = "";

    /**
     * Starts empty; the three-argument constructor and the setter store the caller's list
     * reference as given. A null list is allowed, because CollectionUtils.isNotEmpty treats null
     * as empty.
     */
    private List<String> multiErrorDetails = new ArrayList<String>();

    public static enum ErrorCode {

        UNDEFINED_DOMAIN_ACCESS_INFO,

        MISSING_SERVICE_ACCOUNT,

        INVALID_DOMAIN_CONTEXT,

        INVALID_DOMAIN_SUFFIX,

        INVALID_PORT,

        UNABLE_TO_ESTABLISH_AD_CONNECTION,

        UNABLE_TO_CONTACT_SPECIFIED_DOMAIN_CONTROLLERS,

        UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS,

        UNABLE_TO_RESOLVE_DOMAIN_SUFFIX,

        INVALID_USER_GROUP,

        INVALID_ADMIN_GROUP,

        UNABLE_TO_AUTHENTICATE,

        INVALID_ORGANIZATIONAL_UNIT,

        INVALID_NETBIOS_NAME,

        INVALID_SYSPREP_USER_CREDENTIAL,

        INVALID_SYSPREP_USER_PRIVILEGES,

        INVALID_ACCOUNT_DN,

        UNDEFINED_DOMAIN,

        MISSING_JOIN_ACCOUNT,

        INVALID_ORGANIZATIONAL_UNIT_OBJECT_CLASS,

        INVALID_ORGANIZATIONAL_UNIT_COMPUTERS_CONTAINER,

        INVALID_SERVICE_ACCOUNT,

        INVALID_ENROLL_ACCOUNT,

        INVALID_ENROLL_ACCOUNT_PRIVILEGES,

        INVALID_ORGANIZATIONAL_UNIT_CC_PRIVILEGES,

        NONE
    }

    public InvalidADDomainConfigException() {
    }

    public InvalidADDomainConfigException(String m) {
        super(m);
    }

    public InvalidADDomainConfigException(ErrorCode code, String errorInfo) {
        this.errorCode = code;
        this.errorInfo = errorInfo;
    }

    public InvalidADDomainConfigException(ErrorCode code, String errorInfo, List<String> multiErrorDetails) {
        this.errorCode = code;
        this.errorInfo = errorInfo;
        this.multiErrorDetails = multiErrorDetails;
    }

    public InvalidADDomainConfigException(ErrorCode code) {
        this.errorCode = code;
    }

    /**
     * Only this constructor attaches a cause, so only its instances get the ", cause=..." suffix
     * in getMessage.
     */
    public InvalidADDomainConfigException(ErrorCode code, Throwable cause) {
        super(cause);
        this.errorCode = code;
    }

    /**
     * Example: with INVALID_PORT, errorInfo "p", adErrorCode 0, no details and no cause, this
     * returns "errorCode=INVALID_PORT, errorInfo=p". A null errorInfo prints as "null".
     */
    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("errorCode=");
        sb.append(errorCode);
        sb.append(", errorInfo=");
        sb.append(errorInfo);

        if (adErrorCode != 0) {
            sb.append(", adErrorCode=");
            sb.append(adErrorCode);
            sb.append(", adErrorMessage=");
            sb.append(adErrorMessage);
        }

        if (CollectionUtils.isNotEmpty(multiErrorDetails)) {
            sb.append(", multiErrorDetails=");
            sb.append(multiErrorDetails);
        }

        // Appends only the cause's message text, not its class; a cause with no message prints
        // "null".
        if (this.getCause() != null) {
            sb.append(", cause=");
            sb.append(this.getCause().getMessage());
        }

        return sb.toString();
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public int getAdErrorCode() {
        return adErrorCode;
    }

    public void setAdErrorCode(int adErrorCode) {
        this.adErrorCode = adErrorCode;
    }

    public String getAdErrorMessage() {
        return adErrorMessage;
    }

    public void setAdErrorMessage(String adErrorMessage) {
        this.adErrorMessage = adErrorMessage;
    }

    public List<String> getMultiErrorDetails() {
        return multiErrorDetails;
    }

    public void setMultiErrorDetails(List<String> multiErrorDetails) {
        this.multiErrorDetails = multiErrorDetails;
    }

    /**
     * The connectivity check runs before the login check, so a chain that contains both maps to
     * UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS. Anything matching neither check falls through to
     * that same code. In every non-null case the original ex, not the matched inner exception,
     * becomes the cause.
     */
    public static InvalidADDomainConfigException fromException(Exception ex) {
        if (ex == null) {
            return new InvalidADDomainConfigException(ErrorCode.UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS);
        }

        Exception e = ExceptionUtils.findConnectivityException(ex);
        if (e != null) {
            // connection related, just return unable to reach any DCs
            return new InvalidADDomainConfigException(ErrorCode.UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS, ex);
        }

        KrbCodifiedLoginException loginEx = ExceptionUtils.findLoginException(ex);
        if (loginEx != null) {
            // Copies the login exception's own error code and message into the AD fields so that
            // getMessage reports them.
            InvalidADDomainConfigException cfgEx = new InvalidADDomainConfigException(ErrorCode.INVALID_SERVICE_ACCOUNT, ex);
            cfgEx.setAdErrorCode(loginEx.getErrorCode());
            cfgEx.setAdErrorMessage(loginEx.getMessage());
            return cfgEx;
        } 

        return new InvalidADDomainConfigException(ErrorCode.UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS, ex);
    }
}
