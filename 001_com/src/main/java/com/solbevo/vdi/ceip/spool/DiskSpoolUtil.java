package com.solbevo.vdi.ceip.spool;

import com.solbevo.vdi.ceip.config.ConfigurationFactory;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Where the disk spools keep their files: the folder set by "ceipSpoolDir", by default the
 * "ceip" folder in the JVM's temporary folder.
 */
public final class DiskSpoolUtil
{
   private static final Logger logger = Logger.getLogger(DiskSpoolUtil.class);

   static final String SPOOL_FILE = "ceip-spool.json";

   static final String BATCH_FILE = "ceip-batch.json";

   static final String DUMP_FILE = "ceip-dump.json";

   private DiskSpoolUtil()
   {
   }

   static File getSpoolDir()
   {
      return new File(ConfigurationFactory.getInstance().getConfiguration().get("ceipSpoolDir",
            new File(System.getProperty("java.io.tmpdir"), "ceip").getPath()));
   }

   /**
    * @return the file the dump-only spool appends to
    */
   public static File getSpoolDumpFile()
   {
      return new File(getSpoolDir(), DUMP_FILE);
   }

   /**
    * Creates the file, and its folder, if it does not exist yet.
    *
    * @return true if the file exists afterwards
    */
   public static boolean createFile(final File file)
   {
      if (file.exists())
      {
         return true;
      }
      final File dir = file.getAbsoluteFile().getParentFile();
      if (dir != null && !dir.isDirectory() && !dir.mkdirs())
      {
         logger.error("Could not create CEIP spool folder '" + dir.getAbsolutePath() + "'.");
         return false;
      }
      try
      {
         return file.createNewFile() || file.exists();
      }
      catch (IOException | SecurityException e)
      {
         logger.error("Could not create CEIP spool file '" + file.getAbsolutePath() + "'.");
         if (logger.isDebugEnabled())
         {
            logger.debug("Could not create CEIP spool file '" + file.getAbsolutePath() + "':", e);
         }
         return false;
      }
   }
}
