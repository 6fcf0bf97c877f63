package com.solbevo.vdi.vcwrapper.util;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.VmException25;

/**
 * Logging of faults from VC calls: the message given, followed by what the VC said.
 */
public final class VCUtil {

   private VCUtil() {
   }

   /**
    * Logs the failure as an error, with the stack trace at debug level.
    */
   public static void reportException(Logger log, Exception e, String msg) {
      log.error(msg + " " + VmException25.getMethodFaultMessage(e));
      log.debug(msg, e);
   }

   /**
    * Logs a failure that does not matter to the caller, at debug level.
    */
   public static void ignoreExeption(Logger log, Exception e, String msg) {
      log.debug(msg + " (ignored) " + VmException25.getMethodFaultMessage(e));
   }
}
