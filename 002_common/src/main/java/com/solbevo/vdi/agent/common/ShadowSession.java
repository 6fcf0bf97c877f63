/*
 * Holds mutable data about one user attached to a primary Session: identity, auth tokens,
 * connection id, a state, an input flag and a connect count. No field is validated and no state
 * transition is checked, so callers decide the order in which state and tokens change. A new
 * instance always starts as PENDING with connection id -1, whatever state the caller passes in.
 * toString is meant for logs and passes the SID and tokens through Redact.renderID, while the
 * name, account and email are printed as they are.
 */
package com.solbevo.vdi.agent.common;

import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.logger.Logger;

public class ShadowSession {
   private static Logger log = Logger.getLogger(ShadowSession.class);
   /**
    * Holds -1 until setConnectionId is called.
    */
   private long connectionId;
   private Session primarySession;
   private String sessionId;
   private String sessionGuid;
   private String userSid;
   private String userName;
   private String userAccount;
   private String userEmail;
   private State state;
   private String vAuthToken;
   /**
    * Stays null until setOldvAuthToken is called; nothing here copies the current token into it.
    */
   private String vAuthTokenOld;
   private String serverToken;
   /**
    * Defaults to false until setAllowInput is called.
    */
   private boolean allowInput;
   /**
    * Starts at 0 and changes only through setConnectCnt; the class never increments it itself.
    */
   private long connectCnt;

   public ShadowSession(Session session, String sessionId, String userSid, String userName, String userAccount, String userEmail, State state, String vAuthToken, String serverToken) {
      this.primarySession = session;
      this.sessionId = sessionId;
      this.userSid = userSid;
      this.userAccount = userAccount;
      this.userName = userName;
      this.userEmail = userEmail;
      this.vAuthToken = vAuthToken;
      this.serverToken = serverToken;
      // Every new instance starts PENDING; the state parameter is not read here.
      this.state = ShadowSession.State.PENDING;
      this.connectionId = -1L;
   }

   public long getConnectionId() {
      return this.connectionId;
   }

   public void setConnectionId(long connectionId) {
      this.connectionId = connectionId;
   }

   /**
    * Returns the same field as getVAuthToken.
    */
   public String getvAuthToken() {
      return this.vAuthToken;
   }

   public void setvAuthToken(String vAuthToken) {
      this.vAuthToken = vAuthToken;
   }

   public String getOldvAuthToken() {
      return this.vAuthTokenOld;
   }

   public void setOldvAuthToken(String vAuthtoken) {
      this.vAuthTokenOld = vAuthtoken;
   }

   public void setAllowInput(boolean allowInput) {
      this.allowInput = allowInput;
   }

   public boolean getAllowInput() {
      return this.allowInput;
   }

   public String getServerToken() {
      return this.serverToken;
   }

   public void setServerToken(String serverToken) {
      this.serverToken = serverToken;
   }

   public String getSessionId() {
      return this.sessionId;
   }

   public String getSessionGuid() {
      return this.sessionGuid;
   }

   public void setSessionId(String id) {
      this.sessionId = id;
   }

   public String getUserSid() {
      return this.userSid;
   }

   public Session getPrimarySession() {
      return this.primarySession;
   }

   public String getUserName() {
      return this.userName;
   }

   public String getUserAccount() {
      return this.userAccount;
   }

   public String getUserEmail() {
      return this.userEmail;
   }

   public ShadowSession.State getState() {
      return this.state;
   }

   /**
    * Accepts any State value, for example going from PENDING straight to DISCONNECTED.
    */
   public void setState(ShadowSession.State state) {
      this.state = state;
   }

   public String getVAuthToken() {
      return this.vAuthToken;
   }

   public long getConnectCnt() {
      return this.connectCnt;
   }

   public void setConnectCnt(long cnt) {
      this.connectCnt = cnt;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("ShadowSession[");
      sb.append("sessionId=");
      sb.append(this.sessionId);
      sb.append("|userName=");
      sb.append(this.userName);
      sb.append("|userAccount=");
      sb.append(this.userAccount);
      sb.append("|userEmail=");
      sb.append(this.userEmail);
      sb.append("|userSid=");
      // The SID and both tokens go through Redact.renderID instead of being appended raw.
      sb.append(Redact.renderID(this.userSid));
      sb.append("|vAuthToken=");
      sb.append(Redact.renderID(this.vAuthToken));
      sb.append("|serverToken=");
      sb.append(Redact.renderID(this.serverToken));
      sb.append("|state=");
      sb.append(this.state);
      sb.append("|allowInput=");
      sb.append(this.allowInput);
      sb.append("|connectCnt=");
      sb.append(this.connectCnt);
      sb.append("]");
      return sb.toString();
   }

   /**
    * These are only labels; any ordering between them is kept by callers.
    */
   public static enum State {
      PENDING,
      CONNECTED,
      DISCONNECTED;
   }
}
