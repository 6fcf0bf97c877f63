package com.solbevo.vdi.vlsi.rest.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hides secrets in request bodies before they are logged.
 */
public class RedactionUtil {

   private static final String REDACTED = "*****";

   /**
    * A quoted key naming a secret (password, secret, token, jwt, key, credential, pin) followed by
    * a quoted string value; either quote style.
    */
   private static final Pattern SENSITIVE_VALUE = Pattern.compile(
         "([\"']\\w*(?:passw|secret|token|jwt|key|credential|pin)\\w*[\"']\\s*:\\s*)([\"'])(?:\\\\.|(?!\\2).)*\\2",
         Pattern.CASE_INSENSITIVE);

   /**
    * The JSON text with the values of sensitive keys replaced; null stays null.
    */
   public static String redactSensitiveInfoFromJsonString(String json) {
      if (json == null) {
         return null;
      }
      Matcher m = SENSITIVE_VALUE.matcher(json);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
         m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2) + REDACTED + m.group(2)));
      }
      m.appendTail(sb);
      return sb.toString();
   }
}
