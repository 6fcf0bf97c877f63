package com.solbevo.vdi.ceip.config;

/**
 * CEIP settings, read by name with a default for a setting that is absent or malformed.
 */
public interface IConfiguration
{
   /**
    * @return the setting's text, or defaultValue if it is not set
    */
   public String get(String key, String defaultValue);

   /**
    * @return the setting as an integer, or defaultValue if it is not set or not a number
    */
   public int getInt(String key, int defaultValue);

   /**
    * @return the setting as a boolean ("true" in any case), or defaultValue if it is not set
    */
   public boolean getBool(String key, boolean defaultValue);
}
