/*
 * Names the two session kinds and converts text into one of them, returning DESKTOP for null or
 * blank input.
 */
package com.solbevo.vdi.agent.common;

import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

public enum SessionType {
   DESKTOP,
   APPLICATION;

   private static final Logger logger = Logger.getLogger(SessionType.class);

   public static SessionType stringToSessionType(String sessionTypeString) {
      SessionType sessionType = DESKTOP;
      if (StringUtils.isNotBlank(sessionTypeString)) {
         try {
            // valueOf needs the exact constant name, so "desktop" or " DESKTOP " is logged as
            // unexpected and the exception is rethrown.
            sessionType = valueOf(sessionTypeString);
         } catch (IllegalArgumentException e) {
            logger.warn("Unexpected value for session type: " + sessionTypeString);
            throw e;
         }
      }

      return sessionType;
   }
}
