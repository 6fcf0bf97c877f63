// Stand-in for com.vmware.vim.vmomi.core.util.StringUtil (VMOMI text helper; no registry serves it).
package com.vmware.vim.vmomi.core.util;

/**
 * Text helpers for the data objects' toString output.
 */
public class StringUtil {

   private static final String FIELD_INDENT = "   ";
   private static final String LIST_INDENT = "      ";

   /**
    * Indents every line of text after the first, which the caller has already placed. A nested
    * value in a list sits six spaces deep, a nested field value three.
    */
   public static String indent(String text, boolean inList) {
      if (text == null) {
         return null;
      }
      return text.replace("\n", "\n" + (inList ? LIST_INDENT : FIELD_INDENT));
   }
}
