package com.solbevo.vdi.servercommon.onramp;

/**
 * Exception wrapper for MessageHandler exceptions
 */
public class MessageHandlerException extends Exception {

    /**
     * @param detail of the exception
     */
    public MessageHandlerException(String detail) {
        // The detail text becomes the exception message.
        super(detail);
    }

}
