// Stand-in for com.vmware.vim.vmomi.core.Future (VMOMI result callback; no registry serves it).
package com.vmware.vim.vmomi.core;

/**
 * Receives the result or the fault of a managed method call. A method reports exactly one of
 * them; the caller reads it back with get.
 */
public interface Future<T> {

   /**
    * Records the result of the call.
    */
   void set(T result);

   /**
    * Records the fault the call ended with.
    */
   void setException(Exception fault);

   /**
    * The recorded result.
    */
   T get() throws Exception;
}
