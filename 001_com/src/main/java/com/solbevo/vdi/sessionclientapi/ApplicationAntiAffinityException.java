/*
 * Checked exception with no message or fields, whose type alone carries the meaning.
 */
package com.solbevo.vdi.sessionclientapi;

public class ApplicationAntiAffinityException extends Exception {

   private static final long serialVersionUID = 4724548084568962642L;

}
