package com.solbevo.vdi.vlsi.server.authentication;

import com.vmware.vim.vmomi.server.Activation;

/**
 * The activation of the API call the current thread is serving, so service code can reach its
 * session.
 */
public class ViewAPIContext {

   private static final ThreadLocal<Activation> CURRENT = new ThreadLocal<>();

   public static void set(Activation activation) {
      CURRENT.set(activation);
   }

   public static void clear() {
      CURRENT.remove();
   }
}
