package com.solbevo.vdi.broker.radius;

import com.solbevo.vdi.broker.radius.service.AccountingAction;
import com.solbevo.vdi.broker.radius.service.impl.RadiusClientImpl;
import com.solbevo.vdi.logger.Logger;

import java.io.Serializable;

/**
 * The RADIUS state of one HTTP session: the user, the challenge state the server asked to have sent
 * back, the Windows password saved for single sign-on, and the accounting session opened after a
 * successful authentication.
 */
public class RadiusAuthSessionState implements Serializable {
   private static final long serialVersionUID = 1L;
   private static final Logger logger = Logger.getLogger(RadiusAuthSessionState.class);

   private RadiusAuthState state;
   private String username;
   private String windowsPassword;
   private byte[] radiusSessionId;

   private transient RadiusConfig accountingConfig;
   private transient RadiusServerConfig accountingServer;
   private String accountingUsername;
   private Long accountingSessionId;
   private long sessionOpenedAt;

   public RadiusAuthState getState() {
      return state;
   }

   public void setState(RadiusAuthState state) {
      this.state = state;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public boolean hasWindowsPassword() {
      return windowsPassword != null;
   }

   public String getWindowsPassword() {
      return windowsPassword;
   }

   public void setWindowsPassword(String windowsPassword) {
      this.windowsPassword = windowsPassword;
   }

   public boolean hasRadiusSessionId() {
      return radiusSessionId != null;
   }

   /** The State attribute of the last Access-Challenge. */
   public byte[] getRadiusSessionId() {
      return radiusSessionId;
   }

   public void setRadiusSessionId(byte[] radiusSessionId) {
      this.radiusSessionId = radiusSessionId;
   }

   /**
    * Remembers where and for whom accounting is to be sent once the broker session opens, and marks
    * the user authenticated.
    */
   public synchronized void startAccounting(RadiusConfig config, RadiusServerConfig server, String user, Long sessionId) {
      this.accountingConfig = config;
      this.accountingServer = server;
      this.accountingUsername = user;
      this.accountingSessionId = sessionId;
      this.state = RadiusAuthState.RADIUS_AUTHENTICATED;
   }

   /**
    * Sends accounting START for the authenticated user and marks the session open. A failure to
    * reach the server is logged; the user stays logged in.
    */
   public synchronized void openSession() {
      if (state != RadiusAuthState.RADIUS_AUTHENTICATED) {
         return;
      }
      state = RadiusAuthState.SESSION_OPEN;
      sessionOpenedAt = System.currentTimeMillis();
      if (accountingServer == null || !accountingServer.isAccountingEnabled()) {
         return;
      }
      try {
         RadiusClientImpl.create(accountingServer, false).sendAccounting(AccountingAction.START,
               accountingServer.mapUsername(accountingUsername), accountingSessionId, 0);
      } catch (RuntimeException e) {
         logger.warn("RADIUS accounting start failed for server " + accountingServer.getHostname() + ": " + e.getMessage());
      }
   }
}
