package com.solbevo.vdi.aws.sdk.exception;

/**
 * Exception class for AWS SDK calls
 */
public class AwsSdkException extends Exception {

    /**
     * Creates an AwsSdkException
     */
    public AwsSdkException() {
        super();
    }

    /**
     * Creates an AwsSdkException
     * 
     * @param message error message
     */
    public AwsSdkException(String message) {
        super(message);
    }

    /**
     * Creates an AwsSdkException
     * 
     * @param message error message
     * @param cause   nested exception
     */
    public AwsSdkException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Defaults to false. No constructor sets it; only setThrottlingException does, and nothing
     * clears it.
     */
    boolean isThrottlingException;

    /**
     * Indicates if the underlying exception is due to throttling
     * 
     * @return true if the exception is due to throttling
     */
    public boolean isThrottlingException() {
        return isThrottlingException;
    }

    /**
     * Sets the flag indicate the underlying exception is due to throttling
     */
    public void setThrottlingException() {
        this.isThrottlingException = true;
    }

}
