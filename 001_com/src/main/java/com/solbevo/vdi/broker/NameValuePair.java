/*
 * Holds a mutable name and value pair. isSameAs compares both parts, treats two null names or two
 * null values as equal, and needs a non-null argument.
 */
package com.solbevo.vdi.broker;

import org.apache.commons.lang3.StringUtils;

public class NameValuePair
{
   private String name;
   private String value;

   public NameValuePair(String name, String value)
   {
      this.name = name;
      this.value = value;
   }

   public String getName()
   {
      return name;
   }

   public String getValue()
   {
      return value;
   }

   public void setValue(String value)
   {
      this.value = value;
   }

   public String toString()
   {
      return name + "=" + value;
   }

   public final boolean isSameAs(NameValuePair pair)
   {
      return StringUtils.equals(name, pair.name) && StringUtils.equals(value, pair.value);
   }
}
