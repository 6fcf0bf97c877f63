/*
 * Checked exception with no message or fields of its own.
 */
package com.solbevo.vdi.sessionclientapi;

public class SessionNotActiveException extends Exception
{
    private static final long serialVersionUID = -1315527551247392461L;
}
