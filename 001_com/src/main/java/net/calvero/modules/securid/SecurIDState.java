package net.calvero.modules.securid;

/**
 * Where a user's SecurID sign-in exchange stands.
 */
public enum SecurIDState {
    /** Nothing has been asked yet: the user must give user name and passcode. */
    PLEASE_LOGON,
    /** The passcode was right; the service asks for the token's next tokencode. */
    NEXT_TOKENCODE
}
