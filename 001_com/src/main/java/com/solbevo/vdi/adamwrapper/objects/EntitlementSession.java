/*
 * Pairs one security principal with its list of sessions, passing the principal's SID, login name
 * and display name through by delegation. It adds a session count that treats a missing list as
 * empty, and a comparator that orders by login name.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.Comparator;
import java.util.List;

public class EntitlementSession {
   private List<Session> sessions = null;
   private SecurityPrincipal sp = null;

   public EntitlementSession(SecurityPrincipal sp, List<Session> sessions) {
      this.sp = sp;
      this.sessions = sessions;
   }

   /**
    * Delegates to the principal, so a null principal given to the constructor throws
    * NullPointerException here and in the two name getters.
    */
   public String getSid() {
      return this.sp.getObjectSid();
   }


   public String getLoginName() {
      return this.sp.getLoginName();
   }


   public String getDisplayName() {
      return this.sp.getDisplayName();
   }


   public int getSessionCount() {
      // A null session list counts as zero sessions.
      if (this.sessions == null)
         return 0;
      return this.sessions.size();
   }

   @Override
   public String toString() {
      // Produces e.g. "Entitlement:alice,Sessions:2," with a trailing comma.
      StringBuffer sb = new StringBuffer();
      sb.append("Entitlement:").append(this.getLoginName()).append(",");
      sb.append("Sessions:").append(this.getSessionCount()).append(",");
      return sb.toString();
   }

   public SecurityPrincipal getSecurityPrincipal() {
      return sp;
   }

   public List<Session> getSessions() {
      return sessions;
   }

   private static class NameComparator implements Comparator<EntitlementSession> {

      @Override
      public int compare(EntitlementSession es1, EntitlementSession es2) {
         // Login name is the only sort key.
         int comp = Utility.compare(es1.getLoginName(), es2.getLoginName(), true);
         return comp;
      }
   }

   public static NameComparator NAME_COMPARATOR = new NameComparator();
}
