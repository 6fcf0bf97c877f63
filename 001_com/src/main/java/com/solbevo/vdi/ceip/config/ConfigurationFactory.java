package com.solbevo.vdi.ceip.config;

import com.solbevo.vdi.logger.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Hands out the CEIP configuration. The settings are read once, from the file named by the
 * system property {@value #CONFIG_FILE_PROPERTY}, or else from {@value #CONFIG_RESOURCE} on the
 * classpath; with neither, every setting takes its default.
 */
public class ConfigurationFactory
{
   private static final Logger LOG = Logger.getLogger(ConfigurationFactory.class);

   public static final String CONFIG_FILE_PROPERTY = "ceip.config";

   public static final String CONFIG_RESOURCE = "ceip.properties";

   private static final ConfigurationFactory instance = new ConfigurationFactory();

   private volatile IConfiguration configuration;

   private ConfigurationFactory()
   {
   }

   public static ConfigurationFactory getInstance()
   {
      return instance;
   }

   public IConfiguration getConfiguration()
   {
      IConfiguration result = configuration;
      if (result == null)
      {
         synchronized (this)
         {
            if (configuration == null)
            {
               configuration = new PropertiesConfiguration(load());
            }
            result = configuration;
         }
      }
      return result;
   }

   private static Properties load()
   {
      final Properties props = new Properties();
      final String path = System.getProperty(CONFIG_FILE_PROPERTY);
      try
      {
         if (path != null)
         {
            try (InputStream in = new FileInputStream(path))
            {
               props.load(in);
            }
         }
         else
         {
            try (InputStream in = ConfigurationFactory.class.getClassLoader().getResourceAsStream(CONFIG_RESOURCE))
            {
               if (in != null)
               {
                  props.load(in);
               }
            }
         }
      }
      catch (IOException e)
      {
         // Unreadable settings leave every setting at its default.
         LOG.warn("Could not read CEIP configuration: " + e.getMessage());
         LOG.debug("Could not read CEIP configuration", e);
      }
      return props;
   }
}
