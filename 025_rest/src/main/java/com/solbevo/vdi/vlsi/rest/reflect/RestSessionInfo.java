/*
 * Read-only view of whether a REST session is authenticated and who its user is.
 */
package com.solbevo.vdi.vlsi.rest.reflect;

public interface RestSessionInfo {

   boolean isAuthenticated();

   String getUser();

   String getDomain();

   String getUserDisplayName();

   String getUserSid();

}
