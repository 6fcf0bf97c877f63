/*
 * Stand-in for OpenSAML 4 (not on Maven Central): metadata could not be processed.
 */
package org.opensaml.saml.metadata.resolver.filter;

public class FilterException extends Exception {
    private static final long serialVersionUID = 1L;

    public FilterException(String message) {
        super(message);
    }

    public FilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
