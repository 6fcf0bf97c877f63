package com.solbevo.vdi.broker.util;

import com.solbevo.vdi.broker.xml.ErrorCode;

/**
 * Outcome of a SAML unlock, kept on the SamlSession for the client's polls. OK means the
 * sessions were unlocked; ERROR carries the code and message to answer with. A state is fixed
 * once made, so it can be handed between threads.
 */
public final class PollState {

    /**
     * Status of an unlock.
     */
    public enum Status {
        OK,
        ERROR
    }

    private static final PollState OK_STATE = new PollState(Status.OK, null, null);

    private final Status status;
    private final ErrorCode errorCode;
    private final String errorMessage;

    private PollState(Status status, ErrorCode errorCode, String errorMessage) {
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static PollState ok() {
        return OK_STATE;
    }

    /**
     * The unlock was attempted and failed.
     */
    public static PollState error(ErrorCode errorCode, String errorMessage) {
        return new PollState(Status.ERROR, errorCode, errorMessage);
    }

    /**
     * The authentication that should lead to the unlock failed before it was attempted; polls see
     * it as an error all the same.
     */
    public static PollState failure(ErrorCode errorCode, String errorMessage) {
        return error(errorCode, errorMessage);
    }

    public Status getStatus() {
        return status;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return status + (errorCode == null ? "" : " " + errorCode + ": " + errorMessage);
    }
}
