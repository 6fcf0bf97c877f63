/*
 * Declares a VIPA server contract with three groups of members. Two getServletRequest overloads
 * build a VipaHttpServletRequest from a session id, a security token and a CSRF token; the longer
 * one also takes session ids, a user agent and a device name. Accessors return the utils, server
 * utils, connection manager and topology manager. Lifecycle methods are initialize, two startup
 * overloads (one takes a given connection manager), stop and isServerStarted.
 */
package com.solbevo.vdi.linkedmode.vipa;

import com.solbevo.vdi.linkedmode.ILinkedModeServerUtils;
import com.solbevo.vdi.linkedmode.ILinkedModeUtils;
import com.solbevo.vdi.linkedmode.data.ITopologyManager;

import java.util.Set;

public interface IVipaServer {
   VipaHttpServletRequest getServletRequest(String jSessionId,
                                        String jSecSecurityToken,
                                        String csrfToken);

   VipaHttpServletRequest getServletRequest(String jSessionId,
                                        String jSecSecurityToken,
                                        String csrfToken,
                                        Set<String> sessionIds,
                                        String userAgent,
                                        String deviceName);

   VipaHttpServletRequest getTrustedRequest();

   ILinkedModeUtils getUtils();

   ILinkedModeServerUtils getServerUtils();

   IVipaConnectionManager getConnectionManager();

   ITopologyManager getTopologyManager();

   void initialize(ILinkedModeUtils utils, ILinkedModeServerUtils serverUtils);

   void startup();

   void startup(IVipaConnectionManager connectionManager);

   void stop();

   boolean isServerStarted();
}
