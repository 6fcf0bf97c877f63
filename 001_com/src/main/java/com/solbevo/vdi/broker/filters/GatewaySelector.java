package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.ldapcontextpool.Util;

import javax.naming.directory.Attributes;

/**
 * The GatewaySelector class is a utility class for storing matching of Gateway
 * filter to server Pool. It accepts gateway groupFilter and index optionally.
 *
 */
public class GatewaySelector {
   private int     index   = 0;
   private String  filter  = null;
   private boolean unset   = true;

   public GatewaySelector(final Attributes descriptor){
      // A null descriptor gives a null string and therefore an unset selector.
      this(descriptor == null ? null : Util.parseStringAttr(descriptor, "pae-GatewaySelectionDescriptor", null));
   }
   /**
    * Create an instance of Gateway selector matching Group Filter to Index.
    *
    * @param filterWithIndex - specify an index by adding ":" and the index after the filter, could be null
    */
   public GatewaySelector(final String filterWithIndex) {
      if (filterWithIndex != null) {
         // Any non-null input, even an empty string, marks the selector as set.
         unset = false;
         if (filterWithIndex.contains(":")) {
            // For example, "groupA : 2" gives filter "groupA" and index 2, while "groupA:x" falls
            // back to index 0. Text after a second colon is ignored.
            final String[] split = filterWithIndex.split("[:]", -1);
            try {
               index = Integer.parseInt(split[1].trim());
            } catch (NumberFormatException e) {
               index = 0;
            }
            filter = split[0].trim();
         } else {
            filter = filterWithIndex.trim();
         }
      }
   }

   public String getFilter() {
      return filter;
   }

   public int getIndex() {
      return index;
   }

   /**
    * Is the selector in unset state.
    *
    * @return true if no selection descriptor was given
    */
   public boolean isUnset() {
      return unset;
   }
}
