/*
 * Unchecked exception that carries a message, an optional cause and, optionally, the XpeTask
 * involved; Lombok @Getter exposes that task through a generated getter.
 */
package com.solbevo.horizon.sg.xpe.lib.exceptions;

import com.solbevo.horizon.sg.xpe.model.XpeTask;

import lombok.Getter;

@Getter
public class ApeException extends RuntimeException {
    /**
     * Set only by the message-and-task constructor; the other two constructors leave it null.
     */
    public XpeTask xpeTask;

    public ApeException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ApeException(String message) {
        super(message);
    }

    public ApeException(String message, XpeTask xpeTask) {
        super(message);
        this.xpeTask = xpeTask;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    @Override
    public String toString() {
        return "ApeException (message='" + getMessage() + ")";
    }
}
