package net.calvero.portal.filters;

/**
 * State of the SecurID authentication step of the portal.
 */
public class SecurIDAuthFilter3 {

    /** Whether SecurID authentication is configured for this server. */
    public static volatile boolean securIdEnabled = false;

    protected SecurIDAuthFilter3() {
    }
}
