package com.solbevo.vdi.certssoutil;

/**
 * The certificate SSO connector of a domain is missing or its settings cannot be used.
 */
public class ConnectorDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectorDataException(String message) {
        super(message);
    }

    public ConnectorDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
