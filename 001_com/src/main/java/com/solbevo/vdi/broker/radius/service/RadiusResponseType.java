package com.solbevo.vdi.broker.radius.service;

/**
 * This enum defines the possible types of response from a RADIUS server.
 *
 * <ul>
 * <li>ACCEPT - the credentials were accepted, authentication was successful.<br>
 * <li>REJECT - the credentials were not accepted, authentication was not successful.<br>
 * <li>CHALLENGE - the RADIUS server requested further information from the user.<br>
 * <li>TIMEOUT - there was no response from the RADIUS server after a number of connection attempts.<br>
 * <li>FAILED - authentication has failed, but for reasons other than rejection of the credentials.<br>
 * <li>ACCT_OK - an accounting request was acknowledged.
 * </ul>
 */
public enum RadiusResponseType {
   /**
    * ACCT_OK applies only to accounting requests. A CHALLENGE response normally has state to send
    * back on the next authenticate call.
    */
   ACCEPT, REJECT, CHALLENGE, TIMEOUT, FAILED, ACCT_OK
}
