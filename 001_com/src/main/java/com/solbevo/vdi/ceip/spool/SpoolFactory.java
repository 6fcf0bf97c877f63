package com.solbevo.vdi.ceip.spool;

import com.solbevo.vdi.ceip.config.ConfigurationFactory;
import com.solbevo.vdi.ceip.config.IConfiguration;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for creating and returning different spools.
 *
 */
public class SpoolFactory {
   private static final Logger logger = Logger.getLogger(SpoolFactory.class);
   /**
    * The instance is created when the class loads, so getInstance needs no locking.
    */
   private static final SpoolFactory instance = new SpoolFactory();

   /**
    * Constructor
    */
   private SpoolFactory() {
      // Blank constructor
   }

   /**
    * Get the instance of spool factory.
    * 
    * @return the spool factory singleton
    */
   public static SpoolFactory getInstance() {
      return instance;
   }

   /**
    * Spool types. Used to differentiate between different spools used for various methods of
    * operation.
    */
   public enum SpoolType {
      // Disk spool for normal operation
      DEFAULT,

      // Don't persist data on disk.
      MEMORY,

      // Use disk buffering.
      DISK,

      // Only dump data to a single file.
      DUMPONLY
   }
   
   /**
    * A map of all created spools.
    */
   private Map<SpoolType, ISpool> spools = new HashMap<>();

   /**
    * Creates a new spool of the given type.
    *
    * @param type spool type to create
    * @return new spool
    * @throws IOException
    */
   private ISpool createSpool(SpoolType type) throws IOException
   {
      ISpool spool;
      switch (type) {
         case MEMORY:
            spool = new MemorySpool();
            break;
         case DUMPONLY:
            spool = new DumpSpool();
            break;
         // Both DEFAULT and DISK produce a DiskSpool.
         default:
            spool = new DiskSpool();
            break;
      }
      return spool;
   }

   /**
    * Get a spool of the default type.
    * 
    * @return an ISpool
    */
   public ISpool getSpool() {
      IConfiguration config = ConfigurationFactory.getInstance().getConfiguration();

      SpoolType type = SpoolType.DEFAULT;
      // The setting defaults to false and is read on every call. Flipping it selects a different
      // cached spool, and the old one keeps its own instance and data.
      if (config.getBool("ceipDumpOnly", false)) {
         logger.trace("CEIP - Dump only mode.");
         type = SpoolType.DUMPONLY;
      }

      return getSpool(type);
   }

   /**
    * Get a spool of a specific type.
    * 
    * @param spoolType spool type to return
    * @return an ISpool
    */
   public synchronized ISpool getSpool(SpoolType spoolType) {
      
      // Each type gets one spool, created on first request and then reused. Because the method is
      // synchronized, concurrent callers receive the same instance.
      if (!spools.containsKey(spoolType)) {
         
         if (logger.isTraceEnabled()) {
            logger.trace("Creating spool of type " + spoolType);
         }
         
         // Create a new spool
         ISpool spool;
         try {
            spool = createSpool(spoolType);
         } catch (IOException e) {
            logger.error("I/O error creating spool " + spoolType);
            if (logger.isDebugEnabled()) {
               logger.debug("IO error creating spool " + spoolType, e);
            }
            // On failure nothing is cached and null is returned, so callers must handle null. The
            // next call for this type tries to create it again.
            return null;
         }
         
         // Add it to the map
         spools.put(spoolType, spool);
      }
      
      if (logger.isTraceEnabled()) {
         logger.trace("Returning spool of type " + spoolType);
      }
      
      return spools.get(spoolType);
   }
   
   /**
    * Cleanup all spools: marks each spool as done, empties it and forgets all created spools.
    */
   @Deprecated
   public synchronized void cleanupAllSpools() {
      
      // Mark all spools as done
      for (ISpool spool : spools.values()) {
         
         // makeDone comes before emptySpool, so enqueues are refused before data is purged, and a
         // MemorySpool waiter is woken. After the loop the map is replaced, so later getSpool
         // calls build new spools, while anyone holding an old one still has it marked done.
         spool.makeDone();
         
         // Purge any data from spools.
         spool.emptySpool();
      }
      
      // Create a new list of spools
      spools = new HashMap<>();
   }
}
