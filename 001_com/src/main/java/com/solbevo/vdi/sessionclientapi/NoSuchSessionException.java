package com.solbevo.vdi.sessionclientapi;

/**
 * Thrown when operating on a session that does not exist (or no longer exists).
 */
public class NoSuchSessionException extends Exception {

   /**
    * Only the implicit no-argument constructor exists, so getMessage() returns null and no cause
    * is attached.
    */
   private static final long serialVersionUID = 7041734090278876659L;

}
