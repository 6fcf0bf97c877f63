// Stand-in for com.vmware.vim.vmomi.server.exception.InvalidSignatureException (VMOMI server API; no registry serves it).
package com.vmware.vim.vmomi.server.exception;

/**
 * Raised when a request's token signature cannot be accepted.
 */
public class InvalidSignatureException extends Exception {
   private static final long serialVersionUID = 1L;

   public InvalidSignatureException(String message) {
      super(message);
   }
}
