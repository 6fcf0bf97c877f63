/*
 * A mutable holder for the error list of a failed call. Each nested Error pairs a key with a
 * message, and every field stays null until it is set.
 */
package com.solbevo.vdi.cs.client.model;

import java.util.List;

/**
 * Body of a failed call: the errors the server reports.
 */
public class ErrorInfo {

    /**
     * One reported error.
     */
    public static class Error {
        private String errorKey;
        private String errorMessage;

        public String getErrorKey() {
            return errorKey;
        }

        public void setErrorKey(String errorKey) {
            this.errorKey = errorKey;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Null until setErrors is called, so callers should check it before iterating.
     */
    private List<Error> errors;

    public List<Error> getErrors() {
        return errors;
    }

    public void setErrors(List<Error> errors) {
        this.errors = errors;
    }
}
