/*
 * Reports a RADIUS failure together with the host and port involved, and sometimes the full server
 * configuration. The setters let callers change these details after construction.
 */
package com.solbevo.vdi.broker.radius.service;

import com.solbevo.vdi.broker.radius.RadiusServerConfig;

public class RadiusException extends Exception {

   private static final long serialVersionUID = 6337185803746097124L;
   private String hostname;
   private int port;
   /**
    * This stays null for the two constructors that take only a hostname and port.
    */
   private RadiusServerConfig serverConfig = null;

   public RadiusException(String msg, String hostname, int port, Throwable cause) {
      super(msg, cause);
      this.hostname = hostname;
      this.port = port;
   }

   public RadiusException(String msg, String hostname, int port) {
      super(msg);
      this.hostname = hostname;
      this.port = port;
   }

   /**
    * The host and port are copied from serverConfig, which must therefore be non-null. The
    * authentication port is used even when the failure concerned accounting.
    */
   public RadiusException(String msg, RadiusServerConfig serverConfig, Throwable cause) {
      this(msg, serverConfig.getHostname(), serverConfig.getAuthenticationPort(), cause);
      this.serverConfig = serverConfig;
   }

   public String getHostname() {
      return hostname;
   }

   public void setHostname(String hostname) {
      this.hostname = hostname;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public RadiusServerConfig getServerConfig() {
      return serverConfig;
   }

   public void setServerConfig(RadiusServerConfig serverConfig) {
      this.serverConfig = serverConfig;
   }
}
