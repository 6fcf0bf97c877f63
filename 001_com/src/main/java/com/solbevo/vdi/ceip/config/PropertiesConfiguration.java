package com.solbevo.vdi.ceip.config;

import java.util.Properties;

/**
 * Settings from a properties file; a JVM system property of the same name takes precedence, so a
 * single setting can be changed on the command line.
 */
class PropertiesConfiguration implements IConfiguration
{
   private final Properties properties;

   PropertiesConfiguration(final Properties theProperties)
   {
      properties = theProperties;
   }

   @Override
   public String get(final String key, final String defaultValue)
   {
      final String value = System.getProperty(key, properties.getProperty(key));
      return value == null ? defaultValue : value.trim();
   }

   @Override
   public int getInt(final String key, final int defaultValue)
   {
      final String value = get(key, null);
      if (value == null)
      {
         return defaultValue;
      }
      try
      {
         return Integer.parseInt(value);
      }
      catch (NumberFormatException e)
      {
         return defaultValue;
      }
   }

   @Override
   public boolean getBool(final String key, final boolean defaultValue)
   {
      final String value = get(key, null);
      return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
   }
}
