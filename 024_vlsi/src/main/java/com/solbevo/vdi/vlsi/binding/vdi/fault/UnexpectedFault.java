package com.solbevo.vdi.vlsi.binding.vdi.fault;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Fault for an internal error. The cause's stack trace is kept as text for the server log; the
 * REST layer leaves causeStackTrace out of its answers.
 */
public class UnexpectedFault extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final String causeStackTrace;

   public UnexpectedFault(String message, Throwable cause) {
      super(message, cause);
      if (cause == null) {
         this.causeStackTrace = null;
      } else {
         StringWriter text = new StringWriter();
         cause.printStackTrace(new PrintWriter(text));
         this.causeStackTrace = text.toString();
      }
   }
}
