package com.solbevo.vdi.broker.radius;

/**
 * Where a user's RADIUS transaction stands, kept in the HTTP session by the RADIUS filter.
 */
public enum RadiusAuthState {
   /** The server sent an Access-Challenge; the next request must answer it with a token code. */
   NEXT_CODE_REQUIRED,
   /** The server accepted the user; the accounting session is not open yet. */
   RADIUS_AUTHENTICATED,
   /** The server refused the user, or the request was denied for another reason. */
   ACCESS_DENIED,
   /** Accounting START was sent for the user's session. */
   SESSION_OPEN,
   /** Accounting STOP was sent for the user's session. */
   SESSION_CLOSED
}
