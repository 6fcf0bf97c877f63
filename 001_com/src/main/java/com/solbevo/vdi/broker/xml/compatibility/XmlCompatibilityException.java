package com.solbevo.vdi.broker.xml.compatibility;

/**
 * Thrown by a compatibility check when the client's XML API version cannot be served by this
 * server's configuration. The processor answers it with UNSUPPORTED_VERSION.
 */
public class XmlCompatibilityException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlCompatibilityException(String msg) {
        super(msg);
    }
}
