/*
 * Joins a PM, its current Session and the pool it sits in into one read-only view for listing. The
 * pool's ID and persistence are captured at construction, and so is the PM's permanent user when
 * the pool is persistent. getCurrentUser merges the session user with that permanent user.
 * NAME_COMPARATOR sorts these views by IP address, then pool ID, then current user.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.Comparator;

public class PMSession {

   private final PM pm;
   private final Session session;
   private final String poolId;
   private final String permanentUserId;
   private final DesktopPool.Persistence poolPersistence;

   /**
    * A null pool gives a null pool ID, no permanent user, and NonPersistent persistence.
    */
   public PMSession(PM pm, Session session, DesktopPool pool) {
      this.pm = pm;
      this.session = session;
      this.poolId = (pool != null ? pool.getId() : null);
      
      if( pool != null && pool.isPersistentPool()) {
         this.permanentUserId = pm.getPermanentUser();
      } else {
         this.permanentUserId = null; 
      }
      this.poolPersistence = (pool != null ? pool.getPersistence() : DesktopPool.Persistence.NonPersistent);
   }

   public String getId() {
      return pm.getId();
   }

   public String getDisplayName() {
      return pm.getDisplayName();
   }

   public String getIPAddress() {
      return pm.getIpHostNumber();
   }

   public String getPoolID() {
      return poolId;
   }

   public String getCurrentUser() {
      String userName = null;
      if (session != null) {
         userName = session.getUsername();
      }
      // The permanent user is set only for persistent pools and takes precedence over the
      // session's user name; with neither, null is returned.
      if( permanentUserId != null) {
         userName = permanentUserId;
      }
      return userName;
   }

   public PM.OSVersion getType() {
      // A null PM gives a null OS type here and a null state below, and toString prints these as
      // null.
      if (pm == null) {
         return null;
      }
      return pm.getOs();
   }

   public PM.PmState getState() {
      if (pm == null) {
         return null;
      }
      return pm.getState();
   }

   @Override
   public String toString() {
      // Every field is followed by a comma, including the last one.
      StringBuffer sb = new StringBuffer();
      sb.append("PM:").append(getIPAddress()).append(",");
      sb.append("PoolID:").append(getPoolID()).append(",");
      sb.append("User:").append(getCurrentUser()).append(",");
      sb.append("OS:").append(getType()).append(",");
      sb.append("Status:").append(getState()).append(",");
      return sb.toString();
   }

   public PM getPM() {
      return pm;
   }

   public Session getSession() {
      return session;
   }
   
   public DesktopPool.Persistence getPoolPersistence() {
      return poolPersistence;
   }

   private static class NameComparator implements Comparator<PMSession> {
      @Override
      public int compare(PMSession pm1, PMSession pm2) {
         // Each later key is compared only when all earlier keys tie.
         int comp = Utility.compare(pm1.getIPAddress(), pm2.getIPAddress(), true);
         if (comp != 0) {
            return comp;
         }
         comp = Utility.compare(pm1.getPoolID(), pm2.getPoolID(), true);
         if (comp != 0) {
            return comp;
         }
         comp = Utility.compare(pm1.getCurrentUser(), pm2.getCurrentUser(), true);
         return comp;
      }
   }

   public static NameComparator NAME_COMPARATOR = new NameComparator();
}
