package com.solbevo.vdi.broker.xml.exceptions;

/**
 * Thrown when an XML API request lacks a parameter the processor needs or carries one it cannot
 * read.
 */
public class ParseParamsException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseParamsException(String msg) {
        super(msg);
    }
}
