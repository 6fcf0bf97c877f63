package com.solbevo.vdi.broker.filters;

/**
 * Exception thrown to indicate that SAML authentication is required.
 *
 */
public class SamlAuthRequiredException extends FatalAuthException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param causeText the cause text
     * @param errorCode the error code
     */
    public SamlAuthRequiredException(final String causeText, final String errorCode) {
        // Adds no state of its own. Both values are passed unchanged to FatalAuthException.
        super(causeText, errorCode);
    }

}
