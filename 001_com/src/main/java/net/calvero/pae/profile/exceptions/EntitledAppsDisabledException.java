package net.calvero.pae.profile.exceptions;

/**
 * The applications the user is entitled to are disabled.
 */
public class EntitledAppsDisabledException extends Exception {

    private static final long serialVersionUID = 1L;

    public EntitledAppsDisabledException(String message) {
        super(message);
    }
}
