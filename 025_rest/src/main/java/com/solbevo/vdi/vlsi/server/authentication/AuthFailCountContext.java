package com.solbevo.vdi.vlsi.server.authentication;

import com.vmware.vim.vmomi.server.session.SessionObject;

/**
 * Counts the failed password logins of one session; the count sets the delay before the next
 * answer.
 */
public class AuthFailCountContext implements SessionObject {

   private int failCount;

   public AuthFailCountContext(int failCount) {
      this.failCount = failCount;
   }

   public synchronized int getFailCount() {
      return failCount;
   }

   public synchronized void incrementFailCount() {
      failCount++;
   }

   @Override
   public void sessionClosed() {
   }
}
