package com.solbevo.vdi.vlsi.server;

import java.util.Arrays;
import java.util.Objects;

/**
 * Comparison and text helpers for the data object diff methods.
 */
public class DiffUtil {

   /**
    * Null-safe equality; arrays compare element by element.
    */
   public static boolean equals(Object o1, Object o2) {
      return Objects.deepEquals(o1, o2);
   }

   /**
    * The value as text for a ChangeDescription: null stays null, arrays list their elements.
    */
   public static String objectToString(Object o) {
      if (o == null) {
         return null;
      }
      if (o.getClass().isArray()) {
         String s = Arrays.deepToString(new Object[] { o });
         return s.substring(1, s.length() - 1);
      }
      return o.toString();
   }
}
