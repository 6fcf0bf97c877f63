// Stand-in for com.vmware.vim.vmomi.server.exception.SignatureValidationException (VMOMI server API; no registry serves it).
package com.vmware.vim.vmomi.server.exception;

/**
 * Raised when a request's token signature cannot be accepted.
 */
public class SignatureValidationException extends Exception {
   private static final long serialVersionUID = 1L;

   public SignatureValidationException(String message) {
      super(message);
   }
}
