/*
 * Static guard helpers that turn failed checks into AdAssertException, with optional printf-style
 * messages; notYetImplemented returns the exception instead of throwing it.
 */
package com.solbevo.computer.common.util;

import com.solbevo.computer.common.AdAssertException;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class Assert {
   /**
    * Arguments are applied with String.format only when some are given, so a message with a
    * literal % and no arguments is thrown unchanged.
    */
   public static void that(boolean assertion, String message, Object... msgArgs) {
       if (!assertion) {
          if (msgArgs.length == 0) {
             throw new AdAssertException(message);
          }
          else {
             throw new AdAssertException(String.format(message, msgArgs));
          }
       }
   }

   public static void that(boolean assertion) {
       if (!assertion) {
          throw new AdAssertException();
       }
   }

   public static void notNull(Object obj, String message) {
       if (obj == null) {
          throw new AdAssertException(message);
       }
   }

   /**
    * StringUtils.isEmpty rejects only null and the zero-length string; a string of spaces passes.
    */
   public static void notNullOrEmpty(String str, String message) {
      if (StringUtils.isEmpty(str)) {
         throw new AdAssertException(message);
      }
   }

   public static <T> void notNullOrEmpty(T[] t, String message) {
      if (t == null || t.length == 0) {
         throw new AdAssertException(message);
      }
   }

   public static <T> void notNullOrEmpty(Collection<T> t, String message) {
      if (t == null || t.size() == 0) {
         throw new AdAssertException(message);
      }
   }

   public static void fail(String message) {
       throw new AdAssertException(message);
   }

   public static void fail(String message, Throwable t) {
      throw new AdAssertException(message, t);
  }


   /**
    * Returned rather than thrown so callers can write throw Assert.notYetImplemented(), letting
    * the compiler see that the branch ends.
    */
   public static AdAssertException notYetImplemented() {
      return new AdAssertException("Not Yet Implemented!!!");
  }
}
